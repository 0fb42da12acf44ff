/*
 * Drives the resource-download menu under Robolectric against a local TestServer. Each test
 * launches the activity through GameHarness, opens the menu, taps widgets and ticks frames until
 * the menu's state machine reaches an expected state. It then checks the save directory, the
 * menu's texts and what a fresh GluDownloadResMgr reports. Server fields set before a download
 * (chunkDelayMs, dropOnceAfter, status) decide how that download goes. GameLet's static expected
 * size and checksum, and the GluDownloadResMgr singleton, are shared across steps, so tearDown
 * must finish the harness, which restores the statics, before it closes the server.
 */
package com.nordanix.android;

import static com.nordanix.android.GameHarness.*;
import static com.nordanix.android.ResFileDownloadView.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The resource menu and GluDownloadResMgr, downloading from a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadMenuTest
{
    /**
     * Not final: resumeAtTheNextStart replaces it with a new harness to model a second start, and
     * tearDown finishes whichever one is current.
     */
    private GameHarness h = new GameHarness();
    private TestServer server;
    /**
     * The 5000-byte main resource file. Its length and checksum are what open makes the start-up
     * check expect, which is why progress texts read "of 5,000 bytes".
     */
    private final byte[] data = resourceData(5000);

    @Before
    public void setUp() throws Exception
    {
        server = new TestServer();
        server.files.put("/toyshopEB.big", data);
        server.files.put("/music.mp3", resourceData(1500));
        server.files.put("/voice.ogg", resourceData(2500));
        // Without this marker a fresh start shows the backup disclosure as a modal dialog over the
        // menu.
        backupDisclosed();
    }

    @After
    public void tearDown()
    {
        // finish destroys the activity and puts back GameLet's expected size and checksum, which
        // some tests overwrite.
        h.finish();
        server.close();
    }

    /** Launches and opens the menu, with the downloads pointed at the test server. */
    private ResFileDownloadView open(boolean withOptionalFiles)
    {
        // Set before launch, so a file already in the save directory is judged against this data;
        // a 2500-byte file, for example, fails the size check against 5000.
        expectResource(data);
        h.launch();
        // Put after launch, when GameLet exists, but before openMenu, where the menu opens and can
        // start a download.
        h.game.m_nativeProperties.put(GameLet.KEY_RES_FILE_URL, server.url("/toyshopEB.big"));
        if (withOptionalFiles)
        {
            String[] names = { "music.mp3", "voice.ogg" };
            for (int i = 0; i < names.length; i++)
            {
                // Optional files are numbered from 0, each with a name, a URL and its size as a
                // decimal string, for example "1500" for music.mp3.
                h.game.m_nativeProperties.put(GameLet.KEY_PREFIX_OPTIONAL_RES_FILE + i, names[i]);
                h.game.m_nativeProperties.put(GameLet.KEY_PREFIX_OPTIONAL_RES_URL + i, server.url("/" + names[i]));
                h.game.m_nativeProperties.put(GameLet.KEY_PREFIX_OPTIONAL_RES_SIZE + i, "" + server.files.get("/" + names[i]).length);
            }
        }
        return h.openMenu();
    }

    /** No resource file: the menu asks where to store it and the player picks phone memory. */
    private ResFileDownloadView downloadToPhoneMemory() throws Exception
    {
        ResFileDownloadView menu = open(false);
        // The prompt appears only after some frames, so this ticks until the state is reached
        // rather than checking at once.
        tickUntil(menu, ST_DOWNLOAD_PROMPT);
        press(menu, WIDGET_ID_DOWNLOAD_TO_DISK);
        // The press's own tick already starts the download.
        assertEquals(ST_DOWNLOADING, menu.m_state);
        return menu;
    }

    private static String text(int id)
    {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A download to phone memory that the activity's destroy cuts off part way. Returns what the
     * download thread threw, once it has ended.
     */
    private List<Throwable> destroyDuringADownload() throws Exception
    {
        // With 300 ms per chunk the download is still running when the destroy arrives; the loop
        // waits until the first bytes have landed in the file.
        server.chunkDelayMs = 300;
        downloadToPhoneMemory();
        while (resourceFile().length() == 0) Thread.sleep(10);
        // Taken before finish, so the thread can still be joined after the activity is destroyed.
        Thread thread = GluDownloadResMgr.instance.m_downloadThread;
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Anything the thread throws after the destroy is collected here; the list is written on
        // the download thread and read on the test thread.
        thread.setUncaughtExceptionHandler((t, e) -> thrown.add(e));
        h.finish();
        thread.join(10000);
        assertFalse(thread.isAlive());
        // Full speed again, so the resumed download at the next start does not crawl.
        server.chunkDelayMs = 0;
        return thrown;
    }

    /**
     * The next start offers to resume the part in phone memory; resuming asks for the rest from
     * the part's length and completes the file.
     */
    private void resumeAtTheNextStart(long part) throws Exception
    {
        // A new harness stands for the next start of the app, after the previous one was finished.
        h = new GameHarness();
        ResFileDownloadView menu = open(false);
        // A single tick is enough: with a part file present, the menu goes straight to the resume
        // prompt instead of the download prompt.
        assertEquals(ST_DOWNLOAD_RESUME, tick(menu));
        assertTrue(texts(menu).contains(String.format(text(R.string.IDS_DOWNLOAD_RESUME_PROMPT), text(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY))));
        press(menu, WIDGET_ID_RESUME);
        assertEquals(ST_DOWNLOADING, menu.m_state);
        tickUntil(menu, ST_PLAY);

        // The last Range header asks from the part's length onward, for example "bytes=2000-"
        // after a 2000-byte part.
        assertEquals("bytes=" + part + "-", server.ranges.get(server.ranges.size() - 1));
        assertArrayEquals(data, Files.readAllBytes(resourceFile().toPath()));
        // A fresh GluDownloadResMgr stands for the next start, so the cleared flag must carry over
        // between instances.
        assertFalse(new GluDownloadResMgr().m_mainResFileInterrupted);
    }

    @Test
    public void aDamagedFileFoundAtStartUpIsReportedInTheDownloadPrompt() throws Exception
    {
        // Half the expected size: the error is IDS_CHECKSUM_FAILED_SIZE formatted with 2500 and
        // 5000, followed by a newline and the rest of the prompt.
        write(resourceFile(), resourceData(2500));
        ResFileDownloadView menu = open(false);
        tickUntil(menu, ST_DOWNLOAD_PROMPT);

        String error = String.format(text(R.string.IDS_CHECKSUM_FAILED_SIZE), 2500, data.length);
        assertTrue(texts(menu).toString(), texts(menu).stream().anyMatch(t -> t.startsWith(error + "\n")));
    }

    /** No file, download prompt, phone memory, download with progress, checksum, play. */
    @Test
    public void downloadsTheResourceFileWithProgressAndPlays() throws Exception
    {
        // 60 ms per chunk spreads the download over many frames. The regex accepts any partial
        // count from 1,000 to 4,000 because which count a frame catches depends on timing.
        server.chunkDelayMs = 60;
        ResFileDownloadView menu = downloadToPhoneMemory();
        boolean progressShown = false;
        long end = System.currentTimeMillis() + 10000;
        // A hand-rolled loop with a 10 s deadline instead of tickUntil, so the texts can be
        // inspected on every frame.
        while (tick(menu) != ST_PLAY && System.currentTimeMillis() < end)
        {
            progressShown |= texts(menu).stream().anyMatch(t -> t.matches("Downloading game data: [1-4],000 of 5,000 bytes"));
            Thread.sleep(10);
        }

        assertTrue(progressShown);
        assertEquals(ST_PLAY, menu.m_state);
        assertArrayEquals(data, Files.readAllBytes(resourceFile().toPath()));
        assertFalse(GluDownloadResMgr.instance.m_mainResFileInterrupted);
        NotificationManager nm = (NotificationManager) h.game.getSystemService(Context.NOTIFICATION_SERVICE);
        // The completion notification's intent must resolve to an activity.
        android.app.Notification done = shadowOf(nm).getNotification(GluUtil.NOTIFICATION_DOWNLOAD_DONE);
        assertNotNull(h.game.getPackageManager().resolveActivity(shadowOf(done.contentIntent).getSavedIntent(), 0));
        // A tick in ST_PLAY starts the game, which creates gameView.
        tick(menu);    // play starts the game
        assertNotNull(h.game.gameView);
    }

    /** A harmless mistake: the SD card chosen with no card, then retry. */
    @Test
    public void sdCardWithoutACardGivesTheErrorPromptAndRetryAsksAgain() throws Exception
    {
        // Removed storage makes the SD card choice fail at once, without a network request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ResFileDownloadView menu = open(false);
        tickUntil(menu, ST_DOWNLOAD_PROMPT);

        press(menu, WIDGET_ID_DOWNLOAD_TO_SDCARD);
        assertEquals(ST_DOWNLOAD_ERROR, menu.m_state);
        assertTrue(texts(menu).contains(text(R.string.IDS_DOWNLOAD_FAILED_NO_SD_CARD)));

        // Retry goes back to the location prompt; it does not try the SD card again.
        press(menu, WIDGET_ID_RETRY_YES);
        assertEquals(ST_DOWNLOAD_PROMPT, menu.m_state);
    }

    @Test
    public void anInterruptedDownloadResumesAtTheNextStartWithARange() throws Exception
    {
        // The server cuts the connection once, after 2000 bytes, leaving exactly that much on
        // disk.
        server.dropOnceAfter = 2000;
        ResFileDownloadView menu = downloadToPhoneMemory();
        tickUntil(menu, ST_DOWNLOAD_ERROR);

        assertEquals(text(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED), menu.m_downloadError);
        assertEquals(2000, resourceFile().length());
        h.finish();
        resumeAtTheNextStart(2000);
    }

    @Test
    public void aDownloadCutOffByTheGamesEndIsOfferedForResumeAtTheNextStart() throws Exception
    {
        destroyDuringADownload();
        // How much arrived depends on when the destroy landed, so the test only requires a part
        // strictly between empty and complete.
        long part = resourceFile().length();
        assertTrue(part > 0 && part < data.length);
        resumeAtTheNextStart(part);
    }

    @Test
    public void theDownloadThreadEndsWithoutThrowingOnceTheActivityIsGone() throws Exception
    {
        // An empty list means the download thread ended quietly after the activity was gone.
        assertEquals(List.of(), destroyDuringADownload());
    }

    @Test
    public void restartAfterAnInterruptionDeletesThePartAndAsksAgain() throws Exception
    {
        // Because a 1000-byte part exists, retry leads to the resume prompt. Choosing restart and
        // confirming then deletes the part and clears the interrupted flag.
        server.dropOnceAfter = 1000;
        ResFileDownloadView menu = downloadToPhoneMemory();
        tickUntil(menu, ST_DOWNLOAD_ERROR);

        press(menu, WIDGET_ID_RETRY_YES);
        assertEquals(ST_DOWNLOAD_RESUME, menu.m_state);
        press(menu, WIDGET_ID_RESTART);
        press(menu, WIDGET_ID_START_OVER_YES);

        assertEquals(ST_DOWNLOAD_PROMPT, menu.m_state);
        assertFalse(resourceFile().exists());
        assertFalse(new GluDownloadResMgr().m_mainResFileInterrupted);
    }

    @Test
    public void aServerErrorGivesTheErrorPromptWithNothingToResume() throws Exception
    {
        // A 503 leaves nothing on disk, so retry returns to the download prompt instead of
        // offering a resume.
        server.status = 503;
        ResFileDownloadView menu = downloadToPhoneMemory();
        tickUntil(menu, ST_DOWNLOAD_ERROR);

        assertTrue(texts(menu).contains(text(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED)));
        assertFalse(GluDownloadResMgr.instance.m_mainResFileInterrupted);
        press(menu, WIDGET_ID_RETRY_YES);
        assertEquals(ST_DOWNLOAD_PROMPT, menu.m_state);
    }

    @Test
    public void backCancelsADownload() throws Exception
    {
        server.chunkDelayMs = 300;
        ResFileDownloadView menu = downloadToPhoneMemory();

        // Back is delivered as a key-up while the slow download runs; the menu then reports a user
        // cancel.
        menu.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        tickUntil(menu, ST_DOWNLOAD_ERROR);

        assertEquals(text(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER), menu.m_downloadError);
    }

    @Test
    public void aDownloadThatFailsTheChecksumGivesTheErrorPrompt() throws Exception
    {
        ResFileDownloadView menu = downloadToPhoneMemory();
        // Replaced after the download has started, so the finished file fails the comparison and
        // the message carries the file's real checksum. finish restores the static.
        GameLet.RES_FILE_CHECKSUM_TO_USE = new long[] { 1, 1 };
        tickUntil(menu, ST_DOWNLOAD_ERROR);

        assertEquals(String.format(text(R.string.IDS_CHECKSUM_FAILED_CHECKSUM), checksum(data)), menu.m_downloadError);
    }

    @Test
    public void deleteOnThePlayOrDeletePromptRemovesTheFile() throws Exception
    {
        // A valid file on disk leads to the play-or-delete prompt instead of a download.
        write(resourceFile(), data);
        ResFileDownloadView menu = open(false);
        tickUntil(menu, ST_PLAY_DELETE_PROMPT);

        press(menu, WIDGET_ID_DELETE);
        assertEquals(ST_DELETE_CONFIRM, menu.m_state);
        press(menu, WIDGET_ID_DELETE_YES);

        assertEquals(ST_DELETE_MESSAGE, menu.m_state);
        assertFalse(resourceFile().exists());
        assertTrue(texts(menu).contains(text(R.string.IDS_DELETE_SUCCESS)));
        // A tap anywhere on the delete message, followed by a tick, finishes the activity.
        touch(menu, MotionEvent.ACTION_DOWN, 5, 5);
        tick(menu);
        assertTrue(h.game.isFinishing());
    }

    /** The optional files are offered after the main file; yes downloads them beside it. */
    @Test
    public void optionalFilesDownloadBesideTheResourceFileAfterARetry() throws Exception
    {
        // The main file is valid, so only the optional files are fetched. A 500 fails the first
        // attempt, then 200 lets the retry fetch both into the save directory beside the main
        // file.
        write(resourceFile(), data);
        server.status = 500;
        ResFileDownloadView menu = open(true);
        tickUntil(menu, ST_DOWNLOAD_OPTIONAL_PROMPT);

        press(menu, WIDGET_ID_OPTIONAL_YES);
        tickUntil(menu, ST_DOWNLOAD_OPTIONAL_ERROR);
        server.status = 200;
        press(menu, WIDGET_ID_OPTIONAL_RETRY_YES);
        tickUntil(menu, ST_PLAY);

        assertArrayEquals(server.files.get("/music.mp3"), Files.readAllBytes(new File(saveDir(), "music.mp3").toPath()));
        assertArrayEquals(server.files.get("/voice.ogg"), Files.readAllBytes(new File(saveDir(), "voice.ogg").toPath()));
        assertEquals(2, GluDownloadResMgr.instance.getOptionalDownloadedFileCount());
    }

    @Test
    public void neverDeclinesTheOptionalFilesForGood() throws Exception
    {
        write(resourceFile(), data);
        ResFileDownloadView menu = open(true);
        tickUntil(menu, ST_DOWNLOAD_OPTIONAL_PROMPT);

        // Never, once confirmed, goes straight to play. A fresh manager then reports files
        // declined and counts the desired optional files as done, even though none exist.
        press(menu, WIDGET_ID_OPTIONAL_NEVER);
        press(menu, WIDGET_ID_OPTIONAL_NEVER_YES);
        assertEquals(ST_PLAY, menu.m_state);

        GluDownloadResMgr next = new GluDownloadResMgr();
        assertTrue(next.areAnyFilesDeclined());
        assertTrue(next.areDesiredOptionalFilesDownloaded());
        assertFalse(new File(saveDir(), "music.mp3").exists());
    }

    /** Optional media in game: the engine's delete-media and enable-media prompts. */
    @Test
    public void inGameDeleteAndEnableMediaPromptsDoWhatTheySay() throws Exception
    {
        // With every file present, the menu reaches the play-or-delete prompt and the engine
        // events can act on the media.
        write(resourceFile(), data);
        write(new File(saveDir(), "music.mp3"), server.files.get("/music.mp3"));
        write(new File(saveDir(), "voice.ogg"), server.files.get("/voice.ogg"));
        ResFileDownloadView menu = open(true);
        tickUntil(menu, ST_PLAY_DELETE_PROMPT);

        // Event 12 opens the delete-media prompt. After yes, event 14 answers 1 while the media
        // are declined; after the enable below, it answers 0.
        GluJNICallback.mp3Event(12, 0, null);
        idle();
        assertEquals(text(R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT), h.game.m_modalDialogText);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(saveDir(), "music.mp3").exists());
        assertFalse(new File(saveDir(), "voice.ogg").exists());
        assertEquals(text(R.string.IDS_DELETE_OPTIONAL_MEDIA_CONFIRM), h.game.m_modalDialogText);
        assertEquals(1, GluJNICallback.mp3Event(14, 0, null));

        // The confirmation dialog is posted 1.2 s after the delete; sleeping past that and idling
        // lets it open so its button can be clicked.
        Thread.sleep(1300);    // the confirmation opens 1.2 s later
        idle();
        clickDialog(DialogInterface.BUTTON_NEUTRAL);

        // Event 13 opens the enable-media prompt; yes clears the declined state that a fresh
        // manager reads.
        GluJNICallback.mp3Event(13, 0, null);
        idle();
        assertEquals(text(R.string.IDS_ENABLE_OPTIONAL_MEDIA_PROMPT), h.game.m_modalDialogText);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, GluJNICallback.mp3Event(14, 0, null));
        assertFalse(new GluDownloadResMgr().areAnyFilesDeclined());
        Thread.sleep(1300);
        idle();
    }
}
