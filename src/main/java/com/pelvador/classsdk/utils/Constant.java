/*
 * Shared constants for the class SDK: the log tag, integer codes for class status, class type and
 * user role, the client name, package and signature values, and relative API paths. Status, type
 * and role are plain ints, so any int can be passed where one is expected and nothing checks it
 * against these lists.
 */
package com.pelvador.classsdk.utils;

public class Constant {
    public static final String TAG = "VHCLASS";

    //课程状态
    public static final int CLASS_STATUS_IDLE = 0;// 未直播
    public static final int CLASS_STATUS_LIVE = 1;// 直播中
    public static final int CLASS_STATUS_PREPARE = 2;//预约中
    public static final int CLASS_STATUS_BACK = 3;// 直播回放
    public static final int CLASS_STATUS_CONVERT = 4;// 直播转回放
    public static final int CLASS_STATUS_STOP = 5;// 直播结束
    public static final int CLASS_STATUS_HUDONG = 6;//互动直播

    //课程类型
    public static final int CLASS_TYPE_GROUP = 0;// 大班课
    public static final int CLASS_TYPE_PRIVATE = 1;// 小班课
    public static final int CLASS_TYPE_RECORDED = 2;// 录播课
    public static final int CLASS_TYPE_SERIES = 3;// 系列课

    //身份角色，学生:2, 老师 1,助教 3,来賓 4,和监课 5
    public static final int USER_ROLE_TEACHER = 1;// 老师
    public static final int USER_ROLE_STUDENT = 2;// 学生
    public static final int USER_ROLE_ASSISTANT = 3;// 助教
    public static final int USER_ROLE_GUEST = 4;// 来賓
    public static final int USER_ROLE_SUPERVISE = 5;// 和监课

    //client
    protected static final String client = "android";
    //package
    protected static String PACKAGE = "123";
    /**
     * PACKAGE and SIGNATURE are not final, so code in this package or in a subclass can reassign
     * them at run time; client is final and cannot be changed.
     */
    protected static String SIGNATURE = "123";


    //api地址
    public static final String GET_CLASS_INFO = "webinar/info";
    /**
     * Each path is relative, with no leading slash and no host.
     */
    public static final String POST_CLASS_JOIN = "webinar/join";
    public static final String GET_CHAT_CONFIG = "room/getchatconfig";
    public static final String POST_SERIES_CLASS_LIST = "seriescourse/resource-list";
    public static final String POST_SERIES_CLASS_JOIN = "seriescourse/join";
    public static final String POST_CLASS_SUBMIT_ANSWER = "question/submit-answer";


}
