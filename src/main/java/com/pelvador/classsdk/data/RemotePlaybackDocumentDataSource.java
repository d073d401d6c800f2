/*
 * Fetches the replay's message list from the record's msg_url, turns each entry into a MsgInfo
 * through getMsgFromStr, stamps it with the entry's time, sorts by that time and hands the list to
 * the callback. A missing URL, a network failure, a non-200 answer and unparsable JSON all go to
 * onDataNotAvailable instead. Both callbacks are posted to the main looper.
 */
package com.pelvador.classsdk.data;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.VHAPI;
import com.pelvador.classsdk.service.MessageBridgeInternalImpl;
import com.pelvador.classsdk.service.MessageServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a replay's document messages from record.msg_url: a JSON array of raw room messages, each
 * {"time": ms from the start, "data": "<message json>"}. Results reach the callback on the main
 * thread, in time order.
 */
public class RemotePlaybackDocumentDataSource implements PlaybackDocumentDataSource {
    /**
     * Main-looper handler shared by the success and failure paths, so the callback never runs on
     * an OkHttp thread.
     */
    private Handler mDelivery = new Handler(Looper.getMainLooper());

    @Override
    public void getDocumentList(final ClassInfo classInfo, final LoadDocumentCallback callback) {
        if (TextUtils.isEmpty(classInfo.record.msg_url)) {
            notAvailable("no msg_url", callback);
            return;
        }
        VHAPI.get(classInfo.record.msg_url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notAvailable(e.getMessage(), callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so it is consumed on every answer.
                String resultStr = response.body().string();
                if (response.code() != 200) {
                    notAvailable("msg_url answered " + response.code(), callback);
                    return;
                }
                final List<MessageServer.MsgInfo> list = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(resultStr);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        // Entries that getMsgFromStr cannot read as a message come back null and
                        // are skipped rather than failing the whole list.
                        MessageServer.MsgInfo msgInfo = MessageBridgeInternalImpl.getMsgFromStr(classInfo, obj.toString());
                        if (msgInfo != null) {
                            // A missing "time" reads as 0, which sorts that entry to the start.
                            msgInfo.time = obj.optInt("time");
                            list.add(msgInfo);
                        }
                    }
                } catch (JSONException e) {
                    // A single malformed entry drops the whole list.
                    notAvailable(e.getMessage(), callback);
                    return;
                }
                // Collections.sort is stable, so entries with equal times keep their array order;
                // example: times 3000, 0, 3000 sort to 0, 3000, 3000 with the two 3000s in input
                // order.
                Collections.sort(list, new Comparator<MessageServer.MsgInfo>() {
                    @Override
                    public int compare(MessageServer.MsgInfo a, MessageServer.MsgInfo b) {
                        return Integer.compare(a.time, b.time);
                    }
                });
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(classInfo, list);
                    }
                });
            }
        });
    }

    private void notAvailable(final String msg, final LoadDocumentCallback callback) {
        mDelivery.post(new Runnable() {
            @Override
            public void run() {
                callback.onDataNotAvailable(msg);
            }
        });
    }
}
