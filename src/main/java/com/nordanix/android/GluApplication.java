/*
 * Application entry point that publishes itself through the static instance used by other classes
 * and, when push is enabled, creates the push handler, clearing both on terminate.
 */
package com.nordanix.android;

import android.app.Application;

public class GluApplication extends Application
{
	public static GluApplication instance = null;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		instance = this;
		
		if ( GameLet.PUSH_ENABLED == true )
		{
			new GluPush();	
		}
	}
	
	@Override
	public void onLowMemory()
	{
		Debug.log( "GluApplication.onLowMemory() called" );
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		Debug.log( "GluApplication.onTerminate() called" );
		
		if ( GameLet.PUSH_ENABLED == true )
		{
			GluPush.instance = null;
		}
		
		instance = null;
	}
}
