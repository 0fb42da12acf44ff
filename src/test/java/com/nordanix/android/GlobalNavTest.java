/*
 * Exercises, under Robolectric, the Global Nav dialog that the engine builds through gnsEvent
 * calls, the in-game web view opened by platformRequest, and the view intents for more games and
 * upgrade. Each test starts from a game that the shared harness has launched, with the backup
 * notice already disclosed and the trace emptied, so assertions on the trace see only what the
 * test caused. openGlobalNav replays the engine's set-up events and takes the activity intent that
 * Android was asked to start. It then builds that activity and draws the main view, so widget
 * rectangles exist before any tap. tearDown destroys a nav activity that is still live before
 * finishing the harness.
 */
package com.nordanix.android;

import static com.nordanix.android.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The in-game web view, external links, and the Global Nav as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalNavTest
{
    private final GameHarness h = new GameHarness();
    /**
     * Set only by openGlobalNav; tearDown touches it only while GlobalNavActivity.instance is
     * non-null, so tests that never open the nav leave it null safely.
     */
    private ActivityController<GlobalNavActivity> nav;

    @Before
    public void setUp() throws Exception
    {
        // Called before startGame so the start-up sees the backup policy as already disclosed.
        backupDisclosed();
        h.startGame();
        // Emptied after start-up so the assertions below, which often read the last trace entry,
        // see only events the test itself caused.
        clearTrace();
    }

    @After
    public void tearDown()
    {
        // Tests that close the nav destroy the activity themselves, and that clears the instance,
        // so the guard keeps a destroyed controller from being driven again.
        if (GlobalNavActivity.instance != null)
        {
            nav.pause().stop().destroy();
        }
        h.finish();
    }

    /**
     * Passes strings the way the engine does, as byte and char arrays, keeping null as null, and
     * returns the engine-facing result unchanged.
     */
    private static int gns(int event, int param1, String bytes, String chars)
    {
        return GluJNICallback.gnsEvent(event, param1, bytes == null ? null : bytes.getBytes(), chars == null ? null : chars.toCharArray());
    }

    private void openGlobalNav()
    {
        // All five tab flags set.
        openGlobalNav("\1\1\1\1\1");
    }

    /** The engine's set-up events, then the open event; Android starts the activity it asks for. */
    private void openGlobalNav(String validTabs)
    {
        // SET_VALID_TABS answers -1, and each ADD_ event answers the new widget's index, 0 to 3 in
        // the order added; later events name their widget by that index in param1, 2 for the
        // selector and 3 for the button.
        assertEquals(-1, gns(GlobalNav.GNS_EVENT_SET_VALID_TABS, 0, validTabs, null));
        gns(GlobalNav.GNS_EVENT_SET_ABOUT_TEXT, 0, null, "A game about toys.");
        gns(GlobalNav.GNS_EVENT_SET_APP_ID, 0, "app42", null);
        assertEquals(0, gns(GlobalNav.GNS_EVENT_ADD_SWITCH, 1, null, "Sound"));
        assertEquals(1, gns(GlobalNav.GNS_EVENT_ADD_SLIDER, 40, null, "Music"));
        assertEquals(2, gns(GlobalNav.GNS_EVENT_ADD_SELECTOR, 0, null, "Difficulty"));
        gns(GlobalNav.GNS_EVENT_SELECTOR_ADD_OPTION, 2, null, "Easy");
        gns(GlobalNav.GNS_EVENT_SELECTOR_ADD_OPTION, 2, null, "Hard");
        // Sets the default on selector 2; the first test finds it resolves to "Hard", the second
        // option added.
        gns(GlobalNav.GNS_EVENT_SELECTOR_SET_DEFAULT_OPTION, 2, null, null);
        assertEquals(3, gns(GlobalNav.GNS_EVENT_ADD_BUTTON, 0, null, "Progress"));
        gns(GlobalNav.GNS_EVENT_BUTTON_ADD_TEXT, 3, null, "Reset");
        // START makes the game ask Android for GlobalNavActivity; Robolectric only records that
        // intent, so the test builds the activity from it.
        gns(GlobalNav.GNS_EVENT_START, 0, null, null);

        Intent started = shadowOf(h.game).getNextStartedActivity();
        assertEquals(GlobalNavActivity.class.getName(), started.getComponent().getClassName());
        nav = Robolectric.buildActivity(GlobalNavActivity.class, started).setup();
        idle();
        // Drawing lays out the widgets so each m_control rectangle holds real coordinates before
        // tapControl reads it.
        draw(GlobalNav.instance.m_mainView);
    }

    /**
     * A press and release at one point, then idle so work posted by the touch handlers runs before
     * the caller asserts.
     */
    private static void tap(View v, int x, int y)
    {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /**
     * Hits a widget's control rectangle dx pixels in from its left edge at its vertical centre;
     * for example, dx 5 lands just inside the left end of a slider or selector.
     */
    private static void tapControl(int widget, int dx)
    {
        Rect r = GNSWidgetCollection.instance.m_widgets.get(widget).m_control;
        tap(GlobalNav.instance.m_mainView, r.left + dx, r.centerY());
    }

    /** The Global Nav as the engine drives it, through the title bar's close button. */
    @Test
    public void queuedEventsBuildTheDialogTabsLoadTheirPagesAndCloseReportsFinished() throws Exception
    {
        openGlobalNav();

        assertTrue(GlobalNav.instance.isShowing());
        // The opening is reported to the engine as system event 4.
        assertTrue(trace().contains("systemEvent 4 0"));
        assertEquals(0, GlobalNavActivity.sm_events.size());
        assertEquals(1, GluJNICallback.gnsEvent(GlobalNav.GNS_EVENT_IS_VISIBLE, 0, null, null));
        assertEquals("Settings", GlobalNav.instance.getCurrentTabString());
        GNSWidgetCollection widgets = GNSWidgetCollection.instance;
        assertEquals(Arrays.asList(GNSWidgetCollection.WIDGET_SWITCH, GNSWidgetCollection.WIDGET_SLIDER, GNSWidgetCollection.WIDGET_SELECTOR, GNSWidgetCollection.WIDGET_BUTTON),
                     Arrays.asList(widgets.m_widgets.stream().map(w -> w.m_type).toArray()));
        assertEquals("Hard", widgets.m_widgets.get(2).m_texts.get(widgets.m_widgets.get(2).m_value));

        tapControl(0, 5);
        // Switch 0 was added with value 1, so one tap reports widget 0 with its new value 0.
        assertEquals("gnsCallbackEvent 0 0", trace().get(trace().size() - 1));

        GlobalNav.GlobalNavTabView tabs = GlobalNav.instance.m_tabView;    // four tabs: the engine's flag 3 is always cleared
        // With four equal tabs, 5/8 of the width falls in the third tab, which spans 4/8 to 6/8
        // and is the blog.
        tap(tabs, tabs.getWidth() * 5 / 8, tabs.getHeight() / 2);
        // The expected page is the server, the blog path and REQUIRED_PARAMETER filled with the
        // app id set during opening and the game's device id.
        assertEquals(GlobalNav.URL_SERVER + GlobalNav.URL_BLOG + "?" + String.format(GlobalNav.REQUIRED_PARAMETER, "app42", h.game.m_deviceID),
                     shadowOf(GlobalNav.instance.m_mainView).getLastLoadedUrl());
        assertEquals("Blog", GlobalNav.instance.getCurrentTabString());

        GlobalNav.GlobalNavTitleView title = GlobalNav.instance.m_titleView;
        // Five pixels in from the right edge of the title bar is the close button.
        tap(title, title.getWidth() - 5, title.getHeight() / 2);
        assertFalse(GlobalNav.instance.isShowing());
        assertTrue(nav.get().isFinishing());
        // Destroying here, not in tearDown, lets the test check the last callback and the cleared
        // instance afterwards.
        nav.pause().stop().destroy();
        assertEquals("gnsCallbackEvent 256 0", trace().get(trace().size() - 1));
        assertNull(GlobalNavActivity.instance);
    }

    @Test
    public void withTheAboutTabHiddenTheFirstTabShowsItsPage() throws Exception
    {
        // Clearing the first flag hides the About tab; with three equal tabs left, width/6 lands
        // in the first of them.
        openGlobalNav("\0\1\1\1\1");
        GlobalNav.GlobalNavTabView tabs = GlobalNav.instance.m_tabView;    // high scores, blog, feedback
        tap(tabs, tabs.getWidth() / 6, tabs.getHeight() / 2);

        assertEquals("http://www.sample-host.example/yt_market_test.htm", shadowOf(GlobalNav.instance.m_mainView).getLastLoadedUrl());
        // The first tab is now a web page, so the main view is not in its settings mode.
        assertFalse(GlobalNav.instance.m_mainView.isSettings());
    }

    /** A 350-pixel-wide surface gives a 315-pixel bar, four tabs of 78: the last 3 pixels are past the last tab. */
    @Test
    public void aPressPastTheLastTabLiftedOutsideTheBarSelectsNothing() throws Exception
    {
        h.game.m_screenWidth = 350;    // as the dummy view's surface reports it
        openGlobalNav();
        GlobalNav.GlobalNavTabView tabs = GlobalNav.instance.m_tabView;
        // x = width - 1 is 314 on a 315-pixel bar, past the fourth tab's last pixel at 311 (4 × 78
        // = 312), so the press touches no tab.
        touch(tabs, MotionEvent.ACTION_DOWN, tabs.getWidth() - 1, tabs.getHeight() / 2);
        // Released five pixels above the bar, outside it.
        touch(tabs, MotionEvent.ACTION_UP, tabs.getWidth() - 1, -5);
        idle();

        assertEquals(0, tabs.getSelectedTab());
        assertTrue(GlobalNav.instance.isShowing());
    }

    @Test
    public void aLinkInTheNavLoadsOnceAndAVideoLinkLeavesTheWebView() throws Exception
    {
        openGlobalNav();
        GlobalNavMainView main = GlobalNav.instance.m_mainView;
        WebViewClient client = shadowOf(main).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(main, "http://localhost:8080/blog/2.html"));
        assertEquals("http://localhost:8080/blog/2.html", shadowOf(main).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(main, "vnd.youtube:clip"));
        assertEquals("vnd.youtube:clip", shadowOf(h.game).getNextStartedActivity().getDataString());
    }

    @Test
    public void anImageAnchoredRightEndsAtX()
    {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(10);
        image.setIntrinsicHeight(4);
        // The 10 × 4 image is placed right-anchored at x 30, y 2; the asserted bounds run from 21
        // to 30 across and 2 to 5 down, that is 30 - 10 + 1 = 21 and 2 + 4 - 1 = 5.
        GluUtil.drawImage(new Canvas(Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888)), image, 30, 2, true);
        assertEquals(new Rect(21, 2, 30, 5), image.getBounds());
    }

    @Test
    public void eachSettingsWidgetReportsItsNewValueToTheEngine() throws Exception
    {
        openGlobalNav();
        Rect slider = GNSWidgetCollection.instance.m_widgets.get(1).m_control;

        tapControl(1, slider.width() / 2);
        tapControl(2, 5);
        tapControl(3, 5);

        // The slider, added at 40, reports 50 when tapped at its midpoint; the selector tapped
        // near its left end moves from Hard to option 0; the button reports 1.
        assertEquals(Arrays.asList("gnsCallbackEvent 1 50", "gnsCallbackEvent 2 0", "gnsCallbackEvent 3 1"),
                     trace().subList(trace().size() - 3, trace().size()));
    }

    @Test
    public void backOnTheSettingsTabAndTheMoreGamesButtonCloseTheDialog() throws Exception
    {
        openGlobalNav();
        // Back while the settings tab shows closes the dialog rather than changing tab.
        GlobalNav.instance.m_mainView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(GlobalNav.instance.isShowing());
        // Destroyed so the second openGlobalNav builds a fresh activity from a new intent.
        nav.pause().stop().destroy();

        openGlobalNav();
        GlobalNav.GlobalNavTitleView title = GlobalNav.instance.m_titleView;
        // Drawn first so the title bar's button areas are laid out; five pixels from its left edge
        // is the more-games button.
        draw(title);
        tap(title, 5, title.getHeight() / 2);
        assertFalse(GlobalNav.instance.isShowing());
        Intent moreGames = shadowOf(h.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreGames.getAction());
        assertEquals(h.game.m_nativeProperties.get(GameLet.KEY_MORE_GAMES_URL), moreGames.getDataString());
    }

    /**
     * Set by dialogCallback; it is static because the callback is static and is found only by
     * name.
     */
    public static int sm_pressed = 0;

    /**
     * Looked up by class and method name through GluUtil.getMethod, so renaming either breaks the
     * engine-dialog test.
     */
    public static void dialogCallback(int button)
    {
        sm_pressed = button;
    }

    @Test
    public void anEngineDialogOverTheGlobalNavCallsBack() throws Exception
    {
        openGlobalNav();
        GluUtil.openModalDialog(null, "Over the nav", "Yes", "No", GluUtil.getMethod("com.nordanix.android.GlobalNavTest", "dialogCallback"));
        idle();

        assertTrue(h.game.m_modalDialog.isShowing());
        // The positive button's constant is what reaches the callback.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(DialogInterface.BUTTON_POSITIVE, sm_pressed);
    }

    /** An engine link opens in the in-game web view over three quarters of the screen. */
    @Test
    public void platformRequestOpensTheWebViewAndATapOnTheGameBelowClosesIt() throws Exception
    {
        // The engine passes the link as raw bytes.
        GluJNICallback.platformRequest("http://localhost:8080/news.html".getBytes());
        idle();

        GluWebView web = h.game.m_webView;
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("http://localhost:8080/news.html", shadowOf(web).getLastLoadedUrl());
        // Both the stored offset and the measured height are three quarters of the screen height.
        assertEquals(HEIGHT * 3 / 4, h.game.m_webViewOffset);
        assertEquals(HEIGHT * 3 / 4, web.getMeasuredHeight());

        // A press 20 pixels above the bottom edge lands on the game view, not the web view, and
        // closes the web view.
        touch(GluView.instance, MotionEvent.ACTION_DOWN, 100, HEIGHT - 20);
        idle();
        assertEquals(View.GONE, web.getVisibility());
        // Closing is reported to the engine as system event 5.
        assertEquals("systemEvent 5 0", trace().get(trace().size() - 1));

        GluJNICallback.platformRequest("http://localhost:8080/news.html".getBytes());
        idle();
        // Back inside the web view also closes it, checked through m_webViewOpen.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(h.game.m_webViewOpen);
    }

    @Test
    public void upgradeAndMoreGamesGoOutAsViewIntentsAndUpgradeEndsTheGame()
    {
        GluJNICallback.moreGames();
        Intent moreGames = shadowOf(h.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreGames.getAction());
        assertEquals(h.game.m_nativeProperties.get(GameLet.KEY_MORE_GAMES_URL), moreGames.getDataString());
        // More games leaves the game running; upgrade, below, also finishes the activity.
        assertFalse(h.game.isFinishing());

        GluJNICallback.upgrade();
        Intent upgrade = shadowOf(h.game).getNextStartedActivity();
        assertEquals(h.game.m_nativeProperties.get(GameLet.KEY_UPGRADE_URL), upgrade.getDataString());
        assertTrue(h.game.isFinishing());
    }
}
