/*
 * Runs the resource check and download screen as a state machine that is driven from drawing. Each
 * onDraw measures the elapsed milliseconds, calls onTick and paints the logo and the widget list,
 * then schedules the next redraw. onTick ticks the widgets and reads the button or tooltip clicked
 * since the last frame and the back-key flag, then picks a next state; newState rebuilds the
 * widget list, keeping the titlebar at index 0, and starts work on the GluDownloadResMgr singleton
 * for downloading states. Touch and key handlers only record flags that the next tick consumes.
 * The nested widgets read their paints and images through the static instance, so init must run
 * before any widget is built.
 */
package com.nordanix.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.Vector;

/**
 * A full-screen View whose fields are public and are shared with the nested widget classes and
 * with GluDownloadResMgr; every state change must go through newState so that the layout and
 * m_prevState stay in step with m_state.
 */
public class ResFileDownloadView extends View
{
	//
	// Statics
	//
	public static ResFileDownloadView instance = null;

	//
	// States
	//
	public static final int ST_INVALID                          = -1;
	/**
	 * State codes serve only as switch keys in onTick and newState, so each must be distinct;
	 * passing ST_INVALID (-1) to newState means stay in the current state, which is also the
	 * default next state on every tick.
	 */
	public static final int ST_CHECKSUM                         = 0;
	public static final int ST_DOWNLOAD_PROMPT                  = 1;
	public static final int ST_DOWNLOADING                      = 2;
	public static final int ST_PREPARING                        = 4;
	public static final int ST_DOWNLOAD_OPTIONAL_PROMPT         = 5;
	public static final int ST_DOWNLOADING_OPTIONAL             = 6;
	public static final int ST_DOWNLOAD_OPTIONAL_ERROR          = 7;
	public static final int ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT   = 8;
	public static final int ST_DOWNLOAD_ERROR                   = 9;
	public static final int ST_DOWNLOAD_RESUME                  = 10;
	public static final int ST_DOWNLOAD_RESTART_CONFIRM         = 11;
	public static final int ST_PLAY_DELETE_PROMPT               = 12;
	public static final int ST_DELETE_CONFIRM                   = 13;
	public static final int ST_DELETE_MESSAGE                   = 14;
	public static final int ST_PLAY                             = 15;
	public static final int ST_EXIT                             = 16;
	/**
	 * Holds 3, numerically between ST_DOWNLOADING and ST_PREPARING though declared last; the code
	 * only compares states with == and switch, so the order of the numbers carries no meaning.
	 */
	public static final int ST_DOWNLOADING_SPECIAL              = 3;

	//
	// Tweaking	
	//
	public static final int droid_FONT_SIZE = 24;
	/**
	 * Scaled copies below start equal to these bases and are overwritten by
	 * calculateLayoutConstants through GluUtil.factorRelativeToDroid when init runs.
	 */
	public static final int droid_MARGIN = 6;
	/**
	 * Static and mutable, so every instance and every widget shares the value set by the latest
	 * init; the paints built in init take their text size from it.
	 */
	public static int FONT_SIZE = droid_FONT_SIZE;
	public static int MARGIN    = droid_MARGIN;

	//
	// Widgets
	//
	public Vector<GluWidget> m_widgets  = new Vector<GluWidget>();
	/**
	 * Last button or tooltip released since the previous tick, set by onWidgetClicked; onTick
	 * reads its ID once and then clears it, so a click acts on one tick only and cannot carry over
	 * into the next layout.
	 */
	public GluWidget m_activeWidget     = null;
	/**
	 * The state whose layout is currently shown; it changes only at the end of newState, after the
	 * layout code has read the old value.
	 */
	public int m_state                  = ST_INVALID;
	/**
	 * newState sets this to the state being left; the ST_CHECKSUM branch of onTick uses it to tell
	 * a first check (ST_INVALID) apart from a return after a download.
	 */
	public int m_prevState              = ST_INVALID;

	/**
	 * Set when the back key is released and cleared at the end of every tick, so one press is seen
	 * by exactly one state decision.
	 */
	public boolean m_backPressed   = false;
	/**
	 * Set on every touch-down anywhere on the view; only ST_DELETE_MESSAGE reads it, as a
	 * dismiss-on-any-tap.
	 */
	public boolean m_pointerLatched   = false;

	//
	// Downloading
	//
	public boolean m_downloadDone      = false;
	/**
	 * m_downloadDone and m_downloadFailed are reset to false in newState just before a download
	 * starts; onTick polls them to leave the downloading states.
	 */
	public boolean m_downloadFailed    = false;
	/**
	 * True targets the disk paths from GluUtil, false the SD card paths; it is set by the prompt
	 * buttons, by init when resuming, or by resourceIsOnDisk before optional downloads.
	 */
	public boolean m_downloadToDisk    = false;
	/**
	 * Set by onTick when back is pressed during a download and reset to false whenever a new
	 * download starts.
	 */
	public boolean m_downloadCancelled = false;
	/**
	 * Byte count shown in the progress text; ST_DOWNLOADING seeds it with the partial file size
	 * when resuming, or with 0.
	 */
	public int     m_bytesDownloaded   = 0;
	/**
	 * Final and temporary paths chosen in newState for each download, from the disk or SD card
	 * variants according to m_downloadToDisk.
	 */
	public String  m_downloadFilename  = null;
	public String  m_tempFilename  = null;
	
	//
	// Resource Checking and Downloading (Checksum)
	//
	public  static final int WIDGET_ID_INVALID  = -2;
	/**
	 * ID of widgets that take no action: text areas, titlebars, marquees and buttons built without
	 * an ID.
	 */
	public  static final int WIDGET_ID_GENERIC  = -1;
	/**
	 * Each of the IDs from here on is given to buttons by exactly one newState layout, so onTick
	 * tests an ID only in the state that shows it.
	 */
	public  static final int WIDGET_ID_DOWNLOAD_TO_DISK = 0;
	public  static final int WIDGET_ID_DOWNLOAD_TO_SDCARD = 1;
	public  static final int WIDGET_ID_PLAY = 2;
	public  static final int WIDGET_ID_DELETE = 3;
	public  static final int WIDGET_ID_DELETE_YES = 4;
	public  static final int WIDGET_ID_DELETE_NO = 5;
	public  static final int WIDGET_ID_RETRY_YES = 6;
	public  static final int WIDGET_ID_RETRY_NO = 7;
	public  static final int WIDGET_ID_START_OVER_YES = 8;
	public  static final int WIDGET_ID_START_OVER_NO = 9;
	public  static final int WIDGET_ID_RESUME = 10;
	public  static final int WIDGET_ID_RESTART = 11;
	public  static final int WIDGET_ID_TOOLTIP = 12;
	public  static final int WIDGET_ID_OPTIONAL_YES = 13;
	public  static final int WIDGET_ID_OPTIONAL_NOTNOW = 14;
	public  static final int WIDGET_ID_OPTIONAL_NEVER = 15;
	public  static final int WIDGET_ID_OPTIONAL_RETRY_YES = 16;
	public  static final int WIDGET_ID_OPTIONAL_RETRY_NO = 17;
	public  static final int WIDGET_ID_OPTIONAL_NEVER_YES = 18;
	public  static final int WIDGET_ID_OPTIONAL_NEVER_NO = 19;

	/**
	 * checkResourceFile runs synchronously inside a tick, so within this file this flag is true
	 * only for the length of that call.
	 */
	public  boolean m_checksumInProgress    = false;
	/**
	 * Result of the main file checksum; it decides between download, resume and special-download
	 * paths in several states.
	 */
	public  boolean m_checksumPassed        = false;
	/**
	 * Result of GluDownloadResMgr.verifySpecialFileIntegrity, taken on every check whether or not
	 * the main file passed.
	 */
	public  boolean m_specialCheckPassed    = false;
	/**
	 * Gate for the ST_CHECKSUM branch: while false the tick starts a check, once true it acts on
	 * the two results above.
	 */
	public  boolean m_checksumDone          = false;
	/**
	 * Set only when the alternate SD card path passes the checksum; nothing in this file resets
	 * it.
	 */
	public  boolean m_usesAltSDCardPath     = false;
	/**
	 * The titlebar image height sets the titlebar widget height and the tooltip's vertical offset.
	 */
	public  Drawable m_titlebarImg          = null;
	public  Drawable m_mutedLogoImg         = null;
	/**
	 * These paints are built once in init and shared by reference with every widget of the
	 * matching kind.
	 */
	public  Paint m_titlebarPaint           = null;
	public  Paint m_buttonPaint             = null;
	public  Paint m_textAreaPaint           = null;
    public  Paint m_marqueePaint            = null;
	/**
	 * Message from the last failed checksum, or null; ST_DOWNLOAD_PROMPT shows it only when the
	 * prompt is entered straight from ST_CHECKSUM.
	 */
	public  String m_checksumError          = null;
	/**
	 * Text shown by the error prompts; newState clears it when a download starts and onTick fills
	 * it for SD card and checksum failures.
	 */
	public  String m_downloadError          = null;
	public  String m_deleteMessage          = null;
    /**
     * Milliseconds until the next ad refresh during download states; it is decremented only while
     * widgets exist and is never reset on entering a download, so leftover time carries over from
     * one download to the next.
     */
    public  int m_adRotateTimer             = AD_ROTATE_TIMER_MS;

	//
	// Tooltip
	//
	public static final int droid_TOOLTIP_PADDING = 20;
	/**
	 * Scaled in calculateLayoutConstants; newState halves it when the titlebar image has no
	 * height.
	 */
	public static int TOOLTIP_PADDING = droid_TOOLTIP_PADDING;
	/**
	 * Single drawable shared by every tooltip, used both to size the tooltip bounds and to draw
	 * it.
	 */
	public Drawable m_tooltipImg = null;
    /**
     * Android LightingColorFilter multiplies each pixel by its first argument and adds the second;
     * GluTooltip applies it only for the length of its own draw.
     */
    public LightingColorFilter m_tooltipColorFilter = null;

    //
    // preparing timeout
    //
    public int m_preparingTimer = 0;
    
	//
	// Misc
	//
	public int m_screenWidth;
	/**
	 * Starts as the value passed to init and is replaced by the measured height in the first
	 * onMeasure; all the layouts read it.
	 */
	public int m_screenHeight;
	/**
	 * Set at construction, so the first tick's elapsed time counts from when the view was created.
	 */
	public long m_lastTickTime = System.currentTimeMillis();

	//
	// CONSTRUCTOR
	//
	public ResFileDownloadView(Context context, AttributeSet attrs)
	{
		// Inflation constructor: it passes only the context to super, ignores attrs and does not
		// call init, so the paints, images and screen size stay unset until init(width, height)
		// runs.
		super(context);
		
		// Gives the inflated view the resview id.
		setId(R.id.resview);
	}
	
	/**
	 * Code-built constructor that calls init at once, so the view is ready to tick and draw.
	 */
	public ResFileDownloadView(Context context, int screenWidth, int screenHeight) {
		super(context);
		
		init(screenWidth, screenHeight);
	}
	
	/**
	 * The fields written here are static, so the latest call sets the sizes for every instance and
	 * every widget built afterwards.
	 */
	private void calculateLayoutConstants() {
		FONT_SIZE = GluUtil.factorRelativeToDroid(droid_FONT_SIZE);
		MARGIN    = GluUtil.factorRelativeToDroid(droid_MARGIN);
		TOOLTIP_PADDING    = GluUtil.factorRelativeToDroid(droid_TOOLTIP_PADDING);
	}
	
	/**
	 * The order of steps matters: the layout constants come first because the paints copy
	 * FONT_SIZE, and instance is set before anything can build a widget, since widget constructors
	 * read their paints through it.
	 */
	public void init(int screenWidth, int screenHeight) {

		Debug.log("~~ init("+screenWidth+", "+screenHeight+")");
		
		calculateLayoutConstants();
		
		// The nested widget constructors and GluTooltip.draw reach the paints and images through
		// this static reference.
		instance = this;
		m_screenWidth = screenWidth;
		m_screenHeight = screenHeight;

		//
		// detect if a main resource file download is being resumed
		//
		if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
			// The interrupted download resumes where its partial file is found, with disk checked
			// first, so if copies exist in both places the disk copy wins; if neither exists the
			// interrupt flag is cleared and the view starts fresh.
			if (resourceIsOnDisk()) {
				m_downloadToDisk = true;
			}
			else {
				if (resourceIsOnSDCard()) {
					m_downloadToDisk = false;
				}
				else {
					// it was interrupted, but the temp file disappeared
					GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
				}
			}
		}

		//
		// initialize resources
		//
		m_titlebarImg = GluUtil.getDrawable(R.drawable.titlebar);
		m_mutedLogoImg = GluUtil.getDrawable(R.drawable.glu_logo_muted);
		m_tooltipImg = GluUtil.getDrawable(R.drawable.gns_about);
        // The filter parameters are fixed here and reused by every tooltip draw.
        m_tooltipColorFilter = new LightingColorFilter(0xFF000000, 0xFFFFF716);

		// Left aligned because GluTitlebar draws its label from a fixed left offset.
		m_titlebarPaint = new Paint();
		m_titlebarPaint.setFlags(Paint.FAKE_BOLD_TEXT_FLAG);
		m_titlebarPaint.setColor(0xFFFFFFFF);
		m_titlebarPaint.setTextSize(FONT_SIZE);
		m_titlebarPaint.setTextAlign(Paint.Align.LEFT);
		m_titlebarPaint.setFilterBitmap(true);
		m_titlebarPaint.setAntiAlias(true);

		// Centred text suits the button painter; black text is used for the buttons.
		m_buttonPaint = new Paint();
		m_buttonPaint.setColor(0xFF000000);
		m_buttonPaint.setTextSize(FONT_SIZE);
		m_buttonPaint.setTextAlign(Paint.Align.CENTER);
		m_buttonPaint.setFilterBitmap(true);
		m_buttonPaint.setAntiAlias(true);

		// Centred because GluTextArea draws each line at the horizontal middle of its bounds;
		// GluMarquee also uses this paint when its text fits.
		m_textAreaPaint = new Paint();
		m_textAreaPaint.setColor(0xFFFFFFFF);
		m_textAreaPaint.setTextSize(FONT_SIZE);
		m_textAreaPaint.setTextAlign(Paint.Align.CENTER);
		m_textAreaPaint.setFilterBitmap(true);
		m_textAreaPaint.setAntiAlias(true);

		// Left aligned because GluMarquee positions the text by its left edge, shifted by the
		// scroll offset.
		m_marqueePaint = new Paint();
		m_marqueePaint.setColor(0xFFFFFFFF);
		m_marqueePaint.setTextSize(FONT_SIZE);
		m_marqueePaint.setTextAlign(Paint.Align.LEFT);
		m_marqueePaint.setFilterBitmap(true);
		m_marqueePaint.setAntiAlias(true);

        // The view must hold focus to receive onKeyUp, which is the only source of the back-key
        // flag.
        setFocusable(true);
        setFocusableInTouchMode(true);
	}
	
	// unused; always throws
	public void createDownloadPrompt(String downloadError)
	{
		String s = (downloadError != null) ? downloadError + "\n" : "";
		
		s += GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT);
		
		throw new RuntimeException();
	}

	/**
	 * True only for an existing regular file at the disk path; a directory at that path counts as
	 * absent.
	 */
	public boolean resourceIsOnDisk() {
		File f = new File(GluUtil.getDiskFilename());
		return (f.exists() && (f.isDirectory() == false));
	}
	
	/**
	 * Tries the primary SD card path, then the alternate one; true if either holds a regular file.
	 */
	public boolean resourceIsOnSDCard() {
		File f = new File(GluUtil.getSDCardFilename());
		if (f.exists() && (f.isDirectory() == false)) {
			return true;
		}
		else {
			f = new File(GluUtil.getAltSDCardFilename());
			return (f.exists() && (f.isDirectory() == false));
		}
	}

	/**
	 * Removes at most one file per call, the first that exists in the order disk, SD card,
	 * alternate SD card; copies at later paths survive, and the result of delete is not checked.
	 */
	public void deleteResFile() {
		File f = new File(GluUtil.getDiskFilename());
		if (f.exists()) {
			f.delete();
		} else {
			f = new File(GluUtil.getSDCardFilename());
			if (f.exists()) {
				f.delete();
			} else {
			     f = new File(GluUtil.getAltSDCardFilename());
				 if (f.exists()) {
					f.delete();
				 }
			}
		}
	}

	/**
	 * Reports the length of the first existing file in the same order as deleteResFile, narrowed
	 * to int, or 0 when none exists; ST_DOWNLOADING uses it as the resume offset.
	 */
	public int getResFileSize() {
		int size = 0;

		File f = new File(GluUtil.getDiskFilename());
		if (f.exists()) {
			size = (int)f.length();
		} else {
			f = new File(GluUtil.getSDCardFilename());
			if (f.exists()) {
				size = (int)f.length();
			} else {
			    f = new File(GluUtil.getAltSDCardFilename());
				if (f.exists()) {
				    size = (int)f.length();
				}
			}
		}
		
		return size;
	}

	/**
	 * Guards push registration so it runs once, on the first tick spent in ST_CHECKSUM.
	 */
	boolean didOnce = false;
	/**
	 * Guards startGame so ST_PLAY calls it only once, even though that state stays active on every
	 * later tick.
	 */
	boolean gameStarted = false;
	
	/**
	 * One frame of logic, called from onDraw with the milliseconds since the previous frame. It
	 * reads the input captured since the last frame, ticks the widgets, picks the next state from
	 * the current one, then clears the input and hands the choice to newState; a state that picks
	 * nothing passes ST_INVALID and stays.
	 */
	public void onTick(int elapseMS) {
		
		// Push setup runs only when GameLet enables it; the refusal dialog check repeats on every
		// tick.
		if (GameLet.PUSH_ENABLED) {
			if(!didOnce) {
				if(m_state == ST_CHECKSUM) {
					GluPush.instance.registerPush();
					didOnce = true;
				}
			}
			
			if(GluPush.instance.shouldDisplayPushRefusalModal()) {
				GluPush.instance.displayPushDialog();
			}
		}

		// action widget
		int actionWidgetID = WIDGET_ID_INVALID;
		// Reads the clicked widget's ID before the switch, because the input fields are cleared at
		// the end of this tick.
		if (m_activeWidget != null) {
			actionWidgetID = m_activeWidget.getID();
		}

		// pass ticks to widgets
	    if (m_widgets != null) {
			// Animates every widget in list order; null entries are skipped.
			for(int i=0; i < m_widgets.size(); ++i) {
				GluWidget ele = m_widgets.elementAt(i);
				if(ele != null) {
					ele.tick(elapseMS);
				}
			}
	    }
		
		// determine next state
		int state = -1;
		// Only the switch decides the next state; layout and side effects of entering a state
		// belong to newState.
		switch (m_state) {
		        // First tick after construction: the ads are initialised, then the view either
		        // offers to resume an interrupted main download or runs a fresh check.
		        case ST_INVALID: {
					GluAds.setAdState(GluAds.ADSTATE_INIT);
					
					if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
						state = ST_DOWNLOAD_RESUME;
					} else {
						state = ST_CHECKSUM;
					}
				}
				break;
				
				// Decides the outcome once the check is done: both checks passing leads to play,
				// or to the optional prompt first. On a first run, a main file that passed with a
				// failing special check goes to resume, and a failing main file goes to the
				// download prompt. After a download that still fails the check, the error screen
				// is shown; any other previous state picks nothing and stays here.
				case ST_CHECKSUM: {
					if (m_checksumDone) {
						if (m_checksumPassed && m_specialCheckPassed) {
						    // Optional files are offered before play whenever the desired ones are
						    // missing, whichever way the check was reached.
						    if (GluDownloadResMgr.instance.areDesiredOptionalFilesDownloaded() == false) {
							    state = ST_DOWNLOAD_OPTIONAL_PROMPT;
                            }
							else
							    if (m_prevState == ST_INVALID) {
 								    if (resourceIsOnDisk()) {
									    state = ST_PLAY_DELETE_PROMPT;
								    } else {
									    state = ST_PLAY;
								    }
							    } else {
								    state = ST_PLAY;
							    }
                        }
                        else {
							// no main content or special download
							if (m_prevState == ST_INVALID) {
								// A good main file with a bad special part resumes, which jumps
								// straight to ST_DOWNLOADING_SPECIAL because m_checksumPassed is
								// true.
								if (m_checksumPassed) {
									state = ST_DOWNLOAD_RESUME;
                                }
								else {
									state = ST_DOWNLOAD_PROMPT;
                                }
								// The download manager is initialised only on this first-run path
								// into a download or resume prompt.
								GluDownloadResMgr.instance.initialize();
							}
							// nor done after a (failed) main/special download
							else if ((m_prevState == ST_DOWNLOADING) || (m_prevState == ST_DOWNLOADING_SPECIAL) || (m_prevState == ST_PREPARING) || (m_prevState == ST_DOWNLOADING_OPTIONAL) || (m_prevState == ST_DOWNLOAD_OPTIONAL_ERROR)) {
									// A passed main file means the special part failed, so a
									// generic special-failure text is used unless the download set
									// its own; otherwise the checksum message, or a could-not-save
									// fallback, is copied to m_downloadError for the error prompt.
									if (m_checksumPassed) {
										if (m_downloadError == null) {
										    m_downloadError = GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOAD_FAILED_CHECK);
										}
									} else {
										if (m_checksumError == null) {
										    m_checksumError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
										}
										m_downloadError = m_checksumError;
									}
								state = ST_DOWNLOAD_ERROR;
							}
						}
					} else {
					    // Starts the check only when none is running; it completes inside this
					    // call, so the next tick sees m_checksumDone and decides.
					    if (m_checksumInProgress == false) {
						    checkResourceFile();
						}
					}
				}
				break;
	
				// Waits for a storage choice; back exits, and with no click the state is
				// unchanged.
				case ST_DOWNLOAD_PROMPT: {
					if (m_backPressed) {
						state = ST_EXIT;
					}
					else {
						// When the main file already passed, only the special files are fetched.
						if (actionWidgetID == WIDGET_ID_DOWNLOAD_TO_DISK) {
							m_downloadToDisk = true;

							// jump to special download if there was main content file check pass
							if (m_checksumPassed) {
								state = ST_DOWNLOADING_SPECIAL;
							}
							else {
								state = ST_DOWNLOADING;
							}
						} else {
                            // The SD card must be prepared first; if it cannot be, the choice
                            // becomes an error with the no-SD-card message.
                            if (actionWidgetID == WIDGET_ID_DOWNLOAD_TO_SDCARD) {
								if (GluUtil.prepareSDCard() == false) {
									state = ST_DOWNLOAD_ERROR;
									m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
								} else {
									// jump to special download if there was main content file check pass
									if (m_checksumPassed) {
										state = ST_DOWNLOADING_SPECIAL;
									}
									else {
									    state = ST_DOWNLOADING;
									}
									// Setting this after choosing the state is still in time,
									// because newState runs at the end of the tick and reads it to
									// pick the SD card paths.
									m_downloadToDisk = false;
								}
							}
						}
					}
				}
				break;
		
				// Both download states share the progress refresh, the ad rotation and the
				// completion check.
				case ST_DOWNLOADING:
		        case ST_DOWNLOADING_SPECIAL: {
					// update progress text - kind of sketchy
					if (m_widgets.size() > 0) {
						// The text area is normally at index 1 after the titlebar; once
						// adjustTextLayoutForAd removes the titlebar it shifts to index 0, so
						// index 0 is tried first and index 1 next.
						GluWidget gta = m_widgets.elementAt(0); // sometimes an ad is there, sometimes a text area...

						if ((gta instanceof GluTextArea) == false) {
						    gta = m_widgets.elementAt(1);
                        }

						if (gta instanceof GluTextArea) {
					        // Main download progress shows bytes so far against the expected main
					        // file size.
					        if (m_state == ST_DOWNLOADING) {
						    	((GluTextArea)gta).setText(String.format(GluUtil.getString(R.string.IDS_DOWNLOADING), GluUtil.getBytesStringNice(m_bytesDownloaded), GluUtil.getBytesStringNice(GluUtil.getFileSizeExpected())));
					        }
					        else if (m_state == ST_DOWNLOADING_SPECIAL) {
							    // newState nulls this name when the special download starts, so
							    // the second part of the text is added only once the manager has
							    // set a current file.
							    String curFN = GluDownloadResMgr.instance.m_specialCurrentFilename;
							    ((GluTextArea)gta).setText(String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), GluUtil.getBytesStringNice(m_bytesDownloaded), GluUtil.getBytesStringNice(GluDownloadResMgr.instance.getSpecialFileSize())) + ((curFN == null) ? "" : String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_2), curFN)));
					        }
						}
                        
                        // ad rotation
                        m_adRotateTimer -= elapseMS;
                        // When the countdown expires the ad state is cycled through ADSTATE_NONE
                        // to ADSTATE_AD_LARGE and the text is laid out again around the ad height.
                        if (m_adRotateTimer <= 0) {
                            GluAds.setAdState(GluAds.ADSTATE_NONE);
                            GluAds.setAdState(GluAds.ADSTATE_AD_LARGE);
                            adjustTextLayoutForAd();
                            // The field starts at AD_ROTATE_TIMER_MS too, so the first rotation
                            // and later ones use the same interval.
                            m_adRotateTimer = AD_ROTATE_TIMER_MS;
                        }
					}

          			// main + special download returning special download complete can have the special state still active for more downloads
					if (m_downloadDone && ((m_state != ST_DOWNLOADING) || m_downloadFailed || (GluDownloadResMgr.instance.areThereSpecialFiles() == false))) {
						// The test above keeps a successful ST_DOWNLOADING in place while
						// areThereSpecialFiles() is true, whereas ST_DOWNLOADING_SPECIAL or any
						// failure leaves as soon as m_downloadDone is set. A special failure goes
						// back through ST_CHECKSUM, which then shows the error because m_prevState
						// is a download state; a main failure goes straight to the error prompt.
						if (m_downloadFailed) {
							if (m_state == ST_DOWNLOADING_SPECIAL) {
								state = ST_CHECKSUM;
							} else {
								state = ST_DOWNLOAD_ERROR;
							}
						} else {
							// Every finished download is verified again by a fresh checksum pass
							// rather than trusted.
							state = ST_CHECKSUM;
						}
					}
					else if (m_backPressed) {
						// cancel download (no interrupted setting needed, only in error case)
						m_downloadCancelled = true;
					}
				}
				break;

		        // Counts PREPARING_TIMER (10000 ms) down by the tick time only while the app is
		        // not paused, then goes to the check; with 100 ms ticks that is about 100 ticks.
		        // Back finishes the app, but only while the timer is still counting.
		        case ST_PREPARING: {
					if (m_preparingTimer <= 0) {
						state = ST_CHECKSUM;
					}
					else {
						// don't count down if paused
						if (GluUtil.isAppPaused() == false) {
						    m_preparingTimer -= elapseMS;
							if (m_backPressed) GameLet.instance.finishApp();
							
						}
					}
				}
		        break;

				// Offers the optional files with three choices: download now, skip this time, or
				// never; back exits.
				case ST_DOWNLOAD_OPTIONAL_PROMPT: {
					if (m_backPressed) {
						state = ST_EXIT;
					}
					else {
						if (actionWidgetID == WIDGET_ID_OPTIONAL_YES) {
							// main file interrupted that has gotten this far must be stored where it was just found
							m_downloadToDisk = resourceIsOnDisk();
							// Entering ST_DOWNLOADING_OPTIONAL starts downloadOptionalFiles in
							// newState.
							state = ST_DOWNLOADING_OPTIONAL;
						} else if (actionWidgetID == WIDGET_ID_OPTIONAL_NOTNOW) {
							// there was something already
							state = ST_PLAY;
						} else if (actionWidgetID == WIDGET_ID_OPTIONAL_NEVER) {
							// Never needs a confirmation before the remaining files are refused.
							state = ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT;
						}
					}
				}
				break;
		
		        // Progress for the optional files, plus the same ad rotation and completion
		        // polling as the main download.
		        case ST_DOWNLOADING_OPTIONAL: {
					// update progress text - kind of sketchy
					if (m_widgets.size() > 0) {
						GluWidget gta = m_widgets.elementAt(0); // sometimes an ad is there, sometimes a text area...
						if ((gta instanceof GluTextArea) == false) {
						    gta = m_widgets.elementAt(1);
                        }
						// The file number shown is the count already downloaded plus one, so with
						// 2 of 5 done the text shows file 3 of 5.
						if (gta instanceof GluTextArea) {
							((GluTextArea)gta).setText(String.format(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOADING), GluUtil.getBytesStringNice(GluDownloadResMgr.instance.getOptionalDownloadedFileSize()), GluUtil.getBytesStringNice(GluUtil.getTotalOptionalDownloadSize()), GluDownloadResMgr.instance.getOptionalDownloadedFileCount() + 1, GluDownloadResMgr.instance.getOptionalFileCount()));
						}
                        
                        // ad rotation
                        m_adRotateTimer -= elapseMS;
                        // Shares m_adRotateTimer with the main download states, so the countdown
                        // continues across them.
                        if (m_adRotateTimer <= 0) {
                            GluAds.setAdState(GluAds.ADSTATE_NONE);
                            GluAds.setAdState(GluAds.ADSTATE_AD_LARGE);
                            adjustTextLayoutForAd();
                            m_adRotateTimer = AD_ROTATE_TIMER_MS;
                        }
					}

					// Success goes straight to play, since the main content was already verified
					// before the optional prompt.
					if (m_downloadDone) {
						if (m_downloadFailed) {
							state = ST_DOWNLOAD_OPTIONAL_ERROR;
						} else {
							state = ST_PLAY;
						}
					} else if (m_backPressed) {
						// cancel download (no interrupted setting needed, only in error case)
						m_downloadCancelled = true;
					}
				}
		        break;
   
		        // Retry re-enters ST_DOWNLOADING_OPTIONAL, which resets the statistics and starts
		        // the optional downloads again; Not now plays without them.
		        case ST_DOWNLOAD_OPTIONAL_ERROR: {
				    if (m_backPressed) {
						state = ST_EXIT;
					} else {
						if (actionWidgetID == WIDGET_ID_OPTIONAL_RETRY_YES) {
							state = ST_DOWNLOADING_OPTIONAL;
						} else if (actionWidgetID == WIDGET_ID_OPTIONAL_RETRY_NO) {
							state = ST_PLAY;
						}
					}
				}
		        break;

		        // Back here returns to the optional prompt rather than exiting; confirming refuses
		        // the remaining files through the manager before playing.
		        case ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT: {
				    if (m_backPressed) {
						state = ST_DOWNLOAD_OPTIONAL_PROMPT;
					} else {
						if (actionWidgetID == WIDGET_ID_OPTIONAL_NEVER_YES) {
							GluDownloadResMgr.instance.refuseRemainingFiles();
							state = ST_PLAY;
						} else if (actionWidgetID == WIDGET_ID_OPTIONAL_NEVER_NO) {
							state = ST_DOWNLOAD_OPTIONAL_PROMPT;
						}
					}
				}
		        break;
		
				// Retry goes to the resume prompt when a partial main file or a verified main file
				// exists, and otherwise to the storage prompt; Exit and back both end the app.
				case ST_DOWNLOAD_ERROR: {
				    if (m_backPressed) {
						state = ST_EXIT;
					} else {
						if (actionWidgetID == WIDGET_ID_RETRY_YES) {
							if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
								state = ST_DOWNLOAD_RESUME;
							} else {
								if (m_checksumPassed) {
									state = ST_DOWNLOAD_RESUME;
								} else {
									state = ST_DOWNLOAD_PROMPT;
								}
							}
						} else if (actionWidgetID == WIDGET_ID_RETRY_NO) {
							state = ST_EXIT;
						}
					}
				}
				break;
		
				// SD card preparation is checked only when the saved target is the SD card; a
				// verified main file resumes only the special part.
				case ST_DOWNLOAD_RESUME: {
					if (m_backPressed) {
						state = ST_EXIT;
					} else {
						if (actionWidgetID == WIDGET_ID_RESUME) {
							boolean isGoodSDState = true;
							if (m_downloadToDisk == false) {
								isGoodSDState = GluUtil.prepareSDCard();
							}
							if (isGoodSDState == false) {
								state = ST_DOWNLOAD_ERROR;
								m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD);
							} else {
							    if (m_checksumPassed) {
								    state = ST_DOWNLOADING_SPECIAL;
								} else {
								    state = ST_DOWNLOADING;
								}
							}
						} else if (actionWidgetID == WIDGET_ID_RESTART) {
							state = ST_DOWNLOAD_RESTART_CONFIRM;
						}
					}
				}
				break;
		
				// Confirming deletes the special files and the main file, clears m_checksumPassed
				// and the interrupt flag, and calls saveFile after the flag is cleared, so what it
				// writes sees the cleared flag. The storage prompt that follows adds no checksum
				// error, since m_state is not ST_CHECKSUM when it is built.
				case ST_DOWNLOAD_RESTART_CONFIRM: {
					if (m_backPressed) {
						state = ST_DOWNLOAD_RESUME;
					} else {
						if (actionWidgetID == WIDGET_ID_START_OVER_YES) {
							// delete files and prompt as if nothing existed
							GluDownloadResMgr.instance.deleteSpecialFiles();
							deleteResFile();
							m_checksumPassed = false;
							GluDownloadResMgr.instance.m_mainResFileInterrupted = false;
							GluDownloadResMgr.instance.saveFile();
							state = ST_DOWNLOAD_PROMPT;
						} else if (actionWidgetID == WIDGET_ID_START_OVER_NO) {
							state = ST_DOWNLOAD_RESUME;
						}
					}
				}
				break;
		
				// Reached only from the first check with a good file in internal storage.
				case ST_PLAY_DELETE_PROMPT: {
					if (m_backPressed) {
						state = ST_EXIT;
					}
					else {
						if (actionWidgetID == WIDGET_ID_PLAY) {
							state = ST_PLAY;
						} else if (actionWidgetID == WIDGET_ID_DELETE) {
							state = ST_DELETE_CONFIRM;
						}
					}
				}
				break;
		
				// Back and No both return to the play-or-delete prompt; only Yes proceeds to the
				// deletion in ST_DELETE_MESSAGE.
				case ST_DELETE_CONFIRM: {
					if (m_backPressed) {
						state = ST_PLAY_DELETE_PROMPT;
					} else {
						if (actionWidgetID == WIDGET_ID_DELETE_YES) {
							state = ST_DELETE_MESSAGE;
						} else if (actionWidgetID == WIDGET_ID_DELETE_NO) {
							state = ST_PLAY_DELETE_PROMPT;
						}
					}
				}
				break;
		
				// The result message is dismissed by any tap or back, which exits the app.
				case ST_DELETE_MESSAGE: {
					if (m_backPressed || m_pointerLatched) {
						state = ST_EXIT;
					}
				}
				break;
		
                // startGame waits until the window has focus; without focus this state simply
                // repeats on later ticks.
                case ST_PLAY: {
					if (gameStarted == false) {
						if(this.hasWindowFocus())
						{
					    	gameStarted = true;
					    	GameLet.instance.startGame();
						}
				    }
				}
				break;
       
				// Any state code without a case picks no transition, so the view stays where it
				// is.
				default:{
				    Debug.log("onTick() unhandled state: "+state);
				}
				break;    
		} // end of state determination (where the magic happens)

		// MORE INSTANTANEUOS ACTIONS

		// special display rules
		if (actionWidgetID == WIDGET_ID_TOOLTIP) {
			// Only GluTooltip uses WIDGET_ID_TOOLTIP in this file, so the cast matches; the modal
			// opens in any state and does not change the chosen transition.
			GluUtil.openModalDialog(((GluTooltip)m_activeWidget).getTitle(), ((GluTooltip)m_activeWidget).getText(), GluUtil.getString(R.string.IDS_OK));
		}

		// TRANSITION TO NEW STATE
		
		// reset actions
		m_pointerLatched = false;
		// Clearing all input before the transition means a tap or back press taken in the old
		// layout cannot trigger a button in the new one.
		m_backPressed = false;
		m_activeWidget = null;	
		
		// set state
		newState(state);		
	}	
	
	// new state is for preparing Gui ... not the same as logic changes
	public void newState(int state) {
		// Builds the layout for a new state and starts its work. It does nothing for ST_INVALID;
		// any other value, including the current state, clears everything but the titlebar and
		// rebuilds, which is how retries restart a download. The widget order it keeps is titlebar
		// first, then the content, then an optional tooltip last.
		if (state != ST_INVALID) {
			Debug.log("newState="+state);

			// reset layout - no titlebar
			if (m_widgets.size() > 0) {
				// A list whose first widget is not a titlebar was rearranged by
				// adjustTextLayoutForAd, so it is cleared entirely and a fresh titlebar is added
				// below.
				if (m_widgets.elementAt(0) instanceof GluTitlebar == false) {
					m_widgets.removeAllElements();
				}
			}

			// ensure there is a title for all layouts
			if (m_widgets.size() == 0) {
				// The height passed as 0 is replaced by the titlebar image height in
				// GluTitlebar.setBounds.
				GluTitlebar gt = new GluTitlebar(GluUtil.getString(R.string.app_name));
				gt.setBounds(0, 0, m_screenWidth, 0);
				m_widgets.addElement(gt);
			} else {
				// Keeps only the titlebar at index 0.
				while (m_widgets.size() > 1) {
					m_widgets.removeElementAt(1);
				}
			}

			switch (state) {
				// Resets the check flags so that the next tick in ST_CHECKSUM starts a new
				// checkResourceFile.
				case ST_CHECKSUM: {
					m_checksumDone       = false;
					m_checksumPassed     = false;
					m_specialCheckPassed = false;
					m_checksumInProgress = false;
                    m_checksumError = null;

					// create progress popup here!
					createTextOnlyLayout(GluUtil.getString(R.string.IDS_CHECKSUM));
				}
				break;
        
				case ST_DOWNLOAD_PROMPT: {
					// The checksum failure text is prefixed only when arriving straight from
					// ST_CHECKSUM; the size offered is always the expected main size plus the
					// special size, even when only the special part is missing.
					String dlPromptMsg = "";
					if ((m_state == ST_CHECKSUM) && (m_checksumError != null)) {
						dlPromptMsg = m_checksumError + "\n";
					}
					if (m_checksumPassed) {
						dlPromptMsg += String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL), GluUtil.getKilobyteString(GluUtil.getFileSizeExpected() + GluDownloadResMgr.instance.getSpecialFileSize()));
                    }
					else {
						dlPromptMsg += String.format(GluUtil.getString(GluDownloadResMgr.instance.areThereSpecialFiles() ? R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL : R.string.IDS_DOWNLOAD_PROMPT), GluUtil.getKilobyteString(GluUtil.getFileSizeExpected() + GluDownloadResMgr.instance.getSpecialFileSize()));
                    }
					
					// The buttons map to disk and SD card targets; the onTick handler of this
					// state reads their IDs.
					createPromptLayout(dlPromptMsg, WIDGET_ID_DOWNLOAD_TO_DISK, GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY), WIDGET_ID_DOWNLOAD_TO_SDCARD, GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
				}
				break;
        
				// A resumed download counts from the partial file's current size, so the progress
				// text starts at the bytes already saved.
				case ST_DOWNLOADING: {
					// get start point
					if (GluDownloadResMgr.instance.m_mainResFileInterrupted) {
						m_bytesDownloaded = getResFileSize();
					} else {
						m_bytesDownloaded = 0;
					}

					createTextOnlyLayout(String.format(GluUtil.getString(R.string.IDS_DOWNLOADING), GluUtil.getBytesStringNice(m_bytesDownloaded), GluUtil.getBytesStringNice(GluUtil.getFileSizeExpected())));

			        if (m_downloadToDisk) {
				        m_downloadFilename = GluUtil.getDiskFilename();
					    m_tempFilename = GluUtil.getTempDiskFilename();
			        } else {
			    	    m_downloadFilename = GluUtil.getSDCardFilename();
					    m_tempFilename = GluUtil.getTempSDCardFilename();
			        }
			        // The completion flags are reset before the download starts, so onTick cannot
			        // act on the previous run's results.
			        m_downloadError     = null;
			        m_downloadDone      = false;
			        m_downloadFailed    = false;
					m_downloadCancelled = false;
			        GluDownloadResMgr.instance.downloadResFile();
				}
				break;

				// m_bytesDownloaded is not reset here, so the first frame shows whatever count the
				// previous download left.
				case ST_DOWNLOADING_SPECIAL: {
					// reset the current special file name
					GluDownloadResMgr.instance.m_specialCurrentFilename = null;

					createTextOnlyLayout(String.format(GluUtil.getString(R.string.IDS_SPECIAL_DOWNLOADING_PART_1), GluUtil.getBytesStringNice(m_bytesDownloaded), GluUtil.getBytesStringNice(GluDownloadResMgr.instance.getSpecialFileSize())));

			        if (m_downloadToDisk) {
				        m_downloadFilename = GluUtil.getDiskFilename();
					    m_tempFilename = GluUtil.getTempDiskFilename();
			        } else {
			    	    m_downloadFilename = GluUtil.getSDCardFilename();
					    m_tempFilename = GluUtil.getTempSDCardFilename();
			        }
			        m_downloadError     = null;
			        m_downloadDone      = false;
			        m_downloadFailed    = false;
					m_downloadCancelled = false;
			        GluDownloadResMgr.instance.downloadSpecialResFile();
				}
				break;

		        case ST_PREPARING: {
					// Arms the countdown that the onTick case for this state consumes.
					m_preparingTimer = PREPARING_TIMER;
					createTextOnlyLayout(GluUtil.getString(R.string.IDS_PREPARING));
				}
		        break;

				case ST_DOWNLOAD_OPTIONAL_PROMPT: {
					// The prompt arguments come in this order: app name, file formats, file count
					// and total size in kilobytes.
					String dlPromptMsg = String.format(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_PROMPT), GluUtil.getString(R.string.app_name), GluUtil.getOptionalFileFormats(), GluUtil.getOptionalFileCount(), GluUtil.getKilobyteString(GluUtil.getTotalOptionalDownloadSize()));
					createPromptLayout(dlPromptMsg, WIDGET_ID_OPTIONAL_YES, GluUtil.getString(R.string.IDS_YES), WIDGET_ID_OPTIONAL_NOTNOW, GluUtil.getString(R.string.IDS_NOTNOW), WIDGET_ID_OPTIONAL_NEVER, GluUtil.getString(R.string.IDS_NEVER));
				}
		        break;
 
		        case ST_DOWNLOADING_OPTIONAL: {
					createTextOnlyLayout(GluUtil.getString(R.string.IDS_PLEASE_WAIT));

					// Optional downloads use a temp file placed relative to the resource file, and
					// do not use m_downloadFilename.
					m_tempFilename = GluUtil.getTempFilenameRelativeToResFile().getAbsolutePath();
			        m_downloadError     = null;
			        m_downloadDone      = false;
			        m_downloadFailed    = false;
					m_downloadCancelled = false;
			        // Statistics are reset before downloadOptionalFiles, so the progress text
			        // starts from the manager's fresh counts.
			        GluDownloadResMgr.instance.resetOptionalFileStatistics();
					GluDownloadResMgr.instance.downloadOptionalFiles();
				}
		        break;
        
				case ST_DOWNLOAD_OPTIONAL_ERROR: {
					// Shows whatever message the failed optional download left in m_downloadError.
					createPromptLayout(m_downloadError, WIDGET_ID_OPTIONAL_RETRY_YES, GluUtil.getString(R.string.IDS_RETRY), WIDGET_ID_OPTIONAL_RETRY_NO, GluUtil.getString(R.string.IDS_NOTNOW));
				}
		        break;

		        case ST_DOWNLOAD_OPTIONAL_NEVER_PROMPT: {
					createPromptLayout(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_NEVER_PROMPT), WIDGET_ID_OPTIONAL_NEVER_YES, GluUtil.getString(R.string.IDS_YES), WIDGET_ID_OPTIONAL_NEVER_NO, GluUtil.getString(R.string.IDS_NO));
				}
		        break;

				case ST_DOWNLOAD_ERROR: {
					createPromptLayout(m_downloadError, WIDGET_ID_RETRY_YES, GluUtil.getString(R.string.IDS_RETRY), WIDGET_ID_RETRY_NO, GluUtil.getString(R.string.IDS_EXIT));
				}
				break;

				// The resume prompt names the storage target taken from m_downloadToDisk.
				case ST_DOWNLOAD_RESUME: {
					String desc = "";
					if (m_downloadToDisk) {
						desc = GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY);
					} else {
						desc = GluUtil.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD);
					}
					createPromptLayout(String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_RESUME_PROMPT), desc), WIDGET_ID_RESUME, GluUtil.getString(R.string.IDS_RESUME), WIDGET_ID_RESTART, GluUtil.getString(R.string.IDS_RESTART));
				}
				break;

				case ST_DOWNLOAD_RESTART_CONFIRM: {
					createPromptLayout(GluUtil.getString(R.string.IDS_RESTART_CONFIRM), WIDGET_ID_START_OVER_YES, GluUtil.getString(R.string.IDS_YES), WIDGET_ID_START_OVER_NO, GluUtil.getString(R.string.IDS_NO));
				}
				break;

				case ST_PLAY_DELETE_PROMPT: {
					createPromptLayout(GluUtil.getString(R.string.IDS_PLAY_OR_DELETE_PROMPT), WIDGET_ID_PLAY, GluUtil.getString(R.string.IDS_PLAY), WIDGET_ID_DELETE, GluUtil.getString(R.string.IDS_DELETE));
				}
				break;

				case ST_DELETE_CONFIRM: {
					// Space used by optional files is mentioned on a second line only when it is
					// nonzero.
					int spc = GluDownloadResMgr.instance.optionalResourceSpaceUsed();
					String query = String.format(GluUtil.getString(R.string.IDS_DELETE_CONFIRM),  GluUtil.getKilobyteString(GluUtil.getFileSizeExpected() + GluDownloadResMgr.instance.getSpecialFileSize())) + ((spc == 0) ? "" : "\n" + String.format(GluUtil.getString(R.string.IDS_OPTIONAL_DOWNLOAD_DELETE_NOTE), GluUtil.getKilobyteString(spc)));
					createPromptLayout(query, WIDGET_ID_DELETE_YES, GluUtil.getString(R.string.IDS_YES), WIDGET_ID_DELETE_NO, GluUtil.getString(R.string.IDS_NO));
				}
				break;

				// The special files are deleted first, then the optional files, then the disk copy
				// of the main file, which is the only place this state is reached for. Success
				// reflects only the main file delete, and an exception from deleteOptionalFiles
				// skips that delete and reports failure.
				case ST_DELETE_MESSAGE: {
				    // delete all files
					GluDownloadResMgr.instance.deleteSpecialFiles();
					File file = new File(GluUtil.getDiskFilename());
					boolean success = false;
					try {
					    GluDownloadResMgr.instance.deleteOptionalFiles();
						success = file.delete();
					} catch (Exception e) {
					}
					if (success) {
						m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_SUCCESS);
					} else {
						m_deleteMessage = GluUtil.getString(R.string.IDS_DELETE_FAILED);
					}
					createTextOnlyLayout(m_deleteMessage);
				}
				break;

				// Entering this state finishes the app directly; there is no layout or tick
				// handling for it.
				case ST_EXIT: {
					GameLet.instance.finishApp();
				}
				break;
    
		        // Nothing is built here because the game is started from onTick once the window
		        // has focus.
		        case ST_PLAY: {
				}
				break;
    
				default: {
					Debug.log("newState() unhandled state: "+state);
				}
				break;
			}

			// tooltip
			String tooltip = null;
			// Both prompts and the two progress screens get a help tooltip whose text depends on
			// whether the platform version is at most GluUtil.ANDROID_OS_1_6.
			if ((state == ST_DOWNLOAD_PROMPT) || (state == ST_DOWNLOAD_OPTIONAL_PROMPT)) {
                if (GameLet.instance.m_platformVersionI <= GluUtil.ANDROID_OS_1_6) {
					tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
                }
				else {
				    tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP);
                }
            }
			else if ((state == ST_DOWNLOADING) || (state == ST_DOWNLOADING_OPTIONAL)) {
                if (GameLet.instance.m_platformVersionI <= GluUtil.ANDROID_OS_1_6) {
					tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP_16);
                }
				else {
				    tooltip = GluUtil.getString(R.string.IDS_DOWNLOAD_PROMPT_TOOLTIP) + " " + GluUtil.getString(R.string.IDS_DOWNLOADING_TOOLTIP_ADDENDUM);
                }
            }
			if (tooltip != null) {
                boolean isLargeAd = isLargeAdState(state);
                // With no titlebar image height, the padding halves; with TOOLTIP_PADDING at 20 it
                // becomes 10.
                int topCorrection = m_titlebarImg.getIntrinsicHeight();
                int padding; if (topCorrection == 0) { padding = TOOLTIP_PADDING >> 1; } else { padding = TOOLTIP_PADDING; }
                GluTooltip tooltipWidget = new GluTooltip(tooltip);
				// Places the tooltip against the right screen edge, one padding in from it and one
				// padding below the titlebar.
				tooltipWidget.setBounds(GluUtil.getScreenWidth() - m_tooltipImg.getIntrinsicWidth() - padding, topCorrection + padding, m_tooltipImg.getIntrinsicWidth(), m_tooltipImg.getIntrinsicHeight());
	    		m_widgets.addElement(tooltipWidget);
			}

			// m_prevState is updated before m_state, and both only after the layout code above has
			// read the old m_state.
			m_prevState = m_state;
			m_state = state;
			
			// ad
			if (isLargeAdState(m_state)) {
				GameLet.instance.showAdLarge();
			} else {
			    GameLet.instance.hideAd();
			}
		}
	}

    /**
     * True for ST_DOWNLOADING, ST_PREPARING and ST_DOWNLOADING_OPTIONAL, but not
     * ST_DOWNLOADING_SPECIAL.
     */
    private boolean isLargeAdState(int state)
    {
        return ((state == ST_DOWNLOADING) || (state == ST_PREPARING) || (state == ST_DOWNLOADING_OPTIONAL));
    }
    
	/**
	 * Returns the inclusive bottom edge of the first widget, normally the titlebar, so layouts
	 * start there; it returns 0 for an empty list.
	 */
	public int getUsableY() {
		return (m_widgets.size() == 0) ? 0 : m_widgets.elementAt(0).m_dy;
	}

	/**
	 * Splits the space below the title into a text area taking two thirds and a button row. For
	 * example, with a 320x480 screen, a titlebar ending at 49 and MARGIN 6: y1 = 49 + (431*2)/3 =
	 * 336, the text spans x 6 to width 308, and the buttons sit at x 6 and 166, each 148 wide,
	 * with their height set by the button image.
	 */
	public void createPromptLayout(String text, int firstChoiceWidgetID, String firstChoiceText, int secondChoiceWidgetID, String secondChoiceText) {
		// the vertical real estate is divvied up amongst the parts of the prompt layout
		// 0 - y after title
		// 1 - (1/3) button label 1, button label 2
		// 2 - screenHeight
		int y0 = getUsableY();
		int y1 = y0 + ((m_screenHeight - y0) * 2) / 3;
		int x1 = m_screenWidth >> 1; int edgeMargin = (MARGIN<<1);
		GluTextArea gta = new GluTextArea(text);
		gta.setBounds(MARGIN,               y0, m_screenWidth-edgeMargin, y1-y0);
		m_widgets.addElement(gta);
		GluButton gb = new GluButton(firstChoiceText, firstChoiceWidgetID);
		gb.setBounds(  MARGIN,             y1,         x1-edgeMargin,          0);
		m_widgets.addElement(gb);
		gb = new GluButton(secondChoiceText, secondChoiceWidgetID);
		gb.setBounds(x1+  MARGIN,           y1,         x1-edgeMargin,          0);
		m_widgets.addElement(gb);
	}

	/**
	 * Same vertical split as the two-button version, with three equal columns; on a 480-wide
	 * screen x1 = 160, so the buttons sit at x 6, 166 and 326, each 148 wide.
	 */
	public void createPromptLayout(String text, int firstChoiceWidgetID, String firstChoiceText, int secondChoiceWidgetID, String secondChoiceText, int thirdChoiceWidgetID, String thirdChoiceText) {
		// the vertical real estate is divvied up amongst the parts of the prompt layout
		// 0 - y after title
		// 1 - (1/3) button label 1, button label 2 (, button label 3)
		// 2 - screenHeight
		int y0 = getUsableY();
		int y1 = y0 + ((m_screenHeight - y0) * 2) / 3;
		int x1 = m_screenWidth / 3; int edgeMargin = (MARGIN<<1);
		GluTextArea gta = new GluTextArea(text);
		gta.setBounds(MARGIN,               y0, m_screenWidth-edgeMargin, y1-y0);
		m_widgets.addElement(gta);
		GluButton gb = new GluButton(firstChoiceText, firstChoiceWidgetID);
		gb.setBounds(  MARGIN,             y1,         x1-edgeMargin,          0);
		m_widgets.addElement(gb);
		gb = new GluButton(secondChoiceText, secondChoiceWidgetID);
		gb.setBounds(          MARGIN+x1,  y1,         x1-edgeMargin,          0);
		m_widgets.addElement(gb);
		gb = new GluButton(thirdChoiceText, thirdChoiceWidgetID);
		gb.setBounds((x1<<1)  +MARGIN,     y1,         x1-edgeMargin,          0);
		m_widgets.addElement(gb);
	}

	/**
	 * One text area fills everything below the title, inset by MARGIN on both sides.
	 */
	public void createTextOnlyLayout(String text) {
		// the vertical real estate is divvied up amongst the parts of the prompt layout
		// 0 - y after title
		// 1 - screenHeight
		int y0 = getUsableY();
		GluTextArea gta = new GluTextArea(text);
		gta.setBounds(MARGIN,    y0, m_screenWidth-(MARGIN<<1), m_screenHeight-y0);
		m_widgets.addElement(gta);
	}
	
    /**
     * Acts only when the ad height is known and index 1 still holds a text area. In portrait the
     * text spans the full width above the ad; in landscape it shrinks to one FONT_SIZE band at the
     * top.
     */
    public void adjustTextLayoutForAd() {
		if ((GluAds.m_adHeight != 0) && (m_widgets.size() >= 2) && (m_widgets.elementAt(1) instanceof GluTextArea)) {
			GluTextArea gta = (GluTextArea)m_widgets.elementAt(1);
			if (GluUtil.isPortraitMode()) {
				gta.setBounds(0, 0, m_screenWidth, m_screenHeight - GluAds.m_adHeight);
			} else {
				gta.setBounds(0, 0, m_screenWidth, FONT_SIZE);
			}
			// tall ads replace the titlebar with a marquee note above the ad
			if (GluAds.m_adHeight > 150) {
				m_widgets.removeElementAt(0);
				GluMarquee gm = new GluMarquee(GluUtil.getString(R.string.IDS_ADS_TAPPING_IS_SAFE));
				// Places the marquee one font height above the ad; for example, with an 800 px
				// screen, a 250 px ad and FONT_SIZE 24, y = 526.
				int y = GluUtil.getScreenHeight() - GluAds.m_adHeight - FONT_SIZE;
				gm.setBounds(0, y, GluUtil.getScreenWidth(), FONT_SIZE + y);
				m_widgets.addElement(gm);
			}
		}
    }

	//
	// Input
	//
	public void onWidgetClicked(GluWidget widget)
	{
		// save but don't hasten the click
		if (widget instanceof GluButton || widget instanceof GluTooltip) {
			// Only buttons and tooltips are recorded; if several are released before the next
			// tick, the last one wins.
			m_activeWidget = widget;
		}
	}

	/**
	 * Only the first measure pass corrects the height, so later passes keep the height adopted
	 * then.
	 */
	public boolean m_heightNeedsCorrection = true;
	/**
	 * The difference between the height given to init and the first measured height.
	 */
	public int m_annunciatorBarHeight = 0;
	
	/**
	 * On the first pass the measured height replaces m_screenHeight, and every pass reports the
	 * measured height minus GluAds.m_adHeight. For example, if 800 is passed and 762 measured, the
	 * bar height becomes 38 and m_screenHeight 762; with a 75 px ad the view then reports 687.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if(m_heightNeedsCorrection)
		{
			m_annunciatorBarHeight = m_screenHeight - this.getMeasuredHeight();
			
			m_screenHeight = this.getMeasuredHeight();
			
			m_heightNeedsCorrection = false;
		}
		
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight() - GluAds.m_adHeight;
		
		Debug.log("Calling setMeasuredDimension("+w+", "+h+") in res view");
		
		this.setMeasuredDimension(w, h);
	}
	
	//
	// Resource Checking and Downloading (Checksum)
	//
	public void checkResourceFile() {
		boolean passed = false;

		m_checksumError = null;
		m_checksumInProgress = true;

		String filename = GluUtil.getDiskFilename();
		File file = new File(filename);
		Debug.log("testing: " + filename + "   exists=" + file.exists());

		if (file.exists()) {
			m_checksumError = GluUtil.performChecksum(file);
			if (m_checksumError == null) {
				passed = true;
			} else {
				passed = false;
			}
		} else {
			filename = GluUtil.getSDCardFilename();
			file = new File(filename);
			Debug.log("testing: " + filename + "   exists=" + file.exists());

			if (file.exists()) {
				m_checksumError = GluUtil.performChecksum(file);
				if (m_checksumError == null) {
					passed = true;
				} else {
					passed = false;
				}
			} else {
			    // Logs the SD card directory tree before the alternate path is tried.
			    Debug.printDirectoryRecursive("/sdcard");

				filename = GluUtil.getAltSDCardFilename();
				file = new File(filename);
				Debug.log("testing: " + filename + "   exists=" + file.exists());

				if (file.exists()) {
					m_checksumError = GluUtil.performChecksum(file);
					if (m_checksumError == null) {
						passed = true;
					} else {
						passed = false;
					}
                    // Only a passing file at the alternate path sets this flag.
                    if (passed) {
						m_usesAltSDCardPath = true;
					}
				}
			}
		}

		m_checksumPassed = passed;

		// also check the special file
		m_specialCheckPassed = GluDownloadResMgr.instance.verifySpecialFileIntegrity();

		// The flags are set in this order, and the next tick acts on them.
		m_checksumDone = true;
		m_checksumInProgress = false;
	}

	//
	// Nested Classes
	//
	public static abstract class GluWidget
	{
    	/**
    	 * Shared base for the widgets: layout bounds with inclusive right and bottom edges, press
    	 * tracking, and drawing helpers; the subclasses supply tick and draw.
    	 */
    	public int        pointerX      = 0;
    	public int        pointerY      = 0;
    	/**
    	 * True between a press inside the widget and the next release; a click is reported only
    	 * when the release also lands inside.
    	 */
    	public boolean    pointerActive = false;
		public int        m_x = 0;
		public int        m_y = 0;
		/**
		 * m_dx and m_dy are the inclusive right and bottom coordinates, not the width and height.
		 */
		public int        m_dx = 0;
		public int        m_dy = 0;
		public float      m_boundsOverreachFactor = 1.0f;  // after bounds set it can be dialed in for desired button access size
		public ResFileDownloadView m_parent;
		public int        m_widgetID;

		/**
		 * Every subclass passes the static instance as the parent, which is where clicks are
		 * reported.
		 */
		public GluWidget (ResFileDownloadView parent, int widgetID) {
			m_parent   = parent;
			m_widgetID = widgetID;
		}

		public void pointerPressed(int x, int y) {
			pointerActive = true;
		}

		/**
		 * Reports the click to the parent view only if the press also started on this widget.
		 */
		public void pointerReleased(int x, int y) {
			if (pointerActive) {
				m_parent.onWidgetClicked(this);
			}
			pointerActive = false;
		}

		public void pointerReleasedElsewhere() {
		    // this is for forcing no active selection
			pointerActive = false;
	    }

		/**
		 * Stores inclusive edges: x 6 with w 308 gives m_dx 313, and h 0 gives m_dy = y - 1, an
		 * empty area until a subclass replaces the height.
		 */
		public void setBounds(int x, int y, int w, int h) {
			m_x = x;
			m_y = y;
			m_dx = x +w-1;
			m_dy = y +h-1;
		}
		
		/**
		 * With a factor other than 1 the hit area grows by half the extra span on each side; for a
		 * span of 47 and factor 2, dx = (94 >> 1) - (47 >> 1) = 24 pixels per side.
		 */
		public boolean containsCoords(int x, int y) {
			if (m_boundsOverreachFactor == 1.0f) {
			    if ((x >= m_x) && (x <= m_dx) && (y >=m_y) && (y <= m_dy)) {
				    return true;
				} else {
				    return false;
				}
			} else {
			    int dx = (((int)((m_dx-m_x) * m_boundsOverreachFactor)) >> 1) - ((m_dx-m_x)>>1);
			    int dy = (((int)((m_dy-m_y) * m_boundsOverreachFactor)) >> 1) - ((m_dy-m_y)>>1);
			    if ((x >= m_x-dx) && (x <= m_dx+dx) && (y >=m_y-dy) && (y <= m_dy+dy)) {
				    return true;
				} else {
				    return false;
				}
			}
		}

		/**
		 * onTick compares this ID with the WIDGET_ID constants.
		 */
		public int getID() {
			return m_widgetID;
		}

		public void drawImage(Canvas g, Drawable img, int x, int y) {
			drawImage(g, img, x, y, false);
		}
		
		/**
		 * With rightJust true, x is the image's right edge rather than its left.
		 */
		public void drawImage(Canvas g, Drawable img, int x, int y, boolean rightJust) {
			if (rightJust) {
		    	x -= (img.getIntrinsicWidth()-1);
			}
			img.setBounds(x, y, (x + img.getIntrinsicWidth()-1), (y + img.getIntrinsicHeight()-1));
			img.draw(g);
		}

        /**
         * x and y are the top-left of the unscaled image and the scaling grows about its centre; a
         * 48 px image at scale 1.25 gives dx = 30 - 24 = 6 extra pixels per side.
         */
        public void drawImageScaled(Canvas g, Drawable img, int x, int y, float scale) {
		int iw = img.getIntrinsicWidth(); int ih = img.getIntrinsicHeight();
		int dx = (((int)(iw * scale)) >> 1) - (iw>>1);
		int dy = (((int)(ih * scale)) >> 1) - (ih>>1);
			img.setBounds(x-dx, y-dy, (x + iw-1)+dx, (y + ih-1)+dy);
			img.draw(g);
		}

		public abstract void draw(Canvas g);
		
		public abstract void tick(int elapsedMS);
	};
	
	/**
	 * A clickable button whose height always comes from the button image and whose label is
	 * wrapped to its width.
	 */
	public static class GluButton extends GluWidget
	{
        /**
         * Mirrors the inclusive bounds for GluUtil.paintButton.
         */
        public Rect                      m_rectBounds  = new Rect();
		public String                    m_label;
		public Vector<String>            m_wrappedLabel;
		public Paint                     m_paint;

		/**
		 * Both constructors read the static instance, so init must have run first.
		 */
		public GluButton(String label) {
			super(instance, WIDGET_ID_GENERIC);
			m_label = label;
			m_paint = instance.m_buttonPaint;
		}

		public GluButton(String label, int widgetID) {
			super(instance, widgetID);
			m_label = label;
			m_paint = instance.m_buttonPaint;
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			// Ignores the height argument, which is why the layouts pass 0; the label is wrapped
			// to the width requested.
			super.setBounds(x, y, w, GluUtil.getDrawable(R.drawable.buttonl).getIntrinsicHeight());
			m_rectBounds.left   = m_x;
			m_rectBounds.top    = m_y;
			m_rectBounds.right  = m_dx;
			m_rectBounds.bottom = m_dy;
			m_wrappedLabel      = GluUtil.wrapText(m_label, w, m_paint);
		}

		@Override
		public void tick(int elapsedMS) {
			// do nothing
		}

		@Override
		public void draw(Canvas g) {
			// A pressed button is painted with the selected filter until the pointer is released.
			GluUtil.paintButton(g, m_rectBounds, (pointerActive ? GluUtil.CF_BUTTON_SELECTED : GluUtil.CF_BUTTON_DEFAULT), m_wrappedLabel, m_paint);
		}
	};

	/**
	 * Scrolling one-line text that pauses between passes; it is shown only when
	 * adjustTextLayoutForAd adds it.
	 */
	public static class GluMarquee extends GluWidget
	{
    	/**
    	 * Speeds and gaps are given in base units and scaled through GluUtil.factorRelativeToG1 in
    	 * the constructor.
    	 */
    	public final int g1_PIXELS_PER_SECOND  = 30;
    	public final int g1_PIXELS_BETWEEN_REPEAT = 100;
		public int                PIXELS_PER_SECOND = 0;
		public int              PIXELS_BETWEEN_REPEAT = 0;

		/**
		 * Pause in milliseconds before each scroll pass begins.
		 */
		public static final int REPEAT_DELAY = 1000;
		public int m_delayTimer = REPEAT_DELAY;
		public int m_offset = 0;
		public  int m_cycleTimeElapsed = 0;
		public  String  m_text;
		public  int     m_textWidth;
		public  Paint   m_paint;
		public  Paint   m_paintNonMarquee;
		
		public GluMarquee(String text) { 
			super(instance, WIDGET_ID_GENERIC); 
			
			setPixelsPerSecond(g1_PIXELS_PER_SECOND);
			setPixelsBetweenRepeat(g1_PIXELS_BETWEEN_REPEAT);
			
			m_paint           = instance.m_marqueePaint;
			m_paintNonMarquee = instance.m_textAreaPaint;
			setText(text);
		}
		
		public void setText(String text) {
			m_text      = text;
			m_textWidth = (int)GluUtil.getStringWidth(text, m_paint);
		}
		
		public void setPixelsPerSecond(int g1_pps) {
			PIXELS_PER_SECOND = GluUtil.factorRelativeToG1(g1_pps);
		}

		public void setPixelsBetweenRepeat(int g1_pbr) {
			PIXELS_BETWEEN_REPEAT = GluUtil.factorRelativeToG1(g1_pbr);
		}

		/**
		 * After the pause, the offset follows the elapsed scroll time, and a pass ends once the
		 * text and its gap have moved past. For example, with 30 px/s, 200 px of text and a 100 px
		 * gap, the offset reaches 300 after about 10000 ms, then returns to 0 for another
		 * one-second pause; the offset uses the time before this tick, so the first frame after a
		 * pause shows 0.
		 */
		@Override
		public void tick(int elapsedMS) {
			m_delayTimer -= elapsedMS;
			if (m_delayTimer <= 0) {
				m_offset = (m_cycleTimeElapsed * PIXELS_PER_SECOND) / 1000;
				m_cycleTimeElapsed += elapsedMS;
				if (m_offset >= m_textWidth + PIXELS_BETWEEN_REPEAT) {
					m_offset = 0;
					m_delayTimer = REPEAT_DELAY;
					m_cycleTimeElapsed = 0;
				}
			}
		}	

		@Override
		public void draw(Canvas g) {
			// Scrolls only when the text is wider than the box; a second copy follows the first by
			// PIXELS_BETWEEN_REPEAT so the gap travels in smoothly.
			boolean marquee = (m_textWidth > (m_dx-m_x));
			if (marquee) {
				float size = m_paint.getTextSize();
				// clip to the marquee's horizontal area
				g.save();
				// The clip limits drawing to the marquee's columns while it is scrolled, and
				// save/restore scopes it to this draw.
				g.clipRect(m_x, 0, m_dx, GluUtil.getScreenHeight());
				g.drawText(m_text, m_x-m_offset, (m_y + (size/2)), m_paint);
				g.drawText(m_text, (m_x-m_offset+m_textWidth+PIXELS_BETWEEN_REPEAT), (m_y + (size/2)), m_paint);
				g.restore();
			} else {
				float size = m_paintNonMarquee.getTextSize();
				// Text that fits is centred at half the box width from x 0; the marquee from
				// adjustTextLayoutForAd starts at x 0.
				g.drawText(m_text, ((m_dx - m_x) / 2), (m_y + (size/2)), m_paintNonMarquee);
			}
		}
	}
	
	/**
	 * Static multi-line text centred horizontally; its lines are wrapped whenever the bounds or
	 * the text change.
	 */
	public static class GluTextArea extends GluWidget
	{
		public String         m_text;
		public Vector<String> m_wrappedText;
		public Paint          m_paint;

		public GluTextArea(String text) {
			super(instance, WIDGET_ID_GENERIC);
			m_text  = text;
			m_paint = instance.m_textAreaPaint;
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, y, w, h);
			// Wraps the text to the width requested, so bounds must be set before the first draw.
			m_wrappedText = GluUtil.wrapText(m_text, w, m_paint);
		}

		/**
		 * Re-wraps to the current bounds, which lets the download states update progress without a
		 * new layout.
		 */
		public void setText(String s) {
			m_text = s;
			m_wrappedText = GluUtil.wrapText(m_text, m_dx-m_x, m_paint);
		}

		@Override
		public void tick(int elapsedMS) {
			// no text effects - static text
		}
	
		/**
		 * The first line's baseline is half a font below the vertical middle and later lines go
		 * downward, so the block hangs below the centre. For example, bounds 49 to 335 give y =
		 * 192, and a 24 px font puts the lines at 204, 228 and so on.
		 */
		@Override
		public void draw(Canvas g) {
		    float fontSz = m_paint.getTextSize();

			int lines = m_wrappedText.size();
			float y = m_y + ((m_dy-m_y)/2);
			for(int i=0; i < lines; ++i) {
				g.drawText(m_wrappedText.elementAt(i), (m_x + ((m_dx-m_x)/2)), (i * fontSz) + y + (fontSz/2), m_paint);
			}
		}
	};

	/**
	 * Pulsing help icon; tapping it makes onTick open a modal with its title and text, and its hit
	 * area is doubled by m_boundsOverreachFactor.
	 */
	public static class GluTooltip extends GluWidget
	{
		private static final int FULL_TOOLTIP_PULSATE_TIME = 1000;
		public  int m_elapsedTime = 0;
		public  float   m_scaleFactor = 1.0f;
		public  String  m_popupTitle  = GluUtil.getString(R.string.IDS_TOOLTIP_TITLE);
		public  String  m_popupText;
		
		public GluTooltip(String text) { 
			super(instance, WIDGET_ID_TOOLTIP);
			m_popupText = text;
			m_boundsOverreachFactor = 2.0f;
		}

		public String getTitle() {
			return m_popupTitle;
		}
		
		public String getText() {
			return m_popupText;
		}

		/**
		 * Repeats a 1000 ms cycle: the first half swells to 1.125 at 250 ms and back to 1, the
		 * second half shrinks to 0.875 at 750 ms and back. For example, 100 ms gives 1.05, and 800
		 * ms gives et 300, folded to 200, so 0.9.
		 */
		@Override
		public void tick(int elapsedMS) {
		    m_elapsedTime += elapsedMS;
			m_elapsedTime %= FULL_TOOLTIP_PULSATE_TIME;
		    int et = m_elapsedTime;
			if (et < FULL_TOOLTIP_PULSATE_TIME>>1) {
				// growing
				if (et > FULL_TOOLTIP_PULSATE_TIME>>2) et = (FULL_TOOLTIP_PULSATE_TIME>>1) - et;
				m_scaleFactor = 1.0f + ((float)et/(float)(FULL_TOOLTIP_PULSATE_TIME<<1));
			} else {
				// shrinking
				et -= FULL_TOOLTIP_PULSATE_TIME>>1;
				if (et > FULL_TOOLTIP_PULSATE_TIME>>2) et = (FULL_TOOLTIP_PULSATE_TIME>>1) - et;
				m_scaleFactor = 1.0f - ((float)et/(float)(FULL_TOOLTIP_PULSATE_TIME<<1));
			}
		}	

		/**
		 * The filter is set only for this draw and cleared after, so the shared m_tooltipImg
		 * carries no filter outside it.
		 */
		@Override
		public void draw(Canvas g) {
            Drawable img = instance.m_tooltipImg;
            LightingColorFilter cf = instance.m_tooltipColorFilter;
            img.setColorFilter(cf);
            drawImageScaled(g, img, m_x, m_y, m_scaleFactor);
            img.setColorFilter(null);
		}
	}
	
	/**
	 * Top bar with the app name over a tiled image; newState keeps it at index 0, and getUsableY
	 * reads its bottom edge.
	 */
	public static class GluTitlebar extends GluWidget
	{
		public String                    m_label;
		public Paint                     m_paint;

		public GluTitlebar(String label) {
			super(instance, WIDGET_ID_GENERIC);
			m_label = label;
			m_paint = instance.m_titlebarPaint;
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			// The height always comes from the titlebar image.
			super.setBounds(x, y, w, instance.m_titlebarImg.getIntrinsicHeight());
		}

		@Override
		public void tick(int elapsedMS) {
			// do nothing
		}

		@Override
		public void draw(Canvas g) {
			Drawable titlebar = instance.m_titlebarImg;
			int iw        = titlebar.getIntrinsicWidth()-1;
			// Steps by the image width minus one because drawImage sets bounds from x to x + width
			// - 1, so each tile begins at the previous tile's right bound.
			for(int x=m_x; x < m_dx; x+=iw) {
				drawImage(g, titlebar, x, m_y);
			}
			float size =  m_paint.getTextSize();
			// The label sits 10 px from the left edge with its baseline half a font below the
			// bar's middle.
			g.drawText(m_label, (m_x+10), (m_y + ((m_dy - m_y)/2) + (size/2)), m_paint);
		}
	};

	/**
	 * Drawing also drives the logic: each frame ticks once with the time since the last frame,
	 * then paints. In portrait the muted logo fills the width at its own aspect ratio, so a
	 * 300x200 logo on a 480x800 screen is 480x320 at y 240; in landscape it is 60 px shorter than
	 * the screen and centred.
	 */
	@Override
	public void onDraw(Canvas g) {
		long curTime = System.currentTimeMillis();
		int elapseMS = (int)(curTime - this.m_lastTickTime);
		onTick(elapseMS);
		m_lastTickTime = curTime;

		if (m_screenHeight > m_screenWidth) {
			// width defined
			int w = m_screenWidth;
			int h = (m_mutedLogoImg.getIntrinsicHeight() * w) / m_mutedLogoImg.getIntrinsicWidth();
			int y = (m_screenHeight - h) >> 1;
			m_mutedLogoImg.setBounds(0, y, w, y +h);
		} else {
			// height of the logo should be defined - leave some room
			int h = m_screenHeight - 60;
			int w = (m_mutedLogoImg.getIntrinsicWidth() * h) / m_mutedLogoImg.getIntrinsicHeight();
			int x = (m_screenWidth  - w) >> 1;
			int y = (m_screenHeight - h) >> 1;
			m_mutedLogoImg.setBounds(x, y, x+w, y+h);
		}
		m_mutedLogoImg.draw(g);
		
		// Widgets paint in list order, so later ones such as the tooltip appear on top.
		for(int i=0; i < m_widgets.size(); ++i) {
			GluWidget widget = m_widgets.elementAt(i);
			widget.draw(g);
		}
	
		// The redraw delay also sets the tick rate: 250 ms while optional files download, 100 ms
		// while the manager's download thread exists, and 10 ms otherwise.
		if (m_state == ST_DOWNLOADING_OPTIONAL) {
			postInvalidateDelayed(250);
		} else {
		    if ((GluDownloadResMgr.instance.m_downloadThread != null)) {
			   postInvalidateDelayed(100);
			} else {
		       postInvalidateDelayed(10);
			}
		}
	}
	
	/**
	 * Touch-down latches the view and presses every widget under the finger; touch-up releases
	 * those under it, which may report a click, and clears the press on all others. Returning true
	 * keeps the rest of the gesture coming to this view.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int)event.getX();
		int y = (int)event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				m_pointerLatched = true;
				
				for(int i=0; i < m_widgets.size(); ++i) {
					if (m_widgets.elementAt(i).containsCoords(x, y)) {
						m_widgets.elementAt(i).pointerPressed(x, y);
					}
				}
			}
			break;

			case MotionEvent.ACTION_UP:
			{
				for(int i=0; i < m_widgets.size(); ++i) {
					if (m_widgets.elementAt(i).containsCoords(x, y)) {
						m_widgets.elementAt(i).pointerReleased(x, y);
					} else {
					    m_widgets.elementAt(i).pointerReleasedElsewhere();
				    }
				}
			}
			break;
		}
		
		return true;
	}

	/**
	 * Returns true for every key, so no key press goes on to other handlers.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		Debug.log("ResFileDownloadView.onKeyDown("+keyCode+")");
		return true;
	}

	/**
	 * Back is acted on when the key is released, through m_backPressed on the next tick.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		Debug.log("ResFileDownloadView.onKeyUp("+keyCode+")");
		if (keyCode == KeyEvent.KEYCODE_BACK) m_backPressed = true;
		return true;
	}
	
	/**
	 * Milliseconds between ad refreshes in the download states.
	 */
	public static final int AD_ROTATE_TIMER_MS = 15000;
	/**
	 * Milliseconds ST_PREPARING waits, counting only unpaused ticks, before it goes to the check.
	 */
	public static final int PREPARING_TIMER = 10000;

}
