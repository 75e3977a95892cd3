/*
 * Maps a graph channel number to a color resource id.
 */
package com.dalmetor.hobo.datafiles;

import com.dalmetor.hobo.R;

public class DatafileGraphColors {

    /**
     * Channels 1 to 10 each get a listed color, and 1 and 4 both get blue. Any other number,
     * including 0 and negatives, stays black. For example, channel 5 gives orange and channel 11
     * gives black.
     */
    public static int getColorResource(final int channel) {
        int colorId = R.color.datafiles_black;
        switch(channel) {
            case 1: colorId = R.color.datafiles_blue; break;
            case 2: colorId = R.color.datafiles_red; break;
            case 3: colorId = R.color.datafiles_green; break;
            case 4: colorId = R.color.datafiles_blue; break;
            case 5: colorId = R.color.datafiles_orange; break;
            case 6: colorId = R.color.datafiles_purple; break;
            case 7: colorId = R.color.datafiles_gray; break;
            case 8: colorId = R.color.datafiles_brown; break;
            case 9: colorId = R.color.datafiles_dark_gray; break;
            case 10: colorId = R.color.datafiles_light_gray; break;
        }
        return colorId;
    }
}
