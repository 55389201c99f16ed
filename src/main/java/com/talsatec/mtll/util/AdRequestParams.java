/*
 * prepare derives the ad's url and cache path from comicId and timestamp, keeping any value the
 * caller set.
 */
package com.talsatec.mtll.util;

/**
 * The ad shown with a comic: the ad server's image for the comic (and its update time), cached
 * like any other image and handed to the callback when loaded.
 */
public class AdRequestParams extends ImageRequest {

    static final String AD_IMAGE_URL = "http://api.example:9080/mtllad/comic";

    public int comicId;
    public long timestamp;

    public AdRequestParams(ActivityHelper loader) {
        super(loader);
    }

    @Override
    protected void prepare() {
        if (url == null)
            url = AD_IMAGE_URL + "?id=" + comicId + "&ts=" + timestamp;
        if (filePath == null)
            filePath = PathUtils.getCachePath("ad_comic_" + comicId + "_" + timestamp);
    }
}
