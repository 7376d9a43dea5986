/*
 * Simple XML binding for a CustOpts element, collecting its Param children into a list that
 * PostAuthParser reads by position.
 */
package app.ui;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "CustOpts", strict = false)
public class CustOpts {

    /**
     * With inline set, Param elements sit directly under CustOpts with no wrapping list element.
     */
    @ElementList(inline = true)
    public List<Param> params;

    @Override
    public String toString()
    {
        return "ClassPojo [Param = "+ params +"]";
    }
}
