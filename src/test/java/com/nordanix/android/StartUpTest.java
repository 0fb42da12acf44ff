package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest
{
    private final GameHarness h = new GameHarness();

    @After
    public void tearDown()
    {
        h.finish();
    }

    /** Job 1: application, activity, properties, device info, dummy GL view, then the resource menu. */
    @Test
    public void startUpReachesTheResourceMenu() throws Exception
    {
        GameHarness.backupDisclosed();
        h.launch();

        assertTrue(GluApplication.instance instanceof com.nordanix.android.toyshop_paid.Toyshop);
        assertTrue(new File(GameHarness.saveDir(), GameLet.NATIVE_PROPERTIES_FILENAME).exists());
        assertEquals("http://localhost:8080/toyshopEB.big", h.game.m_nativeProperties.get(GameLet.KEY_RES_FILE_URL));
        assertEquals("1", h.game.m_versionMajor);
        assertNotNull(h.game.m_deviceID);
        assertNotNull(h.game.dummyView);

        ResFileDownloadView menu = h.openMenu();

        assertNotNull(menu);
        assertNotNull(GluDownloadResMgr.instance);
        assertEquals(1, GameHarness.count("initJNILink"));
        assertEquals(GameHarness.HEIGHT, h.game.m_screenHeight);
        assertEquals(ResFileDownloadView.ST_CHECKSUM, GameHarness.tick(menu));
        GameHarness.tickUntil(menu, ResFileDownloadView.ST_DOWNLOAD_PROMPT);
        assertTrue(GameHarness.texts(menu).contains("Phone memory"));
    }
}
