/*
 * Bridges the Facebook SDK and the native engine: the engine's requests come in through login,
 * logout, request, sendFeed and sendInvite, and results go back through
 * GluJNI.javaToNativeFacebook as a login status, a dialog status or an error description. init
 * must run first, since it creates the Facebook object and fetches the app IDs from native code.
 * The object is its own dialog listener, and m_loginStatus decides whether a callback answers a
 * login or a dialog. The constructor registers the object in the static instance.
 */
package com.nordanix.android;

import android.os.Bundle;

import java.io.IOException;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

public class GluFBConnect implements Facebook.DialogListener
{	
	public static final int FACEBOOK_EVENT_LOGIN 		= 1;
	public static final int FACEBOOK_EVENT_LOGOUT 		= 2;
	public static final int FACEBOOK_EVENT_REQUEST 		= 3;
	public static final int FACEBOOK_EVENT_SENDFEED 	= 4;
	public static final int FACEBOOK_EVENT_SENDINVITE 	= 5;
	
	public static final int FACEBOOK_DIALOG_SUCCESS 		= 1;
	public static final int FACEBOOK_DIALOG_CANCELLED 		= 2;
	public static final int FACEBOOK_DIALOG_FAILURE 		= 3;
	
	public static final int FACEBOOK_LOGIN_LOGGED_IN 	= 1;
	public static final int FACEBOOK_LOGIN_LOGGING_IN 	= 2;
	public static final int FACEBOOK_LOGIN_LOGGING_OUT 	= 3;
	public static final int FACEBOOK_LOGIN_LOGGED_OUT 	= 4;
	public static final int FACEBOOK_LOGIN_LOGIN_FAILED = 5;
	
	public static final int NATIVE_FACEBOOK_EVENT_ERROR_CODE		= 1;
	public static final int NATIVE_FACEBOOK_EVENT_ERROR_DESCRIPTION	= 2;
	public static final int NATIVE_FACEBOOK_EVENT_ERROR_REASON    	= 3;
	public static final int NATIVE_FACEBOOK_EVENT_LOGIN_STATUS    	= 4;
	public static final int NATIVE_FACEBOOK_EVENT_DIALOG_STATUS   	= 5;
	public static final int NATIVE_FACEBOOK_EVENT_REPORT_UID      	= 6;
	public static final int NATIVE_FACEBOOK_EVENT_REPORT_SID      	= 7;
	
	public static GluFBConnect instance = null;
	
	public Facebook m_facebook = null;
	private String m_appID = null;
	private String m_appIDSecret = null;
	private String m_appIDKeyValue = null;
	// FACEBOOK_LOGIN_LOGGING_IN while authorize runs: the listener's answers are then the login's
	private int m_loginStatus = FACEBOOK_LOGIN_LOGGED_OUT;
	
	public GluFBConnect()
	{
		instance = this;
	}
	
	public void init()
	{
		m_facebook = new Facebook();
		// Three equal buffers are zeroed, then filled by native code; nativeBAToString turns each
		// into a string.
		byte []appIDBA = new byte[65];
		byte [] appIDSecretBA = new byte[65];
		byte [] keyValueBA = new byte[65];
		GluUtil.zero( appIDBA );
		GluUtil.zero( appIDSecretBA );
		GluUtil.zero( keyValueBA );
		GluJNI.setFBAppIDs( appIDBA , appIDSecretBA , keyValueBA );
		m_appID = GluUtil.nativeBAToString( appIDBA );
		m_appIDSecret = GluUtil.nativeBAToString( appIDSecretBA );
		m_appIDKeyValue = GluUtil.nativeBAToString( keyValueBA );
		Debug.log( "FB #1="+m_appID );
	}
	
	public void login()
	{
		// Refuses to log in while m_appID is null, as it is before init has run; the engine gets
		// no status in that case.
		if( m_appID == null )
		{
			Debug.log( "FB cannot login: APP ID not set. Aborting." );
			return;
		}
		
		String[]permissions = {};
		// Set before authorize so that the listener callbacks it triggers are reported as login
		// outcomes.
		m_loginStatus = FACEBOOK_LOGIN_LOGGING_IN;
	    m_facebook.authorize( GameLet.instance , m_appID , permissions , this );
	}
	
	public void logout()
	{
		// Any exception from the SDK logout is logged and ignored, so the engine is always told
		// LOGGED_OUT, which also ends a pending LOGGING_IN.
		try
	    {
	        m_facebook.logout( GameLet.instance );
	    }
	    catch( Exception ex )
	    {
	        Debug.log( "FB logout exception (probably harmless): " + ex );
	    }
	    reportLoginStatus( FACEBOOK_LOGIN_LOGGED_OUT );
	}
	
	public void request( String requeststring )
	{
		String base = null;
	    String sParams = null;
	    // Without a question mark, base and sParams stay null and an empty Bundle is sent. The
	    // outcome is reported as a dialog's.
	    if( requeststring.indexOf('?') != -1 )
	    {
	        // Splits at the first '?': for "me/feed?message=hi&x=1", base is "me/feed" and sParams
	        // is "message=hi&x=1".
	        base = requeststring.substring( 0 , requeststring.indexOf( '?' ) );    
	        sParams = requeststring.substring( requeststring.indexOf( '?' ) + 1 );    
	    }

	    Bundle params = ( sParams != null ) ? GluUtil.parseURLParamsAsBundle( sParams ) : new Bundle();
	    try
	    {
	        // Only IOException is caught; success is reported as soon as request returns, whatever
	        // the response holds.
	        Debug.log( "FB request response: " + m_facebook.request( base , params ) );
	        GluJNI.javaToNativeFacebook( NATIVE_FACEBOOK_EVENT_DIALOG_STATUS , FACEBOOK_DIALOG_SUCCESS , null );
	    }
	    catch( IOException ex )
	    {
	        reportError( ex.getMessage() );
	        GluJNI.javaToNativeFacebook( NATIVE_FACEBOOK_EVENT_DIALOG_STATUS , FACEBOOK_DIALOG_FAILURE , null );
	    }
	}
	
	public void sendFeed( String msg )
	{
		Debug.log( "GluFBConnect.sendFeed: " + msg );
		Bundle params = new Bundle();
		params.putString( "message", msg );
		
		// The dialog answers through this object's listener methods.
		m_facebook.dialog( GameLet.instance, "stream.publish", params, this ); 
	}
	
	public void sendInvite( String msg )
	{
		Debug.log( "GluFBConnect.sendInvite: " + msg );
		
		// the destination uid follows the message, separated by a tilde
		int tildePosition = msg.indexOf( '~' );
		
		// A message without a tilde is dropped with only a log, and the engine gets no dialog
		// status.
		if( tildePosition == -1 )
		{
			Debug.log( "Facebook error: Cannot parse invite feed." );
			return;
		}
		
		// Splits at the first tilde: "Play now~42" gives message "Play now" and uid "42"; any
		// later tildes stay in the uid.
		String actualMessage = msg.substring( 0, tildePosition );
		String destinationUid = msg.substring( tildePosition + 1 );
		
		Bundle params = new Bundle();
		params.putString( "message", actualMessage );
		params.putString( "uid", destinationUid );
		m_facebook.dialog( GameLet.instance, "stream.publish", params, this ); 
	}
		
	// --------------------------------
	// Outcomes, sent to the engine
	// --------------------------------
	
	private void reportLoginStatus( int status )
	{
		// Updating the field here is what moves the object out of LOGGING_IN once a login outcome
		// is reported.
		m_loginStatus = status;
		GluJNI.javaToNativeFacebook( NATIVE_FACEBOOK_EVENT_LOGIN_STATUS , status , null );
	}
	
	private void reportError( String description )
	{
		byte[] text = GluUtil.stringToByteArray( description );
		// The byte count goes in the status argument, alongside the bytes themselves.
		GluJNI.javaToNativeFacebook( NATIVE_FACEBOOK_EVENT_ERROR_DESCRIPTION , text.length , text );
	}
	
	/** The listener's answer: the login's while authorize runs, else a dialog's. */
	private void reportOutcome( int loginStatus , int dialogStatus )
	{
		if( m_loginStatus == FACEBOOK_LOGIN_LOGGING_IN )
		{
			reportLoginStatus( loginStatus );
		}
		else
		{
			GluJNI.javaToNativeFacebook( NATIVE_FACEBOOK_EVENT_DIALOG_STATUS , dialogStatus , null );
		}
	}
		
	// --------------------------------
	// DialogListener interface
	// --------------------------------
	
	public void onComplete( Bundle values )
	{
		Debug.log( "GluFBConnect ~~onComplete" );
		// The values bundle is not read; completion alone counts as logged in or as dialog
		// success.
		reportOutcome( FACEBOOK_LOGIN_LOGGED_IN , FACEBOOK_DIALOG_SUCCESS );
	}

	public void onFacebookError( FacebookError e )
	{
		 Debug.log( "GluFBConnect ~~onFacebookError" );
		 // The error description reaches the engine before the failure status.
		 reportError( e.getMessage() );
		 reportOutcome( FACEBOOK_LOGIN_LOGIN_FAILED , FACEBOOK_DIALOG_FAILURE );
	}

	public void onError( DialogError e )
	{
		Debug.log( "GluFBConnect ~~onError" );
		reportError( e.getMessage() );
		reportOutcome( FACEBOOK_LOGIN_LOGIN_FAILED , FACEBOOK_DIALOG_FAILURE );
	}

	public void onCancel()
	{
		Debug.log( "GluFBConnect ~~onCancel" );
		// A cancelled login is reported as logged out, not as failed.
		reportOutcome( FACEBOOK_LOGIN_LOGGED_OUT , FACEBOOK_DIALOG_CANCELLED );
	}
	
}
