package com.rensatra.tick.Component;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view whose text shrinks to fit its width.
 */
public class AutoResizeTextView extends TextView {

    // The text size the view was created with, the largest the text takes
    private float maxTextSize;

    // The smallest text size in pixels
    private static final float MIN_TEXT_SIZE = 8;

    public AutoResizeTextView(Context context) {
        super(context);
        // Read once at construction, so later setTextSize calls, including the one in resizeText,
        // never raise this ceiling.
        maxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /**
     * Shrinks the text size from the original size until the text fits the view's width; a view
     * not laid out yet keeps its size.
     */
    public void resizeText() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        String text = getText().toString();
        // Trial sizes are measured on a copy of the view's paint, so the view only changes when
        // the final size is set.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down one pixel at a time. For example, text still too wide at 8 px stops at 8 and
        // overflows.
        while (size > MIN_TEXT_SIZE && paint.measureText(text) > width) {
            size--;
            paint.setTextSize(size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
