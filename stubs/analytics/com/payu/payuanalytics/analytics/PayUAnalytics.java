/*
 * Stand-in for the maker's analytics SDK, which no registry serves. It sends nothing anywhere:
 * every logged event is appended, one line each and in order, to the app's local cache file named
 * by getInstance's second argument, so that a run can read the events back.
 */
package com.payu.payuanalytics.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PayUAnalytics {

    private static final Map<String, PayUAnalytics> instances = new HashMap<>();

    private final File cacheFile;

    private PayUAnalytics(Context context, String cacheName) {
        cacheFile = new File(context.getApplicationContext().getCacheDir(), cacheName);
    }

    public static synchronized PayUAnalytics getInstance(Context context, String cacheName) {
        PayUAnalytics analytics = instances.get(cacheName);
        if (analytics == null) {
            analytics = new PayUAnalytics(context, cacheName);
            instances.put(cacheName, analytics);
        }
        return analytics;
    }

    public synchronized void log(String event) {
        try (FileWriter writer = new FileWriter(cacheFile, true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            throw new IllegalStateException("Analytics cache not writable: " + cacheFile, e);
        }
    }
}
