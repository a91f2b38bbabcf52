/*
 * Owns one MediaPlayer and draws its output into this view's texture. setVideoPath builds and
 * prepares the player, attaching the surface at once if the texture exists, or later in
 * onSurfaceTextureAvailable. start, stop, pause and resume then act on that player and do nothing
 * without one; destroy releases it.
 */
package com.Renrivo.android.slitte.widgets;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays a video file in a loop with MediaPlayer.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoTextureView.class.getName();

    /**
     * null before setVideoPath, after a failed load and after destroy.
     */
    private MediaPlayer m_mediaPlayer;
    private String      m_path;
    /**
     * Set by pause, so that resume restarts only a video that pause interrupted.
     */
    private boolean     m_pausedWhilePlaying;

    public VideoTextureView(Context _context, AttributeSet _attrs) {
        super(_context, _attrs);
        setSurfaceTextureListener(this);
    }

    /**
     * A new path, or a changed video, reloads; the same path keeps playing.
     */
    public void setVideoPath(String _path, boolean _videoChange) {
        // The early return also needs a live player, so after a failed load the same path is tried
        // again.
        if (m_mediaPlayer != null && _path.equals(m_path) && !_videoChange) {
            return;
        }
        destroy();
        m_path = _path;
        m_mediaPlayer = new MediaPlayer();
        try {
            m_mediaPlayer.setDataSource(_path);
            m_mediaPlayer.setLooping(true);
            // Without a texture yet, onSurfaceTextureAvailable attaches the surface later.
            if (isAvailable()) {
                m_mediaPlayer.setSurface(new Surface(getSurfaceTexture()));
            }
            m_mediaPlayer.prepare();
        } catch (IOException e) {
            Log.d(TAG, "Video not loaded: " + _path, e);
            // Releasing the player on failure leaves the view empty, so later start calls do
            // nothing.
            destroy();
        }
    }

    public void start() {
        if (m_mediaPlayer != null && !m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.start();
        }
    }

    /**
     * Stops playing and goes back to the start; the video stays loaded.
     */
    public void stop() {
        if (m_mediaPlayer != null && m_mediaPlayer.isPlaying()) {
            m_mediaPlayer.pause();
            m_mediaPlayer.seekTo(0);
        }
    }

    public void pause() {
        // Playing at the moment of the call gives true, and resume restarts it; already paused or
        // empty gives false, and a later resume does nothing.
        m_pausedWhilePlaying = m_mediaPlayer != null && m_mediaPlayer.isPlaying();
        if (m_pausedWhilePlaying) {
            m_mediaPlayer.pause();
        }
    }

    public void resume() {
        if (m_pausedWhilePlaying) {
            // Cleared first, so a second resume cannot restart the video.
            m_pausedWhilePlaying = false;
            start();
        }
    }

    public void destroy() {
        if (m_mediaPlayer != null) {
            m_mediaPlayer.release();
            m_mediaPlayer = null;
        }
        // Clearing the path means the next setVideoPath always reloads.
        m_path = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (m_mediaPlayer != null) {
            m_mediaPlayer.setSurface(new Surface(surface));
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
