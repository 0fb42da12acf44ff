package com.nordanix.android;

import android.content.Intent;

/**
 * java callbacks invoked from the C
 * 
 */
public class GluJNICallback
{
	public static void initAudioPlayback(int byteAudioLength, int channel, int frequency)
	{
		Debug.log("java initAudioPlayback()");
		// Native code may call this before the sound instance exists; the call is logged and
		// dropped instead of throwing.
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
		if(DeviceSound.instance == null)
		{
			Debug.log("vibrationEvent() called with DeviceSound instance null.");
		}
		else
		{
			// The native side sends play as an int; any value other than 0 means true.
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
			Debug.log("javaSoundEvent() called with DeviceSound instance null.");
		}
		else if (event == 6)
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
		else if (event == 1)
		{
			DeviceSound.instance.pause();
		}
		else if (event == 2)
		{
			DeviceSound.instance.resume();
		}
		else if (event == 3)
		{
			DeviceSound.instance.stop();			
		} 
		else if (event == 4)
		{
			// check if OEM audio is playing
			if(DeviceSound.isOEMAudioPlaying())
			{
				// turn on flag
				DeviceSound.instance.m_soundForcedByUser = true;
			}
		}
		else if (event == 5)
		{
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

	public static void iapRequest(byte[] id, byte[] key, byte[] url, byte[] secondaryMessage)
	{
		// The item waits in m_iapItem until the UI thread builds and shows the dialog.
		GameLet.instance.m_iapItem = new String[] { GluUtil.nativeBAToString(url), GluUtil.nativeBAToString(id),
				GluUtil.nativeBAToString(key), GluUtil.nativeBAToString(secondaryMessage) };
		GameLet.instance.openIAPDialog();
	}

	public static void platformRequest(byte[] url)
	{
		// Builds the URL from the bytes with the platform default charset.
		GameLet.instance.platformRequest(new String(url), false);
	}

	public static void adEvent(int state)
	{
		// The ad state becomes the what field of an empty Message, so the handler switches on it
		// directly.
		GameLet.instance.m_adStateFromGameHandler.sendEmptyMessage(state);
	}
	
	/**
	 * Returns the play result for event 1 and the active state for event 5. Every other code,
	 * known or unknown, returns 1.
	 */
	public static int movieEvent(int event, byte[] test)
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
		if(DeviceSound.instance == null)
		{
			Debug.log("getAudioDataArray(" + requestedFill + ") called with DeviceSound instance null.");
		}
		else
		{
			return DeviceSound.instance.getAudioDataArray(requestedFill);
		}
		// The native caller gets null when there is no sound instance.
		return null;
	}
	
	public static void facebookEvent(int event, byte[] param)
	{
		// Events 1 to 5 match the handler messages HANDLER_MESSAGE_FACEBOOK_LOGIN to _SENDINVITE;
		// the parameter waits in m_facebookParam until the UI thread handles the message.
		if (event >= GluFBConnect.FACEBOOK_EVENT_LOGIN && event <= GluFBConnect.FACEBOOK_EVENT_SENDINVITE)
		{
			GameLet.instance.m_facebookParam = (param == null ? null : GluUtil.nativeBAToString(param));
			GameLet.instance.m_viewManipulationHandler.sendEmptyMessage(GameLet.HANDLER_MESSAGE_FACEBOOK_LOGIN + event - GluFBConnect.FACEBOOK_EVENT_LOGIN);
		}
	}	

	/** Pass the event data to be processed by native side */
	public static int gnsEvent(int event, int param1, byte[] param2, char[] param3)
	{
		// this means we have gotten a gns message BEFORE opening
		//	the gns dialog -- thus we have to just wait for the open as normal
		if (GlobalNavActivity.instance == null)
		{
			// since calling create on the instance of the dialog has to be on the UIThread
			GlobalNavActivity.queueEvent(event, param1, param2, param3);
			
			// Widget-creating events made while queued report sm_widgetCount-1 as their index.
			// This is read after queueEvent has already run.
			if (event != 1)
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
		else if (event == 1)
		{
			GlobalNavActivity.instance.openGNSDialog();
		} 
		else if (event == 2)
		{
			GlobalNavActivity.instance.closeGNSDialog();
		} 
		else if (event == 3)
		{
			// The fourth flag is always cleared before conversion, so param2 must hold at least 4
			// bytes.
			param2[3] = 0;
			GlobalNav.instance.setValidTabs(GluUtil.byteArrayToBooleanArray(param2));
		} 
		else if (event == 4)
		{
			// Tab index 3 is shown as tab 0.
			if (param1 == 3)
			{
				param1 = 0;
			}
			GlobalNav.instance.setTab(param1);
		} 
		else if (event == 5)
		{
			GlobalNav.instance.setAboutText(new String(param3));
		} 
		else if (event == 6)
		{
			GlobalNav.instance.setAppID(new String(param2));
		} 
		else if (event == 7)
		{
			// not currently used
		}
		else if (event == 8)
		{
			return (GlobalNav.instance.isShowing() ? 1 : 0);
		}
		else if (event == 9)
		{
			// Events 9 to 12 return the index of the new widget; events 13 to 15 take that index
			// in param1.
			return GNSWidgetCollection.instance.createSelectorWidget(new String(param3));
		}
		else if (event == 10)
		{
			return GNSWidgetCollection.instance.createSliderWidget(new String(param3), param1);
		}
		else if (event == 11)
		{
			return GNSWidgetCollection.instance
					.createButtonWidget(new String(param3));
		}
		else if (event == 12)
		{
			return GNSWidgetCollection.instance
					.createSwitchWidget(new String(param3), (param1 == 1) ? true : false);
		}
		else if(event == 13)
		{
			GNSWidgetCollection.instance.addSelectorOption(param1, new String(param3));
		}
		else if(event == 14)
		{
			GNSWidgetCollection.instance.setSelectorDefaultOption(param1);
		}
		else if(event == 15)
		{
			GNSWidgetCollection.instance.doButtonAddText(param1, new String(param3));
		}
		
		return 0;
	}
	
	/** See if OEM audio is playing  */
	/** returns boolean -- 1 for true 0 for false */
	public static int oemAudioIsPlaying()
	{
		return (DeviceSound.isOEMAudioPlaying() ? 1 : 0);
	}

	public static int mp3Event(int event, int param, byte[] str)
	{
		if(event == 1)
		{
			DeviceSound.instance.playMP3(GluUtil.nativeBAToString(str), (param != 0 ? true : false));
		}
		else if(event == 2)
		{
			DeviceSound.instance.pauseMP3();
		}
		else if(event == 3)
		{
			DeviceSound.instance.resumeMP3();
		}
		else if(event == 4)
		{
			DeviceSound.instance.seekToMP3(param);
		}
		else if(event == 5)
		{
			DeviceSound.instance.stopAndDestroyMP3();
		}
		else if(event == 6)
		{
			DeviceSound.instance.disableMP3();
		}
		else if(event == 7)
		{
			DeviceSound.instance.enableMP3();
		}
		else if(event == 8)
		{
			DeviceSound.instance.volumeUpMP3(param);
		}
		else if(event == 9)
		{
			DeviceSound.instance.volumeDownMP3(param);
		}
		else if(event == 10)
		{
			DeviceSound.instance.volumeMinMP3(param);
		}
		else if(event == 11)
		{
			DeviceSound.instance.volumeMaxMP3(param);
		}
		else if(event == 12)
		{
			GluDownloadResMgr.instance.promptDeleteMediaDialog();
		}
		else if(event == 13)
		{
			GluDownloadResMgr.instance.promptEnableMediaDialog();
		}
		else if(event == 14)
		{
			return (GluDownloadResMgr.instance.areAnyFilesDeclined() ? 1 : 0);
		}
				
		return 0;
	}
	
	/**
	 * Returns 0 for every event except IS_RESOURCE_FILE, which returns 1 or 0.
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
			GluUtil.showKeyboard(iParam == 1);
		}
		else if (event == GluJNI.NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD)
		{
			GluUtil.hideKeyboard();
		}
		else if(event == GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE)
		{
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
		// With push disabled, every event returns null.
		if(GameLet.PUSH_ENABLED)
		{
			if(event == 1)
			{
				String pushOptionStr = GluUtil.getString(R.string.IDS_PUSH_MENU_OPTION);
				// Event 1 returns the menu option text as bytes, skipping the result encoding
				// below.
				return GluUtil.charArrayToByteArray(pushOptionStr.toCharArray(), true);
			}
			else if(event == 2)
			{
				result = GluPush.instance.wasPushRefused();
			}
			else if(event == 3)
			{
				GameLet.instance.handlerRequestAirmail();
			}
			else if(event == 4)
			{
				result = GluPush.instance.isPushPending();
			}
			else if(event == 5)
			{
				return GluPush.instance.getCurrentAlert();
			}
			else if(event == 6)
			{
				return GluPush.instance.getCurrentPayload();
			}
			else if(event == 7)
			{
				GluPush.instance.consumeEvent();
			}
		}
		
		// a zero result is reported as null
		return (result == 0 ? null : new byte[]{(byte) result});
	}
	
	public static int tapjoyEvent(int event, int iParam, byte[] paramString, char[] paramCArray)
	{
		// Event 5 (tick) is the only event let through before Tapjoy is initialized. Event 14
		// therefore answers 0 from here until initialization.
		if(!GluTapjoy.instance.isInit() && event != 5)
		{
			return 0;
		}
		
		if(event == -1)
		{
			GluTapjoy.instance.debugGivePoints(iParam);
		}
		else if(event == 1)
		{
			GameLet.instance.handlerDisplayTapjoyInterface();
		}
		else if(event == 2)
		{
			GluTapjoy.instance.closeInterface();
		}
		else if(event == 3)
		{
			return GluTapjoy.instance.getTJPoints();
		}
		else if(event == 4)
		{
			return (GluTapjoy.instance.consumeTJPoints(iParam) ? 1 : 0);
		}
		else if(event == 5)
		{
			GluTapjoy.instance.tick(iParam);
		}
		else if(event == 6)
		{
			return (GluTapjoy.instance.canDisplayInterface() ? 1 : 0);
		}
		else if(event == 7)
		{
			return (GluTapjoy.instance.isInterfaceOpen() ? 1 : 0);
		}
		else if(event == 8)
		{
			return GluTapjoy.instance.getLastConsumed();
		}
		else if(event == 9)
		{
			GluTapjoy.instance.handleResume((iParam == 0 ? false : true));
		}
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == 10)
		{
			GameLet.instance.handlerShowTapjoyIAPInterface();
		}
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == 11)
		{
			return GluTapjoy.instance.getRemainingItemCount(new String(paramCArray));
		}	
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == 12)
		{
			return (GluTapjoy.instance.consumeVirtualGood(new String(paramCArray), iParam) ? 1 : 0);
		}
		else if(GluTapjoy.ARE_VIRTUAL_GOODS_ENABLED && event == 13)
		{
			return (GluTapjoy.instance.areAllItemsClaimed() ? 1 : 0);
		}
		else if(event == 14)
		{
			return (GluTapjoy.instance.isInit() ? 1 : 0);
		}
		
		return 0;
	}
}
