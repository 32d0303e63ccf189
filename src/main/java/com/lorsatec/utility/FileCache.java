/*
 * Chooses a cache directory and creates it, with any missing parents, at construction. It uses a
 * "LazyList" folder on external storage when that storage is mounted, and the app's internal cache
 * directory otherwise.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCache {
    private File cacheDir;

    public FileCache(Context context){
        // Use external storage when mounted, otherwise the app's cache directory
        if (Environment.getExternalStorageState().
                equals(Environment.MEDIA_MOUNTED))
            cacheDir = new File(
                    Environment.getExternalStorageDirectory(),
                    "LazyList");
        else
            cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
            cacheDir.mkdirs();

    }
}
