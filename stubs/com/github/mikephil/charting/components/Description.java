package com.github.mikephil.charting.components;

/**
 * Replacement of MPAndroidChart's Description: the text the chart draws at its bottom right
 * while enabled.
 */
public class Description extends ComponentBase {

    private String text = "Description Label";

    public String getText() {
        return text;
    }
}
