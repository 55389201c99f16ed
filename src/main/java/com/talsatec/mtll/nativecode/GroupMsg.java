/*
 * Carries an error code and a group id as a serializable pair. The id is a long, so values beyond
 * the int range fit.
 */
package com.talsatec.mtll.nativecode;

import java.io.Serializable;

public class GroupMsg implements Serializable {
    private int errcode;
    private long group_id;

    public int getErrcode() {
        return errcode;
    }

    public long getGroup_id() {
        return group_id;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setGroup_id(long group_id) {
        this.group_id = group_id;
    }
}
