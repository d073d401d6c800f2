/*
 * Routes raw messages from the IM connection to two callback sets. Chat messages go to the chat
 * callback, and everything else is decoded into event objects for the message callback. onMessage
 * parses each incoming string only to read service_type, then either unpacks it as public or
 * private chat or hands the raw string to the static decoder getMsgFromStr. That decoder parses
 * the nested "data" payload and maps its "type" onto an event code and fields. Connection state
 * changes are mirrored to both callbacks, and the class data supplies the document server used to
 * build page image URLs.
 */
package com.pelvador.classsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.classsdk.ClassInfo;
import com.pelvador.classsdk.VHClass;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.ims.VHIM;
import com.pelvador.message.ConnectServer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EVENT_* constants and eventPrivateKey used unqualified below are not declared in this class
 * and there are no static imports, so they are inherited from the implemented interfaces.
 */
public class MessageBridgeInternalImpl implements
        IConnectService, VHIM.OnMessageListener, PelvadorConnectService
        .OnConnectStateChangedListener {
    private static final String TAG = "MessageServer";
    /**
     * Three %s slots filled in order with the document server, the document id and the page
     * number; for server "s", doc "d" and page 3 the result is "s/d/3.jpg".
     */
    public static final String imgUrlFormat = "%s/%s/%s.jpg";
    private MessageServer.Callback mCallback;
    private ChatServer.Callback mChatCallBack;
    private static final int TYPE_CMD = 1;
    private static final int TYPE_FLASH = 2;
    private Handler mDelivery = null;
    /**
     * Static, so one value is shared by every instance; it is overwritten on each page-flip event
     * for which a URL can be built.
     */
    private static String mCurrentPPT = null;
    protected ClassInfo classData;

    /**
     * Both callbacks are stored without null checks, and onStateChanged and the dispatch methods
     * call them directly, so both must be non-null. classData is assigned directly first, so a
     * null source still leaves the field null; setClassData then repeats the assignment only for
     * non-null input.
     */
    public MessageBridgeInternalImpl(MessageServer.Callback callback, ChatServer
            .Callback chatCallBack,
                                     ClassInfo classDataSource) {
        classData = classDataSource;
        mCallback = callback;
        mChatCallBack = chatCallBack;
        mDelivery = new Handler(Looper.getMainLooper());
        setClassData(classDataSource);
    }

    public void setClassData(ClassInfo classData) {
        // Null is ignored and the previous class data is kept, so this method cannot clear it.
        if (classData == null) return;

        this.classData = classData;
    }

    /**
     * json转消息对象
     */
    public static MessageServer.MsgInfo getMsgFromStr(ClassInfo webinarInfo, String msg) {
        // Stays null unless both parse steps below succeed. Later per-type errors are caught at
        // the end, which returns the partly filled object instead.
        MessageServer.MsgInfo messageInfo = null;
        try {
            JSONObject result = new JSONObject(msg);

            // The payload is double-encoded: "data" is itself a JSON string. optString returns ""
            // when it is missing, parsing "" throws, and the method then returns null.
            String data = result.optString("data");
            result = new JSONObject(data);

            messageInfo = new MessageServer.MsgInfo();
            messageInfo.type = result.optString("type");
            // optString never returns null, so a missing type gives "" rather than a switch
            // failure. An absent or unrecognised type falls to default, and the object comes back
            // with only type set and event left at its default value.
            switch (messageInfo.type) {
                case "*publish_start"://直播开始事件通知
                    messageInfo.event = 5;
                    break;
                case "*publishStart"://*互动直播开始事件通知
                    messageInfo.event = CLASS_EVENT_START;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.nickName = result.optString("nick_name");
                    messageInfo.play_type = result.optInt("play_type");
                    // optJSONArray returns null when "online" is absent or not an array; the
                    // event then carries an empty list.
                    JSONArray onlineArray = result.optJSONArray("online");
                    if (onlineArray == null) onlineArray = new JSONArray();
                    messageInfo.online = new String[onlineArray.length()];
                    for (int i = 0; i < onlineArray.length(); i++) {
                        messageInfo.online[i] = onlineArray.optString(i);
                        Log.e(TAG, "messageInfo.online " + messageInfo.online[i]);
                    }
                    break;
                case "*disablechat": //禁言用户事件通知
                    messageInfo.event = EVENT_DISABLE_CHAT;
                    messageInfo.target_id = result.optString("target_id");
                    break;
                case "*permitchat"://取消禁言
                    messageInfo.event = EVENT_PERMIT_CHAT;
                    messageInfo.user_id = result.optString("user_id");
                    messageInfo.target_id = result.optString("target_id");
                    break;
                case "*kickout": //踢出用户事件通知
                    messageInfo.event = EVENT_KICKOUT;
                    messageInfo.target_id = result.optString("target_id");
                    break;
                case "*question":
                    messageInfo.event = EVENT_QUESTION;
                    messageInfo.status = result.optInt("status");
                    break;
                case "*announcement"://公告事件通知
                    messageInfo.event = EVENT_NOTICE;
                    messageInfo.content = result.optString("content");
                    break;
                case "*survey"://问卷
                    messageInfo.event = EVENT_SURVEY;
                    messageInfo.id = result.optString("survey_id");
                    break;
                case "*startSign"://发起签到
                    messageInfo.event = EVENT_SIGNIN;
                    messageInfo.webinar_id = result.optString("webinar_id");
                    messageInfo.id = result.optString("sign_id");
                    messageInfo.user_id = result.optString("user_id");
                    messageInfo.sign_show_time = result.optString("sign_show_time");
                    break;
                case "change_showtype"://文档显示类型切换
                    messageInfo.event = EVENT_SHOWBOARD;
                    messageInfo.showType = result.optInt("showType");
                    break;
                case "board_init"://初始化画板
                    messageInfo.event = EVENT_INITBOARD;
                    break;
                case "board_add"://同步现有画笔
                    messageInfo.event = EVENT_PAINTBOARD;
                    // getSteps reads a further nested "data" object inside this payload and
                    // returns null when that object is absent, leaving step null.
                    messageInfo.step = getSteps(result);
                    break;
                case "board_del"://删除画笔
                    messageInfo.event = EVENT_DELETEBOARD;
                    messageInfo.step = getSteps(result);
                    break;
                case "board_delAll"://清空画板信令
                    messageInfo.event = EVENT_CLEARBOARD;
                    break;
                case "*stopSign"://结束签到
                    messageInfo.event = EVENT_STOP_SIGNIN;
                    break;
                case "flipOver": //ppt翻页事件
                    messageInfo.event = EVENT_CHANGEDOC;
                    messageInfo.doc = result.optString("doc");
                    messageInfo.page = result.optInt("page");
                    // The URL is built only when class data exists and its document server string
                    // is non-empty. Otherwise pptUrl stays unset and mCurrentPPT keeps its
                    // previous value. For example, server "s", doc "d" and page 4 give
                    // "s/d/4.jpg"; a missing page reads as 0.
                    if (webinarInfo != null && !TextUtils.isEmpty(webinarInfo.doc.srv)) {
                        String urlStr = String.format(imgUrlFormat, webinarInfo.doc.srv
                                , messageInfo.doc, messageInfo.page);
                        messageInfo.pptUrl = urlStr;
                        mCurrentPPT = urlStr;
                    }
                    break;
                case "doc_add": //文档新增
                    messageInfo.event = EVENT_PAINTDOC;
                    messageInfo.step = getSteps(result);
                    break;
                case "doc_del": //文档删除
                    messageInfo.event = EVENT_DELETEDOC;
                    messageInfo.step = getSteps(result);
                    break;
                case "doc_delAll": //文档全部删除
                    messageInfo.event = EVENT_CLEARDOC;
                    messageInfo.step = getSteps(result);
                    break;
                case "*create_question": //问答发布
                    messageInfo.event = EVENT_ANSWER_CREATE;
                    break;
                case "*push_question"://问题推送
                    messageInfo.event = EVENT_ANSWER_PUSH;
                    // content carries the whole payload re-serialised, so the receiver parses the
                    // question fields itself.
                    messageInfo.content = result.toString();
                    break;
                case "*new_push_question"://新消息
                    messageInfo.event = EVENT_ANSWER_PUSH_NEW;
                    messageInfo.content = result.toString();
                    messageInfo.msg = result.optString("bu");
                    break;
                case "*publish_answer"://回答推送
                    messageInfo.event = EVENT_ANSWER_PUBLISH;
                    messageInfo.content = result.toString();
                    break;
                case "*new_publish_answer"://回答推送
                    messageInfo.event = EVENT_ANSWER_PUBLISH_NEW;
                    messageInfo.content = result.toString();
                    break;
                case "*stop_answer"://关闭问答答案推送
                case "*clear_question"://清空问答
                    // Reached by both the stop-answer and clear-question types, which share one
                    // event.
                    messageInfo.event = EVENT_ANSWER_STOP;
                    break;
                case "*setBigscreen":
                    messageInfo.event = 257;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");
                    break;
                case "*over": //class结束
                    messageInfo.event = EVENT_OVER;
                    messageInfo.webinar_id = result.optString("webinar_id");
                    messageInfo.isPopEvaluate = result.optInt("isPopEvaluate");//是否弹出评价
                    break;
                case "*startCountdown": //开启课堂倒计时
                    messageInfo.event = EVENT_COUNT_DOWN_START;
                    messageInfo.time = result.optInt("time");
                    break;
                case "*cancelCountdown": //取消课堂倒计时
                    messageInfo.event = EVENT_COUNT_DOWN_CANCEL;
                    break;
                case "*rewardStudent": //奖励学生
                    messageInfo.event = EVENT_REWARD_STUDENT;
                    // target_join_id is read as a number and then turned into a string, so a
                    // missing or non-numeric value becomes "0".
                    messageInfo.target_id = String.valueOf(result.optInt("target_join_id"));
                    messageInfo.nickName = result.optString("nick_name");
                    messageInfo.rewardNum = result.optInt("reward_num");
                    messageInfo.rewardTotalNum = result.optInt("reward_total_num");
                    break;
                case "*favorSpeaker": //课堂点赞
                    messageInfo.event = EVENT_FAVOR_SPEAKER;
                    // The favour count is stored in the time field.
                    messageInfo.time = result.optInt("favor_num");
                    break;
                case "*push_questionnaire": //问卷推送
                    messageInfo.event = EVENT_QUESTIONNAIRE_PUSH;
                    messageInfo.time = result.optInt("favor_num");
                    break;
                case "*whiteListUserJoinRoom": //白名单用户加入课堂
                    messageInfo.event = EVENT_WHITE_LIST_JOIN;
                    messageInfo.phone = result.optString("phone");
                    break;
                case "*force_quit": //强制下课
                    messageInfo.event = EVENT_FORCE_QUIT;
                    break;
                case "*startBroadcast": //互动直播开始广播
                    messageInfo.event = EVENT_START_RELAY;
                    messageInfo.pass_channel_id = result.optString("pass_channel_id");
                    messageInfo.sync_doc = result.optInt("sync_doc");
                    break;
                case "*stopBroadcast": //互动直播结束广播
                    messageInfo.event = EVENT_STOP_RELAY;
                    messageInfo.sync_doc = result.optInt("sync_doc");
                    break;
                case "*prepareJoinMics":
                    messageInfo.event = EVENT_CLASS_PREPARE_MICS;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");
                    messageInfo.classStatus = result.optString("status");
                    break;
                case "*frame":
                    messageInfo.event = EVENT_CLASS_VIDEO;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");
                    messageInfo.classStatus = result.optString("status");
                    break;
                case "*quiet":
                    messageInfo.event = EVENT_CLASS_AUDIO;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");
                    messageInfo.classStatus = result.optString("status");
                    break;
                case "*mutingAll":
                    messageInfo.event = EVENT_CLASS_AUDIO_ALL;
                    messageInfo.classStatus = result.optString("status");
                    break;
                case "*banchatall": //全体禁言
                    messageInfo.event = EVENT_CLASS_CHAT_BAN;
                    messageInfo.classStatus = result.optString("status");
                    break;
                case "*docMode": //文档跟随模式
                    messageInfo.event = EVENT_CLASS_DOC_SWITCH;
                    messageInfo.classStatus = result.optString("status");
                    break;
                case "offline":
                    messageInfo.event = EVENT_CLASS_OFFLINE;

                    break;
                case "*openHand":
                    messageInfo.event = EVENT_CLASS_OPEN_HAND;
                    messageInfo.classStatus = result.optString("status");

                    break;
                case "*openScreenSharing":
                    messageInfo.event = EVENT_CLASS_OPEN_SCREENSHARE;
                    messageInfo.classStatus = result.optString("status");

                    break;
                case "*switchMic":
                    messageInfo.event = EVENT_CLASS_SWITCH_MIC;

                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");
                    messageInfo.classStatus = result.optString("status");
                    messageInfo.classRole = result.optInt("role_type");
                    messageInfo.user = result.optString("user");
                    // "user" holds a nested JSON string. If it is absent, optString gives "", this
                    // parse throws, and the catch at the end returns the object without nickName.
                    JSONObject convertName = new JSONObject(messageInfo.user);
                    messageInfo.nickName = convertName.optString("nick_name");
                    break;
                case "*device_error":
                    messageInfo.event = EVENT_CLASS_DEVICE_ERROR;
                    messageInfo.msg = result.optString("msg");

                    break;
                case "*kickoutrestore":
                    messageInfo.event = EVENT_CANCLE_KICKOUT;
                    messageInfo.target_id = result.optString("target_id");

                    break;
                case "*hand"://上麦操作
                    messageInfo.event = EVENT_INTER_HAND;
                    String handStr = result.optString("userID");
                    // "userID" is a nested JSON string as well. When it is missing or malformed,
                    // target_id and nickName stay unset and the partly filled object is returned.
                    JSONObject handJson = new JSONObject(handStr);
                    messageInfo.target_id = handJson.optString("join_id");
                    messageInfo.nickName = handJson.optString("nick_name");
                    break;
                case "*operate_callback"://抢麦结果
                    messageInfo.event = EVENT_INTER_REFUSE;
                    String refuseStr = result.optString("userID");
                    // Same nested decoding as the hand event; a bad "userID" leaves target_id and
                    // nickName unset.
                    JSONObject refuseJson = new JSONObject(refuseStr);
                    messageInfo.target_id = refuseJson.optString("join_id");
                    messageInfo.nickName = refuseJson.optString("nick_name");
                    break;
                case "*hadResetWebinarRolePwd":
                    messageInfo.event = EVENT_CLASS_RESET_PASSWORD;
                    messageInfo.classRole = result.optInt("role_type");
                    break;

                case "*syncInterstitialProgressRate": //课前互动视频状态同步
                    messageInfo.event = EVENT_INTERSTITIAL_PROGRESS;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.record_id = result.optString("record_id");
                    // progress_rate is kept as the raw string, without numeric parsing.
                    messageInfo.progress_rate = result.optString("progress_rate");

                    break;

                case "*pauseInterstitial": //课前互动视频控制
                    messageInfo.event = EVENT_INTERSTITIAL_PAUSE;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.record_id = result.optString("record_id");
                    messageInfo.progress_rate = result.optString("progress_rate");

                    break;

                case "*stopInterstitial": //课前互动视频结束
                    messageInfo.event = EVENT_INTERSTITIAL_STOP;
                    messageInfo.join_id = result.optString("join_id");

                    break;


                case "*setBrush":
                    messageInfo.event = EVENT_SET_BRUSH;
                    messageInfo.status = result.optInt("status");
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");

                    break;

                case "*setSieve":
                    messageInfo.event = EVENT_TOSS_DICE;
                    // A missing or non-numeric status reads as 0.
                    messageInfo.status = result.optInt("status");
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.target_id = result.optString("target_id");
                    messageInfo.nickName = result.optString("nick_name");
                    messageInfo.classRole = result.optInt("role_type");
                    break;

                case "*sievePointNum":
                    messageInfo.event = EVENT_TOSS_DICE_NUM;
                    // The point number is passed on as a string, so a missing value becomes "".
                    messageInfo.point_num = result.optString("point_num");
                    break;

                case "*setRushAnswer":
                    messageInfo.event = EVENT_RUSH_ANSWER_START;
                    break;
                case "*noStudentRushAnswer":
                    messageInfo.event = EVENT_RUSH_ANSWER_NO_PERSON;
                    break;
                case "*closeRushAnswerMachine":
                    messageInfo.event = EVENT_RUSH_ANSWER_END;

                    break;
                case "*studentRushAnswerSussess":
                    messageInfo.event = EVENT_RUSH_ANSWER_SUCCESS;
                    messageInfo.join_id = result.optString("join_id");
                    messageInfo.nickName = result.optString("nick_name");
                    break;
                // This type falls through to default, so it produces an object with no event
                // assigned.
                case "*UpdateMic":
                default:
                    break;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageInfo;
    }

    /**
     * Decodes one drawing or document step from the payload's nested "data" object and returns
     * null when that member is missing or not an object. Missing numeric fields read as 0 and
     * missing string fields as "".
     */
    private static MessageServer.Step getSteps(JSONObject result) throws JSONException {
        MessageServer.Step step = new MessageServer.Step();
        JSONObject object = result.optJSONObject("data");
        if (object == null) return null;

        step.type = object.optInt("type");
        step.color = object.optInt("color");
        step.id = object.optInt("id");
        step.lineSize = object.optInt("lineSize");
        step.pageID = object.optString("pageID");

        JSONArray array = object.optJSONArray("points");
        // points is an array of [x, y] pairs and the list is allocated only when the array is
        // non-empty, so an empty or missing array leaves points unassigned. For example,
        // [[1,2],[3.5,4]] yields two positions, (1,2) and (3.5,4).
        if (array != null && array.length() > 0) {
            step.points = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each entry is taken as a two-element array; a missing coordinate reads as NaN
                // through optDouble.
                JSONArray point = (JSONArray) array.get(i);
                MessageServer.Position p = new MessageServer.Position();
                p.x = point.optDouble(0);
                p.y = point.optDouble(1);
                step.points.add(p);
            }
        }
        step.fb = object.optInt("fb");

        JSONArray spoints = object.optJSONArray("sPoint");
        // sPoint and tPoint are single [x, y] pairs, set only when present; a missing coordinate
        // again reads as NaN.
        if (spoints != null) {
            MessageServer.Position p = new MessageServer.Position();
            p.x = spoints.optDouble(0);
            p.y = spoints.optDouble(1);
            step.sPoint = p;
        }
        JSONArray tpoints = object.optJSONArray("tPoint");
        if (tpoints != null) {
            MessageServer.Position p = new MessageServer.Position();
            p.x = tpoints.optDouble(0);
            p.y = tpoints.optDouble(1);
            step.tPoint = p;
        }

        step.fi = object.optInt("fi");
        step.fs = object.optInt("fs");
        step.ft = object.optString("ft");
        return step;
    }

    @Override
    public void onMessage(String rawMessage) {
        // The raw message is parsed here only to read service_type. Anything unparseable, or
        // anything without that field, is dropped with a log line. Custom events are parsed again
        // from the raw string inside getMsgFromStr.
        JSONObject msg = null;
        String serviceType = null;
        try {
            msg = new JSONObject(rawMessage);
            serviceType = msg.optString("service_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (msg == null || TextUtils.isEmpty(serviceType)) {
            Log.e(TAG, "filter old msg");
            return;
        }
        Log.e(TAG, "onMsg:" + msg);
        // The IM service type is treated as public chat. Other types are checked for the
        // private-chat marker, and the rest become events. Every callback runs synchronously on
        // the thread that called onMessage.
        if (TextUtils.equals(serviceType, EnumEvent.EventServiceIm)) {
            scheduleChatMessage(msg, false);
        } else {
            if (checkPrivateChatMessage(msg)) {//判断是否是私聊的消息
                scheduleChatMessage(msg, true);
            } else {
                scheduleCustomMessage(rawMessage);
            }
        }
    }

    /**
     * 判断是否是私聊的消息
     */
    private boolean checkPrivateChatMessage(JSONObject msg) {
        // A message is private only when its nested "data" string parses and its "event" equals
        // eventPrivateKey. Missing or malformed data yields false, so the message is routed as a
        // custom event.
        boolean isPrivate = false;
        try {
            String dataStr = msg.optString("data");
            if (!TextUtils.isEmpty(dataStr)) {
                JSONObject dataJson = new JSONObject(dataStr);
                //  判断私聊的字段
                if (TextUtils.equals(eventPrivateKey, dataJson.optString
                        ("event"))) {
                    isPrivate = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isPrivate;
    }

    /**
     * Channel status is ignored; only onStateChanged drives the connection callbacks.
     */
    @Override
    public void onChannelStatus(String channelStatus) {
    }

    @Override
    public void onStateChanged(ConnectServer.State state, int errorCode) {
        // Three states are forwarded to both callbacks. The connecting state is reported as a
        // connection failure, with the error code passed to the chat callback as a decimal string,
        // for example 0 becomes "0". Any other state is ignored.
        if (state == ConnectServer.State.STATE_CONNECTED) {
            mCallback.onMsgServerConnected();
            mChatCallBack.onChatServerConnected();
        } else if (state == ConnectServer.State.STATE_DISCONNECT) {
            mCallback.onMsgServerClosed();
            mChatCallBack.onChatServerClosed();
        } else if (state == ConnectServer.State.STATE_CONNECTIONG) {
            mCallback.onConnectFailed();
            mChatCallBack.onConnectFailed(String.valueOf(errorCode));
        }
    }

    private void scheduleCustomMessage(String message) {
        // A null result from the decoder, meaning an unparseable payload, is dropped. Unrecognised
        // types still yield an object and reach onEvent.
        MessageServer.MsgInfo msgInfo = getMsgFromStr(classData, message);
        if (msgInfo == null)
            return;
        mCallback.onEvent(msgInfo);
    }

    private void scheduleChatMessage(JSONObject msg, boolean isPrivate) {
        // Public chat is decoded in three levels: the "data" string, then its "text_content"
        // string, then the ChatInfo. Private chat decodes "data" directly and is dropped unless
        // its recipient matches the current join id from the VHClass instance. Any exception is
        // swallowed, including one from a null ChatInfo in the private branch, and the message is
        // dropped.
        try {
            ChatServer.ChatInfo chatInfo = null;
            if (isPrivate) {
                chatInfo = ChatServer.getMessageInfo(new JSONObject(msg.optString("data")), false);
                if (!TextUtils.equals(chatInfo.to, VHClass.getInstance().getJoinId())) {
                    return;
                }
            } else {
                chatInfo = ChatServer.getMessageInfo(new JSONObject(new JSONObject(msg.optString
                        ("data")).optString("text_content")), false);
            }
            if (null != chatInfo) {
                mChatCallBack.onChatMessageReceived(chatInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
