/*
 * Builds a signed and encrypted biometric capture response. Captured fingerprint or iris samples,
 * an optional OTP and optional demographic data go into a PID block, serialized as XML (format
 * "X") or as protobuf (format "P"). That block is encrypted under a fresh AES-256 session key. The
 * result is wrapped with the RSA-encrypted session key, an encrypted SHA-256 digest, device
 * details and capture counts into one XML string kept in requestXml. buildRequest sets timestamp
 * before anything else. encryptGcm, signBiometric and both PID builders read timestamp, and
 * signBiometric and buildDeviceCode also read uid, so those fields must be set before the builders
 * run.
 */
package app.biometric.auth.request;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.ui.PidOptionsValidator;
import app.ui.DallaVanConfig;
import app.ui.DallaVanHelper;
import app.ui.RdUtils;

import com.google.firebase.crash.FirebaseCrash;
import com.google.protobuf.ByteString;
import com.telvero.register.device.model.Bio;
import com.telvero.register.device.model.Bios;
import com.telvero.register.device.model.Data;
import com.telvero.register.device.model.Demo;
import com.telvero.register.device.model.DeviceInfo;
import com.telvero.register.device.model.Hmac;
import com.telvero.register.device.model.Pa;
import com.telvero.register.device.model.Pfa;
import com.telvero.register.device.model.Pi;
import com.telvero.register.device.model.Pid;
import com.telvero.register.device.model.PidData;
import com.telvero.register.device.model.Pv;
import com.telvero.register.device.model.Resp;
import com.telvero.register.device.model.Skey;

import in.gov.uidai.authserver.protobuf.Auth;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.simpleframework.xml.core.Persister;

public class PidRequestBuilder {
    /**
     * Capture options read throughout: output format, version, wadh, otp, finger and iris counts,
     * bio type label, position list, and the nested options whose Demo and count fields are copied
     * into the output.
     */
    public PidOptionsValidator params;
    public PidOptionsValidator session;
    /**
     * Quality values keyed by an Integer; getQScore joins just the values, in map iteration order,
     * into the Resp qScore attribute.
     */
    public HashMap<Integer,Integer> qScore;
    /**
     * Per-sample values keyed by an Integer; getNmPoints joins the values, in map iteration order,
     * into the Resp nmPoints attribute.
     */
    public HashMap<Integer, Integer> nmPoints;
    /**
     * Raw samples keyed by an Integer. The builders walk each map in HashMap key order and pair
     * the i-th visited entry with positions.get(i), so positions needs at least as many entries as
     * the map being walked. Iris samples are read from fmrSamples, not from a separate map.
     */
    public HashMap<Integer, byte[]> firSamples, fmrSamples;
    /**
     * Supplies sha256, sign, the RSA publicKey and the certificate id used while building the
     * request.
     */
    public CryptoHelper crypto;
    /**
     * timestamp is rewritten on every buildRequest call and feeds the GCM nonce and AAD, each
     * per-sample signature and the prefix of the encrypted Data. requestXml holds the single-line
     * output of the last successful build.
     */
    public String timestamp, uid, requestXml, idNumber, deviceSerial, deviceModel, keyAlias;
    /**
     * Overwritten from params by buildPidXml and buildPidProto on every call: bioType from fpType,
     * bioCount from fCount, irisType from iCount.
     */
    public int bioType = 0, bioCount = 0, irisType = 0;
    /**
     * Replaced by params.listPosh at the start of buildRequest; entry i labels the i-th sample
     * visited in a sample map.
     */
    public ArrayList<String> positions = new ArrayList<>();

    /**
     * Only crypto is set here; every other input field must be assigned by the caller before
     * buildRequest.
     */
    public PidRequestBuilder(Activity activity) {
        crypto = new CryptoHelper(activity);
    }

    /**
     * Runs the full pipeline: timestamp, PID block, AES-GCM encryption, encrypted digest,
     * RSA-wrapped key, then the outer XML. Returns true only if every step completes. Any
     * exception, including a null params or a missing field, is logged and turns into false, and
     * requestXml then keeps whatever an earlier successful call left there.
     */
    public boolean buildRequest() {
        try {

            // A new 256-bit key per call, so the Skey and ciphertext differ on every build even
            // for identical samples.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey key = keyGen.generateKey();
            String encVal;

            if (session == null)
                session = new PidOptionsValidator();

            Date now = new Date();
            // The pattern always yields 19 characters for a four-digit year. encryptGcm relies on
            // at least 16: 19 - 16 = 3, so the AAD starts at index 3, and 19 - 12 = 7, so the
            // nonce starts at index 7.
            timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(now);

            String pid = "";
            positions = params.listPosh;

            byte[] pidData = null;
            // Any format other than "X" or "P" leaves pid empty; an empty byte array is then
            // encrypted, giving a Data value of the timestamp plus a 16-byte tag only.
            if (params.format.equals("X")) {
                pid = buildPidXml();
            } else if (params.format.equals("P")) {
                pid = buildPidProto();
                // buildPidProto returns Base64 text, so it is decoded back to the raw protobuf
                // bytes; those bytes, not their Base64 form, are encrypted and digested.
                pidData = Base64.decode(pid, Base64.NO_WRAP);
            }

            byte[] sessionKeyBytes = key.getEncoded();
            // The XML path reaches here with pidData still null and encrypts the UTF-8 bytes of
            // the XML text.
            if (pidData == null)
                pidData = pid.getBytes("UTF-8");
            // Ciphertext length is plaintext length plus the 16-byte tag. Example: a 100-byte PID
            // gives 116 bytes, and with the 19-byte timestamp prefix the Data content encodes 135
            // bytes.
            byte[] encryptedPid = encryptGcm(pidData, sessionKeyBytes);
            // The timestamp holds only digits, dashes, T and colons, so its default-charset bytes
            // are plain ASCII, one byte per character.
            byte[] prepend = timestamp.getBytes();
            byte[] timestampedPid = new byte[prepend.length + encryptedPid.length];
            System.arraycopy(prepend, 0, timestampedPid, 0, prepend.length);
            System.arraycopy(encryptedPid, 0, timestampedPid, prepend.length, encryptedPid.length);
            encVal = Base64.encodeToString(timestampedPid, Base64.NO_WRAP);
            //hmac
            byte[] hmac = crypto.sha256(pidData);
            hmac = encryptGcm(hmac, sessionKeyBytes);

            String hmacB64 = Base64.encodeToString(hmac, Base64.NO_WRAP);

            //Encrypt the key
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The 32-byte session key is encrypted with RSA PKCS#1 v1.5 under crypto.publicKey;
            // the certificate id from getCertificateId is stored next to it as the Skey ci
            // attribute.
            cipher.init(Cipher.ENCRYPT_MODE, crypto.publicKey);
            byte[] cipherdata = cipher.doFinal(sessionKeyBytes);
            String skey = Base64.encodeToString(cipherdata, Base64.NO_WRAP);
            String ki = crypto.getCertificateId();

            //toxml
            PidData xpidData = new PidData();
            Data xdata = new Data();
            xdata.setType(params.format);
            xdata.setContent(encVal);
            Skey xskey = new Skey();
            xskey.setCi(ki);
            xskey.setContent(skey);
            Hmac xhmac = new Hmac();
            xhmac.setContent(hmacB64);
            // Code "0" and "None" are written unconditionally, because this point is only reached
            // if nothing above threw. nmPoints and qScore become null when their maps are null or
            // empty.
            Resp respInfo = new Resp();
            respInfo.setErrInfo("None");
            respInfo.setErrCode("0");
            respInfo.setNmPoints(getNmPoints());
            // The type and count attributes echo the requested options as given, not the number of
            // samples actually encoded.
            respInfo.setFType(params.pidOptions.getOpts().getFType());
            respInfo.setFCount(params.pidOptions.getOpts().getFCount());
            respInfo.setPType(params.pidOptions.getOpts().getPType());
            respInfo.setPCount(params.pidOptions.getOpts().getPCount());
            respInfo.setIType(params.pidOptions.getOpts().getIType());
            respInfo.setICount(params.pidOptions.getOpts().getICount());
            respInfo.setQScore(getQScore());

            //device Info
            DeviceInfo deviceInfo = DallaVanHelper.buildDeviceInfo(uid, DallaVanConfig.dpId, deviceModel,
                    deviceSerial, DallaVanConfig.modelId, DallaVanConfig.rdVersion, idNumber);

            xpidData.setResp(respInfo);
            xpidData.setDeviceInfo(deviceInfo);
            xpidData.setSkey(xskey);
            xpidData.setHmac(xhmac);
            xpidData.setData(xdata);

            // Simple XML's Persister writes the annotated model objects; the regex on the next
            // lines removes every CR and LF so the request is one line.
            Persister persister = new Persister();
            StringWriter stringWriter = new StringWriter();
            persister.write(xpidData, stringWriter);

            String request = stringWriter.toString();
            requestXml = request.replaceAll("\n|\r", "");

            return true;
        } catch (Exception e) {
            FirebaseCrash.log(Log.getStackTraceString(e));
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Signs SHA-256(raws) followed by the timestamp bytes and then the uid bytes, with the key
     * named by keyAlias. Example: a 32-byte hash, the 19-byte timestamp and a uid of n bytes give
     * a 51 + n byte message. A null from crypto.sign comes back as null, and the builders store it
     * as the sample's bs value. Needs timestamp and uid set, or it throws NullPointerException.
     */
    public final String signBiometric(byte[] raws) {
        byte[] hashedRaws = crypto.sha256(raws);
        byte[] timestampByte = timestamp.getBytes();
        byte[] uidByte = uid.getBytes();
        byte[] data = new byte[hashedRaws.length + timestampByte.length + uidByte.length];
        System.arraycopy(hashedRaws, 0, data, 0, hashedRaws.length);
        int start = hashedRaws.length;
        System.arraycopy(timestampByte, 0, data, start, timestampByte.length);
        start += timestampByte.length;
        System.arraycopy(uidByte, 0, data, start, uidByte.length);
        byte[] signed = crypto.sign(data, keyAlias);
        if (signed == null)
            return null;
        return Base64.encodeToString(signed, Base64.NO_WRAP);
    }

    /**
     * Seals plaintext with AES-GCM, keeping the 128-bit tag. Both the nonce and the AAD are cut
     * from the end of timestamp: 12 characters give a 12-byte nonce and 16 give 16 bytes of AAD.
     * buildRequest prefixes Data with that same timestamp. A timestamp shorter than 16 characters
     * makes substring throw.
     */
    public final byte[] encryptGcm(byte[] plaintext, byte[] encryptionKey) throws InvalidCipherTextException {
        byte[] encrypted;
        String aad = timestamp.substring(timestamp.length() - 16, timestamp.length());
        String nonce = timestamp.substring(timestamp.length() - 12, timestamp.length());
        // AES-GCM with a 128-bit tag; nonce and AAD come from the end of the timestamp
        AEADParameters parameters = new AEADParameters(new KeyParameter(encryptionKey), 128, nonce.getBytes(), aad.getBytes());
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        cipher.init(true, parameters);
        // getOutputSize on an encrypting GCM cipher already counts the tag, so the array holds the
        // ciphertext plus 16 bytes.
        encrypted = new byte[cipher.getOutputSize(plaintext.length)];
        // processBytes may emit only part of the output; doFinal writes the rest and the tag
        // starting at the offset it returned, which fills the array exactly.
        int processed = cipher.processBytes(plaintext, 0, plaintext.length, encrypted, 0);
        cipher.doFinal(encrypted, processed);
        return encrypted;
    }

    /**
     * Builds the XML PID: version, timestamp, optional wadh, a Bios element carrying the device
     * hash and one Bio per sample, an optional Pv with the OTP, and the Demo element copied
     * unchanged. Finger samples are used when fCount is above zero. If fCount is zero and iCount
     * is exactly 1, iris samples are used; otherwise Bios carries the device hash but no Bio
     * entries.
     */
    public final String buildPidXml() throws Exception {
        Pid pid = new Pid();
        ArrayList<Bio> bioList = new ArrayList<>();

        if (!TextUtils.isEmpty(params.wadh)) {
            pid.setWadh(params.wadh);
        }
        pid.setVer(params.version);
        pid.setTs(timestamp);

        String dih = buildDeviceCode();

        Bios bios = new Bios();
        bios.setDih(dih);
        // fpType 0 encodes only fmrSamples, 1 only firSamples, 2 both. Any other value with a
        // positive fCount yields no Bio entries.
        bioType = params.fpType;
        irisType = params.iCount;
        bioCount = params.fCount;

        if (bioCount > 0) {
            int len;

            if (bioType == 0) {
                if (fmrSamples != null && !fmrSamples.isEmpty()) {
                    Iterator<Integer> itr = fmrSamples.keySet().iterator();
                    Bio[] sampleBio = new Bio[fmrSamples.size()];
                    len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] fmrSample = fmrSamples.get(finger);
                        String bs = signBiometric(fmrSample);
                        String fmrString = Base64.encodeToString(fmrSample, Base64.NO_WRAP);
                        sampleBio[len] = new Bio();
                        // In the single-type branches the Bio type label is taken from
                        // params.bioType as given, not derived from which map is walked.
                        sampleBio[len].setType(params.bioType);
                        sampleBio[len].setBs(bs);
                        // len counts samples visited so far, so the n-th key from the iterator
                        // takes the n-th position string regardless of the key's own value.
                        sampleBio[len].setPosh(positions.get(len));
                        sampleBio[len].setContent(fmrString);
                        len++;
                    }
                    bioList.addAll(Arrays.asList(sampleBio));
                }
            } else if (bioType == 1) {
                if (firSamples != null && !firSamples.isEmpty()) {
                    Iterator<Integer> itr = firSamples.keySet().iterator();
                    Bio[] sampleBio = new Bio[firSamples.size()];
                    len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] fir = firSamples.get(finger);
                        String bs = signBiometric(fir);
                        String firString = Base64.encodeToString(fir, Base64.NO_WRAP);
                        sampleBio[len] = new Bio();
                        sampleBio[len].setType(params.bioType);
                        sampleBio[len].setBs(bs);
                        sampleBio[len].setPosh(positions.get(len));
                        sampleBio[len].setContent(firString);
                        len++;
                    }
                    bioList.addAll(Arrays.asList(sampleBio));
                }

            } else if (bioType == 2) {
                // Each map restarts len at 0, so FMR and FIR samples both index positions from the
                // start. Example: two of each use positions 0 and 1 twice. FMR entries come first
                // in the list, and the type labels here are fixed strings.
                Bio[] fmrBio = null, firBio = null;
                if (fmrSamples != null && !fmrSamples.isEmpty()) {
                    Iterator<Integer> itr = fmrSamples.keySet().iterator();
                    fmrBio = new Bio[fmrSamples.size()];
                    len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] fmrSample = fmrSamples.get(finger);
                        String bs = signBiometric(fmrSample);
                        String fmrString = Base64.encodeToString(fmrSample, Base64.NO_WRAP);
                        fmrBio[len] = new Bio();
                        fmrBio[len].setType("FMR");
                        fmrBio[len].setBs(bs);
                        fmrBio[len].setPosh(positions.get(len));
                        fmrBio[len].setContent(fmrString);
                        len++;
                    }

                }
                if (firSamples != null && !firSamples.isEmpty()) {
                    Iterator<Integer> itr = firSamples.keySet().iterator();
                    firBio = new Bio[firSamples.size()];
                    len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] firSample = firSamples.get(finger);
                        String bs = signBiometric(firSample);
                        String firString = Base64.encodeToString(firSample, Base64.NO_WRAP);
                        firBio[len] = new Bio();
                        firBio[len].setType("FIR");
                        firBio[len].setBs(bs);
                        firBio[len].setPosh(positions.get(len));
                        firBio[len].setContent(firString);
                        len++;
                    }

                }
                if (fmrBio != null) {
                    bioList.addAll(Arrays.asList(fmrBio));
                }
                if (firBio != null) {
                    bioList.addAll(Arrays.asList(firBio));
                }
            }
        } else if (irisType == 1) {

            // Iris samples are taken from fmrSamples and labelled with params.bioType.
            if (fmrSamples != null && !fmrSamples.isEmpty()) {
                Iterator<Integer> itr = fmrSamples.keySet().iterator();
                Bio[] sampleBio = new Bio[fmrSamples.size()];
                int len = 0;
                while (itr.hasNext()) {
                    int finger = itr.next();
                    byte[] irisSample = fmrSamples.get(finger);
                    String bs = signBiometric(irisSample);
                    String irisString = Base64.encodeToString(irisSample, Base64.NO_WRAP);
                    sampleBio[len] = new Bio();
                    sampleBio[len].setType(params.bioType);
                    sampleBio[len].setBs(bs);
                    sampleBio[len].setPosh(positions.get(len));
                    sampleBio[len].setContent(irisString);
                    len++;
                }
                bioList.addAll(Arrays.asList(sampleBio));
            }
        }

        bios.setBio(bioList);
        pid.setBios(bios);

        // Pv is only added when an OTP is present. Without one, the Pid has no Pv element at all.
        if (!TextUtils.isEmpty(params.otp)) {
            Pv pv = new Pv();
            pv.setOtp(params.otp);
            // no PIN is ever supplied
            String password = null;
            if (!TextUtils.isEmpty(password))
                pv.setPin(password);
            pid.setPv(pv);
        }
        // The Demo object from the options is attached as is, so its fields serialize exactly as
        // supplied.
        Demo demoXml = params.pidOptions.getDemo();
        if (demoXml != null) {
            pid.setDemo(demoXml);
        }

        Persister persister = new Persister();
        StringWriter stringWriter = new StringWriter();
        persister.write(pid, stringWriter);
        String xml = stringWriter.toString();
        xml = xml.replaceAll("\n|\r", "");
        return xml;
    }
    /**
     * Returns Base64(SHA-256(dpId + modelId + rdVersion + uid + stringT +
     * hex(SHA-256(idNumber)))), with the parts concatenated as strings in that order. A null inner
     * hash or any other failure, checked or not, is rethrown unchanged through sneakyThrow without
     * a throws clause.
     */
    public final String buildDeviceCode() {
        try {
            byte[] hash = crypto.sha256(idNumber.getBytes());
            if (hash == null)
                throw new Exception("Id hash sha 256 conversion failed");
            String hashHex = RdUtils.toHexString(hash);
            StringBuffer dcBuffer = new StringBuffer();
            dcBuffer.append(DallaVanConfig.dpId).append(DallaVanConfig.modelId).append(DallaVanConfig.rdVersion)
                    .append(uid).append(DallaVanConfig.stringT).append(hashHex);
            byte[] dcHash = crypto.sha256(dcBuffer.toString().getBytes());
            return Base64.encodeToString(dcHash, Base64.NO_WRAP);
        }
        catch (Throwable throwable) {
            // sneakyThrow always throws, so this throw statement only satisfies the compiler that
            // the method cannot fall through.
            throw sneakyThrow(throwable);
        }
    }
    /**
     * The unchecked cast to T is erased at runtime, so t is thrown unwrapped and callers of
     * buildDeviceCode may receive a checked exception they did not declare.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
    /**
     * Joins the map values, in HashMap iteration order, into a comma list. Example: keys 1 and 2
     * mapped to 30 and 25 give "[30, 25]" from Arrays.toString, and the regex strips the brackets
     * and spaces to "30,25". Returns null for a null or empty map.
     */
    public String getNmPoints(){
        if (nmPoints == null || nmPoints.isEmpty())
            return null;
        int[] points;
        Iterator<Integer> keys = nmPoints.keySet().iterator();
        int len = 0;
        points = new int[nmPoints.size()];
        while (keys.hasNext()){
            int key = keys.next();
            points[len] = nmPoints.get(key);
            len++;
        }
        return Arrays.toString(points).replaceAll("\\[|\\]|\\s","");
    }

    /**
     * Builds the same PID content as buildPidXml in protobuf form and returns the serialized
     * message as Base64, which buildRequest decodes again. Sample selection follows the same
     * fCount, fpType and iCount rules, but sample contents are raw bytes rather than Base64
     * strings.
     */
    public final String buildPidProto() {
        Auth.Pid.Builder pidBuilder = Auth.Pid.newBuilder();
        pidBuilder.setTs(timestamp);
        pidBuilder.setVer(params.version);
        if (!TextUtils.isEmpty(params.wadh)) {
            pidBuilder.setWadh(params.wadh);
        } else {
            // Unlike the XML form, wadh is always set here, as an empty string when none is given.
            pidBuilder.setWadh("");
        }

        bioType = params.fpType;
        irisType = params.iCount;
        bioCount = params.fCount;

        Auth.Bios.Builder biosBuilder = Auth.Bios.newBuilder();
        if (bioCount > 0) {
            if (bioType == 0) {
                if (fmrSamples != null && !fmrSamples.isEmpty()) {
                    Iterator<Integer> itr = fmrSamples.keySet().iterator();
                    Auth.Bio.Builder[] sampleBio = new Auth.Bio.Builder[fmrSamples.size()];
                    int len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] fmrSample = fmrSamples.get(finger);
                        String bs = signBiometric(fmrSample);
                        sampleBio[len] = Auth.Bio.newBuilder();
                        sampleBio[len].setType(Auth.BioType.FMR);
                        sampleBio[len].setBs(bs);
                        // Position.valueOf resolves the position string by enum constant name and
                        // throws IllegalArgumentException for any other text, which buildRequest's
                        // catch turns into false.
                        sampleBio[len].setPosh(Auth.Position.valueOf(positions.get(len)));
                        sampleBio[len].setContent(ByteString.copyFrom(fmrSample));
                        // Each builder is added to biosBuilder as soon as it is filled, so the
                        // output order is the map iteration order.
                        biosBuilder.addBio(sampleBio[len]);
                        len++;
                    }
                }
            } else if (bioType == 1) {
                if (firSamples != null && !firSamples.isEmpty()) {
                    Iterator<Integer> itr = firSamples.keySet().iterator();
                    Auth.Bio.Builder[] sampleBio = new Auth.Bio.Builder[firSamples.size()];
                    int len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] fir = firSamples.get(finger);
                        String bs = signBiometric(fir);
                        sampleBio[len] = Auth.Bio.newBuilder();
                        sampleBio[len].setType(Auth.BioType.FIR);
                        sampleBio[len].setBs(bs);
                        sampleBio[len].setPosh(Auth.Position.valueOf(positions.get(len)));
                        sampleBio[len].setContent(ByteString.copyFrom(fir));
                        biosBuilder.addBio(sampleBio[len]);
                        len++;
                    }
                }

            } else if (bioType == 2) {
                // As in the XML form, FMR entries are added first and both maps index positions
                // from 0.
                Auth.Bio.Builder[] fmrBio = null, firBio = null;
                if (fmrSamples != null && !fmrSamples.isEmpty()) {
                    Iterator<Integer> itr = fmrSamples.keySet().iterator();
                    fmrBio = new Auth.Bio.Builder[fmrSamples.size()];
                    int len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] fmrSample = fmrSamples.get(finger);
                        String bs = signBiometric(fmrSample);
                        fmrBio[len] = Auth.Bio.newBuilder();
                        fmrBio[len].setType(Auth.BioType.FMR);
                        fmrBio[len].setBs(bs);
                        fmrBio[len].setPosh(Auth.Position.valueOf(positions.get(len)));
                        fmrBio[len].setContent(ByteString.copyFrom(fmrSample));
                        biosBuilder.addBio(fmrBio[len]);
                        len++;
                    }
                }

                if (firSamples != null && !firSamples.isEmpty()) {
                    Iterator<Integer> itr = firSamples.keySet().iterator();
                    firBio = new Auth.Bio.Builder[firSamples.size()];
                    int len = 0;
                    while (itr.hasNext()) {
                        int finger = itr.next();
                        byte[] firSample = firSamples.get(finger);
                        String bs = signBiometric(firSample);
                        firBio[len] = Auth.Bio.newBuilder();
                        firBio[len].setType(Auth.BioType.FIR);
                        firBio[len].setBs(bs);
                        firBio[len].setPosh(Auth.Position.valueOf(positions.get(len)));
                        firBio[len].setContent(ByteString.copyFrom(firSample));
                        biosBuilder.addBio(firBio[len]);
                        len++;
                    }
                }

            }
        } else if (irisType == 1) {

            // Iris samples again come from fmrSamples, here typed as IIR.
            if (fmrSamples != null && !fmrSamples.isEmpty()) {
                Iterator<Integer> itr = fmrSamples.keySet().iterator();
                Auth.Bio.Builder[] sampleBio = new Auth.Bio.Builder[fmrSamples.size()];
                int len = 0;
                while (itr.hasNext()) {
                    int finger = itr.next();
                    byte[] irisSample = fmrSamples.get(finger);
                    String bs = signBiometric(irisSample);
                    sampleBio[len] = Auth.Bio.newBuilder();
                    sampleBio[len].setType(Auth.BioType.IIR);
                    sampleBio[len].setBs(bs);
                    sampleBio[len].setPosh(Auth.Position.valueOf(positions.get(len)));
                    sampleBio[len].setContent(ByteString.copyFrom(irisSample));
                    biosBuilder.addBio(sampleBio[len]);
                    len++;
                }
            }
        }
        // The device hash is set after the Bio entries are added; it is a separate field, so this
        // order does not change the encoded Bio list.
        String dih = buildDeviceCode();
        biosBuilder.setDih(dih);
        pidBuilder.setBios(biosBuilder);

        if (!TextUtils.isEmpty(params.otp)) {
            Auth.Pv.Builder pvBuilder = Auth.Pv.newBuilder();
            if (!TextUtils.isEmpty(params.otp)) {
                pvBuilder.setOtp(params.otp);
            }
            // no PIN is ever supplied
            String password = null;
            if (!TextUtils.isEmpty(password)) {
                pvBuilder.setPin(password);
            }
            pidBuilder.setPv(pvBuilder);
        }
        // Converts the XML Demo model field by field; each string field is copied only when
        // non-empty, so empty values stay unset in the message.
        Demo demoXml = params.pidOptions.getDemo();
        if (demoXml != null) {
            Auth.Demo.Builder demoBuilder = Auth.Demo.newBuilder();
            if (!TextUtils.isEmpty(demoXml.getLang())) {
                try {

                    // lang is expected as a numeric code. A parse failure, or an unmapped code
                    // making setLang fail, is printed and skipped, leaving lang unset.
                    demoBuilder.setLang(Auth.LangCode.valueOf(Integer.parseInt(demoXml.getLang())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (demoXml.getPa() != null) {
                Auth.Pa.Builder paBuilder = Auth.Pa.newBuilder();
                Pa paXml = demoXml.getPa();
                if (!TextUtils.isEmpty(paXml.getCo())) {
                    paBuilder.setCo(paXml.getCo());
                }
                if (!TextUtils.isEmpty(paXml.getHouse())) {
                    paBuilder.setHouse(paXml.getHouse());
                }
                if (!TextUtils.isEmpty(paXml.getStreet())) {
                    paBuilder.setStreet(paXml.getStreet());
                }
                if (!TextUtils.isEmpty(paXml.getLm())) {
                    paBuilder.setLm(paXml.getLm());
                }
                if (!TextUtils.isEmpty(paXml.getLoc())) {
                    paBuilder.setLoc(paXml.getLoc());
                }
                if (!TextUtils.isEmpty(paXml.getVtc())) {
                    paBuilder.setVtc(paXml.getVtc());
                }
                if (!TextUtils.isEmpty(paXml.getSubdist())) {
                    paBuilder.setSubdist(paXml.getSubdist());
                }

                if (!TextUtils.isEmpty(paXml.getDist())) {
                    paBuilder.setDist(paXml.getDist());
                }
                if (!TextUtils.isEmpty(paXml.getState())) {
                    paBuilder.setState(paXml.getState());
                }
                if (!TextUtils.isEmpty(paXml.getCountry())) {
                    paBuilder.setCountry(paXml.getCountry());
                }
                if (!TextUtils.isEmpty(paXml.getPc())) {
                    paBuilder.setPc(paXml.getPc());
                }

                if (!TextUtils.isEmpty(paXml.getPo())) {
                    paBuilder.setPo(paXml.getPo());
                }
                demoBuilder.setPa(paBuilder);
            }
            if (demoXml.getPi() != null) {
                Auth.Pi.Builder piBuilder = Auth.Pi.newBuilder();
                Pi piXml = demoXml.getPi();
                // ms is matched case-insensitively against E, P, F and S; any other value leaves
                // it unset.
                if (piXml.getMs().equalsIgnoreCase(Auth.Ms.E.name())) {
                    piBuilder.setMs(Auth.Ms.E);
                } else if (piXml.getMs().equalsIgnoreCase(Auth.Ms.P.name())) {
                    piBuilder.setMs(Auth.Ms.P);
                } else if (piXml.getMs().equalsIgnoreCase(Auth.Ms.F.name())) {
                    piBuilder.setMs(Auth.Ms.F);
                } else if (piXml.getMs().equalsIgnoreCase(Auth.Ms.S.name())) {
                    piBuilder.setMs(Auth.Ms.S);
                }

                if (!TextUtils.isEmpty(piXml.getMv())) {
                    // Numeric fields are parsed with Integer.parseInt; non-numeric text throws
                    // NumberFormatException out of this method, and buildRequest reports false.
                    piBuilder.setMv(Integer.parseInt(piXml.getMv()));
                }
                if (!TextUtils.isEmpty(piXml.getName())) {
                    piBuilder.setName(piXml.getName());
                }
                if (!TextUtils.isEmpty(piXml.getLname())) {
                    piBuilder.setLname(piXml.getLname());
                }
                if (!TextUtils.isEmpty(piXml.getLmv())) {
                    piBuilder.setLmv(Integer.parseInt(piXml.getLmv()));
                }

                // Gender "M" or "F" maps directly; any other value, or an empty one, is sent as T.
                if (!TextUtils.isEmpty(piXml.getGender())) {
                    if (piXml.getGender().equals("M")) {
                        piBuilder.setGender(Auth.Pi.Gender.M);
                    } else if (piXml.getGender().equals("F")) {
                        piBuilder.setGender(Auth.Pi.Gender.F);
                    } else {
                        piBuilder.setGender(Auth.Pi.Gender.T);
                    }
                } else {
                    piBuilder.setGender(Auth.Pi.Gender.T);
                }
                // dobt matches V, A or D case-insensitively; other values leave it unset.
                if (!TextUtils.isEmpty(piXml.getDobt())) {
                    if (piXml.getDobt().equalsIgnoreCase(Auth.Pi.Dobt.V.name())) {
                        piBuilder.setDobt(Auth.Pi.Dobt.V);
                    } else if (piXml.getDobt().equalsIgnoreCase(Auth.Pi.Dobt.A.name())) {
                        piBuilder.setDobt(Auth.Pi.Dobt.A);
                    } else if (piXml.getDobt().equalsIgnoreCase(Auth.Pi.Dobt.D.name())) {
                        piBuilder.setDobt(Auth.Pi.Dobt.D);
                    }
                }

                if (!TextUtils.isEmpty(piXml.getEmail())) {
                    piBuilder.setEmail(piXml.getEmail());
                }

                // A dob containing dashes is split at its first and last dash into year, month and
                // day. A year shorter than two characters becomes 0, and an empty month or day
                // becomes 0. A dob without any dash is parsed whole as the year.
                if (!TextUtils.isEmpty(piXml.getDob())) {
                    Auth.Dob.Builder dobBuilder = Auth.Dob.newBuilder();
                    String dobString = piXml.getDob();
                    if (dobString.contains("-")) {
                        String year = dobString.substring(0, dobString.indexOf("-"));
                        String month = dobString.substring(dobString.indexOf("-") + 1, dobString.lastIndexOf("-"));
                        String day = dobString.substring(dobString.lastIndexOf("-") + 1, dobString.length());
                        if (year.length() > 1) {
                            dobBuilder.setYear(Integer.parseInt(year));
                        } else {
                            dobBuilder.setYear(0);
                        }
                        if (month.length() > 0) {
                            dobBuilder.setMonth(Integer.parseInt(month));
                        } else {
                            dobBuilder.setMonth(0);
                        }
                        if (day.length() > 0) {
                            dobBuilder.setDay(Integer.parseInt(day));
                        } else {
                            dobBuilder.setDay(0);
                        }
                    } else {
                        dobBuilder.setYear(Integer.parseInt(dobString));
                    }
                    piBuilder.setDob(dobBuilder);
                }

                if (!TextUtils.isEmpty(piXml.getAge())) {
                    piBuilder.setAge(Integer.parseInt(piXml.getAge()));
                }
                if (!TextUtils.isEmpty(piXml.getPhone())) {
                    piBuilder.setPhone(piXml.getPhone());
                }

                if (!TextUtils.isEmpty(piXml.getEmail())) {
                    piBuilder.setEmail(piXml.getEmail());
                }

                demoBuilder.setPi(piBuilder);
            }
            // Pfa uses the same case-insensitive ms matching and integer parsing of mv and lmv as
            // Pi.
            if (demoXml.getPfa() != null) {

                Auth.Pfa.Builder pfaBuilder = Auth.Pfa.newBuilder();
                Pfa pfaXml = demoXml.getPfa();
                if (pfaXml.getMs().equalsIgnoreCase(Auth.Ms.E.name())) {
                    pfaBuilder.setMs(Auth.Ms.E);
                } else if (pfaXml.getMs().equalsIgnoreCase(Auth.Ms.P.name())) {
                    pfaBuilder.setMs(Auth.Ms.P);
                } else if (pfaXml.getMs().equalsIgnoreCase(Auth.Ms.F.name())) {
                    pfaBuilder.setMs(Auth.Ms.F);
                } else if (pfaXml.getMs().equalsIgnoreCase(Auth.Ms.S.name())) {
                    pfaBuilder.setMs(Auth.Ms.S);
                }

                if (!TextUtils.isEmpty(pfaXml.getMv())) {
                    pfaBuilder.setMv(Integer.parseInt(pfaXml.getMv()));
                }
                if (!TextUtils.isEmpty(pfaXml.getAv())) {
                    pfaBuilder.setAv(pfaXml.getAv());
                }

                if (!TextUtils.isEmpty(pfaXml.getLav())) {
                    pfaBuilder.setLav(pfaXml.getLav());
                }
                if (!TextUtils.isEmpty(pfaXml.getLmv())) {
                    pfaBuilder.setLmv(Integer.parseInt(pfaXml.getLmv()));
                }

                demoBuilder.setPfa(pfaBuilder);
            }
            pidBuilder.setDemo(demoBuilder);
        }
        // build() fixes the message; its bytes are Base64-encoded with NO_WRAP so buildRequest can
        // decode them without line breaks.
        Auth.Pid pidObj = pidBuilder.build();
        byte[] pidProto = pidObj.toByteArray();
        String encVal = Base64.encodeToString(pidProto, Base64.NO_WRAP);
        return encVal;

    }
    /**
     * Same joining as getNmPoints applied to qScore: values in HashMap iteration order, brackets
     * and whitespace stripped, and null for a null or empty map.
     */
    public String getQScore(){
        if (qScore == null || qScore.isEmpty())
            return null;
        int[] values;
        Iterator<Integer> keys = qScore.keySet().iterator();
        int len = 0;
        values = new int[qScore.size()];
        while (keys.hasNext()){
            int key = keys.next();
            values[len] = qScore.get(key);
            len++;
        }
        return Arrays.toString(values).replaceAll("\\[|\\]|\\s","");
    }
}
