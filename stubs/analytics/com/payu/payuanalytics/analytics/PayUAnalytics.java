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

    /** One instance per cache file, that is per app and cache name. */
    private static final Map<File, PayUAnalytics> instances = new HashMap<>();

    private final File cacheFile;

    private PayUAnalytics(File cacheFile) {
        this.cacheFile = cacheFile;
    }

    public static synchronized PayUAnalytics getInstance(Context context, String cacheName) {
        File cacheFile = new File(context.getApplicationContext().getCacheDir(), cacheName);
        PayUAnalytics analytics = instances.get(cacheFile);
        if (analytics == null) {
            analytics = new PayUAnalytics(cacheFile);
            instances.put(cacheFile, analytics);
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
