/*
 * Maps a Resp element of ten optional attributes, each held as a string that starts at 0. On
 * reading, an absent attribute keeps that 0 instead of becoming null. strict is false, so unknown
 * attributes are ignored.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Resp", strict = false)
public class Resp {
    /**
     * Worked case: reading <Resp errCode="1"/> sets errCode to 1 while the other nine fields still
     * hold 0. Because none of them are null, callers cannot tell an absent attribute from one sent
     * as 0.
     */
    @Attribute(name = "iCount", required = false)
    public String iCount = "0";

    @Attribute(name = "fCount", required = false)
    public String fCount = "0";


    @Attribute(name = "nmPoints", required = false)
    public String nmPoints = "0";

    @Attribute(name = "errInfo", required = false)
    public String errInfo = "0";

    /**
     * Because the starting values are non-null, writing a fresh Resp emits all ten attributes with
     * the value 0 unless a setter assigns null.
     */
    @Attribute(name = "errCode", required = false)
    public String errCode = "0";

    @Attribute(name = "qScore", required = false)
    public String qScore = "0";

    @Attribute(name = "iType", required = false)
    public String iType = "0";

    @Attribute(name = "pCount", required = false)
    public String pCount = "0";

    @Attribute(name = "pType", required = false)
    public String pType = "0";


    @Attribute(name = "fType", required = false)
    public String fType = "0";

    public String getErrCode() {
        return errCode;
    }

    public String getErrInfo() {
        return errInfo;
    }

    /**
     * Getter names capitalise the second letter, as in getFCount for fCount, while the XML names
     * come from the annotations.
     */
    public String getFCount() {
        return fCount;
    }

    public String getFType() {
        return fType;
    }

    public String getICount() {
        return iCount;
    }

    public String getIType() {
        return iType;
    }

    public String getNmPoints() {
        return nmPoints;
    }

    public String getPCount() {
        return pCount;
    }

    public String getPType() {
        return pType;
    }

    public String getQScore() {
        return qScore;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrInfo(String errInfo) {
        this.errInfo = errInfo;
    }

    public void setFCount(String fCount) {
        this.fCount = fCount;
    }

    public void setFType(String fType) {
        this.fType = fType;
    }

    public void setICount(String iCount) {
        this.iCount = iCount;
    }

    public void setIType(String iType) {
        this.iType = iType;
    }

    public void setNmPoints(String nmPoints) {
        this.nmPoints = nmPoints;
    }

    public void setPCount(String pCount) {
        this.pCount = pCount;
    }

    public void setPType(String pType) {
        this.pType = pType;
    }

    public void setQScore(String qScore) {
        this.qScore = qScore;
    }

    @Override
    public String toString() {
        // Prints all ten attributes in the order they are declared.
        return "ClassPojo [iCount = " + iCount + ", fCount = " + fCount + ", nmPoints = " + nmPoints + ", errInfo = " + errInfo + ", errCode = " + errCode + ", qScore = " + qScore + ", iType = " + iType + ", pCount = " + pCount + ", pType = " + pType + ", fType = " + fType + "]";
    }
}
