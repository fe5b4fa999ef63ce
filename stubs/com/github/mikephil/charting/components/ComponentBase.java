package com.github.mikephil.charting.components;

/**
 * Replacement of MPAndroidChart's ComponentBase: the enabled flag and text size (in dp) shared by
 * a chart's axes, legend and description.
 */
public abstract class ComponentBase {

    protected boolean enabled = true;
    protected float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
