package com.telvero.register.device;

import static org.junit.Assert.assertEquals;

import com.telvero.registered.device.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appNameComesFromTheGeneratedResources() {
        assertEquals("RD Service", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
