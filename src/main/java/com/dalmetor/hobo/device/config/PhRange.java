/*
 * Holds a temperature span, a pH span and a reverse flag for one calibration range, and derives
 * how far pH moves per degree.
 */
package com.dalmetor.hobo.device.config;

public class PhRange {
    private final double temperatureLower;
    private final double temperatureUpper;
    private final double pHLower;
    private final double pHUpper;
    private final boolean reverse;

    public PhRange(double temperatureLower, double temperatureUpper, double pHLower, double pHUpper, boolean reverse) {
        this.temperatureLower = temperatureLower;
        this.temperatureUpper = temperatureUpper;
        this.pHLower = pHLower;
        this.pHUpper = pHUpper;
        this.reverse = reverse;
    }

    public double temperatureLower() {
        return temperatureLower;
    }

    public double temperatureUpper() {
        return temperatureUpper;
    }

    public double pHLower() {
        return pHLower;
    }

    public double pHUpper() {
        return pHUpper;
    }

    public boolean reverse() {
        return reverse;
    }

    /**
     * E.g. temperatures 0 to 50 and pH 7.0 to 7.1 give 0.1 / 50 = 0.002; equal temperature bounds
     * give Infinity or NaN.
     */
    public double pHScale() {
        return (pHUpper - pHLower) / (temperatureUpper - temperatureLower);
    }
}
