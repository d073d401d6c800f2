/*
 * Wraps one of two document renderers, chosen once per init from the class info: an H5 renderer
 * (VHOPS) or a FlashDocumentView. A callback registered with VHClass receives room messages. Draw
 * events and document or whiteboard mode switches are queued on a handler, delayed by delayTime.
 * Relay start and stop leave the current H5 renderer and join a new one. Show and destroy notices
 * reach the EventListener on the main thread. Build the view, set the listener, then call release
 * to unregister, drop queued messages and leave the H5 channel.
 */
package com.pelvador.classsdk.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.VHClass;
import com.pelvador.classsdk.interfaces.ClassCallback;
import com.pelvador.classsdk.service.IConnectService;
import com.pelvador.classsdk.service.MessageServer;
import com.pelvador.classsdk.utils.Constant;
import com.pelvador.ops.VHOPS;

/**
 * 文档显示，Flash 文档或 H5 文档
 */
public class DocumentView {
    private static final String TAG = DocumentView.class.getSimpleName();

    // 用来给客户端传递和显示当前有哪种模式
    public int mDrawMode;
    // 文档播放模式
    public static final int DRAW_MODE_DOCUMENT = 0x1;
    // 白板模式
    public static final int DRAW_MODE_WHITEBOARD = 0x2;

    private FlashDocumentView flashDocumentView;// Flash Doc，H5 不需要
    private VHOPS vhops;// H5 文档
    protected Context mContext;

    private ClassInfo info;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    private long delayTime = 0;

    /**
     * No looper is passed, so this handler runs on the looper of the thread that constructs the
     * DocumentView.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // what 0 carries the MsgInfo of a draw event, which is replayed on the Flash view
                // after the delay.
                case 0://跟新文档内容
                    MessageServer.MsgInfo info = (MessageServer.MsgInfo) msg.obj;
                    flashDocumentView.setStep(info);
                    break;
                case 1://直播间状态
                    if (flashDocumentView != null) {
                        String status = (String) msg.obj;
                        // "0" selects document mode and any other string selects the whiteboard,
                        // so "1" draws the whiteboard.
                        if (status.equals("0")) {
                            flashDocumentView.updateDrawMode(DRAW_MODE_DOCUMENT);
                            // With no saved page bitmap yet, the default document is drawn so that
                            // document mode does not come up empty.
                            if (flashDocumentView.mSaveDocumentBitmap == null) {
                                MessageServer.MsgInfo defaultDocument = VHClass.getInstance().getDefaultDocument();
                                if (defaultDocument != null)
                                    flashDocumentView.setStep(defaultDocument);
                            }
                            callbackShow();
                        } else {
                            flashDocumentView.updateDrawMode(DRAW_MODE_WHITEBOARD);
                        }
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    });

    private ClassCallback callback = new ClassCallback() {
        @Override
        public void onError(int code, String msg) {
            Log.d(TAG, "onError: ");
        }

        @Override
        public void onEvent(int event, String data) {
            Log.d(TAG, "onEvent: ");
        }

        @Override
        public void onMessageReceived(MessageServer.MsgInfo info) {
            // Document events and the document mode status go through the delayed handler; relay
            // start and stop leave any earlier H5 document view and build a new one.
            switch (info.event) {
                case IConnectService.EVENT_CHANGEDOC:
                case IConnectService.EVENT_INITBOARD:
                case IConnectService.EVENT_PAINTBOARD:
                case IConnectService.EVENT_DELETEBOARD:
                case IConnectService.EVENT_CLEARBOARD:
                case IConnectService.EVENT_PAINTDOC:
                case IConnectService.EVENT_DELETEDOC:
                case IConnectService.EVENT_CLEARDOC: {//更新文档
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = info;
                    // With the default delayTime of 0 the step runs on the next loop pass. The
                    // show notice below is posted at once, not after the delay.
                    handler.sendMessageDelayed(msg, delayTime);
                    callbackShow();
                    break;
                }
                case IConnectService.EVENT_CLASS_DOC_SWITCH: {//直播间状态
                    Message msg = new Message();
                    msg.what = 1;
                    // classStatus is the "0" or "1" mode string that case 1 above reads.
                    msg.obj = info.classStatus;
                    handler.sendMessageDelayed(msg, delayTime);
                    callbackShow();
                    break;
                }
                case IConnectService.EVENT_START_RELAY: // 按消息中的频道加入 H5 文档
                    // DocumentView.this.info is the ClassInfo. The bare info here is the incoming
                    // message, which shadows it.
                    if (DocumentView.this.info.isH5Webinar) {
                        if (info.sync_doc == 1) {//同步文档
                            // The old renderer leaves before it is replaced, so only one channel
                            // stays joined.
                            if (vhops != null) vhops.leave();
                            // The channel comes from the message's pass_channel_id; the room id
                            // and token come from the class's own pass.
                            vhops = new VHOPS(mContext, info.pass_channel_id, DocumentView.this.info.pass.room_id, DocumentView.this.info.pass.token, true);
                            vhops.setListener(opsCallback);
                            vhops.setEditable(false);
                            vhops.join();
                            callbackShow();
                        }
                    }
                    break;
                case IConnectService.EVENT_STOP_RELAY: // 按课程频道加入 H5 文档
                    if (DocumentView.this.info.isH5Webinar) {
                        if (info.sync_doc == 1) {//同步文档
                            if (vhops != null) vhops.leave();
                            // Stopping the relay rejoins the class's own channel_id with the same
                            // room id and token.
                            vhops = new VHOPS(mContext, DocumentView.this.info.pass.channel_id, DocumentView.this.info.pass.room_id, DocumentView.this.info.pass.token, true);
                            vhops.setListener(opsCallback);
                            vhops.setEditable(false);
                            vhops.join();
                            callbackShow();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Posting to the main looper runs the listener on the UI thread whatever thread raised the
     * event. The listener is read when the Runnable runs, so one set later is still used.
     */
    private void callbackShow() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    eventListener.onShow();
            }
        });
    }

    private void callbackDestroy() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eventListener != null)
                    eventListener.onDestroy();
            }
        });
    }

    private EventListener eventListener;

    public DocumentView(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        info = VHClass.getInstance().getInfo();
        // Without class info, init returns before it registers the callback or builds either
        // renderer.
        if (info == null) {
            Log.e(TAG, "init failed, because classInfo is null.");
            return;
        }
        // Calling init again through reInit registers the callback only once.
        VHClass.getInstance().removeClassCallback(callback);
        VHClass.getInstance().addClassCallback(callback);

        if (info.isH5Webinar) {//H5推流
            // A replay opens the recorded vod_id. The broadcast_id is passed only for a
            // rebroadcast with sync_mode 1; otherwise null is passed.
            if (info.webinar.type == Constant.CLASS_STATUS_BACK) {//回放
                if (info.webinar.is_broadcast && info.webinar.sync_mode == 1) {//直播转播的回放,同步直播全屏互动
                    vhops = new VHOPS(context, info.record.vod_id, info.webinar.broadcast_id);
                } else {
                    vhops = new VHOPS(context, info.record.vod_id, null);
                }
            } else {//直播
                // A live rebroadcast with sync_mode 1 joins the broadcast_id channel instead of
                // the class's own channel_id.
                if (info.webinar.is_broadcast && info.webinar.sync_mode == 1) {
                    vhops = new VHOPS(context, info.webinar.broadcast_id, info.pass.room_id, info.pass.token, true);
                } else {
                    vhops = new VHOPS(context, info.pass.channel_id, info.pass.room_id, info.pass.token, true);
                }
            }
            vhops.setListener(opsCallback);
            // H5 documents start read-only; setEditable can change this later.
            vhops.setEditable(false);
            vhops.join();
        } else {
            flashDocumentView = new FlashDocumentView(context);
            // The saved mode is queued only when a current page exists. From the constructor it
            // uses a delay of 0, since setDelayTime cannot have run yet.
            if (!TextUtils.isEmpty(info.doc.curr_page)) {
                // 文档模式 "1:白板，0:文档"
                Message msg = new Message();
                msg.what = 1;
                msg.obj = VHClass.getInstance().getDocMode();
                handler.sendMessageDelayed(msg, delayTime);
            }
        }
    }

    /**
     * 重新初始化
     */
    public void reInit() {
        // Runs init again: it rereads the class info and builds the renderer from scratch.
        init(mContext);
    }

    /**
     * 设置文档是否可以操作,默认为false
     *
     * @param status true 是 false 否
     */
    public void setEditable(boolean status) {
        if (vhops != null) {
            vhops.setEditable(status);
        }
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        // The Flash view gets the listener directly as well. In H5 mode the listener is reached
        // only through callbackShow and callbackDestroy.
        if (flashDocumentView != null)
            flashDocumentView.setEventListener(eventListener);
    }

    //回调函数
    private VHOPS.EventListener opsCallback = new VHOPS.EventListener() {
        @Override
        public void onEvent(String key, String type, String msg) {
            // Only KEY_OPERATE events count: ACTIVE and SWITCHON lead to onShow, SWITCHOFF leads
            // to onDestroy, and CREATE and DESTROY are ignored.
            if (key.equals(VHOPS.KEY_OPERATE)) {
                if (type.equals(VHOPS.TYPE_ACTIVE)) {
                    callbackShow();
                } else if (type.equals(VHOPS.TYPE_CREATE) || type.equals(VHOPS.TYPE_DESTROY)) {
                    // 不处理
                } else if (type.equals(VHOPS.TYPE_SWITCHOFF)) {
                    callbackDestroy();
                } else if (type.equals(VHOPS.TYPE_SWITCHON)) {
                    callbackShow();
                }
            }
        }

        @Override
        public void onError(int errorCode, int subCode, String msg) {
            Log.d(TAG, "onError: " + errorCode + " " + subCode + " " + msg);
        }
    };

    public void updateDrawMode(int mode) {
        // The mode is recorded in both modes, but only the Flash renderer receives it.
        mDrawMode = mode;
        if (!info.isH5Webinar) {
            flashDocumentView.updateDrawMode(mode);
        }
    }

    public void resetView() {
        if (info.isH5Webinar) {
            // In H5 mode the active view is cleared only when one exists.
            if (vhops.getActiveView() != null) {
                vhops.getActiveView().clear();
            }
        } else
            flashDocumentView.resetView();
    }

    public View getActiveView() {//获取 view
        // In H5 mode this returns whatever VHOPS reports, which can be null when it has no active
        // view.
        return info.isH5Webinar ? vhops.getActiveView() : flashDocumentView;
    }

    public void setDelayTime(long time) {
        // The new delay applies only to messages queued after this call; messages already queued
        // keep their old delay.
        delayTime = time;
        if (vhops != null) {
            // The long is narrowed to int for VHOPS, so delays above Integer.MAX_VALUE
            // milliseconds wrap.
            vhops.setDealTime((int) time);
        }
    }

    public void seekTo(long time) {
        // Seeks go to whichever renderer exists. The checks allow for either one being null.
        if (flashDocumentView != null)
            flashDocumentView.seekTo(time);
        if (vhops != null)
            vhops.seekTo(time);
    }

    public void updateTime(long time) {
        if (flashDocumentView != null)
            flashDocumentView.updateTime(time);
        if (vhops != null)
            vhops.setTime(time);
    }

    //设置 H5 文档的 cue_point
    public void setCue_point(String cue_point) {
        if (vhops != null) {
            vhops.setCue_point(cue_point);
        }
    }

    /**
     * The handler is kept, so reInit can queue messages again; the Flash view is not cleared here.
     */
    public void release() {
        // The callback is unregistered first so no new messages arrive, then pending delayed
        // messages are dropped, then the H5 channel is left.
        VHClass.getInstance().removeClassCallback(callback);
        handler.removeCallbacksAndMessages(null);
        if (vhops != null) {
            vhops.leave();
        }
    }

    public interface EventListener {
        void onShow();

        void onDestroy();
    }
}
