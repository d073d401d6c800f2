/*
 * Shared failure half of the callbacks: an integer code and a message.
 */
package com.pelvador.classsdk.interfaces;

public interface ErrorCallback {
    public void onError(int code, String msg);
}
