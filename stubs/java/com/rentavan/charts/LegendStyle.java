// Stand-in for the chart library (model only, no rendering): the legend's style.
package com.rentavan.charts;

import android.graphics.Typeface;

/**
 * Setters only store values in private fields that nothing reads, so unlike the library, where
 * they restyle the drawn legend, none of them has any effect here.
 */
public class LegendStyle {

    private int backgroundColor;
    private int borderColor;
    private int textColor;
    private float cornerRadius;
    private float borderWidth;
    private float padding;
    private float rowVerticalMargin;
    private float symbolCornerRadius;
    private float textSize;
    private Typeface typeface;
    private Legend.SymbolAlignment symbolAlignment;

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setRowVerticalMargin(float rowVerticalMargin) {
        this.rowVerticalMargin = rowVerticalMargin;
    }

    public void setSymbolCornerRadius(float symbolCornerRadius) {
        this.symbolCornerRadius = symbolCornerRadius;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setSymbolAlignment(Legend.SymbolAlignment symbolAlignment) {
        this.symbolAlignment = symbolAlignment;
    }
}
