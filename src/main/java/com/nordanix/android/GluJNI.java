/*
 * Declares the native entry points that the Java side calls into the game's native library, along
 * with the integer codes those calls and the callbacks in GluJNICallback pass back and forth. Most
 * members are bare native declarations. The few Java methods fill in default arguments, or turn
 * Java strings and paths into byte arrays and pass each array's length with it, before calling
 * their native counterpart. Text crosses the boundary only as byte arrays and flags only as ints.
 * Every member is static, so no per-object state exists.
 */
package com.nordanix.android;

import java.io.FileDescriptor;

/**
 * Interface to the J and the C.
 * 
 */
public class GluJNI
{
	/** List of all system event codes */
	public static final int SYSTEM_EVENT_SUSPEND = 1;
	public static final int SYSTEM_EVENT_RESUME = 2;
	public static final int SYSTEM_EVENT_DESTROY = 3;
	public static final int SYSTEM_EVENT_GL_TEXTURES_LOST = 4;
	public static final int SYSTEM_EVENT_IAP_RESUME = 5;
	public static final int SYSTEM_EVENT_DIMENSIONS_CHANGED = 6;
	public static final int SYSTEM_EVENT_CHECKSUM = 7;
	public static final int SYSTEM_EVENT_INGAME_PAUSE = 8;
	public static final int SYSTEM_EVENT_SHOW_TOUCH_CONTROLS = 9;

	/** List of all Tapjoy event codes */
	public static final int TAPJOY_EVENT_CONSUME_CRYSTAL_PACK = 1;
	public static final int TAPJOY_EVENT_CONSUME_BONUS_BAG = 2;
	public static final int TAPJOY_EVENT_CONSUME_SHINY_CHEST = 3;

	/**
	 * Each value repeats the digits in its format's name, so RGB565 is 565.
	 */
	public static final int COLOR_RGB444 = 444;
	public static final int COLOR_RGB565 = 565;
	public static final int COLOR_RGB888 = 888;

	/** System events sent from the native side, handled in GluJNICallback.systemEvent() */
	public static final int NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED = 1;
	public static final int NATIVE_SYSTEM_EVENT_QUEUE_DESTROY = 2;
	public static final int NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK = 3;
	public static final int NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK = 4;
	public static final int NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME = 5;
	public static final int NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD = 6;
	public static final int NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD = 7;
	public static final int NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE = 8;
	public static final int NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT = 9; // pops up a exit confirmation dialog

	/**
	 * Sends a SYSTEM_EVENT code to the native side with iParam 0 and a null string. The
	 * NATIVE_SYSTEM_EVENT codes reuse the same values 1 to 9 for the opposite direction, handled
	 * by GluJNICallback.systemEvent, so the two sets must not be swapped.
	 */
	public static int systemEvent(int event)
	{
		return systemEvent(event, 0, null);
	}

	/**
	 * Gets called once we start the native side of GL logic.
	 */
	public native static int initNativeLibrary(int screenWidth, int screenHeight,
											   int maxAllocatedMemory, byte[] locale, byte[] language, byte[] deviceID,
											   byte[] versionMajor, byte[] versionMinor, byte[] versionMicro, byte[] platformVersion, byte[] timezone, 
											   byte[] deviceModel, byte[] hardware, byte[] country);

	public native static int tapjoyConsumeEvent(int event, int iParam, byte[] paramString);

	/**
	 * Sends one of the TAPJOY_EVENT codes with iParam 0 and a null string.
	 */
	public static int tapjoyConsumeEvent(int event)
	{
		return tapjoyConsumeEvent(event, 0, null);
	}

	public static native int initJNILink(byte[] libraryPath, int length, int language);

	/**
	 * libraryPath must not be null, because its length is read here; the language argument is always
	 * sent as 0.
	 */
	public static int initJNILinkJ(byte[] libraryPath)
	{
		return initJNILink(libraryPath, libraryPath.length, 0);
	}

	public static native int systemEvent(int event, int iParam, byte[] paramString);
	
	public native static void initGLAttributes(int colorDepth, int screenHeight, int redBits, int depthSize, int stencilSize);
	
	public native static void initResPaths(byte[] internalAppSDCardPath, int pathLength, byte[] storePath, int storeLen);

	public native static int initResFile(FileDescriptor fd, byte[] path, int offset, int length);

	public native static long nativeChecksum(byte[] filename, int filepathLen, int filesizeBitNumber, int blockSizeBitNumber, int nextBlockSizeBitNumber);

	public static long nativeChecksumJ(String filename, int filesizeBitNumber, int blockSizeBitNumber, int nextBlockSizeBitNumber)
	{
		// The native side receives the converted array's length as filepathLen, not the string's
		// char count. A null filename throws NullPointerException at toCharArray.
		final byte[] filenameBA = GluUtil.charArrayToByteArray(filename.toCharArray());

		return nativeChecksum(filenameBA, filenameBA.length, filesizeBitNumber, blockSizeBitNumber, nextBlockSizeBitNumber);
	}

	/**
	 * Builds the external data path and the local save path, hands both to initResPaths, and
	 * always returns 0. ResFileDownloadView.instance must already exist, because its
	 * alternate-path flag is read before anything is sent.
	 */
	public static int initResFileJ()
	{
		GameLet game = GameLet.instance;
		String externalDataPath = "/sdcard/glu/toyshop";
		if (ResFileDownloadView.instance.m_usesAltSDCardPath)
		{
			// Devices with the alternate card path use /sdcard/sd rather than /sdcard
			// This assumes appends on /sdcard/ on the app path
			externalDataPath = GluUtil.replaceAllNotRegex(externalDataPath, "/sdcard/", "/sdcard/sd/");
		}
		final byte[] externalDataPathBA = GluUtil.stringToByteArray(externalDataPath);

		// The save directory goes through GluUtil.filePathNoEnder before conversion. Each array is
		// then passed with its own length, matching the path/length pairs in initResPaths's
		// signature.
		final byte[] storePathBA = GluUtil.stringToByteArray(GluUtil.filePathNoEnder(GluUtil.getLocalSaveDirectory()));

		initResPaths(externalDataPathBA, externalDataPathBA.length, storePathBA, storePathBA.length);
		return 0;
	}
	
	public native static void requestAudioData();

	public static native void updateTime(int timeInMS);

	public native static void tickAndDraw(int fullTicks, int fullTime);

	public static native void keyPressed(int keyCode);

	public static native void keyReleased(int keyCode);

	public static native void pointerDragged(int x, int y, int pointerId);

	public static native void pointerPressed(int x, int y, int pointerId);

	public static native void pointerReleased(int x, int y, int pointerId);

	public static native void reportAccelerometerPosition(int x, int y, int z);

	public static native void gnsCallbackEvent(int callbackId, int iParam, byte[] paramString);

	public static native void setJavaGeneratedConstants(int deviceType, int osVersion, int lowEndBuild, int supportsAtitcCompression,
														int keyboardSupported, int accelerometerSupported, int gyroscopeSupported,
														int multiTouchSupported, int keyboardType);

	public static native void javaToNativeFacebook(int event, int iParam, byte[] paramString);

	public static native void setAdDimensions(int rawWidth, int rawHeight, int scaledWidth, int scaledHeight, int smallYAdOffset, int largeYAdOffset);

	public static native void setFBAppIDs(byte[] appId, byte[] secret, byte[] namespace);
}
