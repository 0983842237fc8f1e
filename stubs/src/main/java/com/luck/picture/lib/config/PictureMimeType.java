// Stand-in for com.luck.picture.lib.config.PictureMimeType (PictureSelector library): the kind
// of media to pick.
package com.luck.picture.lib.config;

public final class PictureMimeType {
    private static final int TYPE_IMAGE = 1;

    private PictureMimeType() {
    }

    /** Pictures only (MIME type image/*). */
    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
