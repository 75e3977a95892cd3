// Stand-in for the chart library (model only, no rendering): a range of dates.
package com.rentavan.charts;

import java.util.Date;

public class DateRange extends Range<Date> {

    public DateRange(Date minimum, Date maximum) {
        super(minimum, maximum);
    }
}
