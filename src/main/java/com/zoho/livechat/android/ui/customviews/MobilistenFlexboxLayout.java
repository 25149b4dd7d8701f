/*
 * Caps the width that FlowLayout measures with, so rows wrap at maxWidth even when the parent
 * offers more or sets no limit.
 */
package com.zoho.livechat.android.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;

/** A wrapping row of children ({@link FlowLayout}) that is never wider than its max width. */
public class MobilistenFlexboxLayout extends FlowLayout {

    private int maxWidth = Integer.MAX_VALUE;

    public MobilistenFlexboxLayout(Context context) {
        super(context);
    }

    public MobilistenFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // Integer.MAX_VALUE means no cap, and the spec passes through unchanged.
        if (maxWidth == Integer.MAX_VALUE) {
            // no cap set
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            // An unspecified width becomes at most maxWidth, so the rows wrap there.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
        } else if (size > maxWidth) {
            // A larger offered size shrinks to maxWidth in the same mode: EXACTLY 500 with a cap
            // of 300 becomes EXACTLY 300.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
