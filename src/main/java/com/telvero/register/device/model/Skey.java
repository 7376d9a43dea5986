/*
 * Maps an Skey element whose text body is held in content and declared required, plus an optional
 * ci attribute that stays null when absent. strict is false, so other attributes are ignored on
 * read.
 */
package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Skey", strict = false)
public class Skey {

    @Text(required = true)
    public String content;

    @Attribute(name = "ci", required = false)
    public String ci;

    public String getCi() {
        return ci;
    }

    public String getContent() {
        return content;
    }

    public void setCi(String ci) {
        this.ci = ci;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "ClassPojo [content = " + content + ", ci = " + ci + "]";
    }
}
