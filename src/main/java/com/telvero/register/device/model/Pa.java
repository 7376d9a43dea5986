package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Demographic address; every attribute is optional.
 */
@Root(name = "Pa", strict = false)
public class Pa {

    /**
     * A missing attribute leaves its field null, and the non-strict root skips unknown attributes
     * instead of failing the read.
     */
    @Attribute(name = "co", required = false)
    public String co;

    @Attribute(name = "house", required = false)
    public String house;

    @Attribute(name = "street", required = false)
    public String street;

    @Attribute(name = "lm", required = false)
    public String lm;

    @Attribute(name = "loc", required = false)
    public String loc;

    @Attribute(name = "vtc", required = false)
    public String vtc;

    @Attribute(name = "subdist", required = false)
    public String subdist;

    @Attribute(name = "dist", required = false)
    public String dist;

    @Attribute(name = "state", required = false)
    public String state;

    @Attribute(name = "country", required = false)
    public String country;

    @Attribute(name = "pc", required = false)
    public String pc;

    @Attribute(name = "po", required = false)
    public String po;

    /**
     * The getters return the fields as read, so each may be null; nothing is trimmed or checked.
     */
    public String getCo() {
        return co;
    }

    public String getHouse() {
        return house;
    }

    public String getStreet() {
        return street;
    }

    public String getLm() {
        return lm;
    }

    public String getLoc() {
        return loc;
    }

    public String getVtc() {
        return vtc;
    }

    public String getSubdist() {
        return subdist;
    }

    public String getDist() {
        return dist;
    }

    public String getState() {
        return state;
    }

    public String getCountry() {
        return country;
    }

    public String getPc() {
        return pc;
    }

    public String getPo() {
        return po;
    }
}
