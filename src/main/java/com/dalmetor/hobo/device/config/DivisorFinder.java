package com.dalmetor.hobo.device.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Sampling and burst intervals must divide the logging interval exactly; this lists the choices.
 */
public final class DivisorFinder {

    private DivisorFinder() {
    }

    /**
     * The proper divisors of seconds in ascending order, the number itself excluded: 60 gives
     * 1, 2, 3, 4, 5, 6, 10, 12, 15, 20, 30, and 1 (or anything below 2) gives an empty list.
     */
    public static List<Integer> findDivisorsFor(int seconds) {
        List<Integer> divisors = new ArrayList<>();
        for (int i = 1; i <= seconds / 2; i++) {
            if (seconds % i == 0) {
                divisors.add(i);
            }
        }
        return divisors;
    }
}
