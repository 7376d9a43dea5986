/*
 * Serializable input record of a form code, a data tag and a secret byte array.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtInputSecret implements Serializable {
	public PtInputSecret(){
	}

	public static final long serialVersionUID = -5838990989363704694L;

    public int form;
    public int dataTag;
    public byte []secret;
}
