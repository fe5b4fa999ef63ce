package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Replacement of MPAndroidChart's AxisBase: an axis's range and the values where it draws its
 * labels and grid lines, each label made by the value formatter.
 */
public abstract class AxisBase extends ComponentBase {

    private IAxisValueFormatter valueFormatter = null;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private int labelCount = 6;
    private boolean forceLabels = false;
    private float granularity = 1f;
    private boolean granularityEnabled = false;

    protected float axisMinimum = 0f;
    protected float axisMaximum = 0f;
    private float[] entries = new float[0];
    private DecimalFormat defaultFormat = new DecimalFormat("0");

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /**
     * With force the labels are exactly count, evenly from the minimum to the maximum; without,
     * about count labels at a round interval.
     */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
        forceLabels = force;
    }

    /** The smallest interval between two labels. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
        granularityEnabled = true;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** The values where labels go, worked out by the last calculate(). */
    public float[] getEntries() {
        return entries;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        return defaultFormat.format(value);
    }

    /**
     * Sets the range of the axis and the label values within it.
     */
    public void calculate(float min, float max) {
        axisMinimum = min;
        axisMaximum = max;

        float range = max - min;
        if (range <= 0 || Float.isInfinite(range) || Float.isNaN(range)) {
            entries = new float[0];
            return;
        }

        if (forceLabels) {
            entries = new float[labelCount];
            float step = range / (labelCount - 1);
            for (int i = 0; i < labelCount; i++) {
                entries[i] = min + step * i;
            }
            setDefaultDigits(step);
            return;
        }

        // A round interval: one significant digit, stepped up to ten when it would start above 5.
        double interval = range / labelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        interval = Math.round(interval / magnitude) * magnitude;
        if (granularityEnabled && interval < granularity) {
            interval = granularity;
        }
        magnitude = Math.pow(10, Math.floor(Math.log10(interval)));
        if (interval / magnitude > 5) {
            interval = 10 * magnitude;
        }

        double first = Math.ceil(min / interval) * interval;
        double last = Math.floor(max / interval) * interval;
        int count = (int) Math.round((last - first) / interval) + 1;
        if (count < 0) {
            count = 0;
        }
        entries = new float[count];
        for (int i = 0; i < count; i++) {
            float value = (float) (first + i * interval);
            // No "-0" label.
            entries[i] = value == 0f ? 0f : value;
        }
        setDefaultDigits(interval);
    }

    private void setDefaultDigits(double interval) {
        int digits = interval >= 1 ? 0 : (int) Math.ceil(-Math.log10(interval));
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('0');
            }
        }
        defaultFormat = new DecimalFormat(pattern.toString());
    }
}
