package com.pelvador.classsdk.interfaces;

import com.pelvador.classsdk.data.model.SeriesClassInfo;

import java.util.List;

/**
 * Success delivers the start time along with the series resources.
 */
public interface SeriesClassJoinCallback extends ErrorCallback{
    public void onSuccess(String resource_start_time, List<SeriesClassInfo> classInfos);
}
