/*
 * Hosts the game as an Android activity whose start-up is a chain of steps posted to the UI thread
 * through m_viewManipulationHandler: onCreate posts initialization, initializeGame shows a
 * throwaway GL surface, its renderer probes texture support and posts the switch to the download
 * view that links the native library, and startGame later posts the switch to the game view. Other
 * components request views, dialogs, purchases and web pages through methods that only post a
 * message code. Lifecycle callbacks forward suspend, resume and destroy to native, guarded by
 * shared flags so each is sent once and only while native is usable.
 */
package com.nordanix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameLet
    extends Activity
    implements SensorEventListener,
               DialogInterface.OnClickListener,
               DialogInterface.OnCancelListener
{
    //========================================================
    // Constants
    //========================================================

    public static final int   HANDLER_MESSAGE_START_GAME               =  1;
    /**
     * Message codes handled by m_viewManipulationHandler. Each request method below posts exactly
     * one of them with sendEmptyMessage, so adding a code needs both a posting method and a branch
     * in handleMessage.
     */
    public static final int   HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW     =  2;
    public static final int   HANDLER_MESSAGE_END_MOVIE_VIEW           =  3;
    public static final int   HANDLER_MESSAGE_OPEN_WEB_VIEW            =  4;
    public static final int   HANDLER_MESSAGE_CLOSE_WEB_VIEW           =  5;
    /**
     * The five FACEBOOK codes must stay consecutive from LOGIN to SENDINVITE. handleMessage routes
     * them with one range test (6 to 10) and treats any code in that range that is not LOGIN,
     * LOGOUT, REQUEST or SENDFEED as SENDINVITE, so a code inserted in the gap would be sent as an
     * invite.
     */
    public static final int   HANDLER_MESSAGE_FACEBOOK_LOGIN           =  6;
    public static final int   HANDLER_MESSAGE_FACEBOOK_LOGOUT          =  7;
    public static final int   HANDLER_MESSAGE_FACEBOOK_REQUEST         =  8;
    public static final int   HANDLER_MESSAGE_FACEBOOK_SENDFEED        =  9;
    public static final int   HANDLER_MESSAGE_FACEBOOK_SENDINVITE      = 10;
    public static final int   HANDLER_MESSAGE_IAP_OPEN_DIALOG          = 11;
    public static final int   HANDLER_MESSAGE_IAP_DISMISS_DIALOG       = 12;
    public static final int   HANDLER_MESSAGE_GNS_OPEN_DIALOG          = 13;
    public static final int   HANDLER_MESSAGE_GNS_CLOSE_DIALOG         = 14;
    public static final int   HANDLER_MESSAGE_OPEN_RES_VIEW            = 15;
    public static final int   HANDLER_MESSAGE_OPEN_MODAL_DIALOG       = 16;
    public static final int   HANDLER_MESSAGE_CLOSE_MODAL_DIALOG      = 17;
    public static final int   HANDLER_MESSAGE_REQUEST_AIRMAIL          = 18;
    public static final int   HANDLER_MESSAGE_TAPJOY_INIT              = 19;
    public static final int   HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS       = 20;
    public static final int   HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS = 21;
    public static final int   HANDLER_MESSAGE_SHOW_AD_LARGE            = 22;
    public static final int   HANDLER_MESSAGE_HIDE_AD                  = 23;
    /**
     * Posted by onCreate so that initializeGame runs from the message loop after onCreate has
     * returned, not inside it.
     */
    public static final int   HANDLER_MESSAGE_INITITALIZE_GAME         = 24;

    /**
     * Values accepted by onAdEvent, which receives them as the what field of messages on
     * m_adStateFromGameHandler. Any other value is only logged and leaves the ad state unchanged.
     */
    public static final int   AD_EVENT_HIDE                            =  1;
    public static final int   AD_EVENT_SHOW_SMALL                      =  2;
    public static final int   AD_EVENT_SHOW_LARGE                      =  3;

    /**
     * Native game library
     */

    public static String LIBRARY = "libtoyshopEB.so"; 

    //
    //
    // Filenames for different files we create on the phone.
    //
    //
    public static final String TEMP_FILENAME          = "toyshop_temp";
    public static final String NATIVE_PROPERTIES_FILENAME = "properties.dat";
    public static final String NATIVE_EVENTS_FILENAME = "events.dat";
    public static final String NATIVE_EVENTS_TEST_FILENAME = "events-test.dat";
    public static final String NATIVE_LIBRARY_OBJECTS = "library_objects.txt";
    public static final String DOWNLOAD_STATUS_FILENAME   = "dlstatus.dat";
    public static final String BACKUP_NOTIFY_FILENAME = "backupnotify.dat";

    /**
     * What resources archive are we looking for when we start
     */
    public static final String RESOURCE_FILENAME        = "toyshopEB.big";
    public static final String SDCARD_RESOURCE_FILE_LOCATION = "/sdcard/glu/toyshop";

    /***
     *
     * What gets done to the buffers
     */
    public static final int GL_DEPTH_SIZE = 16;
    public static final int GL_STENCIL_SIZE = 0;

    public static final boolean ONLY_PROCESS_MENU_AND_BACK_KEYS = false;

    public static final boolean USE_ACCELEROMETER = false;

    public static final boolean USE_GYROSCOPE     = false;

    public static boolean PUSH_ENABLED = false;

    /**
     * Cache for isXperia: the build check runs once per process, and after that the stored
     * is_xperia is returned.
     */
    private static boolean xperia_verified = false;
    private static boolean is_xperia =  false;

    //
    //
    //                 NOTE NOTE NOTE NOTE NOTE NOTE
    //
    //    Anything below this point you should probably leave alone
    //
    //                 NOTE NOTE NOTE NOTE NOTE NOTE
    /*
     * Important keys.
     */
    public static final String KEY_UPGRADE_URL = "Glu-Demo-URL";
    /**
     * Keys looked up in m_nativeProperties. KEY_RES_FILE_URL is the base that
     * setLibraryAndChecksum may extend, and the upgrade and more-games keys supply the URLs for
     * upgradeLaunch and moreGamesLaunch.
     */
    public static final String KEY_RES_FILE_URL = "Glu-Res-File-URL";
    public static final String KEY_SPECIAL_FILE_URL = "Glu-Special-File-URL";
    public static final String KEY_PREFIX_OPTIONAL_RES_FILE = "Glu-Optional-Res-File-";
    public static final String KEY_PREFIX_OPTIONAL_RES_URL = "Glu-Optional-Res-URL-";
    public static final String KEY_PREFIX_OPTIONAL_RES_SIZE = "Glu-Optional-Res-Size-";
    public static final String KEY_MORE_GAMES_URL = "Glu-Upsell-URL";
    public static final String KEY_UPSELL_ENABLED = "Glu-Upsell-Enabled";


    /* FILE VARS */
    public static final int RES_FILE_ARRAY_INDEX_EXTRA_LARGE =  0;
    public static final int RES_FILE_ARRAY_INDEX_LARGE =  1;

    /* DATA VARS */
    public static String RES_FILE_URL_KEY_TO_USE = KEY_RES_FILE_URL;
    /**
     * Chosen once when the class initializes. setLibraryAndChecksum changes only the URL key and
     * LIBRARY, so these keep the Checksum arrays.
     */
    public static long[] RES_FILE_CHECKSUM_TO_USE = Checksum.RESOURCE_FILE_CHECKSUM;
    public static long[] RES_FILE_SIZE_TO_USE     = Checksum.RESOURCE_FILE_SIZE;

    /* VIEW VARS */
    public static final boolean GLOBALNAV_USE_MARKET_LINK = true;

    /* MISC VARS */

    public static final int         DIALOG_LIMIT_TIMER              = 1000;
    public static final int         EXTRA_LARGE_THRESHOLD_HEIGHT    = 400;
    public static final int         EXTENDED_LIBRARY_ATITC_INDEX    =  0;
    public static final int         EXTENDED_LIBRARY_LOWEND_INDEX   =  1;




    /*
     *  Payment settings
     */
    public static final boolean IAP_PAYPAL_SUPPORTED = true;
    public static final boolean IAP_GOOGLE_CHECKOUT_SUPPORTED = true;
    public static final boolean IAP_PAYPAL_USES_PAYPAL_API = false;

    //ADS
    public static final String ADS_CHANNEL         = "YOUR_ADS_CHANNEL";
    public static final String ADS_APP_NAME        = "Toyshop Adventures";

    public static final String[] ADS_GAME_SPECIFIC_KEYWORDS = new String[]
    {
        "Little Big Planet", "3D+game", "freemium",
        "free+game", "free+mobile+game", "PS3", "Android", "Froyo",
        "iPod+Touch", "Apple", "glu", "glu+games", "glu+mobile",
        "toys", "kids", "parents", "strategy", "action", "adventure",
        "toy shop", "adventure", "Gingerbread", "Google"
    };

    //TAPJOY
    public static final boolean TAPJOY_ENABLED = true;

    /* GET GOING */
    static
    {
        // Runs once when the class is loaded, before onCreate. The game library named by LIBRARY
        // is linked later through GluJNI.initJNILinkJ, using the path that setLibraryAndChecksum
        // builds.
        System.loadLibrary( "glujni" );
    }

    /**
     * Static, but reads instance.m_screenHeight, instance.m_nativeProperties and instance's cache
     * directory, so it works only after onCreate has set instance and initializeGame has loaded
     * the properties. secondRoundCreate calls it just before the download manager is created.
     */
    public static final void setLibraryAndChecksum()
    {
        System.err.println( "setting url key:" );

        // Each start takes the key afresh and appends "-hvga" for a screen 400 pixels tall or
        // shorter (for example 320x480 portrait reports 480, but 480x320 landscape reports 320),
        // before anything reads RES_FILE_URL_KEY_TO_USE.
        RES_FILE_URL_KEY_TO_USE = KEY_RES_FILE_URL;
        if ( instance.m_screenHeight <= EXTRA_LARGE_THRESHOLD_HEIGHT )
        {
            RES_FILE_URL_KEY_TO_USE += "-hvga";
        }

        System.err.println( "setting url key to " + RES_FILE_URL_KEY_TO_USE + " whose value is:"
                            + instance.m_nativeProperties.get( RES_FILE_URL_KEY_TO_USE ) );


        // Turns the cache directory path into the app's lib directory by replacing "/cache" with
        // "/lib", then prefixes the library file name. This relies on the lib directory being a
        // sibling of the cache directory. The file name is taken from LIBRARY, so a later start in
        // the same process builds the same path.
        LIBRARY = GluUtil.replaceAllNotRegex(GluUtil.filePathWithEnder( instance.getCacheDir().getAbsolutePath()),  "/cache", "/lib") + new File( LIBRARY ).getName();
    }

    /**
     * Sets m_lowEndBuild from the smaller screen side when GenSettings.LIBRARY_ARRAY has at least
     * one entry. For example 320x480 gives min 320, which is low-end; 480x854 gives 480, which is
     * not. A null or empty array always yields false.
     */
    public void determineLowEndBuild()
    {
        if ( GenSettings.LIBRARY_ARRAY == null )
        {
            //unlikely case
            m_lowEndBuild = false;
        }
        else if ( GenSettings.LIBRARY_ARRAY.length >= 1 )
        {
            //there could be other variations
            m_lowEndBuild = Math.min( GluUtil.getScreenWidth(),
                                      GluUtil.getScreenHeight() ) <= 320;

        }
        else
        {
            m_lowEndBuild = false;
        }
    }

    /**
     * Moves save files from the old save directory into the current one. Directories are skipped,
     * and the method does nothing beyond logging when the current directory does not exist.
     */
    public void fixDirectoryPaths()
    {
        File oldDir = new File( GluUtil.getOldLocalSaveDirectory() );

        File newDir = new File( GluUtil.getLocalSaveDirectory() );

        Debug.log( "Save dir: " + GluUtil.getLocalSaveDirectory() );

        // Nothing in this method creates the new directory. When it is missing, no file in the old
        // directory is moved or deleted.
        if ( !newDir.exists() )
        {
            Debug.log( "Serious error: Cannot create a local save directory!" );
        }
        else
        {
            // listFiles returns null when the old directory does not exist or cannot be read;
            // there is nothing to move then.
            File[] files = oldDir.listFiles();

            if ( files == null )
            {
                files = new File[ 0 ];
            }

            if ( files.length > 0 )
            {
                Debug.log( "Old location for save files found. Moving..." );
            }

            //move the old files, skipping directories

            for ( int i = 0; i < files.length; ++i )
            {
                if ( !files[i].isDirectory() )
                {
                    //make sure its not the .big file

                    if ( files[i].getAbsolutePath().endsWith( ".big" ) )
                    {
                        files[i].delete();
                    }
                    else
                    {
                        //copy it and delete it

                        String relativeFilename = GluUtil.getRelativeFilename( files[i].getAbsolutePath() );

                        // The old file is deleted only after a successful copy. A failed copy
                        // leaves it in the old directory, and since initializeGame calls this
                        // method on each start, it is tried again next time.
                        if ( GluUtil.copyFile( files[i], new File( GluUtil.filePathWithEnder( GluUtil.getLocalSaveDirectory() ) + relativeFilename ) ) )
                        {
                            files[i].delete();
                        }
                        else
                        {
                            Debug.log( relativeFilename + " copy failed somehow..." );
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the device fields (locale, language, country, device id, app version, SDK level, time
     * zone, model) that other components read from GameLet.instance. Each value has a fallback, so
     * none is left null by a missing source.
     */
    public void retrieveDeviceInformation()
    {
        String locale = GluUtil.safeStringTruncate( Locale.getDefault().getDisplayName(), 47 );

        // The check compares the locale's display name, passed through safeStringTruncate with
        // limit 47, against "pt". Only when it matches and the country is BR does it become
        // "ptbr".
        if ( locale.equals( "pt" ) && Locale.getDefault().getCountry().toLowerCase().equals( "br" ) )
        {
            locale = "ptbr";
        }

        Debug.log( "Locale found: " + locale + "   country=" + Locale.getDefault().getCountry() );
        m_locale = locale;
        m_language = Locale.getDefault().getDisplayLanguage();
        m_country = Locale.getDefault().getCountry();
        // The stored locale is the value above, a space and the country code, limited by
        // safeStringTruncate with 49. For example "ptbr" and "BR" give "ptbr BR".
        m_locale = GluUtil.safeStringTruncate( m_locale + " " + m_country, 49 );

        Debug.log( "Formatted Locale to: " + m_locale );

        // ANDROID_ID is read from the secure settings. A null result is replaced by the string
        // "unknown", so m_deviceID is never null after this method.
        m_deviceID = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );

        if ( m_deviceID == null )
        {
            //some devices don't return an id

            m_deviceID = "unknown";
        }

        Debug.log( "UDID: " + m_deviceID );

        // Defaults for the version parts, kept for whichever parts the parse below fails to reach.
        m_versionMajor = "1";
        m_versionMinor = "0";
        m_versionMicro = "0";

        try
        {
            String version = GluUtil.grabVersionString();

            Debug.log( "Filtered version string: " + version );

            // Parts are assigned in order, so a short string keeps the later defaults. For "2.1",
            // major becomes 2 and minor 1, then elementAt(2) throws and the catch logs 2.1.0. Any
            // exception from grabVersionString leaves all three parts at 1.0.0.
            Vector<String> versionTokens = GluUtil.simpleTokenizer( version, "." );

            m_versionMajor = versionTokens.elementAt( 0 );
            m_versionMinor = versionTokens.elementAt( 1 );
            m_versionMicro = versionTokens.elementAt( 2 );

            Debug.log( "Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro );
        }
        catch ( Exception e )
        {
            Debug.log( "Warning: Version string unexpected format. Version is: " +
                       m_versionMajor + "." + m_versionMinor + "." + m_versionMicro );
        }

        Debug.log( "Platform version codename: " + android.os.Build.VERSION.CODENAME );
        Debug.log( "Platform version incremental: " + android.os.Build.VERSION.INCREMENTAL );
        Debug.log( "Platform version release: " + android.os.Build.VERSION.RELEASE );
        Debug.log( "Platform model: " + android.os.Build.MODEL );
        Debug.log( "Platform version SDK: " + android.os.Build.VERSION.SDK );
        Debug.log( "Platform version SDK (int): " + android.os.Build.VERSION.SDK_INT);
        // Both fields come from SDK_INT, as text and as an int; for SDK 8 they are "8" and 8.
        // m_hardware is always "unknown" here.
        m_platformVersion = "" + android.os.Build.VERSION.SDK_INT;
        m_platformVersionI = android.os.Build.VERSION.SDK_INT;
        m_hardware = "unknown";

        TimeZone tz = TimeZone.getDefault();

        m_timezone = GluUtil.safeStringTruncate( tz.getID(), 99 );
        Debug.log( "Time zone is: " + m_timezone );
        m_deviceModel = GluUtil.safeStringTruncate( android.os.Build.MODEL, 49 );

        Debug.log( "Passing as device model: " + m_deviceModel );
    }

    /**
     * Builds the in-game screen on the UI thread after startGame posts HANDLER_MESSAGE_START_GAME.
     * It replaces whatever content view was showing (normally the resource download view) with the
     * gameview layout.
     */
    public void loadGame()
    {
        Debug.log( "***************loadGame >>>Start*********" );

        new DeviceSound();

        Debug.printPathFiles();


        //make it full screen
        Window window = getWindow();
        window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN );

        // Must precede initVideoView, initWebView and the gameView lookup, since all of them look
        // up views inside this layout.
        setContentView( R.layout.gameview );

        DeviceMovie.instance.initVideoView();
        // Add the webview subview.
        initWebView();
        // GluAds.createGameViewAds runs between this lookup and gameView.init; gameView.init then
        // runs, and focus is taken last so key input goes to the game view.
        gameView = (GluView) findViewById( R.id.gameview );

        GluAds.createGameViewAds();

        gameView.init();
        gameView.requestFocus();

        Debug.log( "***************loadGame >>>End*********" );
    }

    /**
     * Shows a bare GL surface whose only job is to report GL extensions and the surface size. Its
     * renderer then triggers the switch to the resource view.
     */
    public void loadDummyView()
    {
        setContentView( dummyView = new DummyGLView() );
    }

    /**
     * Runs on the UI thread from HANDLER_MESSAGE_OPEN_RES_VIEW, after the dummy surface has set
     * m_supportsAtitcCompression. It builds the library path and download manager, links the
     * native library, passes capability flags to native, then shows the resource download view.
     */
    public void loadResourceMenu()
    {
        Debug.log( "~~ loadResourceMenu()" );

        secondRoundCreate();

        // Links the library at the path built by setLibraryAndChecksum inside secondRoundCreate
        // above, so that call must come first. Any non-zero result aborts start-up with a
        // RuntimeException that carries the code.
        int res = GluJNI.initJNILinkJ( GluUtil.stringToByteArray( LIBRARY ) );


        if ( res != 0 )
        {
            throw new RuntimeException( "JNI link failed: " + res );
        }

        Configuration config = getResources().getConfiguration();
        m_keyboardSupported = ( config.keyboard != Configuration.KEYBOARD_NOKEYS );

        Debug.log( "Keyboard: " + m_keyboardSupported );

        // Arguments are positional and read by native in this order. The booleans are sent as 1 or
        // 0, and the first, second and last slots are always 0 here.
        GluJNI.setJavaGeneratedConstants( 0,
                                          0,
                                          m_lowEndBuild ?                                  1 : 0,
                                          m_supportsAtitcCompression ?                     1 : 0,
                                          m_keyboardSupported ?                            1 : 0,
                                          m_accelerometerSupported ?                       1 : 0,
                                          m_gyroscopeSupported ?                           1 : 0,
                                          m_multiTouchSupported ?               1 : 0,
                                          0 );

        // The resource view is sized from GluUtil's screen dimensions. Ads are created after the
        // layout is set and before init.
        setContentView( R.layout.resourceview );
        initialMenuView = (ResFileDownloadView) findViewById( R.id.resview );
        GluAds.createAds();

        initialMenuView.init( GluUtil.getScreenWidth(), GluUtil.getScreenHeight() );
        initialMenuView.requestFocus();
        // Dropping the reference leaves the dummy surface with no holder here once it is no longer
        // the content view.
        dummyView = null;
    }

    /**
     * Called when the activity is created
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        // First round of setup: sets instance, records the screen size and removes the title bar.
        // The rest is deferred to initializeGame through the handler.
        Debug.log( "~~ onCreate" );

        super.onCreate( savedState );

        //do first round of setup

        instance = this;
        // Treated as a dialog close at start-up, so a modal dialog requested within
        // DIALOG_LIMIT_TIMER (1000 ms) of launch waits out the remainder.
        m_lastDialogCloseAt = System.currentTimeMillis();

        Display display = getWindow().getWindowManager().getDefaultDisplay();

        // Provisional size from the display. The dummy GL surface overwrites both values with its
        // surface size once it reports non-zero dimensions.
        m_screenWidth = display.getWidth();
        m_screenHeight = display.getHeight();

        // hide the title bar
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // requestWindowFeature must come before any setContentView. Because every setContentView
        // happens later in handler-driven steps, that order holds.
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_INITITALIZE_GAME );
    }

    /**
     * Second round of start-up, run on the UI thread. Order matters: old saves are moved before
     * the SD-card restore checks for them, and the properties are loaded before the critical key
     * check and before setLibraryAndChecksum reads them later.
     */
    public void initializeGame()
    {
        if ( PUSH_ENABLED )
        {
            GluPush.instance.init();
        }

        fixDirectoryPaths();

        // Saves backed up to the SD card come back when the save directory holds none.
        if ( GluUtil.restoreFilesFromSDCard() )
        {
            GluUtil.notifyUserOfDataRestore();
        }
        else
        {
            GluUtil.discloseDataBackupPolicy();
        }

        retrieveDeviceInformation();

        GluUtil.createRandomizer();

        GluUtil.copyPropertiesFileToNative();

        // Native properties are copied out first by copyPropertiesFileToNative, then read back
        // into m_nativeProperties, which later lookups such as the resource URL, upgrade URL and
        // more-games URL depend on.
        m_nativeProperties = GluUtil.getNativeProperties();

        new DeviceMovie();
        new GluTapjoy();

        determineLowEndBuild();
        GlobalNavActivity.createEventsArray();

        m_multiTouchSupported = GluUtil.determineMultiTouchPossible();

        // Start-up stops with a RuntimeException if the properties could not be read or lack the
        // resource URL under the current RES_FILE_URL_KEY_TO_USE. The key checked is the one in
        // effect before setLibraryAndChecksum runs.
        if ( m_nativeProperties == null || m_nativeProperties.get( RES_FILE_URL_KEY_TO_USE ) == null )
        {
            throw new RuntimeException( "Critical key: " + RES_FILE_URL_KEY_TO_USE + " missing!" );
        }
        else
        {
            Debug.log( "Resource URL: " + m_nativeProperties.get( RES_FILE_URL_KEY_TO_USE ) );
        }

        // Last step here. The rest of start-up continues from the dummy GL surface's renderer once
        // a GL context exists.
        loadDummyView();
    }

    /**
     * setLibraryAndChecksum must run before GluDownloadResMgr is created, since it fixes
     * RES_FILE_URL_KEY_TO_USE for this screen height and builds LIBRARY.
     */
    public void secondRoundCreate()
    {
        Debug.log( "~~ secondRoundCreate()" );

        // now do download res mgr
        setLibraryAndChecksum();
        new GluDownloadResMgr();
    }

    /**
     * Each of these request methods only posts a code. Handler.sendEmptyMessage may be called from
     * any thread, and the real view or dialog work runs later in handleMessage on the UI thread.
     */
    public void startGame()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_START_GAME );
    }

    public void showAdLarge()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_SHOW_AD_LARGE );
    }

    public void hideAd()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_HIDE_AD );
    }

    public void switchToMovieView()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW );
    }

    public void endMovieView()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_END_MOVIE_VIEW );
    }

    public void openWebView()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_OPEN_WEB_VIEW );
    }

    public void closeWebView()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_CLOSE_WEB_VIEW );
    }

    public void openIAPDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_IAP_OPEN_DIALOG );
    }

    public void closeIAPDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_IAP_DISMISS_DIALOG );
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
     * Called from the dummy GL renderer's thread. Below GluUtil.ANDROID_OS_2_2 the dummy surface
     * is paused before the switch is posted; on later versions it is left running until the
     * content view is replaced.
     */
    public void handlerSwitchToResView()
    {
        if ( Build.VERSION.SDK_INT < GluUtil.ANDROID_OS_2_2 )
        {
            dummyView.onPause();
        }

        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_OPEN_RES_VIEW );
    }

    /**
     * Not posted once either side has begun destruction, so no dialog is shown on an activity that
     * is finishing.
     */
    public void handlerOpenModalDialog()
    {
        if ( !destroyedFromNative && !destroyedFromAndroid )
        {
            m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_OPEN_MODAL_DIALOG );
        }
    }

    /**
     * Unlike the open request, this is posted without checking the destroy flags; handleMessage
     * dismisses only a dialog that is showing.
     */
    public void handlerCloseModalDialog()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_CLOSE_MODAL_DIALOG );
    }

    public void handlerRequestAirmail()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_REQUEST_AIRMAIL );
    }

    public void handlerInitTapjoyUserData()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_TAPJOY_INIT );
    }

    public void handlerDisplayTapjoyInterface()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS );
    }

    public void handlerShowTapjoyIAPInterface()
    {
        m_viewManipulationHandler.sendEmptyMessage( HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS );
    }

    /**
     * Records when a modal dialog closed. The open branch in handleMessage uses it to space
     * dialogs at least DIALOG_LIMIT_TIMER ms apart.
     */
    public void handleModalDialogClosed()
    {
        m_lastDialogCloseAt = System.currentTimeMillis();
    }

    /**
     * Implementation of the DialogInterface$OnCancelListener
     */
    public void onCancel( DialogInterface dialog )
    {
        // Back-button or outside-touch cancellation counts as a close for the spacing timer.
        handleModalDialogClosed();
    }

    /**
     * Implementation of the DialogInterface$OnClickListener
     */
    public void onClick( DialogInterface di, int whichButton )
    {
        // With a callback set, the button's AlertDialog constant is passed to it. This method then
        // neither records the close time nor dismisses; that is left to the callback path.
        boolean fail = true;

        if ( m_dialogCallback != null )
        {
            try
            {
                // Invoked with a null receiver, so m_dialogCallback must be a static method that
                // accepts an int.
                m_dialogCallback.invoke( null, whichButton );
                fail = false;
            }
            catch( Exception ex )
            {
                Debug.log( "Error: Exception with the modal dialog callback.", ex );
            }
        }

        // Reached when no callback was set or its invoke threw. The close time is recorded and the
        // dialog is dismissed here instead.
        if ( fail )
        {
            Debug.log( "No callback provided (or usable) for this dialog. This onClick action will close the dialog." );
            handleModalDialogClosed();
            m_modalDialog.dismiss();
        }
    }

    /**
     * Maps an AD_EVENT code to a GluAds state: HIDE to none, SHOW_SMALL to small, SHOW_LARGE to
     * large.
     */
    public void onAdEvent( int what )
    {
        if ( what == AD_EVENT_HIDE )
        {
            GluAds.setAdState( GluAds.ADSTATE_NONE );
        }
        else if ( what == AD_EVENT_SHOW_SMALL )
        {
            GluAds.setAdState( GluAds.ADSTATE_AD_SMALL );
        }
        else if ( what == AD_EVENT_SHOW_LARGE )
        {
            GluAds.setAdState( GluAds.ADSTATE_AD_LARGE );
        }
        else
        {
            Debug.log( "Invalid ad event received." );
        }
    }

    /**
     * Called when the activity is started
     */
    @Override
    public void onStart()
    {
        Debug.log( "~~ onStart" );
        super.onStart();
    }

    /**
     * The game's choice is kept in m_wakeLockDisabledByGame, so later onResume calls to
     * acquireWakeLock do not take the lock again.
     */
    public void gameDisabledWakeLock()
    {
        m_wakeLockDisabledByGame = true;
        releaseWakeLock();
    }

    /**
     * Clears the game's veto, then takes the lock at once if none is held.
     */
    public void gameEnabledWakeLock()
    {
        m_wakeLockDisabledByGame = false;
        acquireWakeLock();
    }

    public void releaseWakeLock()
    {
        if ( m_wakeLock != null )
        {
            // Nulling after release lets acquireWakeLock create a fresh lock, and makes a second
            // release call a no-op.
            m_wakeLock.release();
            m_wakeLock = null;
        }
    }

    public void acquireWakeLock()
    {
        // only when the game hasn't disabled it
        if ( m_wakeLock == null && !m_wakeLockDisabledByGame )
        {
            PowerManager pm = (PowerManager) getSystemService( POWER_SERVICE );
            // only worry about the screen dimming not the button lights
            m_wakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GluGame" );
            m_wakeLock.acquire();
        }
    }

    /**
     * Paired with registerSystemServices: onPause and onDestroy release, onResume registers. The
     * sensor listener part runs only when USE_ACCELEROMETER is true.
     */
    public void releaseSystemServices()
    {
        releaseWakeLock();
        if ( USE_ACCELEROMETER )
        {
            ( (SensorManager) getSystemService( SENSOR_SERVICE ) ).unregisterListener( this );
        }
    }

    public void registerSystemServices()
    {
        acquireWakeLock();
        if ( USE_ACCELEROMETER )
        {
            SensorManager sensorManager = (SensorManager) getSystemService( SENSOR_SERVICE );
            // SENSOR_DELAY_GAME sets the delivery rate, and each reading arrives in
            // onSensorChanged.
            sensorManager.registerListener( this, sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER ), SensorManager.SENSOR_DELAY_GAME );
        }
    }

    /**
     * Called when the activity is paused
     */
    @Override
    public void onPause()
    {
        Debug.log( "~~ onPause" );
        super.onPause();

        releaseSystemServices();

        m_appPaused = true;

        // Suspension runs at most once. m_nativeSuspended keeps native from receiving
        // SYSTEM_EVENT_SUSPEND twice, and the same check makes onResume send SYSTEM_EVENT_RESUME
        // only after a matching pause. The wake lock is released regardless of native state.
        if ( nativeNotReady() || m_nativeSuspended )
        {
            return;
        }

        // Sound is stopped, the keyboard hidden and the game view paused before native is told to
        // suspend. m_nativeSuspended is set first so the matching onResume knows to resume.
        if ( DeviceSound.instance != null )
        {
            DeviceSound.instance.stop();
        }

        GluUtil.hideKeyboard();

        if ( GluView.instance != null )
        {
            GluView.instance.onPause();
        }

        m_nativeSuspended = true;

        GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_SUSPEND );
    }

    /**
     * Called when the activity is resumed
     */
    @Override
    public void onResume()
    {
        Debug.log( "~~ onResume" );
        super.onResume();

        registerSystemServices();

        m_appPaused = false;

        // Returns early unless an earlier onPause actually suspended native. For example, the
        // first onResume after start finds m_nativeSuspended false and sends nothing.
        if ( nativeNotReady() || !m_nativeSuspended )
        {
            return;
        }

        // Resume Sound.
        DeviceSound.instance.restart();

        if ( GluView.instance != null )
        {
            GluView.instance.onResume();
        }

        m_nativeSuspended = false;

        GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_RESUME );
    }

    /**
     * Called when the activity is destroyed
     */
    @Override
    public void onDestroy()
    {
        // Teardown order: delete the cache directory, release the wake lock, save download status,
        // tell native (once), back up saves, hide the keyboard, then clear every static instance.
        Debug.log( "~~ onDestroy" );

        Debug.log( "Deleting cache files. (i.e. web history)" );
        // The whole cache directory is removed recursively. setLibraryAndChecksum uses only its
        // path string to build LIBRARY, so the next start still derives the same path.
        GluUtil.rmrf( getCacheDir() );

        releaseSystemServices();

        //save download status file here for when they kill the game

        if ( GluDownloadResMgr.instance != null )
        {
            // Download progress is written here so a killed game keeps its status for the next
            // start.
            GluDownloadResMgr.instance.saveFile();
        }

        // destroyedFromAndroid is set before SYSTEM_EVENT_DESTROY is sent, so if native calls back
        // through onNativeDestroyed, or this path runs again, native teardown is not requested
        // twice. When native destroyed itself first, Android does not notify it again.
        if ( instance.m_JNIinit && !destroyedFromNative && !destroyedFromAndroid )
        {
            //this prevents double destruction
            destroyedFromAndroid = true;
            GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_DESTROY );
        }

        // Runs after native has been told to destroy, so files native writes while shutting down
        // can be included in the backup.
        GluUtil.backupSaveFilesToSDCard();

        GluUtil.hideKeyboard();

        // Must stay last before super.onDestroy because it nulls instance, and the native check
        // above reads instance.m_JNIinit.
        destroySingletons();

        super.onDestroy();
    }

    /**
     * Clears the static instance fields this activity and its helpers use. A later onCreate in the
     * same process then builds fresh objects instead of reusing ones bound to a destroyed
     * activity; GluTapjoy and GluAds get their own cleanup calls.
     */
    public void destroySingletons()
    {
        GluTapjoy.onDestroy();
        // NULL OUT ALL SINGLETONS HERE
        ResFileDownloadView.instance = null;
        GameRenderer.instance = null;
        GluView.instance = null;
        GluAds.cleanup();
        DeviceMovie.instance = null;
        DeviceSound.instance = null;
        GluIAP.instance = null;
        GluFBConnect.instance = null;
        GNSWidgetCollection.instance = null;
        GlobalNav.instance = null;
        GluDownloadResMgr.instance = null;
        instance = null;
    }

    /**
     * Called when the activity is stopped
     */
    @Override
    public void onStop()
    {
        Debug.log( "~~ onStop" );
        super.onStop();
    }

    /**
     * Called when the activity is restarted
     */
    @Override
    public void onRestart()
    {
        Debug.log( "~~ onRestart" );
        super.onRestart();
    }

    public void onAccuracyChanged( Sensor sensor, int accuracy )
    {
        // Nothing is forwarded for accuracy changes; the guard only keeps this callback consistent
        // with onSensorChanged.
        if ( instance.nativeNotReady() )
        {
            return;
        }
        // none
    }

    public void onSensorChanged( SensorEvent event )
    {
        if ( instance.nativeNotReady() )
        {
            return;
        }

        int sensorType = event.sensor.getType();
        float[] values = event.values;

        if ( sensorType == Sensor.TYPE_ACCELEROMETER )
        {
            // Accelerometer Data should be in the range -1.0 .. 1.0 where 1.0 represents 1g
            // of acceleration.  The maximum values of the accelerometer vary across
            // devices.  So we used the max range determined for the device (should be 9.81) to scale the values.

            float maxRange = event.sensor.getMaximumRange();

            // A reported maximum range of zero or less is replaced by standard gravity so the
            // division below stays finite.
            if( maxRange <= 0.0 )
            {
                maxRange = SensorManager.GRAVITY_EARTH;
            }

            //Android
            //    x is the acceleration applied to the device minus the force of gravity in the x axis with positive force going off camera.  Limits == +-Gravity
            //    y is the acceleration applied to the device minus the force of gravity in the y axis with positive force toward the top of the phone.  Limits == +-Gravity
            //    z is the acceleration applied to the device minus the force of gravity in the z axis with positive force pointing away from user.  Limits == +-Gravity

            //iPhone iOS Native
            //    x->right
            //    y->up
            //    z->toward the face

            int nativeX = GluUtil.floatToFixed( -values[ 0 ] / maxRange );
            // Each axis is divided by the maximum range, then x and z are negated to match the
            // other axis convention listed above. For example, with maxRange 19.6 and values[0]
            // 9.8, x becomes -0.5 before floatToFixed.
            int nativeY = GluUtil.floatToFixed( values[ 1 ] / maxRange );
            int nativeZ = GluUtil.floatToFixed( -values[ 2 ] / maxRange );

            GluJNI.reportAccelerometerPosition( nativeX, nativeY, nativeZ );
        }
    }

    /**
     * Any activity result, whatever the request or result code, is reported to native as
     * SYSTEM_EVENT_IAP_RESUME.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        //it is possible that this may be called if the native lib has not yet been loaded

        GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_IAP_RESUME );
    }

    /**
     * Called when native ends the game itself. Setting destroyedFromNative first keeps onDestroy
     * from sending SYSTEM_EVENT_DESTROY back, and m_appDone tells the renderer to stop.
     */
    public void onNativeDestroyed()
    {
        Debug.log( "~~ onNativeDestroyed" );
        destroyedFromNative = true;

        if ( GameRenderer.instance != null )
        {
            GameRenderer.instance.m_appDone = true;
        }

        finishApp();
    }

    /**
     * Only sets the flag. From then on nativeNotReady is true, so pause, resume, destroy and
     * sensor events stop reaching native.
     */
    public void queueDestroy()
    {
        Debug.log( "~~ queueDestroy" );
        m_destroyQueued = true;
    }

    public void finishApp()
    {
        Debug.log( "finishApp() called" );
        // Activity.finish leads to onDestroy, where the destroy flags decide whether native is
        // notified.
        finish();
    }

    /**
     * True when native must not be called: before JNI is marked initialized, once a destroy is
     * queued, or after either side has destroyed it.
     */
    public boolean nativeNotReady()
    {
        return ( m_destroyQueued || destroyedFromNative ||
                 destroyedFromAndroid || !m_JNIinit );
    }

    public boolean nativeSuspended()
    {
        return ( m_nativeSuspended );
    }

    public void initWebView()
    {
        // Retrieve the subview.
        Debug.log( "Initializing web subview." );

        // Looks up the view in the current content view, so it works only after loadGame has set
        // the gameview layout.
        m_webView = (GluWebView)instance.findViewById( R.id.webview );
    }

    public void moreGamesLaunch()
    {
        // Always opens the URL outside the game (doNotUseInternalView is true) and keeps the game
        // running. A missing property gives null, which platformRequest ignores.
        platformRequest( instance.m_nativeProperties.get( KEY_MORE_GAMES_URL ), false, true );
    }

    public void upgradeLaunch()
    {
        // Opens the upgrade URL externally and finishes the game once the intent has started.
        platformRequest( instance.m_nativeProperties.get( KEY_UPGRADE_URL ), true );
    }

    public void platformRequest( String url, boolean exitOnLaunch )
    {
        platformRequest( url, exitOnLaunch, false );
    }

    /**
     * A null URL does nothing. The URL is shown in the in-game web view only when the game is not
     * exiting, the game view exists and the internal view is allowed; otherwise an ACTION_VIEW
     * intent is started.
     */
    public void platformRequest( String url, boolean exitOnLaunch, boolean doNotUseInternalView )
    {
        if ( url != null )
        {
            Debug.log( "calling platorm request" );

            if ( !exitOnLaunch && gameView != null && !doNotUseInternalView )
            {
                // We are not exiting so just display a web view
                m_webView.loadUrl( url );
                openWebView();
            }
            else
            {
                try
                {
                    Uri uri = Uri.parse( url );
                    Intent i = new Intent( Intent.ACTION_VIEW, uri );
                    // FLAG_ACTIVITY_NEW_TASK runs the viewer in its own task, so it stays open
                    // when exitOnLaunch finishes this activity.
                    i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    startActivity( i );

                    if ( exitOnLaunch )
                    {
                        finishApp();
                    }
                }
                catch ( Exception ex )
                {
                    Debug.log( "" + ex );
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        // Only on the device matched by isXperia; other devices ignore configuration changes here
        // beyond the superclass.
        if( isXperia() )
            checkConfig( newConfig );
    }

    static public boolean isXperia()
    {
        if( !xperia_verified )
        {
            // Both the manufacturer and the device-name prefix must match.
            is_xperia = android.os.Build.MANUFACTURER.equals("Sony Ericsson") &&
                        android.os.Build.DEVICE.startsWith("R800");
            xperia_verified = true;
        }
        return is_xperia;
    }

    static public void checkConfig( Configuration c )
    {
        if( isXperia() )
        {
            // SYSTEM_EVENT_SHOW_TOUCH_CONTROLS receives 1 when navigation is hidden and 0 when it is
            // shown. Any other navigationHidden value sends nothing.
            if( c.navigationHidden == Configuration.NAVIGATIONHIDDEN_YES )
            {
                GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_SHOW_TOUCH_CONTROLS, 1, null );
            }
            else if(c.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO )
            {
                GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_SHOW_TOUCH_CONTROLS, 0, null );
            }
        }
    }
    //handler related vars
    public Handler m_viewManipulationHandler = new Handler()
    {
        // The handler is created with the activity on the UI thread and bound to that thread's
        // looper, so every branch here runs on the UI thread in the order messages were posted.
        @Override
        public void handleMessage( Message m )
        {
            final int messageCode = m.what;

            Debug.log( "~~ handleMessage(" + messageCode + ")" );

            if ( messageCode == HANDLER_MESSAGE_START_GAME )
            {
                loadGame();
            }
            else if ( messageCode == HANDLER_MESSAGE_INITITALIZE_GAME )
            {
                //this needs to be done in the handler so it's done on the UI thread.
                initializeGame();
            }
            else if ( messageCode == HANDLER_MESSAGE_SWITCH_TO_MOVIE_VIEW )
            {
                DeviceMovie.instance.start();
            }
            else if ( messageCode == HANDLER_MESSAGE_END_MOVIE_VIEW )
            {
                DeviceMovie.instance.onPostDestroy();
            }
            else if ( messageCode == HANDLER_MESSAGE_OPEN_WEB_VIEW )
            {
                // Opening twice is a no-op. The offset is three quarters of the renderer height,
                // for example 360 for a height of 480; it reads GameRenderer.instance, so it needs
                // the game renderer to exist.
                if ( !m_webViewOpen )
                {
                    m_webViewOffset = GameRenderer.instance.height * 3 / 4;
                    m_webView.setVisibility( View.VISIBLE );
                    m_webView.requestFocus();
                    gameView.forceLayout();
                    m_webViewOpen = true;
                }
            }
            else if ( messageCode == HANDLER_MESSAGE_CLOSE_WEB_VIEW )
            {
                // Closing an already closed web view does nothing. Focus returns to the game view
                // before native is notified.
                if ( m_webViewOpen )
                {
                    m_webViewOffset = 0;
                    m_webView.setVisibility( View.GONE );
                    gameView.requestFocus();
                    gameView.forceLayout();
                    // Notifies native with SYSTEM_EVENT_IAP_RESUME when the web view closes, the same
                    // code that onActivityResult sends.
                    GluJNI.systemEvent( GluJNI.SYSTEM_EVENT_IAP_RESUME );
                    m_webViewOpen = false;
                    m_webView.onClosedByUser();
                }
            }
            else if ( messageCode >= HANDLER_MESSAGE_FACEBOOK_LOGIN && messageCode <= HANDLER_MESSAGE_FACEBOOK_SENDINVITE )
            {
                // The GluFBConnect helper is created and initialized on first use, then reused by
                // later requests.
                if ( GluFBConnect.instance == null )
                {
                    new GluFBConnect();
                    GluFBConnect.instance.init();
                }

                if ( messageCode == HANDLER_MESSAGE_FACEBOOK_LOGIN )
                {
                    GluFBConnect.instance.login();
                }
                else if ( messageCode == HANDLER_MESSAGE_FACEBOOK_LOGOUT )
                {
                    GluFBConnect.instance.logout();
                }
                else if ( messageCode == HANDLER_MESSAGE_FACEBOOK_REQUEST )
                {
                    // m_facebookParam must be set before posting REQUEST, SENDFEED or SENDINVITE,
                    // because it is read only when the message is handled.
                    GluFBConnect.instance.request( m_facebookParam );
                }
                else if ( messageCode == HANDLER_MESSAGE_FACEBOOK_SENDFEED )
                {
                    GluFBConnect.instance.sendFeed( m_facebookParam );
                }
                else
                {
                    GluFBConnect.instance.sendInvite( m_facebookParam );
                }
            }
            else if ( messageCode == HANDLER_MESSAGE_IAP_OPEN_DIALOG )
            {
                // The GluIAP helper is created on first use. m_iapItem must hold at least four
                // entries (URL, name, price, description), in that order, before the open request
                // is posted.
                if ( GluIAP.instance == null )
                {
                    new GluIAP();
                    GluIAP.instance.init();
                }

                GluIAP.instance.m_url             = m_iapItem[ 0 ];
                GluIAP.instance.m_itemName        = m_iapItem[ 1 ];
                GluIAP.instance.m_itemPrice       = m_iapItem[ 2 ];
                GluIAP.instance.m_itemDescription = m_iapItem[ 3 ];
                GluIAP.instance.showPaymentSelectionDialog();
            }
            else if ( messageCode == HANDLER_MESSAGE_IAP_DISMISS_DIALOG )
            {
                if ( GluIAP.instance != null )
                {
                    GluIAP.instance.dismissDialog();
                }
            }
            else if ( messageCode == HANDLER_MESSAGE_GNS_OPEN_DIALOG )
            {
                // Both global-nav branches call GlobalNav.instance without creating it, so they
                // rely on it being set beforehand.
                GlobalNav.instance.showGlobalNavDialog();
            }
            else if ( messageCode == HANDLER_MESSAGE_GNS_CLOSE_DIALOG )
            {
                GlobalNav.instance.dismissDialog();
            }
            else if ( messageCode == HANDLER_MESSAGE_OPEN_RES_VIEW )
            {
                GameLet.instance.loadResourceMenu();
            }
            else if ( messageCode == HANDLER_MESSAGE_OPEN_MODAL_DIALOG )
            {
                // A new dialog is built only when none is showing, so an open request while one is
                // visible is dropped, not queued.
                if ( m_modalDialog == null || !m_modalDialog.isShowing() )
                {
                    // keep dialogs from opening right after one another

                    int timeSinceLastClose = (int)( System.currentTimeMillis() - m_lastDialogCloseAt );

                    // Sleeps on the UI thread for the rest of DIALOG_LIMIT_TIMER. For example, a
                    // close 300 ms ago gives a 700 ms wait; a close 1000 ms or more ago gives
                    // none.
                    if ( timeSinceLastClose < DIALOG_LIMIT_TIMER )
                    {
                        GluUtil.sleep( DIALOG_LIMIT_TIMER - timeSinceLastClose );
                    }

                    // Cancelable, with this activity as the cancel listener, so cancelling records
                    // the close time through onCancel.
                    AlertDialog.Builder adb = new AlertDialog.Builder( instance );
                    adb.setCancelable( true );
                    adb.setOnCancelListener( GameLet.instance );
                    m_modalDialog = adb.create();
                    m_modalDialog.setTitle( m_modalDialogTitle );
                    m_modalDialog.setMessage( m_modalDialogText );

                    // One button text gives a single neutral button. Two texts give positive and
                    // negative buttons, and all of them go to onClick.
                    if ( m_buttonTwoText == null )
                    {
                        m_modalDialog.setButton( AlertDialog.BUTTON_NEUTRAL, m_buttonOneText, GameLet.instance );
                    }
                    else
                    {
                        m_modalDialog.setButton( AlertDialog.BUTTON_POSITIVE, m_buttonOneText, GameLet.instance );
                        m_modalDialog.setButton( AlertDialog.BUTTON_NEGATIVE, m_buttonTwoText, GameLet.instance );
                    }

                    m_modalDialog.show();
                }
            }
            else if ( messageCode == HANDLER_MESSAGE_CLOSE_MODAL_DIALOG )
            {
                // Dismisses only a showing dialog and records the close time, so a repeated close
                // request is harmless.
                if ( m_modalDialog != null && m_modalDialog.isShowing() )
                {
                    handleModalDialogClosed();
                    m_modalDialog.dismiss();
                }
            }
            else if ( messageCode == HANDLER_MESSAGE_REQUEST_AIRMAIL )
            {
                if ( PUSH_ENABLED )
                {
                    GluPush.instance.userRequestedPush();
                }
            }
            else if ( messageCode == HANDLER_MESSAGE_TAPJOY_INIT )
            {
                GluTapjoy.instance.initUserData();
            }
            else if ( messageCode == HANDLER_MESSAGE_TAPJOY_SHOW_VIRTUAL_GOODS )
            {
                GluTapjoy.instance.showIAPInterface();
            }
            else if ( messageCode == HANDLER_MESSAGE_TAPJOY_SHOW_OFFERS )
            {
                GluTapjoy.instance.displayInterface();
            }
            else if ( messageCode == HANDLER_MESSAGE_SHOW_AD_LARGE )
            {
                // Also adjusts the download view's text layout, so it relies on
                // ResFileDownloadView.instance existing.
                GluAds.setAdState( GluAds.ADSTATE_AD_LARGE );
                ResFileDownloadView.instance.adjustTextLayoutForAd();
            }
            else if ( messageCode == HANDLER_MESSAGE_HIDE_AD )
            {
                GluAds.setAdState( GluAds.ADSTATE_NONE );
            }

        }
    };

    /**
     * Lets ad state changes arrive as messages whose what field holds an AD_EVENT code, processed
     * on the thread that created the activity.
     */
    public Handler m_adStateFromGameHandler = new Handler()
    {
        @Override
        public void handleMessage( Message m )
        {
            GameLet.this.onAdEvent( m.what );
        }
    };

    /**
     * Set by loadDummyView and cleared in loadResourceMenu after the resource view replaces it.
     */
    public DummyGLView     dummyView = null;

    //flags related vars
    public  GluView      gameView                   = null;
    /**
     * Resource download view from loadResourceMenu. gameView is set in loadGame, and
     * platformRequest tests it to decide whether the in-game web view may be used.
     */
    public  ResFileDownloadView   initialMenuView  = null;
    public  boolean      m_supportsAtitcCompression = false;
    public  boolean      m_lowEndBuild              = false;

    //stuff that could fail in a subsequent onCreate
    public  boolean      m_JNIinit                  = false;
    /**
     * m_JNIinit false or m_destroyQueued true makes nativeNotReady true, which blocks every call
     * from lifecycle and sensor callbacks into native.
     */
    public  boolean      m_destroyQueued            = false;

    //handles being destroyed in multiple places.
    // .. true if android destroyed it
    // .. true if native destroyed it

    public  boolean      destroyedFromAndroid       = false;
    /**
     * At most one of the two destroy paths notifies the other side: onDestroy checks both before
     * sending SYSTEM_EVENT_DESTROY, and handlerOpenModalDialog stops posting once either is set.
     */
    public  boolean      destroyedFromNative        = false;

    //instead of paused check, utilize suspend check
    public  boolean      m_nativeSuspended          = false;
    public  boolean      m_appPaused                = false;


    public static GameLet            instance          = null;

    /**
     * Filled in initializeGame and read for the resource, upgrade and more-games URLs. A missing
     * key returns null.
     */
    public Hashtable<String, String>               m_nativeProperties  = null;             // n->j
    public PowerManager.WakeLock     m_wakeLock          = null;
    public GluWebView                m_webView           = null;
    public int                       m_webViewOffset     = 0;
    /**
     * Guards the open and close branches so each runs once per transition; m_webViewOffset is 0
     * whenever the web view is closed.
     */
    public boolean                   m_webViewOpen       = false;

    //graphics related vars
    public int                       m_screenWidth       = 1;                // GLSurface
    /**
     * Start at 1 and are overwritten by the display size in onCreate, then by the dummy surface
     * size when it is non-zero.
     */
    public int                       m_screenHeight      = 1;                // GLSurface

    public Hashtable<Integer, Drawable> m_imageStore = new Hashtable<Integer, Drawable>();

    public AlertDialog m_modalDialog                    = null;             // Alert Dialog for native generated ones
    public String m_modalDialogTitle                    = null;
    public String m_modalDialogText                     = null;
    public String m_buttonOneText                       = null;
    public String m_buttonTwoText                       = null;
    /**
     * Called statically with the button constant by onClick; null means onClick closes the dialog
     * itself.
     */
    public Method m_dialogCallback                      = null;             // callback when the modal dialog is clicked
    /**
     * Replaced by the current time in onCreate before any dialog can open, so the start-up spacing
     * is measured from launch.
     */
    public long m_lastDialogCloseAt                     = -9223372036854775807L;

    public boolean m_accelerometerSupported             = true;
    public boolean m_gyroscopeSupported                 = true;       // gyroscopic added hardware
    public boolean m_multiTouchSupported                = false;      // single or multi touch
    public boolean m_keyboardSupported                  = false;
    /**
     * Starts true, so onResume takes no wake lock until gameEnabledWakeLock clears it.
     */
    public boolean m_wakeLockDisabledByGame             = true;

    //device info
    public String m_locale                              = null;
    public String m_language                            = null;
    public String m_deviceID                            = null;
    public String m_versionMajor                        = null;
    public String m_versionMinor                        = null;
    public String m_versionMicro                        = null;
    public String m_platformVersion                     = null;
    public String m_timezone                            = null;
    public String m_deviceModel                         = null;
    public String m_hardware                            = null;
    public String m_country                             = null;

    public int m_platformVersionI                       = 0;

    public String m_facebookParam                       = null;
    /**
     * Read by index 0 to 3 in the IAP open branch of handleMessage.
     */
    public String[] m_iapItem                           = null;             // url, name, price, description

    /**
     * Minimal GL surface used only during start-up, to learn the supported GL extensions and the
     * real surface size before the native library is linked.
     */
    public class DummyGLView extends GLSurfaceView
    {
        public DummyGLView()
        {
            // Uses GameLet.instance as context, so it must be built after onCreate has set
            // instance.
            super( GameLet.instance );

            setRenderer( new GLSurfaceView.Renderer()
            {
                @Override
                public void onSurfaceCreated( GL10 gl, EGLConfig config )
                {
                    // Runs on the GL thread once a context exists. The extension list decides
                    // m_supportsAtitcCompression, which loadResourceMenu later passes to native.
                    String extensions = gl.glGetString( GL10.GL_EXTENSIONS );

                    Debug.log( "GL Extensions: " + extensions );

                    //here we detect whether the phone supports atitc texture compression

                    GameLet.instance.m_supportsAtitcCompression = extensions.contains( "GL_ATI_texture_compression_atitc" );

                    Debug.log( "This phone " + ( GameLet.instance.m_supportsAtitcCompression ? "supports" : "doesn't support" ) + " ATITC texture compression" );

                    // Hands the switch back to the UI thread. The flag above is written before the
                    // post, so loadResourceMenu sees the detected value.
                    GameLet.instance.handlerSwitchToResView();
                }

                @Override
                public void onSurfaceChanged( GL10 gl, int w, int h )
                {
                    gl.glViewport( 0, 0, w, h );
                    Debug.log( "dummy onSurfaceChanged(" + w + ", " + h + ")" );

                    // A zero width or height is ignored, so a transient empty surface cannot
                    // overwrite the size recorded in onCreate.
                    if ( w != 0 && h != 0 )
                    {
                        GameLet.instance.m_screenWidth = w;
                        GameLet.instance.m_screenHeight = h;
                    }
                }

                @Override
                public void onDrawFrame( GL10 gl )
                {
                    // Each frame only clears to opaque black; nothing is drawn while this view is
                    // showing.
                    gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
                    gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
                }
            } );

            // Focusable in both modes, so the surface can take focus while it is the content view.
            setFocusable( true );
            setFocusableInTouchMode( true );
        }
    }
}
