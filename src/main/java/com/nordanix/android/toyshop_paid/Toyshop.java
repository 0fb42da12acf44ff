/*
 * Registers a nested activity type with the push system when the application starts, so
 * notifications open that activity.
 */
package com.nordanix.android.toyshop_paid;

import com.nordanix.android.GameLet;
import com.nordanix.android.GluApplication;
import com.nordanix.android.GluPush;

public class Toyshop extends GluApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Activity class that push notifications launch
        GluPush.sm_activityClass = GluActivity.class;
    }

    /**
     * Empty subclass that inherits all behaviour from GameLet unchanged.
     */
    public static class GluActivity extends GameLet {};
}
