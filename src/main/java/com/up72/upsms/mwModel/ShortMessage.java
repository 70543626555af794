/*
 * Mutable bean for one entry of an Mw personalised batch: a caller-chosen message id, a sub-port
 * number, one mobile number and the message text. All four are Strings with plain accessors and no
 * validation, so null or empty values pass through unchanged to whatever builds the batch.
 */
package com.up72.upsms.mwModel;

/**
 * Mw网关个性化群发的单条短信，strBase64Msg为短信原文，发送时再做Base64编码
 */
public class ShortMessage {

    private String strUserMsgId;
    private String strSpNumber;
    private String strMobile;
    private String strBase64Msg;

    public String getStrUserMsgId() {
        return strUserMsgId;
    }

    public void setStrUserMsgId(String strUserMsgId) {
        this.strUserMsgId = strUserMsgId;
    }

    public String getStrSpNumber() {
        return strSpNumber;
    }

    public void setStrSpNumber(String strSpNumber) {
        this.strSpNumber = strSpNumber;
    }

    public String getStrMobile() {
        return strMobile;
    }

    public void setStrMobile(String strMobile) {
        this.strMobile = strMobile;
    }

    public String getStrBase64Msg() {
        return strBase64Msg;
    }

    public void setStrBase64Msg(String strBase64Msg) {
        this.strBase64Msg = strBase64Msg;
    }
}
