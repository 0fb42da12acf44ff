/*
 * Builds and holds the game's AdSense ad objects as static state. ADS__ENABLED is false, so
 * createAds returns before building anything, and setAdState always forces ADSTATE_NONE. With ads
 * enabled, createAds copies the keyword list first. It then builds a small 320x50 spec and a large
 * 320x480 spec, which differ only in format and colors, and wraps each in its own GoogleAdView on
 * the application context. createGameViewAds looks up the two ad views in the game's layout and
 * hides them. cleanup drops every reference.
 */
package com.nordanix.android;

import android.view.View;

import com.google.ads.AdSenseSpec;
import com.google.ads.AdSenseSpec.AdFormat;
import com.google.ads.GoogleAdView;

public class GluAds
{
	public static final boolean ADS__ENABLED				= false;
	
	private static final String ADS__GOOGLE__CLIENT_ID 				= "YOUR_ADSENSE_CLIENT_ID";
	private static final String ADS__GOOGLE__COMPANY   				= "Example Games";
	private static final String ADS__GOOGLE__APP       				= "Toyshop Adventures";
	private static final String ADS__GOOGLE__CHANNEL   				= "YOUR_ADSENSE_CHANNEL";
	/**
	 * Keyword source; createAds copies it into sm_gameSpecificKeywords before any spec is built.
	 */
	private static final String ADS__GOOGLE__KEYWORDS[] 			= GameLet.ADS_GAME_SPECIFIC_KEYWORDS;
	private static final String 	ADS__GOOGLE__COLOR__SMALL_BACKGROUND 	= "ddbb55";
	private static final String 	ADS__GOOGLE__COLOR__SMALL_BORDER 		= "ddbb55";
	private static final String 	ADS__GOOGLE__COLOR__SMALL_TEXT 			= "333333";
	private static final String 	ADS__GOOGLE__COLOR__SMALL_URL 			= "666666";
	private static final String 	ADS__GOOGLE__COLOR__SMALL_LINK 			= "000000";
	private static final String 	ADS__GOOGLE__COLOR__LARGE_BACKGROUND 	= "000000";
	private static final String 	ADS__GOOGLE__COLOR__LARGE_BORDER 		= "cccccc";
	private static final String 	ADS__GOOGLE__COLOR__LARGE_TEXT 			= "ece284";
	private static final String 	ADS__GOOGLE__COLOR__LARGE_URL 			= "999999";
	private static final String 	ADS__GOOGLE__COLOR__LARGE_LINK 			= "ffffff";
	
	/**
	 * Only gates a log line in createAds; each spec is built with ad testing off whatever this
	 * holds.
	 */
	private static final boolean ADS__GOOGLE__TESTING       		= true;
	
	public static final int ADSTATE_NONE 							= 0;
	public static final int ADSTATE_INIT 							= 1;
	public static final int ADSTATE_AD_SMALL     					= 2;
	public static final int ADSTATE_AD_LARGE     					= 3;
	
	private static String [] sm_gameSpecificKeywords 				= null;
	
	/**
	 * Starts at -1, a value no ADSTATE constant has, so -1 means no state has been set yet; the
	 * first setAdState call makes it ADSTATE_NONE.
	 */
	public static int m_currentAdState 								= -1;
	public static int m_adHeight 									= 0;

	public static AdSenseSpec m_adSmall 							= null;
	public static AdSenseSpec m_adLarge 							= null;
	public static GoogleAdView m_adViewSmall 						= null;
	public static GoogleAdView m_adViewLarge 						= null;
	public static GoogleAdView m_gameAdViewSmall 					= null;
	public static GoogleAdView m_gameAdViewLarge 					= null;
	
	public static void cleanup()
	{
		// Only drops references: the views are neither hidden nor detached, and the specs exist
		// again only after another createAds.
		m_adSmall       = null;
		m_adLarge       = null;
		m_adViewSmall   = null;
		m_adViewLarge   = null;

		m_gameAdViewSmall = null;
		m_gameAdViewLarge = null;
	}
	
	private static void initializeGameSpecificKeywords()
	{
		// Copies element by element into a fresh array, so the picks in createAdSpec read this
		// copy rather than the GameLet array itself.
		sm_gameSpecificKeywords = new String [ ADS__GOOGLE__KEYWORDS.length ];
		
		for ( int i = 0; i < ADS__GOOGLE__KEYWORDS.length; i++ )
		{
			sm_gameSpecificKeywords[ i ] = ADS__GOOGLE__KEYWORDS[ i ];
		}
	}
	
	public static void createAds()
	{
		// With ads disabled, all spec and view fields keep whatever they held before.
		if( ADS__ENABLED == false )
		{
			return;
		}
		
		if ( ADS__GOOGLE__TESTING == true )
		{
			Debug.log( "GluAds: Creating ads in dev mode" );
		}
		
		// Must run before the createAdSpec calls below, which index into sm_gameSpecificKeywords
		// and would dereference null otherwise.
		initializeGameSpecificKeywords();
		
		m_adSmall = createAdSpec( AdFormat.FORMAT_320x50, ADS__GOOGLE__COLOR__SMALL_BORDER, 
										  						ADS__GOOGLE__COLOR__SMALL_BACKGROUND, 
										  						ADS__GOOGLE__COLOR__SMALL_TEXT, 
										  							ADS__GOOGLE__COLOR__SMALL_LINK, 
										  								ADS__GOOGLE__COLOR__SMALL_URL );
		
		m_adLarge = createAdSpec( AdFormat.FORMAT_320x480, ADS__GOOGLE__COLOR__LARGE_BORDER, 
												ADS__GOOGLE__COLOR__LARGE_BACKGROUND, 
												ADS__GOOGLE__COLOR__LARGE_TEXT, 
												ADS__GOOGLE__COLOR__LARGE_LINK, 
												ADS__GOOGLE__COLOR__LARGE_URL );
		
		// GluApplication.instance is only set in the application's onCreate, so this depends on
		// that having run.
		m_adViewSmall =  new GoogleAdView( GluApplication.instance );
		m_adViewSmall.setAdSenseSpec( m_adSmall );
		
		m_adViewLarge = new GoogleAdView( GluApplication.instance );
		m_adViewLarge.setAdSenseSpec( m_adLarge );
	}
	
	public static void createGameViewAds()
	{
		// The game's layout page has our two ad views in it: small and large formats
		// Get references to those so we can show/hide them as appropriate
		m_gameAdViewSmall = (GoogleAdView) GameLet.instance.findViewById( R.id.gameAdviewSmall );
		m_gameAdViewLarge = (GoogleAdView) GameLet.instance.findViewById( R.id.gameAdviewLarge );
		
		// Both views start hidden; these calls need GameLet's layout to contain both ids, since
		// findViewById returns null for an id it cannot find.
		m_gameAdViewSmall.setVisibility( View.GONE );
		m_gameAdViewLarge.setVisibility( View.GONE );
	}
	
	private static AdSenseSpec createAdSpec( AdFormat format, 
			 								 String bordercolor, 
			 								 String backgroundcolor, 
			 							     String textcolor, 
			 							    	String linkcolor, 
			 							    		String urlcolor )
	{
		// Each call sets a single keyword, taken at the index GluUtil.getRandomInt returns for the
		// array length, so the small and large specs may carry different keywords.
		AdSenseSpec spec = new AdSenseSpec( ADS__GOOGLE__CLIENT_ID )
			.setCompanyName( ADS__GOOGLE__COMPANY )
			.setAppName( ADS__GOOGLE__APP )
			.setAdFormat( format )
			.setChannel( ADS__GOOGLE__CHANNEL )
			.setKeywords( sm_gameSpecificKeywords[ GluUtil.getRandomInt( sm_gameSpecificKeywords.length ) ] )
			.setAdTestEnabled( false );
		
		// A null color leaves that setting untouched on the spec; createAds passes all five colors
		// non-null.
		if( bordercolor != null )
		{
			spec.setColorBorder( bordercolor );
		}
		
		if( backgroundcolor != null )
		{
			spec.setColorBackground( backgroundcolor );
		}
		
		if( linkcolor != null )
		{
			spec.setColorLink( linkcolor );
		}
		
		if( textcolor != null )
		{
			spec.setColorText( textcolor );
		}
		
		if( urlcolor != null )
		{
			spec.setColorUrl( urlcolor );
		}
		
		return spec;
	}
	
	public static void setAdState( int newState )
	{
		// Ads are not shown; the requested state is ignored
		m_currentAdState 	= ADSTATE_NONE;
		m_adHeight 			= 0;
		return;
	}
}
