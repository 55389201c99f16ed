/*
 * Holds the criteria for a comic search: a start bound and an end bound, each in a full timestamp
 * form and a day-only form, plus a writer's nickname and username. Values are kept as strings
 * exactly as set.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

public class ComicSearchDataVo implements Serializable {
    /**
     * Nothing parses or checks these strings, so the caller must supply each one in the pattern
     * noted beside its field. The full and day-only forms are separate fields, and nothing keeps
     * them in step.
     */
    private String beginDate; // 查询开始日期 yyyyMMddhhmmss
    private String beginDateInDay; //查询开始日期 yyyyMMdd
    private String endDate; //查询结束日期 yyyyMMddhhmmss
    private String endDateInDay; //查询结束日期 yyyyMMdd
    private String writer_nickname; //画师昵称
    private String writer_username; //画师id

    public String getBeginDate() {
        return beginDate;
    }

    public String getBeginDateInDay() {
        return beginDateInDay;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndDateInDay() {
        return endDateInDay;
    }

    public String getWriter_nickname() {
        return writer_nickname;
    }

    public String getWriter_username() {
        return writer_username;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public void setBeginDateInDay(String beginDateInDay) {
        this.beginDateInDay = beginDateInDay;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setEndDateInDay(String endDateInDay) {
        this.endDateInDay = endDateInDay;
    }

    public void setWriter_nickname(String writer_nickname) {
        this.writer_nickname = writer_nickname;
    }

    public void setWriter_username(String writer_username) {
        this.writer_username = writer_username;
    }
}
