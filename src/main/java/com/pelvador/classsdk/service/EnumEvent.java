/*
 * Holds two string event constants: service IM and custom broadcast.
 */
package com.pelvador.classsdk.service;

public interface EnumEvent {
    /**
     *   系统接口通信事件
     */

    String EventServiceIm = "service_im";
    /**
     * 自定义广播
     */
    String EventCustomBroadcast = "CustomBroadcast";

}
