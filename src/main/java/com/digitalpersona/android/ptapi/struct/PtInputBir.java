/*
 * Serializable input record pairing a form byte and slot number with a PtBir reference.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtInputBir implements Serializable {
	public PtInputBir(){
	}
    

	public static final long serialVersionUID = 3526523963012470425L;
	public byte form;
    public int slotNr;
    public PtBir bir;
}
