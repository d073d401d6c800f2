package com.pelvador.message;

/**
 * Stand-in for the maker's connection type (a closed SDK): only the states that the project reads.
 */
public class ConnectServer {
    public enum State {
        STATE_CONNECTED, STATE_DISCONNECT, STATE_CONNECTIONG
    }
}
