// Stand-in for an image-loader library under short names (task order), written for this project; hands on to Universal Image Loader.
package com.e.a.b.a;

import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/** Order in which queued image loads run: b = last in first out. */
public enum j {
    b(QueueProcessingType.LIFO);

    public final QueueProcessingType type;

    j(QueueProcessingType type) {
        this.type = type;
    }
}
