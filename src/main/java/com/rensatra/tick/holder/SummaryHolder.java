/*
 * Plain container of four public TextView references for name, price, change and volume, each null
 * until a caller assigns it.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

public class SummaryHolder
{
    public TextView nameText;
    public TextView priceText;
    public TextView changeText;
    public TextView volumeText;
}
