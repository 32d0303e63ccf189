/*
 * Holds a report identifier and its report files behind the o0 interface. It exposes a read-only
 * view of an initially empty map, the first file's name and the first file itself, and a remove
 * that deletes every file and logs each path.
 */
package com.crashlytics.android.e;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class z
  implements o0
{
  private final Map<String, String> b = new HashMap(p0.g_6);
  private final File[] a_4;
  private final String c;
  
  public z(String identifier, File[] files)
  {
    a_4 = files;
    c = identifier;
  }
  
  public Map<String, String> a()
  {
    return Collections.unmodifiableMap(b);
  }
  
  public File[] b()
  {
    return a_4;
  }
  
  public String c()
  {
    // Requires a non-empty array: with zero files this method and f() throw
    // ArrayIndexOutOfBoundsException.
    return a_4[0].getName();
  }
  
  public String d()
  {
    return c;
  }
  
  public o0.a e()
  {
    return o0.a.JAVA;
  }
  
  public File f()
  {
    return a_4[0];
  }
  
  public void remove()
  {
    File[] reportFiles = a_4;
    int count = reportFiles.length;
    for (int j = 0; j < count; j++)
    {
      File file = reportFiles[j];
      g.a.a.a.c_2.f().e("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
      file.delete();
    }
  }
}
