/*
 * Success delivers the list of series resources; failure comes through the inherited onError.
 */
package com.pelvador.classsdk.interfaces;

import com.pelvador.classsdk.data.model.SeriesClassInfo;

import java.util.List;

public interface SeriesClassListCallback extends ErrorCallback{
    public void onSuccess( List<SeriesClassInfo> classInfos);
}
