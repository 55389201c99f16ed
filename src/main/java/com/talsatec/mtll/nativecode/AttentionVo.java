/*
 * Carries one followed writer's summary as private fields behind plain getters and setters: the
 * new-article count, avatar address, nickname and username. It implements Serializable, so any
 * field added here must be serializable too.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

/**
 * 关注信息实体类
 */
public class AttentionVo implements Serializable {
    /**
     * 更新文章数量
     */
    private int new_article_count;
    /**
     * 画师头像地址
     */
    private String writer_head_pic;
    /**
     * 画师昵称
     */
    private String writer_nickname;
    /**
     * 画师用户标识
     */
    private String writer_username;

    /**
     * Returns 0 when no count was set, because int fields default to zero.
     */
    public int getNew_article_count() {
        return new_article_count;
    }

    public String getWriter_head_pic() {
        return writer_head_pic;
    }

    public String getWriter_nickname() {
        return writer_nickname;
    }

    public String getWriter_username() {
        return writer_username;
    }

    /**
     * Stores the value as given; a negative count is not rejected.
     */
    public void setNew_article_count(int new_article_count) {
        this.new_article_count = new_article_count;
    }

    public void setWriter_head_pic(String writer_head_pic) {
        this.writer_head_pic = writer_head_pic;
    }

    public void setWriter_nickname(String writer_nickname) {
        this.writer_nickname = writer_nickname;
    }

    public void setWriter_username(String writer_username) {
        this.writer_username = writer_username;
    }
}
