/*
 * Success delivers JSON as a string; failure comes through the inherited onError.
 */
package com.pelvador.classsdk.interfaces;

public interface JSONCallback extends ErrorCallback{
    void onSuccess(String json);
}
