/*
 * Serializable holder of three integers; the empty constructor leaves them all at zero.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtGlobalInfo implements Serializable {
	
	public PtGlobalInfo(){
	}

	public static final long serialVersionUID = -1575361688212792819L;
	public int functionality;
    public int flags;
    public int apiVersion;
}
