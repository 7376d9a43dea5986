/*
 * Simple XML binding for a PostAuth request, with optional txn and err attributes and an optional
 * CustOpts child. Any of these may be null after a lenient read.
 */
package app.ui;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PostAuth", strict = false)
public class PostAuth {

    @Element(name = "CustOpts", required = false)
    public CustOpts custOpts;

    @Attribute(name = "txn", required = false)
    public String txn;

    @Attribute(name = "err", required = false)
    public String error;

    @Override
    public String toString()
    {
        return "ClassPojo [CustOpts = "+custOpts+", txn = "+txn+", err = "+error+"]";
    }
}
