package com.github.mikephil.charting.components;

/**
 * Replacement of MPAndroidChart's YAxis: a vertical axis, labelled outside the chart, with room
 * above the highest value.
 */
public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private float spaceTop = 10f;

    // Labels are always drawn outside the chart.
    public void setPosition(YAxisLabelPosition position) {
    }

    /** Room above the highest value, in percent of the value range. */
    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    /**
     * The range always holds zero, where the bars start, and spaceTop percent above the highest
     * value.
     */
    @Override
    public void calculate(float dataMin, float dataMax) {
        float min = Math.min(0f, dataMin);
        float max = Math.max(0f, dataMax);
        if (max == min) {
            max = min + 1f;
        }
        super.calculate(min, max + (max - min) / 100f * spaceTop);
    }
}
