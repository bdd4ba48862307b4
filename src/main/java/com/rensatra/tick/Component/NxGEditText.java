/*
 * Provides an EditText that sets a 13sp text size in all three constructors, plus two methods that
 * swap its background between an error-border drawable and a default-border drawable.
 */
package com.rensatra.tick.Component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.rensatra.fairtrade.R;

/**
 * Edit text with a default text size.
 */
public class NxGEditText extends EditText {


    public NxGEditText(Context context) {
        super(context);
        setTextSize(13);
    }

    public NxGEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(13);
    }

    public NxGEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextSize(13);
    }

    public void showErrorBorder() {
        // Sets a left padding of 10 px and 0 on the other sides; showDefaultBorder does not reset
        // it, so this padding remains after switching back.
        setPadding(10, 0, 0, 0);
        setBackgroundDrawable(getResources().getDrawable(R.drawable.errorborder));
    }

    public void showDefaultBorder() {
        setBackgroundDrawable(getResources().getDrawable(R.drawable.defaultborder));
    }
}
