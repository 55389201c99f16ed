/*
 * Holds one comment: who wrote it, its text and creation time, who it replies to, and a type code.
 * It has no logic; each field is set and read through its own accessor. It does not implement
 * Serializable.
 */
package com.talsatec.mtll.nativecode;

public class CommentDetailVo {
    private String comment_head_pic; //评论者的头像地址
    private String comment_id; //评论id
    private int comment_mlid; //评论者的mlid
    private String comment_nickname; //评论者的昵称
    private String content; //内容
    private String create_time;  //创建时间
    /**
     * Reply fields stay at 0 and null when never set, and a reader cannot tell that apart from a
     * reply id that was set to zero.
     */
    private int reply_mlid; //回复人的mlid
    private String reply_nickname; //回复人昵称
    /**
     * The type code is a bare int. This class defines no constants for it, and the setter accepts
     * any value.
     */
    private int type; //评论类型

    public String getComment_head_pic() {
        return comment_head_pic;
    }

    public String getComment_id() {
        return comment_id;
    }

    public int getComment_mlid() {
        return comment_mlid;
    }

    public String getComment_nickname() {
        return comment_nickname;
    }

    public String getContent() {
        return content;
    }

    public String getCreate_time() {
        return create_time;
    }

    public int getReply_mlid() {
        return reply_mlid;
    }

    public String getReply_nickname() {
        return reply_nickname;
    }

    public int getType() {
        return type;
    }

    public void setComment_head_pic(String comment_head_pic) {
        this.comment_head_pic = comment_head_pic;
    }

    public void setComment_id(String comment_id) {
        this.comment_id = comment_id;
    }

    public void setComment_mlid(int comment_mlid) {
        this.comment_mlid = comment_mlid;
    }

    public void setComment_nickname(String comment_nickname) {
        this.comment_nickname = comment_nickname;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setReply_mlid(int reply_mlid) {
        this.reply_mlid = reply_mlid;
    }

    public void setReply_nickname(String reply_nickname) {
        this.reply_nickname = reply_nickname;
    }

    public void setType(int type) {
        this.type = type;
    }
}
