/*
 * Holds a user's profile fields as strings, filled in through setters, and serialises them into a
 * JSON object string in toString.
 */
package com.pelvador.classsdk.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoData {
    /**
     * Fields are package-private and have no getters, so outside this package they can be read
     * only through toString.
     */
    String nick_name;// 昵称
    String no_mic;
    String role_type;// 角色类型 讲师/助理
    String user_id;// 用户id
    String is_gag;// 是否被禁言
    String watch_type;
    String room;
    String sort_interaction;
    String third_party_user_id;
    public void setNick_name(String nick_name) {
        this.nick_name = nick_name;
    }

    public void setNo_mic(String no_mic) {
        this.no_mic = no_mic;
    }

    public void setRole_type(String role_type) {
        this.role_type = role_type;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setIs_gag(String is_gag) {
        this.is_gag = is_gag;
    }

    public void setWatch_type(String watch_type) {
        this.watch_type = watch_type;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setSort_interaction(String sort_interaction) {
        this.sort_interaction = sort_interaction;
    }

    public void setThird_party_user_id(String third_party_user_id) {
        this.third_party_user_id = third_party_user_id;
    }

    @Override
    public String toString() {
        // Android's JSONObject.put removes a key whose value is null, so any field never set is
        // left out of the output rather than written as null.
        JSONObject json = new JSONObject();
        try {
            json.put("nick_name", nick_name);
            json.put("no_mic",  no_mic);
            json.put("role_type",  role_type);
            json.put("user_id", user_id);
            json.put("is_gag",  is_gag);
            json.put("watch_type",  watch_type);
            json.put("room",  room);
            json.put("sort_interaction",  sort_interaction);
            json.put("third_party_user_id",  third_party_user_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
