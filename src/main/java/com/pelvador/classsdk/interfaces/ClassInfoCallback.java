/*
 * Reports either the webinar data from class info or an error code.
 */
package com.pelvador.classsdk.interfaces;

import com.pelvador.classsdk.ClassInfo;

public interface ClassInfoCallback extends ErrorCallback {
    void onSuccess(ClassInfo.Webinar data);
}
