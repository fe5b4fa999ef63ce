/*
 * Draws a fixed light-grey ring with two dark-grey texts sized from its diameter; unlike the
 * library's ProgressWheel, it reads no XML attributes and draws no progress arc.
 */
package com.app.progresviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Replacement of ProgressViews' ProgressWheel that does the real work: a ring with the step count
 * text large in its middle and the definition text small below it.
 */
public class ProgressWheel extends View {

    private String stepCountText = "";
    private String defText = "";

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressWheel(Context context) {
        super(context);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStepCountText(String text) {
        stepCountText = text == null ? "" : text;
        invalidate();
    }

    public void setDefText(String text) {
        defText = text == null ? "" : text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float density = getResources().getDisplayMetrics().density;
        float rimWidth = 6 * density;
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - rimWidth;
        if (diameter <= 0) {
            return;
        }
        float cx = left + width / 2f;
        float cy = top + height / 2f;
        oval.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);

        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);
        rimPaint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, rimPaint);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(diameter / 5f);
        canvas.drawText(stepCountText, cx, cy, textPaint);
        textPaint.setTextSize(diameter / 9f);
        canvas.drawText(defText, cx, cy + diameter / 6f, textPaint);
    }
}
