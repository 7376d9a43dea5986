package com.mantra.mfs100;

/**
 * Stand-in for the Mantra MFS100 SDK's device information (the SDK cannot be had).
 */
public class DeviceInfo {

    final String serialNo;

    DeviceInfo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String SerialNo() {
        return serialNo;
    }
}
