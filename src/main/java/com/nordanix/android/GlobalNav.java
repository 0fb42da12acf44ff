/*
 * Builds and runs a fixed-size navigation dialog with a title bar, a content view and a bottom tab
 * bar, and maps the selected tab to a web URL or an empty page. The constructor sets the static
 * instance, loads the icons, scales the G1-based sizes into shared static fields, and fills the
 * per-page captions and icons. init() must then run once before showGlobalNavDialog(), because it
 * creates DIALOG_PARAMS and the content view. init() also replaces the title and tab views made by
 * the constructor, so setValidTabs() must come after init() for the visible tab bar to get its
 * page IDs. A tab tap goes from GlobalNavTabView.onTouchEvent to setTab(), which loads
 * getCurrentTabURL() into the main view, while the title bar closes the dialog through GameLet.
 */
package com.nordanix.android;

import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;

public class GlobalNav extends Dialog
{
    public static final int PADDING = 4;
    /**
     * Opaque white fill for the root layout, applied in init().
     */
    public static final int VIEW_COLOR = 0xffffffff;
    
    
    /**
     * Page IDs 0 (settings or about, declared below) through 4 index GNS_TAB_STRINGS and
     * GNS_TAB_IMAGES; GNS_PAGE_ID_LAST equals that array length of 5.
     */
    public static final int GNS_PAGE_ID_HIGHSCORE = 1;
	public static final int GNS_PAGE_ID_BLOG      = 2;
	public static final int GNS_PAGE_ID_GAMES     = 3;
	public static final int GNS_PAGE_ID_FEEDBACK  = 4;
	public static final int GNS_PAGE_ID_LAST      = 5;
	
    public static final int GNS_DEFAULT_NEWS_INTERVAL = 62;
    
    public static final String ERROR_STRING_SCAN_MASK    = "{\"blog\":%d, \"game\":%d}";
    public static final String NEWS_STRING_SCAN_MASK     = "{\"blog\":%d, \"game\":%d}";
    public static final String REDIRECT_TO_APPSTORE_SCAN_MASK = "http://gcs.vendor.example/gcs/android/android.jsp?t=%s&src=";
    public static final String REQUIRED_PARAMETER = "&src=%s&p=android&n=facebook&l=en_US&mobid=%s";
	
	public static final int GNS_PAGE_ID_SETTINGS  = 0;
	/** \brief URL Highscore address to reach Highscore page of global nav */
	public static final String  URL_HIGHSCORE     = "gnav/highscore/?uid=%s&sk=%s";
	/** \brief URL Blog address to reach Blog main page of global nav */
	public static final String	URL_BLOG          = "gnav/content/blog/";
	public static final String 	URL_GAMES         = "gnav/content/game/";
	/** \brief URL Feedback to be shown when player clicked Feedback page of global nav */
	public static final String  URL_FEEDBACK      = "gnav/feedback/";
	public static final String 	URL_NEWS_REQUEST_FORMAT = "gnav/content/updates/%s/%s";
	
	/**
	 * Base for the blog, games and feedback URLs built in getCurrentTabURL(); the highscore page
	 * uses its own fixed address instead.
	 */
	public static final String URL_SERVER = "http://apps.vendor.example/";
	
    public static final int GLU_COLOR = 0xFFF6AF22;								    
	
	
	// Screen Sizes - All of these are given relative to the G1's screen.
	//  They are factored up or down based on the real screen density.
	/** \brief Width of G1's dialog for Global Nav Screen */
	private static final int g1_DIALOG_WIDTH      = 288;
	/** \brief Height of G1's dialog for Global Nav Screen */
	private static final int g1_DIALOG_HEIGHT     = 448;
	/** \brief Height of G1's dialog for title bar */
	private static final int g1_TITLE_HEIGHT      = 50;
	private static final int g1_TAB_HEIGHT        = 55;
	private static final int g1_BUTTON_CELL_TOP_OFFSET = 5;
	private static final int g1_BUTTON_CELL_LEFT_OFFSET = 30;
	private static final int g1_BUTTON_CELL_BUTTON_HEIGHT = 40;
	private static final int g1_ABOUT_CELL_HEIGHT = 100;
	private static final int g1_SETTINGS_CELL_HEIGHT = 50;
	private static final int g1_SETTINGS_MUSIC_SLIDER_WIDTH = 150;
	private static final int g1_SETTINGS_MUSIC_SLIDER_HEIGHT = 40;
	private static final int g1_SWITCH_CELL_TOP_OFFSET = 12;
	private static final int g1_SWITCH_CELL_LEFT_OFFSET = 8;
	private static final int g1_SWITCH_CELL_HEIGHT          = 25;
	private static final int g1_SETTINGS_SOUND_SWITCH_HEIGHT = 40;
	private static final int g1_SETTINGS_SOUND_SWITCH_WIDTH = 60;
	
	// Sizes factored for the real screen
	public static int SETTINGS_SOUND_SWITCH_WIDTH               = g1_SETTINGS_SOUND_SWITCH_WIDTH;
	/**
	 * Like the other non-final sizes here, these hold the unscaled G1 values until a GlobalNav
	 * constructor rescales them, and being static they are shared by every instance.
	 */
	public static int SETTINGS_SOUND_SWITCH_HEIGHT              = g1_SETTINGS_SOUND_SWITCH_HEIGHT;
	public static int SWITCH_CELL_HEIGHT                        = g1_SWITCH_CELL_HEIGHT;
	public static int SWITCH_CELL_LEFT_OFFSET                   = g1_SWITCH_CELL_LEFT_OFFSET;
	public static int SWITCH_CELL_TOP_OFFSET                    = g1_SWITCH_CELL_TOP_OFFSET;
	public static int SETTINGS_MUSIC_SLIDER_HEIGHT              = g1_SETTINGS_MUSIC_SLIDER_HEIGHT;
	public static int SETTINGS_MUSIC_SLIDER_WIDTH               = g1_SETTINGS_MUSIC_SLIDER_WIDTH;
	public static int SETTINGS_CELL_HEIGHT                      = g1_SETTINGS_CELL_HEIGHT;
	public static int ABOUT_CELL_HEIGHT                         = g1_ABOUT_CELL_HEIGHT;

	public static int BUTTON_CELL_LEFT_OFFSET                   = g1_BUTTON_CELL_LEFT_OFFSET;
	public static int BUTTON_CELL_TOP_OFFSET                    = g1_BUTTON_CELL_TOP_OFFSET;
	public static int BUTTON_CELL_BUTTON_HEIGHT                 = g1_BUTTON_CELL_BUTTON_HEIGHT;
	
	
	/**
	 * init() gives the content view DIALOG_HEIGHT - TAB_HEIGHT - TITLE_HEIGHT, which unscaled is
	 * 448 - 55 - 50 = 343.
	 */
	public static int TITLE_HEIGHT                              = g1_TITLE_HEIGHT;
	public static int TAB_HEIGHT                                = g1_TAB_HEIGHT;
	public static int DIALOG_HEIGHT                             = g1_DIALOG_HEIGHT;
	public static int DIALOG_WIDTH                              = g1_DIALOG_WIDTH;
	/**
	 * Right margin of the title-bar game icon; unlike the sizes above it is not rescaled.
	 */
	private static int TOYSHOP_ICON_RIGHT_OFFSET                = 10;
	
	
	/**
	 * Slots in GNS_IMAGES filled by createGNSImages(); GNS_IMAGE_COUNT sizes that array, and
	 * GNS_IMAGE_COUNT - 4 = 5 sizes the per-page tab arrays.
	 */
	public static final int GNS_IMAGE_ABOUT                     = 0;
	public static final int GNS_IMAGE_GAME_BUTTON               = 1;
	public static final int GNS_IMAGE_BLOG                      = 2;
	public static final int GNS_IMAGE_BUTTON_BG                 = 3;
	public static final int GNS_IMAGE_FEEDBACK                  = 4;
	public static final int GNS_IMAGE_GAMES                     = 5;
	public static final int GNS_IMAGE_HIGHSCORE                 = 6;
	public static final int GNS_IMAGE_SETTINGS                  = 7;
	public static final int GNS_IMAGE_SETTINGS_BG               = 8;
	public static final int GNS_IMAGE_COUNT                     = 9;
	
	public Drawable [] GNS_IMAGES                               = new Drawable [GNS_IMAGE_COUNT];
	
	/**
	 * Four-color stop lists passed to GluUtil.drawGradientRect for the title bar and for normal,
	 * selected and pressed tabs.
	 */
	public static final int TITLE_GRADIENT_COLORS[]             = new int[]{0xff404040, 0xff303030, 0xff282828, 0xff181818};  
	public static final int TAB_GRADIENT_NORMAL[]               = new int[]{0xff606060, 0xff505050, 0xff484848, 0xff383838};  
	public static final int TAB_GRADIENT_ACTIVE[]               = new int[]{0xff808080, 0xff707070, 0xff686868, 0xff585858};
	public static final int TAB_GRADIENT_PRESSED[]              = new int[]{0xffffba40, 0xffefaa3c, 0xffe7a334, 0xffd79330};
	
	public static final int GNS_EVENT_START			= 1;
	public static final int GNS_EVENT_STOP			= 2;
	public static final int GNS_EVENT_SET_VALID_TABS= 3;
	public static final int GNS_EVENT_SET_DEFAULT_TAB= 4;
	public static final int GNS_EVENT_SET_ABOUT_TEXT= 5;
	public static final int GNS_EVENT_SET_APP_ID= 6;
	public static final int GNS_EVENT_SET_LOCALE= 7;
	public static final int GNS_EVENT_IS_VISIBLE= 8;
	public static final int GNS_EVENT_ADD_SELECTOR= 9;
	public static final int GNS_EVENT_ADD_SLIDER= 10;
	public static final int GNS_EVENT_ADD_BUTTON= 11;
	public static final int GNS_EVENT_ADD_SWITCH= 12;
	public static final int GNS_EVENT_SELECTOR_ADD_OPTION= 13;
	public static final int GNS_EVENT_SELECTOR_SET_DEFAULT_OPTION= 14;
	public static final int GNS_EVENT_BUTTON_ADD_TEXT= 15;
	
	public static final int GNS_CALLBACK_ID_FINISHED = 256;
	
	/**
	 * Set by the constructor, so it refers to the most recently built dialog; the tab view routes
	 * taps through it.
	 */
	public static GlobalNav instance                            = null;
	/**
	 * Null until init(); showGlobalNavDialog() reads its width and height, so it must not run
	 * before init().
	 */
	public FrameLayout.LayoutParams DIALOG_PARAMS               = null;
	
    public LinearLayout m_layout                                = null;
    public GlobalNavTitleView m_titleView                       = null;
    public GlobalNavMainView m_mainView                         = null;
    public GlobalNavTabView m_tabView                           = null;
    public int m_viewHeight                                     = 1;
    public boolean m_isInit                                     = false;
    
    
    /**
     * Indexed by page ID, not by on-screen tab position; slot 0 holds either the settings or the
     * about entry, chosen in fillTabArrays().
     */
    public String[] GNS_TAB_STRINGS                             = new String[GNS_IMAGE_COUNT - 4];	// one entry per tab page
	public Drawable[] GNS_TAB_IMAGES                            = new Drawable[GNS_IMAGE_COUNT - 4];	// one entry per tab page
    
    public String m_appID                                       = null;
    public File m_aboutFile                                     = null;
    public GlobalNav()
    {
        // GlobalNavActivity.instance is the dialog context, so that activity must exist before
        // construction.
        super( GlobalNavActivity.instance );
        
        instance = this;
        // Order matters: fillTabArrays() copies icons out of GNS_IMAGES, so the images load first.
        createGNSImages();
        factorLayoutConstants();
        fillTabArrays();
        
        // These views are temporary; init() builds new title and tab views and puts those into the
        // layout.
        m_titleView = new GlobalNavTitleView();
        m_tabView = new GlobalNavTabView();
    }
    
    /**
     * Fills each GNS_IMAGES slot through GluUtil.getDrawable; the game button slot takes the app
     * icon.
     */
    private void createGNSImages() {
		GNS_IMAGES[GNS_IMAGE_ABOUT]        = GluUtil.getDrawable(R.drawable.gns_about);
		GNS_IMAGES[GNS_IMAGE_GAME_BUTTON]  = GluUtil.getDrawable(R.drawable.icon);
		GNS_IMAGES[GNS_IMAGE_BLOG]         = GluUtil.getDrawable(R.drawable.gns_blog);
		GNS_IMAGES[GNS_IMAGE_BUTTON_BG]    = GluUtil.getDrawable(R.drawable.gns_button_bg);
		GNS_IMAGES[GNS_IMAGE_FEEDBACK]     = GluUtil.getDrawable(R.drawable.gns_feedback);
		GNS_IMAGES[GNS_IMAGE_GAMES]        = GluUtil.getDrawable(R.drawable.gns_games);
		GNS_IMAGES[GNS_IMAGE_HIGHSCORE]    = GluUtil.getDrawable(R.drawable.gns_highscore);
		GNS_IMAGES[GNS_IMAGE_SETTINGS]     = GluUtil.getDrawable(R.drawable.gns_settings);
		GNS_IMAGES[GNS_IMAGE_SETTINGS_BG]  = GluUtil.getDrawable(R.drawable.gns_settings_bg_large);
	}
    
    private void factorLayoutConstants() {
        SETTINGS_SOUND_SWITCH_WIDTH  = GluUtil.factorRelativeToG1(g1_SETTINGS_SOUND_SWITCH_WIDTH);
        SETTINGS_SOUND_SWITCH_HEIGHT = GluUtil.factorRelativeToG1(g1_SETTINGS_SOUND_SWITCH_HEIGHT);
        SWITCH_CELL_HEIGHT           = GluUtil.factorRelativeToG1(g1_SWITCH_CELL_HEIGHT);
        SWITCH_CELL_LEFT_OFFSET      = GluUtil.factorRelativeToG1(g1_SWITCH_CELL_LEFT_OFFSET);
        SWITCH_CELL_TOP_OFFSET       = GluUtil.factorRelativeToG1(g1_SWITCH_CELL_TOP_OFFSET);
        SETTINGS_MUSIC_SLIDER_HEIGHT = GluUtil.factorRelativeToG1(g1_SETTINGS_MUSIC_SLIDER_HEIGHT);
        SETTINGS_MUSIC_SLIDER_WIDTH  = GluUtil.factorRelativeToG1(g1_SETTINGS_MUSIC_SLIDER_WIDTH);
        SETTINGS_CELL_HEIGHT         = GluUtil.factorRelativeToG1(g1_SETTINGS_CELL_HEIGHT);
        ABOUT_CELL_HEIGHT            = GluUtil.factorRelativeToG1(g1_ABOUT_CELL_HEIGHT);
        BUTTON_CELL_LEFT_OFFSET      = GluUtil.factorRelativeToG1(g1_BUTTON_CELL_LEFT_OFFSET);
        BUTTON_CELL_TOP_OFFSET       = GluUtil.factorRelativeToG1(g1_BUTTON_CELL_TOP_OFFSET);
        BUTTON_CELL_BUTTON_HEIGHT    = GluUtil.factorRelativeToG1(g1_BUTTON_CELL_BUTTON_HEIGHT);
        TITLE_HEIGHT                 = GluUtil.factorRelativeToG1(g1_TITLE_HEIGHT);
        TAB_HEIGHT                   = GluUtil.factorRelativeToG1(g1_TAB_HEIGHT);
        // The G1 bases swap in landscape, so before scaling the dialog is 448 wide and 288 tall
        // instead of 288 by 448.
        DIALOG_WIDTH                 = GluUtil.factorRelativeToG1(GluUtil.isPortraitMode() ? g1_DIALOG_WIDTH : g1_DIALOG_HEIGHT);
        DIALOG_HEIGHT                = GluUtil.factorRelativeToG1(GluUtil.isPortraitMode() ? g1_DIALOG_HEIGHT : g1_DIALOG_WIDTH);

        // make sure we don't get bigger than the screen
        DIALOG_WIDTH                 = Math.min(DIALOG_WIDTH, GluUtil.getScreenWidth() - 30);
        // Each side keeps a 30-pixel margin from the screen, e.g. a scaled height of 672 on a
        // 640-tall screen becomes min(672, 610) = 610.
        DIALOG_HEIGHT                = Math.min(DIALOG_HEIGHT, GluUtil.getScreenHeight() - 30);
    }
   
    /**
     * Page 0 becomes a settings tab only when a GNSWidgetCollection exists and its shouldPaint()
     * returns true; otherwise it is an about tab with the about icon and caption.
     */
    private void fillTabArrays() {
		if (GNSWidgetCollection.instance != null && GNSWidgetCollection.instance.shouldPaint()) {
			GNS_TAB_IMAGES[GNS_PAGE_ID_SETTINGS]  = GNS_IMAGES[GNS_IMAGE_SETTINGS];
		} else {
			GNS_TAB_IMAGES[GNS_PAGE_ID_SETTINGS]  = GNS_IMAGES[GNS_IMAGE_ABOUT];
		}
		GNS_TAB_IMAGES[GNS_PAGE_ID_HIGHSCORE] = GNS_IMAGES[GNS_IMAGE_HIGHSCORE];
		GNS_TAB_IMAGES[GNS_PAGE_ID_BLOG]      = GNS_IMAGES[GNS_IMAGE_BLOG];
		GNS_TAB_IMAGES[GNS_PAGE_ID_GAMES]     = GNS_IMAGES[GNS_IMAGE_GAMES];
		GNS_TAB_IMAGES[GNS_PAGE_ID_FEEDBACK]  = GNS_IMAGES[GNS_IMAGE_FEEDBACK];
		
		if (GNSWidgetCollection.instance != null && GNSWidgetCollection.instance.shouldPaint()) {
			GNS_TAB_STRINGS[GNS_PAGE_ID_SETTINGS]  = GluUtil.getString(R.string.IDS_GNS_SETTINGS);
		} else {
			GNS_TAB_STRINGS[GNS_PAGE_ID_SETTINGS]  = GluUtil.getString(R.string.IDS_GNS_ABOUT);
		}
		GNS_TAB_STRINGS[GNS_PAGE_ID_HIGHSCORE] = GluUtil.getString(R.string.IDS_GNS_HIGH_SCORES);
		GNS_TAB_STRINGS[GNS_PAGE_ID_BLOG]      = GluUtil.getString(R.string.IDS_GNS_BLOG);
		GNS_TAB_STRINGS[GNS_PAGE_ID_GAMES]     = GluUtil.getString(R.string.IDS_GNS_GLU_GAMES);
		GNS_TAB_STRINGS[GNS_PAGE_ID_FEEDBACK]  = GluUtil.getString(R.string.IDS_GNS_FEEDBACK);
	}
	
    public void init()
    {
    	// m_isInit makes the body run once, so later calls do nothing; the window feature request
    	// below has to stay ahead of addContentView(), as Android refuses window features once
    	// content is added.
    	if (!m_isInit) {
    		m_isInit = true;
    		
    		Debug.log("~~ GlobalNav.init()");
    		DIALOG_PARAMS = new FrameLayout.LayoutParams(DIALOG_WIDTH, DIALOG_HEIGHT);
    		
    		requestWindowFeature(Window.FEATURE_NO_TITLE);	// We will draw our own title bar
    		
    		// Main layout of the dialog is a vertical linear layout
    		m_layout = new LinearLayout(GameLet.instance); // create the layout
    		m_layout.setOrientation(LinearLayout.VERTICAL);
    		m_layout.setBackgroundColor(VIEW_COLOR);
    		
    		// Create and add the title view to the main dialog layout
    		m_titleView = new GlobalNavTitleView();
    		// Children stack top to bottom in insertion order, and their heights add up to
    		// DIALOG_HEIGHT: title, content area, then tab bar.
    		m_layout.addView(m_titleView, DIALOG_WIDTH, TITLE_HEIGHT);
    		
    		// Create the web or html container to show page contents
    		m_mainView = new GlobalNavMainView();
    		m_layout.addView(m_mainView, DIALOG_WIDTH, DIALOG_HEIGHT - TAB_HEIGHT - TITLE_HEIGHT);
    		
    		// Create and add the tab click area that sits below the main container
    		m_tabView = new GlobalNavTabView();
    		m_layout.addView(m_tabView, DIALOG_WIDTH, TAB_HEIGHT);
    		
    		// Add the layout as the dialog's content
    		addContentView(m_layout, DIALOG_PARAMS);
    	}
    }
    
    /**
     * Needs init() first, since the log line reads DIALOG_PARAMS; the tab view keeps its m_tabIds
     * and selected position from one show to the next.
     */
    public void showGlobalNavDialog() {
    	Debug.log("~~ GlobalNav.showGlobalNavDialog()  w=" + DIALOG_PARAMS.width + "  h=" + DIALOG_PARAMS.height + "  w2=" + DIALOG_WIDTH + "  h2=" + DIALOG_HEIGHT);
    	fillTabArrays();	// update captions so they change if in or out of settings
    	show();
    }
   
    public void dismissDialog() {
    	// m_mainView exists only after init(), so this also depends on init() having run.
    	dismiss();
    	m_mainView.onClosedByUser();
    }
    public void onStop()
    {
        // Each stop of this dialog is followed by GlobalNavActivity.finishApp() whenever that
        // activity instance is set.
        super.onStop();
        if ( GlobalNavActivity.instance != null )
            GlobalNavActivity.instance.finishApp();
    }
    
    
    /** \brief specify appropriate URL to the main view of dialog, and loads if it */
    public void setTab( int tabID )
    {
        // tabID is an on-screen position: with visible pages {0,2,3}, position 1 means page 2
        // (blog). The selection is stored first because getCurrentTabURL() reads it back; with
        // m_tabIds still null the empty page is loaded.
        m_tabView.setSelectedTab( tabID );
        m_destroyHistory = true;
		// tabID is a position among the visible tabs; m_tabIds converts it into a page ID.
		if (m_tabView.m_tabIds != null && m_tabView.m_tabIds[tabID] != GNS_PAGE_ID_SETTINGS) {	// Leave history blank for "about" screen
			m_mainView.loadUrl( getCurrentTabURL() );
		} else {
			m_mainView.loadData("<html><body></body></html>", "text/html", "utf-8");	// Have to load something or GluWebView gets broken.
		}
        m_mainView.invalidate();
    }
    
    public boolean m_destroyHistory = false;
 
    
    public void handleBackKey() {
    	// Called when user hits 'back' key.
		if (m_mainView.isSettings()) {
			GameLet.instance.closeGNSDialog();
			return;
		}
    }
    
    public void setAboutText(String aboutText) {
    	m_mainView.setAboutText(aboutText);
    }
    
    /**
     * The stored ID fills the first %s of REQUIRED_PARAMETER; if it was never set, String.format
     * writes the text "null" there.
     */
    public void setAppID(String appID) {
    	m_appID = appID;
    }
    
    
    /** \brief return suitable URL to be used in current tab selected */
    public String getCurrentTabURL()
    {
        // Needs m_tabIds set, as it translates the selected position into a page ID. For the blog
        // page with app ID abc and device ID d1 the result ends in
        // gnav/content/blog/?&src=abc&p=android&n=facebook&l=en_US&mobid=d1.
        int curTabID = m_tabView.m_tabIds[ m_tabView.getSelectedTab() ];
		String userID = GameLet.instance.m_deviceID;
		String urlToReturn = new String( URL_SERVER );
		// The highscore page returns a fixed address without the shared query parameters.
		if ( curTabID == GNS_PAGE_ID_HIGHSCORE ) {
			urlToReturn = "http://www.sample-host.example/yt_market_test.htm";
		} else {
	        // Page 0 (settings or about) and any unknown ID fall to the default branch and return
	        // a placeholder address with no parameters.
	        switch( curTabID )
	        {
	            case GNS_PAGE_ID_BLOG:     urlToReturn = urlToReturn + URL_BLOG     + "?";      		break;
	            case GNS_PAGE_ID_GAMES:    urlToReturn = urlToReturn + URL_GAMES    + "?";    		break;
	            case GNS_PAGE_ID_FEEDBACK: urlToReturn = urlToReturn + URL_FEEDBACK + "?";	 		break;
				default:                   Debug.log( "Warning: getCurrentTabURL() called in invalid tab." ); return "http://www.vendor.example"; // load a placeholder page
	        }
	        urlToReturn = urlToReturn + String.format(REQUIRED_PARAMETER, m_appID, userID);
	        Debug.log("GNS URL: " + urlToReturn);
		}
        return urlToReturn;
    }

    /** \brief return the caption of the currently selected tab */
    public String getCurrentTabString()
    {
        // Translates the selected position to a page ID, then picks its caption; the title bar
        // calls this on every draw.
        int curTabID = m_tabView.m_tabIds[ m_tabView.getSelectedTab() ];
		return GNS_TAB_STRINGS[curTabID];
    }

    /** \brief set which tabs are shown in the tab bar */
    public void setValidTabs(boolean[] validTabs)
    {
        // validTabs is indexed by page ID and must be non-null; it goes to the current m_tabView,
        // so call this after init().
        m_tabView.setVisibleTabs(validTabs);
    }

    /** \brief The bottom button bar view class.
     *  Used to show buttons that has specific functionalities related
     *  to bottom of Global Nav Screen.
     *  It is composed of About/Settings, Highscore, Blog, Games and Feedback
     *  buttons.
     */
    public class GlobalNavTabView extends View
    {
        public boolean m_visibleTabs[] = null;   // bits set for tab buttons to show
        public int m_tabIds[]          = null;   // tab IDs that corresponds to the actual enumerated IDS regardless of offset in the buttons shown
        public int m_pressedTab = -1;            // keeps track of the pressed tab button which is used to toggle actions
        /**
         * A position among the visible tabs, not a page ID; 0 is the first visible tab.
         */
        public int m_selectedTab = 0;            // keeps track of which tab was selected last and should be highlighted currently
        private Paint m_linePaint = null;
        private Paint m_imagePaint = null;
        private Paint m_textPaint = null;
        /**
         * Both filters use a multiply value that zeroes the icon's red, green and blue, then an
         * add value that sets them all high (white) or all zero (black); LightingColorFilter
         * leaves alpha alone.
         */
        private LightingColorFilter m_iconSelectedFilter = null;
        private LightingColorFilter m_iconPressedFilter = null;
        
        public GlobalNavTabView()
        {
            super(GlobalNavActivity.instance);
            m_linePaint = new Paint();
            m_linePaint.setAntiAlias(true);
            m_linePaint.setStrokeWidth(GluUtil.factorRelativeToG1(2));
            m_linePaint.setColor(0xffc0c0c0);

            m_imagePaint = new Paint();
            m_imagePaint.setFilterBitmap(true);
            m_imagePaint.setAntiAlias(true);
            m_imagePaint.setTextAlign(Paint.Align.CENTER);
            
            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(GluUtil.factorRelativeToG1(10));
            m_textPaint.setColor(0xffffffff);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            
            // Selected icons are drawn white, pressed icons black.
            m_iconSelectedFilter = new LightingColorFilter(0xff000000, 0xffffffff);
            m_iconPressedFilter = new LightingColorFilter(0xff000000, 0xff000000);
        }

        /**
         * Compacts the visible page IDs in order, e.g. {true,false,true,true,false} gives {0,2,3},
         * so positions 0 to 2 map to settings or about, blog and games.
         */
        public void setVisibleTabs(boolean[] visibleTabs)
        {
            m_visibleTabs = visibleTabs;
            int curOffset = 0;
            // Sizing must follow the assignment above, because numVisibleTabs() counts from
            // m_visibleTabs.
            m_tabIds = new int[ numVisibleTabs() ];
            for (int i = 0; i < m_visibleTabs.length; i++) {
            	if (m_visibleTabs[i]) {
            		m_tabIds[curOffset++] = i;
            	}
            }
        }
        
        public int getSelectedTab()
        {
            return m_selectedTab;
        }
        
        public void setSelectedTab( int tab )
        {
            m_selectedTab = tab;
        }
        
        private int numVisibleTabs() {
        	if (m_visibleTabs == null) {
        		return 0;
        	}
        	
        	int numTabs = 0;

    		for (int i = 0; i < m_visibleTabs.length; i++) {
    			if (m_visibleTabs[i]) {
    				numTabs++;
    			}
    		}
    		
    		return numTabs;
        }
        
        private int getPressedTab( int xPos, int yPos ) {
            if ( m_tabIds == null) {
            	return -1;
            }
            
            // Touches above or below the bar count as no tab.
            if (yPos < 0 || yPos >= getHeight()) {
            	return -1;
            }
            
            // Integer column math: width 300 with 3 tabs gives columns of 100, so x = 250 falls in
            // column 2. With width 301, x = 300 gives 3, equal to the count, which onTouchEvent
            // filters out.
            return xPos / (getWidth() / m_tabIds.length);
        }
        
        public boolean onTouchEvent( MotionEvent event )
        {
            if (m_tabIds == null) {
            	Debug.log("GlobalNavTabView warning: Attempted to determine touch before tabs determined.");
            	return false;
            }
            
            final int xPos = (int)event.getX();
            final int yPos = (int)event.getY();
            
            // Returning true for every event keeps the rest of the gesture coming to this view; a
            // tab is chosen only on release.
            int curPressedTab = getPressedTab( xPos, yPos );
            
            switch ( event.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                         // A down outside every column arms nothing; move events are ignored, so
                         // dragging off and back before release still selects the tab.
                         if ( curPressedTab >= 0 && curPressedTab < m_tabIds.length ) m_pressedTab = curPressedTab;
                    break;
                case MotionEvent.ACTION_UP:
                    // The tab is selected only when the finger is lifted over the same tab it went
                    // down on; with no tab pressed (-1) nothing is selected.
                    if ( m_pressedTab >= 0 && m_pressedTab == curPressedTab ) GlobalNav.instance.setTab( m_pressedTab );
                         // Cleared on every release, matched or not, so the pressed highlight ends
                         // with the gesture.
                         m_pressedTab = -1;
                    break;
            }
            return true;
        }
       
        
        public void onDraw( Canvas canvas )
        {
        	if (m_tabIds == null) {
        		Debug.log("GlobalNavTabView warning: Attempted to draw before tabs determined.");
        		return;
        	}
        	
            // fill background using gradient defined list
            for (int i = 0; i < m_tabIds.length; i++) {
            	int tabGradient[] = TAB_GRADIENT_NORMAL;
            	// Selection outranks press, so pressing the already selected tab keeps the active
            	// gradient.
            	if (i == m_selectedTab) tabGradient = TAB_GRADIENT_ACTIVE;
            	else if (i == m_pressedTab) tabGradient = TAB_GRADIENT_PRESSED;
            	
	            // Multiplying before dividing keeps the columns contiguous: width 301 with 3 tabs
	            // gives edges at 0, 100, 200 and 301.
	            GluUtil.drawGradientRect( canvas, tabGradient, true,
	                                      (getWidth() * i / m_tabIds.length), 0, (getWidth() * (i + 1) / m_tabIds.length), getHeight() ); 
            }
            
            // Draw lines between the tabs
            for (int i = 1; i < m_tabIds.length; i++) {
            	// Dividers run from the top down to TAB_HEIGHT at each inner column edge.
            	canvas.drawLine(getWidth() * i / m_tabIds.length, 0, getWidth() * i/ m_tabIds.length,  TAB_HEIGHT, m_linePaint);
            }
            
            // Draw a line across the entire top of the tab bar
            canvas.drawLine(0, 0, getWidth(),  0, m_linePaint);
            
            // Draw icon images
            for ( int i = 0; i < m_tabIds.length; i++ )
            {
                // choose different color filter based on whether the tab is selected, pressed, or neither
                LightingColorFilter btnFilter = null;
                if      (i == m_selectedTab) btnFilter = m_iconSelectedFilter;
                else if (i == m_pressedTab) btnFilter = m_iconPressedFilter;
                
                // Icon and caption are looked up by page ID through m_tabIds, not by position.
                Drawable img = GNS_TAB_IMAGES[m_tabIds[i]];
                
                final int imgWidth = img.getIntrinsicWidth();
                final int imgHeight = img.getIntrinsicHeight();
                // Centers the icon in its column: width 300, 3 tabs, i = 1 and a 32-pixel icon
                // give 100 + 50 - 16 = 134.
                final int x = getWidth() * i / m_tabIds.length + (getWidth() / m_tabIds.length >> 1) - (imgWidth >> 1);
                // The icon's bottom edge sits at two thirds of the bar height, leaving the lower
                // third for the caption drawn at fifteen sixteenths.
                final int y = getHeight() * 2 / 3 - imgHeight;
                
                // Draw the icon
                img.setBounds(x, y, x + imgWidth - 1, y + imgHeight - 1);
                // The filter is set on every pass, null included, so an icon that is no longer
                // selected or pressed loses its tint.
                img.setColorFilter(btnFilter);
                img.draw(canvas);
               
                // Draw the text identifying the tab
                canvas.drawText(GNS_TAB_STRINGS[m_tabIds[i]], x + (imgWidth >> 1), getHeight() * 15 / 16, m_textPaint);
            }
            
            // Requests another frame at the end of every draw, so the bar repaints continuously
            // and shows m_pressedTab and m_selectedTab changes without other invalidation.
            invalidate();
        }
        
        
        
       
    }

    /** \brief The title bar view class.
     *  Used to draw the gradient title bar placed
     *  at the top of the Global Nav Screen.
     */
    public class GlobalNavTitleView extends View
    {
		/**
		 * Set on a down over the right-hand game icon zone; cleared on every release.
		 */
		private boolean m_buttonPressed = false;
		/**
		 * Set on a down over the left shiny button square; cleared on every release.
		 */
		private boolean m_shinyButtonPressed = false;
		/**
		 * Left edge of the right-hand touch zone, computed lazily because the view has no size at
		 * construction.
		 */
		private int m_buttonAreaX       = 0;
		private Paint m_textPaint = null;
		private Rect m_titleButtonRect = new Rect();
		/**
		 * Filled in onDraw(), so until the first draw it stays an empty rectangle.
		 */
		private Rect m_shinyButtonRect = new Rect();
		
        public GlobalNavTitleView()
        {
            super(GlobalNavActivity.instance);
            
            m_textPaint = new Paint();
            m_textPaint.setAntiAlias(true);
            m_textPaint.setFilterBitmap(true);
            m_textPaint.setTextSize(GluUtil.factorRelativeToG1(24));
            m_textPaint.setColor(0xffffffff);
            m_textPaint.setTextAlign(Paint.Align.CENTER);
            m_textPaint.setFakeBoldText(true);
            
            // Load the shiny button images if they aren't already loaded
            GluUtil.getDrawable(R.drawable.gns_glu_button1);
            GluUtil.getDrawable(R.drawable.gns_glu_button2);
            GluUtil.getDrawable(R.drawable.gns_glu_button3);
            GluUtil.getDrawable(R.drawable.gns_glu_button4);
            
        }
       
        private void setButtonAreaX()
        {
            // Computed while still 0, e.g. width 288 and height 50 give 288 - 45 - 10 = 233; after
            // that the value is kept even if the view changes size.
            if ( m_buttonAreaX == 0 ) m_buttonAreaX = getWidth() - (( getHeight() ) * 9 / 10) - TOYSHOP_ICON_RIGHT_OFFSET;
        }
        
        @Override
        public boolean onTouchEvent( MotionEvent event )
        {
            setButtonAreaX();
            
            final int xPos = (int)event.getX();
            final int yPos = (int)event.getY();
            
            switch ( event.getAction() )
            {
                case MotionEvent.ACTION_DOWN:
                    // A down right of m_buttonAreaX arms the close button; otherwise a down inside
                    // the leftmost square, as wide as the bar is high, arms the shiny button.
                    if (xPos > m_buttonAreaX) m_buttonPressed = true;
                    else if (xPos < getHeight()) { // TODO: size variable
						m_shinyButtonPressed = true;
					}
                    break;
                case MotionEvent.ACTION_UP:
                    // The close button fires only if the release is still right of the zone edge
                    // and within the bar's height; the shiny button instead rechecks against the
                    // rectangle last drawn, and it also launches more games after closing.
                    if ( (m_buttonPressed && xPos > m_buttonAreaX && yPos >= 0 && yPos < getHeight()) ) {
                        GameLet.instance.closeGNSDialog();
					} else if (m_shinyButtonPressed && GluUtil.isInRect(m_shinyButtonRect, xPos, yPos)) {
						GameLet.instance.closeGNSDialog();
						GameLet.instance.moreGamesLaunch();
					}
					m_shinyButtonPressed = false;
                    m_buttonPressed = false;
                    break;
            }
            return true;
        }
        
        public void onDraw ( Canvas canvas )
        {
            setButtonAreaX();
			
            GluUtil.drawGradientRect( canvas, TITLE_GRADIENT_COLORS, true, 0, 0, getWidth(), getHeight() );
            

			// Select a frame from our shiny button to draw
			Drawable shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button1);
			// Cycles every 3600 ms: remainders 0 to 2999 show frame 1, then 200 ms each for frames
			// 2, 3 and 4; e.g. 3250 picks frame 3.
			int shinyTimer = (int)(System.currentTimeMillis() % 3600);
			
			if (shinyTimer >= 3400) shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button4);
			else if (shinyTimer >= 3200) shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button3);
			else if (shinyTimer >= 3000) shinyButton = GluUtil.getDrawable(R.drawable.gns_glu_button2);
			
			
			// Draw the shiny button on the title bar
			m_shinyButtonRect.left = 0;
			m_shinyButtonRect.right = getHeight(); // TODO: size variable
			m_shinyButtonRect.top = 0;
			m_shinyButtonRect.bottom = getHeight();
			
			// The image is 90% of the square cell and centered, e.g. height 50 gives 45 and an
			// offset of (50 - 45) >> 1 = 2 on each axis.
			int desiredButtonWH = m_shinyButtonRect.bottom * 9 / 10;
			int shinyX = m_shinyButtonRect.left + ((m_shinyButtonRect.right - m_shinyButtonRect.left - desiredButtonWH) >> 1);
			int shinyY = m_shinyButtonRect.top + ((m_shinyButtonRect.bottom - m_shinyButtonRect.top - desiredButtonWH) >> 1);
			
			GluUtil.drawImage(canvas, shinyButton, shinyX, shinyY, shinyX + desiredButtonWH, shinyY + desiredButtonWH);
			
			
			// Draw the game icon on the right
			final int buttonWidth = (getHeight()) * 9 / 10;
            final int buttonHeight = (getHeight()) * 9 / 10;
			// Right-aligned with the 10-pixel margin and vertically centered: width 288 and height
			// 50 give left 233, right 277, top 25 - 22 = 3, bottom 47, so its left edge matches
			// m_buttonAreaX.
			m_titleButtonRect.left = getWidth() - buttonWidth - TOYSHOP_ICON_RIGHT_OFFSET;
			m_titleButtonRect.right = m_titleButtonRect.left + buttonWidth - 1;
			m_titleButtonRect.top = (getHeight() >> 1) - (buttonHeight >> 1);
			m_titleButtonRect.bottom = m_titleButtonRect.top + buttonHeight - 1;
			
			
			// Drawn with the selected filter while the close button is held down.
			GluUtil.paintButton(canvas, m_titleButtonRect, m_buttonPressed ? GluUtil.CF_BUTTON_SELECTED : GluUtil.CF_BUTTON_DARK, GNS_IMAGES[GNS_IMAGE_GAME_BUTTON]);

			// Centered horizontally; ascent() is negative, so subtracting it lowers the baseline
			// by the text's ascent, and half the text size is taken back so the caption sits
			// around the bar's middle.
			canvas.drawText(getCurrentTabString(), getWidth()>>1, (getHeight() >> 1) - (int)m_textPaint.ascent() - ((int)m_textPaint.getTextSize() >> 1), m_textPaint);
			
            // Redraws continuously, which drives the shiny button animation and picks up caption
            // changes after tab switches.
            invalidate();
        }
       
    }

   

}
