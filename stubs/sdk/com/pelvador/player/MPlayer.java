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

    public long getBufferPosition() {
        return getPosition();
    }
}
