/*
 * Hosts the global navigation screen and is the UI-thread end for its dialogs. Events sent before
 * the screen exists wait in the static queue through queueEvent; onCreate builds the GlobalNav and
 * then drains that queue in arrival order through GluJNICallback.gnsEvent. Other threads change
 * dialogs only by posting message ids to m_viewManipulationHandler, whose handleMessage runs on
 * the thread that built this activity. The modal dialog's title, text, button labels, callback and
 * close time all live on GameLet.instance, and button clicks are routed to that callback.
 * onDestroy tells the native side the screen is finished, if it is ready, and resets all static
 * state.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;

import java.util.Vector;

public class GlobalNavActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	public static GlobalNavActivity instance		= null;	
	/**
	 * FIFO of events waiting for onCreate; it stays null until createEventsArray runs, so
	 * queueEvent needs that call first.
	 */
	public static Vector<GlobalNavEvent> sm_events	= null;
	/**
	 * Counts only selector, slider, button and switch add events queued since the last reset.
	 */
	public static int sm_widgetCount				= 0;	
	
	// custom handler used to manipulate the UI from the GL and JNI threads
	public final static int HANDLER_MESSAGE_GNS_OPEN_DIALOG					= 13;
	public final static int HANDLER_MESSAGE_GNS_CLOSE_DIALOG				= 14;

    public final static int HANDLER_MESSAGE_OPEN_MODAL_DIALOG				= 16;
    public final static int HANDLER_MESSAGE_CLOSE_MODAL_DIALOG				= 17;
    
	/**
	 * Drops any events still queued and zeroes the widget count; onDestroy calls this so the next
	 * launch starts empty.
	 */
	public static void createEventsArray()
	{
		sm_events 		= new Vector<GlobalNavEvent>();
		sm_widgetCount = 0;
	}
	
	public void onCreate(Bundle savedInstanceState) 
	{
		Debug.log("~~ GlobalNavActivity.onCreate");
		super.onCreate( savedInstanceState );
		// set full screen apps to ignore the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Set before the GlobalNav is built, because code that reads GlobalNavActivity.instance,
		// such as the GlobalNavMainView constructor, uses it as the view context.
		instance = this;
		new GlobalNav();
		GlobalNav.instance.init();
		
		// Each flush removes element 0 itself, and that is the only way this loop shrinks the
		// queue; an event queued during a flush is also handled before onCreate returns.
		while( sm_events.size() > 0 )
			sm_events.elementAt( 0 ).flush();
	}
	public void onStart() 
	{
		Debug.log("~~ GlobalNavActivity.onStart");
		super.onStart();
	}
	public void onPause() 
	{
		Debug.log("~~ GlobalNavActivity.onPause");
		super.onPause();
	}	
	public void onResume() 
	{
		Debug.log("~~ GlobalNavActivity.onResume");
		super.onResume();
	}
	public void onDestroy() 
	{
		Debug.log("~~ GlobalNavActivity.onDestroy");
		// The finished callback goes to native code only when GameLet exists and reports the
		// native side as ready.
		if( GameLet.instance!=null &&
			!GameLet.instance.nativeNotReady() )
		{
			GluJNI.gnsCallbackEvent( GlobalNav.GNS_CALLBACK_ID_FINISHED, 0, null );
		}
		instance = null;
		GlobalNav.instance = null;
		GNSWidgetCollection.instance = null;
		createEventsArray();
        super.onDestroy();
	}
	public void onStop()
	{
		Debug.log("~~ GlobalNavActivity.onStop");
		super.onStop();
	}	
	public void onRestart()
	{
		Debug.log("~~ GlobalNavActivity.onRestart");
		super.onRestart();
	}	
	
	// allows threads to call finish() on the very Activity they are sitting on
	public void finishApp() 
	{
		Debug.log("~~ GlobalNavActivity.finishApp() called");
		finish();
	}

	public void handlerOpenModalDialog() 
	{
		// This can be called from any thread; the dialog work happens later in handleMessage on
		// the handler's thread.
		m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_OPEN_MODAL_DIALOG );
	}

	public void handlerCloseModalDialog() 
	{
		m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_CLOSE_MODAL_DIALOG );
	}
	
	public void openGNSDialog() 
	{
		m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_GNS_OPEN_DIALOG );
	}
	public void closeGNSDialog() 
	{
		m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_GNS_CLOSE_DIALOG );
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
	 * every dialog change below happens on the UI thread.
	 */
	public Handler m_viewManipulationHandler = new Handler() 
	{        
		public void handleMessage(Message msg) 
		{
			int handlerMessageId	= msg.what;
			Debug.log( "~~ handleMessage(" + handlerMessageId + ")" );

			 if( handlerMessageId == HANDLER_MESSAGE_GNS_OPEN_DIALOG )
			 {
				Debug.log( "The system destroyed your GL textures. You will have to bring them back upon resuming from this." );
				// The native side is told its GL textures are lost before the navigation dialog
				// covers the game.
				GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_GL_TEXTURES_LOST );
				GlobalNav.instance.showGlobalNavDialog(); 
			 }
			 else if( handlerMessageId == HANDLER_MESSAGE_GNS_CLOSE_DIALOG )
			 {
				 GlobalNav.instance.dismissDialog();
				 // Closing the navigation dialog also finishes this activity.
				 finishApp();
			 }
			 else if( handlerMessageId == HANDLER_MESSAGE_OPEN_MODAL_DIALOG )
			 {
				 //Make sure we can actually see the dialog before bothering.
					if(GameLet.instance.m_modalDialog == null ||
							!GameLet.instance.m_modalDialog.isShowing()) 
					{
						// It has been at least a certain time since the last dialog closed.
						// If it hasn't, then newly opened dialogs could act as click through
						// to whatever is underneath the dialog.
						int timeSinceLastClose = (int)(System.currentTimeMillis()-GameLet.instance.m_lastDialogCloseAt);
						// Example: with a limit of 500 ms and a dialog closed 120 ms ago, the UI
						// thread sleeps 380 ms before building the new dialog.
						if( timeSinceLastClose < GameLet.DIALOG_LIMIT_TIMER )
						{
							// not enough time blocked.
							GluUtil.sleep( GameLet.DIALOG_LIMIT_TIMER - timeSinceLastClose );
						}

						// The dialog is cancelable, and a cancel goes to onCancel, which treats it
						// as a negative press.
						AlertDialog.Builder adb = new AlertDialog.Builder(GlobalNavActivity.instance);
						adb.setCancelable(true);
						adb.setOnCancelListener(GlobalNavActivity.instance);
						GameLet.instance.m_modalDialog = adb.create();
						GameLet.instance.m_modalDialog.setTitle(GameLet.instance.m_modalDialogTitle);


						GameLet.instance.m_modalDialog.setMessage(GameLet.instance.m_modalDialogText);

						// A null second label gives a single neutral button; otherwise the buttons
						// are positive and negative. Every button reports its id through onClick.
						if( GameLet.instance.m_buttonTwoText == null )
						{
							// Only one button on the dialog
							GameLet.instance.m_modalDialog.setButton(DialogInterface.BUTTON_NEUTRAL , GameLet.instance.m_buttonOneText, GlobalNavActivity.instance);
						}
						else
						{
							// Two buttons on the dialog
							GameLet.instance.m_modalDialog.setButton(DialogInterface.BUTTON_POSITIVE , GameLet.instance.m_buttonOneText, GlobalNavActivity.instance);
							GameLet.instance.m_modalDialog.setButton(DialogInterface.BUTTON_NEGATIVE, GameLet.instance.m_buttonTwoText, GlobalNavActivity.instance);
						}

						GameLet.instance.m_modalDialog.show();
					}
			 }
			 else if( handlerMessageId == HANDLER_MESSAGE_CLOSE_MODAL_DIALOG )
			 {
				 // Nothing happens unless a dialog is actually showing, so repeated close requests
				 // have no effect.
				 if( GameLet.instance.m_modalDialog != null &&
						GameLet.instance.m_modalDialog.isShowing() )
					{
						GameLet.instance.handleModalDialogClosed();
						// dismiss() does not trigger onClick()
						GameLet.instance.m_modalDialog.dismiss();
					}		 
			 }	 			
		}
    };
	public static class GlobalNavEvent
	{
		public GlobalNavEvent( int _event,
							   int _iParam,
							   byte[] _pBA,
							   char[] _pCA )
		{
			event		= _event;
			iParam		= _iParam;
			paramBA		= _pBA;
			paramCA		= _pCA;
		}
		/**
		 * This assumes it is the head of the queue: it always removes element 0, whichever event
		 * was flushed.
		 */
		public void flush()
		{
			GluJNICallback.gnsEvent( event,
									 iParam,
									 paramBA,
									 paramCA );
			sm_events.removeElementAt( 0 );
		}
		int event;
		int iParam;
		byte[] paramBA;
		char[] paramCA;
	};
    public static void queueEvent( int event,
    							   int iParam,
    							   byte[] paramBA,
    							   char[] paramCA )
    {
		sm_events.addElement( new GlobalNavEvent( event, iParam, paramBA, paramCA ) );
		if( event == GlobalNav.GNS_EVENT_ADD_SELECTOR )
			sm_widgetCount++;
		else if( event == GlobalNav.GNS_EVENT_ADD_SLIDER )
			sm_widgetCount++;
		else if( event == GlobalNav.GNS_EVENT_ADD_BUTTON )
			sm_widgetCount++;
		else if( event == GlobalNav.GNS_EVENT_ADD_SWITCH )
			sm_widgetCount++;
    }
	/**
	 * A back press or outside tap runs the negative-button path first and then the closed
	 * handling.
	 */
	public void onCancel(DialogInterface dialog) 
	{
		onClick( dialog, DialogInterface.BUTTON_NEGATIVE );
		GameLet.instance.handleModalDialogClosed();
	}
	public void onClick(DialogInterface dialog, int which) 
	{
		// The flag stays true when no callback is set or it throws; the dialog is then closed
		// here, so it cannot stay stuck open.
		boolean fail = true;
		
		if( GameLet.instance.m_dialogCallback != null )
		{
			try
			{
				GameLet.instance.m_dialogCallback.invoke( null, which );
				fail = false;
			}
			catch( Exception ex )
			{
				Debug.log("Error: Exception with the modal dialog callback.", ex);
			}					
		}
		
		if( fail )
		{
			Debug.log("No callback provided (or usable) for this dialog. This onClick action will close the dialog.");
			GameLet.instance.handleModalDialogClosed();
			GameLet.instance.m_modalDialog.dismiss();
		}
	}		
}
