// Stand-in for the chart library (model only, no rendering): an axis with its style, title and ranges.
package com.rentavan.charts;

/**
 * T is the value type, U the tick frequency type. Equality is identity. The displayed range is the
 * requested range, else the extent of the data on this axis (padded), else the default range, else
 * null.
 */
public abstract class Axis<T extends Comparable<T>, U> {

    public enum Position { NORMAL, REVERSE }

    public enum Orientation { HORIZONTAL, VERTICAL }

    Chart chart;
    Orientation orientation;
    private AxisStyle style = new AxisStyle();
    private String title;
    private Position position = Position.NORMAL;
    private Range<T> defaultRange;
    private Range<T> requestedRange;
    private U majorTickFrequency;
    private U minorTickFrequency;
    private TickMark.ClippingMode tickMarkClippingModeHigh;
    private boolean gesturePanning;
    private boolean gestureZooming;
    private boolean panningOutOfDefaultRange;
    private boolean panningOutOfMaxRange;
    private boolean doubleTap;
    private float width;

    Axis() {
    }

    /** Whether data of this type can be placed on the axis. */
    abstract boolean isDataValid(Object data);

    /** The axis value of a data value, or null when it cannot be placed (wrong type, not finite). */
    abstract T valueOf(Object data);

    abstract Range<T> createRange(T minimum, T maximum);

    abstract T origin();

    /** Widens the data extent; no padding by default. */
    Range<T> pad(Range<T> extent) {
        return extent;
    }

    public void setStyle(AxisStyle style) {
        this.style = style;
    }

    public AxisStyle getStyle() {
        return style;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /** Set when the axis is put on a chart: HORIZONTAL as its x axis, VERTICAL as a y axis. */
    public Orientation getOrientation() {
        return orientation;
    }

    public void setMajorTickFrequency(U frequency) {
        majorTickFrequency = frequency;
    }

    public void setMinorTickFrequency(U frequency) {
        minorTickFrequency = frequency;
    }

    public void setTickMarkClippingModeHigh(TickMark.ClippingMode mode) {
        tickMarkClippingModeHigh = mode;
    }

    public void enableGesturePanning(boolean enable) {
        gesturePanning = enable;
    }

    public void enableGestureZooming(boolean enable) {
        gestureZooming = enable;
    }

    public void allowPanningOutOfDefaultRange(boolean allow) {
        panningOutOfDefaultRange = allow;
    }

    public void allowPanningOutOfMaxRange(boolean allow) {
        panningOutOfMaxRange = allow;
    }

    public void enableDoubleTap(boolean enable) {
        doubleTap = enable;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public Range<T> getDefaultRange() {
        return defaultRange;
    }

    /** @throws IllegalArgumentException for a null range or one whose minimum is not below its maximum */
    public void setDefaultRange(Range<T> range) {
        if (!isValid(range)) {
            throw new IllegalArgumentException("Invalid default range: " + range);
        }
        defaultRange = range;
    }

    public Range<T> getCurrentDisplayedRange() {
        if (requestedRange != null) {
            return requestedRange;
        }
        Range<T> extent = getDataRange();
        if (extent != null) {
            return extent;
        }
        // An axis with neither data nor a default range shows the empty range at its origin.
        return defaultRange != null ? defaultRange : createRange(origin(), origin());
    }

    /** Returns false, changing nothing, for an invalid range; else shows it and tells the chart's range listener. */
    public boolean requestCurrentDisplayedRange(T minimum, T maximum) {
        Range<T> range = (minimum == null || maximum == null) ? null : createRange(minimum, maximum);
        if (!isValid(range)) {
            return false;
        }
        requestedRange = range;
        if (chart != null) {
            chart.fireAxisRangeChange(this);
        }
        return true;
    }

    private boolean isValid(Range<T> range) {
        return range != null && valueOf(range.getMinimum()) != null && valueOf(range.getMaximum()) != null
                && range.getMinimum().compareTo(range.getMaximum()) < 0;
    }

    /** Minimum to maximum of the values of this axis' series that can be placed on it, padded; null when none. */
    private Range<T> getDataRange() {
        if (chart == null) {
            return null;
        }
        T minimum = null;
        T maximum = null;
        for (Series<?> series : chart.getSeriesForAxis(this)) {
            if (series.dataPoints == null) {
                continue;
            }
            boolean isX = series.xAxis == this;
            for (DataPoint<?, ?> point : series.dataPoints) {
                T value = valueOf(isX ? point.getX() : point.getY());
                if (value == null) {
                    continue;
                }
                if (minimum == null || value.compareTo(minimum) < 0) {
                    minimum = value;
                }
                if (maximum == null || value.compareTo(maximum) > 0) {
                    maximum = value;
                }
            }
        }
        return minimum == null ? null : pad(createRange(minimum, maximum));
    }
}
