package com.talsatec.mtll.model;

/** A template of the picture-chat result lists; the detail screens read it as an ImageItem. */
public class ItemModel extends ImageItem {
}
