package fingerprint.iso.headers;

/**
 * Byte arrays that deliverTemplate copies into the capture record header, each in a fixed order.
 * The arrays are public, static and mutable, so a write to any element changes every record built
 * afterwards.
 */
public class IsoHeaderConstants {

    public static final byte formatIdentifier[] = {70, 73, 82, 0};
    public static final byte versionIdentifier[] = {48, 49, 48, 0};
    public static final byte headerReservedA[] = {0, 0};
    public static final byte headerReservedB[] = {0, 0};
    public static final byte headerFieldE[] = {1, 30};
    public static final byte headerFieldF[] = {1, -12};
    public static final byte headerFieldG[] = {0, 0};
    public static final byte headerFieldH[] = {1, 60};
    public static final byte headerFieldI[] = {1, 98};

}
