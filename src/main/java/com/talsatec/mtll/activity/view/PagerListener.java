package com.talsatec.mtll.activity.view;

/** The page listener type of the blend slide screen; its implementation has no members. */
public interface PagerListener {
}
