/*
 * Adds the token and the integer score to the common state and text.
 */
package com.talsatec.mtll.views.model;

/**
 * Answer to login: on state 0 the session token and the user's score.
 */
public class LoginBean extends BaseBean {
    private String token;
    private int score;

    public String getToken() {
        return token;
    }

    public int getScore() {
        return score;
    }
}
