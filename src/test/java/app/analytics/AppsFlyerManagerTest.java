/*
 * Checks analytics start-up and event logging through the lines the analytics library writes under
 * its log tags once the app has started.
 */
package app.analytics;

import static app.AppTestSupport.logs;
import static app.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerManagerTest {

    @Test
    public void startReportsConversionDataToTheListener() {
        start();
        assertTrue(logs("LOG_TAG").contains("attribute: af_status = Organic"));
    }

    @Test
    public void logEventHandsTheValueOnlyUnderAKey() {
        start();
        AppsFlyerManager.getInstance().logEvent2("level_up", "level", 3);
        // An empty key must leave the event's value map empty, instead of adding an entry under an
        // empty string.
        AppsFlyerManager.getInstance().logEvent2("level_up", "", 3);
        assertEquals(Arrays.asList("start, dev key YOUR_APPSFLYER_DEV_KEY", "logEvent level_up {level=3}", "logEvent level_up {}"),
                logs("AppsFlyerLib"));
    }
}
