/*
 * A state change updates mState at once, but the listener call is posted to the main looper, so
 * getState and isPlaying show a change before the listener hears of it. pause acts only from START
 * and resume only from PAUSE, while stop and release apply from any state.
 */
package com.pelvador.player;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;

/**
 * Stand-in for the maker's common player type (a closed SDK, a renderer): it decodes and plays
 * nothing. It keeps what it is given, moves its state as start, pause, resume, stop and release
 * ask, and reports each state and event to its listener later on the main looper.
 */
public abstract class VHPlayer {
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    private VHPlayerListener mListener;
    private Constants.State mState = Constants.State.IDLE;
    private long mPosition;
    private float mSpeed = 1.0f;
    private int mDrawMode;
    private SurfaceView mDisplay;
    private IVHVideoPlayer mVideoPlayer;
    private IVHAudioPlayer mAudioPlayer;
    private int mConnectTimeout;
    private int mReconnectTimes;
    private int mBufferSeconds;

    public Constants.State getState() {
        return mState;
    }

    public void stop() {
        setState(Constants.State.STOP);
    }

    public void pause() {
        if (mState == Constants.State.START) {
            setState(Constants.State.PAUSE);
        }
    }

    public void resume() {
        if (mState == Constants.State.PAUSE) {
            setState(Constants.State.START);
        }
    }

    public void release() {
        setState(Constants.State.END);
    }

    public void setVideoPlayer(IVHVideoPlayer videoPlayer) {
        mVideoPlayer = videoPlayer;
    }

    public void setAudioPlayer(IVHAudioPlayer audioPlayer) {
        mAudioPlayer = audioPlayer;
    }

    public boolean isPlaying() {
        return mState == Constants.State.START;
    }

    public void setDisplay(SurfaceView surfaceView) {
        mDisplay = surfaceView;
    }

    public void seekto(long pos) {
        mPosition = pos;
    }

    public float setSpeed(float rate) {
        mSpeed = rate;
        return mSpeed;
    }

    public long getPosition() {
        return mPosition;
    }

    /**
     * Nothing is loaded, so no duration is known.
     */
    public long getDuration() {
        return 0;
    }

    public void setListener(VHPlayerListener listener) {
        mListener = listener;
    }

    public void setDrawMode(int mode) {
        mDrawMode = mode;
    }

    /**
     * Nothing is buffered.
     */
    public int getRealityBufferTime() {
        return 0;
    }

    public void setmConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    public void setmReconnectTimes(int reconnectTimes) {
        mReconnectTimes = reconnectTimes;
    }

    public void setmBufferSeconds(int bufferSeconds) {
        mBufferSeconds = bufferSeconds;
    }

    protected void setState(final Constants.State state) {
        mState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onStateChanged(state);
                }
            }
        });
    }

    protected void postEvent(final int what, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onEvent(what, msg);
                }
            }
        });
    }
}
