package com.github.mikephil.charting.data;

/**
 * Replacement of MPAndroidChart's Entry: one x/y point of a chart.
 */
public class Entry {

    private float x;
    private float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
