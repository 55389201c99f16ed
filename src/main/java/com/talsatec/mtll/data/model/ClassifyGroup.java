package com.talsatec.mtll.data.model;

/** A ClassifyCategory as the GIF classification screens name it. */
public class ClassifyGroup extends ClassifyCategory {
}
