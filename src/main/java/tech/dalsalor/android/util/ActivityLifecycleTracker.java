/*
 * Counts lifecycle callbacks from every activity of the app in static counters, so isInForeground
 * can be queried from any class without holding an instance. The app counts as visible while more
 * activities have started than stopped.
 */
package tech.dalsalor.android.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final String TAG = ActivityLifecycleTracker.class.getSimpleName();
    private static int resumedCount = 0;
    private static int pausedCount  = 0;
    private static int startedCount = 0;
    private static int stoppedCount = 0;

    public static boolean isInForeground() {
        // For example: A starts (1/0), B starts (2/0), A stops (2/1) gives true; B stops (2/2)
        // gives false. A new activity's onStart runs before the old one's onStop, so the result
        // stays true while moving between screens.
        return startedCount>stoppedCount;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        // not implemented
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        resumedCount++;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        pausedCount++;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        stoppedCount++;
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, Bundle outState) {
        // not implemented
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // not implemented
    }


}
