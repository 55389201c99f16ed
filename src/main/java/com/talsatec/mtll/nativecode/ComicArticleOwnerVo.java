/*
 * Holds the profile shown for an article's owner: view, fan and popularity counts, an avatar,
 * nickname, signature and two identifiers, each behind a plain getter and setter. It implements
 * Serializable, so any field added must be serializable as well. Nothing here computes or checks
 * values.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

public class ComicArticleOwnerVo implements Serializable{
    /*文章浏览量*/
    private int click_count;
    /*粉丝数量*/
    private int fans_count;
    /*主人头像*/
    private String head_pic;
    /*是否关注*/
    private String is_focused;
    /*主人昵称*/
    private String nickname;
    /**
     * Only this field has no describing comment. Like the other ints, it reads 0 until set.
     */
    private int popularity_count;
    /*个性签名*/
    private String signature;
    /*主人mlid*/
    private int writer_mlid;
    /*主人id*/
    private String writer_username;

    public int getClick_count() {
        return click_count;
    }

    public int getFans_count() {
        return fans_count;
    }

    public String getHead_pic() {
        return head_pic;
    }

    /**
     * The followed flag is held as text here, while ComicArticleVo holds its flag as an int, so
     * copying between them needs a conversion. Null means the flag was never set.
     */
    public String getIs_focused() {
        return is_focused;
    }

    public String getNickname() {
        return nickname;
    }

    public int getPopularity_count() {
        return popularity_count;
    }

    public String getSignature() {
        return signature;
    }

    public int getWriter_mlid() {
        return writer_mlid;
    }

    public String getWriter_username() {
        return writer_username;
    }

    public void setClick_count(int click_count) {
        this.click_count = click_count;
    }

    public void setFans_count(int fans_count) {
        this.fans_count = fans_count;
    }

    public void setHead_pic(String head_pic) {
        this.head_pic = head_pic;
    }

    public void setIs_focused(String is_focused) {
        this.is_focused = is_focused;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPopularity_count(int popularity_count) {
        this.popularity_count = popularity_count;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The mlid is an int kept apart from the String username, and setting one does not touch the
     * other.
     */
    public void setWriter_mlid(int writer_mlid) {
        this.writer_mlid = writer_mlid;
    }

    public void setWriter_username(String writer_username) {
        this.writer_username = writer_username;
    }
}
