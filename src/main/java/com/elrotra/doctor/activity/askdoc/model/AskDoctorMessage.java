/*
 * Plain message record: every field has a getter and a setter and no logic of its own. Because it
 * is Serializable, a List of these can travel as an Intent extra, which is how
 * AskImageShowActivity receives its "data" list. Fields left unset keep Java defaults: 0 for the
 * numbers and null for the strings.
 */
package com.elrotra.doctor.activity.askdoc.model;

import java.io.Serializable;

/**
 * 问医生消息
 */
public class AskDoctorMessage implements Serializable {

    /**
     * Both longs stay 0 until set.
     */
    private long msgId;
    private long time;
    private int sessionId;
    /**
     * These int fields read as 0 for any message built without calling their setters; the values
     * each one may hold are decided by the callers, not by this class.
     */
    private int isMe;
    private int isSent;
    private int statu;
    private int picupload;
    private int prograss;
    private int consulttype;
    private int saveType;
    /**
     * Null until set; nothing here checks the strings for null or empty values.
     */
    private String msgType;
    private String msgContent;
    private String mediaId;
    private String userId;
    private String fromId;
    private String fromHeadimgurl;
    private String name;
    private String title;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getIsMe() {
        return isMe;
    }

    public void setIsMe(int isMe) {
        this.isMe = isMe;
    }

    public int getIsSent() {
        return isSent;
    }

    public void setIsSent(int isSent) {
        this.isSent = isSent;
    }

    public int getStatu() {
        return statu;
    }

    public void setStatu(int statu) {
        this.statu = statu;
    }

    public int getPicupload() {
        return picupload;
    }

    public void setPicupload(int picupload) {
        this.picupload = picupload;
    }

    public int getPrograss() {
        return prograss;
    }

    public void setPrograss(int prograss) {
        this.prograss = prograss;
    }

    public int getConsulttype() {
        return consulttype;
    }

    public void setConsulttype(int consulttype) {
        this.consulttype = consulttype;
    }

    public int getSaveType() {
        return saveType;
    }

    public void setSaveType(int saveType) {
        this.saveType = saveType;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * For image messages shown in AskImageShowActivity this holds the image location, and that
     * page reads it without a null check, so it must be set.
     */
    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getFromHeadimgurl() {
        return fromHeadimgurl;
    }

    public void setFromHeadimgurl(String fromHeadimgurl) {
        this.fromHeadimgurl = fromHeadimgurl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Prints only part of the record: time, picupload, prograss, consulttype, saveType,
     * fromHeadimgurl, name and title are left out.
     */
    @Override
    public String toString() {
        return "AskDoctorMessage{msgId=" + msgId + ", sessionId=" + sessionId + ", isMe=" + isMe
                + ", isSent=" + isSent + ", statu=" + statu + ", msgType=" + msgType + ", msgContent=" + msgContent
                + ", mediaId=" + mediaId + ", userId=" + userId + ", fromId=" + fromId + "}";
    }
}
