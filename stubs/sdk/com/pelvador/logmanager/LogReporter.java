package com.pelvador.logmanager;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the maker's log reporting (a closed SDK, a client of the maker's log servers): it
 * sends nothing and logs each collection locally.
 */
public class LogReporter {
    private static final String TAG = "LogReporter";
    private static LogReporter instance;

    public static LogReporter getInstance() {
        if (instance == null) {
            instance = new LogReporter();
        }
        return instance;
    }

    public void init(Context context, String host, String version, int bu, String appKey, String extra) {
        Log.d(TAG, "init " + version);
    }

    public void onCollection(String key, JSONObject data) {
        Log.d(TAG, key + " " + data);
    }
}
