/*
 * Maps a PidData element whose five children, Resp, DeviceInfo, Skey, Hmac and Data, are all
 * optional, so any getter may return null. strict is false, so extra elements or attributes in the
 * input are skipped rather than failing the read.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PidData", strict = false)
public class PidData {

    /**
     * When Resp is present, its absent attributes read as the string 0 rather than null, because
     * Resp gives every field that starting value.
     */
    @Element(name = "Resp", required = false)
    public Resp Resp;

    @Element(name = "DeviceInfo", required = false)
    public DeviceInfo DeviceInfo;

    @Element(name = "Skey", required = false)
    public Skey Skey;

    @Element(name = "Hmac", required = false)
    public Hmac Hmac;

    @Element(name = "Data", required = false)
    public Data Data;

    public Data getData() {
        return Data;
    }

    public DeviceInfo getDeviceInfo() {
        return DeviceInfo;
    }

    public Hmac getHmac() {
        return Hmac;
    }

    public Resp getResp() {
        return Resp;
    }

    public Skey getSkey() {
        return Skey;
    }

    public void setData(Data Data) {
        this.Data = Data;
    }

    public void setDeviceInfo(DeviceInfo DeviceInfo) {
        this.DeviceInfo = DeviceInfo;
    }

    public void setHmac(Hmac Hmac) {
        this.Hmac = Hmac;
    }

    public void setResp(Resp Resp) {
        this.Resp = Resp;
    }

    public void setSkey(Skey Skey) {
        this.Skey = Skey;
    }

    @Override
    public String toString() {
        // Prints only Resp; DeviceInfo, Skey, Hmac and Data stay out of the text.
        return "ClassPojo [Resp = " + Resp + "]";
    }
}
