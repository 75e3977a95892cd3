/*
 * Keeps an ordered array of axes and replaces it with a newly built array on every change instead
 * of editing it in place. insertAxisFirst and addAxisLast first drop any existing occurrence of
 * the axis, so adding an axis that is already listed moves it rather than adding it twice.
 */
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing an ordered list of Axes and some simple associated utilities for working with
 * such an ordered list of Axes.
 */
class AxisList {

    private final String name;

    /**
     * Starts empty; getFirstAxis returns null for an empty array, and hasAxes returns false.
     */
    Axis<?, ?>[] axes = new Axis<?, ?>[0];

    AxisList(final String name) {
        this.name = name;
    }

    Axis<?, ?> getFirstAxis() {
        return (axes.length == 0) ? null : axes[0];
    }

    boolean hasAxes() {
        return axes.length > 0;
    }

    void insertAxisFirst(final Axis<?, ?> axis) {
        List<Axis<?, ?>> list = new ArrayList<Axis<?, ?>>();
        list.add(axis);
        copyAxesExcept(list, axis);
        axes = new Axis[0];
        axes = list.toArray(axes);
    }

    void addAxisLast(final Axis<?, ?> axis) {
        List<Axis<?, ?>> list = new ArrayList<Axis<?, ?>>();
        copyAxesExcept(list, axis);
        list.add(axis);
        axes = new Axis[0];
        axes = list.toArray(axes);
    }

    void removeAxis(final Axis<?, ?> axis) {
        List<Axis<?, ?>> list = new ArrayList<Axis<?, ?>>();
        copyAxesExcept(list, axis);
        axes = new Axis[0];
        axes = list.toArray(axes);
    }

    /**
     * Matches by reference with !=, so a different but equal axis is kept, and an axis that is not
     * in the array leaves every entry copied.
     */
    private void copyAxesExcept(final List<Axis<?, ?>> list, final Axis<?, ?> axis) {
        for (int i = 0; i < axes.length; i++) {
            if (axis != axes[i]) {
                list.add(axes[i]);
            }
        }
    }

}
