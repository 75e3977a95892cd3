/*
 * The two unit systems for values: US customary and SI.
 */
package com.dalmetor.hobo;

public enum ValueUnits {
    US, SI
}
