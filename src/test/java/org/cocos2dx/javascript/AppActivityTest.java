/*
 * Starts the activity directly, without AppTestSupport.start, so the microphone request made at
 * start-up is still pending and can be granted.
 */
package org.cocos2dx.javascript;

import static app.AppTestSupport.answerLastRequest;
import static app.AppTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startCreatesEachPartAndRoutesPermissionAnswers() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertNotNull(AppActivity.googlePayManager);
        assertNotNull(AppActivity.imagePicker);
        assertNotNull(AppActivity.fileSelector);
        // Creating the voice engine logs exactly one line under RtcEngine, naming the configured
        // app id.
        assertEquals(Arrays.asList("engine created for app id YOUR_AGORA_APP_ID"), logs("RtcEngine"));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 11 is the start-up microphone request code; granting it lets the voice helper finish and
        // log its engine as initialised.
        assertEquals(11, answerLastRequest(activity, true));
        assertTrue(logs("AgoraVoice").contains("AgoraEngine had inited."));
    }
}
