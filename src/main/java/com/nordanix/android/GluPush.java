/*
 * Connects the AirMail push service to the game and saves push state to a small file. The saved
 * state is whether the user refused push, whether the refusal alert was shown, and the alert and
 * extra text of the last accepted notification. init() must run first: it reads the file, and
 * saves stay disabled until a read has been attempted. It then copies any tapped notification that
 * is waiting in the static fields into the saved state and attaches the receivers. Native code
 * reads and clears that state through the public query methods.
 */
package com.nordanix.android;

import android.content.Intent;

import com.urbanairship.push.APIDReceiver;
import com.urbanairship.push.AirMail;
import com.urbanairship.push.PushReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class GluPush implements APIDReceiver, PushReceiver
{
	//most of the push logic is in here


	public static Class sm_activityClass = null;
	/**
	 * Set by the constructor, so it holds the most recently constructed object.
	 */
	public static GluPush instance = null;

	/*CONSTS*/
	public static final int PUSH_EVENT_GET_MENU_ITEM_STRING		= 1;
	public static final int PUSH_EVENT_QUERY_PUSH_REFUSED		= 2;
	public static final int PUSH_EVENT_USER_REQUESTED_PUSH		= 3;
	public static final int PUSH_EVENT_QUERY_PUSH_PENDING		= 4;
	public static final int PUSH_EVENT_GET_EVENT_STRING			= 5;
	public static final int PUSH_EVENT_GET_EXTRA_STRING			= 6;
	public static final int PUSH_EVENT_CONSUME_CURRENT_EVENT	= 7;

	public static final String PUSH_DATA_FILENAME = "android_push_data.dat";

	/*END CONSTS*/

	/*DATA*/
	private static class GluPushData
	{
		public boolean m_pushRefused   				= false;
		public boolean m_pushRefusedModalDisplayed		= false;
		/**
		 * Kept zeroed and written out unchanged, holding 254 bytes between the two flags and the
		 * strings.
		 */
		public byte[] filler                     = new byte[254];	//reserved
		public String m_lastAcceptedEvent			= null;
		public String m_lastAcceptedExtra			= null;

		public GluPushData()
		{
			GluUtil.zero(filler);
		}


		/**
		 * Any exception, such as a short or missing file, leaves the fields partly read and goes
		 * to readSaveFile, which then writes the current values back.
		 */
		public void readPushData(FileInputStream fis) throws Exception
		{
			m_pushRefused					= GluUtil.readBoolean(fis);
			m_pushRefusedModalDisplayed	= GluUtil.readBoolean(fis);
			GluUtil.readByteArray(fis, filler);
			m_lastAcceptedEvent			= GluUtil.readString(fis);
			m_lastAcceptedExtra			= GluUtil.readString(fis);

			Debug.log("Done reading push data. refused=" + m_pushRefused +
									  "   modal=" + m_pushRefusedModalDisplayed +
									  "   event=" + GluUtil.safeString(m_lastAcceptedEvent) +
									  "   extra=" + GluUtil.safeString(m_lastAcceptedExtra));
		}


		public void writePushData(FileOutputStream fos) throws Exception
		{
			GluUtil.writeBoolean(fos,    m_pushRefused);
			GluUtil.writeBoolean(fos,    m_pushRefusedModalDisplayed);
			GluUtil.writeByteArray(fos,  filler);
			GluUtil.writeString(fos,     m_lastAcceptedEvent);
			GluUtil.writeString(fos,     m_lastAcceptedExtra);
		}
	}

	public GluPushData DATA						= null;
	public boolean m_pushEnabled			= true;
	/**
	 * Stays false until readSaveFile starts, so writeSaveFile does nothing before init.
	 */
	private boolean m_fileReadAttempted 	= false;
	/*END DATA*/


	/*CHANNELS AND APP KEYS*/
	public static final String getAppKeyKey() {return "production.app_key"; }
	static public String sm_pendingEvent = null;
	static public String sm_pendingExtra = null;
	/*END CHANNELS AND APP KEYS*/


	public GluPush()
	{
		instance = this;
		m_pushEnabled = false;
		DATA = new GluPushData();
	}


	public void init()
	{
		readSaveFile();

		if(m_pushEnabled)
		{
			//if there is a pending push event and the user doesn't
			//manually stay out of it.
			setCurrentEvent();

		 	AirMail.getInstance().setAPIDReceiver(GluApplication.instance, this);
			AirMail.getInstance().acceptPush(GluApplication.instance,this);
		}
	}

	/**
	 * Returns true once per refusal: displayPushDialog sets the flag and saves it, so later
	 * launches return false until a new refusal.
	 */
	public final boolean shouldDisplayPushRefusalModal()
	{
		if(DATA.m_pushRefused && !DATA.m_pushRefusedModalDisplayed)
			return true;
		else
			return false;
	}



	public void displayPushDialog()
	{
		GluUtil.openAlertFromDialogCallback(String.format(GluUtil.getString(R.string.IDS_PUSH_REFUSED), GluUtil.getString(R.string.app_name)));

		DATA.m_pushRefusedModalDisplayed = true;
		writeSaveFile();
	}

	public void registerPush()
	{
		registerPush(false);
	}


	/**
	 * With force set, push is enabled and the receivers are attached even if the refusal disabled
	 * them.
	 */
	public void registerPush(boolean force)
	{
		if(m_pushEnabled || force)
		{
			// When forced while disabled, init attached neither receiver, so both are attached
			// here and push is enabled before registering.
			if(!m_pushEnabled)
			{
				AirMail.getInstance().setAPIDReceiver(GluApplication.instance, this);
				AirMail.getInstance().acceptPush(GluApplication.instance, this);
				m_pushEnabled = true;
			}

	     	AirMail.getInstance().register(GameLet.instance);
		}
	}



	/**
	 * The flag is set first so that the writeSaveFile in the catch block actually runs. A missing
	 * file is then created from the constructor defaults: both flags false, both strings null,
	 * filler zeroed.
	 */
	private void readSaveFile()
	{
		m_fileReadAttempted	= true;

		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(GluUtil.getNativeFilePointer(PUSH_DATA_FILENAME));

			DATA.readPushData(fis);
		}
		catch(Exception e) //file missing or unreadable
		{
			writeSaveFile();
		}
		finally
		{
			if(fis != null)
			{
				try {fis.close();}
				catch(Exception e) { /*DO NOTHING*/}
			}
		}


		// A saved refusal overrides the enabled state after every read.
		if(DATA.m_pushRefused)
			m_pushEnabled = false;
	}



	private void writeSaveFile()
	{
		if(m_fileReadAttempted) //don't want to write out our data if we haven't read it in yet
		{
			FileOutputStream fos = null;

			try
			{
				// Passing false truncates the file, so each save replaces the whole record.
				fos = new FileOutputStream(GluUtil.getNativeFilePointer(PUSH_DATA_FILENAME),false);
				DATA.writePushData(fos);
			}
			catch(Exception e)
			{
				Debug.log("Failed to write PUSH save file.", e);
			}
			finally
			{
				if(fos != null)
				{
					try {fos.close();}
					catch(Exception e) { /*DO NOTHING*/}
				}
			}
		}
	}


	/**
	 * Takes the alert and extra that onClick stored before launching the game. The extra is copied
	 * even if it is null, so the saved pair always matches.
	 */
	private void setCurrentEvent()
	{
		if(sm_pendingEvent != null)
		{
			DATA.m_lastAcceptedEvent = sm_pendingEvent;
			DATA.m_lastAcceptedExtra = sm_pendingExtra;
			writeSaveFile();
		}
	}




	//*********** PUBLIC METHODS FOR GLU NATIVE ****************//


	public int wasPushRefused()
	{
		// While GameLet.PUSH_ENABLED is true, this returns 0 whatever refusal is saved.
		if(GameLet.PUSH_ENABLED)
		{
			//don't display the refusal dialog until push is disabled
			return 0;
		}
		else
			return DATA.m_pushRefused ? 1 : 0;
	}



	/**
	 * Clears and saves the refusal before forcing registration, so the next readSaveFile will not
	 * disable push again.
	 */
	public void userRequestedPush()
	{

		DATA.m_pushRefused = false;
		writeSaveFile();

		registerPush(true);
	}


	public void consumeEvent()
	{

		// After this, isPushPending returns 0 and both getters return null.
		DATA.m_lastAcceptedEvent = null;
		DATA.m_lastAcceptedExtra = null;

		writeSaveFile();
	}


	public int isPushPending()
	{
		return DATA.m_lastAcceptedEvent != null ? 1 : 0;
	}


	public byte[] getCurrentAlert()
	{
		// The saved string is converted with GluUtil.utf16ToUtf8 before it goes to native code.
		return DATA.m_lastAcceptedEvent == null ? null : GluUtil.utf16ToUtf8(DATA.m_lastAcceptedEvent, true);
	}


	public byte[] getCurrentPayload()
	{
		return DATA.m_lastAcceptedExtra == null ? null : GluUtil.utf16ToUtf8(DATA.m_lastAcceptedExtra, true);
	}



	//************* APID RECEIVER ******************//
	public void onReceive(String APID, boolean valid)
	{
		Debug.log("PUSH INSTALLER: onReceive(" + APID + ", " + valid + ")");
	}



	//************* AIRMAIL INSTALL RECEIVER ******************//
	public void onAirMailInstallRefusal()
	{
		Debug.log("PUSH INSTALLER: User refused to install AirMail");
		// This refusal is saved, so later launches start with push disabled until
		// userRequestedPush clears it.
		DATA.m_pushRefused = true;
		m_pushEnabled = false;

		writeSaveFile();
	}

	//************* PUSH RECEIVER ******************//
	public void onReceive(String alert, String extra)
	{
		Debug.log("PUSH: onReceive(" + alert + ", " + extra + ")");
		// Both paths only log; a received message changes no state.
		if(!m_pushEnabled)
		{
			//do not display push messages here if push is disabled
			return;
		}
	}


	public void onClick(String alert, String extra)
	{
		Debug.log("PUSH: onClick(" + alert + ", " + extra + ")");
		if(m_pushEnabled)
		{
			// When the game is not running, it starts sm_activityClass as a new task. It keeps the
			// alert and extra in the static fields, and init later copies them into the saved
			// state.
			if(GameLet.instance == null)
			{
				//launch the game if not already running
				Intent intent = new Intent(Intent.ACTION_MAIN);

				intent.setClass(GluApplication.instance, sm_activityClass);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				GluApplication.instance.startActivity(intent);

				sm_pendingEvent = alert;
				sm_pendingExtra = extra;
			}
			else
			{

				// While the game is running, the click is only logged, and nothing is stored as
				// pending.
				Debug.log("received while game is already launched");
			}
		}
	}
}
