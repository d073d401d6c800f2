package com.pelvador.player;

import android.content.Context;

/**
 * Stand-in for the maker's classic stream player (a closed SDK, a renderer): it keeps the URL and
 * settings it is given and starts without playing anything.
 */
public class MPlayer extends VHPlayer {
    private final int mMode;
    private String mDefinition;
    private String mLogParam;
    private String mUrl;
    private int mConnectTimeout;
    private int mReconnectTimes;
    private int mBufferSeconds;

    public MPlayer(Context context, int mode) {
        mMode = mode;
    }

    public void setDefinition(String definition) {
        mDefinition = definition;
    }

    public void setLogParam(String logParam) {
        mLogParam = logParam;
    }

    public void startPlay(String url, String extra) {
        mUrl = url;
        setState(Constants.State.START);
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

    public long getBufferPosition() {
        return getPosition();
    }
}
