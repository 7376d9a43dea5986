/*
 * Serializable record of three signed 16-bit values, all zero after the empty constructor runs.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtNavigationData implements Serializable {
	public PtNavigationData(){
	}
    

	public static final long serialVersionUID = -2506356243714430034L;
	public short dx;
    public short dy;
    public short signalBits;
}
