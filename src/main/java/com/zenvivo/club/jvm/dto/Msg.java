package com.zenvivo.club.jvm.dto;

/**
 * One proof-of-work challenge, sent by the server as JSON and read back by the client.
 */
public class Msg {
    private long id;
    private String hashPrefix;
    private String msg;
    private long time;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getHashPrefix() {
        return hashPrefix;
    }

    public void setHashPrefix(String hashPrefix) {
        this.hashPrefix = hashPrefix;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
