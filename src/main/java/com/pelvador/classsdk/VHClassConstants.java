/*
 * String keys naming the base service URLs and the app id, kept as plain constants.
 */
package com.pelvador.classsdk;

public class VHClassConstants {
    public static final String KEY_BASE_URL = "baseUrl";
    public static final String KEY_BASE_YUN_URL = "base_yun_url";
    public static final String KEY_BASE_CHAT_URL = "base_chat_url";
    public static final String KEY_APP_ID = "app_id";
}
