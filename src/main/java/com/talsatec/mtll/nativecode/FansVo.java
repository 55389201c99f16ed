/*
 * Holds one fan's avatar address, numeric mlid and nickname as a serializable value with plain
 * accessors.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

/**
 * 粉丝信息实体类
 */
public class FansVo implements Serializable {
    /**
     * 头像地址
     */
    private String head_pic;
    /**
     * mlid
     */
    private int mlid;
    /**
     * 昵称
     */
    private String nickname;

    public String getHead_pic() {
        return head_pic;
    }

    /**
     * Returns 0 if setMlid was never called, because int fields default to zero.
     */
    public int getMlid() {
        return mlid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setHead_pic(String head_pic) {
        this.head_pic = head_pic;
    }

    public void setMlid(int mlid) {
        this.mlid = mlid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
