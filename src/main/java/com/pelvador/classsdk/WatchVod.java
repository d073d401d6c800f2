/*
 * Plays back a recorded class through one of two players, chosen once in the constructor from the
 * class info held by VHClass: a VHVodPlayer for an H5 webinar, otherwise an MPlayer. mPlayer
 * refers to whichever player was built, and most controls delegate straight to it. start,
 * getBufferPosition and setDPI branch on isH5Webinar instead, because the two players differ
 * there. The caller's listener lives in a field and reaches the player in one of two ways: it is
 * handed straight to MPlayer, or it is forwarded by a wrapper that start installs on VHVodPlayer.
 * Construct first, then call start.
 */
package com.pelvador.classsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;

import com.pelvador.classsdk.utils.Constant;
import com.pelvador.framework.PelvadorSDK;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.player.Constants;
import com.pelvador.player.MPlayer;
import com.pelvador.player.VHPlayer;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.vod.VHVodPlayer;

/**
 * 重播
 */
public class WatchVod {
    private static final String TAG = "WatchVod";
    private Context context;
    /**
     * Taken from VHClass at construction; when null, start, getBufferPosition and setDPI log and
     * return early.
     */
    protected ClassInfo classInfo;
    /**
     * Read at every callback by the VHVodPlayer wrapper, so replacing it after start still takes
     * effect for that player.
     */
    private VHPlayerListener vhPlayerListener;
    /**
     * Built only when the class is not an H5 webinar; null otherwise.
     */
    private MPlayer mOriginPlayer;
    /**
     * Built only for H5 webinars; getCurePoint returns null while this is null.
     */
    private VHVodPlayer mYunPlayer;
    /**
     * Refers to whichever player was built; stays null when the constructor found no class info.
     */
    private VHPlayer mPlayer;

    /**
     * Ignores info; the constructor reads class info from VHClass instead.
     */
    @Deprecated
    public void setClassInfo(ClassInfo info) {
    }

    /**
     * Reads class info once from the VHClass singleton, so VHClass must already hold it; on null
     * it logs and leaves all three player fields null.
     */
    public WatchVod(Context context){
        this.context = context;
        this.classInfo = VHClass.getInstance().getInfo();
        if (null == classInfo) {
            Log.e(TAG, "init failed, because classInfo is null.");
            return;
        }
        if (classInfo.isH5Webinar){
            mYunPlayer = new VHVodPlayer(context);
            mPlayer = mYunPlayer;
        }
        else {
            mOriginPlayer = new MPlayer(context, 2);
            mPlayer = mOriginPlayer;
        }
    }
    /**
     * Dispatches on the player kind fixed in the constructor; missing class info logs and returns
     * without playing.
     */
    public void start() {
        if (null == classInfo) {
            Log.e(TAG, "start failed, because classInfo is null.");
            return;
        }
        if (classInfo.isH5Webinar) {
            start_h5();
        } else {
            start_flash();
        }
    }
    /**
     * A paused VHVodPlayer is resumed with start; in any other state it is initialised afresh with
     * the record's vod_id and pass token, and the listener wrapper is installed after init.
     */
    private void start_h5(){
        if (mYunPlayer.getState() == Constants.State.PAUSE) {
            mYunPlayer.start();
        } else {
            PelvadorSDK.getInstance().setStartService(false);
            mYunPlayer.init(classInfo.record.vod_id, classInfo.pass.token);
            // Each callback checks vhPlayerListener for null at call time, so the caller may set
            // or change the listener later.
            mYunPlayer.setListener(new VHPlayerListener() {
                @Override
                public void onStateChanged(Constants.State state) {
                    if (vhPlayerListener != null) {
                        vhPlayerListener.onStateChanged(state);
                    }
                }

                @Override
                public void onEvent(int code, String msg) {
                    // player is ready: start playback automatically
                    if (code == -273 && null != mYunPlayer) {
                        // The logging room id is set from the report aid before playback starts.
                        LogInfo.getInstance().roomId = classInfo.report.aid;
                        mYunPlayer.start();
                    }
                    // Forwarded after the automatic start, so the caller sees this event only once
                    // start has already been called.
                    if (vhPlayerListener != null) {
                        vhPlayerListener.onEvent(code, msg);
                    }
                }

                @Override
                public void onError(int errorCode, int extra, String msg) {
                    if (vhPlayerListener != null) {
                        vhPlayerListener.onError(errorCode, extra, msg);
                    }
                }
            });
        }
    }
    /**
     * Plays classInfo.videoUrl on MPlayer; a null or empty URL makes start do nothing, with no log
     * or callback.
     */
    private void start_flash() {
        if (!TextUtils.isEmpty(classInfo.videoUrl)) {
            if (VHClass.getInstance().getDataReport() != null) {
                // Set before startPlay, and skipped when VHClass has no data report.
                mOriginPlayer.setLogParam(VHClass.getInstance().getDataReport().toString());
            }
            mOriginPlayer.startPlay(classInfo.videoUrl, "");
            // Reported only after startPlay has been called.
            LogReporter.getInstance().onCollection("2005", null);
        }
    }
    private void startImpl() {
        if (classInfo.isH5Webinar && (classInfo.webinar.course_type == 2 || classInfo.webinar.type == Constant.CLASS_STATUS_BACK && classInfo.record.play_type == 1)) {
            if (mYunPlayer.getState() == Constants.State.PAUSE) {
                mYunPlayer.start();
            } else {
                PelvadorSDK.getInstance().setStartService(false);
                mYunPlayer.init(classInfo.record.vod_id, classInfo.pass.token);
                mYunPlayer.setListener(new VHPlayerListener() {
                    @Override
                    public void onStateChanged(Constants.State state) {
                        if (vhPlayerListener != null) {
                            vhPlayerListener.onStateChanged(state);
                        }
                    }

                    @Override
                    public void onEvent(int code, String msg) {
                        if (code == -273 && null != mYunPlayer) {
                            mYunPlayer.start();
                        }
                        if (vhPlayerListener != null) {
                            vhPlayerListener.onEvent(code, msg);
                        }
                    }

                    @Override
                    public void onError(int errorCode, int extra, String msg) {
                        if (vhPlayerListener != null) {
                            vhPlayerListener.onError(errorCode, extra, msg);
                        }
                    }
                });
            }
        } else {
            if (!TextUtils.isEmpty(classInfo.videoUrl)) {
                if (VHClass.getInstance().getDataReport() != null) {
                    mOriginPlayer.setLogParam(VHClass.getInstance().getDataReport().toString());
                }
                mOriginPlayer.startPlay(classInfo.videoUrl, "");
                LogReporter.getInstance().onCollection("2005", null);
            }
        }

    }
    /**
     * Delegates to mPlayer with no null check, as do the controls below, so they all need the
     * constructor to have found class info.
     */
    public Constants.State getState() {
        return mPlayer.getState();
    }

    public void setDisplay(SurfaceView surfaceView) {
        mPlayer.setDisplay(surfaceView);
    }

    /**
     * Returns 0 when class info is missing; the two players expose the buffered position under
     * different method names.
     */
    public long getBufferPosition() {
        if (null == classInfo) {
            Log.e(TAG, "getBufferPosition failed, because classInfo is null.");
            return 0;
        }
        return classInfo.isH5Webinar
                ? mYunPlayer.getBufferedPosition()
                : mOriginPlayer.getBufferPosition();
    }

    /**
     * bitrateType is passed unchanged, to setDPI on VHVodPlayer or to setDefinition on MPlayer.
     */
    public void setDPI(String bitrateType) {
        if (null == classInfo) {
            Log.e(TAG, "setDPI failed, because classInfo is null.");
            return;
        }
        if (classInfo.isH5Webinar) {
            mYunPlayer.setDPI(bitrateType);
        } else {
            mOriginPlayer.setDefinition(bitrateType);
        }
    }

    public void stop() {
        mPlayer.stop();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void resume() {
        mPlayer.resume();
    }

    public void release() {
        mPlayer.release();
    }

    public void seekto(long pos) {
        mPlayer.seekto(pos);
    }

    /**
     * Returns the player's own return value for the requested rate.
     */
    public float setSpeed(float rate) {
        return mPlayer.setSpeed(rate);
    }

    public long getPosition() {
        return mPlayer.getPosition();
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * Stores the listener for the VHVodPlayer wrapper; only an MPlayer receives it directly,
     * because start_flash installs no wrapper.
     */
    public void setListener(VHPlayerListener playerListener) {
        this.vhPlayerListener = playerListener;
        if (null != mPlayer && mPlayer instanceof MPlayer) {
            mPlayer.setListener(playerListener);
        }
    }

    public void setDrawMode(int mode){
        mPlayer.setDrawMode(mode);
    }

    /**
     * Returns null on the MPlayer path, where mYunPlayer is never built.
     */
    public String getCurePoint(){
        if (mYunPlayer != null){
            return mYunPlayer.getCurePoint();
        }
        return null;
    }
}
