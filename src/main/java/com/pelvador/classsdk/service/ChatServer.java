/*
 * Keeps one WebSocket open to the chat server named in a ClassInfo and passes its events to a
 * Callback on the Android main thread. Handing over class data, through the constructor or
 * setClassData, connects at once. connect first tears down any earlier socket, and the listener
 * compares its own socket with the ws field so that a replaced socket's close or failure is
 * ignored. Text frames are parsed on the main thread by getMessageInfo, which reads the event key
 * from IConnectService and builds a ChatInfo. getMessageInfo is static, so it can also read
 * records that are already plain JSON when isChatServer is false.
 */
package com.pelvador.classsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.VHAPI;
import com.pelvador.classsdk.interfaces.ErrorCallback;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天服务 WebSocket 连接，接收 IM 消息并在主线程回调
 */

public final class ChatServer {
    private static final String TAG = "ChatServer";
    private Callback mCallback;
    private Handler mDelivery;
    private WebSocket ws;
    /**
     * Starts as an empty ClassInfo, and setClassData ignores null, so this field is never null.
     */
    private ClassInfo classData = new ClassInfo();

    public ChatServer(Callback callback, ClassInfo classDataSource) {
        mCallback = callback;
        // Every listener callback is posted through this main-looper Handler, so Callback methods
        // run on the UI thread.
        mDelivery = new Handler(Looper.getMainLooper());
        // mCallback and mDelivery must be assigned before this call, because it connects at once
        // and connect returns early while mCallback is null.
        setClassData(classDataSource);
    }

    protected boolean isAvailable() {
        // classData is never null, because of its initializer and the null guard in setClassData,
        // so every instance reports true.
        if ((classData != null)) {
            return true;
        }
        return false;
    }

    public void setClassData(ClassInfo classData) {
        // A null argument keeps the current data and does not reconnect.
        if (classData == null) return;
        this.classData = classData;
        connect();
    }

    /**
     * 聊天室连接
     */
    public void connect() {
        // Closing first keeps at most one live socket. If the guard below then returns, ws is left
        // null and nothing is connected.
        disconnect();
        if (classData == null || mCallback == null || TextUtils.isEmpty(classData.chat.srv)) {
            return;
        }
        // In OkHttp a zero timeout means no timeout, so an idle chat socket is never dropped for
        // inactivity. Each connect builds a new client.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .build();

        // For a server address that starts with https, the scheme becomes wss. With webinar id 12
        // and join id 34, the path "/ws/12/34.12" is appended.
        String url = classData.chat.srv.replace("https", "wss") + "/ws/"
                + classData.webinar.id + "/"
                + classData.join.id + "." + classData.webinar.id;

        Request wsRequest = new Request.Builder()
                .url(url)
                .build();
        ws = okHttpClient.newWebSocket(wsRequest, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.e(TAG, "chatServer on Open");
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onChatServerConnected();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                super.onMessage(webSocket, text);
                Log.e(TAG, text);
                // Empty frames are dropped before any work is posted to the main thread.
                if (TextUtils.isEmpty(text) || mCallback == null) return;
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject obj = new JSONObject(text);
                            // JSON parsing runs inside the posted Runnable, so it happens on the
                            // main thread. A frame that is not valid JSON is only printed.
                            ChatInfo  chatInfo = getMessageInfo(obj, true);
                            if (chatInfo != null) {
                                mCallback.onChatMessageReceived(chatInfo);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                super.onMessage(webSocket, bytes);
                // Binary frames are only logged and never reach the callback.
                Log.e(TAG, "chatServer on Message:bytes");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                super.onClosing(webSocket, code, reason);
                Log.e(TAG, "chatServer onClosing");

            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                super.onClosed(webSocket, code, reason);
                Log.e(TAG, "code:" + code + " reason:" + reason);
                // A socket that a newer connect replaced no longer speaks for the connection.
                if (ws != null && ws != webSocket) return;
                mDelivery.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onChatServerClosed();
                    }
                });
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                super.onFailure(webSocket, t, response);
                // Throwables that are not Exceptions, such as Errors, are dropped without any
                // callback.
                if (!(t instanceof Exception)) {
                    return;
                }
                // A socket that a newer connect replaced no longer speaks for the connection.
                if (ws != null && ws != webSocket) return;
                Log.e(TAG, "ChatServer onFailure:" + t.getMessage());
                // A failure whose message is exactly "Socket closed" is reported as a normal
                // close. Every other failure goes to onConnectFailed.
                if (t.getMessage() != null && t.getMessage().equals("Socket closed")) {
                    mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onChatServerClosed();
                        }
                    });
                } else {
                    mDelivery.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onConnectFailed("ChatServer onFailure");
                        }
                    });
                }
            }
        });
        // This shuts down the client's dispatcher executor. Tasks already submitted may finish,
        // but the executor takes no new work. Each connect creates its own client, so later
        // connections are unaffected.
        okHttpClient.dispatcher().executorService().shutdown();
    }

    public void disconnect() {
        if (ws != null) {
            try {
                // Code 1000 is the normal-closure status. The IllegalStateException is swallowed
                // so that cancel and clearing ws still run.
                ws.close(1000, "closed by user");
            } catch (IllegalStateException e) {

            }
            ws.cancel();
            // Clearing ws lets the listener tell a user disconnect apart from a socket that a
            // newer connect replaced.
            ws = null;
        }
    }

    /**
     * All four methods are called on the main thread through mDelivery.
     */
    public interface Callback {

        void onChatServerConnected();

        void onConnectFailed(String reason);

        void onChatMessageReceived(ChatInfo message);

        void onChatServerClosed();
    }

    public interface ChatRecordCallback extends ErrorCallback {

        void onDataLoaded(int total, int page, List<ChatInfo> chatList);
    }
    /**
     * Filled by getMessageInfo. getMessageInfo never sets id, onlineData or questionData, and sets
     * msgData only for the msg and private events.
     */
    public static class ChatInfo implements Serializable {

        public String id;
        public String event;
        public String userId;
        public String avatar;
        public String room;
        public String time;
        public String to;
        public int role;
        public String user_name;
        public String account_id;
        public OnlineData onlineData;
        public QuestionData questionData;

        public ChatData msgData;



        public static class OnlineData {
            public String role;
            public int attend_count;
            public int concurrent_user;
            public int is_gag;
        }

        public static class QuestionData {
            /**
             * Has the same type as its parent, so an answer can carry the same fields as the
             * question.
             */
            public QuestionData answer;
            public String id;
            public String role_name;
            public String join_id;
            public String nick_name;
            public int is_open;
            public String created_at;
            public String avatar;
            public String content;

        }
        public static class ChatData implements Serializable{
            public String text;
            /**
             * A raw list. getMessageInfo fills it with String URLs.
             */
            public ArrayList img_list;
        }
    }

    /**
     * 根据event 切分处理每个消息
     * <p>
     * 此方法并不会覆盖所有回调
     * 需要自行进行完善
     *
     * @param textData ws->onMessage返回 原始数据
     * @param isChatServer 为 true 时从 "text" 字段中解码消息内容
     * @return ChatInfo 对应事件的数据Model
     */
    public static ChatInfo getMessageInfo(JSONObject textData, boolean isChatServer) {
        // Fields are filled in order, and any exception is caught at the end, so a failure partway
        // through returns a partly filled ChatInfo rather than null.
        ChatInfo chatInfo = new ChatInfo();
        try {
            JSONObject objData = null;
            if (isChatServer) {
                String data = textData.optString("text");
                // The "text" field carries URL-encoded JSON. If it is missing, optString gives an
                // empty string, the parse throws, and the outer catch returns the empty ChatInfo.
                objData = new JSONObject(URLDecoder.decode(data));
            } else {
                objData = textData;
            }
            if (objData == null) {
                return null;
            }

            chatInfo.account_id = objData.optString("account_id");
            // optString gives "" when the key is absent. The fallback then turns optInt's 0 into
            // "0", so a missing account_id ends up as "0", not empty.
            if (TextUtils.isEmpty(chatInfo.account_id)) {
                chatInfo.account_id = String.valueOf(objData.optInt("account_id"));
            }
            chatInfo.userId = objData.optString("user_id");
            if (TextUtils.isEmpty(chatInfo.userId)) {
                chatInfo.userId = String.valueOf(objData.optInt("user_id"));
            }
            chatInfo.user_name = objData.optString("user_name");
            chatInfo.avatar = objData.optString("avatar");
            chatInfo.event = objData.optString("event");
            chatInfo.room = objData.optString("room");
            chatInfo.time = objData.optString("time");
            chatInfo.role = objData.optInt("role");
            chatInfo.to = objData.optString("to");
            JSONObject dataJson = objData.optJSONObject("data");
            // "data" may be a nested object or a JSON string. Plain text leaves dataJson null and is
            // read as the message text.
            if (dataJson == null) {
                try {
                    dataJson = new JSONObject(objData.optString("data"));
                } catch (JSONException e) {
                    // plain text
                }
            }
            // A missing event gives "", which falls to default. The case labels work because
            // interface String fields are compile-time constants.
            switch (chatInfo.event) {
                case IConnectService.eventMsgKey:
                    ChatInfo.ChatData msgData = new ChatInfo.ChatData();
                    if (dataJson == null) {
                        msgData.text = objData.optString("data");
                    } else {
                        msgData.text = dataJson.optString("text");
                    }
                    // When data is plain text there is no image list. Otherwise each entry is
                    // prefixed with VHAPI.BASE_CHAT_URL, so "a.png" becomes BASE_CHAT_URL +
                    // "a.png".
                    JSONArray array = dataJson == null ? null : dataJson.optJSONArray("img_list");
                    if (array != null) {
                        msgData.img_list = new ArrayList();
                        for (int i = 0; i < array.length(); i++) {
                            msgData.img_list.add(VHAPI.BASE_CHAT_URL + array.get(i));

                        }
                    }
                    chatInfo.msgData = msgData;
                    break;

                case IConnectService.eventOnlineKey:
                    break;

                case IConnectService.eventOfflineKey:
                    break;

                case IConnectService.eventQuestion:
                    break;

                case IConnectService.eventNoticeKey:
                    break;

                case IConnectService.eventCustomKey:
                    break;
                case IConnectService.eventPrivateKey:
                    ChatInfo.ChatData chatData = new ChatInfo.ChatData();
                    // Private messages take their text the same way as msg but never carry images.
                    chatData.text = dataJson == null ? objData.optString("data") : dataJson.optString("text");
                    chatInfo.msgData = chatData;
                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chatInfo;
    }
}
