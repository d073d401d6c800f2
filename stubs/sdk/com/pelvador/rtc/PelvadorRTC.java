/*
 * enterRoom, publish, unpublish, subscribeStream and unsubscribeStream each post a delegate
 * callback to the main looper. The delegate is read when the post runs, so a release before then
 * drops the callback. publish reuses the stream from the latest create call, or makes one if none
 * exists. unpublish does nothing unless a publish is outstanding, so repeated calls report only
 * once.
 */
package com.pelvador.rtc;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;

import org.json.JSONObject;

/**
 * Stand-in for the maker's RTC client (a closed SDK: a device and a client of the maker's media
 * servers). It sends no media. It keeps what it is given and reports to its delegate later on the
 * main looper, as the real client does: enterRoom reports onDidConnect, publish
 * onDidPublishStream, unpublish of a published stream onDidUnPublishStream, subscribe and
 * unsubscribe theirs.
 */
public class PelvadorRTC {
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Room mRoom = new Room();
    protected String mAccessToken;
    private Room.RoomDelegate mListener;
    private Stream mLocalStream;
    private boolean mPublished;
    private JSONObject mDataReport;
    private AppRTCAudioManager.AudioDevice mAudioDevice;

    public PelvadorRTC(Context context, boolean enableLog) {
    }

    public void enterRoom(String accessToken, String userAttribute) {
        mAccessToken = accessToken;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDidConnect(mRoom, new JSONObject());
                }
            }
        });
    }

    public void publish() {
        if (mLocalStream == null) {
            mLocalStream = new Stream();
        }
        final Stream stream = mLocalStream;
        mPublished = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDidPublishStream(mRoom, stream);
                }
            }
        });
    }

    public void unpublish() {
        if (!mPublished) {
            return;
        }
        mPublished = false;
        final Stream stream = mLocalStream;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDidUnPublishStream(mRoom, stream);
                }
            }
        });
    }

    public void setDataReport(JSONObject data) {
        mDataReport = data;
    }

    public Stream createLocalStream(JSONObject config, String extra) {
        mLocalStream = new Stream();
        return mLocalStream;
    }

    public Stream createLocalStream(int type, String extra, int layer) {
        mLocalStream = new Stream();
        return mLocalStream;
    }

    public Stream createScreenLocalStream(MediaProjection mediaProjection, JSONObject videoCaptureSettings, String extra) {
        mLocalStream = new Stream();
        return mLocalStream;
    }

    public Stream createScreenLocalStream(MediaProjection mediaProjection, String extra, int layer) {
        mLocalStream = new Stream();
        return mLocalStream;
    }

    public void setDefaultAudioDevice(AppRTCAudioManager.AudioDevice device) {
        mAudioDevice = device;
    }

    public void subscribeStream(final Stream stream) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDidSubscribeStream(mRoom, stream);
                }
            }
        });
    }

    public void unsubscribeStream(final Stream stream) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onDidUnSubscribeStream(mRoom, stream);
                }
            }
        });
    }

    public void switchDualStream(Stream stream, int type, FinishCallback success) {
    }

    public void leaveRoom() {
        mAccessToken = null;
    }

    public void release() {
        mListener = null;
    }

    public void setListener(Room.RoomDelegate listener) {
        mListener = listener;
    }
}
