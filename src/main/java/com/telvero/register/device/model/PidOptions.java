/*
 * Maps a PidOptions element with optional Demo and Opts children and an optional ver attribute;
 * strict is false, so unrecognised content is ignored on read.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PidOptions", strict = false)
public class PidOptions {

    /**
     * Embeds the same Demo type that Pid uses, under the element name given here.
     */
    @Element(name = "Demo", required = false)
    public Demo Demo;


    @Element(name = "Opts", required = false)
    public Opts Opts;

    @Attribute(name = "ver", required = false)
    public String ver;

    public Opts getOpts() {
        return Opts;
    }

    public Demo getDemo() {
        return Demo;
    }

    public String getVer() {
        return ver;
    }

    public void setOpts(Opts Opts) {
        this.Opts = Opts;
    }

    public void setDemo(Demo Demo) {
        this.Demo = Demo;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    @Override
    public String toString() {
        return "ClassPojo [Opts = " + Opts + ", Demo = " + Demo + ", ver = " + ver + "]";
    }
}
