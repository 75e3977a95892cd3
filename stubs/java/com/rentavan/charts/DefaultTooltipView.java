// Stand-in for the chart library (model only, no rendering): the text view of a tooltip.
package com.rentavan.charts;

import android.content.Context;
import android.widget.TextView;

public class DefaultTooltipView extends TextView {

    DefaultTooltipView(Context context) {
        super(context);
    }
}
