/*
 * The constructor publishes itself as the static instance, fetches the vibrator and samples
 * whether other music is already active. PCM output is pull-driven: initAudioPlayback builds a
 * streaming track whose periodic notification asks native code for data, which comes back through
 * writeAudioData. stop releases that track, and restart rebuilds it from the format saved on the
 * first init. MP3 playback keeps a single player that is replaced on each new play, while
 * per-channel levels stay in 0..1 and are reapplied to every new player. When other music was
 * active at the last sample and the user has not forced sound, PCM writes become silence and MP3
 * requests are refused.
 */
package com.nordanix.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;

/**
 * Streams PCM from native code through one AudioTrack, plays MP3 files through one MediaPlayer,
 * and drives the vibrator.
 */
public class DeviceSound 
{
    /**
     * Set by the constructor; the static isOEMAudioPlaying dereferences it, so it must not be
     * called before a DeviceSound exists.
     */
    public static DeviceSound instance = null;
    
    public static final int SOUND_EVENT_PAUSE = 1;
    public static final int SOUND_EVENT_RESUME = 2;
    public static final int SOUND_EVENT_DESTROY = 3;
    public static final int SOUND_EVENT_USER_TURNED_SOUND_ON = 4;
    public static final int SOUND_EVENT_SET_VOLUME = 5;
    public static final int SOUND_EVENT_WRITE_AUDIO_DATA = 6;
    
    /**
     * Passed to setPositionNotificationPeriod, so it is counted in frames; every time this many
     * frames play, native code is asked for more audio.
     */
    public static final int NOTIFICATION_PERIOD = 2048;
    
    private AudioTrack m_audioTrack = null;
    public Vibrator vibrator = null;
    /**
     * Running total of the values returned by the track's write calls.
     */
    private int bytesWritten = 0;

    public byte[] m_audioData = null;
    /**
     * Same length as m_audioData; it is written in place of the real audio while other music is
     * active.
     */
    public byte[] m_emptyData = null;
    
    public AudioManager m_audioManager = null;
    public boolean m_soundForcedByUser = false;
    public boolean m_oemAudioPlaying = false; //Music from phone outside of game.
    
    /**
     * -1 means initAudioPlayback has never run; restart checks the bit rate against -1 before
     * rebuilding.
     */
    private int m_nativeBitRate = -1;
    private int m_nativeNumChannels = -1;
    private int m_nativeFrequency = -1;
    
    /**
     * Kept on the 0..10 scale even while no track exists, so each new track starts at the last
     * level set.
     */
    private int m_pcmVolumeZeroToTen = 5;
    
    public DeviceSound()
    {
        // Assigned before determineIfAudioPlaying runs, because that method reads the audio
        // manager through instance; a second construction replaces the shared instance.
        instance = this;
        
        if (vibrator == null)
            vibrator = (Vibrator)GameLet.instance.getSystemService(Context.VIBRATOR_SERVICE);
        
        determineIfAudioPlaying();
    }
    
    /*
     * Lazily allocates the shared audio buffer and a zeroed silence buffer of the same length.
     */
    public byte[] getAudioDataArray(int length)
    {
        // Allocation happens once only: a later call with a different length gets back the first
        // buffer unchanged.
        if (m_audioData == null)
        {
            m_audioData = new byte[length];
            m_emptyData = new byte[length];
            GluUtil.zero(m_emptyData);
        }
        return m_audioData;
    }
    
    private void determineIfAudioPlaying()
    {
        if (m_audioManager == null)
            m_audioManager = (AudioManager)GameLet.instance.getSystemService(Context.AUDIO_SERVICE);
        
        // Within this class the flag is set only here, from the constructor and from restart, so
        // music that starts or stops in between is not seen until the next restart.
        m_oemAudioPlaying = instance.m_audioManager.isMusicActive();
    }

    /*
     * If enable is true elapse can be number of MS before stop.
     */
    public void vibrationEvent(boolean enable, int elapse)
    {
        // elapse is used only when enabling; disabling cancels any vibration in progress and
        // ignores it.
        if (enable)
            vibrator.vibrate(elapse);
        else
            vibrator.cancel();
    }
    
    
    /**
     * Always reports position 0.
     */
    public int getPos()
    {
        return 0;
    }
    
    public void initAudioPlayback(int nativeBitRate, int nativeNumChannels, int nativeFrequency)
    {
        // While a track exists, further calls are ignored, even with a different format, until
        // stop releases it; the saved format is what restart reuses.
        if (m_audioTrack == null)
        {
            m_nativeBitRate = nativeBitRate;
            m_nativeNumChannels = nativeNumChannels;
            m_nativeFrequency = nativeFrequency;

            // Any channel count other than 2 becomes mono, and any bit rate other than 16 becomes
            // 8-bit PCM; for example 1 channel at 16 bits gives mono 16-bit.
            final int channelConfig = (nativeNumChannels == 2 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO);
            final int audioFormat = (nativeBitRate == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
            // Twice the platform minimum: a 4096-byte minimum gives an 8192-byte buffer, and 16384
            // when isXperia reports true.
            int size = 2 * AudioTrack.getMinBufferSize(nativeFrequency, channelConfig, audioFormat);
            
            if(GameLet.instance!=null && GameLet.instance.isXperia())
        		size *= 2;            
            m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                                      nativeFrequency,
                                      channelConfig,
                                      audioFormat,
                                      size,
                                      AudioTrack.MODE_STREAM);
            // Applies the stored 0..10 level to the new track, including one rebuilt by restart.
            setVolume(m_pcmVolumeZeroToTen);
            m_audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
            {
                @Override
                public void onMarkerReached(AudioTrack arg0)
                {
                }

                @Override
                public void onPeriodicNotification(AudioTrack arg0)
                {
                    // Data is requested only once native code is ready; before that the
                    // notification passes and nothing new is written.
                    if( GameLet.instance!=null && !GameLet.instance.nativeNotReady())
            			GluJNI.requestAudioData();
                }
            });
            
            // The track is not started here; playback begins when resume calls play.
            m_audioTrack.setPositionNotificationPeriod(NOTIFICATION_PERIOD);
        }
    }
    
    public void writeAudioData(byte[] audio, int length)
    {
        // If no buffer has been allocated yet, the caller's array becomes the shared buffer.
        if (m_audioData == null)
            m_audioData = audio;
        // Audio that arrives before init or after stop is dropped.
        if (m_audioTrack == null)
            return;

        // length must fit in whichever buffer is chosen, including the silence buffer sized by the
        // first allocation.
        final byte[] buffToUse = (isOEMAudioPlaying() && !m_soundForcedByUser ? m_emptyData : audio);
        
        // In streaming mode the write can block until the track has room for the data.
        final int written = m_audioTrack.write(buffToUse, 0, length);
        bytesWritten += written;       
    }
    
    public void pause()
    {   
        if (m_audioTrack != null)
            m_audioTrack.pause();
    }
    
    public void resume()
    {
        if (m_audioTrack != null)
            m_audioTrack.play();
    }
    
    /**
     * Releases the track after stopping it, so restart can build a new one.
     */
    public void stop()
    {
        if (m_audioTrack != null)
        {
            m_audioTrack.stop();
            m_audioTrack.release();
            m_audioTrack = null;
        }
    }
    
    public void restart()
    {
        // Rebuilds only after stop has released the track and a format was recorded; the music
        // check runs again first, so the silence decision reflects the current state.
        if (m_audioTrack == null && m_nativeBitRate != -1)
        {
            determineIfAudioPlaying();
            initAudioPlayback(m_nativeBitRate, m_nativeNumChannels, m_nativeFrequency);
        }
    }
    
    public void setVolume(int volumeZeroToTen)
    {
        m_pcmVolumeZeroToTen = volumeZeroToTen;
        if (m_audioTrack != null)
        {
            // Maps 0..10 linearly onto 0..max; with a max of 1.0, level 5 gives 0.5 and level 12
            // gives 1.2, which the check below brings back to 1.0.
            float newVolume = (volumeZeroToTen * m_audioTrack.getMaxVolume()) / 10.0f;
            if (newVolume > m_audioTrack.getMaxVolume())
            {
                Debug.log("WARNING: Volume higher than max. Either a floating point error or game doesn't represent volume between 0 and 10.");
                Debug.log("val=" + newVolume + "    max=" + m_audioTrack.getMaxVolume());
                newVolume = m_audioTrack.getMaxVolume();
            }
            
            // Both channels get the same gain.
            m_audioTrack.setStereoVolume(newVolume, newVolume);
        }
    }
    
    public static boolean isOEMAudioPlaying()
    {
        return instance.m_oemAudioPlaying;
    }
    
    public static final int MP3_EVENT_PLAY                     = 1;
    public static final int MP3_EVENT_PAUSE                    = 2;
    public static final int MP3_EVENT_RESUME                   = 3;
    public static final int MP3_EVENT_SEEK                     = 4;
    public static final int MP3_EVENT_STOP                     = 5;
    public static final int MP3_EVENT_SOUND_DISABLED           = 6;
    public static final int MP3_EVENT_SOUND_ENABLED            = 7;
    public static final int MP3_EVENT_VOLUME_UP                = 8;
    public static final int MP3_EVENT_VOLUME_DOWN              = 9;
    public static final int MP3_EVENT_VOLUME_MUTE              = 10;
    public static final int MP3_EVENT_VOLUME_MAX               = 11;
    public static final int MP3_EVENT_PROMPT_DELETE_MEDIA      = 12;
    public static final int MP3_EVENT_PROMPT_ENABLE_MEDIA      = 13;
    public static final int MP3_EVENT_IS_MEDIA_DECLINED        = 14;

    public static final int MP3_SPEAKER_LEFT                    = 0;
    /**
     * All three speaker constants are 0, so a whichSpeaker of 0 passes both checks in the volume
     * methods and changes both channels, while any other value changes neither.
     */
    public static final int MP3_SPEAKER_RIGHT                   = 0;
    public static final int MP3_SPEAKER_BOTH                    = 0;
    
    private MediaPlayer m_ourMP3 = null;
    private String m_lastSoundPlayed = null;
    private boolean m_mp3IsPaused = false;
    /**
     * Starts false, so a new file will not play until enableMP3 has been called.
     */
    private boolean m_mp3Enabled = false;
    private float m_leftVolume = 0.5f;
    private float m_rightVolume = 0.5f;
    
    public void playMP3(String filename, boolean looping)
    {
        if (isOEMAudioPlaying() && !m_soundForcedByUser)
        {
            Debug.log("Attempted to play an MP3 while OEM music playing.");
            return;
        }
        
        // m_lastSoundPlayed is null before the first successful play. The enabled flag is checked
        // only for a different file or when no player exists, so replaying the last file on a live
        // but stopped player skips it.
        if (GluUtil.safeString(m_lastSoundPlayed).equals(filename) && m_ourMP3 != null)
        {
            if (m_ourMP3.isPlaying())
            {
                Debug.log("Attempted to play an MP3 already playing.");
                return;
            }
        }
        else
        {
            if (!m_mp3Enabled)
                return;
        }
        
        // The current player is torn down before the file lookup, so a request for a missing file
        // still stops the music that was playing.
        stopAndDestroyMP3();
        final File desiredFile = GluUtil.findOptionalResourceFile(filename);
        if (desiredFile == null)
        {
            Debug.log("Sound file not found on any of the potential paths. (local and SD)");
            return;
        }
        try
        {
            // The player takes its own copy of the descriptor, so the stream is closed once the
            // data source is set.
            final FileInputStream fInStream = new FileInputStream(desiredFile);
            m_ourMP3 = new MediaPlayer();
            try { m_ourMP3.setDataSource(fInStream.getFD()); } finally { fInStream.close(); }
            // prepare runs synchronously, so start can follow at once.
            m_ourMP3.prepare();
            m_ourMP3.setLooping(looping);
            // Levels come from the fields, so each new player starts at the current left and right
            // volume.
            m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
            m_ourMP3.start();
            // Recorded only after start returns, so a failed attempt never counts as the last
            // sound.
            m_lastSoundPlayed = filename;
        } catch (Exception e)
        { 
            Debug.log("MP3 playing failed. Maybe file's corrupt? TODO: Should delete file, have user re-download?\n" 
                    + "Exists: " + desiredFile.exists() + " Filename: " + desiredFile.getAbsolutePath(), e);
            // On failure the player is released and nothing counts as playing, so the next request
            // for this file tries again.
            if (m_ourMP3 != null)
                m_ourMP3.release();
            m_ourMP3 = null;
            m_lastSoundPlayed = null;
            return;
        }
    }

    public void pauseMP3()
    {
        if (m_ourMP3 != null)
        {
            m_ourMP3.pause();
            // resumeMP3 acts only when this flag is set.
            m_mp3IsPaused = true;
        }
    }
    
    public void resumeMP3()
    {
        if (m_ourMP3 != null && m_mp3IsPaused)
            m_ourMP3.start();
    }
    
    public void seekToMP3(int milliSeconds)
    {
        if (m_ourMP3 != null)
        {
            m_ourMP3.seekTo(milliSeconds);
            // Unless paused, a seek also starts playback; for example, seeking after a non-looping
            // track has finished plays it again from the new position.
            if (!m_mp3IsPaused)
                m_ourMP3.start();
        }
    }
    
    public void stopAndDestroyMP3()
    {
        if (m_ourMP3 != null)
        {
            // Cleared so the next player does not inherit the paused state.
            m_mp3IsPaused = false;
            
            m_ourMP3.stop();
            m_ourMP3.release();
            m_ourMP3 = null;
        }
    }
    
    public void disableMP3()
    {
        // Cleared before the teardown, so later play requests for a different file are refused.
        m_mp3Enabled = false;
        stopAndDestroyMP3();
    }
    
    public void enableMP3()
    {
        m_mp3Enabled = true;
    }
    
    public void volumeUpMP3(int whichSpeaker)
    {
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_LEFT)
            m_leftVolume += 0.1f;
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_RIGHT)
            m_rightVolume += 0.1f;
        correctAndSetVolume();
    }
    
    public void volumeDownMP3(int whichSpeaker)
    {
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_LEFT)
            m_leftVolume -= 0.1f;
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_RIGHT)
            m_rightVolume -= 0.1f;
        correctAndSetVolume();
    }
    
    public void volumeMinMP3(int whichSpeaker)
    {
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_LEFT)
            m_leftVolume = 0.0f;
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_RIGHT)
            m_rightVolume = 0.0f;
        correctAndSetVolume();
    }
    
    public void volumeMaxMP3(int whichSpeaker)
    {
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_LEFT)
            m_leftVolume = 1.0f;
        if (whichSpeaker == MP3_SPEAKER_BOTH || whichSpeaker == MP3_SPEAKER_RIGHT)
            m_rightVolume = 1.0f;
        correctAndSetVolume();
    }
    
    /**
     * Clamps each channel to 0..1 after a step: 0.95 + 0.1 = 1.05 becomes 1.0, and 0.05 - 0.1
     * becomes 0.0. With no live player the levels are only stored, and playMP3 applies them later.
     */
    private void correctAndSetVolume()
    {
        if (m_leftVolume < 0.0f)
            m_leftVolume = 0.0f;
        else if (m_leftVolume > 1.0f)
            m_leftVolume = 1.0f;
        if (m_rightVolume < 0.0f)
            m_rightVolume = 0.0f;
        else if (m_rightVolume > 1.0f)
            m_rightVolume = 1.0f;
        
        if (m_ourMP3 != null)
            m_ourMP3.setVolume(m_leftVolume, m_rightVolume);
    }
}
