package com.pelvador.ilss;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.vhallrtc.client.Room;

/**
 * Stand-in for the maker's H5 interactive RTC client (a closed SDK, see PelvadorRTC): init
 * succeeds when given its room id and token and fails when either is empty, later on the main
 * looper; enterRoom then enters with that token.
 */
public class VHInteractive extends PelvadorRTC {

    public VHInteractive(Context context, Room.RoomDelegate delegate, boolean enableLog) {
        super(context, enableLog);
        setListener(delegate);
    }

    public void init(final String inavId, final String token, String extra, final InitCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(inavId) || TextUtils.isEmpty(token)) {
                    callback.onFailure(-1, "inav id or token is empty");
                } else {
                    mAccessToken = token;
                    callback.onSuccess();
                }
            }
        });
    }

    public void enterRoom(String userAttribute) {
        enterRoom(mAccessToken, userAttribute);
    }

    public interface InitCallback {
        void onSuccess();

        void onFailure(int errorCode, String message);
    }
}
