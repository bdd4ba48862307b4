/*
 * Registers one ActivityCounter at application start so its static counts follow every activity.
 */
package com.rensatra.tick.Util;

import android.app.Application;

public class MyApplication extends Application 
{

    @Override
    public void onCreate() 
    {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityCounter());
    }
}
