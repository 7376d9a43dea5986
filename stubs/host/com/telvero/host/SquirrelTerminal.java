package com.telvero.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.innovatrics.iengine.ansiiso.AnsiIso;
import com.telvero.shadows.ShadowRdsHashInterface;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import javax.crypto.Cipher;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import standin.SimulatedFinger;

/**
 * Stand-in for the Squirrel Bluetooth terminal (a fingerprint reader and printer that cannot be
 * had): bonded on Robolectric's Bluetooth adapter under a name with "SQRL", it reads the frames
 * TerminalProtocol writes on the RFCOMM socket (STX, the frame AES-encrypted with the key made
 * from the terminal's MAC, ETX), answers capture, battery, firmware, device info, challenge and
 * printer mode in the reply format TerminalProtocol parses, and prints the raw job that follows
 * printer mode up to its end mark.
 */
public class SquirrelTerminal extends Thread {

    public static final String FIRMWARE = "FW_VER 1.8.0";
    static final byte[] END_OF_JOB = {0x10, 0x06};

    final String mac;
    final String serial;
    final BluetoothDevice device;
    BluetoothSocket socket;
    InputStream fromApp;
    OutputStream toApp;
    int battery = 100;
    boolean printing;
    final ByteArrayOutputStream job = new ByteArrayOutputStream();
    public volatile byte[] printed;
    public volatile byte[] challenge;
    public volatile int silentCommand = -1; // a command left unanswered, as by a terminal gone quiet

    SquirrelTerminal(String mac, String serial, BluetoothDevice device) throws Exception {
        this.mac = mac;
        this.serial = serial;
        this.device = device;
        listen();
        setDaemon(true);
    }

    /**
     * Offers a fresh RFCOMM socket for the app's next connection.
     */
    void listen() throws Exception {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
    }

    /**
     * Bonds a terminal with this MAC and serial and switches Bluetooth on; the terminal answers on
     * the socket the app will open.
     */
    public static SquirrelTerminal bond(String mac, String serial) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName("SQRL-" + serial);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        SquirrelTerminal terminal = new SquirrelTerminal(mac, serial, device);
        terminal.start();
        return terminal;
    }

    @Override
    public void run() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        boolean connected = false;
        try {
            while (true) {
                if (connected && !socket.isConnected()) { // the app closed the link
                    connected = false;
                    pending.reset();
                    listen();
                }
                connected |= socket.isConnected();
                if (fromApp.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                int n = fromApp.read(buffer);
                pending.write(buffer, 0, n);
                byte[] bytes = pending.toByteArray();
                if (printing) {
                    job.write(buffer, 0, n);
                    byte[] all = job.toByteArray();
                    if (all.length >= 2 && all[all.length - 2] == END_OF_JOB[0] && all[all.length - 1] == END_OF_JOB[1]) {
                        printed = Arrays.copyOf(all, all.length - 2);
                        printing = false;
                        job.reset();
                        reply(0, new byte[]{1});
                    }
                    pending.reset();
                    continue;
                }
                byte[] frame = frame(bytes);
                if (frame != null) {
                    pending.reset();
                    answer(frame[5], frame[6], Arrays.copyOfRange(frame, 9, 9 + ((frame[7] & 0xff) << 8 | (frame[8] & 0xff))));
                }
            }
        } catch (Exception e) {
            // the link was closed
        }
    }

    /**
     * The decrypted frame (reserved, length, command, data frame byte, data length, data, CRC),
     * or null while it is not whole yet.
     */
    byte[] frame(byte[] bytes) {
        if (bytes.length < 18 || bytes[0] != 0x02 || bytes[bytes.length - 1] != 0x03 || (bytes.length - 2) % 16 != 0) {
            return null;
        }
        try {
            return ShadowRdsHashInterface.aes(Cipher.DECRYPT_MODE, ShadowRdsHashInterface.frameKey(key()),
                    Arrays.copyOfRange(bytes, 1, bytes.length - 1));
        } catch (Exception e) {
            return null;
        }
    }

    byte[] key() {
        return mac.replace(":", "").getBytes(StandardCharsets.UTF_8);
    }

    void answer(byte command, byte dataFrame, byte[] data) throws Exception {
        if (command == silentCommand) {
            return;
        }
        battery = Math.max(0, battery - 1);
        if (command == 4 && dataFrame == 2) {
            reply(0, new SimulatedFinger(256, 360).image);
        } else if (command == 7 && dataFrame == 3) {
            reply(0, ByteBuffer.allocate(4).putInt(battery).array());
        } else if (command == 2 && dataFrame == 4) {
            reply(0, FIRMWARE.getBytes(StandardCharsets.US_ASCII));
        } else if (command == 3 && dataFrame == 1) {
            reply(0, ("a|" + serial + "|SQRL|" + FIRMWARE).getBytes(StandardCharsets.US_ASCII));
        } else if (command == 8 && dataFrame == 6) {
            challenge = data;
            reply(0, AnsiIso.answer(data));
        } else if (command == 17 && dataFrame == 16) {
            printing = true;
            reply(0, new byte[4]);
        } else if (command == (byte) 0xFE) {
            reply(0, new byte[4]);
        } else {
            reply(1, ByteBuffer.allocate(4).putInt(146).array());
        }
    }

    /**
     * Status, data length, data and CRC-16 (polynomial 0x1021) of status, length and data, then
     * ETX, encrypted and framed.
     */
    void reply(int status, byte[] data) throws Exception {
        ByteBuffer plain = ByteBuffer.allocate(data.length + 8);
        plain.put((byte) status).putInt(data.length).put(data);
        int crc = crc16(Arrays.copyOf(plain.array(), data.length + 5));
        plain.put((byte) (crc >> 8)).put((byte) crc).put((byte) 0x03);
        byte[] encrypted = ShadowRdsHashInterface.aes(Cipher.ENCRYPT_MODE, ShadowRdsHashInterface.frameKey(key()), plain.array());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(encrypted);
        out.write(0x03);
        toApp.write(out.toByteArray());
        toApp.flush();
    }

    static int crc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            for (int bit = 7; bit >= 0; bit--) {
                boolean in = ((b >> bit) & 1) == 1;
                boolean top = ((crc >> 15) & 1) == 1;
                crc = (crc << 1) & 0xFFFF;
                if (in ^ top) {
                    crc ^= 0x1021;
                }
            }
        }
        return crc;
    }
}
