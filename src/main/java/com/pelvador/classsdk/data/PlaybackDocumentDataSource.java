/*
 * Supplies a class's playback document messages: getDocumentList answers through the callback with
 * either the class info and its message list, or a failure message.
 */
package com.pelvador.classsdk.data;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.service.MessageServer;

import java.util.List;

public interface PlaybackDocumentDataSource {

    interface LoadDocumentCallback {

        void onLoaded(ClassInfo classInfo, List<MessageServer.MsgInfo> info);

        void onDataNotAvailable(String msg);
    }

    void getDocumentList(ClassInfo classInfo, LoadDocumentCallback callback);
}
