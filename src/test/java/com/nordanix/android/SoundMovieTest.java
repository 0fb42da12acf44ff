/*
 * Robolectric tests that drive the engine's callbacks on GluJNICallback (PCM sound, mp3, vibration
 * and movie events) and check their Android side through shadows and through DeviceSound's private
 * fields, read by reflection. Each test gets a fresh GameHarness whose game is started in setUp
 * and finished in tearDown. Every buffer written to any AudioTrack is copied into `written`, so
 * the last element is always the most recent write. The recording listener is registered through a
 * static ShadowAudioTrack method, so tearDown must remove it before the next test adds its own.
 */
package com.nordanix.android;

import static com.nordanix.android.GameHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Sound (DeviceSound) and the intro movie (DeviceMovie), as the engine drives them. */
@RunWith(RobolectricTestRunner.class)
public class SoundMovieTest
{
    private final GameHarness h = new GameHarness();
    /**
     * Each entry is a clone, so later reuse of the array handed to the listener cannot change what
     * was recorded.
     */
    private final List<byte[]> written = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> written.add(data.clone());

    @Before
    public void setUp() throws Exception
    {
        backupDisclosed();
        h.startGame();
        // The listener is added after the game has started, so start-up writes are not recorded
        // and only the test body's writes appear in `written`.
        ShadowAudioTrack.addAudioDataListener(recorder);
    }

    @After
    public void tearDown()
    {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        h.finish();
    }

    /**
     * Appends a NUL terminator for the engine's C-string arguments, so "music.mp3" becomes 10
     * bytes ending in 0. It uses the platform default charset.
     */
    private static byte[] cString(String s)
    {
        return (s + "\0").getBytes();
    }

    /** The engine's PCM stream, with silence while other music plays until sound is turned on. */
    @Test
    public void theEnginesPcmStreamsToTheTrackAndIsSilencedWhileOtherMusicPlays() throws Exception
    {
        GluJNICallback.initAudioPlayback(16, 2, 22050);
        // DeviceSound keeps the track in a private field, so identity and state are checked by
        // reflection.
        AudioTrack track = ReflectionHelpers.getField(DeviceSound.instance, "m_audioTrack");
        assertNotNull(track);
        byte[] pcm = GluJNICallback.getAudioDataArray(8);
        // The bytes are set to 1 through 8, so a real write can be told apart from the all-zero
        // silence asserted later.
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i + 1);

        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_RESUME, 0, null);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 8, pcm);
        assertArrayEquals(pcm, written.get(written.size() - 1));
        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_PAUSE, 0, null);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());

        // other music starts; the track is rebuilt after the game comes back
        shadowOf((AudioManager) h.game.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        // Pausing and resuming while other music is active makes DeviceSound build a new track, so
        // the old reference no longer matches.
        h.controller.pause().resume();
        assertNotSame(track, ReflectionHelpers.getField(DeviceSound.instance, "m_audioTrack"));
        assertEquals(1, GluJNICallback.oemAudioIsPlaying());
        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 8, pcm);
        // With other music playing, the write still reaches the track, but as eight zero bytes of
        // the same length.
        assertArrayEquals(new byte[8], written.get(written.size() - 1));

        // Only this event lifts the silencing; after it the same buffer passes through unchanged.
        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_USER_TURNED_SOUND_ON, 0, null);
        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_WRITE_AUDIO_DATA, 8, pcm);
        assertArrayEquals(pcm, written.get(written.size() - 1));

        GluJNICallback.soundEvent(DeviceSound.SOUND_EVENT_DESTROY, 0, null);
        assertNull(ReflectionHelpers.getField(DeviceSound.instance, "m_audioTrack"));
    }

    @Test
    public void mp3EventsPlayPauseResumeAndDisableAnOptionalFile() throws Exception
    {
        // Every media source reports a duration of 1000 and a preparation delay of 0, so the
        // shadow player can reach STARTED without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Both files must exist in the save directory, because the C strings passed below name
        // them relative to it.
        write(new File(saveDir(), "music.mp3"), resourceData(100));
        write(new File(saveDir(), "voice.mp3"), resourceData(100));

        GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_SOUND_ENABLED, 0, null);
        GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_PLAY, 1, cString("music.mp3"));
        MediaPlayer player = ReflectionHelpers.getField(DeviceSound.instance, "m_ourMP3");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());

        GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_PAUSE, 0, null);
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_RESUME, 0, null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_SOUND_DISABLED, 0, null);
        // Disabling sound releases the player, which leaves the shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        GluJNICallback.mp3Event(DeviceSound.MP3_EVENT_PLAY, 0, cString("voice.mp3"));
        // While sound is disabled, a play request creates no player, so the field stays null.
        assertNull(ReflectionHelpers.getField(DeviceSound.instance, "m_ourMP3"));
    }

    @Test
    public void vibrationStartsAndStops()
    {
        Vibrator vibrator = (Vibrator) h.game.getSystemService(Context.VIBRATOR_SERVICE);
        // The second argument is the duration in milliseconds that the shadow reports back.
        GluJNICallback.vibrationEvent(1, 200);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        GluJNICallback.vibrationEvent(0, 0);
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    /** The intro movie plays over the game, pauses, resumes and ends back in the game. */
    @Test
    public void theIntroMoviePlaysPausesResumesAndEndsBackInTheGame() throws Exception
    {
        // The movie plays only when this file exists in the save directory; the next test shows
        // the result without it.
        write(new File(saveDir(), "Gman_intro.3gp"), resourceData(100));
        VideoView video = h.game.findViewById(R.id.movieview);

        assertEquals(1, GluJNICallback.movieEvent(1, null));
        // Showing the view is posted to the main looper, so idle() must run it before visibility
        // and the video path can be checked.
        idle();
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(new File(saveDir(), "Gman_intro.3gp").getAbsolutePath(), shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Event 5 is the status query: it answers 1 while the movie is showing and 0 once it has
        // ended.
        assertEquals(1, GluJNICallback.movieEvent(5, null));

        GluJNICallback.movieEvent(2, null);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        GluJNICallback.movieEvent(3, null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        GluJNICallback.movieEvent(4, null);
        // Hiding the view is also posted, so the looper must idle again before GONE can be
        // checked.
        idle();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(0, GluJNICallback.movieEvent(5, null));
        // After the movie, focus returns to the game's GL view.
        assertTrue(GluView.instance.isFocused());
    }

    @Test
    public void aMovieEndsByItselfAndAMissingOneAnswersZero() throws Exception
    {
        // Without the file, the start event answers 0 and the status query also answers 0.
        assertEquals(0, GluJNICallback.movieEvent(1, null));
        assertEquals(0, GluJNICallback.movieEvent(5, null));

        write(new File(saveDir(), "Gman_intro.3gp"), resourceData(100));
        GluJNICallback.movieEvent(1, null);
        idle();
        VideoView video = h.game.findViewById(R.id.movieview);
        // Calling the completion listener directly with a null player stands for the video
        // reaching its end by itself, with no end event from the engine.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(0, GluJNICallback.movieEvent(5, null));
    }
}
