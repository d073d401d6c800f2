package com.pelvador.vhallrtc.client;

/**
 * Stand-in for the maker's RTC completion callback (a closed SDK): WatchRTC only passes it on.
 */
public interface FinishCallback {
}
