/*
 * Launch tests that run the whole start path through GameHarness: the application, properties,
 * device info, dummy GL view and then the resource menu with its ticked states. Each test calls
 * backupDisclosed before launching, and tearDown finishes the harness after each test. The last
 * test launches twice in one process, so it checks static state that survives a finish.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    private final GameHarness h = new GameHarness();

    @After
    public void tearDown()
    {
        h.finish();
    }

    /** Start-up: application, activity, properties, device info, dummy GL view, then the resource menu. */
    @Test
    public void startUpReachesTheResourceMenu() throws Exception
    {
        GameHarness.backupDisclosed();
        h.launch();

        // The launched application is the paid product's application class.
        assertTrue(GluApplication.instance instanceof com.nordanix.android.toyshop_paid.Toyshop);
        assertTrue(new File(GameHarness.saveDir(), GameLet.NATIVE_PROPERTIES_FILENAME).exists());
        // The resource file URL comes from the native properties file that start-up writes to the
        // save directory.
        assertEquals("http://localhost:8080/toyshopEB.big", h.game.m_nativeProperties.get(GameLet.KEY_RES_FILE_URL));
        assertEquals("1", h.game.m_versionMajor);
        assertNotNull(h.game.m_deviceID);
        assertNotNull(h.game.dummyView);

        ResFileDownloadView menu = h.openMenu();

        assertNotNull(menu);
        assertNotNull(GluDownloadResMgr.instance);
        // The harness trace holds exactly one initJNILink entry, so the native link is made once
        // per start.
        assertEquals(1, GameHarness.count("initJNILink"));
        assertEquals(GameHarness.HEIGHT, h.game.m_screenHeight);
        // The first tick moves the menu to the checksum state; further ticks then reach the
        // download prompt, which offers phone memory.
        assertEquals(ResFileDownloadView.ST_CHECKSUM, GameHarness.tick(menu));
        GameHarness.tickUntil(menu, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
        assertTrue(GameHarness.texts(menu).contains("Phone memory"));
    }

    /** The old save location, the cache directory, cannot be listed: start-up still reaches the menu. */
    @Test
    public void startUpGoesOnWhenTheOldSaveDirectoryCannotBeListed() throws Exception
    {
        GameHarness.backupDisclosed();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // delete succeeds only on an empty directory, so the assertion also shows that nothing was
        // left in the cache.
        assertTrue(cache.delete());
        GameHarness.write(cache, new byte[0]);    // a file where the directory was: listFiles gives null

        h.launch();
        assertNotNull(h.openMenu());
    }

    /** Two starts in one process on a screen 400 pixels tall or less: the same key and library path. */
    @Test
    public void aSecondStartInTheSameProcessUsesTheSameHvgaKeyAndLibraryPath() throws Exception
    {
        GameHarness.backupDisclosed();
        List<String> links = new ArrayList<>();
        // Both starts run in the same JVM, so static fields such as RES_FILE_URL_KEY_TO_USE carry
        // over from the first start into the second.
        for (int start = 0; start < 2; start++)
        {
            h.launch();
            h.openMenu(GameHarness.HEIGHT, GameHarness.WIDTH);
            // The key must equal the base key with a single "-hvga" suffix; had the second start
            // appended it again, it would end in "-hvga-hvga" and fail here.
            assertEquals(GameLet.KEY_RES_FILE_URL + "-hvga", GameLet.RES_FILE_URL_KEY_TO_USE);
            GameHarness.trace().stream().filter(l -> l.startsWith("initJNILink ")).forEach(links::add);
            h.finish();
        }
        assertEquals(2, links.size());
        // Both starts log the same initJNILink line, so the library path does not change between
        // starts.
        assertEquals(links.get(0), links.get(1));
    }
}
