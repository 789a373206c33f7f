/*
 * Registers ActivityLifecycleTracker at app start, before any activity is created, so every
 * activity gets counted.
 */
package tech.dalsalor.android.util;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
    }
}
