// Stand-in for the chart library (model only, no rendering): a spacing of date ticks, as a count of one unit.
package com.rentavan.charts;

public class DateFrequency {

    public enum Denomination { SECONDS, MINUTES, HOURS, DAYS }

    private final int amount;
    private final Denomination denomination;

    public DateFrequency(int amount, Denomination denomination) {
        this.amount = amount;
        this.denomination = denomination;
    }
}
