package com.dorsarex.voipengine;

/**
 * There are no setters; a plain instance keeps id -1, name and driver "UNKNOWN", and zero for
 * counts, rate, caps and routes.
 */
public class AudioDeviceInfo {

    private int id = -1;

    private String name = "UNKNOWN";

    private int inputCount = 0;

    private int outputCount = 0;

    private int defaultSamplesPerSec = 0;

    private String driver = "UNKNOWN";

    private int caps = 0;

    private int routes = 0;

    /**
     * Returns only the name, so lists and logs show the device name.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Returns the unique identifier for the audio device instance.
     * 
     * @return <var>id</var>.
     */
    public int getId() {
        return this.id;
    }

    /**
     * Returns the name of the device.
     * 
     * @return <var>name</var>.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the number of input channels.
     * 
     * @return <var>inputCount</var>.
     */
    public int getInputCount() {
        return this.inputCount;
    }

    /**
     * Returns the number of output channels.
     * 
     * @return <var>outputCount</var>.
     */
    public int getOutputCount() {
        return this.outputCount;
    }

    /**
     * Returns the default sample rate in samples per second.
     * 
     * @return <var>defaultSamplesPerSec</var>.
     */
    public int getDefaultSamplesPerSec() {
        return this.defaultSamplesPerSec;
    }

    /**
     * Returns the name of the default driver associated with this device.
     * 
     * @return <var>driver</var>.
     */
    public String getDriver() {
        return this.driver;
    }

    /**
     * Returns the device capabilities.
     * 
     * @return <var>caps</var>.
     */
    public int getCaps() {
        return this.caps;
    }

    /**
     * Returns the device routes.
     * 
     * @return <var>routes</var>.
     */
    public int getRoutes() {
        return this.routes;
    }

}
