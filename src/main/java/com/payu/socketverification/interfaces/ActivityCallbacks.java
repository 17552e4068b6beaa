/*
 * Lifecycle hooks that ExampleActivity calls from the matching Activity callbacks; only
 * onActivityCreated also hands over the caller's listener.
 */
package com.payu.socketverification.interfaces;

import android.app.Activity;

/**
 * The caller's Activity forwards its lifecycle here.
 */
public interface ActivityCallbacks {

    void onActivityCreated(Activity activity, PayUSocketEventListener listener);

    void onActivityResume(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
