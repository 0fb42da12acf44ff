package com.nordanix.android;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

/**
 * Plays a movie (the intro) in the VideoView of the game layout, over the game view. play() may
 * come from the engine's thread, so the view itself is only touched from GameLet's handler
 * (start() and onPostDestroy()).
 */
public class DeviceMovie implements MediaPlayer.OnCompletionListener
{
    public static DeviceMovie instance = null;

    private VideoView m_videoView = null;
    private String m_moviePath = null;
    private boolean m_active = false;

    public DeviceMovie()
    {
        instance = this;
    }

    public void initVideoView()
    {
        // Must run before start(), pause(), resume() or onPostDestroy(), which all use
        // m_videoView.
        m_videoView = (VideoView) GameLet.instance.findViewById(R.id.movieview);
        m_videoView.setVisibility(View.GONE);
        // Both are surfaces; this keeps the movie above the game's GL surface.
        m_videoView.setZOrderMediaOverlay(true);
        // A movie that plays to its end is closed through onCompletion() below.
        m_videoView.setOnCompletionListener(this);
    }

    /**
     * A missing path is looked up by its file name in the optional resource locations, as the MP3
     * files are. Returns false when the movie is not found.
     */
    public boolean play(String path)
    {
        File movie = new File(path);

        if (!movie.exists())
        {
            // Only the file name of path is used for the fallback lookup.
            movie = GluUtil.findOptionalResourceFile(GluUtil.getRelativeFilename(path));
            if (movie == null)
            {
                Debug.log("Movie not found: " + path);
                return false;
            }
        }

        m_moviePath = movie.getAbsolutePath();
        // From here isActive() is true, even before start() has shown the view.
        m_active = true;
        GameLet.instance.switchToMovieView();
        return true;
    }

    public void start()
    {
        m_videoView.setVideoPath(m_moviePath);
        m_videoView.setVisibility(View.VISIBLE);
        m_videoView.requestFocus();
        m_videoView.start();
    }

    public void pause()
    {
        m_videoView.pause();
    }

    public void resume()
    {
        m_videoView.start();
    }

    public void destroy()
    {
        GameLet.instance.endMovieView();
    }

    public void onPostDestroy()
    {
        m_videoView.stopPlayback();
        m_videoView.setVisibility(View.GONE);
        // m_active stays true until the view is stopped and hidden, not just until playback
        // completes.
        m_active = false;
        GameLet.instance.gameView.requestFocus();
    }

    public boolean isActive()
    {
        return m_active;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Completion takes the same route through GameLet as an early destroy().
        destroy();
    }
}
