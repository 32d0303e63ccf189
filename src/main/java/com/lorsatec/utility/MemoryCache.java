/*
 * Sets its size limit to a quarter of the heap the runtime may use and logs that limit in
 * megabytes.
 */
package com.lorsatec.utility;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;

public class MemoryCache {

    private long maxSize = 1000000;

    public MemoryCache(){
        Collections.synchronizedMap(new LinkedHashMap<>(10, 1.5f, true));
        final long heapSize = Runtime.getRuntime().maxMemory();
        // Replaces the 1000000 default: a 256 MB maximum heap gives a limit of 64 MB, logged as
        // 64.0MB.
        setLimit(heapSize / 4);
    }

    public void setLimit(long new_limit) {
        maxSize = new_limit;
        double _maxSize = maxSize;
        Log.i("MemoryCache", "MemoryCache will use up to " + _maxSize / 1024.0 / 1024.0 + "MB");
    }
}
