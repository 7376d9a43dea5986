/*
 * Sends data to a terminal over Bluetooth: TerminalProtocol builds frames and reads replies, and
 * BluetoothConnection transmits them. sendPayload sends a large buffer as 1024-byte blocks, checks
 * a four-byte status reply for each and resends on failure. sendCommand sends one encrypted
 * command and reads its reply, and sendWithAck sends a prebuilt packet. Failures return null and
 * leave their reason in the static IsoHeaderConstants.errorMessage and errorCode.
 */
package app.device2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.TerminalProtocol;
import app.format.IsoHeaderConstants;

public class BtFrameSender {

    public TerminalProtocol protocol;
    public BluetoothConnection link;

    public BtFrameSender(TerminalProtocol protocol, BluetoothConnection link) {
        this.protocol = protocol;
        this.link = link;
    }

    public byte[] sendPayload(byte[] data) {

        ArrayList<byte[]> arrPM = new ArrayList<>();
        // retryCount is shared by all blocks and by both failure kinds and is never reset, so one
        // payload allows three resends in total.
        int retryCount = 0, dataIGF = 1024;
        byte[] data2 = new byte[4];
        byte[] temp2;
        // Blocks are 1024 bytes with a shorter tail, so 2500 bytes give 1024, 1024 and 452. Empty
        // input gives no blocks, and the method returns the initial four-byte array.
        for(int i = 0; i<data.length;i=i+dataIGF){
            temp2 = Arrays.copyOfRange(data, i, Math.min(data.length, i+dataIGF));
            arrPM.add(temp2);
        }

        for(int k=0;k<=arrPM.size()-1;k++){
            byte[] data1 = null;
            // The last-block test comes first, so a single block gets 0xAA. The 2500-byte example
            // is sent with flags 0, 0x55 and 0xAA.
            if (k == arrPM.size()-1) {
                data1 = protocol.buildFrame((byte) 0xFE, arrPM.get(k), k, (byte) 0xAA);
            } else if (k != 0) {
                data1 = protocol.buildFrame((byte) 0xFE, arrPM.get(k), k, (byte) 0x55);
            }else
            {
                data1 = protocol.buildFrame((byte) 0xFE, arrPM.get(k), k, (byte) 0);
            }

            if (data1 == null) {
                IsoHeaderConstants.errorMessage = "writeBT buffer data is null";
                IsoHeaderConstants.errorCode = 102;
                return null;
            } else if (!link.sendPacket(data1.length, data1)) {
                IsoHeaderConstants.errorMessage = IsoHeaderConstants.linkErrorMessage;
                IsoHeaderConstants.errorCode = IsoHeaderConstants.linkErrorCode;
                // send the same block again, at most three times as for a failed reply
                if (retryCount == 3) {
                    return null;
                }
                retryCount++;
                k--;
                continue;
            }

            byte[] response = null;
            try {
                response = protocol.ReadDataFromBuffer();
            } catch (Exception exception1) {
                IsoHeaderConstants.linkErrorMessage = "Exception occured while reading response :" + exception1;
                IsoHeaderConstants.linkErrorCode = 129;
                // A read exception becomes a non-zero status reply, which the retry below takes.
                response = new byte[]{0, 0, 0, 1};
            }
            if (response == null) {
                IsoHeaderConstants.errorMessage = "data is null";
                IsoHeaderConstants.errorCode = 103;
                return null;
            } else if (ByteBuffer.wrap(response).getInt() != 0) {
                if (retryCount != 3) {
                    retryCount++;
                    k--;
                } else {
                        IsoHeaderConstants.errorMessage = "data is null";
                        IsoHeaderConstants.errorCode = 103;
                        return null;
                }
            }
            // The reply is kept even on a retry, so only the last block's reply is returned.
            data2 = response;
        }

        return data2;
    }

    /**
     * Builds one encrypted frame and sends it once, with no resend, then readData(commandN)
     * fetches the reply. The codes are 102 if no frame is built, 103 if there is no reply, and the
     * link error fields if the send fails.
     */
    public final byte[] sendCommand(byte terminalCommand, byte[] data, byte commandN) {

        data = protocol.buildAndEncryptFrame(terminalCommand, data, commandN);
        if (data == null) {
            IsoHeaderConstants.errorMessage = "writeBT buffer data is null";
            IsoHeaderConstants.errorCode = 102;
            return null;
        } else if (link.sendPacket(data.length, data)) {
            byte[] readData = protocol.readData(commandN);
            if (readData == null) {
                IsoHeaderConstants.errorMessage = "data is null";
                IsoHeaderConstants.errorCode = 103;
                return null;
            } else {
                return readData;
            }
        } else {
            IsoHeaderConstants.errorMessage = IsoHeaderConstants.linkErrorMessage;
            IsoHeaderConstants.errorCode = IsoHeaderConstants.linkErrorCode;
            return null;
        }
    }


    /**
     * Sends the packet unchanged. Only commandN 17 waits for a reply, through
     * waitForChallengeCode; for any other value a successful send returns {0}.
     */
    public final byte[] sendWithAck(byte[] data, byte commandN) {
        if (link.sendPacket(data.length, data)) {
            byte[] ackData = new byte[]{0};
            if (commandN == 17) {
                ackData = protocol.waitForChallengeCode();
            }

            if (ackData == null) {
                IsoHeaderConstants.errorMessage = "data is null";
                IsoHeaderConstants.errorCode = 103;
                return null;
            } else {
                return ackData;
            }
        } else {
            IsoHeaderConstants.errorMessage = IsoHeaderConstants.linkErrorMessage;
            IsoHeaderConstants.errorCode = IsoHeaderConstants.linkErrorCode;
            return null;
        }
    }
}
