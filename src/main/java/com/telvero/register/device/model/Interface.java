package com.telvero.register.device.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One interface of the RD service: its id and the intent action that serves it.
 */
@Root(name = "Interface", strict = false)
public class Interface {

    /**
     * strict = false lets reading skip attributes other than id and path.
     */
    @Attribute(name = "id", required = false)
    public String id;

    @Attribute(name = "path", required = false)
    public String path;
}
