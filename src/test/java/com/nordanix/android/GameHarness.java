package com.nordanix.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.nordanix.android.toyshop_paid.Toyshop;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android and the GL system would under Robolectric, and reads what reached the
 * engine stand-in (the lines it appends to $GLUJNI_TRACE).
 */
public class GameHarness
{
    public static final int WIDTH = 320;
    public static final int HEIGHT = 480;

    public ActivityController<Toyshop.GluActivity> controller;
    public GameLet game;

    /** A GL10 whose calls do nothing; glGetString answers an extension list without ATITC. */
    public static GL10 gl()
    {
        // Every other call answers null. That suits void GL calls, but a method returning a
        // primitive would throw a NullPointerException on unboxing.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> method.getName().equals("glGetString") ? "GL_OES_draw_texture" : null);
    }

    public static File saveDir()
    {
        // Mode 0 is private to the app. getDir creates the folder if it is missing.
        return RuntimeEnvironment.getApplication().getDir("save", 0);
    }

    public static void write(File f, byte[] data) throws Exception
    {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }

    /** Test data for a resource file. */
    public static byte[] resourceData(int size)
    {
        byte[] data = new byte[size];
        // 7 is odd, so the pattern repeats only every 256 bytes; for example, i = 0 gives 3, i = 1
        // gives 10 and i = 37 gives 262, stored as 6.
        for (int i = 0; i < size; i++) data[i] = (byte) (i * 7 + 3);
        return data;
    }

    /**
     * The engine stand-in's checksum, computed here on its own: the unsigned bytes of 1024-byte
     * blocks taken every 128 KB (the sizes GluUtil.performChecksum passes).
     */
    public static long checksum(byte[] data)
    {
        long sum = 0;
        // For data under 128 KB only the first block counts; for example, 3000 or 5000 bytes sum
        // just bytes 0 to 1023.
        for (int start = 0; start < data.length; start += 128 * 1024)
            for (int i = start; i < Math.min(start + 1024, data.length); i++) sum += data[i] & 0xff;
        return sum;
    }

    /** The resource file that the check expects: this data's size and checksum. */
    public static void expectResource(byte[] data)
    {
        // Both entries get the same value, so the check passes whichever entry it reads.
        GameLet.RES_FILE_SIZE_TO_USE = new long[] { data.length, data.length };
        GameLet.RES_FILE_CHECKSUM_TO_USE = new long[] { checksum(data), checksum(data) };
    }

    public static File resourceFile()
    {
        return new File(saveDir(), GameLet.RESOURCE_FILENAME);
    }

    /** Marks the backup disclosure as shown, so no modal dialog waits over a fresh start. */
    public static void backupDisclosed() throws Exception
    {
        write(new File(saveDir(), GameLet.BACKUP_NOTIFY_FILENAME), new byte[] { 1 });
    }

    /** Application and launcher activity created as Android does, up to the dummy GL view. */
    public GameHarness launch()
    {
        clearTrace();
        // setup() runs create, start, resume and visible, as Android would.
        controller = Robolectric.buildActivity(Toyshop.GluActivity.class).setup();
        game = controller.get();
        idle();
        return this;
    }

    /** The GL system's part on the dummy view: surface created and changed, then the menu opens. */
    public ResFileDownloadView openMenu()
    {
        return openMenu(WIDTH, HEIGHT);
    }

    public ResFileDownloadView openMenu(int width, int height)
    {
        // GLSurfaceView has no getter for its renderer, so the field is read by name. Renaming it
        // in the platform would break this.
        GLSurfaceView.Renderer r = ReflectionHelpers.getField(game.dummyView, "mRenderer");
        r.onSurfaceCreated(gl(), null);
        r.onSurfaceChanged(gl(), width, height);
        idle();
        // Window focus comes after the surface, the order the menu waits for.
        controller.windowFocusChanged(true);
        return ResFileDownloadView.instance;
    }

    /**
     * Start-up with a valid resource file, play, and the GL system's part on the game view:
     * surface created and changed, which initialises the engine.
     */
    public GameHarness startGame() throws Exception
    {
        playToGameView();
        GameRenderer.instance.onSurfaceCreated(gl(), null);
        // The same WIDTH and HEIGHT appear in the traced "initNativeLibrary 320 480" line.
        GameRenderer.instance.onSurfaceChanged(gl(), WIDTH, HEIGHT);
        idle();
        return this;
    }

    /** Start-up with a valid resource file and play: the game view is loaded, no GL surface yet. */
    public GameHarness playToGameView() throws Exception
    {
        byte[] data = resourceData(3000);
        expectResource(data);
        write(resourceFile(), data);
        launch();
        ResFileDownloadView menu = openMenu();
        tickUntil(menu, ResFileDownloadView.ST_PLAY_DELETE_PROMPT);
        press(menu, ResFileDownloadView.WIDGET_ID_PLAY);
        // The tick after Play is what loads the game view.
        tick(menu);
        return this;
    }

    public static void clickDialog(int button)
    {
        GameLet.instance.m_modalDialog.getButton(button).performClick();
        idle();
    }

    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap draw(View v)
    {
        // createBitmap rejects a width or height of 0, which a view that was never laid out has.
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** One menu frame: drawing the menu runs its tick. */
    public static int tick(ResFileDownloadView menu)
    {
        // The menu ticks when it is drawn, so a draw stands for one frame.
        draw(menu);
        idle();
        return menu.m_state;
    }

    /** Ticks until the menu reaches the state (or fails after a few seconds). */
    public static void tickUntil(ResFileDownloadView menu, int state) throws Exception
    {
        // The wait is bounded at 10 s, so a menu stuck in another state fails the test instead of
        // hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (tick(menu) != state)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("menu state " + menu.m_state + ", expected " + state);
            Thread.sleep(5);
        }
    }

    public static void touch(View v, int action, float x, float y)
    {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A player's tap on the menu widget with this id; the next tick acts on it. */
    public static void press(ResFileDownloadView menu, int widgetId)
    {
        for (ResFileDownloadView.GluWidget w : menu.m_widgets)
        {
            if (w.getID() == widgetId)
            {
                // Taps the midpoint of m_x to m_dx and m_y to m_dy; for example, 10 and 110 give
                // 60.
                int x = (w.m_x + w.m_dx) / 2, y = (w.m_y + w.m_dy) / 2;
                touch(menu, MotionEvent.ACTION_DOWN, x, y);
                touch(menu, MotionEvent.ACTION_UP, x, y);
                // The menu acts on the tap at its next tick, so press leaves the result visible.
                tick(menu);
                return;
            }
        }
        throw new AssertionError("no widget " + widgetId + " in state " + menu.m_state);
    }

    /** The texts the menu shows now. */
    public static List<String> texts(ResFileDownloadView menu)
    {
        List<String> texts = new ArrayList<>();
        for (ResFileDownloadView.GluWidget w : menu.m_widgets)
        {
            if (w instanceof ResFileDownloadView.GluTextArea) texts.add(((ResFileDownloadView.GluTextArea) w).m_text);
            if (w instanceof ResFileDownloadView.GluButton) texts.add(((ResFileDownloadView.GluButton) w).m_label);
        }
        return texts;
    }

    //
    // engine stand-in trace
    //

    public static File traceFile()
    {
        // GLUJNI_TRACE must be set. new File(null) throws a NullPointerException.
        return new File(System.getenv("GLUJNI_TRACE"));
    }

    public static void clearTrace()
    {
        traceFile().delete();
    }

    public static List<String> trace() throws Exception
    {
        // A missing file means no call has been traced since the last clear.
        return traceFile().exists() ? Files.readAllLines(traceFile().toPath()) : new ArrayList<>();
    }

    public static long count(String call) throws Exception
    {
        // Matching the whole name or the name plus a space keeps "systemEvent 2" from counting
        // "systemEvent 20".
        return trace().stream().filter(l -> l.equals(call) || l.startsWith(call + " ")).count();
    }

    /** The destroy that Android does at the end, so no singleton outlives the test. */
    public void finish()
    {
        // This skips the lifecycle when the harness never launched or the game has already gone.
        if (controller != null && GameLet.instance != null)
        {
            controller.pause().stop().destroy();
        }
        // The statics outlive the test in the same JVM, so they go back to the real values.
        GameLet.RES_FILE_SIZE_TO_USE = Checksum.RESOURCE_FILE_SIZE;
        GameLet.RES_FILE_CHECKSUM_TO_USE = Checksum.RESOURCE_FILE_CHECKSUM;
    }
}
