/*
 * A singleton client for one class room: init records the app key and secret and starts the log
 * reporter and the platform SDK. Request methods then post form data through VHAPI and parse the
 * JSON reply. A join fills the shared ClassInfo held in info and continues by one of three routes:
 * a recorded-class lookup, the pass-room init that starts the IM service, or a direct
 * message-server connection. Server and IM events pass through messageCallback, which updates info
 * and the mic flag and then forwards to the registered ClassCallbacks. Chat events fan out through
 * chatCallbackInternal, and most results reach callers on the main looper through mHandler.
 * leaveClass disconnects every transport and drops the instance, so the next getInstance starts
 * from empty state.
 */
package com.pelvador.classsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.classsdk.data.UserInfoData;
import com.pelvador.classsdk.data.model.InterstitialInfo;
import com.pelvador.classsdk.data.model.SeriesClassInfo;
import com.pelvador.classsdk.interfaces.ClassCallback;
import com.pelvador.classsdk.interfaces.ClassInfoCallback;
import com.pelvador.classsdk.interfaces.ErrorCallback;
import com.pelvador.classsdk.interfaces.InterstitialInfoCallback;
import com.pelvador.classsdk.interfaces.JSONCallback;
import com.pelvador.classsdk.interfaces.RequestCallback;
import com.pelvador.classsdk.interfaces.SeriesClassJoinCallback;
import com.pelvador.classsdk.interfaces.SeriesClassListCallback;
import com.pelvador.classsdk.service.ChatServer;
import com.pelvador.classsdk.service.IConnectService;
import com.pelvador.classsdk.service.MessageBridgeInternalImpl;
import com.pelvador.classsdk.service.MessageServer;
import com.pelvador.classsdk.utils.Constant;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.ims.VHIM;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built only through getInstance. Most room state lives on the instance, while the handler,
 * context, instance and key fields are static, so they outlive a leaveClass.
 */
public final class VHClass
{
    /**
     * Bound to the main looper and created together with the first instance. Every success or
     * error callback that goes through sendError or an explicit post runs on this handler.
     */
    private static Handler mHandler;
    /**
     * leaveClass sets this to null, so the next getInstance builds a new object whose info, flags,
     * listener lists and shared map are all fresh.
     */
    private static VHClass instance;

    /**
     * Room-event listeners that receive every message-server event not filtered out in onEvent,
     * plus the three socket state codes. leaveClass sets the list to null, which is why each
     * fan-out loop checks for null first.
     */
    private List<ClassCallback> callbackList = new ArrayList<>();

    /**
     * One parameter map shared by many request methods. Each of them clears it and refills it just
     * before calling VHAPI.post, while hand, cancelBrush and several others build a local map
     * instead.
     */
    private HashMap<String, String> hashMap = new HashMap<>();
    private ChatServer chatServer;
    private MessageServer messageServer;

    /**
     * Null until the first successful join parse. A later join reuses and overwrites the same
     * object, and leaveClass sets it back to null. Almost every room action reads join ids and
     * tokens from it.
     */
    private ClassInfo info;
    private static Context mContext;
    /**
     * Set true inside the join success path and false by leaveClass. Chat send and history methods
     * fail with code 54 while it is false.
     */
    private boolean isJoin = false;
    /**
     * Becomes true only when a prepare-mics event with status "1" targets this user. A refuse
     * event or a non-"1" prepare-mics event clears it, and sendRefuseCmd refuses to run unless it
     * is set.
     */
    private boolean isAllowMic = false;
    private boolean isKickout = false;
    /**
     * Filled with dispatch host, aid, a random number below 99999 and join id; for example "h",
     * "a", 42 and "u" give h/api/dispatch_play?webinar_id=a&rand=42&uid=u&bu=2.
     */
    private String dispatchUrlFormat = "%s/api/dispatch_play?webinar_id=%s&rand=%s&uid=%s&bu=2";
    /**
     * Same shape as the live format plus the record play_url as uri, and it takes the webinar id
     * rather than the aid. It is built both at join time and in getRecordClassInfo.
     */
    private String dispatchReplayUrlFormat = "%s/api/dispatch_replay?webinar_id=%s&rand=%s&uid=%s&uri=%s&bu=2";
    /**
     * Host, file and page joined into a jpg path; srv "s", curr_file "f" and curr_page "3" yield
     * "s/f/3.jpg" in getDefaultDocument.
     */
    private String imgUrlFormat = "%s/%s/%s.jpg";
    /**
     * Created once per instance by registerImListener, which runs only on the H5 route through
     * getPassInfo. leaveClass calls leave on it and clears it.
     */
    private VHIM mVHImService;
    /**
     * Static and replaced by init. isInitialized only tests that both this and APPSECRET are
     * non-empty, so these initial values already pass that test before init runs.
     */
    protected static String APPKEY = "123";
    protected static String APPSECRET = "123";
    /**
     * The last report object built by dataReport. It stays null until a classic join or a classic
     * replay completes, and getDataReport hands it out.
     */
    protected JSONObject mDataReport;
    /**
     * Holds the webinar id used by chat config, private chat, user info and the record lookup.
     * Callers set it first, then a server id from a getClassInfo or join response replaces it when
     * one is present.
     */
    private String classId = "";
    /**
     * Stored by the join and series-login calls and sent again as device_no when getChatConfig
     * runs.
     */
    private String deviceId = "";
    /**
     * Fixed user-facing messages sent with the error codes used in this class: 10 for not
     * initialized, 12 for no room info, 54 for not joined, 55 for no invite and 56 for hand-raise
     * disabled.
     */
    private static final String ROOM_SDK_STATUS_ERROR = "课堂状态异常";
    private static final String ROOM_SDK_INITIALIZED_ERROR = "SDK初始化失败";
    private static final String ROOM_KICKOUT = "您已被踢出课堂!";
    private static final String ROOM_LEAVE = "您已离开课堂,请重新加入!";
    private static final String ROOM_SDK_PARAMS_ERROR = "获取课堂信息失败!";
    private static final String REQUEST_ERROR = "获取信息失败!";
    private static final String ROOM_LIVE_INVITE_ERROR = "暂时没有收到邀请信息!";
    private static final String ROOM_LIVE_UNHAND_ERROR = "讲师已关闭举手功能";
    private static final String RESULT_REQUEST_ERROR = "请求失败，请稍后重试！";
    private static final String REQUEST_JSON_PARSE_ERROR = "Request Json Parse Exception";
    /**
     * Shared by the message server and, through MessageBridgeInternalImpl, by the IM service. Both
     * transports therefore apply the same state updates to info before room listeners see an
     * event.
     */
    protected MessageServer.Callback messageCallback = new MessageServer.Callback()
    {
        @Override
        public void onEvent(MessageServer.MsgInfo messageInfo)
        {
            // An event that arrives after leaveClass finds no info and no listeners.
            if (info == null)
            {
                return;
            }
            // Each case either updates info or returns early. An early return swallows the event,
            // so no ClassCallback sees events that target another user, where the case checks the
            // target.
            switch (messageInfo.event)
            {
                case IConnectService.EVENT_CLASS_PREPARE_MICS://角色变更
                    // With status "1" only the mic flag changes. Any other status drops the user
                    // back to CLASS_STATUS_LIVE as well. In both branches the target id must equal
                    // this user's join id, or the event is dropped.
                    if (messageInfo.classStatus.equals("1"))
                    {
                        if (!messageInfo.target_id.equals(info.join.id))
                        {
                            return;
                        }
                        isAllowMic = true;
                    }
                    else
                    {
                        if (!messageInfo.target_id.equals(info.join.id))
                        {
                            return;
                        }
                        info.webinar.type = Constant.CLASS_STATUS_LIVE;
                        isAllowMic = false;
                    }
                    break;
                // Not filtered by target: any end event marks the class as stopped for everyone
                // and is forwarded.
                case IConnectService.EVENT_OVER://直播结束
                    info.webinar.type = Constant.CLASS_STATUS_STOP;
                    break;
                case IConnectService.EVENT_DISABLE_CHAT://禁言
                    // Sets the per-user ban flag that sendChat checks, so further sends fail with
                    // code 51 until a permit event for this user resets it to "0".
                    if (messageInfo.target_id.equals(info.join.id))
                    {
                        info.join.banchat = "1";
                    }
                    else
                    {
                        return;
                    }
                    break;
                case IConnectService.EVENT_PERMIT_CHAT://取消禁言
                    if (messageInfo.target_id.equals(info.join.id))
                    {
                        info.join.banchat = "0";
                    }
                    else
                    {
                        return;
                    }
                    break;
                case IConnectService.EVENT_KICKOUT:
                // Both events change no state here, so all the handling of being kicked out or
                // readmitted is left to the listeners.
                case IConnectService.EVENT_CANCLE_KICKOUT:
                    // only forwarded when addressed to the current user
                    if (!messageInfo.target_id.equals(info.join.id))
                    {
                        return;
                    }
                    break;
                case IConnectService.EVENT_CLASS_CHAT_BAN://全体禁言
                    // The raw status is stored, and sendChat rejects every message with code 50
                    // while this value is "1".
                    info.banchatall = messageInfo.classStatus;
                    break;
                case IConnectService.EVENT_CLASS_SWITCH_MIC://邀请某人发言
                    // Only the type changes for this user: "1" moves to CLASS_STATUS_HUDONG and
                    // anything else returns to CLASS_STATUS_LIVE. Unlike most cases, events naming
                    // someone else are still forwarded because no branch returns.
                    if (messageInfo.classStatus.equals("1"))
                    {
                        if (messageInfo.target_id.equals(info.join.id))
                        {
                            info.webinar.type = Constant.CLASS_STATUS_HUDONG;
                        }
                    }
                    else
                    {
                        if (messageInfo.target_id.equals(info.join.id))
                        {
                            info.webinar.type = Constant.CLASS_STATUS_LIVE;
                        }
                    }
                    break;
                case IConnectService.EVENT_INTER_HAND://学生举手提示
                    // The target is compared but nothing happens in either branch, so the event is
                    // forwarded to every listener whatever its target.
                    if (info.join.id.equals(messageInfo.target_id))
                    {

                    }
                    break;
                case IConnectService.CLASS_EVENT_START://直播开始
                    info.webinar.type = Constant.CLASS_STATUS_LIVE;
                    break;
                case IConnectService.EVENT_INTER_REFUSE://关闭举手
                    // Clearing the flag here makes a later sendRefuseCmd fail with code 55.
                    // Refusals aimed at other users are dropped.
                    if (info.join.id.equals(messageInfo.target_id))
                    {
                        isAllowMic = false;
                    }
                    else
                    {
                        return;
                    }
                    break;
                case IConnectService.EVENT_CLASS_OPEN_HAND://开启举手
                    // For any course type other than 0 the whole event is swallowed. For type 0
                    // the status is stored, and getIsHand then reports hand-raise as open when it
                    // equals "1".
                    if (info.webinar.course_type != 0)
                    {
                        return;
                    }
                    info.openhand = messageInfo.classStatus;
                    break;
                default:
                    break;
            }
            // Runs only for events that survived the switch. It calls each listener in the order
            // it was added, on whatever thread the transport delivered the event.
            if (callbackList != null && callbackList.size() > 0)
            {
                for (ClassCallback classCallback : callbackList)
                {
                    classCallback.onMessageReceived(messageInfo);
                }
            }
        }

        @Override
        public void onMsgServerConnected()
        {
            if (callbackList != null && callbackList.size() > 0)
            {
                for (ClassCallback classCallback : callbackList)
                {
                    // The message socket's state codes for connected, connect-failed and closed
                    // share the onEvent channel with server events, so they must not collide
                    // with them.
                    classCallback.onEvent(IConnectService.MESSAGE_SERVER_CONNECTED, "");
                }
            }
        }

        @Override
        public void onConnectFailed()
        {
            if (callbackList != null && callbackList.size() > 0)
            {
                for (ClassCallback classCallback : callbackList)
                {
                    classCallback.onEvent(IConnectService.MESSAGE_SERVER_FAILED, "");
                }
            }
        }

        @Override
        public void onMsgServerClosed()
        {
            if (callbackList != null && callbackList.size() > 0)
            {
                for (ClassCallback classCallback : callbackList)
                {
                    classCallback.onEvent(IConnectService.MESSAGE_SERVER_CLOSE, "");
                }
            }
        }
    };
    private VHClass()
    {
    }
    /**
     * Both keys must be set before getClassInfo or a join, because those methods check
     * isInitialized first. Collection event "2001" is sent right after the log reporter is set up.
     * The platform SDK is started here with a fixed app id and started again in getPassInfo with
     * the app id the server returns.
     */
    public void init(Context context, String key, String secretKey)
    {
        mContext = context;
        APPKEY = key;
        APPSECRET = secretKey;
        LogReporter.getInstance().init(context,null,"3.7.0",2,key,"");
        LogReporter.getInstance().onCollection("2001",null);
        PelvadorSDK.getInstance().init(mContext, "YOUR_PELVADOR_APP_ID", "");
    }

    /**
     * Overwrites the static base URLs on VHAPI. getPassInfo reads BASE_YUN_URL each time it builds
     * its query, and the sieve, rush and score calls pass it explicitly.
     */
    public void initExtra(String baseUrl,String yunUrl,String chatUrl){
        VHAPI.BASE_URL = baseUrl;
        VHAPI.BASE_YUN_URL = yunUrl;
        VHAPI.BASE_CHAT_URL = chatUrl;
    }

    /**
     * Builds the instance and its main-looper handler lazily. After leaveClass has cleared
     * instance, the next call replaces both, so callers should fetch the instance again instead of
     * holding an old reference.
     */
    public static VHClass getInstance()
    {
        if (instance == null)
        {
            instance = new VHClass();
            mHandler = new Handler(Looper.getMainLooper());
        }
        return instance;
    }

    public void addClassCallback(ClassCallback classCallback)
    {
        if (callbackList.contains(classCallback))
        {
            return;
        }
        callbackList.add(classCallback);
    }

    public void removeClassCallback(ClassCallback classCallback)
    {
        if (callbackList.contains(classCallback))
        {
            callbackList.remove(classCallback);
        }
    }

    public boolean isInitialized()
    {
        // Returns true only when both key fields are non-empty, which is the gate for error code
        // 10 in getClassInfo, getSeriesClassInfo and joinSeriesClass.
        if (TextUtils.isEmpty(APPKEY) || TextUtils.isEmpty(APPSECRET))
        {
            return false;
        }
        return true;
    }

    /**
     * Read by sendRefuseCmd, and reflects only the mic events received since the join.
     */
    protected boolean isAllowMic()
    {
        return isAllowMic;
    }

    public ClassInfo getInfo()
    {
        // Never returns null. Before a join it returns a new empty ClassInfo, so changes made to
        // that object are not kept anywhere.
        if (info != null)
        {
            return info;
        }
        return new ClassInfo();
    }

    public boolean getIsHand()
    {
        // Needs a joined room because info is read without a check. Course type 1 always allows a
        // hand-raise. Otherwise the answer follows openhand, which comes from the join reply and
        // from open-hand events.
        if (info.webinar.course_type == 1)
        {
            return true;
        }
        if (info.openhand.equals("1"))
        {
            return true;
        }
        return false;
    }

    public String getJoinId()
    {
        // Null before a join and after leaveClass. Events are matched against this id to decide
        // whether they target the current user.
        if (info != null)
        {
            return info.join.id;
        }
        return null;
    }

    public int getClassStatus()
    {
        // Returns -1 without a room. Otherwise it returns the current type, which start, end and
        // mic events change after the join.
        if (info != null)
        {
            return info.webinar.type;
        }
        return -1;
    }

    /**
     * 获取课堂信息
     */
    public void getClassInfo(String classid, String deviceId ,final ClassInfoCallback callback)
    {
        // A missing callback throws at once, before any request. An uninitialized SDK reports code
        // 10 through sendError, which means it arrives later on the main looper and not during
        // this call.
        if (callback == null)
        {
            throw new IllegalArgumentException("RequestCallback == null ");
        }
        if (!isInitialized())
        {
            sendError(10, ROOM_SDK_INITIALIZED_ERROR, callback);
            return;
        }
        hashMap.clear();
        classId = classid;
        hashMap.put("webinar_id", classid);
        hashMap.put("device_no", deviceId);
        VHAPI.post(Constant.GET_CLASS_INFO, Constant.GET_CLASS_INFO, hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                // The body is read inside the OkHttp callback. JSON parsing and the callback then
                // run on the main looper through mHandler.
                String resultStr = response.body().string();
                Log.e(Constant.TAG, "infoClass onResponse " + resultStr);
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Two checks apply: an HTTP status other than 200 gives -1, and a JSON
                        // code other than 200 passes the server's code and msg. Malformed JSON
                        // gives -2.
                        if (response.code() == 200)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(resultStr);
                                int code = object.optInt("code");
                                String msg = object.optString("msg");
                                String data = object.optString("data");
                                if (code == 200)
                                {
                                    // The result goes into a standalone Webinar that is passed to
                                    // the caller only; info is not touched, so this lookup does
                                    // not count as a join.
                                    ClassInfo.Webinar webinar = new ClassInfo.Webinar();
                                    JSONObject dataJson = new JSONObject(data);
                                    webinar.subject = dataJson.optString("subject");
                                    webinar.status = dataJson.optInt("status");
                                    webinar.layout = dataJson.optInt("layout");
                                    webinar.type = dataJson.optInt("type");
                                    webinar.id = dataJson.optString("id");
                                    if (!TextUtils.isEmpty(dataJson.optString("id")))
                                    {
                                        classId = dataJson.optString("id");
                                    }
                                    webinar.introduction = dataJson.optString("introduction");
                                    webinar.course_type = dataJson.optInt("course_type");
                                    webinar.viewing_conditions = dataJson.optInt("viewing_conditions");
                                    callback.onSuccess(webinar);
                                }
                                else
                                {
                                    callback.onError(code, msg);
                                }
                            }
                            catch (JSONException e)
                            {
                                callback.onError(-2, REQUEST_JSON_PARSE_ERROR);
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            callback.onError(-1, RESULT_REQUEST_ERROR);
                        }
                    }
                });
            }
        });
    }

    /**
     * Parsing happens on the network thread and only the success result is posted to the main
     * thread. Errors reach the callback through sendError.
     */
    public void getSeriesClassInfo(String classId, final SeriesClassListCallback callback){
        if (callback == null)
        {
            throw new IllegalArgumentException("RequestCallback == null");
        }
        if (!isInitialized())
        {
            sendError(10, ROOM_SDK_INITIALIZED_ERROR, callback);
            return;
        }
        // Sets classId from the argument but, unlike getClassInfo, never replaces it with a value
        // from the reply.
        hashMap.clear();
        this.classId = classId;
        hashMap.put("webinar_id",classId);
        VHAPI.post(Constant.POST_SERIES_CLASS_LIST, Constant.POST_SERIES_CLASS_LIST, hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                String resultStr = response.body().string();
                // An HTTP status other than 200 passes the HTTP status code and reason phrase to
                // the caller, not the -1 used by getClassInfo.
                if (response.code() == 200)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(resultStr);
                        int code = obj.optInt("code");
                        String msg = obj.optString("msg");
                        if (code == 200)
                        {
                            // Each array element becomes one SeriesClassInfo in server order. Keys
                            // missing from an element read as "" or 0 through the opt getters.
                            JSONArray data = obj.optJSONArray("data");
                            List<SeriesClassInfo> seriesList = new ArrayList<>();
                            for (int i = 0; i < data.length(); i++)
                            {
                                JSONObject dataObj = data.optJSONObject(i);
                                SeriesClassInfo info = new SeriesClassInfo();
                                info.setResource_name(dataObj.optString("resource_name"));
                                info.setResource_duration(dataObj.optString("resource_duration"));
                                info.setRecord_id(dataObj.optString("record_id"));
                                info.setResource_introduction(dataObj.optString("resource_introduction"));
                                info.setResource_start_time(dataObj.optString("resource_start_time"));
                                info.setResource_course_type(dataObj.optInt("resource_course_type"));
                                info.setType(dataObj.optInt("type"));
                                info.setResource_type(dataObj.optInt("resource_type"));
                                info.setResource_id(dataObj.optString("resource_id"));
                                info.setResource_description(dataObj.optString("resource_description"));
                                info.setResource_sort(dataObj.optInt("resource_sort"));
                                info.setId(dataObj.optInt("id"));
                                seriesList.add(info);
                            }
                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callback != null)
                                    {
                                        callback.onSuccess(seriesList);
                                    }
                                }
                            });
                        }
                        else
                        {
                            sendError(code, msg, callback);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        sendError(-2, REQUEST_JSON_PARSE_ERROR, callback);
                    }
                }
                else
                {
                    sendError(response.code(), response.message(), callback);
                }
            }
        });
    }

    public void loginSeriesClass(String webinarId,String deviceId,String nickName,String pwd,String phone,final SeriesClassJoinCallback callback){
        // Unlike the other entry points this method has no callback or initialization check, and
        // it records the device and class ids before the request is sent.
        this.deviceId = deviceId;
        this.classId = webinarId;
        hashMap.clear();
        hashMap.put("webinar_id", webinarId);
        hashMap.put("nick_name", nickName);
        hashMap.put("password", pwd);
        hashMap.put("device_no", deviceId);
        // The phone is sent only when it is non-empty, and the password is always sent, even when
        // it is null or empty.
        if (!TextUtils.isEmpty(phone))
        {
            hashMap.put("phone", phone);
        }
        VHAPI.post(Constant.POST_SERIES_CLASS_JOIN, Constant.POST_SERIES_CLASS_JOIN, hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                String resultStr = response.body().string();
                if (response.code() == 200)
                {
                    try
                    {
                        //data {series_validator_token:xxx, resource_list:[]}
                        JSONObject object = new JSONObject(resultStr);
                        final String msg = object.optString("msg");
                        int code = object.optInt("code");
                        if (code == 200)
                        {
                            JSONObject data = object.optJSONObject("data");
                            // The token returned here is the series_validator_token that
                            // joinSeriesClass sends when it is non-empty, and the resource list is
                            // parsed with the same field mapping as getSeriesClassInfo.
                            final String token = data.optString("series_validator_token");
                            JSONArray array = data.optJSONArray("resource_list");
                            List<SeriesClassInfo> seriesList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++)
                            {
                                JSONObject dataObj = array.optJSONObject(i);
                                SeriesClassInfo info = new SeriesClassInfo();
                                info.setResource_name(dataObj.optString("resource_name"));
                                info.setResource_duration(dataObj.optString("resource_duration"));
                                info.setRecord_id(dataObj.optString("record_id"));
                                info.setResource_introduction(dataObj.optString("resource_introduction"));
                                info.setResource_start_time(dataObj.optString("resource_start_time"));
                                info.setResource_course_type(dataObj.optInt("resource_course_type"));
                                info.setType(dataObj.optInt("type"));
                                info.setResource_type(dataObj.optInt("resource_type"));
                                info.setResource_id(dataObj.optString("resource_id"));
                                info.setResource_description(dataObj.optString("resource_description"));
                                info.setResource_sort(dataObj.optInt("resource_sort"));
                                info.setId(dataObj.optInt("id"));
                                seriesList.add(info);
                            }

                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (callback != null)
                                    {
                                        callback.onSuccess(token, seriesList);
                                    }
                                }
                            });

                        }
                        else
                        {
                            sendError(code, msg, callback);
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        sendError(-2, REQUEST_JSON_PARSE_ERROR, callback);
                    }
                }
                else
                {
                    sendError(response.code(), response.message(), callback);
                }
            }
        });
    }

    public void joinClass(String classId,String deviceId,String nickName,String pass,final RequestCallback callback){
            // Passes null for phone, tag and user id, so none of those fields reach the join form.
            joinClass(classId,deviceId,nickName,pass,null,null,null,callback);
    }

    public void joinClass(String classId, String deviceId, String nickName, String pass, String phone, String tag, String userId, final RequestCallback callback)
    {
        // Empty resource type, resource id and series token mean no resource or token fields are
        // sent, so this is a plain room join.
        this.joinSeriesClass("","","",classId,deviceId,nickName,pass,phone,tag,userId,callback);
    }

    public void joinClass(String resource_type, String resource_id, String class_id, String deviceId, String nickName, String pass, String phone, String tag, String userId, final RequestCallback callback){
        // Resource fields are sent only when resource_id is non-empty. A resource_type of "1" then
        // forces replay handling after the join.
        this.joinSeriesClass(resource_type,resource_id,"",class_id,deviceId,nickName,pass,phone,tag,userId,callback);
    }

    /**
     * Every join overload ends here. The form is posted, and on success the whole join reply is
     * copied into info before the method moves on to the step that fits the room kind. onSuccess
     * fires only when that later step finishes.
     */
    public void joinSeriesClass(String resource_type, String resource_id, String series_validator_token, String class_id,String deviceId, String nickName, String pass, String phone, String tag, String userId, final RequestCallback callback)
    {
        if (callback == null)
        {
            throw new IllegalArgumentException("RequestCallback == null ");
        }
        if (!isInitialized())
        {
            sendError(10, ROOM_SDK_INITIALIZED_ERROR, callback);
            return;
        }
        // Both ids are stored before the request goes out. classId is replaced again by the
        // server's webinar id when the reply arrives.
        this.deviceId = deviceId;
        classId = class_id;
        hashMap.clear();
        hashMap.put("webinar_id", class_id);
        hashMap.put("device_no", deviceId);
        hashMap.put("nick_name", nickName);
        // The resource type travels only with a non-empty resource id. user_id likewise travels
        // only with a non-empty tag, and phone is sent when it is non-empty.
        if(!TextUtils.isEmpty(resource_id)){
            hashMap.put("resource_id",resource_id);
            hashMap.put("resource_type",resource_type);
        }
        if(!TextUtils.isEmpty(series_validator_token)){
            hashMap.put("series_validator_token",series_validator_token);
        }
        hashMap.put("password", pass);
        if (!TextUtils.isEmpty(tag))
        {
            hashMap.put("tag", tag);
            hashMap.put("user_id", userId);
        }
        if (!TextUtils.isEmpty(phone))
        {
            hashMap.put("phone", phone);
        }
        // Sent on every join, whatever kind of room is being joined.
        hashMap.put("live_version_h5", "1");
        VHAPI.post(Constant.POST_CLASS_JOIN, Constant.POST_CLASS_JOIN, hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String resultStr = response.body().string();
                Log.e(Constant.TAG, "joinSeriesClass onResponse " + response.code());
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same two-level check as getClassInfo: an HTTP status other than 200
                        // gives -1, a JSON code other than 200 passes the server code and msg, and
                        // malformed JSON gives -2.
                        if (response.code() == 200)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(resultStr);
                                String msg = object.optString("msg");
                                int code = object.optInt("code");
                                String data = object.optString("data");
                                if (code == 200)
                                {
                                    // On a rejoin the existing object is reused. Fields read with
                                    // opt getters are overwritten, while fields set only inside
                                    // null-guarded blocks (sieve, rush, broadcast, report, record)
                                    // keep their old values when the new reply lacks them.
                                    if (info == null)
                                    {
                                        info = new ClassInfo();
                                    }
                                    JSONObject dataJson = new JSONObject(data);
                                    JSONObject webinarJson = dataJson.optJSONObject("webinar");
                                    info.webinar.id = webinarJson.optString("id");
                                    // From here on, classId follows the server's webinar id, which
                                    // getChatConfig and the record lookup then use.
                                    classId = info.webinar.id;
                                    info.webinar.subject = webinarJson.optString("subject");
                                    info.webinar.user_id = webinarJson.optString("user_id");
                                    info.webinar.course_type = webinarJson.optInt("course_type");
                                    //resourcd_type 1 录播课程
                                    if(!TextUtils.isEmpty(resource_id) && resource_type.equals("1")){
                                        info.webinar.type = Constant.CLASS_STATUS_BACK;
                                    }else{
                                        info.webinar.type = webinarJson.optInt("type");
                                    }

                                    info.webinar.real_duration = webinarJson.optInt("real_duration");
                                    info.webinar.publish_url = webinarJson.optString("publish_url");
                                    info.webinar.aid = webinarJson.optString("aid");
                                    info.webinar.dispatch = webinarJson.optString("dispatch");
                                    info.webinar.layout = webinarJson.optInt("layout");
                                    info.webinar.introduction = webinarJson.optString("introduction");
                                    info.webinar.report_url = webinarJson.optString("report_url");
                                    info.webinar.interstitial = webinarJson.optInt("big_screen");
                                    // Broadcasting counts as active only when the flag is exactly
                                    // 1. The broadcast channel id is read only when the
                                    // broadcast_source object is present.
                                    info.webinar.is_broadcast = webinarJson.optInt("is_broadcast_now") == 1;
                                    info.webinar.sync_mode = webinarJson.optInt("sync_mode");
                                    JSONObject broadcastJson = webinarJson.optJSONObject("broadcast_source");
                                    if(broadcastJson != null)
                                        info.webinar.broadcast_id = broadcastJson.optString("pass_channel_id");

                                    // The resource id and type given by the caller are kept on
                                    // info so that getRecordClassInfo and getPassInfo can send
                                    // them again.
                                    info.webinar.resource_id = resource_id;
                                    info.webinar.resource_type = resource_type;
                                    JSONObject interstitialRate = webinarJson.optJSONObject("interstitial_progress_rate");
                                    info.webinar.interstitialRate.record_id = interstitialRate.optString("record_id");
                                    info.webinar.interstitialRate.progress_rate = interstitialRate.optInt("progress_rate");
                                    info.webinar.interstitialRate.is_pause = interstitialRate.optInt("is_pause");
                                    JSONObject examInitInfo = webinarJson.optJSONObject("exam_init_info");
                                    info.webinar.examInitInfo.examing = examInitInfo.optString("examing");
                                    info.webinar.examInitInfo.naire_id = examInitInfo.optString("naire_id");
                                    info.webinar.examInitInfo.push_time = examInitInfo.optString("push_time");
                                    info.webinar.examInitInfo.push_user = examInitInfo.optString("push_user");
                                    info.webinar.examInitInfo.naire_status = examInitInfo.optString("naire_status");
                                    info.webinar.examInitInfo.user_status = examInitInfo.optString("user_status");
                                    JSONObject answerInitInfo = webinarJson.optJSONObject("answing_question_info");
                                    info.webinar.answerQuestionInfo.answing_question_id = answerInitInfo.optString("answing_question_id");
                                    info.webinar.answerQuestionInfo.bu = answerInitInfo.optString("bu");
                                    JSONObject sieveObject = webinarJson.optJSONObject("sieve");
                                    if (sieveObject != null)
                                    {
                                        info.webinar.sieve.point_num = sieveObject.optString("point_num");
                                        info.webinar.sieve.nick_name = sieveObject.optString("nick_name");
                                        String role_type = sieveObject.optString("role_type");
                                        // role_type stays at its previous value when the reply
                                        // gives an empty string. Otherwise the string is parsed as
                                        // an int.
                                        if (!TextUtils.isEmpty(role_type))
                                        {
                                            info.webinar.sieve.role_type = Integer.parseInt(role_type);
                                        }
                                        info.webinar.sieve.status = sieveObject.optString("status");
                                        info.webinar.sieve.target_id = sieveObject.optString("target_id");
                                    }
                                    JSONObject rushObject = webinarJson.optJSONObject("rush_answer_machine");
                                    if (rushObject != null)
                                    {
                                        info.webinar.rushAnswerMachine.machine_id = rushObject.optString("machine_id");
                                        info.webinar.rushAnswerMachine.nick_name = rushObject.optString("nick_name");
                                        info.webinar.rushAnswerMachine.status = rushObject.optString("status");
                                        info.webinar.rushAnswerMachine.join_id = rushObject.optString("join_id");
                                    }
                                    JSONObject joinJson = dataJson.optJSONObject("join");
                                    // This join id is the identity that onEvent compares against
                                    // each target_id, and it is sent as join_id by nearly every
                                    // later request.
                                    info.join.id = joinJson.optString("id");
                                    info.join.nick_name = joinJson.optString("nick_name");
                                    info.join.role_type = joinJson.optString("role_type");
                                    info.join.session_id = joinJson.optString("session_id");
                                    info.join.banchat = joinJson.optString("banchat");
                                    info.join.no_mic = joinJson.optString("no_mic");
                                    JSONObject messageJson = dataJson.optJSONObject("message");
                                    // Message and chat endpoints are taken from the join reply,
                                    // and getChatConfig replaces them before opening the chat
                                    // socket.
                                    info.message.srv = messageJson.optString("srv");
                                    info.message.token = messageJson.optString("token");
                                    JSONObject chatJson = dataJson.optJSONObject("chat");
                                    info.chat.srv = chatJson.optString("srv");
                                    info.chat.publish_url = chatJson.optString("publish_url");
                                    JSONObject docJson = dataJson.optJSONObject("doc");
                                    info.doc.srv = docJson.optString("srv");
                                    info.doc.curr_step = docJson.optString("curr_step");
                                    info.doc.curr_page = docJson.optString("curr_page");
                                    info.doc.curr_file = docJson.optString("curr_file");
                                    info.doc.doc_type = docJson.optString("doc_type");
                                    info.doc.total_page = docJson.optString("total_page");
                                    info.doc.converted_age = docJson.optString("converted_age");
                                    info.doc.swf_url = docJson.optString("swf_url");
                                    info.doc.skin_url = docJson.optString("skin_url");
                                    info.doc.doc_mode = docJson.optString("doc_mode");
                                    info.doc.whiteboard_url = docJson.optString("whiteboard_url");
                                    JSONObject pageUrlJson = dataJson.getJSONObject("view_page_urls");
                                    if (pageUrlJson != null)
                                    {
                                        info.view_page_urls.doc = pageUrlJson.optString("doc");
                                        info.view_page_urls.board = pageUrlJson.optString("board");
                                        info.view_page_urls.answer = pageUrlJson.optString("answer");
                                        info.view_page_urls.chat = pageUrlJson.optString("chat");
                                        info.view_page_urls.record = pageUrlJson.optString("record");
                                        info.view_page_urls.mediaplayer = pageUrlJson.optString("mediaplayer");
                                        info.view_page_urls.mixvideo = pageUrlJson.optString("mixvideo");
                                        info.view_page_urls.questionnaire = pageUrlJson.optString("questionnaire");
                                        info.view_page_urls.questionnaire_answer = pageUrlJson.optString("questionnaire_answer");
                                    }
                                    JSONObject report = dataJson.optJSONObject("report");
                                    // Report ids are copied into the LogInfo singleton as well, so
                                    // log uploads carry this room's vid, vfid and extra data.
                                    if (report != null)
                                    {
                                        info.report.vid = report.optString("vid");
                                        info.report.vfid = report.optString("vfid");
                                        info.report.extra = report.optString("report_extra");
                                        info.report.app_id = report.optString("app_id");
                                        info.report.aid = report.optString("aid");
                                        LogInfo.getInstance().vid = info.report.vid;
                                        LogInfo.getInstance().vfid = info.report.vfid;
                                        LogInfo.getInstance().setExtraData(info.report.extra);
                                    }
                                    // The first guess at the H5 route comes from user_type == 1.
                                    // The record block below, and later getRecordClassInfo, can
                                    // replace it.
                                    info.isH5Webinar = dataJson.optInt("user_type") == 1;
                                    info.mic_token = dataJson.optString("mic_token");
                                    info.token = dataJson.optString("token");
                                    info.banchatall = dataJson.optString("banchatall");
                                    info.mutingall = dataJson.optString("mutingall");
                                    info.allowopenhand = dataJson.optString("allowopenhand");
                                    info.openhand = dataJson.optString("openhand");
                                    info.currentSpeakerFavorNum = dataJson.optString("currentSpeakerFavorNum");
                                    // A new random number below 99999 is drawn on every join, so
                                    // rtmpUrl differs between joins even for the same user and
                                    // room.
                                    info.rtmpUrl = String.format(dispatchUrlFormat, info.webinar.dispatch, info.webinar.aid, new Random().nextInt(99999), info.join.id);
                                    // Read only for replays whose reply carries a record object.
                                    // The H5 flag then becomes play_type == 1, or true when the
                                    // record's resource_type is 2.
                                    if (info.webinar.type == Constant.CLASS_STATUS_BACK)
                                    {
                                        if (dataJson.has("record"))
                                        {
                                            JSONObject recordJson = dataJson.optJSONObject("record");
                                            info.record.play_url = recordJson.optString("play_url");
                                            info.record.msg_url = recordJson.optString("msg_url");
                                            info.record.duration = recordJson.optString("duration");
                                            info.record.doc_version = recordJson.optString("doc_version");
                                            info.record.play_type = recordJson.optInt("play_type");
                                            info.record.vod_id = recordJson.optString("vod_id");
                                            info.videoUrl = String.format(dispatchReplayUrlFormat, info.webinar.dispatch, info.webinar.id, new Random().nextInt(99999), info.join.id, info.record.play_url);
                                            info.isH5Webinar = info.record.play_type == 1;
                                            if(info.record.resource_type == 2){
                                                info.isH5Webinar = true;
                                            }
                                        }
                                    }
                                    // Set before the follow-up request, so chat and history
                                    // methods already pass their isJoin check while
                                    // getRecordClassInfo or getPassInfo is still pending.
                                    isJoin = true;
                                    // Course type 2 or a replay goes to getRecordClassInfo, which
                                    // may go on to getPassInfo. Other H5 rooms go straight to
                                    // getPassInfo. Only classic live rooms build the report, open
                                    // the MessageServer and call onSuccess here.
                                    if (info.webinar.course_type == 2 || info.webinar.type == Constant.CLASS_STATUS_BACK)
                                    {
                                        //回放获取课程信息
                                        getRecordClassInfo(class_id,callback);
                                    }
                                    else
                                    {
                                        if (info.isH5Webinar)
                                        {
                                            getPassInfo(callback);
                                        }
                                        else
                                        {
                                            dataReport();
                                            messageServer = new MessageServer(messageCallback, info);
                                            callback.onSuccess();
                                        }
                                    }
                                    // These run as soon as the route is chosen, before any
                                    // follow-up request has finished, and collection event "2002"
                                    // is sent whichever route was chosen.
                                    LogInfo.getInstance().setJoinId(info.join.id);
                                    LogReporter.getInstance().onCollection("2002",null);
                                }
                                else
                                {
                                    sendError(code, msg, callback);
                                }
                            }
                            catch (JSONException e)
                            {
                                sendError(-2, REQUEST_JSON_PARSE_ERROR, callback);
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            sendError(-1, RESULT_REQUEST_ERROR, callback);
                        }
                    }
                });
            }
        });
    }

    private void registerImListener(){
        // Runs once per instance. It relies on info.pass having been filled by getPassInfo. The
        // bridge receives both the room and chat callbacks, so IM traffic reaches the same
        // listeners as the socket servers do.
        if(mVHImService == null){
            mVHImService = new VHIM(info.pass.paas_im_channel_id,info.pass.token);
            MessageBridgeInternalImpl messageBridge = new MessageBridgeInternalImpl(messageCallback,chatCallbackInternal,info);
            mVHImService.setOnMessageListener(messageBridge);
            mVHImService.setOnConnectChangedListener(messageBridge);
            mVHImService.join();
        }
    }

    /**
     * Query values are joined into the URL as they are.
     */
    public void getPassInfo(final RequestCallback callback){
        // Needs a joined room, since every query value comes from info. The URL base is read from
        // VHAPI.BASE_YUN_URL at call time.
        VHAPI.get(VHAPI.BASE_YUN_URL + "common/room/pass-room-init-info?webinar_id=" + info.webinar.id + "&join_id=" + info.join.id + "&token=" + info.token + "&resource_type=" + info.webinar.resource_type + "&resource_id=" + info.webinar.resource_id,new Callback(){
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(Constant.TAG, "onFailure: ");
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String str = response.body().string();
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The HTTP status is not checked. Any reply body is parsed, and a non-JSON
                        // or non-200 reply is reported as a generic -1 with the same message.
                        try {
                            JSONObject object = new JSONObject(str);
                            String msg = object.optString("msg");
                            int code = object.optInt("code");
                            if (code == 200)
                            {
                                JSONObject data = object.optJSONObject("data");
                                info.pass.app_id = data.optString("app_id");
                                info.pass.token = data.optString("access_token");
                                info.pass.channel_id = data.optString("pass_channel_id");
                                info.pass.paas_im_channel_id = data.optString("paas_im_channel_id");
                                info.pass.inav_id = data.optString("pass_inav_id");
                                info.pass.room_id = data.optString("pass_room_id");
                                // The record's webinar id wins when it is set. biz_des01 maps
                                // course type 0 to 2 and 1 to 1, and any other value to 0. A
                                // resource course type of -1 defers to the webinar's course type;
                                // for example, -2 from getRecordClassInfo yields 0.
                                String biz_id = TextUtils.isEmpty(info.record.record_webinar_id) ? info.webinar.id : info.record.record_webinar_id;
                                int biz_des01 = 0;
                                if(info.record.resource_course_type == -1){
                                    if (info.webinar.course_type == 0) biz_des01= 2;
                                    if (info.webinar.course_type == 1) biz_des01 = 1;
                                }else{
                                    if (info.record.resource_course_type == 0) biz_des01= 2;
                                    if (info.record.resource_course_type == 1) biz_des01 = 1;
                                }
                                PelvadorSDK.getInstance().setBiz(info.join.role_type,biz_id, String.valueOf(biz_des01),"0");
                                // Besides the join data, the profile carries fixed values: not
                                // gagged "0", watch type "3" and sort interaction "0". The join id
                                // doubles as the third-party user id.
                                UserInfoData userInfoData = new UserInfoData();
                                userInfoData.setNick_name(info.join.nick_name);
                                userInfoData.setNo_mic(info.join.no_mic);
                                userInfoData.setRole_type(info.join.role_type);
                                userInfoData.setUser_id(info.join.id);
                                userInfoData.setIs_gag("0");
                                userInfoData.setWatch_type("3");
                                userInfoData.setRoom(biz_id);
                                userInfoData.setSort_interaction("0");
                                userInfoData.setThird_party_user_id(info.join.id);
                                // The platform SDK is started again with the server's app id
                                // before the user profile is set. The IM join is then started, and
                                // onSuccess is called without waiting for the IM connection.
                                PelvadorSDK.getInstance().init(mContext, info.pass.app_id, "");
                                PelvadorSDK.getInstance().setUserInfo(userInfoData.toString());
                                registerImListener();
                                callback.onSuccess();
                            }
                            else
                            {
                                Log.e(Constant.TAG, "error: " + msg);
                                sendError(-1, RESULT_REQUEST_ERROR, callback);
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                            sendError(-1, RESULT_REQUEST_ERROR, callback);
                        }
                    }
                });
            }
        });
    }
    /**
     * Fetches fresh message and chat endpoints for the joined user and then opens a new ChatServer
     * with them, disconnecting any previous one first. Failures call onConnectFailed directly
     * inside the OkHttp callback and are not posted through mHandler.
     */
    private void getChatConfig(final ChatServer.Callback callback)
    {
        hashMap.clear();
        hashMap.put("join_id", info.join.id);
        hashMap.put("webinar_id", classId);
        hashMap.put("device_no", deviceId);
        VHAPI.post(Constant.GET_CHAT_CONFIG, Constant.GET_CHAT_CONFIG, hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e("VHCLASS:getChatConfig", e.getMessage());
                callback.onConnectFailed("getChatConfig failed");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                String resultStr = response.body().string();
                Log.e(Constant.TAG, "joinSeriesClass onResponse " + response.code());
                if (response.code() == 200)
                {
                    try
                    {
                        JSONObject object = new JSONObject(resultStr);
                        int code = object.optInt("code");
                        if (code == 200)
                        {
                            // Unlike the other replies, message and chat are read from the top
                            // level of the JSON and not from a data object.
                            JSONObject message = object.optJSONObject("message");
                            info.message.srv = message.optString("srv");
                            info.message.token = message.optString("token");
                            JSONObject chat = object.optJSONObject("chat");
                            info.chat.srv = chat.optString("srv");
                            info.chat.publish_url = chat.optString("publish_url");
                            if (chatServer != null)
                            {
                                chatServer.disconnect();
                            }
                            chatServer = new ChatServer(callback, info);
                        }
                        else
                        {
                            callback.onConnectFailed("getChatConfig failed");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        callback.onConnectFailed("getChatConfig Json Parse error");
                    }
                }
                else
                {
                    callback.onConnectFailed("getChatConfig state error");
                }
            }
        });
    }

    /**
     * Fans chat events out to every listener added through joinChat. It walks the list from the
     * last index to the first, so the newest listener is called first.
     */
    private ChatServer.Callback chatCallbackInternal = new ChatServer.Callback()
    {
        @Override
        public void onChatServerConnected()
        {
            for(int i=mChatCallbacks.size()-1;i>=0;i--){
                mChatCallbacks.get(i).onChatServerConnected();
            }
        }

        @Override
        public void onConnectFailed(String error)
        {
            for(int i=mChatCallbacks.size()-1;i>=0;i--){
                mChatCallbacks.get(i).onConnectFailed(error);
            }
        }

        @Override
        public void onChatMessageReceived(ChatServer.ChatInfo chatInfo)
        {
            for(int i=mChatCallbacks.size()-1;i>=0;i--){
                mChatCallbacks.get(i).onChatMessageReceived(chatInfo);
            }

        }

        @Override
        public void onChatServerClosed()
        {
            for(int i=mChatCallbacks.size()-1;i>=0;i--){
                mChatCallbacks.get(i).onChatServerClosed();
            }
        }
    };

    /**
     * Listeners are kept for the life of the instance. joinChat does not check for duplicates, so
     * a listener added twice is called twice.
     */
    private List<ChatServer.Callback> mChatCallbacks = new ArrayList<>();
    /**
     * Guards the single getChatConfig call. leaveClass does not reset it, but the next instance
     * starts with it false.
     */
    private boolean isChatStarted = false;

    public void joinChat(ChatServer.Callback callback)
    {
        // A listener added before the join is kept, yet it does not start the chat socket; the
        // first joinChat after the join starts it for all the stored listeners.
        mChatCallbacks.add(callback);
        // A classic room's chat socket is started once, by the first listener added after the
        // join; H5 rooms get chat through IM.
        if (isJoin && !info.isH5Webinar && !isChatStarted)
        {
            isChatStarted = true;
            getChatConfig(chatCallbackInternal);
        }
    }

    public void leaveClass()
    {
        // info and isJoin are cleared before the transports are shut down, so any event still
        // arriving returns early in onEvent. mChatCallbacks is left alone and goes away with the
        // dropped instance.
        isJoin = false;
        info = null;
        callbackList = null;
        if (messageServer != null)
        {
            messageServer.disconnect();
            messageServer = null;
        }
        if (chatServer != null)
        {
            chatServer.disconnect();
            chatServer = null;
        }
        if(mVHImService != null){
            mVHImService.leave();
            mVHImService = null;
        }
        instance = null;
    }

    public void sendChat(String msg, final RequestCallback callback)
    {
        // The checks run in order: no room gives 12, left gives 54, room-wide ban gives 50 and a
        // personal ban gives 51. Each failure is posted through sendError and no request is sent.
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        if (!isJoin)
        {
            sendError(54, ROOM_LEAVE, callback);
            return;
        }
        if (info.banchatall.equals("1"))
        {
            sendError(50, "讲师开启了全体禁言", callback);
            return;
        }
        if (info.join.banchat.equals("1"))
        {
            sendError(51, "您已被讲师禁言", callback);
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try
        {
            // The text is trimmed before it is wrapped as {"text": ...}; sendPrivateChat does not
            // trim.
            jsonObject.put("text", msg.trim());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // The form goes to the absolute chat publish_url taken from the join or chat config,
        // authenticated with the message token and tagged with the public chat event key.
        RequestBody body = new FormBody.Builder().add("token", info.message.token)
                .add("event", IConnectService.eventMsgKey).add("data", jsonObject.toString()).build();
        VHAPI.post(info.chat.publish_url, body, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                Log.e(Constant.TAG, "onFailure");
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String resultStr = response.body().string();
                Log.e(Constant.TAG, "onResponse" + resultStr);
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // An HTTP status other than 200 passes the HTTP code and reason phrase,
                        // and a JSON code other than 200 passes the server's code and msg.
                        if (response.code() == 200)
                        {
                            try
                            {
                                JSONObject object = new JSONObject(resultStr);
                                String msg = object.optString("msg");
                                int code = object.optInt("code");
                                if (code == 200)
                                {
                                    callback.onSuccess();
                                }
                                else
                                {
                                    sendError(code, msg, callback);
                                }
                            }
                            catch (JSONException e)
                            {
                                sendError(-2, REQUEST_JSON_PARSE_ERROR, callback);
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            sendError(response.code(), response.message(), callback);
                        }
                    }
                });
            }
        });
    }

    public void sendPrivateChat(String msg, String to, final RequestCallback callback)
    {
        // Requires a room and an active join. The JSON-wrapped text and the recipient go through
        // the shared map to the private chat publish path.
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        if (!isJoin)
        {
            sendError(54, ROOM_LEAVE, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", classId);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("event", IConnectService.eventPrivateKey);
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("text", msg);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        hashMap.put("content", obj.toString());
        hashMap.put("to", to);
        VHAPI.post("privatechat/pub", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException
            {

                dealRequestCallback(response,callback);
            }

        });
    }

    /**
     * Clears the unread count for one private-chat peer or group. getPrivateChat calls it with a
     * null callback, which sendError and dealRequestCallback both accept.
     */
    public void resetNotReadMsg(String to, final RequestCallback callback)
    {
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        if (!isJoin)
        {
            sendError(54, ROOM_LEAVE, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", classId);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("to", to);
        VHAPI.post("privatechat/reset-not-readmsg", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                dealRequestCallback(response,callback);
            }
        });
    }

    /**
     * Logs the message, then posts onError to the main looper. A null callback only logs. Errors
     * found before any request is sent therefore still arrive after the calling method has
     * returned.
     */
    private void sendError(final int errorCode, final String errorMsg, final ErrorCallback callback)
    {
        Log.e(Constant.TAG, errorMsg);
        if (callback != null)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callback.onError(errorCode, errorMsg);
                }
            });
        }
    }

    /**
     * Needs a filled info. It builds the report object, sends it as collection event "1" and keeps
     * it in mDataReport. Fixed fields are bu "2", ndi "2", pf "5", an empty app_id and biz_des02
     * "0".
     */
    protected void dataReport()
    {
        JSONObject dataReportJson = new JSONObject();
        try
        {
            dataReportJson.put("host", info.webinar.report_url);
            dataReportJson.put("vfid", info.report.vfid);
            dataReportJson.put("s", info.join.session_id);
            dataReportJson.put("bu", "2");
            dataReportJson.put("uid", info.join.id);
            dataReportJson.put("app_id", "");
            dataReportJson.put("vid", info.report.vid);
            dataReportJson.put("ndi", "2");
            dataReportJson.put("aid", info.report.aid);
            dataReportJson.put("p", info.webinar.id);
            dataReportJson.put("pf", "5");
            // Same biz id and biz_des01 rules as getPassInfo: the record webinar id is used when
            // set, and course type 1 gives 1, 0 gives 2 and anything else gives 0.
            String biz_id = TextUtils.isEmpty(info.record.record_webinar_id) ? info.webinar.id : info.record.record_webinar_id;
            dataReportJson.put("biz_id", biz_id);
            dataReportJson.put("biz_role", info.join.role_type);
            int biz_des01 = 0;
            if(info.record.resource_course_type == -1){
                if (info.webinar.course_type == 0) biz_des01= 2;
                if (info.webinar.course_type == 1) biz_des01 = 1;
            }else{
                if (info.record.resource_course_type == 0) biz_des01= 2;
                if (info.record.resource_course_type == 1) biz_des01 = 1;
            }

            dataReportJson.put("biz_des01", biz_des01);
            dataReportJson.put("biz_des02", "0");
            // report_extra is added only when the join or record reply supplied a non-empty value.
            if (!TextUtils.isEmpty(info.report.extra))
            {
                dataReportJson.put("report_extra", info.report.extra);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("1",dataReportJson);
        mDataReport = dataReportJson;
    }

    protected JSONObject getDataReport(){
        return mDataReport;
    }

    public void getChat(int pageSize, final ChatServer.ChatRecordCallback callback)
    {
        // A missing callback throws at once. The other checks run in order: no room gives 12, more
        // than 200 records gives 52 and not joined gives 54. Zero or negative sizes are not
        // rejected here.
        if (callback == null)
        {
            throw new IllegalArgumentException("ChatRecordCallback == null");
        }
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        if (pageSize > 200)
        {
            sendError(52, "获取聊天历史不能超过200条", callback);
            return;
        }
        if (!isJoin)
        {
            sendError(54, ROOM_LEAVE, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("number", String.valueOf(pageSize));
        VHAPI.post("webinar/chat", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String resultStr = response.body().string();
                Log.e(Constant.TAG, "webinar/chat onResponse" + resultStr);
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (response.code() == 200)
                        {
                            // Exception is caught broadly, so a missing data array or any other
                            // runtime failure while building the list is reported as -2.
                            try
                            {
                                JSONObject result = new JSONObject(resultStr);
                                String msg = result.optString("msg");
                                int code = result.optInt("code");
                                if (code == 200)
                                {
                                    JSONArray array = result.optJSONArray("data");
                                    List<ChatServer.ChatInfo> chatList = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++)
                                    {
                                        JSONObject obj = array.optJSONObject(i);
                                        // Items are kept in server order, and entries for which
                                        // getMessageInfo returns null are skipped. Paging values
                                        // are always reported as 0 and 0 because this call is not
                                        // paged.
                                        ChatServer.ChatInfo info = ChatServer.getMessageInfo(obj, false);
                                        if (info != null)
                                        {
                                            chatList.add(info);
                                        }
                                    }
                                    callback.onDataLoaded(0, 0, chatList);
                                }
                                else
                                {
                                    callback.onError(code, msg);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                callback.onError(-2, REQUEST_JSON_PARSE_ERROR);
                            }
                        }
                        else
                        {
                            callback.onError(response.code(), response.message());
                        }
                    }
                });
            }
        });
    }

    public void getPrivateChat(int pageSize, int lastChatId, final String groupId, final ChatServer.ChatRecordCallback callback)
    {
        if (callback == null)
        {
            throw new IllegalArgumentException("ChatRecordCallback == null");
        }
        // Unlike getChat there is no page size limit. A lastChatId of zero or less leaves out the
        // cursor and asks for the first page.
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        if (!isJoin)
        {
            sendError(54, ROOM_LEAVE, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("to", groupId);
        hashMap.put("page_size", String.valueOf(pageSize));
        if (lastChatId > 0)
        {
            hashMap.put("last_chat_record_id", String.valueOf(lastChatId));
        }
        VHAPI.post("privatechat/group-history-chat", "privatechat/group-history-chat", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String resultStr = response.body().string();
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (response.code() == 200)
                        {
                            try
                            {
                                JSONObject result = new JSONObject(resultStr);
                                String msg = result.optString("msg");
                                int code = result.optInt("code");
                                if (code == 200)
                                {
                                    JSONArray data = result.optJSONArray("data");
                                    List<ChatServer.ChatInfo> chatList = new ArrayList<>();
                                    // The server array is reversed as it is read, so [c3, c2, c1]
                                    // reaches the caller as [c1, c2, c3].
                                    for (int i = data.length() - 1; i >= 0; i--)
                                    {
                                        JSONObject obj = data.optJSONObject(i);
                                        ChatServer.ChatInfo info = ChatServer.getMessageInfo(obj, false);
                                        if (info != null)
                                        {
                                            chatList.add(info);
                                        }
                                    }
                                    callback.onDataLoaded(0, 0, chatList);
                                    // After the list has been delivered, the unread count for this
                                    // group is reset on a best-effort basis with no callback.
                                    resetNotReadMsg(groupId,null);
                                }
                                else
                                {
                                    callback.onError(code, msg);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                callback.onError(-2, REQUEST_JSON_PARSE_ERROR);
                            }
                        }
                        else
                        {
                            callback.onError(response.code(), response.message());
                        }
                    }
                });
            }
        });
    }

    public void getChatByPage(int curPage, int pageSize, final ChatServer.ChatRecordCallback callback)
    {
        if (callback == null)
        {
            throw new IllegalArgumentException("ChatRecordCallback == null");
        }
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        // Each page is limited to 200. Zero or negative values pass this check.
        if (pageSize > 200)
        {
            sendError(52, "获取聊天历史单页不能超过200条", callback);
            return;
        }
        if (!isJoin)
        {
            sendError(54, ROOM_LEAVE, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("curr_page", String.valueOf(curPage));
        hashMap.put("page_size", String.valueOf(pageSize));
        VHAPI.post("webinar/page-history-chat-data", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String resultStr = response.body().string();
                Log.e(Constant.TAG, "webinar/chat onResponse" + resultStr);
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (response.code() == 200)
                        {
                            try
                            {
                                JSONObject result = new JSONObject(resultStr);
                                String msg = result.optString("msg");
                                int code = result.optInt("code");
                                if (code == 200)
                                {
                                    JSONObject data = result.optJSONObject("data");
                                    JSONArray array = data.optJSONArray("list");
                                    // The server's page numbers shadow the parameter. With
                                    // curr_page 2 and total_page 5 the caller gets onDataLoaded(5,
                                    // 2, list).
                                    int curPage = data.optInt("curr_page");
                                    int totalPage = data.optInt("total_page");
                                    List<ChatServer.ChatInfo> chatList = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++)
                                    {
                                        JSONObject obj = array.optJSONObject(i);
                                        ChatServer.ChatInfo info = ChatServer.getMessageInfo(obj, false);
                                        if (info != null)
                                        {
                                            chatList.add(info);
                                        }
                                    }
                                    callback.onDataLoaded(totalPage, curPage, chatList);
                                }
                                else
                                {
                                    callback.onError(code, msg);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                callback.onError(-2, REQUEST_JSON_PARSE_ERROR);
                            }
                        }
                        else
                        {
                            callback.onError(response.code(), response.message());
                        }
                    }
                });
            }
        });
    }

    public void hand(final RequestCallback callback)
    {
        // Needs a joined room. When hand-raise is closed, error 56 is returned at once on the
        // calling thread instead of being posted like the other errors.
        if(!getInstance().getIsHand()){
            callback.onError(56,ROOM_LIVE_UNHAND_ERROR);
            return;
        }
        JSONObject dataJson = new JSONObject();
        try
        {
            // The command is {"type":"*hand","userID":{"join_id":...,"nick_name":...}}, sent as a
            // cmd event with the message token and not the room token.
            dataJson.put("type", "*hand");
            JSONObject paramJson = new JSONObject();
            paramJson.put("join_id", info.join.id);
            paramJson.put("nick_name", info.join.nick_name);
            dataJson.put("userID", paramJson);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        HashMap hashMap = new HashMap();
        hashMap.put("event", "cmd");
        hashMap.put("token", info.message.token);
        hashMap.put("msg", dataJson.toString());
        VHAPI.post("webinar/sendmsg", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                if (callback == null)
                    return;
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
               dealRequestCallback(response, callback);
            }
        });
    }

    /**
     * Needs a prior join because info is read without a check.
     */
    public void cancelBrush(String deviceId,final RequestCallback callback)
    {
        // Needs a joined room. It uses a local map and, unlike other calls, adds the static app
        // key.
        HashMap hashMap = new HashMap();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("nick_name", info.join.nick_name);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("device_no", deviceId);
        hashMap.put("app_key", APPKEY);
        VHAPI.post("webinar/set-cancel-brush", "", hashMap, new Callback() {
            @Override
            public void onFailure(Call call, IOException e)
            {
                if (callback == null)
                    return;
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                dealRequestCallback(response,callback);
            }
        });
    }

    public void sendRefuseCmd(final RequestCallback callback)
    {
        // Works only after this user has been invited through a prepare-mics event with status
        // "1". Otherwise error 55 is returned at once on the calling thread.
        if(!getInstance().isAllowMic()){
            callback.onError(55, ROOM_LIVE_INVITE_ERROR);
            return;
        }
        JSONObject dataJson = new JSONObject();
        try
        {
            // The refuse command names this user both as id and inside userID, and adds refusetype
            // "1" and the user's role.
            dataJson.put("type", "*operate_callback");
            dataJson.put("id", info.join.id);
            JSONObject paramJson = new JSONObject();
            paramJson.put("join_id", info.join.id);
            paramJson.put("nick_name", info.join.nick_name);
            dataJson.put("userID", paramJson);
            dataJson.put("refusetype", "1");
            dataJson.put("role", info.join.role_type);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        HashMap hashMap = new HashMap();
        hashMap.put("event", "cmd");
        hashMap.put("token", info.message.token);
        hashMap.put("msg", dataJson.toString());
        VHAPI.post("webinar/sendmsg", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
               dealRequestCallback(response,callback);
            }
        });
    }

    public void submitQuestionAnswer(String quesId, String answerIds, final RequestCallback callback)
    {
        // Needs a joined room. The answer ids are sent exactly as given, in one string.
        HashMap hashMap = new HashMap();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("join_id", info.join.id);
        hashMap.put("ques_id", quesId);
        hashMap.put("token", info.token);
        hashMap.put("answer", answerIds);
        VHAPI.post(Constant.POST_CLASS_SUBMIT_ANSWER, "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
               dealRequestCallback(response,callback);
            }
        });
    }
    //初始化插播视频参数
    public void initVideoParams(final InterstitialInfoCallback callback){
        // Without a room this throws IllegalArgumentException on the caller's thread instead of
        // reporting code 12 like the other methods.
        HashMap<String,String> hashMap = new HashMap<>();
        if(info != null){
            hashMap.put("uniq_account_id",info.join.id);
            VHAPI.post("interstitial/init-video-preview-params", "", hashMap, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sendError(-1, RESULT_REQUEST_ERROR, callback);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String resStr = response.body().string();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (response.code() == 200) {
                                try {
                                    JSONObject res = new JSONObject(resStr);
                                    int code = res.optInt("code");
                                    String msg = res.optString("msg");
                                    // data is read before the code check. The three fields are
                                    // copied into a new InterstitialInfo, and a parse failure is
                                    // reported as -1 with the exception text.
                                    JSONObject data = res.optJSONObject("data");
                                    if (code == 200) {
                                        InterstitialInfo interstitialInfo = new InterstitialInfo();
                                        interstitialInfo.token = data.optString("token");
                                        interstitialInfo.account_id = data.optString("account_id");
                                        interstitialInfo.app_id = data.optString("app_id");
                                        callback.onSuccess(interstitialInfo);
                                    }else{
                                        callback.onError(code,msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    callback.onError(-1,e.getMessage());
                                }
                            } else {
                                callback.onError(-1,RESULT_REQUEST_ERROR);
                            }
                        }
                    });
                }
            });
        }else{
            throw new IllegalArgumentException("init classInfo first!");
        }
    }

    public void getUserInfo(String userId,final JSONCallback callback){
        // There is no room check. classId is "" until a lookup or join has set it, and userId is
        // sent as join_id as it is.
        HashMap<String,String> map = new HashMap<>();
        map.put("webinar_id",classId);
        map.put("join_id",userId);
        VHAPI.post("room/getuserinfo", "", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String resStr = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.code() == 200) {
                            try {
                                JSONObject res = new JSONObject(resStr);
                                int code = res.optInt("code");
                                String msg = res.optString("msg");
                                if (code == 200) {
                                    JSONObject data = res.optJSONObject("data");
                                    // The data object is passed on as a JSON string for the caller
                                    // to parse.
                                    callback.onSuccess(data.toString());
                                }else{
                                    callback.onError(code,msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onError(-2,e.getMessage());
                            }
                        } else {
                            callback.onError(-1,RESULT_REQUEST_ERROR);
                        }
                    }
                });
            }
        });
    }

    /**
     * The caller's webinar id is used only when a resource id is set. Otherwise classId is sent,
     * which the join has already set to the server's webinar id.
     */
    private void getRecordClassInfo(String webinar_id,final RequestCallback callback){
        HashMap<String,String> map = new HashMap<>();
        map.put("join_id",info.join.id);
        map.put("token",info.token);
        if(!TextUtils.isEmpty(info.webinar.resource_id)){
            map.put("webinar_id",webinar_id);
            map.put("resource_id",info.webinar.resource_id);
            map.put("resource_type",info.webinar.resource_type);
        }else{
            map.put("webinar_id",classId);
        }
        VHAPI.post("webinar/class-info-record", "", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String reStr = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.code() == 200) {
                            try {
                                JSONObject res = new JSONObject(reStr);
                                int code = res.optInt("code");
                                if(code == 200){
                                    JSONObject data = res.optJSONObject("data");
                                    JSONObject report = data.optJSONObject("report");
                                    if(report != null){
                                        info.report.vid = report.optString("vid");
                                        info.report.vfid = report.optString("vfid");
                                        info.report.extra = report.optString("report_extra");
                                        info.report.aid = report.optString("aid");
                                    }
                                    info.record.vod_id = data.optString("record_id");
                                    info.record.record_webinar_id = data.optString("record_webinar_id");
                                    info.record.resource_type = data.optInt("resource_type");
                                    // A numeric string is parsed, while an empty string or the
                                    // literal "null" becomes -2, a value that makes the biz_des01
                                    // mapping give 0.
                                    String resource_course_type = data.optString("resource_course_type");
                                    if(!TextUtils.isEmpty(resource_course_type) && !resource_course_type.equals("null")){
                                        info.record.resource_course_type = Integer.parseInt(resource_course_type);
                                    }else{
                                        info.record.resource_course_type = -2;
                                    }
                                    info.record.play_url = data.optString("play_url");
                                    info.record.play_type = data.optInt("play_type");
                                    // The replay URL is rebuilt with the play_url from this reply,
                                    // so it replaces any URL set at join time.
                                    info.videoUrl = String.format(dispatchReplayUrlFormat, info.webinar.dispatch, info.webinar.id, new Random().nextInt(99999), info.join.id, info.record.play_url);

                                    LogInfo.getInstance().vid = info.report.vid;
                                    LogInfo.getInstance().vfid = info.report.vfid;
                                    if(!TextUtils.isEmpty(info.report.extra)){
                                        LogInfo.getInstance().setExtraData(info.report.extra);
                                    }
                                    // H5 playback (play_type 1, or resource_type 2) goes on to
                                    // getPassInfo. Otherwise the report is built and success is
                                    // reported, and no MessageServer is opened for a replay.
                                    info.isH5Webinar = info.record.play_type == 1;
                                    if(info.record.resource_type == 2){
                                        info.isH5Webinar = true;
                                    }
                                    if(info.isH5Webinar){
                                        getPassInfo(callback);
                                    }else{
                                        dataReport();
                                        callback.onSuccess();
                                    }
                                }else{
                                    // Every failure here, including a server code other than 200
                                    // and any exception from the broad catch, reaches the caller
                                    // as the same generic -1.
                                    sendError(-1, RESULT_REQUEST_ERROR, callback);
                                }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    sendError(-1, RESULT_REQUEST_ERROR, callback);
                                }
                            } else{
                                sendError(-1, RESULT_REQUEST_ERROR, callback);
                            }
                        }
                });
            }
        });
    }

    public void randSievePointNum(final RequestCallback callback){
        // Needs a joined room. This overload passes BASE_YUN_URL and the path separately, and the
        // reply goes through dealRequestCallback.
        HashMap<String,String> map = new HashMap<>();
        map.put("join_id", info.join.id);
        map.put("token", info.token);
        map.put("webinar_id", info.webinar.id);
        VHAPI.post(VHAPI.BASE_YUN_URL, "common/room/rand-sieve-point-num", "", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dealRequestCallback(response, callback);
            }
        });
    }

    public void setSieve(final RequestCallback callback){
        HashMap<String,String> map = new HashMap<>();
        map.put("join_id", info.join.id);
        map.put("token", info.token);
        map.put("webinar_id", info.webinar.id);
        // Status "0" targeting this user's own join id is sent on every call.
        map.put("status", "0");
        map.put("target_id", info.join.id);
        VHAPI.post(VHAPI.BASE_YUN_URL, "common/room/set-sieve", "", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dealRequestCallback(response, callback);
            }
        });
    }

    /**
     * Needs a joined room, and the reply carries only success or an error.
     */
    public void studentRushAnswer(final RequestCallback callback){
        HashMap<String,String> map = new HashMap<>();
        map.put("join_id", info.join.id);
        map.put("token", info.token);
        map.put("webinar_id", info.webinar.id);
        VHAPI.post(VHAPI.BASE_YUN_URL, "common/room/student-rush-answer", "", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dealRequestCallback(response, callback);
            }
        });
    }

    public void score(int score,final RequestCallback callback){
        HashMap<String,String> map = new HashMap<>();
        map.put("join_id", info.join.id);
        map.put("token", info.token);
        map.put("webinar_id", info.webinar.id);
        // The score is sent as a decimal string with no range check on this side.
        map.put("evaluate", String.valueOf(score));
        VHAPI.post(VHAPI.BASE_YUN_URL, "common/room/add-evaluate", "", map, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                dealRequestCallback(response, callback);
            }
        });
    }

    public String getDocMode(){
        // Returns "" when no room is held, so callers never get null.
        if(info != null){
            return info.doc.doc_mode;
        }
        return "";
    }

    public void favorSpeaker(final RequestCallback callback)
    {
        // Needs a joined room. Only the join id and token are sent, through the shared map.
        hashMap.clear();
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        VHAPI.post("thumbsup/favor-speaker", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                dealRequestCallback(response,callback);
            }
        });
    }

    public void getChatGroup(String webinarId, String joinId, String token, final JSONCallback callback)
    {
        // A room must be held, but the request uses the ids and token passed in, not those stored
        // in info.
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", webinarId);
        hashMap.put("join_id", joinId);
        hashMap.put("token", token);
        VHAPI.post("privatechat/get-group", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                final String resultStr = response.body().string();
                // An HTTP status other than 200 becomes -1. Otherwise the data array is returned
                // as a JSON string.
                if (response.code() == 200)
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                JSONObject obj = new JSONObject(resultStr);
                                int code = obj.optInt("code");
                                String msg = obj.optString("msg");
                                JSONArray data = obj.optJSONArray("data");
                                if (code == 200)
                                {
                                    callback.onSuccess(data.toString());
                                }
                                else
                                {
                                    callback.onError(code, msg);
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                callback.onError(-2, REQUEST_JSON_PARSE_ERROR);
                            }
                        }
                    });
                }
                else
                {
                    sendError(-1, RESULT_REQUEST_ERROR, callback);
                }
            }
        });
    }

    public void signIn(String signId, final RequestCallback callback)
    {
        // Reports code 12 when no room is held. It does not check isJoin, unlike the chat methods.
        if (info == null)
        {
            sendError(12, ROOM_SDK_PARAMS_ERROR, callback);
            return;
        }
        hashMap.clear();
        hashMap.put("webinar_id", info.webinar.id);
        hashMap.put("join_id", info.join.id);
        hashMap.put("token", info.token);
        hashMap.put("sign_id", signId);
        VHAPI.post("sign/sign-in", "", hashMap, new Callback()
        {
            @Override
            public void onFailure(Call call, IOException e)
            {
                sendError(-1, RESULT_REQUEST_ERROR, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException
            {
                dealRequestCallback(response,callback);
            }
        });
    }
    /**
     * The body is read on the network thread and may only be read once, so callers must not read
     * it first. Success and errors reach the callback on the main thread.
     */
    private void dealRequestCallback(Response response, final RequestCallback callback) throws IOException {
        String resultStr = response.body().string();
        // An HTTP status other than 200 passes the HTTP code and reason phrase. Otherwise only
        // JSON code 200 counts as success, and other codes pass the server's code and msg.
        if (response.code() == 200)
        {
            try
            {
                JSONObject obj = new JSONObject(resultStr);
                int code = obj.optInt("code");
                String msg = obj.optString("msg");
                if (code == 200)
                {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null callback is allowed so that fire-and-forget calls such as
                            // resetNotReadMsg from getPrivateChat can use this helper.
                            if(callback != null) callback.onSuccess();
                        }
                    });

                }
                else
                {
                    sendError(code, msg, callback);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                sendError(-2, REQUEST_JSON_PARSE_ERROR, callback);
            }
        }
        else
        {
            sendError(response.code(), response.message(), callback);
        }
    }

    /**
     * Builds a change-doc event from the document state captured at join time, so a view can show
     * the current page before any live event arrives. It returns null with no room, an empty or
     * "null" file, or an empty server; srv "s", file "f" and page "2" give pptUrl "s/f/2.jpg" and
     * page 2.
     */
    public MessageServer.MsgInfo getDefaultDocument(){
        if (info != null) {
            if(!TextUtils.isEmpty(info.doc.curr_file)
                    && !info.doc.curr_file.equals("null")
                    && !TextUtils.isEmpty(info.doc.srv)
            ){
                String urlStr = String.format(imgUrlFormat, info.doc.srv, info.doc.curr_file, info.doc.curr_page);
                MessageServer.MsgInfo messageInfo = new MessageServer.MsgInfo();
                messageInfo.doc = info.doc.curr_file;
                messageInfo.page = Integer.parseInt(info.doc.curr_page);
                messageInfo.pptUrl = urlStr;
                messageInfo.event = IConnectService.EVENT_CHANGEDOC;
                return messageInfo;
            }
        }
        return null;
    }
}
