/*
 * Simple XML binding for the Device element of a post-auth response. It carries the value, error
 * code and description as optional attributes, so any of them may be null after parsing.
 */
package app.ui;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Device", strict = false)
public class DeviceResponse {

    @Attribute(name = "Response_value", required = false)
    public String responseValue;

    @Attribute(name = "Dev_ErrorCode", required = false)
    public String errorCode;

    @Attribute(name = "Description", required = false)
    public String description;

    @Override
    public String toString()
    {
        return "ClassPojo [Description = "+description+", Dev_ErrorCode = "+errorCode+", Response_value = "+responseValue+"]";
    }
}
