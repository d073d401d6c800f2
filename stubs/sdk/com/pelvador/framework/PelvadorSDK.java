/*
 * getInstance lazily creates one shared instance. Each setter stores its value, and all of them
 * except setStartService also log it.
 */
package com.pelvador.framework;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's platform core (a closed SDK): it keeps and logs what it is given.
 */
public class PelvadorSDK {
    private static final String TAG = "PelvadorSDK";
    private static PelvadorSDK instance;
    private String mAppId;
    private boolean mStartService = true;
    private String mBiz;
    private String mUserInfo;

    public static PelvadorSDK getInstance() {
        if (instance == null) {
            instance = new PelvadorSDK();
        }
        return instance;
    }

    public void init(Context context, String appId, String userId) {
        mAppId = appId;
        Log.d(TAG, "init " + appId);
    }

    public void setStartService(boolean startService) {
        mStartService = startService;
    }

    public void setBiz(String role, String bizId, String des01, String des02) {
        mBiz = role + "," + bizId + "," + des01 + "," + des02;
        Log.d(TAG, "biz " + mBiz);
    }

    public void setUserInfo(String userInfo) {
        mUserInfo = userInfo;
        Log.d(TAG, "user " + userInfo);
    }
}
