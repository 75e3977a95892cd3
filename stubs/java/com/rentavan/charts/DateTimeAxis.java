// Stand-in for the chart library (model only, no rendering): an axis of dates.
package com.rentavan.charts;

import java.text.Format;
import java.util.Date;

public class DateTimeAxis extends Axis<Date, DateFrequency> {

    private String expectedLongestLabel;
    private Format labelFormat;

    public DateTimeAxis() {
    }

    /** Sizes the label slot; the text itself is not shown. */
    public void setExpectedLongestLabel(String label) {
        expectedLongestLabel = label;
    }

    public void setLabelFormat(Format format) {
        labelFormat = format;
    }

    @Override
    boolean isDataValid(Object data) {
        return data instanceof Date;
    }

    @Override
    Date valueOf(Object data) {
        return data instanceof Date ? (Date) data : null;
    }

    @Override
    Date origin() {
        return new Date(0);
    }

    @Override
    Range<Date> createRange(Date minimum, Date maximum) {
        return new DateRange(minimum, maximum);
    }
}
