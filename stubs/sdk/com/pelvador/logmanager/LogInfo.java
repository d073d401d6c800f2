package com.pelvador.logmanager;

/**
 * Stand-in for the maker's log context (a closed SDK): it keeps what it is given.
 */
public class LogInfo {
    private static LogInfo instance;
    public String roomId;
    public String vid;
    public String vfid;
    private String mExtraData;
    private String mJoinId;

    public static LogInfo getInstance() {
        if (instance == null) {
            instance = new LogInfo();
        }
        return instance;
    }

    public void setExtraData(String extraData) {
        mExtraData = extraData;
    }

    public void setJoinId(String joinId) {
        mJoinId = joinId;
    }
}
