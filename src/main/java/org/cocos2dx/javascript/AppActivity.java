/*
 * Builds the game's native helpers when the activity is created and keeps them in static fields
 * for the script side, then passes every activity result and permission answer Android delivers on
 * to those helpers. The analytics and upload singletons are only initialised here.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.analytics.AppsFlyerManager;
import app.billing.GooglePayManager;
import app.filepicker.FileSelector;
import app.imagepicker.ImagePicker;
import app.oss.OssUploader;
import app.voice.AgoraVoice;

public class AppActivity extends Activity {

    // The script side reaches Java through static members.
    public static GooglePayManager googlePayManager;
    public static ImagePicker imagePicker;
    public static FileSelector fileSelector;
    public static AgoraVoice agoraVoice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each onCreate replaces the static helpers, so a recreated activity hands the script side
        // new ones; until the first onCreate the fields are null.
        googlePayManager = new GooglePayManager();
        googlePayManager.setActivity(this);
        imagePicker = new ImagePicker();
        imagePicker.setActivity(this);
        fileSelector = new FileSelector(this);
        agoraVoice = new AgoraVoice();
        agoraVoice.initAgoraEngine(this);
        AppsFlyerManager.getInstance().init2(this);
        OssUploader.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity does not route by request code: each result goes to both pickers and each
        // permission answer to three helpers, so every handler also sees codes started by the
        // others.
        imagePicker.onActivityResult(requestCode, resultCode, data);
        fileSelector.onFileSelectResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        fileSelector.onPermissionResult(requestCode);
        agoraVoice.onPermissionResult(requestCode);
        imagePicker.onRequestPermissionsResult(requestCode, grantResults);
    }
}
