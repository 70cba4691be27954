/*
 * Plain holder for one push message. BJsqlDBmanager fills it from the msg table and writes it back
 * with addMsg, and each field maps to the column of the same name.
 */
package com.fenterio.baoerji.entity;

/**
 * 推送消息
 */
public class MsgEntity {

    /**
     * The message's own id, separate from the table's local _id key.
     */
    private int id;
    private String content;
    private String ctime;
    private int module;
    private int type;
    private String picture;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCtime() {
        return ctime;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public int getModule() {
        return module;
    }

    public void setModule(int module) {
        this.module = module;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
