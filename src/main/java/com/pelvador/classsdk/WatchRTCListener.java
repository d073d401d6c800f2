/*
 * Gets the outcome of WatchRTC's server mic switches; SimpleWatchRTCListener gives empty bodies,
 * so only the needed method has to be overridden.
 */
package com.pelvador.classsdk;

import android.os.Bundle;

public interface WatchRTCListener {

    void onPublishMicSuccess();


    void onPublishMicError(String errorMsg, Bundle result);


    class SimpleWatchRTCListener implements  WatchRTCListener{
        @Override
        public void onPublishMicSuccess() {
        }

        @Override
        public void onPublishMicError(String errorMsg, Bundle result) {
        }
    }

}
