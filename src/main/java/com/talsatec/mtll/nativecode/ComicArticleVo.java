/*
 * Combines an article's content, counts and flags with its writer's profile in one serializable
 * record, so a single object carries both the article and who wrote it. Every field is private
 * with one getter and one setter that store and return values as given. There are no derived
 * values or checks.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

public class ComicArticleVo implements Serializable{
    private String article_content; //正文
    private String article_id;  //文章id
    private String article_title;  //文章标题
    private int comment_count;  //评论数量
    private String cover_image; //封面图片
    /**
     * Stored by reference: the array passed to setImages is the one getImages returns, so changing
     * its elements after setting also changes this object.
     */
    private String[] images; //图片列表
    /**
     * Written through setIs_focused and read through getIsfocused. The two accessor names differ,
     * so a search for one does not find the other.
     */
    private int is_focused;  //是否关注
    /**
     * The three flags are ints with no range check, and an unset flag reads 0.
     */
    private int is_recommend;  //是否推荐
    private int is_zaned;  //是否赞过
    private String publish_time;  //发布时间
    private int writer_fans_count;  //作者粉丝
    private String writer_head_pic;  //头像
    /**
     * Held as an int, while writer_username is a String. The two identifiers are set
     * independently, and nothing keeps them consistent.
     */
    private int writer_mlid;  //作者mlid
    private String writer_nickname;  //作者昵称
    /**
     * These writer totals are not recomputed from this article's counts, so they change only
     * through their setters.
     */
    private int writer_popularity_count;  //人气总数
    private String writer_username;  //作者id
    private int zan_count;  //点赞数量

    public String getArticle_content() {
        return article_content;
    }

    public String getArticle_id() {
        return article_id;
    }

    public String getArticle_title() {
        return article_title;
    }

    public int getComment_count() {
        return comment_count;
    }

    public String getCover_image() {
        return cover_image;
    }

    public String[] getImages() {
        return images;
    }

    public int getIs_recommend() {
        return is_recommend;
    }

    public int getIs_zaned() {
        return is_zaned;
    }

    /**
     * Returns is_focused, the value stored by setIs_focused.
     */
    public int getIsfocused() {
        return is_focused;
    }

    public String getPublish_time() {
        return publish_time;
    }

    public int getWriter_fans_count() {
        return writer_fans_count;
    }

    public String getWriter_head_pic() {
        return writer_head_pic;
    }

    public int getWriter_mlid() {
        return writer_mlid;
    }

    public String getWriter_nickname() {
        return writer_nickname;
    }

    public int getWriter_popularity_count() {
        return writer_popularity_count;
    }

    public String getWriter_username() {
        return writer_username;
    }

    public int getZan_count() {
        return zan_count;
    }

    public void setArticle_content(String article_content) {
        this.article_content = article_content;
    }

    public void setArticle_id(String article_id) {
        this.article_id = article_id;
    }

    public void setArticle_title(String article_title) {
        this.article_title = article_title;
    }

    public void setComment_count(int comment_count) {
        this.comment_count = comment_count;
    }

    public void setCover_image(String cover_image) {
        this.cover_image = cover_image;
    }

    public void setImages(String[] images) {
        this.images = images;
    }

    /**
     * Stores the flag that getIsfocused later returns.
     */
    public void setIs_focused(int is_focused) {
        this.is_focused = is_focused;
    }

    public void setIs_recommend(int is_recommend) {
        this.is_recommend = is_recommend;
    }

    public void setIs_zaned(int is_zaned) {
        this.is_zaned = is_zaned;
    }

    public void setPublish_time(String publish_time) {
        this.publish_time = publish_time;
    }

    public void setWriter_fans_count(int writer_fans_count) {
        this.writer_fans_count = writer_fans_count;
    }

    public void setWriter_head_pic(String writer_head_pic) {
        this.writer_head_pic = writer_head_pic;
    }

    public void setWriter_mlid(int writer_mlid) {
        this.writer_mlid = writer_mlid;
    }

    public void setWriter_nickname(String writer_nickname) {
        this.writer_nickname = writer_nickname;
    }

    public void setWriter_popularity_count(int writer_popularity_count) {
        this.writer_popularity_count = writer_popularity_count;
    }

    public void setWriter_username(String writer_username) {
        this.writer_username = writer_username;
    }

    public void setZan_count(int zan_count) {
        this.zan_count = zan_count;
    }
}
