/*
 * Drives Tapjoy, ads, push, Facebook and in-app purchase through the GluJNICallback entry points
 * the engine uses, then checks saved files, views and traced callbacks. Each test starts a game
 * with the backup notice disclosed and finishes it afterwards. The Facebook tests first send a
 * LOGOUT event so GluFBConnect sets itself up, then replace its m_facebook with a recording or
 * scripted subclass, so every later event reaches the replacement.
 */
package com.nordanix.android;

import static com.nordanix.android.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Tapjoy, ads, push, Facebook and in-app purchase, as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
    private final GameHarness h = new GameHarness();

    @Before
    public void setUp() throws Exception
    {
        backupDisclosed();
        h.startGame();
    }

    @After
    public void tearDown()
    {
        h.finish();
    }

    private static byte[] cString(String s)
    {
        // Adds the NUL terminator the engine's C strings carry; the push getters answer in the
        // same form.
        return (s + "\0").getBytes();
    }

    //
    // Tapjoy
    //

    private static int tapjoy(int event, int param)
    {
        // Runs the event, then idle so posted work finishes before the result is checked.
        int result = GluJNICallback.tapjoyEvent(event, param, null, null);
        idle();
        return result;
    }

    private static File tapjoyFile()
    {
        return new File(saveDir(), GluTapjoy.TAPJOY_STATUS_FILENAME);
    }

    /** The 256-byte block after the checksum, and whether the checksum is the engine stand-in's over it. */
    private static byte[] signedBlock() throws Exception
    {
        try (FileInputStream in = new FileInputStream(tapjoyFile()))
        {
            // The file starts with a 4-byte checksum, followed by the data block.
            int checksum = GluUtil.readInt(in);
            byte[] block = new byte[GluTapjoy.tTapjoyData.TAPJOY_DATA_SIZE];
            // One read must fill the whole block; a short file fails here.
            assertEquals(block.length, in.read(block));
            int h = 0;
            // Each unsigned byte is folded in as h * 31 + b, wrapping on int overflow; bytes 1
            // then 2 give 1, then 33.
            for (byte b : block) h = h * 31 + (b & 0xff);
            assertEquals(h, checksum);
            return block;
        }
    }

    @Test
    public void userDataStartsOnTheFifthTickAndPointsAreConsumedOnlyUpToTheBalance() throws Exception
    {
        // Four ticks leave Tapjoy not ready; the fifth makes it ready and writes a signed save
        // file.
        for (int i = 0; i < 4; i++) tapjoy(GluTapjoy.TAPJOY_EVENT_TICK, 40);
        assertEquals(0, tapjoy(GluTapjoy.TAPJOY_EVENT_IS_TAPJOY_READY, 0));
        tapjoy(GluTapjoy.TAPJOY_EVENT_TICK, 40);
        assertEquals(1, tapjoy(GluTapjoy.TAPJOY_EVENT_IS_TAPJOY_READY, 0));
        signedBlock();

        // The service's balance becomes 50, pulled in by HANDLE_RESUME.
        TapjoyConnect.getTapjoyConnectInstance(h.game).earnPointsForTest(50);
        tapjoy(GluTapjoy.TAPJOY_EVENT_HANDLE_RESUME, 0);
        assertEquals(50, tapjoy(GluTapjoy.TAPJOY_EVENT_GET_TJ_POINTS, 0));
        // Taking 30 of 50 succeeds; a second 30 exceeds the 20 left, answers 0 and leaves 20,
        // while the last consumed amount stays 30.
        assertEquals(1, tapjoy(GluTapjoy.TAPJOY_EVENT_CONSUME_TJ_POINTS, 30));
        assertEquals(0, tapjoy(GluTapjoy.TAPJOY_EVENT_CONSUME_TJ_POINTS, 30));
        assertEquals(20, tapjoy(GluTapjoy.TAPJOY_EVENT_GET_TJ_POINTS, 0));
        assertEquals(30, tapjoy(GluTapjoy.TAPJOY_EVENT_GET_LAST_CONSUMED, 0));

        // goods totals and used counts are saved with the points
        GluTapjoy.instance.m_userData.addOrModifyTotal("gem", 3);
        assertTrue(GluTapjoy.instance.m_userData.consumeItem("gem", 1));

        // the service reports a running total: only the increase is added
        TapjoyConnect.getTapjoyConnectInstance(h.game).earnPointsForTest(25);
        // The service now reports 75; only the 25 gained since the stored 50 is added, so 20 + 25
        // = 45.
        tapjoy(GluTapjoy.TAPJOY_EVENT_HANDLE_RESUME, 0);
        assertEquals(45, tapjoy(GluTapjoy.TAPJOY_EVENT_GET_TJ_POINTS, 0));

        // the offer wall is asked for; the stand-in opens none
        tapjoy(GluTapjoy.TAPJOY_EVENT_OPEN_INTERFACE, 0);
        assertNull(shadowOf(h.game).getNextStartedActivity());

        // the save file round-trips: a new start reads the balance back
        GluTapjoy.tTapjoyData reread = new GluTapjoy.tTapjoyData();
        try (FileInputStream in = new FileInputStream(tapjoyFile()))
        {
            assertTrue(reread.read(in));
        }
        assertEquals(45, reread.m_remainingPointTotal);
        assertEquals(75, reread.m_lastPointTotal);
        assertEquals(2, reread.getRemainingCount("gem"));
    }

    @Test
    public void aTamperedOrForeignSaveFileIsRefusedAndRewritten() throws Exception
    {
        for (int i = 0; i < 5; i++) tapjoy(GluTapjoy.TAPJOY_EVENT_TICK, 40);
        TapjoyConnect.getTapjoyConnectInstance(h.game).earnPointsForTest(10);
        tapjoy(GluTapjoy.TAPJOY_EVENT_HANDLE_RESUME, 0);

        try (RandomAccessFile f = new RandomAccessFile(tapjoyFile(), "rw"))
        {
            f.seek(4 + 7);     // the low byte of the remaining points
            // Overwriting a byte inside the block breaks the checksum.
            f.write(99);
        }
        // Clearing the data makes initUserData read the file again.
        GluTapjoy.instance.m_userData = null;
        GluTapjoy.instance.initUserData();
        // The refused file is rewritten with a valid checksum, which signedBlock confirms.
        assertEquals(10, GluTapjoy.instance.getTJPoints());    // only what the service reports
        signedBlock();

        String deviceId = h.game.m_deviceID;
        // The device id is swapped only while writing, so the file records another device and its
        // 500 points are ignored on reading.
        h.game.m_deviceID = "another-device";
        GluTapjoy.tTapjoyData foreign = new GluTapjoy.tTapjoyData();
        foreign.m_remainingPointTotal = 500;
        foreign.m_lastPointTotal = 10;
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(tapjoyFile()))
        {
            foreign.write(out);
        }
        h.game.m_deviceID = deviceId;
        GluTapjoy.instance.m_userData = null;
        GluTapjoy.instance.initUserData();
        assertEquals(10, GluTapjoy.instance.getTJPoints());
        assertTrue(GluTapjoy.instance.m_userData.doesUDIDMatch());
        signedBlock();
    }

    //
    // Ads
    //

    @Test
    public void adEventsLeaveBothAdViewsHiddenAndNoAdState()
    {
        // The unknown event 99 is included; every event leaves no ad state, zero height and both
        // views gone.
        for (int event : new int[] { GameLet.AD_EVENT_SHOW_SMALL, GameLet.AD_EVENT_SHOW_LARGE, 99 })
        {
            GluJNICallback.adEvent(event);
            idle();
            assertEquals(GluAds.ADSTATE_NONE, GluAds.m_currentAdState);
            assertEquals(0, GluAds.m_adHeight);
            assertEquals(View.GONE, h.game.findViewById(R.id.gameAdviewSmall).getVisibility());
            assertEquals(View.GONE, h.game.findViewById(R.id.gameAdviewLarge).getVisibility());
        }
    }

    //
    // Push (off in this build)
    //

    @Test
    public void pushIsOffAndItsSaveFileKeepsARefusalAndAPendingAlertUntilConsumed()
    {
        // With push off, every event from 1 to 7 answers null.
        for (int event = 1; event <= 7; event++)
        {
            assertNull(GluJNICallback.pushEvent(event, 0, null));
        }

        GluPush first = new GluPush();
        first.m_pushEnabled = true;
        GluPush.sm_pendingEvent = "alert";
        GluPush.sm_pendingExtra = "payload";
        first.init();
        first.onAirMailInstallRefusal();
        // Cleared so the second instance can get the alert only from what the first one saved.
        GluPush.sm_pendingEvent = GluPush.sm_pendingExtra = null;

        GluPush second = new GluPush();
        second.init();
        assertEquals(1, second.wasPushRefused());
        assertEquals(1, second.isPushPending());
        assertArrayEquals(cString("alert"), second.getCurrentAlert());
        assertArrayEquals(cString("payload"), second.getCurrentPayload());
        // Consuming removes the pending alert from the saved state, but the refusal stays, as the
        // third instance shows.
        second.consumeEvent();

        GluPush third = new GluPush();
        third.init();
        assertEquals(0, third.isPushPending());
        assertNull(third.getCurrentAlert());
        assertEquals(1, third.wasPushRefused());

        // the player asks for push after all: the refusal is cleared and push is on again
        third.userRequestedPush();
        assertEquals(0, third.wasPushRefused());
        assertTrue(third.m_pushEnabled);
    }

    //
    // Facebook
    //

    /** The Facebook stand-in, recording what reaches it and what its listener is told. */
    public static class RecordingFacebook extends Facebook
    {
        /**
         * Each call and each listener answer, in order.
         */
        public final List<String> calls = new ArrayList<>();

        private DialogListener recorded(final DialogListener listener)
        {
            // The listener must be GluFBConnect.instance itself; the wrapper records each answer
            // before passing it on.
            assertSame(GluFBConnect.instance, listener);
            return new DialogListener()
            {
                public void onComplete(Bundle values) { calls.add("complete"); listener.onComplete(values); }
                public void onFacebookError(FacebookError e) { calls.add("facebook error"); listener.onFacebookError(e); }
                public void onError(DialogError e) { calls.add("error: " + e.getMessage()); listener.onError(e); }
                public void onCancel() { calls.add("cancel"); listener.onCancel(); }
            };
        }

        @Override
        public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener)
        {
            // The app id here is empty, so the expected entry is "authorize " with a trailing
            // space.
            calls.add("authorize " + appId);
            super.authorize(activity, appId, permissions, recorded(listener));
        }

        @Override
        public void dialog(Context context, String action, Bundle parameters, DialogListener listener)
        {
            // Absent message or uid parameters appear as null.
            calls.add(action + " " + parameters.getString("message") + " " + parameters.getString("uid"));
            super.dialog(context, action, parameters, recorded(listener));
        }

        @Override
        public String request(String graphPath, Bundle parameters) throws java.io.IOException
        {
            calls.add("request " + graphPath + " " + parameters.getString("fields"));
            return super.request(graphPath, parameters);
        }
    }

    /** What GluFBConnect told the engine: each javaToNativeFacebook's event and value. */
    private static List<String> facebookOutcomes() throws Exception
    {
        // Drops the 21-character prefix "javaToNativeFacebook " and keeps the event and value.
        return trace().stream().filter(l -> l.startsWith("javaToNativeFacebook ")).map(l -> l.substring(21)).collect(Collectors.toList());
    }

    @Test
    public void facebookRequestsFromTheEngineReachTheServiceWhichAnswersNotAvailable() throws Exception
    {
        clearTrace();
        // LOGOUT sets the service up; setFBAppIDs runs once and still only once after all the
        // later events.
        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_LOGOUT, null);
        idle();
        assertEquals(1, count("setFBAppIDs"));
        RecordingFacebook facebook = new RecordingFacebook();
        GluFBConnect.instance.m_facebook = facebook;

        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_REQUEST, cString("me/friends?fields=name"));
        idle();
        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_SENDFEED, cString("Built a robot"));
        idle();
        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_SENDINVITE, cString("Join me"));
        idle();
        // The text after "~" becomes the uid 1234 and the rest the message; without "~" the uid is
        // null.
        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_SENDINVITE, cString("Join me~1234"));
        idle();

        // Authorize and every dialog end in onError with NOT_AVAILABLE; the request is recorded
        // but adds no listener answer.
        String error = "error: " + Facebook.NOT_AVAILABLE;
        assertEquals(Arrays.asList("authorize ", error, "request me/friends name", "stream.publish Built a robot null", error, "stream.publish Join me 1234", error), facebook.calls);
        assertEquals(1, count("setFBAppIDs"));
        // The "2" entries carry the length of the NOT_AVAILABLE message.
        String description = "2 " + Facebook.NOT_AVAILABLE.length(), failed = "5 3";
        assertEquals(Arrays.asList("4 4", description, "4 5", description, failed, description, failed, description, failed), facebookOutcomes());
    }

    /** The listener serves authorize and the dialogs: while authorize runs, its answers are the login's. */
    @Test
    public void facebookAnswersAreTheLoginsWhileAuthorizeRunsElseADialogs() throws Exception
    {
        GluJNICallback.facebookEvent(GluFBConnect.FACEBOOK_EVENT_LOGOUT, null);
        idle();
        // Authorize and dialog each take the next answer in order; request takes none and always
        // returns "{}".
        List<Consumer<Facebook.DialogListener>> answers = new ArrayList<>(Arrays.asList(
                l -> l.onCancel(), l -> l.onComplete(new Bundle()), l -> l.onCancel(), l -> l.onComplete(new Bundle())));
        GluFBConnect.instance.m_facebook = new Facebook()
        {
            public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener) { answers.remove(0).accept(listener); }
            public void dialog(Context context, String action, Bundle parameters, DialogListener listener) { answers.remove(0).accept(listener); }
            public String request(String graphPath, Bundle parameters) { return "{}"; }
        };
        clearTrace();

        int[] events = { GluFBConnect.FACEBOOK_EVENT_LOGIN, GluFBConnect.FACEBOOK_EVENT_LOGIN, GluFBConnect.FACEBOOK_EVENT_SENDFEED,
                         GluFBConnect.FACEBOOK_EVENT_SENDFEED, GluFBConnect.FACEBOOK_EVENT_REQUEST };
        for (int event : events)
        {
            GluJNICallback.facebookEvent(event, cString("me?fields=name"));
            idle();
        }
        // The two logins get cancel then complete, "4 4" then "4 1"; the feeds get cancel then
        // complete, "5 2" then "5 1"; the request's "{}" gives "5 1".
        assertEquals(Arrays.asList("4 4", "4 1", "5 2", "5 1", "5 1"), facebookOutcomes());
    }

    //
    // In-app purchase
    //

    @Test
    public void anIapRequestShowsTheItemAndAServiceButtonLoadsItsPageInTheWebView() throws Exception
    {
        // Name, price, purchase URL and description arrive as C strings.
        GluJNICallback.iapRequest(cString("Gold pack"), cString("0.99"), cString("http://localhost:8080/buy?paymentVendorId=0&item=7"), cString("100 gold coins"));
        idle();

        GluIAP iap = GluIAP.instance;
        assertTrue(iap.isShowing());
        assertEquals("Gold pack", ReflectionHelpers.getField(iap.m_textArea, "m_itemNameTV"));
        // The price is shown with a dollar sign in front.
        assertEquals("$0.99", ReflectionHelpers.getField(iap.m_textArea, "m_itemPriceTV"));
        Vector<String> description = ReflectionHelpers.getField(iap.m_textArea, "m_itemDescriptionTV");
        assertEquals("100 gold coins", description.get(0));

        GluIAP.PaymentServiceView paypal = iap.m_paypalView;
        // Five pixels inside the button's start corner.
        int x = paypal.getButtonStartX() + 5, y = paypal.getButtonStartY() + 5;
        touch(paypal, MotionEvent.ACTION_DOWN, x, y);
        touch(paypal, MotionEvent.ACTION_UP, x, y);
        idle();
        assertFalse(iap.isShowing());
        assertTrue(h.game.m_webViewOpen);
        // The PayPal button closes the dialog and loads the URL with paymentVendorId 0 changed to
        // 1, other parameters kept, in the game's web view.
        assertEquals("http://localhost:8080/buy?paymentVendorId=1&item=7", shadowOf(h.game.m_webView).getLastLoadedUrl());

        GluJNICallback.iapRequest(cString("Gem"), cString("1.99"), cString("http://localhost:8080/buy?paymentVendorId=0"), cString(""));
        idle();
        // A second request reuses the same GluIAP rather than making a new one.
        assertSame(iap, GluIAP.instance);
        assertTrue(iap.isShowing());
        GluIAP.PaymentServiceView checkout = iap.m_googleCheckoutView;
        x = checkout.getButtonStartX() + 5;
        y = checkout.getButtonStartY() + 5;
        touch(checkout, MotionEvent.ACTION_DOWN, x, y);
        touch(checkout, MotionEvent.ACTION_UP, x, y);
        idle();
        // The Google Checkout button changes the vendor id to 2.
        assertEquals("http://localhost:8080/buy?paymentVendorId=2", shadowOf(h.game.m_webView).getLastLoadedUrl());
    }
}
