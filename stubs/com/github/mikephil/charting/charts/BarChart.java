/*
 * Lays out a content area inside the padding, shrunk for axis labels and an outside legend, then
 * draws the grid, the bars from zero to each value, the value texts, the borders, the legend and
 * the description.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.text.DecimalFormat;

/**
 * Replacement of MPAndroidChart's BarChart that does the real work: draws one bar per entry in
 * its data set's colours, the value texts, the axes' labels and grid lines and the legend.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;
    private boolean fitBars = false;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private final DecimalFormat defaultValueFormat = new DecimalFormat("0.0");

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return data;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    // This replacement highlights nothing.
    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    /** Widens the x range by half a bar on each side, so the outer bars are not cut. */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    @Override
    protected void calcMinMax() {
        if (data.getEntryCount() == 0) {
            return;
        }
        float half = fitBars ? data.getBarWidth() / 2f : 0f;
        xAxis.calculate(data.getXMin() - half, data.getXMax() + half);
        axisLeft.calculate(data.getYMin(), data.getYMax());
        axisRight.calculate(data.getYMin(), data.getYMax());
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private float px(float x) {
        return content.left + (x - xAxis.getAxisMinimum())
                / (xAxis.getAxisMaximum() - xAxis.getAxisMinimum()) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - axisLeft.getAxisMinimum())
                / (axisLeft.getAxisMaximum() - axisLeft.getAxisMinimum()) * content.height();
    }

    private float labelWidth(AxisBase axis) {
        float width = 0;
        for (float value : axis.getEntries()) {
            width = Math.max(width, textPaint.measureText(axis.getFormattedLabel(value)));
        }
        return width;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(dp(10f));

        if (data == null || data.getEntryCount() == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }

        // The content area leaves room for the axis labels and, when it is outside, the legend.
        float textHeight = textPaint.getFontSpacing();
        content.set(getPaddingLeft(), getPaddingTop() + textHeight / 2f,
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
            content.left += labelWidth(axisLeft) + dp(5f);
        }
        if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
            content.right -= labelWidth(axisRight) + dp(5f);
        }
        if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
            content.bottom -= textHeight + dp(4f);
        }
        if (legend.isEnabled() && !legend.isDrawInsideEnabled()) {
            textPaint.setTextSize(dp(legend.getTextSize()));
            content.bottom -= Math.max(textPaint.getFontSpacing(), dp(legend.getFormSize())) + dp(4f);
            textPaint.setTextSize(dp(10f));
        }
        if (content.width() <= 0 || content.height() <= 0) {
            return;
        }

        if (drawGridBackground) {
            barPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, barPaint);
        }

        // No axis line of its own is drawn for any axis, unlike MPAndroidChart, which draws the
        // line of each enabled axis by default; only the grid lines and, when enabled, the borders
        // mark the edges.
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(1f));
        linePaint.setColor(Color.GRAY);

        // Grid lines and labels of the y axes.
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (float value : axisLeft.getEntries()) {
            float y = py(value);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(axisLeft.getFormattedLabel(value), content.left - dp(5f), y + textHeight / 3f, textPaint);
            }
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        for (float value : axisRight.getEntries()) {
            float y = py(value);
            if (axisRight.isEnabled() && axisRight.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, y, content.right, y, linePaint);
            }
            if (axisRight.isEnabled() && axisRight.isDrawLabelsEnabled()) {
                canvas.drawText(axisRight.getFormattedLabel(value), content.right + dp(5f), y + textHeight / 3f, textPaint);
            }
        }

        // Grid lines and labels of the x axis.
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (float value : xAxis.getEntries()) {
            float x = px(value);
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, content.top, x, content.bottom, linePaint);
            }
            if (xAxis.isEnabled() && xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(xAxis.getFormattedLabel(value), x, content.bottom + dp(4f) + textHeight * 0.8f, textPaint);
            }
        }

        // The bars, with their shadows and value texts; animateX draws them in from the left.
        canvas.save();
        canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), content.bottom);
        textPaint.setTextSize(dp(data.getValueTextSize()));
        float valueHeight = textPaint.getFontSpacing();
        IValueFormatter valueFormatter = data.getValueFormatter();
        float halfBar = data.getBarWidth() / 2f;
        float zero = py(0f);
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            int count = (int) Math.ceil(set.getEntryCount() * phaseX);
            for (int i = 0; i < count; i++) {
                BarEntry entry = set.getEntryForIndex(i);
                float left = px(entry.getX() - halfBar);
                float right = px(entry.getX() + halfBar);
                float top = py(entry.getY());

                if (drawBarShadow) {
                    barPaint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, content.top, right, content.bottom, barPaint);
                }

                barPaint.setColor(set.getColor(i));
                canvas.drawRect(left, Math.min(top, zero), right, Math.max(top, zero), barPaint);

                // Without a formatter every value shows one decimal, for example 12 as 12.0.
                String text = valueFormatter != null
                        ? valueFormatter.getFormattedValue(entry.getY(), entry, s, viewPortHandler)
                        : defaultValueFormat.format(entry.getY());
                boolean up = entry.getY() >= 0;
                float textY;
                if (drawValueAboveBar) {
                    textY = up ? top - dp(4.5f) : top + dp(4.5f) + valueHeight * 0.8f;
                } else {
                    textY = up ? top + dp(4.5f) + valueHeight * 0.8f : top - dp(4.5f);
                }
                textPaint.setColor(Color.BLACK);
                canvas.drawText(text, (left + right) / 2f, textY, textPaint);
            }
        }
        canvas.restore();

        if (drawBorders) {
            canvas.drawRect(content, linePaint);
        }

        drawLegend(canvas);

        if (description.isEnabled()) {
            textPaint.setTextSize(dp(description.getTextSize()));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), textPaint);
        }
    }

    /**
     * One square per colour of each data set, the set's label after its last one, left to right
     * along the bottom.
     */
    private void drawLegend(Canvas canvas) {
        if (!legend.isEnabled()) {
            return;
        }
        textPaint.setTextSize(dp(legend.getTextSize()));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setColor(Color.BLACK);
        float formSize = dp(legend.getFormSize());
        float lineHeight = Math.max(textPaint.getFontSpacing(), formSize);
        float baseY = legend.isDrawInsideEnabled()
                ? content.bottom - dp(4f)
                : getHeight() - getPaddingBottom() - dp(2f);
        float centerY = baseY - lineHeight / 2f;
        float x = legend.isDrawInsideEnabled() ? content.left + dp(4f) : getPaddingLeft();

        for (BarDataSet set : data.getDataSets()) {
            int[] colors = set.getColors();
            for (int c = 0; c < colors.length; c++) {
                barPaint.setColor(colors[c]);
                canvas.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, barPaint);
                x += formSize;
                if (c < colors.length - 1) {
                    x += dp(3f);
                }
            }
            if (set.getLabel() != null) {
                x += dp(5f);
                canvas.drawText(set.getLabel(), x, centerY + textPaint.getTextSize() / 3f, textPaint);
                x += textPaint.measureText(set.getLabel());
            }
            x += dp(legend.getXEntrySpace());
        }
    }
}
