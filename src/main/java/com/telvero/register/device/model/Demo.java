/*
 * Maps an element with three optional children and an optional lang attribute; every member may be
 * absent, so each getter can return null. The Root name given here is Bios, while Pid and
 * PidOptions embed this type under the element name Demo taken from their own Element annotations.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Bios")
public class Demo {


    @Element(name = "Pa", required = false)
    public Pa Pa;
    @Element(name = "Pfa", required = false)
    public Pfa Pfa;
    @Element(name = "Pi", required = false)
    public Pi Pi;

    @Attribute(name = "lang", required = false)
    public String lang;

    public String getLang() {
        return lang;
    }

    public Pa getPa() {
        return Pa;
    }

    public Pfa getPfa() {
        return Pfa;
    }

    public Pi getPi() {
        return Pi;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setPa(Pa Pa) {
        this.Pa = Pa;
    }

    public void setPfa(Pfa Pfa) {
        this.Pfa = Pfa;
    }

    public void setPi(Pi Pi) {
        this.Pi = Pi;
    }

    @Override
    public String toString() {
        return "ClassPojo [Pa = " + Pa + ", Pfa = " + Pfa + ", Pi = " + Pi + ", lang = " + lang + "]";
    }
}
