package fingerprint.iso.headers;

/**
 * Byte arrays that deliverTemplate copies into the capture record header (an ISO/IEC 19794-4
 * finger image record), each in a fixed order.
 * The arrays are public, static and mutable, so a write to any element changes every record built
 * afterwards.
 */
public class IsoHeaderConstants {

    public static final byte formatIdentifier[] = {70, 73, 82, 0};
    public static final byte versionIdentifier[] = {48, 49, 48, 0};
    public static final byte headerReservedA[] = {0, 0};
    public static final byte captureDeviceId[] = {0, 0};
    public static final byte imageAcquisitionLevel[] = {1, 30};
    public static final byte resolution[] = {1, -12};
    public static final byte headerReservedC[] = {0, 0};
    public static final byte imageWidth[] = {1, 60};
    public static final byte imageHeight[] = {1, 98};

}
