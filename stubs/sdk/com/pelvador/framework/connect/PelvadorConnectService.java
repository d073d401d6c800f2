package com.pelvador.framework.connect;

import com.pelvador.message.ConnectServer;

/**
 * Stand-in for the maker's connection service (a closed SDK): only the listener type that the
 * project implements.
 */
public class PelvadorConnectService {

    public interface OnConnectStateChangedListener {
        void onStateChanged(ConnectServer.State state, int errorCode);
    }
}
