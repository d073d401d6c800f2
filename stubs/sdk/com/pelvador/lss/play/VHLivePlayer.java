package com.pelvador.lss.play;

import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayer;

/**
 * Stand-in for the maker's H5 live player (a closed SDK, a renderer): it keeps the room and
 * settings it is given; start reports event -273 ("ready") and the START state, playing nothing.
 */
public class VHLivePlayer extends VHPlayer {
    private String mDPI;
    private String mRoomId;
    private String mToken;

    private VHLivePlayer(Builder builder) {
        setmBufferSeconds(builder.bufferSeconds);
    }

    public void setDPI(String dpi) {
        mDPI = dpi;
    }

    public void start(String roomId, String token) {
        mRoomId = roomId;
        mToken = token;
        postEvent(-273, "ready");
        setState(Constants.State.START);
    }

    public static class Builder {
        private int bufferSeconds;

        public Builder bufferSeconds(int bufferSeconds) {
            this.bufferSeconds = bufferSeconds;
            return this;
        }

        public VHLivePlayer build() {
            return new VHLivePlayer(this);
        }
    }
}
