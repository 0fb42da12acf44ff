package com.nordanix.android;

import static com.nordanix.android.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The running game, its input, lifecycle, engine dialogs and requests. */
@RunWith(RobolectricTestRunner.class)
public class GameTest
{
    /**
     * Final, unlike in DownloadMenuTest, because no test here needs a second start.
     */
    private final GameHarness h = new GameHarness();

    @Before
    public void setUp() throws Exception
    {
        backupDisclosed();
    }

    @After
    public void tearDown()
    {
        h.finish();
    }

    private static String text(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static KeyEvent key(int action, int code)
    {
        return new KeyEvent(action, code);
    }

    /** A multi-touch event: the action (with its pointer index), then each finger's id, x and y. */
    private static MotionEvent fingers(int action, int... idXY)
    {
        // The varargs come in triples. For example, (0,100,200, 1,150,250) gives n = 2: finger id
        // 0 at (100,200) and finger id 1 at (150,250).
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = idXY[3 * i];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        // Pointer count n with the given ids and coordinates; meta state, buttons, device, edge
        // flags, source and flags are 0, and the x and y precision are 1.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    //
    // Game start and frames
    //

    @Test
    public void playStartsTheGameTheFirstSurfaceInitialisesTheEngineOnceAndAFrameTicksIt() throws Exception
    {
        h.startGame();

        assertSame(GluView.instance, h.game.gameView);
        assertTrue(trace().contains("initNativeLibrary 320 480 2048"));
        // A second surface change, here with swapped sides, must not initialise the engine again,
        // so the count stays 1.
        GameRenderer.instance.onSurfaceChanged(gl(), HEIGHT, WIDTH);
        assertEquals(1, count("initNativeLibrary"));

        GameRenderer.instance.onDrawFrame(gl());
        assertEquals(1, count("tickAndDraw"));
        // The last tickAndDraw line ends in 1 when no Android dialog covers the game.
        assertTrue(trace().get(trace().size() - 1).endsWith(" 1"));    // no dialog: the engine paints
    }

    @Test
    public void withTheResourceFileGoneAFrameAsksToRetryOrQuit() throws Exception
    {
        h.startGame();
        // Deleting the file mid-game makes the next frame show the ejected prompt instead of
        // ticking the engine.
        resourceFile().delete();
        clearTrace();

        GameRenderer.instance.onDrawFrame(gl());
        idle();
        assertEquals(text(R.string.IDS_SD_EJECTED_PROMPT), h.game.m_modalDialogText);
        assertTrue(h.game.m_modalDialog.isShowing());
        assertEquals(0, count("tickAndDraw"));
        // Positive means retry: the dialog closes and the activity stays. The file is still
        // missing, so the next frame asks again, and negative then finishes.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(h.game.m_modalDialog.isShowing());
        assertFalse(h.game.isFinishing());

        GameRenderer.instance.onDrawFrame(gl());
        idle();
        assertTrue(h.game.m_modalDialog.isShowing());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(h.game.isFinishing());
    }

    //
    // Input
    //

    @Test
    public void aKeyReachesTheEngineOnceUntilReleasedAndOnlyGameKeysPass() throws Exception
    {
        h.startGame();
        clearTrace();
        GluView view = GluView.instance;

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        // A repeated down without an up is still consumed (true) but not forwarded, so DPAD_UP
        // (code 19) reaches the engine once until it is released.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(1, count("keyPressed 19"));
        view.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(1, count("keyReleased 19"));
        assertEquals(2, count("keyPressed 19"));

        // The menu key goes to the engine as systemEvent 8 0, not as a key press.
        view.onKeyUp(KeyEvent.KEYCODE_MENU, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(1, count("systemEvent 8 0"));

        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_7, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7)));
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_Q, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q)));
        assertEquals(1, count("keyPressed " + KeyEvent.KEYCODE_7));
        assertEquals(1, count("keyPressed " + KeyEvent.KEYCODE_Q));
        // Volume keys return false, so the platform can handle them, and nothing is traced.
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(0, count("keyPressed " + KeyEvent.KEYCODE_VOLUME_UP));
    }

    @Test
    public void touchesReachTheEngineAsPointerZeroOrByPointerIdWithMultiTouch() throws Exception
    {
        h.startGame();
        clearTrace();
        // Without multi-touch, every touch goes to the engine as pointer 0 at the event's x and y.
        h.game.m_multiTouchSupported = false;

        touch(GluView.instance, MotionEvent.ACTION_DOWN, 10, 20);
        touch(GluView.instance, MotionEvent.ACTION_MOVE, 11, 21);
        touch(GluView.instance, MotionEvent.ACTION_UP, 12, 22);
        assertTrue(trace().containsAll(java.util.Arrays.asList("pointerPressed 10 20 0", "pointerDragged 11 21 0", "pointerReleased 12 22 0")));

        h.game.m_multiTouchSupported = true;
        // The pointer index in the action bits selects the second finger, reported with its id 1
        // at (150,250).
        GluView.instance.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 200, 1, 150, 250));
        assertEquals("pointerPressed 150 250 1", trace().get(trace().size() - 1));
    }

    /** Once a finger lifts, pointer ids and indexes differ: each finger keeps its own place and release. */
    @Test
    public void afterAFingerLiftsTheOthersAreReportedAtTheirOwnPlacesAndReleased() throws Exception
    {
        h.startGame();
        h.game.m_multiTouchSupported = true;
        GluView view = GluView.instance;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 0, 10, 20));
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, 0, 10, 20, 1, 110, 120));
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 110, 120, 2, 210, 220));
        clearTrace();

        // Lifting index 1 releases id 1 at its own place. From then on, index 1 holds id 2, so the
        // move and the second lift must be reported by id (2 at 230,310), not by index.
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, 0, 10, 20, 1, 110, 120, 2, 210, 220));
        view.onTouchEvent(fingers(MotionEvent.ACTION_MOVE, 0, 15, 25, 2, 230, 310));
        view.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, 0, 15, 25, 2, 230, 310));
        view.onTouchEvent(fingers(MotionEvent.ACTION_UP, 0, 16, 26));

        assertEquals(java.util.Arrays.asList("pointerReleased 110 120 1", "pointerDragged 15 25 0", "pointerDragged 230 310 2",
                                             "pointerReleased 230 310 2", "pointerReleased 16 26 0"), trace());
    }

    @Test
    public void inputBeforeTheEngineIsReadyIsSwallowed() throws Exception
    {
        h.playToGameView();
        clearTrace();

        // Before the GL surface initialises the engine, a key is still consumed (true), but
        // neither it nor the touch reaches the trace.
        assertTrue(GluView.instance.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        touch(GluView.instance, MotionEvent.ACTION_DOWN, 10, 20);
        assertEquals(0, count("keyPressed"));
        assertEquals(0, count("pointerPressed"));
    }

    @Test
    public void theAccelerometerReachesTheEngineInFixedPoint() throws Exception
    {
        h.startGame();
        clearTrace();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // 9.80665 is one g and 4.903325 half a g. They arrive as 16.16 fixed point with x negated:
        // -1 × 65536 = -65536 and 0.5 × 65536 = 32768.
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 9.80665f, 4.903325f, 0f }).build();

        h.game.onSensorChanged(event);
        assertEquals("reportAccelerometerPosition -65536 32768 0", trace().get(0));
    }

    //
    // Lifecycle
    //

    @Test
    public void pauseSuspendsTheEngineOnceAndResumeResumesItOnlyAfterAPause() throws Exception
    {
        h.startGame();
        clearTrace();

        // A resume with no pause before it sends nothing. Both the controller and a direct call
        // deliver each pause and resume, yet each reaches the engine only once.
        h.game.onResume();
        assertEquals(0, count("systemEvent 2"));
        h.controller.pause();
        h.game.onPause();
        assertEquals(1, count("systemEvent 1"));
        h.controller.resume();
        h.game.onResume();
        assertEquals(1, count("systemEvent 2"));
    }

    @Test
    public void theWakeLockIsHeldOnlyWhileTheEngineWantsIt() throws Exception
    {
        h.startGame();
        // No wake lock exists until the engine asks for one. A pause releases it and a resume
        // takes it again only while the engine still wants it.
        assertNull(h.game.m_wakeLock);

        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_ENABLE_WAKE_LOCK, 0, null);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        h.controller.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        h.controller.resume();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_DISABLE_WAKE_LOCK, 0, null);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        h.controller.pause().resume();
        assertNull(h.game.m_wakeLock);
    }

    @Test
    public void destroyTellsTheEngineOnceAndSavesTheDownloadStatus() throws Exception
    {
        h.startGame();
        File status = new File(saveDir(), GameLet.DOWNLOAD_STATUS_FILENAME);
        // Deleted beforehand, so its existence afterwards proves the destroy wrote it.
        status.delete();
        clearTrace();

        h.finish();
        assertEquals(1, count("systemEvent 3"));
        assertTrue(status.exists());
    }

    @Test
    public void afterTheEngineDestroysItselfItIsNotToldAgain() throws Exception
    {
        h.startGame();
        clearTrace();

        // Once the engine reports itself destroyed, the activity finishes, later frames do not
        // tick it, and the destroy is not sent to it again.
        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_NOTIFY_DESTROYED, 0, null);
        assertTrue(h.game.isFinishing());
        GameRenderer.instance.onDrawFrame(gl());
        h.finish();
        assertEquals(0, count("systemEvent 3"));
        assertEquals(0, count("tickAndDraw"));
    }

    @Test
    public void yesOnTheQuitPromptQueuesTheDestroyAndTheNextFrameFinishes() throws Exception
    {
        h.startGame();
        clearTrace();

        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_OPEN_QUIT_PROMPT, 0, null);
        idle();
        assertEquals(text(R.string.IDS_QUIT_PROMPT), h.game.m_modalDialogText);
        // Yes only queues the destroy; the next frame sends systemEvent 3 and then finishes the
        // activity.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(h.game.m_destroyQueued);
        assertFalse(h.game.isFinishing());

        GameRenderer.instance.onDrawFrame(gl());
        assertEquals(1, count("systemEvent 3"));
        assertTrue(h.game.isFinishing());
    }

    //
    // Engine modal dialogs
    //

    public static int sm_pressed = 0;

    /**
     * Found by GluUtil.getMethod from the class and method name. It records the button and closes
     * the dialog itself, which the test checks.
     */
    public static void dialogCallback(int button)
    {
        sm_pressed = button;
        GameLet.instance.handlerCloseModalDialog();
    }

    @Test
    public void engineDialogsHaveOneOrTwoButtonsAndCallBackWithTheButtonPressed() throws Exception
    {
        h.startGame();

        // With two labels, the first goes on the positive button and the second on the negative
        // one; a single label goes on the neutral button.
        GluUtil.openModalDialog("Title", "Two buttons", "A", "B", GluUtil.getMethod("com.nordanix.android.GameTest", "dialogCallback"));
        idle();
        assertEquals("A", h.game.m_modalDialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("B", h.game.m_modalDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DialogInterface.BUTTON_NEGATIVE, sm_pressed);
        assertFalse(h.game.m_modalDialog.isShowing());

        long closedBefore = h.game.m_lastDialogCloseAt;
        GluUtil.openModalDialog(null, "One button", "OK");
        idle();
        assertEquals("OK", h.game.m_modalDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(h.game.m_modalDialog.isShowing());
        // Closing a dialog records a later close time.
        assertTrue(h.game.m_lastDialogCloseAt > closedBefore);
    }

    @Test
    public void aSecondDialogRequestWhileOneShowsIsDropped() throws Exception
    {
        h.startGame();

        GluUtil.openModalDialog(null, "First", "OK");
        idle();
        android.app.AlertDialog first = h.game.m_modalDialog;
        // While a dialog shows, a second request changes nothing: the same dialog stays open with
        // its first message.
        GluUtil.openModalDialog(null, "Second", "OK");
        idle();

        assertSame(first, h.game.m_modalDialog);
        assertTrue(first.isShowing());
        assertEquals("First", shadowOf(first).getMessage().toString());
    }

    //
    // Engine requests
    //

    @Test
    public void engineRequestsForResourceFilesKeyboardAndTime() throws Exception
    {
        h.startGame();
        clearTrace();

        // The name arrives as bytes. The main resource file answers 1 and a save file answers 0.
        assertEquals(1, GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE, 0, "data/toyshopEB.big".getBytes()));
        assertEquals(0, GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_IS_RESOURCE_FILE, 0, "data/game.sav".getBytes()));

        InputMethodManager imm = (InputMethodManager) h.game.getSystemService(Context.INPUT_METHOD_SERVICE);
        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_SHOW_VIRTUAL_KEYBOARD, 1, null);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_HIDE_VIRTUAL_KEYBOARD, 0, null);
        assertFalse(shadowOf(imm).isSoftInputVisible());

        GluJNICallback.systemEvent(GluJNI.NATIVE_SYSTEM_EVENT_FORCE_UPDATE_TIME, 100, null);
        String update = trace().get(trace().size() - 1);
        // A forced update of 100 makes the engine receive an updateTime of at least 100;
        // substring(11) strips "updateTime ".
        assertTrue(update, update.startsWith("updateTime ") && Integer.parseInt(update.substring(11)) >= 100);
    }

    @Test
    public void theXperiaNavigationConfigIsReportedOnlyOnThatDevice() throws Exception
    {
        h.startGame();
        clearTrace();
        Configuration config = new Configuration(h.game.getResources().getConfiguration());
        config.navigationHidden = Configuration.NAVIGATIONHIDDEN_YES;

        // On the test's own device, hiding the navigation reports nothing.
        h.game.onConfigurationChanged(config);
        assertEquals(0, count("systemEvent 9"));

        String manufacturer = Build.MANUFACTURER, device = Build.DEVICE;
        try
        {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Sony Ericsson");
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", "R800i");
            // Resetting the flag makes the next configuration change check the device again
            // against the spoofed Build fields, so hidden then shown gives systemEvent 9 1 then 9
            // 0.
            ReflectionHelpers.setStaticField(GameLet.class, "xperia_verified", false);
            h.game.onConfigurationChanged(config);
            config.navigationHidden = Configuration.NAVIGATIONHIDDEN_NO;
            h.game.onConfigurationChanged(config);
            assertEquals(java.util.Arrays.asList("systemEvent 9 1", "systemEvent 9 0"), trace());
        }
        finally
        {
            // Restored even when an assertion fails, so later tests see the real device and an
            // unchecked flag.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
            ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
            ReflectionHelpers.setStaticField(GameLet.class, "xperia_verified", false);
        }
    }
}
