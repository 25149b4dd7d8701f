/*
 * Draws a track with a dot for each tick and one or two thumbs, and turns touches into tick
 * indices. The selection is the pair of indices left and right: mode 1 reads only left, and mode 2
 * reads both. clamp() restores the bounds and the least gap after every change to the ticks, mode
 * or interval, and after each drag step. xOf maps an index linearly onto the track and tickAt
 * rounds an x back to the nearest index.
 */
package com.zoho.livechat.android.ui.customviews.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A slider over a list of tick values: one thumb (mode 1) picks a value, two thumbs (mode 2) pick
 * a range at least rangeInterval ticks wide. Thumbs snap to the ticks.
 */
public class RangeSeekBar extends View {

    /** Hears the selected tick texts after each move. */
    public interface OnRangeChangeListener {
        void onRangeChange(ArrayList<String> values);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence[] ticks = new CharSequence[0];
    private int mode = 1;
    private int minInterval = 0;
    private int left = 0, right = 0;
    private int progressDefaultColor = 0xFFCFD8DC, progressColor = 0xFF1565C0;
    private int dotColor = 0xFF90A4AE, dotColorLight = 0x88FFFFFF, indicatorColor = 0xFF1565C0;
    private int indicatorShowMode;
    private int progressHeight;
    private Drawable thumb;
    private OnRangeChangeListener listener;
    private boolean draggingRight;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressHeight = Math.round(4 * getResources().getDisplayMetrics().density);
    }

    /** 1: single value, 2: range. */
    public void setSeekBarMode(int mode) {
        this.mode = mode;
        clamp();
        invalidate();
    }

    public void setTickMarkTextArray(CharSequence[] ticks) {
        // A new list selects its whole range, from the first tick to the last; null counts as no
        // ticks.
        this.ticks = ticks == null ? new CharSequence[0] : ticks;
        left = 0;
        right = Math.max(this.ticks.length - 1, 0);
        clamp();
        invalidate();
    }

    /** Least distance between the two thumbs, in ticks. */
    public void setRangeInterval(float interval) {
        minInterval = Math.max(0, Math.round(interval));
        clamp();
        invalidate();
    }

    public void setIndicatorShowMode(int indicatorShowMode) {
        this.indicatorShowMode = indicatorShowMode;
    }

    public void setIndicatorBackgroundColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setProgressColors(int defaultColor, int color) {
        progressDefaultColor = defaultColor;
        progressColor = color;
        invalidate();
    }

    public void setDotColor(int color) {
        dotColor = color;
        invalidate();
    }

    public void setDotColorLight(int color) {
        dotColorLight = color;
        invalidate();
    }

    public void setProgressHeight(int height) {
        progressHeight = height;
        invalidate();
    }

    public void setThumbDrawable(Drawable drawable) {
        thumb = drawable;
        invalidate();
    }

    public void setOnRangeChangeListener(OnRangeChangeListener listener) {
        this.listener = listener;
    }

    /** The selected tick texts: one in mode 1, the two ends in mode 2; empty without ticks. */
    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        if (ticks.length == 0) return values;
        if (mode == 1) {
            values.add(String.valueOf(ticks[left]));
        } else {
            values.add(String.valueOf(ticks[left]));
            values.add(String.valueOf(ticks[right]));
        }
        return values;
    }

    private void clamp() {
        int last = Math.max(ticks.length - 1, 0);
        left = Math.max(0, Math.min(left, last));
        right = Math.max(0, Math.min(right, last));
        // In range mode, a gap below minInterval is widened: right moves up, no further than the
        // last tick, and then left moves down to keep the gap. With five ticks, minInterval 2 and
        // both thumbs at 3, right becomes 4 and left becomes 2. A list shorter than the interval
        // ends up selecting every tick.
        if (mode == 2 && right - left < minInterval) {
            right = Math.min(last, left + minInterval);
            left = Math.max(0, right - minInterval);
        }
    }

    private float trackStart() {
        // The track is inset by the thumb radius at both ends so a thumb on the first or last tick
        // stays inside the padding.
        return getPaddingLeft() + thumbRadius();
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius();
    }

    private float thumbRadius() {
        return 10 * getResources().getDisplayMetrics().density;
    }

    private float xOf(int tick) {
        // With fewer than two ticks there is no span to divide, so every tick sits at the track
        // start.
        if (ticks.length < 2) return trackStart();
        // With the track running from 20 to 220 and five ticks, tick 2 sits at 20 + 200 * 2 / 4 =
        // 120.
        return trackStart() + (trackEnd() - trackStart()) * tick / (ticks.length - 1);
    }

    private int tickAt(float x) {
        if (ticks.length < 2) return 0;
        float fraction = (x - trackStart()) / (trackEnd() - trackStart());
        // Rounds to the nearest tick and clamps, so touches past either end pick the first or last
        // tick. On that same track, x = 150 gives 0.65 * 4 = 2.6, which rounds to tick 3.
        return Math.max(0, Math.min(ticks.length - 1, Math.round(fraction * (ticks.length - 1))));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || ticks.length == 0) return false;
        int tick = tickAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The right thumb is taken only in range mode and only when the touch is strictly
                // nearer to it; a tie moves the left thumb.
                draggingRight = mode == 2 && Math.abs(tick - right) < Math.abs(tick - left);
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a tap moves the nearest thumb there
            case MotionEvent.ACTION_MOVE:
                int oldLeft = left, oldRight = right;
                if (mode == 1) {
                    left = tick;
                } else if (draggingRight) {
                    // Each thumb stops minInterval ticks short of the other, and clamp then keeps
                    // it within the ticks.
                    right = Math.max(tick, left + minInterval);
                } else {
                    left = Math.min(tick, right - minInterval);
                }
                clamp();
                // The listener hears only real changes, so a move that rounds to the same tick
                // sends nothing.
                if ((oldLeft != left || oldRight != right) && listener != null) {
                    listener.onRangeChange(getValues());
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for a thumb's diameter plus the vertical padding; the width follows the
        // parent's spec.
        int height = Math.round(2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        paint.setStrokeWidth(progressHeight);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(progressDefaultColor);
        canvas.drawLine(trackStart(), cy, trackEnd(), cy, paint);
        paint.setColor(progressColor);
        // The highlight runs from the track start to the thumb in mode 1 and between the thumbs in
        // mode 2, and dots inside it get the light colour.
        float from = mode == 1 ? trackStart() : xOf(left);
        float to = mode == 1 ? xOf(left) : xOf(right);
        canvas.drawLine(from, cy, to, cy, paint);
        // Lines ignore the paint style, so FILL matters only for the dots and the fallback thumb;
        // stroke width and cap are set again on every draw.
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < ticks.length; i++) {
            float x = xOf(i);
            paint.setColor(x >= from && x <= to ? dotColorLight : dotColor);
            canvas.drawCircle(x, cy, progressHeight / 2f, paint);
        }
        drawThumb(canvas, xOf(left), cy);
        if (mode == 2) drawThumb(canvas, xOf(right), cy);
    }

    private void drawThumb(Canvas canvas, float cx, float cy) {
        int r = Math.round(thumbRadius());
        if (thumb != null) {
            thumb.setBounds(Math.round(cx) - r, Math.round(cy) - r, Math.round(cx) + r, Math.round(cy) + r);
            thumb.draw(canvas);
        } else {
            paint.setColor(indicatorColor);
            canvas.drawCircle(cx, cy, r, paint);
        }
    }
}
