/*
 * Maps a DallaVan element that holds a list of Interface entries plus two optional attributes.
 * Because strict is false, unrecognised attributes or elements are ignored on read instead of
 * failing it.
 */
package com.telvero.register.device.model;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DallaVan", strict = false)
public class DallaVan {

    /**
     * Inline list: Interface elements sit directly under DallaVan with no wrapper.
     */
    @ElementList(inline = true, name = "Interface")
    public List<Interface> Interface;

    /**
     * Optional: when the attribute is absent on read, the field stays null.
     */
    @Attribute(name = "status", required = false)
    public String status;

    @Attribute(name = "info", required = false)
    public String info;

    public String getInfo() {
        return info;
    }

    public List<Interface> getInterface() {
        return Interface;
    }

    public String getStatus() {
        return status;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setInterface(List<Interface> Interface) {
        this.Interface = Interface;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints the Interface list through the list's own toString, which in turn uses each
        // Interface's toString.
        return "ClassPojo [Interface = " + Interface + ", status = " + status + ", info = " + info + "]";
    }
}
