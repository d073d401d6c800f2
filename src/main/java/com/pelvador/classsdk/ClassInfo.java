/*
 * Holds the session state for one class as public, mutable fields, grouped into nested
 * Serializable holders for the webinar, the viewer's join identity, pass credentials, messaging,
 * chat, documents, recording, reporting and page URLs. Each holder is created when the ClassInfo
 * is created, so callers can assign nested fields without a null check. WatchLive and WatchRTC
 * read this object through VHClass.getInstance().getInfo() on almost every call, so it must be
 * filled in before they are built. isH5Webinar is the switch both of them use to choose their
 * player or RTC path.
 */
package com.pelvador.classsdk;

import java.io.Serializable;

public class ClassInfo {
    public static final String BOARD_KEY = "board";
    /**
     * WatchRTC sends webinar.id as webinar_id in its mute and mic-switch requests.
     */
    public Webinar webinar = new Webinar();
    //  授权接口授权码
    public String token;
    /**
     * In non-H5 mode WatchLive.start throws IllegalArgumentException while this is still empty, so
     * it must be set first.
     */
    protected String rtmpUrl = "";
    //  VHPass
    public Pass pass = new Pass();
    /**
     * join.id is sent both as join_id and, in mic switching, as target_id, so the viewer switches
     * their own mic.
     */
    public Join join = new Join();
    public Message message = new Message();
    public Chat chat = new Chat();
    public Document doc = new Document();
    public Record record = new Record();
    protected String videoUrl = "";
    public String videoId = "";
    public PageUrl view_page_urls = new PageUrl();
    /**
     * In non-H5 mode WatchRTC.enterRoom returns without joining when this is empty.
     */
    public String mic_token;
    public String banchatall;
    public String mutingall;
    public String openhand;
    public String allowopenhand;
    public String currentSpeakerFavorNum;
    /**
     * When the H5 player reports event -273, report.aid is copied into LogInfo.roomId.
     */
    public Report report = new Report();
    /**
     * Picks the player and RTC stack: true uses VHLivePlayer or VHInteractive with pass.room_id,
     * pass.inav_id and pass.token; false uses MPlayer with rtmpUrl or PelvadorRTC with mic_token.
     */
    public boolean isH5Webinar = false;

    public static class Webinar implements Serializable {
        public String id;//  webinarID
        public int type; //  观看类型: 1=>直播,6=>点播,7=>直播回放   介绍:当此字段为非7 时加入会议和视频相关的模块不激活.
        public String subject;
        public String user_id;
        public String aid;
        public int status;//1= 直播未开始 2 = 直播中 3 = 直播结束
        public String introduction;
        public int real_duration;
        public String resource_type;
        public String resource_id;

        public int course_type; //课程类别：1直播 2回放 4答题器 5听课券 6直播-点播
        //sync_mode 为 1时 是主持人控制观众回放内的文档和答题器的推送
        public int sync_mode;

        public int layout;//布局设置 1 = 文档 2 = 视频

        //广播出观看方式-1：原始，0：rtc(实际0~3都是rtc) 1,2,3,为升级 4：flv 6：HLS 7：dash
        public int viewing_conditions;
        protected String dispatch;

        protected String report_url;
        protected String publish_url;

        public boolean is_broadcast;//是否广播
        public String broadcast_id;//广播id

        public int interstitial;//是否有插片
        public Interstitial interstitialRate = new Interstitial();//插片时的进度条信息
        public ExamInitInfo examInitInfo = new ExamInitInfo();//试卷考试
        public AnswerQuestionInfo answerQuestionInfo = new AnswerQuestionInfo();//答题器
        public Sieve sieve = new Sieve();//筛号

        public RushAnswerMachine rushAnswerMachine = new RushAnswerMachine();//抢答器

    }

    public static class Join implements Serializable {
        public String id;
        public String session_id;
        public String nick_name;
        public String role_type;
        public String banchat;//不能聊天
        public String no_mic;//不能麦上聊天
    }

    /**
     * In H5 mode room_id and token start WatchLive's player, and inav_id and token initialise
     * WatchRTC's VHInteractive.
     */
    public static class Pass implements Serializable {
        public String channel_id;
        public String inav_id;
        public String room_id;
        public String app_id;
        // 白板拉流
        public String token;
        public String paas_im_channel_id;
    }

    public static class Message implements Serializable {
        public String srv;
        public String token;
    }

    public static class Chat implements Serializable {
        public String srv;
        public String publish_url;
    }

    public static class Record implements Serializable {
        protected String video;
        public String play_url;
        public String msg_url;
        public String duration;
        public String doc_version;
        public int play_type;
        public String vod_id;
        public String record_webinar_id;//录播id
        public String doc_local_url;
        public int resource_type;////0:原视频  1:画中画
        /**
         * Starts at -1 so an unset value differs from every listed type code.
         */
        public int resource_course_type = -1;//区分回放类型 1直播 2回放 4答题器 5听课券 6直播-点播
    }

    public static class Document implements Serializable {
        public String srv;
        public String doc_mode;
        public String curr_page;
        public String curr_step;
        public String curr_file;
        public String total_page;
        public String converted_age;
        public String swf_url;//Swf格式直播的时候的地址
        public String doc_type;//翻页-2或1, 文档翻页 1:图片翻页 2:SWF翻页
        public String whiteboard_url;
        public String skin_url;
    }

    public static class Report implements Serializable {
        public String aid;
        public String app_id;
        public String vid;
        public String vfid;
        public String extra;
    }

    public static class PageUrl implements Serializable {
        public String mediaplayer;
        public String doc;
        public String chat;
        public String board;
        public String record;
        public String answer;
        public String questionnaire_answer;
        public String questionnaire;
        public String mixvideo;
    }

    public static class Interstitial implements Serializable {
        public int is_pause;
        public String record_id;
        public int progress_rate;
    }

    public static class ExamInitInfo implements Serializable {
        public String naire_status;
        public String naire_id;//study_id
        public String push_user;
        public String user_status;
        public String push_time;//学员考试时间
        public String examing;
    }

    public static class AnswerQuestionInfo implements Serializable {
        public String bu;
        public String answing_question_id;
    }

    public static class Sieve implements Serializable {
        public String nick_name;//都是昵称
        public String point_num;
        public String target_id;//uid == send_target_id 只有互动直播才有
        public String status;//-1代表无筛号，非-1代表有
        public int role_type;
    }

    public static class RushAnswerMachine implements Serializable {
        public String nick_name;//都是昵称
        public String status;
        public String join_id;//拥有者加入ID
        public String machine_id;
    }

    /**
     * Despite the parameter name, this writes the top-level videoId and not record.vod_id.
     */
    public void setRecordVideoId(String vod_id) {
        videoId = vod_id;
    }

    /**
     * Stores the URL in the protected videoUrl, which only same-package code can read back.
     */
    public void setVideoUrl(String playUrl) {
        videoUrl = playUrl;
    }


}
