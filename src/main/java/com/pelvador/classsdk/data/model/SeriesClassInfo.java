/*
 * Serializable bean for one resource in a class series, and the element type of the lists handed
 * to SeriesClassListCallback and SeriesClassJoinCallback. Every field is reached through a plain
 * getter and setter pair.
 */
package com.pelvador.classsdk.data.model;

import java.io.Serializable;

public class SeriesClassInfo implements Serializable {
    private String resource_name;//资源名称
    /**
     * Kept as the raw string; nothing here parses it into a number or a time unit.
     */
    private String resource_duration;//资源时长
    private String record_id;//回放id
    private String resource_introduction;
    /**
     * Stored as text, so the unset marker arrives as the string form of 0, not as an int.
     */
    private String resource_start_time;//连播文件播放开始时间 0 表示不设置
    /**
     * This describes the linked live room, while type describes the live course itself; both use
     * the same 1 and 2 codes.
     */
    private int resource_course_type;//资源关联直播间课程类型 1 图文直播 2:音视频直播
    private int type;//直播课程类型:1 图文直播  2:音视频直播
    private int resource_type;//资源类型 0 直播  1回放
    private String resource_id;//直播id
    private String resource_description;//资源描述
    /**
     * Sort key only; nothing in this class orders lists by it.
     */
    private int resource_sort;//排序
    private int id;

    /**
     * Getters and setters copy values straight through, with no validation or defaults; an int
     * that is never set reads as 0, which for resource_type is the live code.
     */
    public String getResource_name() {
        return resource_name;
    }

    public void setResource_name(String resource_name) {
        this.resource_name = resource_name;
    }

    public String getResource_duration() {
        return resource_duration;
    }

    public void setResource_duration(String resource_duration) {
        this.resource_duration = resource_duration;
    }

    public String getRecord_id() {
        return record_id;
    }

    public void setRecord_id(String record_id) {
        this.record_id = record_id;
    }

    public String getResource_introduction() {
        return resource_introduction;
    }

    public void setResource_introduction(String resource_introduction) {
        this.resource_introduction = resource_introduction;
    }

    public String getResource_start_time() {
        return resource_start_time;
    }

    public void setResource_start_time(String resource_start_time) {
        this.resource_start_time = resource_start_time;
    }

    public int getResource_course_type() {
        return resource_course_type;
    }

    public void setResource_course_type(int resource_course_type) {
        this.resource_course_type = resource_course_type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getResource_type() {
        return resource_type;
    }

    public void setResource_type(int resource_type) {
        this.resource_type = resource_type;
    }

    public String getResource_id() {
        return resource_id;
    }

    public void setResource_id(String resource_id) {
        this.resource_id = resource_id;
    }

    public String getResource_description() {
        return resource_description;
    }

    public void setResource_description(String resource_description) {
        this.resource_description = resource_description;
    }

    public int getResource_sort() {
        return resource_sort;
    }

    public void setResource_sort(int resource_sort) {
        this.resource_sort = resource_sort;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
