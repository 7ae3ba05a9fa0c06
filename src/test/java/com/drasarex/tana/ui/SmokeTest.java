package com.drasarex.tana.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void appName() {
        assertEquals("Tana", RuntimeEnvironment.getApplication().getString(com.drasarex.tanatrial.R.string.app_name));
    }
}
