/*
 * Holds one WebSocket to the room's message server, opened from the constructor with the class
 * info's srv and token. OkHttp calls the listener on its own threads; each event is posted to the
 * main looper, where text frames are parsed into MsgInfo and passed to the Callback along with
 * connected, failed and closed notices. MsgInfo, Step and Position are plain holders that the
 * parser fills and the document view draws from.
 */
package com.pelvador.classsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.classsdk.ClassInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * 消息服务 WebSocket 连接，接收课堂消息并在主线程回调
 * <p>
 * Each text frame is one raw room message, parsed by MessageBridgeInternalImpl.getMsgFromStr.
 */
public final class MessageServer {
    private static final String TAG = "MessageServer";
    /**
     * Callback and class info are fixed at construction; connect reads them and does nothing if
     * either is null.
     */
    private Callback mCallback;
    private Handler mDelivery;
    /**
     * Null when no socket was opened and after disconnect.
     */
    private WebSocket ws;
    private ClassInfo classData;

    /**
     * Opens the socket to classData.message.srv with classData.message.token right away.
     */
    public MessageServer(Callback callback, ClassInfo classDataSource) {
        mCallback = callback;
        mDelivery = new Handler(Looper.getMainLooper());
        classData = classDataSource;
        connect();
    }

    private void connect() {
        // With no srv the socket is never opened and the Callback gets no connect, failure or
        // close notice at all.
        if (classData == null || mCallback == null || TextUtils.isEmpty(classData.message.srv)) {
            return;
        }
        // A read timeout of 0 turns it off, so a quiet room does not drop the socket.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
        // "?token=" is appended straight to srv, so srv must carry no query of its own.
        Request wsRequest = new Request.Builder()
                .url(classData.message.srv + "?token=" + classData.message.token)
                .build();
        ws = okHttpClient.newWebSocket(wsRequest, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                Log.e(TAG, "messageServer on Open");
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onMsgServerConnected();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, final String text) {
                Log.e(TAG, text);
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        // Parsing also happens on the main looper, and frames that getMsgFromStr
                        // cannot read are dropped without a callback.
                        MsgInfo msgInfo = MessageBridgeInternalImpl.getMsgFromStr(classData, text);
                        if (msgInfo != null) {
                            mCallback.onEvent(msgInfo);
                        }
                    }
                });
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answering the server's close frame with code 1000 completes the handshake so
                // that onClosed follows.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                Log.e(TAG, "code:" + code + " reason:" + reason);
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onMsgServerClosed();
                    }
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                Log.e(TAG, "MessageServer onFailure:" + t.getMessage());
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        // The Callback gets no reason for the failure; the throwable only reaches
                        // the log.
                        mCallback.onConnectFailed();
                    }
                });
            }
        });
        // Shutting the dispatcher's executor down after the socket is requested still lets the
        // queued connect run, while its threads end once idle, since this client makes no other
        // calls.
        okHttpClient.dispatcher().executorService().shutdown();
    }

    /**
     * Safe to call when not connected.
     */
    public void disconnect() {
        if (ws != null) {
            // close sends a normal close frame and cancel then drops the connection at once;
            // clearing the field makes a second call do nothing.
            ws.close(1000, "closed by user");
            ws.cancel();
            ws = null;
        }
    }

    public interface Callback {
        void onEvent(MsgInfo msgInfo);

        void onMsgServerConnected();

        void onConnectFailed();

        void onMsgServerClosed();
    }

    /**
     * One room event as getMsgFromStr parses it; which fields are set depends on the event.
     */
    public static class MsgInfo {
        public int event;
        public int play_type;
        public int status;
        public int showType;
        public int page;
        public int isPopEvaluate;
        /**
         * For messages from a replay list, milliseconds from the replay's start; the document view
         * compares it with the playback time.
         */
        public int time;
        public int rewardNum;
        public int rewardTotalNum;
        public int sync_doc;
        public int classRole;
        public String type;
        public String join_id;
        public String nickName;
        public String target_id;
        public String user_id;
        public String content;
        public String id;
        public String webinar_id;
        public String sign_show_time;
        public String doc;
        public String pptUrl;
        public String msg;
        public String phone;
        public String pass_channel_id;
        public String classStatus;
        public String user;
        public String record_id;
        public String progress_rate;
        public String point_num;
        /**
         * Set for publish-start messages; ClassEventsTest expects an empty array, not null, when
         * the message lists none.
         */
        public String[] online;
        /**
         * Set for stroke events such as board_add, from the message's nested data.
         */
        public Step step;
    }

    /**
     * One stroke of the document or whiteboard.
     */
    public static class Step {
        public int type;
        public int color;
        public int id;
        public int lineSize;
        public int fb;
        public int fi;
        public int fs;
        public String pageID;
        public String ft;
        /**
         * Ordered points of a free-hand stroke; when null the stroke is the straight line from
         * sPoint to tPoint.
         */
        public List<Position> points;
        public Position sPoint;
        public Position tPoint;
    }

    public static class Position {
        public double x;
        public double y;
    }
}
