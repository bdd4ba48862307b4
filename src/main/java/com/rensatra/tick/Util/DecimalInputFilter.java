package com.rensatra.tick.Util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the existing text, not the incoming characters, so an entry is refused only after the
 * text already breaks the pattern.
 */
public class DecimalInputFilter implements InputFilter
{
    Pattern mPattern;

    public DecimalInputFilter(int maxDigitsBeforeDecimalPoint, int maxDigitsAfterDecimalPoint)
    {
        // Each limit is reduced by one because the check runs before the new character lands; e.g.
        // (5, 2) allows four digits then a point and one digit.
        mPattern = Pattern.compile("[0-9]{0," + (maxDigitsBeforeDecimalPoint - 1) + "}+((\\.[0-9]{0," + (maxDigitsAfterDecimalPoint - 1) + "})?)||(\\.)?");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        Matcher matcher = mPattern.matcher(dest);
        // An empty string drops the input; null keeps it unchanged.
        if(!matcher.matches())
            return "";
        return null;
    }

}
