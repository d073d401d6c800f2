/*
 * Serializable holder for the token, account id and app id passed to InterstitialInfoCallback.
 */
package com.pelvador.classsdk.data.model;

import java.io.Serializable;

public class InterstitialInfo implements Serializable {
    public String token;
    public String account_id;
    public String app_id;
}
