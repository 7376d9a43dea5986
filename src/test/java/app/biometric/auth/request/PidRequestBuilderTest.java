package app.biometric.auth.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import app.keystore.KeyManager;
import app.ui.DallaVanConfig;
import app.ui.PidOptionsValidator;
import com.telvero.host.HostDevices;
import com.telvero.register.device.model.Bio;
import com.telvero.register.device.model.Demo;
import com.telvero.register.device.model.Pfa;
import com.telvero.register.device.model.Pid;
import com.telvero.register.device.model.PidData;
import in.gov.uidai.authserver.protobuf.Auth;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import javax.crypto.Cipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.simpleframework.xml.core.Persister;

@RunWith(RobolectricTestRunner.class)
public class PidRequestBuilderTest {

    static final String ALIAS = "A910_SN1";
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Key rotation runs asynchronously. Idling the main looper at the end lets its completion
        // run before any test reads the key. The certificate is copied first because
        // checkEnvironment fails without it.
        HostDevices.boot();
        activity = Robolectric.setupActivity(Activity.class);
        DallaVanConfig.environment = "PP";
        DallaVanConfig.dpId = "DP";
        DallaVanConfig.modelId = "MI";
        DallaVanConfig.rdVersion = "1.0.0";
        new File(DallaVanConfig.preProdCertPath).getParentFile().mkdirs();
        copy(activity.getAssets().open("uidai_auth_preprod.cer"), DallaVanConfig.preProdCertPath);
        KeyManager keyManager = new KeyManager();
        // Clearing first means every test starts from a freshly rotated key under ALIAS.
        keyManager.clear();
        keyManager.new RotateKeyTask(ALIAS).execute();
        ShadowLooper.idleMainLooper();
    }

    static void copy(InputStream in, String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        out.close();
        in.close();
    }

    /**
     * The options must validate, with code 0, before use. fCount 2 matches the two fingers put in
     * each map, and finger index 0 and 1 follow the posh order.
     */
    PidRequestBuilder builder(int fType, int format) {
        PidOptionsValidator options = new PidOptionsValidator();
        assertEquals(0, options.validatePidOptions("<PidOptions ver=\"1.0\"><Opts fCount=\"2\" fType=\"" + fType + "\" format=\""
                + format + "\" pidVer=\"2.0\" timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_THUMB\" env=\"PP\"/></PidOptions>"));
        PidRequestBuilder builder = new PidRequestBuilder(activity);
        builder.params = options;
        builder.keyAlias = ALIAS;
        builder.uid = "DC1";
        builder.idNumber = "SN1";
        builder.deviceModel = "MC";
        builder.deviceSerial = "RDS";
        builder.fmrSamples = new HashMap<>();
        builder.firSamples = new HashMap<>();
        builder.nmPoints = new HashMap<>();
        builder.qScore = new HashMap<>();
        for (int finger = 0; finger < 2; finger++) {
            byte[] sample = new byte[64];
            // Each finger's bytes differ (1s, then 2s). The FIR sample is the FMR one zero-padded
            // to 80 bytes, so the two types never share content.
            Arrays.fill(sample, (byte) (finger + 1));
            builder.fmrSamples.put(finger, sample);
            builder.firSamples.put(finger, Arrays.copyOf(sample, 80));
            builder.nmPoints.put(finger, 30 + finger);
            builder.qScore.put(finger, 70 + finger);
        }
        // The null environment check passes only because setUp placed the pre-production
        // certificate.
        assertTrue(builder.crypto.checkEnvironment(null));
        return builder;
    }

    /**
     * Decrypts with a 128-bit tag. The nonce is the last 12 characters of ts and the associated
     * data the last 16. For a 19-character ts that is characters 7–18 and 3–18. doFinal throws if
     * the tag does not match.
     */
    public static byte[] gcm(byte[] key, String ts, byte[] data) throws Exception {
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(false, new AEADParameters(new KeyParameter(key), 128,
                ts.substring(ts.length() - 12).getBytes(), ts.substring(ts.length() - 16).getBytes()));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        cipher.doFinal(out, cipher.processBytes(data, 0, data.length, out, 0));
        return out;
    }

    /**
     * Opens the PID block as the authentication server would and returns its plain Pid.
     */
    public static byte[] openPidBlock(PidData pidData) throws Exception {
        KeyStore uidai = KeyStore.getInstance("PKCS12");
        uidai.load(PidRequestBuilderTest.class.getResourceAsStream("/uidai_stand_in.p12"), "standin".toCharArray());
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) uidai.getKey("preprod", "standin".toCharArray()));
        // The session key is RSA-unwrapped with the key under alias "preprod" from the test
        // keystore.
        byte[] sessionKey = rsa.doFinal(Base64.decode(pidData.Skey.content, Base64.NO_WRAP));
        byte[] data = Base64.decode(pidData.Data.content, Base64.NO_WRAP);
        // The first 19 bytes of Data are the timestamp in plain text. Everything after them is the
        // GCM ciphertext of the Pid.
        String ts = new String(data, 0, 19);
        byte[] pid = gcm(sessionKey, ts, Arrays.copyOfRange(data, 19, data.length));
        // Hmac is the SHA-256 of the plain Pid, encrypted under the same key and timestamp. The
        // assertion ties the decrypted block to its digest.
        byte[] hmac = gcm(sessionKey, ts, Base64.decode(pidData.Hmac.content, Base64.NO_WRAP));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(pid), hmac);
        return pid;
    }

    /**
     * The signature covers the SHA-256 of the sample, then the ts, then the builder's uid "DC1",
     * in that order. It is checked against the certificate stored under ALIAS.
     */
    void assertSigned(String bs, byte[] sample, String ts) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(new KeyManager().keyStore.getCertificate(ALIAS));
        signature.update(MessageDigest.getInstance("SHA-256").digest(sample));
        signature.update(ts.getBytes());
        signature.update("DC1".getBytes());
        assertTrue(signature.verify(Base64.decode(bs, Base64.NO_WRAP)));
    }

    /**
     * The FIR and FMR+FIR branches in XML, the latter also with only FMR captured; RDActivityTest's
     * capture takes the FMR one.
     */
    @Test
    public void xmlPidBlockOpensToSignedBiosForFirAndBoth() throws Exception {
        // fType 1 gives one FIR per finger. fType 2 gives both FMRs, then both FIRs, so the posh
        // alternates LEFT_INDEX, RIGHT_THUMB within each pair.
        String[][] expectedTypes = {{"FIR", "FIR"}, {"FMR", "FMR", "FIR", "FIR"}};
        for (int fType = 1; fType <= 2; fType++) {
            PidRequestBuilder builder = builder(fType, 0);
            assertTrue(builder.buildRequest());
            PidData pidData = new Persister().read(PidData.class, builder.requestXml);
            // Format 0 yields Data type "X", meaning the Pid block is XML.
            assertEquals("X", pidData.Data.type);
            assertEquals("0", pidData.Resp.getErrCode());
            Pid pid = new Persister().read(Pid.class, new String(openPidBlock(pidData), "UTF-8"));
            String[] types = expectedTypes[fType - 1];
            assertEquals(types.length, pid.getBios().getBio().size());
            for (int i = 0; i < types.length; i++) {
                Bio bio = pid.getBios().getBio().get(i);
                assertEquals(types[i], bio.getType());
                assertEquals(i % 2 == 0 ? "LEFT_INDEX" : "RIGHT_THUMB", bio.getPosh());
                assertSigned(bio.getBs(), Base64.decode(bio.getContent(), Base64.NO_WRAP), pid.getTs());
            }
        }
        PidRequestBuilder fmrOnly = builder(2, 0);
        // With fType 2 but no FIR samples, only the two FMR bios are emitted.
        fmrOnly.firSamples.clear();
        assertTrue(fmrOnly.buildRequest());
        Pid pid = new Persister().read(Pid.class, new String(openPidBlock(new Persister().read(PidData.class, fmrOnly.requestXml)), "UTF-8"));
        assertEquals(2, pid.getBios().getBio().size());
    }

    /**
     * The FMR and FIR branches in protobuf, with the caller's Pfa; RDActivityTest's capture takes
     * the FMR+FIR one.
     */
    @Test
    public void protobufPidBlockOpensToFmrOrFirBios() throws Exception {
        // Format 1 yields Data type "P", a protobuf Pid. fType 0 gives FMR bios and fType 1 gives
        // FIR bios.
        for (int fType = 0; fType <= 1; fType++) {
            PidRequestBuilder builder = builder(fType, 1);
            Pfa pfa = new Pfa();
            pfa.setMs("E");
            // The caller's Pfa must reach the encrypted Pid unchanged.
            pfa.setAv("1 Sample Street");
            builder.params.pidOptions.setDemo(new Demo());
            builder.params.pidOptions.getDemo().setPfa(pfa);
            assertTrue(builder.buildRequest());
            PidData pidData = new Persister().read(PidData.class, builder.requestXml);
            assertEquals("P", pidData.Data.type);
            Auth.Pid pid = Auth.Pid.parseFrom(openPidBlock(pidData));
            assertEquals(2, pid.getBios().getBioCount());
            assertEquals(Auth.Position.RIGHT_THUMB, pid.getBios().getBio(1).getPosh());
            assertEquals(fType == 1 ? Auth.BioType.FIR : Auth.BioType.FMR, pid.getBios().getBio(0).getType());
            assertFalse(pid.getBios().getBio(0).getBs().isEmpty());
            assertEquals("1 Sample Street", pid.getDemo().getPfa().getAv());
        }
    }

    @Test
    public void missingCertificateFailsTheEnvironmentCheck() {
        // Without the certificate file the environment check must fail.
        new File(DallaVanConfig.preProdCertPath).delete();
        assertFalse(new CryptoHelper(activity).checkEnvironment("PP"));
    }

    @Test
    public void loadedKeyMatchesTheStoredCertificateChecksum() throws Exception {
        KeyManager keyManager = new KeyManager();
        String stored = keyManager.loadKey(ALIAS, false);
        // loadKey returns the certificate encoded as unwrapped Base64. After removeKey it returns
        // "" and the key is no longer valid.
        assertEquals(Base64.encodeToString(keyManager.keyStore.getCertificate(ALIAS).getEncoded(), Base64.NO_WRAP), stored);
        assertTrue(keyManager.isKeyValid(ALIAS));
        keyManager.removeKey(ALIAS);
        assertEquals("", keyManager.loadKey(ALIAS, false));
        assertFalse(keyManager.isKeyValid(ALIAS));
    }
}
