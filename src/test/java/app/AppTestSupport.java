package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

// Starts the app as Android does and plays the user's and the device's side of it.
public final class AppTestSupport {

    // The app, once the user has said no to the microphone question it asks at start.
    public static AppActivity start() {
        // setup() runs create, start and resume, so the startup microphone question is already
        // pending here.
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        answerLastRequest(activity, false);
        return activity;
    }

    public static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    // The scripts handed to the game's script side.
    public static List<String> scripts() {
        return logs("Cocos2dxJavascriptJavaBridge");
    }

    // Answers the app's last permission question as the user, through Android; returns its request code.
    public static int answerLastRequest(Activity activity, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // An int array starts as zeros, which is PERMISSION_GRANTED. A grant also records the
        // permission with the app, so later permission checks pass as well.
        int[] results = new int[request.requestedPermissions.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Android asks the question through an activity started for a result. Taking that activity
        // off the queue leaves the app's own next intent first for the caller.
        Intent question = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(question, Activity.RESULT_OK, answer);
        return request.requestCode;
    }
}
