/*
 * Parses a PID options XML string and checks it field by field, returning 0 when it passes or the
 * first failing numeric code. While it checks, it stores the parsed values in public fields for
 * later use: finger count and type, bio type, format letter, version, timeout, wadh, otp, env and
 * the list of finger positions. Finger positions are expanded by checkFingerList into a list whose
 * length equals the finger count. The fields persist between calls on the same instance, so a
 * second validation starts from the values the first one left behind.
 */
package app.ui;

import android.text.TextUtils;

import com.telvero.register.device.model.PidOptions;

import java.util.ArrayList;
import java.util.Arrays;

import org.simpleframework.xml.core.Persister;

public class PidOptionsValidator {

    public PidOptions pidOptions;

    /**
     * Holds a timeout in milliseconds. validatePidOptions overwrites it, first with 20000 and then
     * with any Timeout the options carry.
     */
    public long timeout = 10000L;
    public int fCount = 0;
    /**
     * -1 marks "not given". If the options omit FType on a fresh instance, validation returns 110.
     */
    public int fType = -1;
    public int fpType = 0;
    public int iCount = 0;
    public String fpPosh;
    public String format;
    public String version;
    public String bioType;
    public String wadh;
    public String otp;
    public String env;
    /**
     * Allowed finger positions, matched by exact case-sensitive equality in isValidFinger.
     */
    public String fingers[] = new String[]{
            "LEFT_INDEX",
            "LEFT_LITTLE",
            "LEFT_MIDDLE",
            "LEFT_RING",
            "LEFT_THUMB",
            "RIGHT_INDEX",
            "RIGHT_LITTLE",
            "RIGHT_MIDDLE",
            "RIGHT_RING",
            "RIGHT_THUMB",
            "UNKNOWN"

    };
    /**
     * Rebuilt by each checkFingerList call. When that call succeeds, the list holds one entry per
     * requested finger.
     */
    public ArrayList<String> listPosh;

    /**
     * Checks run in a fixed order and the first failure returns its code. A missing version,
     * options, FCount or an Env of "S" gives 100. FCount above 10, or above 2 for types other than
     * 0, gives 120. An FType other than 0, 1 or 2 gives 110. Any non-zero iCount or iType gives
     * 760. A Format other than 0 or 1 gives 190. A PidVer other than "2.0" gives 150. A bad Posh
     * gives 170. A timeout outside 2000 to 60000 gives 160. Parse or number errors fall through to
     * 100.
     */
    public int validatePidOptions(String pidOptionXML) {
        Persister simple = new Persister();

        try {
            // The false argument turns off strict parsing, so unknown elements and attributes in
            // the XML are ignored instead of failing the read.
            pidOptions = simple.read(PidOptions.class, pidOptionXML, false);

            if (TextUtils.isEmpty(pidOptions.getVer()) || pidOptions.getVer().length() <= 0) return 100;

            if (pidOptions.getOpts() == null) return 100;
            if (TextUtils.isEmpty(pidOptions.getOpts().getFCount())) return 100;
            // A non-numeric FCount throws NumberFormatException, which the catch turns into 100.
            fCount = Integer.parseInt(pidOptions.getOpts().getFCount());
            if (fCount <= 0) return 100;
            if (fCount > 10) return 120;

            if(!TextUtils.isEmpty((pidOptions.getOpts().getOtp()))) {
                otp = pidOptions.getOpts().getOtp();
            }

            if(!TextUtils.isEmpty((pidOptions.getOpts().getFType()))) {
                fType = Integer.parseInt(pidOptions.getOpts().getFType());
            }

            if(fType == 0 || fType == 1 || fType == 2) {
            } else return 110;

            // Type 0 maps to FMR and type 1 to FIR. Type 2 sets only fpType, leaving bioType at
            // whatever it held before.
            if(fType == 0) {
                bioType = "FMR";
                fpType = 0;
            } else if(fType == 1) {
                bioType = "FIR";
                fpType = 1;
            } else {
                fpType = 2;
            }
            // For example, fType 1 with fCount 3 returns 120, while fType 0 allows up to 10
            // fingers.
            if (fType != 0 && fCount > 2) return 120;

            int irisCount = 0;
            // Unlike FCount, these iris fields are parsed even when empty. An empty string then
            // fails in parseInt and ends in 100.
            if (pidOptions.getOpts().getICount() != null)
                irisCount = Integer.parseInt(pidOptions.getOpts().getICount());
            if (irisCount != 0) return 760;

            int iType = 0;
            if (pidOptions.getOpts().getIType() != null)
                iType = Integer.parseInt(pidOptions.getOpts().getIType());
            if (iType != 0) return 760;

            int pType = 0;
            if (!TextUtils.isEmpty(pidOptions.getOpts().getFormat())) {
                pType = Integer.parseInt(pidOptions.getOpts().getFormat());
            }
            if (pType == 0 || pType == 1) {

            } else return 190;

            // Format 1 selects "P" and format 0 or an absent Format selects "X".
            if(pType == 1) {
                format = "P";
            } else {
                format = "X";
            }

            version = pidOptions.getOpts().getPidVer();
            if(!TextUtils.isEmpty(version) && version.equals("2.0")) {

            } else return 150; /**** Invalid pid version*/

            wadh = pidOptions.getOpts().getWadh();
            fpPosh = pidOptions.getOpts().getPosh();

            // Always true here, since fCount was already required to be positive.
            if (fCount >= 1) {
                if(!checkFingerList(fpPosh)) return 170; /***** PoshError*/
            }

            // With no Timeout in the options, the result is 20000 ms.
            timeout = 0L;
            long dt = 0L;
            if (dt == 0L) {
                timeout = 20000L;
            }

            if (!TextUtils.isEmpty(pidOptions.getOpts().getTimeout())) {
                String value = pidOptions.getOpts().getTimeout();
                long timeOutValue = Long.parseLong(value);
                timeout = timeOutValue;
            }
            // Both bounds are inclusive: 2000 and 60000 pass, 1999 returns 160.
            if (timeout < 2000L || timeout > 60000L){
                return  160; /*** Timeout Value is not valid*/
            }

            env = pidOptions.getOpts().getEnv();
            if (!TextUtils.isEmpty(pidOptions.getOpts().getEnv()) && pidOptions.getOpts().getEnv().equalsIgnoreCase("S")) return 100;

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 100;
    }

    /**
     * Returns true only for an exact entry of fingers. Case or surrounding spaces make a name
     * fail, so "left_index" or " RIGHT_THUMB" is rejected.
     */
    public final boolean isValidFinger(String pos) {
        if (TextUtils.isEmpty(pos)) return false;
        else {
            for (String f : fingers) {
                if (f.equals(pos)) return true;
            }
        }
        return false;
    }

    /**
     * Fills listPosh with exactly fCount positions or returns false. An empty posh gives fCount
     * entries of UNKNOWN. A comma list longer than fCount, or holding any invalid name, fails. A
     * shorter list is padded with UNKNOWN. For example, "LEFT_INDEX,RIGHT_THUMB" with fCount 3
     * becomes [LEFT_INDEX, RIGHT_THUMB, UNKNOWN]. A single name with fCount 2, such as
     * "LEFT_THUMB", becomes [LEFT_THUMB, UNKNOWN].
     */
    public final boolean checkFingerList(String posh) {
        fpPosh = posh;
        listPosh = new ArrayList<>();
        boolean isSingle = true;
        if (TextUtils.isEmpty(posh)) {
            for (int i = 0; i < fCount; i++) {
                listPosh.add("UNKNOWN");
            }
            return true;
        } else if(posh.equals("UNKNOWN")) {
            // A bare UNKNOWN with fCount above 1 skips this branch and reaches the padding loop,
            // which yields fCount entries of UNKNOWN.
            if (fCount==1) {
                listPosh.add("UNKNOWN");
                return true;
            }
        } else if(posh.contains(",")) {
            // An empty piece, as in "A,,B", fails isValidFinger and rejects the whole list.
            listPosh = new ArrayList<>(Arrays.asList(posh.split(","))); // each element is the text between commas
            if(listPosh.size() > fCount) {
                return false;
            }
            else isSingle = false;
            for (String pos:listPosh) {
                if(isValidFinger(pos)) {
                    if(pos.equals("LEFT_IRIS") || pos.equals("RIGHT_IRIS") || pos.equals("FACE")) {
                        return false;
                    } else {

                    }
                } else return false;
            }
        }
        // Pads the list up to fCount. Only the first slot of a single-name posh is checked and
        // filled with posh itself; every other slot becomes UNKNOWN.
        if (listPosh.size() != fCount) {
            int psize = listPosh.size();
            for (int i = psize; i < fCount; i++) {
                if (i == 0 && isSingle) {
                    if(isValidFinger(posh)) {
                        listPosh.add(posh);
                    } else return false;
                } else listPosh.add("UNKNOWN");
            }
        }
        return true;
    }

    public PidOptionsValidator() {
    }

    @Override
    public String toString() {
        return "PidOptsValidation{" +
                "timeout=" + timeout +
                ", f_count=" + fCount +
                ", f_type=" + fType +
                ", fptype=" + fpType +
                ", i_count=" + iCount +
                ", fpPosh='" + fpPosh + '\'' +
                ", format='" + format + '\'' +
                ", version='" + version + '\'' +
                ", bioType='" + bioType + '\'' +
                ", wadh='" + wadh + '\'' +
                ", otp='" + otp + '\'' +
                ", env='" + env + '\'' +
                ", mPidOptions=" + pidOptions +
                ", listPosh=" + listPosh +
                ", finger=" + Arrays.toString(fingers) +
                '}';
    }
}
