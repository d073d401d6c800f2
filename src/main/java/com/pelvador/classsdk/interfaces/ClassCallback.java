/*
 * Receives a class session's events, incoming messages and errors through separate callbacks.
 */
package com.pelvador.classsdk.interfaces;

import com.pelvador.classsdk.service.MessageServer;

public interface ClassCallback {
    void onEvent(int what, String msg);

    void onMessageReceived(MessageServer.MsgInfo msg);

    void onError(int code, String msg);

}
