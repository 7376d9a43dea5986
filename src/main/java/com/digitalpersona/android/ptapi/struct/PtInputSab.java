/*
 * Serializable input record of a form code, slot number and byte array, starting zero or null.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtInputSab implements Serializable {
	public PtInputSab(){
	}
    

	public static final long serialVersionUID = 5970242274491841665L;
	public int form;
    public int slotNr;
    public byte wrappedSab[];
}
