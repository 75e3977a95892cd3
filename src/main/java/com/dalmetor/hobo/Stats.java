/*
 * Names four statistics: minimum, maximum, average and standard deviation.
 */
package com.dalmetor.hobo;

public enum Stats { MIN, MAX, AVG, STD_DEV }
