/*
 * Holds a device's identity, version, registration and key-rotation details as plain string fields
 * with bean getters and setters. Unlike the Simple-mapped classes beside it, it carries no XML
 * annotations. Request and Response each hold one Device, and Response.toString prints it through
 * this class's toString.
 */
package com.telvero.register.device.model;

public class Device {
    public String ts;
    public String hostId;
    public String hostType;
    public String make;
    public String model;
    /**
     * Both rotation times are plain strings; this class does no date parsing and does not check
     * how the two relate.
     */
    public String keyRotationTime;
    public String nextKeyRotationTime;

    /**
     * Every field is public as well as reachable through a getter and setter, so code may assign
     * fields directly and bypass the setters.
     */
    public String slNo;
    public String rdId;
    public String rdVer;
    public String actCode;
    /**
     * licKey and actCode are stored exactly as given, with no validation, and both are left out of
     * toString.
     */
    public String licKey;
    public String dpId;
    /**
     * Kept as a String rather than a boolean, so callers must compare text values; null means the
     * value was never set.
     */
    public String isRegistered;
    public String clId;
    public String clVer;
    public String dc;
    public String regDateIdmsStr;
    /**
     * Like isRegistered, this is a String, and nothing here parses or checks its contents.
     */
    public String isBlocked;

    public String getActCode() {
        return actCode;
    }

    public String getClId() {
        return clId;
    }

    public String getClVer() {
        return clVer;
    }

    public String getDc() {
        return dc;
    }

    public String getDpId() {
        return dpId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getHostType() {
        return hostType;
    }

    public String getIsBlocked() {
        return isBlocked;
    }

    public String getIsRegistered() {
        return isRegistered;
    }

    public String getKeyRotationTime() {
        return keyRotationTime;
    }

    public String getLicKey() {
        return licKey;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getNextKeyRotationTime() {
        return nextKeyRotationTime;
    }

    public String getRdId() {
        return rdId;
    }

    public String getRdVer() {
        return rdVer;
    }

    public String getRegDateIdmsStr() {
        return regDateIdmsStr;
    }

    public String getSlNo() {
        return slNo;
    }

    public String getTs() {
        return ts;
    }

    public void setActCode(String actCode) {
        this.actCode = actCode;
    }

    public void setClId(String clId) {
        this.clId = clId;
    }

    public void setClVer(String clVer) {
        this.clVer = clVer;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setHostType(String hostType) {
        this.hostType = hostType;
    }

    public void setIsBlocked(String isBlocked) {
        this.isBlocked = isBlocked;
    }

    public void setIsRegistered(String isRegistered) {
        this.isRegistered = isRegistered;
    }

    public void setKeyRotationTime(String keyRotationTime) {
        this.keyRotationTime = keyRotationTime;
    }

    public void setLicKey(String licKey) {
        this.licKey = licKey;
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNextKeyRotationTime(String nextKeyRotationTime) {
        this.nextKeyRotationTime = nextKeyRotationTime;
    }

    public void setRdId(String rdId) {
        this.rdId = rdId;
    }

    public void setRdVer(String rdVer) {
        this.rdVer = rdVer;
    }

    public void setRegDateIdmsStr(String regDateIdmsStr) {
        this.regDateIdmsStr = regDateIdmsStr;
    }

    public void setSlNo(String slNo) {
        this.slNo = slNo;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    @Override
    public String toString() {
        // Prints only nine of the nineteen fields. ts, both rotation times, actCode, licKey, dpId,
        // dc, the registration date and the two flags never appear, so logs of a Device, or of a
        // Response holding one, do not show them.
        return "ClassPojo [slNo = " + slNo + ", rdVer = " + rdVer + ", model = " + model + ", hostType = " + hostType + ", rdId = " + rdId + ", clVer = " + clVer + ", hostId = " + hostId + ", clId = " + clId + ", make = " + make + "]";
    }
}
