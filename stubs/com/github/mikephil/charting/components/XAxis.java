package com.github.mikephil.charting.components;

/**
 * Replacement of MPAndroidChart's XAxis: the horizontal axis, labelled below the bars.
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
