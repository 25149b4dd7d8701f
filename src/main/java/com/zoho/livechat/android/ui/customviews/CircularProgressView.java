/*
 * Draws a progress ring for a transfer. The determinate arc starts at the top and sweeps clockwise
 * by the clamped percentage. The indeterminate arc is a fixed quarter circle, and a repeating
 * animator turns its start angle once per second. That animator runs only while the view is
 * attached and indeterminate: detaching cancels it, attaching restarts it, and
 * setIndeterminate(false) stops it and returns the arc to the top.
 */
package com.zoho.livechat.android.ui.customviews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A ring showing transfer progress: a spinning arc while indeterminate, else an arc of
 * progress/100 of the circle.
 */
public class CircularProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean indeterminate;
    /**
     * Canvas angle where the arc begins: -90 is twelve o'clock, and the spinner moves it from -90
     * to 270 on each turn.
     */
    private float startAngle = -90f;
    /**
     * Null whenever no spin is running; startSpinner relies on this so it never starts a second
     * animator.
     */
    private ValueAnimator spinner;

    public CircularProgressView(Context context) {
        this(context, null);
    }

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(0xFF1565C0);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /** Progress in percent, 0..100. */
    public void setProgress(int progress) {
        // Out-of-range values are clamped, so 150 draws a full ring and -5 draws nothing.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (indeterminate) {
            startSpinner();
        } else {
            resetAnimation();
        }
        invalidate();
    }

    /** Stops the spinning arc and puts it back at the top. */
    public void resetAnimation() {
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        startAngle = -90f;
        invalidate();
    }

    private void startSpinner() {
        if (spinner != null) return;
        spinner = ValueAnimator.ofFloat(0f, 360f);
        spinner.setDuration(1000);
        spinner.setRepeatCount(ValueAnimator.INFINITE);
        spinner.setInterpolator(new LinearInterpolator());
        spinner.addUpdateListener(animation -> {
            startAngle = -90f + (float) animation.getAnimatedValue();
            invalidate();
        });
        spinner.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (indeterminate) startSpinner();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // The bounds are inset by the stroke width so the stroked ring is not cut off at the
        // view's edges.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // For example, progress 25 gives 360 * 25 / 100 = 90 degrees, a quarter ring from the top.
        float sweep = indeterminate ? 90f : 360f * progress / 100f;
        canvas.drawArc(bounds, startAngle, sweep, false, paint);
    }
}
