/*
 * Serializable pair of an integer slot number and a byte array, with no logic.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtFingerListItem implements Serializable {

	public static final long serialVersionUID = 1466969700720790109L;
	public int slotNr;
    public byte[] fingerData;
}
