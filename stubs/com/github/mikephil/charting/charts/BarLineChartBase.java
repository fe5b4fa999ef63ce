package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Replacement of MPAndroidChart's BarLineChartBase: a chart view holding its data, x axis, left
 * and right y axes, legend and description; the subclass draws them.
 */
public abstract class BarLineChartBase<T> extends View {

    protected T data = null;

    protected XAxis xAxis = new XAxis();
    protected YAxis axisLeft = new YAxis();
    protected YAxis axisRight = new YAxis();
    protected Legend legend = new Legend();
    protected Description description = new Description();
    protected ViewPortHandler viewPortHandler = new ViewPortHandler();

    protected boolean drawGridBackground = false;
    protected boolean drawBorders = false;

    /** Share of the data drawn from left to right while animateX runs, 1 when done. */
    protected float phaseX = 1f;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    /** Works out the axes' ranges and labels again from the data. */
    public void notifyDataSetChanged() {
        if (data != null) {
            calcMinMax();
        }
    }

    protected abstract void calcMinMax();

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public Description getDescription() {
        return description;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    // This replacement has no touch gestures (drag, zoom, highlight).
    public void setTouchEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    /** Draws the data in from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseX = (Float) animation.getAnimatedValue();
                postInvalidate();
            }
        });
        animator.start();
    }
}
