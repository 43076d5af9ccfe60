/*
 * Holds the push settings as plain mutable properties whose setters store values without checks.
 * Because it implements Serializable, a whole instance can be written out with standard Java
 * serialization and read back with the same values.
 */
package com.sytanor.zeroyeareducation;

import java.io.Serializable;

/**
 * The RTMP push settings of SettingActivity; a new one holds the defaults.
 */
public class SetUpInfo implements Serializable {
    /**
     * Width and height together give a default frame of 1280 by 720 pixels, a 16:9 landscape size.
     */
    private int width = 1280;
    private int height = 720;
    private int frameinterval = 25;
    private int bitrate = 2000;
    private int framerate = 25;
    /**
     * 44100 Hz is the standard CD-quality audio sample rate.
     */
    private int sampleRateInHz = 44100;
    private String rtmpaddress = "rtmp://host[:port]/livestream/appname";

    public int getWidth() {
        return width;
    }

    /**
     * No setter checks its range, so zero or negative values are stored exactly as given.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFrameinterval() {
        return frameinterval;
    }

    public void setFrameinterval(int frameinterval) {
        this.frameinterval = frameinterval;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }

    public int getSampleRateInHz() {
        return sampleRateInHz;
    }

    public void setSampleRateInHz(int sampleRateInHz) {
        this.sampleRateInHz = sampleRateInHz;
    }

    public String getRtmpaddress() {
        return rtmpaddress;
    }

    public void setRtmpaddress(String rtmpaddress) {
        this.rtmpaddress = rtmpaddress;
    }
}
