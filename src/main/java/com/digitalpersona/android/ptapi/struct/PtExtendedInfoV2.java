/*
 * Adds four numeric fields to PtExtendedInfo and inherits its 16-byte guid allocation and
 * serializability.
 */
package com.digitalpersona.android.ptapi.struct;

public class PtExtendedInfoV2 extends PtExtendedInfo {
    public static final long serialVersionUID = -4287227918720680733L;

    public int templateTypeFlags;
    public int fwFunctionality2;
    public int bioLibVersion;
    public short fwUpdateCount;
}
