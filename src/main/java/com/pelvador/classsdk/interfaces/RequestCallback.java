/*
 * Success carries no data, only completion; failure comes through onError.
 */
package com.pelvador.classsdk.interfaces;

public interface RequestCallback extends ErrorCallback {
    public void onSuccess();
}
