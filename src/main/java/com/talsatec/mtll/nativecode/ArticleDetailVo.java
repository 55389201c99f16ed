/*
 * Holds one article's detail as plain fields, each with a getter and a setter. There is no logic
 * or validation between them: callers fill it through the setters and read the same values back.
 * Unlike most holders in this package, it does not implement Serializable.
 */
package com.talsatec.mtll.nativecode;

public class ArticleDetailVo {
    private String article_content; //内容
    private String article_id; //文章id
    private String article_title;  //文章标题
    /**
     * Counts are plain ints with no range check. An unset count reads 0, so a missing count and a
     * real zero look the same.
     */
    private int comment_count; //评论总数
    private String cover_image; //封面图片
    /**
     * The array is stored and returned by reference: setImages keeps the caller's array and
     * getImages hands back that same array, so element changes made on either side show in this
     * object. A null array stays null.
     */
    private String[] images; //图片列表
    /**
     * This flag is kept as an int, and nothing limits its value. An object that is never given one
     * reads 0.
     */
    private int is_zaned; //是否赞过
    private String publish_time; //发布时间
    private int top_zans; //最受欢迎点赞数
    private String writer_nickname;  //作者昵称
    private String writer_username;  //作者用户名
    private int zan_count; //点赞总数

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

    public int getIs_zaned() {
        return is_zaned;
    }

    public String getPublish_time() {
        return publish_time;
    }

    public int getTop_zans() {
        return top_zans;
    }

    public String getWriter_nickname() {
        return writer_nickname;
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

    public void setIs_zaned(int is_zaned) {
        this.is_zaned = is_zaned;
    }

    public void setPublish_time(String publish_time) {
        this.publish_time = publish_time;
    }

    public void setTop_zans(int top_zans) {
        this.top_zans = top_zans;
    }

    public void setWriter_nickname(String writer_nickname) {
        this.writer_nickname = writer_nickname;
    }

    public void setWriter_username(String writer_username) {
        this.writer_username = writer_username;
    }

    public void setZan_count(int zan_count) {
        this.zan_count = zan_count;
    }
}
