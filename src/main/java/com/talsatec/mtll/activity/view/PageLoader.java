package com.talsatec.mtll.activity.view;

/** The page loader the blend slide screen keeps a field of; it calls nothing on it. */
public class PageLoader {
}
