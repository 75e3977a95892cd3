// Stand-in for the chart library (model only, no rendering): a range of axis values.
package com.rentavan.charts;

/** Equal to a range of the same class with equal minimum and maximum. */
public abstract class Range<T extends Comparable<T>> {

    private final T minimum;
    private final T maximum;

    Range(T minimum, T maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public T getMinimum() {
        return minimum;
    }

    public T getMaximum() {
        return maximum;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Range<?> that = (Range<?>) o;
        return (minimum == null ? that.minimum == null : minimum.equals(that.minimum))
                && (maximum == null ? that.maximum == null : maximum.equals(that.maximum));
    }

    @Override
    public int hashCode() {
        return 31 * (minimum == null ? 0 : minimum.hashCode()) + (maximum == null ? 0 : maximum.hashCode());
    }

    @Override
    public String toString() {
        return "[" + minimum + ", " + maximum + "]";
    }
}
