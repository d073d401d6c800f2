/*
 * Success delivers an InterstitialInfo; failure comes through the inherited onError.
 */
package com.pelvador.classsdk.interfaces;

import com.pelvador.classsdk.data.model.InterstitialInfo;

public interface InterstitialInfoCallback extends ErrorCallback {
    public void onSuccess(InterstitialInfo info);
}
