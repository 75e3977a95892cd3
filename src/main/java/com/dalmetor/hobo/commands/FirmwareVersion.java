/*
 * Holds two integer firmware version numbers, radio and pic, both starting at zero, read and
 * written through plain accessors.
 */
package com.dalmetor.hobo.commands;

public class FirmwareVersion {

    private int radio = 0;
    private int pic = 0;

    public int radio() {
        return this.radio;
    }

    public int pic() {
        return this.pic;
    }

    public void setRadio(int radio) {
        this.radio = radio;
    }

    public void setPic(int pic) {
        this.pic = pic;
    }

}
