/*
 * Maps a DeviceInfo element with six attributes, all required, and an optional Additional_Info
 * child. The root is strict by default, so reading fails if any of the six attributes is missing
 * or if an unexpected attribute or element appears. A missing Additional_Info just leaves that
 * field null.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "DeviceInfo")
public class DeviceInfo {

    @Attribute(name = "dpId")
    public String dpId;

    @Attribute(name = "rdsId")
    public String rdsId;


    @Attribute(name = "rdsVer")
    public String rdsVer;

    @Attribute(name = "dc")
    public String dc;

    @Attribute(name = "mi")
    public String mi;

    @Attribute(name = "mc")
    public String mc;

    /**
     * The Java field is lower-case additional_Info, but the XML name comes from the annotation, so
     * the element is still read and written as Additional_Info.
     */
    @Element(name = "Additional_Info", required = false)
    public Additional_Info additional_Info;

    public Additional_Info getAdditional_Info() {
        return additional_Info;
    }

    public String getDc() {
        return dc;
    }

    public String getDpId() {
        return dpId;
    }

    public String getMc() {
        return mc;
    }

    public String getMi() {
        return mi;
    }

    public String getRdsId() {
        return rdsId;
    }

    public String getRdsVer() {
        return rdsVer;
    }

    public void setAdditional_Info(Additional_Info additional_Info) {
        this.additional_Info = additional_Info;
    }

    public void setDc(String dc) {
        this.dc = dc;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public void setMc(String mc) {
        this.mc = mc;
    }

    public void setMi(String mi) {
        this.mi = mi;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    public void setRdsVer(String rdsVer) {
        this.rdsVer = rdsVer;
    }

    @Override
    public String toString() {
        // Nests Additional_Info's own toString, which prints its Param child.
        return "ClassPojo [Additional_Info = " + additional_Info + ", mc = " + mc + ", dpId = " + dpId + ", rdsId = " + rdsId + ", mi = " + mi + ", rdsVer = " + rdsVer + ", dc = " + dc + "]";
    }
}
