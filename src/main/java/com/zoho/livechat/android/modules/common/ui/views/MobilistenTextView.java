/*
 * Adds nothing to AppCompatTextView beyond two constructors; the one taking an AttributeSet lets
 * layouts inflate it from XML.
 */
package com.zoho.livechat.android.modules.common.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The SDK's text view. */
public class MobilistenTextView extends AppCompatTextView {
    public MobilistenTextView(Context context) {
        super(context);
    }

    public MobilistenTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
