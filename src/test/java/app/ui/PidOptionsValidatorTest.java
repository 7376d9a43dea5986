package app.ui;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PidOptionsValidatorTest {

    /**
     * fType stays 2 and the other counts stay 0, so each case varies only the arguments.
     */
    static String pidOptions(String fCount, String format, String pidVer, String env) {
        return "<PidOptions ver=\"1.0\"><Opts fCount=\"" + fCount + "\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\""
                + " format=\"" + format + "\" pidVer=\"" + pidVer + "\" timeout=\"10000\" posh=\"LEFT_INDEX,RIGHT_THUMB\" env=\"" + env + "\"/></PidOptions>";
    }

    @Test
    public void validTwoFingerOptionsGiveTheCaptureParameters() {
        PidOptionsValidator validator = new PidOptionsValidator();
        // Format "1" maps to "P", and the timeout is read as a long.
        assertEquals(0, validator.validatePidOptions(pidOptions("2", "1", "2.0", "P")));
        assertEquals(2, validator.fCount);
        assertEquals(2, validator.fpType);
        assertEquals("P", validator.format);
        assertEquals(10000L, validator.timeout);
        assertEquals(Arrays.asList("LEFT_INDEX", "RIGHT_THUMB"), validator.listPosh);
    }

    @Test
    public void badOptionsGiveTheirErrorCodes() {
        // fCount 0, an unknown env and unparsable XML all return 100, so the code alone cannot
        // tell them apart.
        assertEquals(100, new PidOptionsValidator().validatePidOptions(pidOptions("0", "0", "2.0", "P")));
        assertEquals(120, new PidOptionsValidator().validatePidOptions(pidOptions("11", "0", "2.0", "P")));
        assertEquals(190, new PidOptionsValidator().validatePidOptions(pidOptions("2", "3", "2.0", "P")));
        assertEquals(150, new PidOptionsValidator().validatePidOptions(pidOptions("2", "0", "1.0", "P")));
        assertEquals(100, new PidOptionsValidator().validatePidOptions(pidOptions("2", "0", "2.0", "S")));
        assertEquals(100, new PidOptionsValidator().validatePidOptions("<PidOptions"));
    }

    @Test
    public void poshIsPaddedToTheFingerCountAndRejectsUnknownNames() {
        PidOptionsValidator validator = new PidOptionsValidator();
        // checkFingerList reads fCount as set, without parsing any options.
        validator.fCount = 3;
        assertEquals(true, validator.checkFingerList("LEFT_INDEX"));
        // A shorter posh list is padded with "UNKNOWN" up to fCount.
        assertEquals(Arrays.asList("LEFT_INDEX", "UNKNOWN", "UNKNOWN"), validator.listPosh);
        assertEquals(false, validator.checkFingerList("LEFT_IRIS"));
        // Four names for three fingers are rejected, like an unknown name.
        assertEquals(false, validator.checkFingerList("LEFT_INDEX,RIGHT_INDEX,LEFT_RING,RIGHT_RING"));
    }
}
