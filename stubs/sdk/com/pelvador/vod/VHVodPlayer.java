package com.pelvador.vod;

import android.content.Context;

import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayer;

/**
 * Stand-in for the maker's H5 replay player (a closed SDK, a renderer): init keeps the replay and
 * reports event -273 ("ready"); start moves to START, playing nothing.
 */
public class VHVodPlayer extends VHPlayer {
    private String mVodId;
    private String mToken;
    private String mDPI;

    public VHVodPlayer(Context context) {
    }

    public void init(String vodId, String token) {
        mVodId = vodId;
        mToken = token;
        postEvent(-273, "ready");
    }

    public void start() {
        setState(Constants.State.START);
    }

    public long getBufferedPosition() {
        return getPosition();
    }

    public void setDPI(String dpi) {
        mDPI = dpi;
    }

    /**
     * The stand-in has no cue points.
     */
    public String getCurePoint() {
        return "";
    }
}
