package com.rensatra.tick.Util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the text as it would be with the entry in place, so an entry that breaks the pattern is
 * refused.
 */
public class DecimalInputFilter implements InputFilter
{
    Pattern mPattern;

    public DecimalInputFilter(int maxDigitsBeforeDecimalPoint, int maxDigitsAfterDecimalPoint)
    {
        // e.g. (5, 2) allows five digits then a point and two digits.
        mPattern = Pattern.compile("[0-9]{0," + maxDigitsBeforeDecimalPoint + "}+((\\.[0-9]{0," + maxDigitsAfterDecimalPoint + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length()));
        // An empty string drops the input; null keeps it unchanged.
        if(!matcher.matches())
            return "";
        return null;
    }

}
