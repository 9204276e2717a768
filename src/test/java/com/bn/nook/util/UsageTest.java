package com.bn.nook.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    @Test
    public void eventReachesKpiAndUsageReporters() {
        Usage.log(RuntimeEnvironment.getApplication(), Usage.Library__start, "home");

        assertEquals("Library/start/home", ShadowLog.getLogsForTag("KpiUtility").get(0).msg);
        assertEquals("Library/start/home", ShadowLog.getLogsForTag("DeviceUsageUtility").get(0).msg);
    }
}
