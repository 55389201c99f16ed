package com.talsatec.mtll.activity.view;

/** The content helper the search and word screens keep a field of; none of them calls it. */
public class ContentHolder {
}
