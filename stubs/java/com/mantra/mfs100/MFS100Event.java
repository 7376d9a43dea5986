package com.mantra.mfs100;

/**
 * Stand-in for the Mantra MFS100 SDK's event interface (the SDK cannot be had): the callbacks
 * the app's driver implements.
 */
public interface MFS100Event {

    void OnHostCheckFailed(String message);

    void OnDeviceAttached(int vendorId, int productId, boolean hasPermission);

    void OnDeviceDetached();
}
