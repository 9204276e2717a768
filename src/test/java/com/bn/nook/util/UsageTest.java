/*
 * Checks that Usage.log sends each event only to the reporters its flags pick, read back from the
 * log lines that each reporter writes under its own tag as "category/action/extra".
 */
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
        // The name's two parts around the double underscore become the logged category and action,
        // so this is expected as "Library/start/home" in both logs.
        Usage.log(RuntimeEnvironment.getApplication(), Usage.Library__start, "home");

        assertEquals("Library/start/home", ShadowLog.getLogsForTag("KpiUtility").get(0).msg);
        assertEquals("Library/start/home", ShadowLog.getLogsForTag("DeviceUsageUtility").get(0).msg);
    }

    @Test
    public void eachEventGoesWhereItsFlagsSay() {
        Usage.log(RuntimeEnvironment.getApplication(), "Shop__start", "usage");
        // With no extra given, the extra is logged as the text "null".
        Usage.log(RuntimeEnvironment.getApplication(), Usage.Oobe__done);
        Usage.log(RuntimeEnvironment.getApplication(), Usage.Shop__detail_initial_shown, "kpi");
        // A name that Usage does not know reaches neither log, which the counts below check.
        Usage.log(RuntimeEnvironment.getApplication(), "Shop__no_such_event", "none");

        assertEquals(1, ShadowLog.getLogsForTag("KpiUtility").size());
        assertEquals("Shop/detail_initial_shown/kpi", ShadowLog.getLogsForTag("KpiUtility").get(0).msg);
        assertEquals(2, ShadowLog.getLogsForTag("DeviceUsageUtility").size());
        assertEquals("Shop/start/usage", ShadowLog.getLogsForTag("DeviceUsageUtility").get(0).msg);
        assertEquals("Oobe/done/null", ShadowLog.getLogsForTag("DeviceUsageUtility").get(1).msg);
    }
}
