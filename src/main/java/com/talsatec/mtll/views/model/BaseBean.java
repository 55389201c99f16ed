/*
 * Holds the state code and text shared by server answers; subclasses add their own fields, and
 * nothing here sets them.
 */
package com.talsatec.mtll.views.model;

/**
 * The server's common answer: state 0 means done, any other state comes with text saying why not.
 */
public class BaseBean {
    private int state;
    private String text;

    public int getState() {
        return state;
    }

    public String getText() {
        return text;
    }
}
