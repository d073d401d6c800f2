/*
 * Gives one playback API over two stream players and picks one when the object is built. If
 * ClassInfo.isH5Webinar is set, a VHLivePlayer with a 4-second buffer is used; otherwise an
 * MPlayer is used. The shared controls (stop, pause, state, renderers) go through the common
 * VHPlayer reference. Player-specific settings check the flag again and call the matching concrete
 * field, so the flag must not change after construction. Instances come only from Builder, which
 * creates the WatchLive as soon as the Builder exists. start then begins playback from the
 * ClassInfo credentials or the RTMP URL.
 */
package com.pelvador.classsdk;

import android.text.TextUtils;
import android.util.Log;

import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.lss.play.VHLivePlayer;
import com.pelvador.player.Constants;
import com.pelvador.player.MPlayer;
import com.pelvador.player.VHPlayer;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.player.stream.play.IVHAudioPlayer;
import com.pelvador.player.stream.play.IVHVideoPlayer;

public class WatchLive {
    private static final String TAG = WatchLive.class.getSimpleName();
    /**
     * Points at whichever of mYunPlayer or mOriginPlayer was built; the other one stays null.
     */
    private VHPlayer mPlayer;
    private VHLivePlayer mYunPlayer;

    private MPlayer mOriginPlayer;

    /**
     * The H5 wrapper in start reads this at callback time, so a listener set after start still
     * gets events.
     */
    private VHPlayerListener vhPlayerListener;

    private WatchLive() {
        // If info is null here, every player field stays null, so ClassInfo must exist before a
        // Builder is created.
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"init failed, because info is null.");
            return;
        }
        if (info.isH5Webinar) {
            // This default of 4 seconds can be overridden by Builder.bufferSeconds, which runs
            // after construction.
            mYunPlayer = new VHLivePlayer.Builder().bufferSeconds(4).build();
            mPlayer = mYunPlayer;
        } else {
            mOriginPlayer = new MPlayer(null, 1);
            mPlayer = mOriginPlayer;
        }

    }

    /**
     * 设置分辨率
     * @param bitrateType
     */
    public void setDPI(String bitrateType) {
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"setDPI failed, because info is null.");
            return;
        }
        // The bitrate string goes to setDPI on the H5 player but to setDefinition on MPlayer.
        if (info.isH5Webinar) {
            mYunPlayer.setDPI(bitrateType);
        } else {
            mOriginPlayer.setDefinition(bitrateType);
        }

    }

    /**
     * 获取当前状态
     */
    public Constants.State getState() {
        return mPlayer.getState();
    }

    public  void start() {
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"start failed, because info is null.");
            return;
        }
        if (info.isH5Webinar) {
            // Starts with the pass credentials and then installs a wrapper listener that forwards
            // to vhPlayerListener.
            mYunPlayer.start(info.pass.room_id, info.pass.token);
            mYunPlayer.setListener(new VHPlayerListener() {
                @Override
                public void onStateChanged(Constants.State state) {
                    if (vhPlayerListener != null) {
                        vhPlayerListener.onStateChanged(state);
                    }
                }

                @Override
                public void onEvent(int what, String msg) {
                    // Before forwarding, event -273 copies report.aid into the log room id.
                    if (what == -273) {
                        LogInfo.getInstance().roomId = info.report.aid;
                    }
                    if (vhPlayerListener != null) {
                        vhPlayerListener.onEvent(what, msg);
                    }
                }

                @Override
                public void onError(int what,int errorcode, String msg) {
                    if (vhPlayerListener != null) {
                        vhPlayerListener.onError(what,errorcode, msg);
                    }
                }
            });
        } else {
            // A missing URL fails hard with an unchecked exception, unlike the missing-info case,
            // which only logs.
            if (TextUtils.isEmpty(info.rtmpUrl)) {
                throw new IllegalArgumentException("please init class info first!");
            }
            // The data-report JSON is passed as a string log parameter before playback starts.
            mOriginPlayer.setLogParam(VHClass.getInstance().getDataReport().toString());
            mOriginPlayer.startPlay(info.rtmpUrl, "");
            LogReporter.getInstance().onCollection("2003",null);
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        mPlayer.stop();
    }

    /**
     * 暂停播放
     */
    public void pause() {
        mPlayer.pause();
    }

    /**
     * 恢复播放
     */
    public void resume() {
        mPlayer.resume();
    }

    /**
     * 释放资源
     */
    public void release() {
        mPlayer.release();
    }

    /**
     * 设置视频渲染区域
     */
    public void setVideoPlayer(IVHVideoPlayer iVideoPlayer) {
        mPlayer.setVideoPlayer(iVideoPlayer);
    }

    /**
     * 设置音频播放器
     */
    public void setAudioPlayer(IVHAudioPlayer audioPlayer) {
        mPlayer.setAudioPlayer(audioPlayer);
    }

    /**
     * 获取当前缓冲时长，播放过程中使用
     */
    public int getRealityBufferTime() {
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"getRealityBufferTime failed, because info is null.");
            // -1 means no ClassInfo, as opposed to a real buffer time from a player.
            return -1;
        }

        if (info.isH5Webinar) {
            return mYunPlayer.getRealityBufferTime();
        } else {
            return mOriginPlayer.getRealityBufferTime();
        }
    }


    /**
     * 判断是否播放中
     */
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void setListener(VHPlayerListener listener) {
        this.vhPlayerListener = listener;
        // Only MPlayer gets the listener directly; the H5 player is wired through the wrapper in
        // start.
        if (null != mPlayer && mPlayer instanceof MPlayer) {
            mPlayer.setListener(listener);
        }
    }
    //设置连接时候的超时时间
    private void setConnectTimeout(int connectTimeout) {
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"setConnectTimeout failed, because info is null.");
            return;
        }
        if (info.isH5Webinar) {
            mYunPlayer.setmConnectTimeout(connectTimeout);
        } else {
            mOriginPlayer.setmConnectTimeout(connectTimeout);
        }
    }

    //重连次数
    private void setReconnectTimes(int reconnectTimes) {
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"setReconnectTimes failed, because info is null.");
            return;
        }

        if (info.isH5Webinar) {
            mYunPlayer.setmReconnectTimes(reconnectTimes);
        } else {
            mOriginPlayer.setmReconnectTimes(reconnectTimes);
        }
    }
    //配置缓冲时长
    private void setBufferSeconds(int bufferSeconds) {
        ClassInfo info = VHClass.getInstance().getInfo();
        if (info == null) {
            Log.e(TAG,"setBufferSeconds failed, because info is null.");
            return;
        }
        if (info.isH5Webinar) {
            mYunPlayer.setmBufferSeconds(bufferSeconds);
        } else {
            mOriginPlayer.setmBufferSeconds(bufferSeconds);
        }

    }

    /**
     * 通过builder模式来配置播放参数，相对set接口，操作方式更加简便友好。
     * <p>
     * 使用方式:
     * <code>
     * new WatchLive.Builder()
     *               .connectTimeout(1000)
     *               .bufferSeconds(4)
     *               .reconnectTimes(1)
     *               .build();
     * </code>
     */

    public static class Builder {
        /**
         * The WatchLive is built when the Builder is constructed, and each call below applies its
         * setting to it at once. build returns that same instance, so calling it twice gives the
         * same object.
         */
        WatchLive watchLive = new WatchLive();
        public Builder(){ }
        public Builder audioPlayer(IVHAudioPlayer audioPlayer){
            watchLive.setAudioPlayer(audioPlayer);
            return this;
        }
        public Builder videoPlayer(IVHVideoPlayer videoPlayer){
            watchLive.setVideoPlayer(videoPlayer);
            return this;
        }

        public Builder listener(VHPlayerListener listener){
            watchLive.setListener(listener);
            return this;
        }
        public Builder bufferSeconds(int bufferSeconds){
            // With a value such as 0 the call is skipped, and the player keeps its default, for
            // example 4 seconds in H5 mode.
            if(bufferSeconds > 0) {
                watchLive.setBufferSeconds(bufferSeconds);
            }
            return this;
        }

        public Builder reconnectTimes(int reconnectTimes){
            if(reconnectTimes > 0) {
                watchLive.setReconnectTimes(reconnectTimes);
            }
            return this;
        }

        public Builder connectTimeout(int connectTimeout){
            if(connectTimeout > 0) {
                watchLive.setConnectTimeout(connectTimeout);
            }
            return this;
        }

        public WatchLive build() {
            return watchLive;
        }
    }


}
