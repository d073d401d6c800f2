/*
 * Puts a viewer on and off the mic over RTC and keeps the server's mic state in step. The
 * constructor picks VHInteractive (H5, which needs init before enterRoom) or PelvadorRTC (enters
 * at once with mic_token). It then routes room events through an internal delegate that forwards
 * each one to the caller's RoomDelegate. When a stream is published, the delegate also posts a
 * mic-up switch; unpublish and release post mic-down. isPub records the last switch the server
 * confirmed and blocks duplicate requests. Switch outcomes go to a WatchRTCListener, while mute
 * requests report to their own RequestCallback on the main thread.
 */
package com.pelvador.classsdk;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.classsdk.interfaces.RequestCallback;
import com.pelvador.classsdk.utils.Constant;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchRTC {
    private static final String TAG = WatchRTC.class.getSimpleName();

    // 上下麦状态
    // 上麦
    public static final String VHCLASS_RTC_MIC_UP = "1";
    // 下麦
    public static final String VHCLASS_RTC_MIC_DOWN = "2";
    // 摄像头状态 0:打开,1:关闭
    public static final int CAMERA_DEVICE_OPEN = 0;
    public static final int CAMERA_DEVICE_CLOSE = 1;
    //设备类型 1:音频设备 2:视频设备
    public static final String CAMERA_VIDEO = "2";
    public static final String CAMERA_AUDIO = "1";
    private PelvadorRTC pelvadorRTC;
    private ClassInfo info;

    /**
     * Becomes true or false only after the server answers a switch with code 200, and it decides
     * whether updateMicStatus sends anything.
     */
    public boolean isPub = false;

    /**
     * Main-looper handler, so muteAV results reach the RequestCallback on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());


    // 原始回调接口 便于传递到 外部
    private Room.RoomDelegate listener;
    /**
     * Installed as the room listener in place of the caller's delegate; every event is passed on
     * to listener when one is set.
     */
    private Room.RoomDelegate delegate = new Room.RoomDelegate() {
        @Override
        public void onDidConnect(Room _room, JSONObject reason) {
            if (listener != null) {
                listener.onDidConnect(_room, reason);
            }
        }

        @Override
        public void onDidError(Room _room, Room.VHRoomErrorStatus status, String message) {
            if (listener != null) {
                listener.onDidError(_room, status, message);
            }
        }

        @Override
        public void onDidPublishStream(Room _room, Stream _stream) {
            // Sends mic-up before forwarding the event; if isPub is already true, updateMicStatus
            // does nothing.
            updateMicStatus(VHCLASS_RTC_MIC_UP, null);
            if (listener != null) {
                listener.onDidPublishStream(_room, _stream);
            }
        }

        @Override
        public void onDidUnPublishStream(Room _room, Stream _stream) {
            if (listener != null) {
                listener.onDidUnPublishStream(_room, _stream);
            }
        }

        @Override
        public void onDidSubscribeStream(Room _room, Stream _stream) {
            if (listener != null) {
                listener.onDidSubscribeStream(_room, _stream);
            }
        }

        @Override
        public void onDidUnSubscribeStream(Room _room, Stream _stream) {
            if (listener != null) {
                listener.onDidUnSubscribeStream(_room, _stream);
            }
        }

        @Override
        public void onDidChangeStatus(Room _room, Room.VHRoomStatus status) {
            if (listener != null) {
                listener.onDidChangeStatus(_room, status);
            }
        }

        @Override
        public void onDidAddStream(Room _room, Stream _stream) {
            if (listener != null) {
                listener.onDidAddStream(_room, _stream);
            }
        }

        @Override
        public void onDidRemoveStream(Room _room, Stream _stream) {
            if (listener != null) {
                listener.onDidRemoveStream(_room, _stream);
            }
        }

        @Override
        public void onDidUpdateOfStream(Stream _stream, JSONObject data) {
            if (listener != null) {
                listener.onDidUpdateOfStream(_stream, data);
            }
        }

        @Override
        public void onReconnect(int current, int action) {
            if (listener != null) {
                listener.onReconnect(current, action);
            }
        }

        @Override
        public void onStreamMixed(JSONObject data) {
            if (listener != null) {
                listener.onStreamMixed(data);
            }
        }
    };

    /**
     * 构造函数
     *
     * @param context
     * @param callback
     */
    public WatchRTC(Context context, Room.RoomDelegate callback) {
        // info is used without a null check, so ClassInfo must be set before this constructor
        // runs.
        info = VHClass.getInstance().getInfo();
        if (info.isH5Webinar) {
            // In H5 mode the room is entered only after init succeeds; see init.
            pelvadorRTC = new VHInteractive(context, callback, true);
            init();
        } else {
            pelvadorRTC = new PelvadorRTC(context, true);
            enterRoom();
        }
        // Besides being passed to VHInteractive's constructor, the caller's delegate is kept here
        // and reached through the internal delegate installed next.
        this.listener = callback;
        setListener(delegate);
        setDataReport(VHClass.getInstance().getDataReport());
    }

    public void init() {
        ((VHInteractive) pelvadorRTC).init(info.pass.inav_id, info.pass.token, "", new VHInteractive.InitCallback() {
            @Override
            public void onSuccess() {
                // Records pass.room_id as the log room id before the room is entered.
                LogInfo.getInstance().roomId = info.pass.room_id;
                enterRoom();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                // An init failure reaches the caller as a room error with a null room and status,
                // carrying only the message.
                delegate.onDidError(null, null, message);
            }
        });
    }

    /**
     * 加入rtc房间。
     *
     */
    protected void enterRoom() {
        if (info == null) {
            Log.e(TAG, "enterRoom failed, because info is null.");
            return;
        }

        if (info.isH5Webinar) {
            ((VHInteractive) pelvadorRTC).enterRoom("");
        } else {
            // Without a mic token the method returns silently, so no room is joined and no error
            // is raised.
            if (TextUtils.isEmpty(info.mic_token)) {
                return;
            }
            pelvadorRTC.enterRoom(info.mic_token, "");
            LogReporter.getInstance().onCollection("2004",null);
        }
    }

    /**
     * 停止推流 仅静音
     *
     * @param status     0开启 1静音
     * @param targetId   指操作对象的ID
     * @param callback
     */
    public void muteVideo(int status, String targetId, RequestCallback callback) {
        // mediaType 1 selects the video (webinar/frame) endpoint; muteAudio passes 0 for
        // webinar/quiet.
        muteAV(1, status, targetId, callback);
    }


    /**
     * 停止推流 仅静音
     *
     * @param status     0开启 1静音
     * @param targetId   指操作对象的ID
     * @param callback
     */
    public void muteAudio(int status, String targetId, RequestCallback callback) {
        muteAV(0, status, targetId, callback);
    }

    /**
     * Error codes given to the callback are -1 for a transport failure, -2 for an unparsable body,
     * the HTTP status for a non-200 response, and the body's code when that is not 200.
     */
    private void muteAV(int mediaType, final int status, String targetId, final RequestCallback callback) {
        String area = "";
        if (mediaType == 1) {
            area = "webinar/frame";
        } else {
            area = "webinar/quiet";
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("webinar_id", info.webinar.id);
        params.put("join_id", info.join.id);
        params.put("token", info.token);
        params.put("target_id", targetId);
        // The int status is sent as its decimal string, for example 1 becomes "1".
        params.put("status", status + "");

        VHAPI.post(area, "", params, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(-1, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body can be consumed only once, so it is read here and the string is
                // captured for the main-thread runnable.
                final String reStr = response.body().string();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Success needs both HTTP 200 and a body code of 200.
                        if (response.code() == 200) {
                            try {
                                JSONObject res = new JSONObject(reStr);
                                int code = res.optInt("code");
                                String msg = res.optString("msg");
                                if (code == 200) {
                                    callback.onSuccess();
                                } else {
                                    callback.onError(code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-2, e.getMessage());
                            }
                        } else {
                            callback.onError(response.code(), response.message());
                        }
                    }
                });
            }
        });

    }

    /**
     * 外部接口 发起推流，内部动作上麦
     */
    public void publish() {
        pelvadorRTC.publish();
    }

    /**
     * 停止推流 内部为下麦动作 不单纯
     */
    public void unpublish() {
        pelvadorRTC.unpublish();
        // Mic-down is posted only after a confirmed mic-up; otherwise the server is not contacted.
        if (isPub) {
            updateMicStatus(VHCLASS_RTC_MIC_DOWN, null);
        }
    }

    // 在接口请求成功后  标记状态
    private void updateMicStatus(final String status, final RequestCallback callback) {
        // A mic-up while isPub is true, or a mic-down while it is false, returns without a
        // request.
        if (status.equals(VHCLASS_RTC_MIC_UP)) {
            if (isPub) {
                return;
            }
        } else {
            if (!isPub) {
                return;
            }
        }

        HashMap hashMap = new HashMap();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("join_id", info.join.id);
        hashMap.put("status", status);
        hashMap.put("token", info.token);
        // target_id is the viewer's own join id, so this switches only the caller's own mic.
        hashMap.put("target_id", info.join.id);


        VHAPI.post("webinar/switch-mics", "", hashMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(Constant.TAG, "requestMicsStatus onFailure ");
                // Unlike muteAV, these results are not posted to mHandler, so the listener runs on
                // whatever thread VHAPI calls back on.
                mWatchRTCListener.onPublishMicError(e.getMessage(), new Bundle());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String resultStr = response.body().string();
                Log.e(Constant.TAG, "requestMicsStatus  onResponse " + resultStr + "code" + response.code() + " status" + status);
                if (response.code() == 200) {
                    try {
                        JSONObject dataJson = new JSONObject(resultStr);
                        int code = dataJson.optInt("code");
                        if (code == 200) {
                            if (status.equals(VHCLASS_RTC_MIC_UP)) {
                                isPub = true;
                                mWatchRTCListener.onPublishMicSuccess();
                            } else {
                                // A confirmed mic-down clears isPub but does not notify the
                                // listener.
                                isPub = false;
                            }
                        } else {
                            mWatchRTCListener.onPublishMicError(dataJson.optString("msg"), new Bundle());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mWatchRTCListener.onPublishMicError(e.getMessage(), new Bundle());
                    }
                } else {
                    mWatchRTCListener.onPublishMicError(response.message(), new Bundle());
                }
            }
        });
    }

    /**
     * 设置数据上报。
     *
     * @param data
     */
    public void setDataReport(JSONObject data) {
        pelvadorRTC.setDataReport(data);
    }


    /**
     * RTC本地流创建
     *
     * @param config 采集配置
     * @param extra  自定义扩展数据
     * @return Steam
     */
    public Stream createLocalStream(JSONObject config, String extra) {
        return pelvadorRTC.createLocalStream(config, extra);
    }

    /**
     * RTC本地流创建
     *
     * @param type  流类型
     * @param extra 自定义扩展数据
     * @param layer 图层级别
     * @return Steam
     */
    public Stream createLocalStream(int type, String extra, int layer) {
        return pelvadorRTC.createLocalStream(type, extra, layer);
    }

    /**
     * RTC屏幕共享流创建
     *
     * @param mediaProjection      MediaProjection
     * @param videoCaptureSettings 视频采集配置
     * @param extra                自定义扩展数据
     * @return
     */
    public Stream createScreenLocalStream(MediaProjection mediaProjection, JSONObject videoCaptureSettings, String extra) {
        return pelvadorRTC.createScreenLocalStream(mediaProjection, videoCaptureSettings, extra);
    }

    /**
     * RTC屏幕共享流创建
     *
     * @param mediaProjection MediaProjection
     * @param extra           自定义扩展数据
     * @param layer           图层级别
     * @return
     */
    public Stream createScreenLocalStream(MediaProjection mediaProjection, String extra, int layer) {
        return pelvadorRTC.createScreenLocalStream(mediaProjection, extra, layer);
    }


    /**
     * 加入某个房间
     *
     * @param accessToken   有效的房间token
     * @param userAttribute 用来自定义用户信息
     */
    public void enterRoom(String accessToken, String userAttribute) {
        pelvadorRTC.enterRoom(accessToken, userAttribute);
    }


    /**
     * 设置默认扬声器
     *
     * @param device 默认音频设备
     */
    public void setDefaultAudioDevice(AppRTCAudioManager.AudioDevice device) {
        pelvadorRTC.setDefaultAudioDevice(device);
    }

    /**
     * 订阅码流
     *
     * @param _stream 订阅的流。
     */
    public void subscribeStream(Stream _stream) {
        pelvadorRTC.subscribeStream(_stream);
    }

    /**
     * 根据流对象取消订阅码流
     *
     * @param _stream 取消订阅的流
     */
    public void unsubscribeStream(Stream _stream) {
        pelvadorRTC.unsubscribeStream(_stream);
    }

    /**
     * 双流切换。
     *
     * @param _stream 切换的流
     * @param type    切换的目标类型
     * @param success 成功回调
     */
    public void switchDualStream(Stream _stream, int type, final FinishCallback success) {
        pelvadorRTC.switchDualStream(_stream, type, success);
    }

    /**
     * 离开某个房间。
     */
    public void leaveRoom() {
        pelvadorRTC.leaveRoom();
    }

    /**
     * 释放WatchRTC资源。
     */
    public void release() {
        // Unpublishes before release, so while isPub is still true the mic-down request is sent.
        unpublish();
        pelvadorRTC.release();
    }

    /**
     * 设置房间状态监听
     */
    public void setListener(Room.RoomDelegate listener) {
        // Passes the listener straight to the RTC object; the constructor uses this to install the
        // internal delegate, and a later call replaces it.
        pelvadorRTC.setListener(listener);
    }

    /**
     * 回调接口
     */
    private WatchRTCListener mWatchRTCListener = new WatchRTCListener.SimpleWatchRTCListener() {};


    /**
     * Replaces the no-op default; the mic-switch callbacks call this field without a null check,
     * so it must not be null.
     */
    public void setWatchRTCListener(WatchRTCListener listener) {
        mWatchRTCListener = listener;
    }

}
