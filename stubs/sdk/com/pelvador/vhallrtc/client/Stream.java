package com.pelvador.vhallrtc.client;

/**
 * Stand-in for the maker's RTC stream (a closed SDK, a device): it carries no media.
 */
public class Stream {
}
