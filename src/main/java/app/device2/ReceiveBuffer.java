/*
 * Static store shared across threads: a 192512-byte array and its fill count.
 */
package app.device2;

/**
 * Static Receive buffer
 */
public class ReceiveBuffer {
    public static int receivedCount = 0;
    public static byte[] receiveBuffer = new byte[192512];
}
