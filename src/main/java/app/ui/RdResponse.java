/*
 * Simple XML binding for the RD element of a post-auth response. It carries the status, error code
 * and description as optional attributes.
 */
package app.ui;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "RD", strict = false)
public class RdResponse {

    @Attribute(name = "RD_Status", required = false)
    public String status;

    @Attribute(name = "RD_ErrorCode", required = false)
    public String errorCode;

    @Attribute(name = "Description", required = false)
    public String description;

    @Override
    public String toString()
    {
        return "ClassPojo [RD_Status = "+status+", Description = "+description+", RD_ErrorCode = "+errorCode+"]";
    }
}
