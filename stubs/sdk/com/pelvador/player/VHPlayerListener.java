package com.pelvador.player;

/**
 * Stand-in for the maker's player listener (a closed SDK).
 */
public interface VHPlayerListener {
    void onStateChanged(Constants.State state);

    void onEvent(int what, String msg);

    void onError(int what, int errorCode, String msg);
}
