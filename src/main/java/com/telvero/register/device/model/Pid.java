/*
 * Maps a Pid element with two required attributes, ts and ver, an optional wadh attribute and
 * three optional children, Demo, Pv and Bios. Reading fails if ts or ver is missing, and the
 * default strict root also rejects unknown children or attributes.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Pid")
public class Pid {


    /**
     * Demo's own Root name does not apply here; this annotation sets the element name to Demo.
     */
    @Element(name = "Demo", required = false)
    public Demo Demo;

    @Element(name = "Pv", required = false)
    public Pv Pv;

    @Attribute(name = "ts")
    public String ts;

    @Attribute(name = "ver")
    public String ver;

    @Attribute(name = "wadh", required = false)
    public String wadh;

    @Element(name = "Bios", required = false)
    public Bios Bios;


    public Bios getBios() {
        return Bios;
    }

    public Demo getDemo() {
        return Demo;
    }

    public Pv getPv() {
        return Pv;
    }

    public String getTs() {
        return ts;
    }

    public String getVer() {
        return ver;
    }

    public String getWadh() {
        return wadh;
    }

    public void setBios(Bios Bios) {
        this.Bios = Bios;
    }

    public void setDemo(Demo Demo) {
        this.Demo = Demo;
    }

    public void setPv(Pv Pv) {
        this.Pv = Pv;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public void setWadh(String wadh) {
        this.wadh = wadh;
    }

    @Override
    public String toString() {
        // Omits Demo and Pv, so neither appears when a Pid is logged.
        return "ClassPojo [ts = " + ts + ", Bios = " + Bios + ", wadh = " + wadh + ", ver = " + ver + "]";
    }
}
