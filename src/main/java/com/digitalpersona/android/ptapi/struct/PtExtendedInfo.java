/*
 * Serializable record whose constructor allocates a 16-byte guid array, so a new instance never
 * has a null guid.
 */
package com.digitalpersona.android.ptapi.struct;

import java.io.Serializable;

public class PtExtendedInfo implements Serializable {
    public PtExtendedInfo() {
        guid = new byte[16];
    }

    public static final long serialVersionUID = 7904896066049295840L;

    public int version;
    public String systemName;
    public int systemId;
    public byte[] guid;
}
