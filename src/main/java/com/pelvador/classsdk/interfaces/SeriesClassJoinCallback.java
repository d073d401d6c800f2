package com.pelvador.classsdk.interfaces;

import com.pelvador.classsdk.data.model.SeriesClassInfo;

import java.util.List;

/**
 * Success delivers the series validator token along with the series resources.
 */
public interface SeriesClassJoinCallback extends ErrorCallback{
    public void onSuccess(String series_validator_token, List<SeriesClassInfo> classInfos);
}
