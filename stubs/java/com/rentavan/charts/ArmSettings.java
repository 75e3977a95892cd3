// Stand-in for the chart library (model only, no rendering): the arm settings of an OHLC point.
package com.rentavan.charts;

interface ArmSettings {

    float getArmWidth();
}
