package app.ui;

/**
 * The permissions the package requests, read from its manifest by RDActivity and UsbReceiver;
 * every one of them must be granted before the service runs.
 */
public class PermissionHelper {

    /**
     * Null until it is filled. requestStoragePermission iterates over it, so it must be set first.
     */
    public static String[] requestedPermissions;
}
