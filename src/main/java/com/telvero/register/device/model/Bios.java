/*
 * Maps a Bios element that carries a required dih attribute and a run of Bio entries; the root is
 * strict by default, so unknown content fails the read.
 */
package com.telvero.register.device.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "Bios")
public class Bios {

    @Attribute(name = "dih")
    public String dih;

    /**
     * inline = true reads Bio elements sitting directly under Bios, with no wrapping list element.
     */
    @ElementList(inline = true, name = "Bio")
    public List<Bio> Bio;

    public List<Bio> getBio() {
        return Bio;
    }

    public String getDih() {
        return dih;
    }

    public void setBio(List<Bio> Bio) {
        this.Bio = Bio;
    }

    public void setDih(String dih) {
        this.dih = dih;
    }

    @Override
    public String toString() {
        return "ClassPojo [dih = " + dih + ", Bio = " + Bio + "]";
    }
}
