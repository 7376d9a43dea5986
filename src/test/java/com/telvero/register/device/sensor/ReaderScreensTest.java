package com.telvero.register.device.sensor;

import static com.telvero.register.device.sensor.BiometricHandlerTest.waitFor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import app.ui.DallaVanConfig;
import com.digitalpersona.uareu.dpfpddusbhost.DPFPDDUsbHost;
import com.telvero.host.HostDevices;
import com.telvero.register.device.activity.Main2Activity;
import com.telvero.registered.device.R;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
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
        // Clearing these mimics a fresh process where no config has been loaded yet.
        DallaVanConfig.rdId = null;
        DallaVanConfig.captureQuality = null;
        Activity activity = Robolectric.setupActivity(Main2Activity.class);
        activity.findViewById(R.id.button4).performClick();
        waitFor(() -> "Connected : ".equals(ShadowToast.getTextOfLatestToast()));
        ((Main2Activity) activity).onResponse(null, new byte[46], 0);
        waitFor(() -> "isobytes : 0".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void descriptorWalkEndsAtAZeroLength() throws Exception {
        // Walks on a daemon thread with a 10 s limit, so a walk that never ends fails the test
        // without keeping the JVM alive.
        FutureTask<String> walk = new FutureTask<>(() -> DPFPDDUsbHost.DescriptorParser2(new byte[]{9, 2, 0, 0, 1, 1, 0, 0, 0, 0, 0}, ';', false));
        Thread thread = new Thread(walk);
        thread.setDaemon(true);
        thread.start();
        // The first 9-byte descriptor gives configval 1 from byte 5. The next length byte is 0,
        // where the walk must stop.
        assertEquals("interface_cnt:0;configval:1;", walk.get(10, TimeUnit.SECONDS));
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
        // A second reader of the same kind joins the one from setUp. Init must still connect.
        HostDevices.attachUsbReader(RuntimeEnvironment.getApplication(), 0x05ba, 0x000a, "DP8");
        Activity activity = Robolectric.setupActivity(com.telvero.tcs1s.MainActivity.class);
        activity.findViewById(R.id.init).performClick();
        waitFor(() -> "onProgress:Device Conntected Success".equals(ShadowToast.getTextOfLatestToast()));
    }
}
