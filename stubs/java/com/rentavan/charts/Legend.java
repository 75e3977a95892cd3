// Stand-in for the chart library (model only, no rendering): the chart's legend view (draws nothing).
package com.rentavan.charts;

import android.content.Context;
import android.view.View;

public class Legend extends View {

    public enum Placement { INSIDE_PLOT_AREA }

    public enum SymbolAlignment { RIGHT }

    private Placement placement;
    private LegendStyle style = new LegendStyle();

    Legend(Context context) {
        super(context);
    }

    public void setPlacement(Placement placement) {
        this.placement = placement;
    }

    public void setStyle(LegendStyle style) {
        this.style = style;
    }

    public LegendStyle getStyle() {
        return style;
    }
}
