/*
 * Adds one list of images to the common state and text, each with an integer id, a name and an
 * address.
 */
package com.talsatec.mtll.views.model;

import java.util.List;

/**
 * Answer to getimglist: the images of one category.
 */
public class ListItemBean extends BaseBean {
    private List<ImglistBean> imglist;

    public List<ImglistBean> getImglist() {
        return imglist;
    }

    public static class ImglistBean {
        private int imgid;
        private String name;
        private String url;

        public int getImgid() {
            return imgid;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
