/*
 * Holds the SDK's shared constants: integer codes for server connection states and classroom
 * events, and the string event keys that getMessageInfo in ChatServer matches against a message's
 * "event" field. Interface fields are implicitly public static final, so any class can use them as
 * switch labels.
 */
package com.pelvador.classsdk.service;

public interface IConnectService {

//    socket 通信
    /*
    socket IM
     */
    int MESSAGE_SERVER_CONNECTED = 0x00010000;
    /**
     * Server status codes follow a pattern. The third hex byte picks the server, 0x00 for the
     * message server and 0x01 for the chat server. The last digit gives the state: 0 for
     * connected, 1 for failed and 2 for closed.
     */
    int MESSAGE_SERVER_FAILED = 0x00010001;
    int MESSAGE_SERVER_CLOSE = 0x00010002;


    int CHAT_SERVER_CONNECTED = 0x00010100;
    int CHAT_SERVER_FAILED = 0x00010101;
    int CHAT_SERVER_CLOSE = 0x00010102;

    /**
     * 系统广播事件
     */
    int EVENT_KICKOUT = 0x002;
    int EVENT_DISABLE_CHAT = 0x003;
    int EVENT_PERMIT_CHAT = 0x004;
    int EVENT_DIFINITION_CHANGED = 0x005;
    /**
     * The values 0x114 to 0x119 continue after the class events that end at 0x113, so nothing in
     * the 0x100 range collides.
     */
    int EVENT_CANCLE_KICKOUT = 0x114;
    int EVENT_INTER_HAND = 0x115;
    int EVENT_INTER_REFUSE = 0x116;
    int EVENT_START_RELAY = 0x117;
    int EVENT_STOP_RELAY = 0x118;
    int EVENT_CLASS_RESET_PASSWORD = 0x119;

    /*
    系统通知
     */
    int EVENT_NOTICE = 0x009;

    /**
     * These values are hexadecimal, so 0x010 is 16 and comes right after 0x009 in decimal order.
     */
    int EVENT_SIGNIN = 0x010;

    /**
     * 提问
     */
    int EVENT_QUESTION = 0x011;

    /*问卷*/
    int EVENT_SURVEY = 0x012;
    /*结束签到*/
    int EVENT_STOP_SIGNIN = 0x01A;
    /**
     * 文档通知
     */
    int EVENT_CHANGEDOC = 0x006;

    /*
    白板
    EVENT_SHOWBOARD 设置主屏
    EVENT_DELETEBOARD 删除白板
    EVENT_PAINTBOARD 白板笔记
     */
    int EVENT_SHOWBOARD = 0x013;
    int EVENT_INITBOARD = 0x014;
    int EVENT_PAINTBOARD = 0x015;
    int EVENT_DELETEBOARD = 0x016;
    /**
     * 0x019 and then 0x01A are 25 and 26, and 0x020 below is 32, so these board codes stay
     * distinct from the answer codes from 0x022 upward.
     */
    int EVENT_CLEARBOARD = 0x017;
    /*白板文档上有笔迹*/
    int EVENT_PAINTDOC = 0x018;
    /*白板文档涂抹*/
    int EVENT_DELETEDOC = 0x019;
    /*白板文档清除*/
    int EVENT_CLEARDOC = 0x020;
    /*启动课堂事件*/
    int CLASS_EVENT_START = 0x021;
    /*白板答题创建答题*/
    int EVENT_ANSWER_CREATE = 0x022;
    /*白板答题推送*/
    int EVENT_ANSWER_PUSH = 0x023;
    /**
     * The _NEW variants, 0x026 and 0x027, come after EVENT_ANSWER_STOP (0x025) and do not reuse
     * the older push and publish values.
     */
    int EVENT_ANSWER_PUSH_NEW = 0x026;
    /*白板答题结束推送*/
    int EVENT_ANSWER_PUBLISH = 0x024;
    int EVENT_ANSWER_PUBLISH_NEW = 0x027;
    /*白板答题停止推送*/
    int EVENT_ANSWER_STOP = 0x025;
    /*画笔设置*/
    int EVENT_SET_BRUSH = 0x028;
    //-------------------------课堂事件----------------------------------------

    /**
     * 课堂结束
     */
    int EVENT_OVER = 0x100;
    /*课堂开始*/
    int EVENT_CLASS_BEGIN = 0x101;
    /*课堂上麦*/
    int EVENT_CLASS_PREPARE_MICS = 0x102;
    /*课堂下麦*/
    int EVENT_CLASS_DOWN_MICS = 0x103;
    /*课堂开启视频设备*/
    int EVENT_CLASS_VIDEO = 0x104;
    /*课堂开启音频设备*/
    int EVENT_CLASS_AUDIO = 0x105;
    /*课堂静音*/
    int EVENT_CLASS_AUDIO_ALL = 0x106;
    /*课堂禁言*/
    int EVENT_CLASS_CHAT_BAN = 0x107;
    /*文档切换*/
    int EVENT_CLASS_DOC_SWITCH = 0x108;
    //课堂断网
    int EVENT_CLASS_OFFLINE = 0x109;
    //开启举手
    int EVENT_CLASS_OPEN_HAND = 0x110;
    //开启分享
    int EVENT_CLASS_OPEN_SCREENSHARE = 0x111;
    //切换主屏
    int EVENT_CLASS_SWITCH_MIC = 0x112;
    //上麦拒绝信令
    int EVENT_CLASS_DEVICE_ERROR = 0x113;

    //-------------------------插播事件----------------------------------------
    /*插播视频*/
    int EVENT_INTERSTITIAL_PROGRESS = 0x201;
    /*暂停视频*/
    int EVENT_INTERSTITIAL_PAUSE = 0x202;
    /*停止视频插播*/
    int EVENT_INTERSTITIAL_STOP = 0x203;

    //教师倒计时:
    int EVENT_COUNT_DOWN_START = 0x301;
    //教师取消倒计时:
    int EVENT_COUNT_DOWN_CANCEL = 0x302;
    //-------------------------课堂事件----------------------------------------
    /*奖励*/
    int EVENT_REWARD_STUDENT = 0x401;
    /**
     * 好评讲师
     */
    int EVENT_FAVOR_SPEAKER = 0x501;
    /**
     * 问卷推送
     */
    int EVENT_QUESTIONNAIRE_PUSH = 0x601;
    /**
     * 抛骰子
     */
    int EVENT_TOSS_DICE = 0x602;
    /**
     * 抛骰子返回值
     */
    int EVENT_TOSS_DICE_NUM = 0x603;
    /**
     * 抢答开始
     */
    int EVENT_RUSH_ANSWER_START = 0x604;
    /**
     * 抢答无人
     */
    int EVENT_RUSH_ANSWER_NO_PERSON = 0x605;
    /**
     * 抢答结束
     */
    int EVENT_RUSH_ANSWER_END = 0x606;
    /**
     * 抢答成功
     */
    int EVENT_RUSH_ANSWER_SUCCESS = 0x607;
    /**
     * 白名单
     */
    int EVENT_WHITE_LIST_JOIN = 0x701;
    /**
     * 强制踢出课堂
     */
    int EVENT_FORCE_QUIT = 0x801;

    //    IM消息 eventkey
    String eventOnlineKey = "online";
    /**
     * These strings must match the server's "event" values exactly. Only eventMsgKey and
     * eventPrivateKey produce message data in getMessageInfo; the other keys fall through with the
     * common fields only.
     */
    String eventOfflineKey = "offline";
    String eventMsgKey = "msg";
    String eventNoticeKey = "notice";
    String eventCustomKey = "custom_broadcast";
    String eventQuestion = "question";
    String eventPrivateKey = "private";

}
