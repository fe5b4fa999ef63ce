package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of MPAndroidChart's BarDataSet: the bars of one series, their label and colours
 * (the i-th bar takes the i-th colour, repeating).
 */
public class BarDataSet {

    private List<BarEntry> values;
    private String label;
    private int[] colors = new int[]{Color.rgb(140, 234, 255)};
    private boolean drawIcons = true;

    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values == null ? new ArrayList<BarEntry>() : values;
        this.label = label;
    }

    public void setDrawIcons(boolean enabled) {
        // Stored but never read here, while MPAndroidChart draws the entries' icons when this is
        // enabled.
        drawIcons = enabled;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public int[] getColors() {
        return colors;
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return values.size();
    }

    public BarEntry getEntryForIndex(int index) {
        return values.get(index);
    }
}
