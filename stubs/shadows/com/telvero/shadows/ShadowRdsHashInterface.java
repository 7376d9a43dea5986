package com.telvero.shadows;

import android.util.Base64;
import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriter;
import com.github.jaiimageio.jpeg2000.impl.J2KImageWriterSpi;
import com.telvero.rdserivejni.RdsHashInterface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.IIOImage;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native libraries rdhash, rdshash, BTSecurity and JPEG2000 behind
 * RdsHashInterface (a Robolectric shadow of its native methods). The DRT hash is the Base64
 * SHA-256 of the body; a sign makes a fresh session key, kept encrypted under the stand-in
 * library's own key, and an HMAC-SHA256 of the data under the session key; Bluetooth frames are
 * AES encrypted with a key made from the key bytes; images are encoded with jai-imageio's
 * JPEG 2000 writer.
 */
@Implements(RdsHashInterface.class)
public class ShadowRdsHashInterface {

    private String encSkey;
    private String encHmac;

    public static String drtHash(byte[] body) throws Exception {
        return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(body), Base64.NO_WRAP);
    }

    @Implementation
    protected String DRTHashGen(byte[] body, int encodeMode) throws Exception {
        return drtHash(body);
    }

    /**
     * 1 when the hash is the DRT hash of the body (the third argument), 0 otherwise.
     */
    @Implementation
    protected int DRTHashVerify(byte[] hash, byte[] requestHash, byte[] body, int decodeMode) throws Exception {
        return drtHash(body).equals(new String(hash)) ? 1 : 0;
    }

    @Implementation
    protected int NativeRdsHashSign(byte[] data, int encodeMode) throws Exception {
        byte[] sessionKey = new byte[32];
        new SecureRandom().nextBytes(sessionKey);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sessionKey, "HmacSHA256"));
        encHmac = Base64.encodeToString(mac.doFinal(data), Base64.NO_WRAP);
        encSkey = Base64.encodeToString(aes(Cipher.ENCRYPT_MODE, ShadowSecHashInterface.LIBRARY_KEY, sessionKey), Base64.NO_WRAP);
        return 0;
    }

    @Implementation
    protected String getEncSkeyData() {
        return encSkey;
    }

    @Implementation
    protected String getEncHmacBuffer() {
        return encHmac;
    }

    @Implementation
    protected byte[] FrameBTRequest(byte[] data, byte[] keyBytes) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, frameKey(keyBytes), data);
    }

    @Implementation
    protected byte[] ParseBTResponse(byte[] frame, byte[] keyBytes) throws Exception {
        return aes(Cipher.DECRYPT_MODE, frameKey(keyBytes), frame);
    }

    /**
     * Encodes the buffer's first bufferLen bytes as an 8-bit grey image into a JPEG 2000
     * codestream; the callers pass its geometry rows first: height, then width.
     */
    @Implementation
    protected byte[] ConvertToJPEG2000(byte[] raw, int bufferLen, int height, int width) throws Exception {
        int rows = Math.min(height, bufferLen / width);
        BufferedImage image = new BufferedImage(width, rows, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, width, rows, raw);
        J2KImageWriter writer = new J2KImageWriter(new J2KImageWriterSpi());
        J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
        param.setWriteCodeStreamOnly(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream stream = new MemoryCacheImageOutputStream(out);
        writer.setOutput(stream);
        writer.write(null, new IIOImage(image, null, null), param);
        stream.close();
        return out.toByteArray();
    }

    public static byte[] frameKey(byte[] keyBytes) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(keyBytes), 16);
    }

    public static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }
}
