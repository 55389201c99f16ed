/*
 * Holds one liker's avatar address, mlid and nickname, the same three fields as FansVo, but does
 * not implement Serializable.
 */
package com.talsatec.mtll.nativecode;

public class ZanDetailVo {
    private String head_pic; //头像地址
    private int mlid; //mlid
    private String nickname; //昵称

    public String getHead_pic() {
        return head_pic;
    }

    /**
     * Reads 0 until setMlid is called.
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
