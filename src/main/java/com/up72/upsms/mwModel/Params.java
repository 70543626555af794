/*
 * Mutable carrier for one Mw gateway request: eight independent String properties with plain
 * getters and setters and no defaults, checks or derived values. A caller must fill every field
 * the chosen Mw call needs, and any field left unset stays null.
 */
package com.up72.upsms.mwModel;

/**
 * Mw网关请求参数，字段名即表单参数名，只能有String字段
 */
public class Params {

    private String userId;
    private String password;
    private String pszMobis;
    private String pszMsg;
    private String iMobiCount;
    private String pszSubPort;
    private String msgId;
    private String multixmt;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPszMobis() {
        return pszMobis;
    }

    public void setPszMobis(String pszMobis) {
        this.pszMobis = pszMobis;
    }

    public String getPszMsg() {
        return pszMsg;
    }

    public void setPszMsg(String pszMsg) {
        this.pszMsg = pszMsg;
    }

    /**
     * JavaBeans introspection names this accessor pair's property IMobiCount, not the field name
     * iMobiCount. Mapping parameters through bean properties rather than declared fields would
     * therefore produce a different key.
     */
    public String getIMobiCount() {
        return iMobiCount;
    }

    public void setIMobiCount(String iMobiCount) {
        this.iMobiCount = iMobiCount;
    }

    public String getPszSubPort() {
        return pszSubPort;
    }

    public void setPszSubPort(String pszSubPort) {
        this.pszSubPort = pszSubPort;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMultixmt() {
        return multixmt;
    }

    public void setMultixmt(String multixmt) {
        this.multixmt = multixmt;
    }
}
