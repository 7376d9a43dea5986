/*
 * Maps an optional Param child element under Additional_Info; strict is false, so any other child
 * elements or attributes in the input are skipped when reading.
 */
package com.telvero.register.device.model;

import app.ui.Param;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Additional_Info", strict = false)
public class Additional_Info {

    @Element(name = "Param", required = false)
    public Param Param;

    public Param getParam() {
        return Param;
    }

    public void setParam(Param Param) {
        this.Param = Param;
    }

    @Override
    public String toString() {
        return "ClassPojo [Param = " + Param + "]";
    }
}
