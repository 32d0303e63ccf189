/*
 * Constructing it builds a MemoryCache, which logs its limit, and a FileCache, which creates its
 * directory, along with a synchronized weak map, a Handler and a five-thread pool. new Handler()
 * needs a Looper on the calling thread, so construct this on the main thread.
 */
package com.lorsatec.utility;

import android.content.Context;
import android.os.Handler;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    public ImageLoader(Context context, int resourceId) {
        MemoryCache memoryCache = new MemoryCache();
        Map<String, String> imageViews = Collections.synchronizedMap(new WeakHashMap<String, String>());
        Handler handler = new Handler();
        FileCache fileCache = new FileCache(context);
        ExecutorService executorService = Executors.newFixedThreadPool(5);
    }
}
