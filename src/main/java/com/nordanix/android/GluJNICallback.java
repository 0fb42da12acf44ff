/*
 * Receives calls from the native library and routes each one, by an int event code, to the Java
 * singletons that own sound, movies, navigation widgets, push, GluTapjoy and the main GameLet
 * activity. Results go back as ints, with booleans encoded as 1 or 0, or as byte arrays where text
 * is needed. Text arrives as byte or char arrays and is decoded here before forwarding. Work that
 * must run on the UI thread is deferred: parameters are stored in GameLet fields, then a handler
 * message is posted. The field must therefore be written before the message is sent.
 */
package com.nordanix.android;

import android.content.Intent;

/**
 * java callbacks invoked from the C
 * 
 */
public class GluJNICallback
{
	/**
	 * If DeviceSound has no instance yet, the call only logs, and the native side gets no sign
	 * that playback was not set up.
	 */
	public static void initAudioPlayback(int byteAudioLength, int channel, int frequency)
	{
		Debug.log("java initAudioPlayback()");
		if(DeviceSound.instance == null)
		{
			Debug.log("initAudioPlayback() called with DeviceSound instance null.");
		}
		else
		{
			DeviceSound.instance.initAudioPlayback(byteAudioLength, channel, frequency);
		}
	}
	
	/** The vibration call back */
	public static void vibrationEvent(int play, int elapse)
	{
		// The native int play becomes a boolean, where any nonzero value means true.
		if(DeviceSound.instance == null)
		{
			Debug.log("vibrationEvent() called with DeviceSound instance null.");
		}
		else
		{
			DeviceSound.instance.vibrationEvent(play != 0, elapse);
		}
	}
	
	/**
	 * java callback from C u note this mixes both music and soundfx
	 * 
	 */
	public static void soundEvent(int event, int param, byte[] ba)
	{		
		// music playback
		if(DeviceSound.instance == null)
		{
			// A null DeviceSound instance only logs; every branch after this assumes the instance
			// is set. Event codes that match no branch are silently ignored.
			Debug.log("javaSoundEvent() called with DeviceSound instance null.");
		}
		else if (event == DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA)
		{
			if (DeviceSound.instance == null)
			{
				Debug.log("writeAudioData() called with DeviceSound instance null.");
			}
			else
			{
				DeviceSound.instance.writeAudioData(ba, param);
			}
		}
		else if (event == DeviceSound.SOUND_EVENT_PAUSE)
		{
			DeviceSound.instance.pause();
		}
		else if (event == DeviceSound.SOUND_EVENT_RESUME)
		{
			DeviceSound.instance.resume();
		}
		else if (event == DeviceSound.SOUND_EVENT_DESTROY)
		{
			DeviceSound.instance.stop();			
		} 
		else if (event == DeviceSound.SOUND_EVENT_USER_TURNED_SOUND_ON)
		{
			// check if OEM audio is playing
			if(DeviceSound.isOEMAudioPlaying())
			{
				// turn on flag
				DeviceSound.instance.m_soundForcedByUser = true;
			}
		}
		else if (event == DeviceSound.SOUND_EVENT_SET_VOLUME)
		{
			// param is passed straight through as the volume value with no range check here.
			DeviceSound.instance.setVolume(param);
		}
	}

	public static void upgrade()
	{
		GameLet.instance.upgradeLaunch();
	}

	public static void moreGames()
	{
		GameLet.instance.moreGamesLaunch();
	}

	/**
	 * The array holds url at index 0, then id, key and secondaryMessage. This is not the argument
	 * order, so readers of m_iapItem must use these positions.
	 */
	public static void iapRequest(byte[] id, byte[] key, byte[] url, byte[] secondaryMessage)
	{
		// The item waits in m_iapItem until the UI thread builds and shows the dialog.
		GameLet.instance.m_iapItem = new String[] { GluUtil.nativeBAToString(url), GluUtil.nativeBAToString(id),
				GluUtil.nativeBAToString(key), GluUtil.nativeBAToString(secondaryMessage) };
		GameLet.instance.openIAPDialog();
	}

	public static void platformRequest(byte[] url)
	{
		// Decodes with the platform default charset through new String rather than
		// GluUtil.nativeBAToString as elsewhere, and always passes false as the second argument.
		GameLet.instance.platformRequest(new String(url), false);
	}

	public static void adEvent(int state)
	{
		// The state code becomes the message's what value, so it must be a code the
		// m_adStateFromGameHandler handler recognizes.
		GameLet.instance.m_adStateFromGameHandler.sendEmptyMessage(state);
	}
	
	/**
	 * Event 1 plays the fixed intro file and returns 1 on success or 0 on failure, and event 5
	 * reports whether a movie is active. Events 2 to 4 and any unknown code return 1.
	 * DeviceMovie.instance must exist for codes 1 to 5.
	 */
	public static int movieEvent(int event, byte[] paramString)
	{
		// push to movie player helper
		if(event == 1)
		{
			return (DeviceMovie.instance.play("/sdcard/glu/toyshop/Gman_intro.3gp") ? 1 : 0);			
		}
		else if(event == 2)
		{
			DeviceMovie.instance.pause();
		}
		else if(event == 3)
		{
			DeviceMovie.instance.resume();
		}
		else if(event == 4)
		{
			DeviceMovie.instance.destroy();
		}
		else if(event == 5)
		{
			return (DeviceMovie.instance.isActive() ? 1 : 0);
		}
		
		return 1;
	}
	
	/** The java callback from the native side */
	public static byte[] getAudioDataArray(int requestedFill)
	{	
		// Returns null when no DeviceSound instance exists, so the native caller must handle a
		// null array.
		if(DeviceSound.instance == null)
		{
			Debug.log("getAudioDataArray(" + requestedFill + ") called with DeviceSound instance null.");
		}
		else
		{
			return DeviceSound.instance.getAudioDataArray(requestedFill);
		}
		return null;
	}
	
	public static void facebookEvent(int event, byte[] param)
	{
		// Events 1 to 5 match the handler messages HANDLER_MESSAGE_FACEBOOK_LOGIN to _SENDINVITE;
		// the parameter waits in m_facebookParam until the UI thread handles the message.
		if (event >= GluFBConnect.FACEBOOK_EVENT_LOGIN && event <= GluFBConnect.FACEBOOK_EVENT_SENDINVITE)
		{
			GameLet.instance.m_facebookParam = (param == null ? null : GluUtil.nativeBAToString(param));
			// The message code is offset from the login message by the event's distance from
			// FACEBOOK_EVENT_LOGIN. For example, FACEBOOK_EVENT_LOGIN + 2 posts
			// HANDLER_MESSAGE_FACEBOOK_LOGIN + 2. This needs both sets of codes to be contiguous
			// and in the same order. Out-of-range events leave m_facebookParam untouched.
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGIN + event - GluFBConnect.FACEBOOK_EVENT_LOGIN);
		}
	}	

	/** Pass the event data to be processed by native side */
	public static int gnsEvent(int event, int iParam, byte[] paramBA, char[] paramCA)
	{
		// this means we have gotten a gns message BEFORE opening
		//	the gns dialog -- thus we have to just wait for the open as normal
		if (GlobalNavActivity.instance == null)
		{
			// since calling create on the instance of the dialog has to be on the UIThread
			GlobalNavActivity.queueEvent(event, iParam, paramBA, paramCA);
			
			// With no activity yet, every event is queued for later replay. A non-start event
			// returns sm_widgetCount - 1 as the widget index, so a count of 3 gives 2. The start
			// event instead launches GlobalNavActivity with request code 1 and falls through to
			// return 0.
			if (event != GlobalNav.GNS_EVENT_START)
			{
				// return the last widget index
				return GlobalNavActivity.sm_widgetCount-1;
			}
			else
			{
				final Intent gnsSplashIntent = new Intent(GameLet.instance, GlobalNavActivity.class);
				GameLet.instance.startActivityForResult(gnsSplashIntent, 1);
			}
		}
		else if (event == GlobalNav.GNS_EVENT_START)
		{
			GlobalNavActivity.instance.openGNSDialog();
		} 
		else if (event == GlobalNav.GNS_EVENT_STOP)
		{
			GlobalNavActivity.instance.closeGNSDialog();
		} 
		else if (event == GlobalNav.GNS_EVENT_SET_VALID_TABS)
		{
			// The fourth flag is always cleared before conversion, so paramBA must hold at least 4
			// bytes.
			paramBA[3] = 0;
			// Any bytes beyond the fourth are converted too; only the fourth is forced to false.
			GlobalNav.instance.setValidTabs(GluUtil.byteArrayToBooleanArray(paramBA));
		} 
		else if (event == GlobalNav.GNS_EVENT_SET_DEFAULT_TAB)
		{
			// Tab 3 is mapped to tab 0; every other value is passed unchanged.
			if (iParam == 3)
			{
				iParam = 0;
			}
			GlobalNav.instance.setTab(iParam);
		} 
		else if (event == GlobalNav.GNS_EVENT_SET_ABOUT_TEXT)
		{
			// paramCA must be non-null. The same holds for every branch below that builds a String
			// from paramCA or paramBA.
			GlobalNav.instance.setAboutText(new String(paramCA));
		} 
		else if (event == GlobalNav.GNS_EVENT_SET_APP_ID)
		{
			// The app ID bytes are decoded with the platform default charset.
			GlobalNav.instance.setAppID(new String(paramBA));
		} 
		else if (event == GlobalNav.GNS_EVENT_SET_LOCALE)
		{
			// not currently used
		}
		else if (event == GlobalNav.GNS_EVENT_IS_VISIBLE)
		{
			return (GlobalNav.instance.isShowing() ? 1 : 0);
		}
		else if (event == GlobalNav.GNS_EVENT_ADD_SELECTOR)
		{
			// Events 9 to 12 return the index of the new widget; events 13 to 15 take that index
			// in iParam.
			return GNSWidgetCollection.instance.createSelectorWidget(new String(paramCA));
		}
		else if (event == GlobalNav.GNS_EVENT_ADD_SLIDER)
		{
			return GNSWidgetCollection.instance.createSliderWidget(new String(paramCA), iParam);
		}
		else if (event == GlobalNav.GNS_EVENT_ADD_BUTTON)
		{
			return GNSWidgetCollection.instance
					.createButtonWidget(new String(paramCA));
		}
		else if (event == GlobalNav.GNS_EVENT_ADD_SWITCH)
		{
			// The switch starts on only when iParam is exactly 1; any other value, such as 2,
			// starts it off.
			return GNSWidgetCollection.instance
					.createSwitchWidget(new String(paramCA), (iParam == 1) ? true : false);
		}
		else if(event == GlobalNav.GNS_EVENT_SELECTOR_ADD_OPTION)
		{
			GNSWidgetCollection.instance.addSelectorOption(iParam, new String(paramCA));
		}
		else if(event == GlobalNav.GNS_EVENT_SELECTOR_SET_DEFAULT_OPTION)
		{
			GNSWidgetCollection.instance.setSelectorDefaultOption(iParam);
		}
		else if(event == GlobalNav.GNS_EVENT_BUTTON_ADD_TEXT)
		{
			GNSWidgetCollection.instance.doButtonAddText(iParam, new String(paramCA));
		}
		
		// Every branch that does not return above, including unknown events, reports 0.
		return 0;
	}
	
	/** See if OEM audio is playing  */
	/** returns boolean -- 1 for true 0 for false */
	public static int oemAudioIsPlaying()
	{
		return (DeviceSound.isOEMAudioPlaying() ? 1 : 0);
	}

	/**
	 * Unlike soundEvent, there is no null check, so DeviceSound.instance must be set before any
	 * MP3 event arrives or a NullPointerException is thrown. Of these events, only the
	 * media-declined query returns anything but 0.
	 */
	public static int mp3Event(int event, int param, byte[] str)
	{
		if(event == DeviceSound.MP3_EVENT_PLAY)
		{
			// A nonzero param becomes true for the second playMP3 argument.
			DeviceSound.instance.playMP3(GluUtil.nativeBAToString(str), (param != 0 ? true : false));
		}
		else if(event == DeviceSound.MP3_EVENT_PAUSE)
		{
			DeviceSound.instance.pauseMP3();
		}
		else if(event == DeviceSound.MP3_EVENT_RESUME)
		{
			DeviceSound.instance.resumeMP3();
		}
		else if(event == DeviceSound.MP3_EVENT_SEEK)
		{
			DeviceSound.instance.seekToMP3(param);
		}
		else if(event == DeviceSound.MP3_EVENT_STOP)
		{
			DeviceSound.instance.stopAndDestroyMP3();
		}
		else if(event == DeviceSound.MP3_EVENT_SOUND_DISABLED)
		{
			DeviceSound.instance.disableMP3();
		}
		else if(event == DeviceSound.MP3_EVENT_SOUND_ENABLED)
		{
			DeviceSound.instance.enableMP3();
		}
		else if(event == DeviceSound.MP3_EVENT_VOLUME_UP)
		{
			DeviceSound.instance.volumeUpMP3(param);
		}
		else if(event == DeviceSound.MP3_EVENT_VOLUME_DOWN)
		{
			DeviceSound.instance.volumeDownMP3(param);
		}
		else if(event == DeviceSound.MP3_EVENT_VOLUME_MUTE)
		{
			DeviceSound.instance.volumeMinMP3(param);
		}
		else if(event == DeviceSound.MP3_EVENT_VOLUME_MAX)
		{
			DeviceSound.instance.volumeMaxMP3(param);
		}
		else if(event == DeviceSound.MP3_EVENT_PROMPT_DELETE_MEDIA)
		{
			// The two media prompts and the declined query go to GluDownloadResMgr rather than
			// DeviceSound, so its instance must exist for those codes.
			GluDownloadResMgr.instance.promptDeleteMediaDialog();
		}
		else if(event == DeviceSound.MP3_EVENT_PROMPT_ENABLE_MEDIA)
		{
			GluDownloadResMgr.instance.promptEnableMediaDialog();
		}
		else if(event == DeviceSound.MP3_EVENT_IS_MEDIA_DECLINED)
		{
			return (GluDownloadResMgr.instance.areAnyFilesDeclined() ? 1 : 0);
		}
				
		return 0;
	}
	
	/**
	 * Handles the NATIVE_SYSTEM_EVENT codes from GluJNI. Only the resource-file query can return
	 * nonzero; every other code, known or not, returns 0.
	 */
	public static int systemEvent(int event, int iParam, byte[] paramString)
	{
		if (event == GluJNI.NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED)
		{
			GameLet.instance.onNativeDestroyed();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_QUEUE_DESTROY)
		{
			GameLet.instance.queueDestroy();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK)
		{
			// request the game to disable the wake lock
			GameLet.instance.gameDisabledWakeLock();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK)
		{
			// request the game to enable the wake lock
			GameLet.instance.gameEnabledWakeLock();
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME)
		{
			GameRenderer.instance.updateTime(iParam);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD)
		{
			// The keyboard flag is true only when iParam is exactly 1.
			GluUtil.showKeyboard(iParam == 1);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD)
		{
			GluUtil.hideKeyboard();
		}
		else if(event == GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE)
		{
			// paramString must be non-null; it is decoded with the platform default charset before
			// the lookup.
			return (GluUtil.isResourceFile(new String(paramString)) ? 1 : 0);
		}
		else if(event == GluJNI.NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT)
		{
			GluUtil.promptUserQuit();
		}
		
		return 0;
	}
	
	public static byte[] pushEvent(int event, int iParam, byte[] paramString)
	{
		int result = 0;
		// When PUSH_ENABLED is false, every event falls through to a null result.
		if(GameLet.PUSH_ENABLED)
		{
			if(event == GluPush.PUSH_EVENT_GET_MENU_ITEM_STRING)
			{
				String pushOptionStr = GluUtil.getString(R.string.IDS_PUSH_MENU_OPTION);
				return GluUtil.charArrayToByteArray(pushOptionStr.toCharArray(), true);
			}
			else if(event == GluPush.PUSH_EVENT_QUERY_PUSH_REFUSED)
			{
				result = GluPush.instance.wasPushRefused();
			}
			else if(event == GluPush.PUSH_EVENT_USER_REQUESTED_PUSH)
			{
				GameLet.instance.handlerRequestAirmail();
			}
			else if(event == GluPush.PUSH_EVENT_QUERY_PUSH_PENDING)
			{
				result = GluPush.instance.isPushPending();
			}
			else if(event == GluPush.PUSH_EVENT_GET_EVENT_STRING)
			{
				return GluPush.instance.getCurrentAlert();
			}
			else if(event == GluPush.PUSH_EVENT_GET_EXTRA_STRING)
			{
				return GluPush.instance.getCurrentPayload();
			}
			else if(event == GluPush.PUSH_EVENT_CONSUME_CURRENT_EVENT)
			{
				GluPush.instance.consumeEvent();
			}
		}
		
		// a zero result is reported as null
		return (result == 0 ? null : new byte[]{(byte) result});
	}
	
	public static int tapjoyEvent(int event, int iParam, byte[] paramString, char[] paramCArray)
	{
		// Until GluTapjoy reports it is initialised, only the tick event is processed. Everything
		// else returns 0, including the readiness query, which then agrees with its own answer.
		if(!GluTapjoy.instance.isInit() && event != GluTapjoy.TAPJOY_EVENT_TICK)
		{
			return 0;
		}
		
		if(event == GluTapjoy.TAPJOY_EVENT_DEBUG_GIVE_POINTS)
		{
			GluTapjoy.instance.debugGivePoints(iParam);
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_OPEN_INTERFACE)
		{
			GameLet.instance.handlerDisplayTapjoyInterface();
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_CLOSE_INTERFACE)
		{
			GluTapjoy.instance.closeInterface();
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_GET_TJ_POINTS)
		{
			return GluTapjoy.instance.getTJPoints();
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_CONSUME_TJ_POINTS)
		{
			return (GluTapjoy.instance.consumeTJPoints(iParam) ? 1 : 0);
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_TICK)
		{
			GluTapjoy.instance.tick(iParam);
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_CAN_DISPLAY_INTERFACE)
		{
			return (GluTapjoy.instance.canDisplayInterface() ? 1 : 0);
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_IS_INTERFACE_OPEN)
		{
			return (GluTapjoy.instance.isInterfaceOpen() ? 1 : 0);
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_GET_LAST_CONSUMED)
		{
			return GluTapjoy.instance.getLastConsumed();
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_HANDLE_RESUME)
		{
			// Any nonzero iParam becomes true.
			GluTapjoy.instance.handleResume((iParam == 0 ? false : true));
		}
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == GluTapjoy.TAPJOY_EVENT_SHOW_IAP_INTERFACE)
		{
			// The four virtual-goods events are handled only when ARE_VIRTUAL_GOODS_ENABLED is
			// set; otherwise they fall through to return 0.
			GameLet.instance.handlerShowTapjoyIAPInterface();
		}
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == GluTapjoy.TAPJOY_EVENT_GET_REMAINING_ITEM_COUNT)
		{
			// paramCArray must be non-null for this and the consume-good branch.
			return GluTapjoy.instance.getRemainingItemCount(new String(paramCArray));
		}	
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == GluTapjoy.TAPJOY_EVENT_CONSUME_VIRTUAL_GOOD)
		{
			return (GluTapjoy.instance.consumeVirtualGood(new String(paramCArray), iParam) ? 1 : 0);
		}
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == GluTapjoy.TAPJOY_EVENT_ARE_ALL_ITEMS_CLAIMED)
		{
			return (GluTapjoy.instance.areAllItemsClaimed() ? 1 : 0);
		}
		else if(event == GluTapjoy.TAPJOY_EVENT_IS_TAPJOY_READY)
		{
			return (GluTapjoy.instance.isInit() ? 1 : 0);
		}
		
		return 0;
	}
}
