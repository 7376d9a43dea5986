package com.telvero.register.device.sensor;

import static com.telvero.register.device.sensor.BiometricHandlerTest.waitFor;

import android.app.Activity;
import app.ui.DallaVanConfig;
import com.telvero.host.HostDevices;
import com.telvero.register.device.activity.Main2Activity;
import com.telvero.registered.device.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderScreensTest {

    @Before
    public void setUp() {
        HostDevices.boot();
        HostDevices.attachUsbReader(RuntimeEnvironment.getApplication(), 0x05ba, 0x000a, "DP7");
    }

    @Test
    public void main2ButtonConnectsTheReaderInAFreshProcess() throws Exception {
        DallaVanConfig.rdId = null;
        DallaVanConfig.captureQuality = null;
        Activity activity = Robolectric.setupActivity(Main2Activity.class);
        activity.findViewById(R.id.button4).performClick();
        waitFor(() -> "Connected : ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tcs1sButtonsInitCaptureAndReadTheSerial() throws Exception {
        Activity activity = Robolectric.setupActivity(com.telvero.tcs1s.MainActivity.class);
        activity.findViewById(R.id.init).performClick();
        waitFor(() -> "onProgress:Device Conntected Success".equals(ShadowToast.getTextOfLatestToast()));
        activity.findViewById(R.id.capture).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Raw bytes length:"));
        activity.findViewById(R.id.serialno).performClick();
        waitFor(() -> "44503700000000000000000000000000".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tcs1sConnectsWhenTwoReadersAreAttached() throws Exception {
        HostDevices.attachUsbReader(RuntimeEnvironment.getApplication(), 0x05ba, 0x000a, "DP8");
        Activity activity = Robolectric.setupActivity(com.telvero.tcs1s.MainActivity.class);
        activity.findViewById(R.id.init).performClick();
        waitFor(() -> "onProgress:Device Conntected Success".equals(ShadowToast.getTextOfLatestToast()));
    }
}
