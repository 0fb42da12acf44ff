package com.nordanix.android;

import android.content.DialogInterface;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer whose onDrawFrame() calls the native library through GluJNI.tickAndDraw().
 */
public class GameRenderer implements GLSurfaceView.Renderer 
{
	// kept alive in case gluJNI needs ahold of the object
	public static GameRenderer instance			= null;

	public long lastTickTime 		= 0;
	public static final int sleepPerTick 		= 0;
	public int width 				= 480;
	public int height 				= 320;
	public boolean m_appDone = false;
	public int numTicks 			= 0;

	public final static int THROTTLEhZ 	= 25;
	/**
	 * 1000/25 gives 40 ms, the shortest gap between two native ticks.
	 */
	public final static int THROTTLEms 	= 1000/THROTTLEhZ;
	/**
	 * Integer division of 0 by 25, so this is 0.
	 */
	public final static int MAX_TICK 		= 0/THROTTLEhZ;

	// Whether an OpenGL surface currently exists.
	public boolean m_hasSurface = false;

	public GameRenderer() 
	{
		// set the static instance pointer
		instance = this;
	}
	/** Draws the app into the GL surface.
	 */
	public void onDrawFrame(GL10 gl) 
	{
		if( m_appDone )
		{
			return;
		}
		else if( GameLet.instance.m_destroyQueued )
		{
			// Set before the native event and finishApp(), so anything reacting to them sees the
			// flag.
			GameLet.instance.destroyedFromAndroid = true;
			GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_DESTROY );
			GameLet.instance.finishApp();
			// Every later frame returns at the top, so the teardown above runs only once.
			m_appDone = true;
			return;
		}

		EGL10 egl = (EGL10) EGLContext.getEGL();
		if( egl.eglGetError()		== EGL11.EGL_CONTEXT_LOST ||
			!m_hasSurface			)
		{
			Debug.log( "Context lost OR surface unavavilable." );
			// Frames stay skipped until onSurfaceCreated() sets the flag again.
			m_hasSurface = false;
		}
		else
		{
			// Waits at most 6 x 333 ms (about 2 s), then drops this frame if native is still
			// suspended.
			if( GameLet.instance.m_nativeSuspended )
			{
				// wait for the native layer to be ready again, giving up on this frame after 6 tries
				for( int i=0; i<6; i++ )
				{
					GluUtil.sleep( 333 );
					if( !GameLet.instance.m_nativeSuspended )
						break;
				}
				if( GameLet.instance.m_nativeSuspended )
					return;
			}

			// the native side only paints while no dialog is visible
			int shouldPaint = GluUtil.dialogVisible() ? 0 : 1;
						
			if( GameLet.instance.m_JNIinit )
			{

				long curTime = System.currentTimeMillis();
				// sleepPerTick is 0, so this is simply the time since the last tick.
				long deltaMS = curTime - lastTickTime - sleepPerTick;

				//Try to limit frame rate
				if(deltaMS < THROTTLEms) {
					GluUtil.sleep( THROTTLEms - deltaMS );
					deltaMS = THROTTLEms;
					curTime = System.currentTimeMillis();
				}

				/* Resource file is gone (SD card ejected): ask the user
				 * to retry or quit instead of ticking the game.
				 */
				if( !GluUtil.resFileExists() )
				{
					if( !GluUtil.isModalDialogOpen() ) 
					{
						GluUtil.openModalDialog( GluUtil.getString( R.string.app_name ),
								GluUtil.getString( R.string.IDS_SD_EJECTED_PROMPT ),
								GluUtil.getString( R.string.IDS_SD_EJECTED_RETRY ),
								GluUtil.getString( R.string.IDS_SD_EJECTED_QUIT ),
								GluUtil.getMethod( "GameRenderer", "sdDialogCallback" ) );
					}
				}
				else
				{
					// Call to native C++ code to do the rendering
					GluJNI.tickAndDraw((int)deltaMS, shouldPaint);
				}
				// Advanced even when the tick was skipped for the SD prompt, so a retry reports
				// one frame's gap, not the whole wait.
				lastTickTime = curTime;
			}
			
			numTicks++;
		}			
	}
	public void updateTime( int deltams )
	{
		Debug.log("~~ updateTime(" + deltams + ")");
		if( deltams > 0 )
		{
			long curTime = System.currentTimeMillis();
			// For example, deltams 100 with 30 ms since the last tick sleeps 70 ms. A negative
			// result means no sleep.
			int sleepTime = (int) (curTime-lastTickTime);
			sleepTime = deltams-sleepTime;
			
			Debug.log("sleeping for " + sleepTime + "ms     at:" + curTime);
			if( sleepTime > 0 )
				GluUtil.sleep( sleepTime );
			
			curTime = System.currentTimeMillis();
			Debug.log("done sleeping at:" + curTime);

			// send the larger of the requested and the actually elapsed time
			GluJNI.updateTime( Math.max( deltams, (int) (curTime-lastTickTime) ) );
			
			lastTickTime = curTime;			
		}
	}
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		Debug.log("~~ onSurfaceChanged(gl, " + width + ", " + height + ")");

		this.width 	= width;		
		this.height = height;
		
		try
		{
			// The flag is set before native init, so later surface changes such as rotation never
			// initialise again, even if init failed or threw.
			if ( !GameLet.instance.m_JNIinit )
			{
				GameLet.instance.m_JNIinit = true;

				// Initialize the native library resource file pointer
				int resFileOffset = GluJNI.initResFileJ();
				Debug.log("Resource file offset: " + resFileOffset);

	            Debug.log( "width=" + width + "   height=" + height );

				// initialize the native library and pass in startup parameters

				Debug.printFreeMemory( "before init" );
	        	
				int rc = GluJNI.initNativeLibrary(
						width,					// render width
						height,					// render height
						2048,					// max allocated memory
						
						// platform information 
						GluUtil.charArrayToByteArray(GameLet.instance.m_locale.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_language.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_deviceID.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_versionMajor.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_versionMinor.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_versionMicro.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_platformVersion.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_timezone.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_deviceModel.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_hardware.toCharArray(), true),
						GluUtil.charArrayToByteArray(GameLet.instance.m_country.toCharArray(), true));
				
	        	Debug.printFreeMemory( "after init" );
	        	
				if( GameLet.isXperia() )
				{
					GameLet.checkConfig( GameLet.instance.getResources().getConfiguration() );
				}
				else
					GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_SHOW_TOUCH_CONTROLS, 1, null );

				if (rc == -506)
					Debug.log("ERROR: Could not create applet instance.");
				else if (rc == -505)
					Debug.log("ERROR: Could not load mspace.");							
				else
					Debug.log("Native error: " + rc);

				if (rc == 0) {
					Debug.log("Native library loaded successfully!");
					// The timing baseline is reset only on success.
					lastTickTime = System.currentTimeMillis();
				}
			}			
		}
		catch( Exception ex )
		{
			Debug.log( "Exception: " + ex);
			ex.printStackTrace();
			// The original exception reaches only the log. The GL thread gets a new
			// RuntimeException.
			throw new RuntimeException( "Failed to load native libraries!" );
		}				
	}
	/** Called when each new surface is created.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		m_hasSurface = true;
	}
	
	/**
	 * Found by name through GluUtil.getMethod(). Positive and neutral close the dialog, negative
	 * finishes the app.
	 */
	public static void sdDialogCallback( int method )
	{
		Debug.log("sdDialogCallback: " + method);
		if( method == DialogInterface.BUTTON_POSITIVE )
		{
			GameLet.instance.handlerCloseModalDialog();
		}
		else if( method == DialogInterface.BUTTON_NEGATIVE )
		{
			GameLet.instance.finishApp();
		}
		else if( method == DialogInterface.BUTTON_NEUTRAL )
		{
			GameLet.instance.handlerCloseModalDialog();
		}
		else
		{
			Debug.log( "Magical button pressed! wtf" );
		}
	}
}
