/*
 * Counts activity lifecycle events for the whole process in static counters that any code can read
 * through the two static checks. The counters only ever grow, and each check compares a start-type
 * count with its matching stop-type count.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityCounter implements Application.ActivityLifecycleCallbacks 
{

    /**
     * Shared by every instance, since the callbacks update statics; create, destroy and save-state
     * events are not counted.
     */
    private static int resumedCount;
    private static int pausedCount;
    private static int startedCount;
    private static int stoppedCount;

    public static boolean isAppInForeground() {
        return startedCount > stoppedCount;
    }

    public static boolean hasResumedActivity() {
        return resumedCount > pausedCount;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++pausedCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumedCount;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++startedCount;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stoppedCount;
    }
}
