package com.pelvador.ims;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.message.ConnectServer;

/**
 * Stand-in for the maker's IM client (a closed SDK, a client of the maker's IM servers): it
 * connects to nothing and receives no messages. join reports STATE_CONNECTED and leave
 * STATE_DISCONNECT to the connect listener, later on the main looper.
 */
public class VHIM {
    private static final String TAG = "VHIM";
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mChannelId;
    private final String mToken;
    private OnMessageListener mMessageListener;
    private PelvadorConnectService.OnConnectStateChangedListener mConnectListener;

    public VHIM(String channelId, String token) {
        mChannelId = channelId;
        mToken = token;
    }

    public void setOnMessageListener(OnMessageListener listener) {
        mMessageListener = listener;
    }

    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener listener) {
        mConnectListener = listener;
    }

    public void join() {
        Log.d(TAG, "join " + mChannelId);
        postState(ConnectServer.State.STATE_CONNECTED);
    }

    public void leave() {
        Log.d(TAG, "leave " + mChannelId);
        postState(ConnectServer.State.STATE_DISCONNECT);
    }

    private void postState(final ConnectServer.State state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnectListener != null) {
                    mConnectListener.onStateChanged(state, 0);
                }
            }
        });
    }

    public interface OnMessageListener {
        void onMessage(String message);

        void onChannelStatus(String channelStatus);
    }
}
