package com.syledor.syledor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void resourcesComeFromTheGeneratedApk() {
        assertEquals("Syledor", RuntimeEnvironment.getApplication().getString(com.syledor.syledor.app.R.string.app_name));
    }
}
