/*
 * Checks that saves are copied to /sdcard/glu/toyshop when the harness finishes the game, that
 * they are copied back when the save directory is empty at launch with a notice, and that the
 * backup policy notice shows only once. setUp makes /sdcard if it is absent and reports external
 * storage as mounted. tearDown deletes the tree only when this test made it.
 */
package com.nordanix.android;

import static com.nordanix.android.GameHarness.*;
import static org.junit.Assert.*;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Saves are copied to the SD card on destroy and restored on a fresh install. The SD card
 * is the fixed path /sdcard that the code names: the test makes it and removes it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveBackupTest
{
    private static final File SDCARD = new File("/sdcard");
    private GameHarness h = new GameHarness();
    /**
     * True only when mkdir created the directory, so an /sdcard that already existed is never
     * deleted.
     */
    private boolean madeSdCard;

    @Before
    public void setUp()
    {
        madeSdCard = SDCARD.mkdir();
        assertTrue(SDCARD.isDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception
    {
        h.finish();
        if (madeSdCard)
        {
            try (var paths = Files.walk(SDCARD.toPath()))
            {
                // Reverse order deletes children before their directories, since a directory must
                // be empty to delete.
                paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * Formats a string resource of the running application with the given arguments.
     */
    private static String text(int id, Object... args)
    {
        return String.format(RuntimeEnvironment.getApplication().getString(id), args);
    }

    @Test
    public void savesBackedUpOnDestroyAreRestoredIntoAnEmptySaveDirectoryWithANotice() throws Exception
    {
        backupDisclosed();
        h.launch();
        byte[] save = resourceData(200);
        write(new File(saveDir(), "slot1.sav"), save);
        h.finish();

        File backup = new File("/sdcard/glu/toyshop/slot1.sav");
        assertArrayEquals(save, Files.readAllBytes(backup.toPath()));
        // Only saves are backed up, not the native properties file.
        assertFalse(new File("/sdcard/glu/toyshop", GameLet.NATIVE_PROPERTIES_FILENAME).exists());

        // The backup on the card survives, so the next launch has something to restore.
        for (File f : saveDir().listFiles()) f.delete();    // a fresh install
        h = new GameHarness().launch();

        assertArrayEquals(save, Files.readAllBytes(new File(saveDir(), "slot1.sav").toPath()));
        // The restore notice names the app.
        assertEquals(text(R.string.IDS_RESTORE_OCCURED, text(R.string.app_name)), h.game.m_modalDialogText);
    }

    @Test
    public void withSavesPresentTheBackupPolicyIsDisclosedOnce() throws Exception
    {
        // Without backupDisclosed, a save present at launch triggers the disclosure, which names
        // the app twice and the backup path.
        write(new File(saveDir(), "slot1.sav"), resourceData(200));
        h.launch();
        String app = text(R.string.app_name);
        assertEquals(text(R.string.IDS_BACKUP_DISCLOSURE, app, app, "/sdcard/glu/toyshop"), h.game.m_modalDialogText);
        idle();
        assertTrue(h.game.m_modalDialog.isShowing());
        h.finish();

        h = new GameHarness().launch();
        // A second launch shows no notice: the disclosure is remembered.
        assertNull(h.game.m_modalDialogText);
    }
}
