package com.github.mikephil.charting.data;

/**
 * Replacement of MPAndroidChart's BarEntry: one bar, at x, of height y.
 */
public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
