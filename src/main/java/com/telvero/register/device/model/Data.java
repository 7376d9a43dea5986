package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The encrypted PID block and its type (X or P).
 */
@Root(name = "Data")
public class Data {

    /**
     * The element text is the block. With required = false, an empty Data element reads as null
     * content.
     */
    @Text(required = false)
    public String content;

    /**
     * Written as an attribute of the same Data element.
     */
    @Attribute(name = "type", required = false)
    public String type;

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(String type) {
        this.type = type;
    }
}
