package com.pelvador.vhallrtc.common;

/**
 * Stand-in for the maker's RTC audio routing (a closed SDK, a device): only the device type that
 * WatchRTC names.
 */
public class AppRTCAudioManager {
    public enum AudioDevice {
    }
}
