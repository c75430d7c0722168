/*
 * Sets up MapUtils for the application and for each new activity, applies the configured
 * orientation to each activity, and sends local "location" broadcasts with status "start" when the
 * first activity starts and "stop" when the last one stops. A single tracker is registered in
 * onCreate and unregistered in onTerminate, and its counter and flag are shared across all
 * activities.
 */
package com.veltania.hungrynow;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.MapUtils;

public class ApplicationEx extends Application {

    private ActivityLifecycleTracker lifecycleTracker = new ActivityLifecycleTracker();

    @Override
    public void onCreate() {
        super.onCreate();
        MapUtils.init(getApplicationContext());
        registerActivityLifecycleCallbacks(lifecycleTracker);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(lifecycleTracker);
    }

    private static final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
        private boolean locationActive = false;
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Initialised again with the activity context, in addition to the application context
            // used in onCreate.
            MapUtils.init(activity);
            // The orientation is requested only when it differs from the current request.
            int orientation = AppConfig.getLandscapeModeOn() ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (orientation != activity.getRequestedOrientation()) {
                activity.setRequestedOrientation(orientation);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The count goes from 0 to 1 on the first start; the flag ensures "start" is sent
            // once, however many more activities start.
            if (++startedCount > 0 && !locationActive) {
                Intent intent = new Intent("location");
                intent.putExtra("status", "start");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                locationActive = true;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // "stop" is sent when the count reaches 0: with two started activities the count goes
            // 2, 1, 0, so it is sent on the second stop. A new activity that starts before the old
            // one stops keeps the count above 0, so no stop/start pair is sent.
            if (--startedCount <= 0 && locationActive) {
                Intent intent = new Intent("location");
                intent.putExtra("status", "stop");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                locationActive = false;
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityResumed(Activity activity) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
