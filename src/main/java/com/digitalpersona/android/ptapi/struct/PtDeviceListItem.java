/*
 * Plain serializable record of three public strings with no logic; the fixed serialVersionUID
 * keeps its serialized form stable.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtDeviceListItem implements Serializable {

	public static final long serialVersionUID = -2535239756036306360L;
	public String dsnSubString;
    public String displayInfo;
	public String otherInfo;
}
