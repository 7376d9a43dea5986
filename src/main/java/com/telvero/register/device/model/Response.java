/*
 * Carries a reply as twelve public fields: a string array of next actions, one nested Device, and
 * ten strings for codes, status, description, checksums, key and path values. Like Request and
 * Device, it has no XML annotations. Its toString prints every field by name.
 */
package com.telvero.register.device.model;

import java.util.Arrays;

public class Response {

    /**
     * This is an array, not a list. The getter returns this same array object, so changes a caller
     * makes to its elements show up in this Response.
     */
    public String[] nextAction;
    public String respCode;
    public String ts;
    public String path;
    public Device device;
    public String respStatus;
    public String nextRotation;
    public String respDesc;
    /**
     * checksum and chkSum are separate fields with separate accessors; a value stored in one is
     * not copied to the other.
     */
    public String checksum;
    public String chkSum;
    public String sPKey;
    public String ci;

    public String getChecksum() {
        return checksum;
    }

    public String getChkSum() {
        return chkSum;
    }

    public String getCi() {
        return ci;
    }

    public Device getDevice() {
        return device;
    }

    public String[] getNextAction() {
        return nextAction;
    }

    public String getNextRotation() {
        return nextRotation;
    }

    public String getPath() {
        return path;
    }

    public String getRespCode() {
        return respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public String getRespStatus() {
        return respStatus;
    }

    public String getSPKey() {
        return sPKey;
    }

    public String getTs() {
        return ts;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setChkSum(String chkSum) {
        this.chkSum = chkSum;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setNextAction(String[] nextAction) {
        this.nextAction = nextAction;
    }

    public void setNextRotation(String nextRotation) {
        this.nextRotation = nextRotation;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }

    public void setRespStatus(String respStatus) {
        this.respStatus = respStatus;
    }

    public void setSPKey(String sPKey) {
        this.sPKey = sPKey;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the array's elements, or null when nextAction is null. The device
        // part comes from Device.toString, which leaves out ten of its fields. String fields are
        // wrapped in single quotes, so a null one prints as 'null'.
        return "Response{" +
                "nextAction=" + Arrays.toString(nextAction) +
                ", respCode='" + respCode + '\'' +
                ", ts='" + ts + '\'' +
                ", path='" + path + '\'' +
                ", device=" + device +
                ", respStatus='" + respStatus + '\'' +
                ", nextRotation='" + nextRotation + '\'' +
                ", respDesc='" + respDesc + '\'' +
                ", checksum='" + checksum + '\'' +
                ", chkSum='" + chkSum + '\'' +
                ", sPKey='" + sPKey + '\'' +
                ", ci='" + ci + '\'' +
                '}';
    }
}
