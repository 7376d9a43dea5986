/*
 * Bundles one Device with ts, pKey, sKey and hmac strings; like Device, it has no XML annotations.
 */
package com.telvero.register.device.model;

public class Request {


    /**
     * All fields are public, so they can be set directly without going through the setters.
     */
    public String ts;
    public Device device;
    public String pKey;
    public String sKey;
    public String hmac;

    public Device getDevice() {
        return device;
    }

    public String getHmac() {
        return hmac;
    }

    public String getTs() {
        return ts;
    }

    public String getpKey() {
        return pKey;
    }

    public String getsKey() {
        return sKey;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setpKey(String pKey) {
        this.pKey = pKey;
    }

    public void setsKey(String sKey) {
        this.sKey = sKey;
    }

    @Override
    public String toString() {
        // Prints only ts and the device; pKey, sKey and hmac are left out, so they do not show up
        // when a Request is logged.
        return "ClassPojo [ts = " + ts + ", device = " + device + "]";
    }


}
