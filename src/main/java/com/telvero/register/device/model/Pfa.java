/*
 * Maps a Pfa element of five optional attributes; any that are absent stay null after reading. The
 * root sets no strict value, so strict defaults to true, and an attribute outside these five makes
 * the read fail.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Pfa")
public class Pfa {

    /**
     * No attribute value is parsed, so each string is kept exactly as it appears in the XML.
     */
    @Attribute(name = "lav", required = false)
    public String lav;


    @Attribute(name = "ms", required = false)
    public String ms;

    @Attribute(name = "mv", required = false)
    public String mv;

    @Attribute(name = "lmv", required = false)
    public String lmv;

    @Attribute(name = "av", required = false)
    public String av;

    public String getAv() {
        return av;
    }

    public String getLav() {
        return lav;
    }

    public String getLmv() {
        return lmv;
    }

    public String getMs() {
        return ms;
    }

    public String getMv() {
        return mv;
    }

    public void setAv(String av) {
        this.av = av;
    }

    public void setLav(String lav) {
        this.lav = lav;
    }

    public void setLmv(String lmv) {
        this.lmv = lmv;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    public void setMv(String mv) {
        this.mv = mv;
    }

    @Override
    public String toString() {
        // Lists all five attributes; null ones print as the text null.
        return "ClassPojo [lav = " + lav + ", ms = " + ms + ", mv = " + mv + ", lmv = " + lmv + ", av = " + av + "]";
    }
}
