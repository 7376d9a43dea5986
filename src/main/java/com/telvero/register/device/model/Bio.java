/*
 * Maps one Bio element with three attributes and a text body, all declared required, so a Bio
 * missing any of its attributes fails to read. The root keeps Simple's default strict mode, so an
 * unexpected attribute also makes the read fail.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Bio")
public class Bio {


    @Attribute(name = "posh")
    public String posh;

    @Attribute(name = "bs")
    public String bs;

    /**
     * Holds the element's own text rather than a child element.
     */
    @Text(required = true)
    public String content;

    @Attribute(name = "type")
    public String type;

    public String getBs() {
        return bs;
    }

    public String getContent() {
        return content;
    }

    public String getPosh() {
        return posh;
    }

    public String getType() {
        return type;
    }

    public void setBs(String bs) {
        this.bs = bs;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPosh(String posh) {
        this.posh = posh;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "ClassPojo [content = " + content + ", posh = " + posh + ", type = " + type + ", bs = " + bs + "]";
    }
}
