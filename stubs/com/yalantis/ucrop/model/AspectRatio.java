package com.yalantis.ucrop.model;

import java.io.Serializable;

/**
 * Replacement of uCrop's AspectRatio: a named crop ratio x:y; 0:0 stands for the picture's own
 * ratio.
 */
public class AspectRatio implements Serializable {

    private final String aspectRatioTitle;
    private final float aspectRatioX;
    private final float aspectRatioY;

    public AspectRatio(String aspectRatioTitle, float aspectRatioX, float aspectRatioY) {
        this.aspectRatioTitle = aspectRatioTitle;
        this.aspectRatioX = aspectRatioX;
        this.aspectRatioY = aspectRatioY;
    }

    public float getAspectRatioX() {
        return aspectRatioX;
    }

    public float getAspectRatioY() {
        return aspectRatioY;
    }
}
