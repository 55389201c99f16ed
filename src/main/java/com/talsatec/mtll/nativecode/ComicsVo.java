/*
 * Holds one saved record entry whose format field takes the values given by the two constants
 * here, one for a writer record and one for a comic record.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

/**
 * 记录信息实体类
 */
public class ComicsVo implements Serializable {
    /**
     * 记录类型
     */
    //记录画师
    public static final String FORMAT_WRITER = "6";
    //记录漫画
    public static final String FORMAT_ARTICLE = "7";
    private String article_id;
    /**
     * Format is held as a String, so compare it with FORMAT_WRITER or FORMAT_ARTICLE through
     * equals, not ==. The setter accepts any text, including values other than those two.
     */
    private String format;
    private String id;
    private String ts;
    private String writer_username;

    public String getArticle_id() {
        return article_id;
    }

    public String getFormat() {
        return format;
    }

    public String getId() {
        return id;
    }

    public String getTs() {
        return ts;
    }

    public String getWriter_username() {
        return writer_username;
    }

    public void setArticle_id(String article_id) {
        this.article_id = article_id;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setWriter_username(String writer_username) {
        this.writer_username = writer_username;
    }
}
