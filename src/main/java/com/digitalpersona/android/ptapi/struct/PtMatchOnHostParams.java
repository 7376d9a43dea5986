/*
 * Serializable parameter record of two ints and a byte threshold, whose type limits it to
 * -128..127.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtMatchOnHostParams implements Serializable {
	public PtMatchOnHostParams() {
	}

	public static final long serialVersionUID = -6655798274480592924L;
    public int version;
    public int securitySetting;
    public byte identificationThreshold;
}
