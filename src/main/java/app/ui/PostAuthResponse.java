/*
 * Simple XML binding for a PostAuthResp document holding optional RD and Device elements, each
 * parsed into its own response class.
 */
package app.ui;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PostAuthResp", strict = false)
public class PostAuthResponse {

    @Element(name = "RD", required = false)
    public RdResponse rd;

    @Element(name = "Device", required = false)
    public DeviceResponse device;

    @Override
    public String toString()
    {
        return "ClassPojo [RD = "+rd+", Device = "+device+"]";
    }
}
