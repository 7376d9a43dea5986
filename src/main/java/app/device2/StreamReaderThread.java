/*
 * Copies bytes from an input stream into ReceiveBuffer in a loop, appending each read of up to
 * 5120 bytes at receivedCount and then advancing the count. The thread stops at end of stream, on
 * an out-of-range count, or on any exception, including interruption during its 10 ms pause.
 */
package app.device2;

import java.io.InputStream;

public class StreamReaderThread extends Thread {
    public final InputStream mmInStream;

    public StreamReaderThread(InputStream mmInStream) {
        this.mmInStream = mmInStream;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[5120];

        while (true) {
            try {
                int bytes = this.mmInStream.read(buffer);
                if (bytes < 0) {
                    return;
                }
                int offset = ReceiveBuffer.receivedCount;
                if (offset < 0 || offset > ReceiveBuffer.receiveBuffer.length) {
                    return;
                }
                // Bytes past the array's end are dropped. Nothing in this class resets
                // receivedCount, so once the array is full every later read is discarded.
                int count = Math.min(bytes, ReceiveBuffer.receiveBuffer.length - offset);
                if (count > 0) {
                    System.arraycopy(buffer, 0, ReceiveBuffer.receiveBuffer, offset, count);
                    ReceiveBuffer.receivedCount = offset + count;
                }
                Thread.sleep(10);
            } catch (Exception e) {
                return;
            }
        }
    }
}
