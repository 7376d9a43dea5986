/*
 * Serializable image record of width, height and a byte array, which stays null until assigned.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtGuiSampleImage implements Serializable {
	public PtGuiSampleImage(){
	}

	public static final long serialVersionUID = 6014754157761356093L;
	public int width;
    public int height;
    public byte[] imageData;
}
