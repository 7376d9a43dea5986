package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostAuthParserTest {

    static String postAuth(String target, String payload) {
        return "<PostAuth txn=\"1\"><CustOpts><Param name=\"target\" value=\"" + target + "\"/>"
                + "<Param name=\"data\" value=\"" + payload + "\"/></CustOpts></PostAuth>";
    }

    /**
     * The flags are static and survive between tests, so each test starts with them cleared.
     */
    @Before
    public void clearFlags() {
        DallaVanConfig.printerConnected = false;
        DallaVanConfig.batteryStatusRequested = false;
        DallaVanConfig.firmwareVersionRequested = false;
    }

    @Test
    public void printerRequestDecodesItsData() {
        // The data value is Base64-decoded into printerData; "SGVsbG8=" decodes to "Hello".
        assertEquals(0, new PostAuthParser().parseAuthResponse(postAuth("PRINTER", "SGVsbG8=")));
        assertTrue(DallaVanConfig.printerConnected);
        assertArrayEquals("Hello".getBytes(), DallaVanConfig.printerData);
    }

    @Test
    public void mcuRequestsSetTheirFlags() {
        assertEquals(0, new PostAuthParser().parseAuthResponse(postAuth("MCU", "GET_BATTERYSTATUS")));
        assertTrue(DallaVanConfig.batteryStatusRequested);
        assertEquals(0, new PostAuthParser().parseAuthResponse(postAuth("MCU", "GET_FIRMWAREVERSION")));
        assertTrue(DallaVanConfig.firmwareVersionRequested);
    }

    @Test
    public void malformedRequestGives101() {
        // Empty data, missing CustOpts and unparsable XML all return 101.
        assertEquals(101, new PostAuthParser().parseAuthResponse(postAuth("PRINTER", "")));
        assertEquals(101, new PostAuthParser().parseAuthResponse("<PostAuth txn=\"1\"/>"));
        assertEquals(101, new PostAuthParser().parseAuthResponse("<PostAuth"));
    }
}
