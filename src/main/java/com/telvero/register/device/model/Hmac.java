package com.telvero.register.device.model;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The encrypted HMAC of the PID block.
 */
@Root(name = "Hmac")
public class Hmac {

    /**
     * Element text; when it is absent, content stays null after reading.
     */
    @Text(required = false)
    public String content;

    public void setContent(String content) {
        this.content = content;
    }
}
