/*
 * Follows the image picker's two routes, gallery and camera. Each route asks for permission, opens
 * its source app, then a crop app, and ends in one script call. Tests act for every app: they
 * answer permission requests, take each started intent in turn through nextStarted, write a JPEG
 * where that app was told to, and return the result. FakeMediaStore is registered before each test
 * so that gallery and camera uris map to file paths.
 */
package app.imagepicker;

import static app.AppTestSupport.answerLastRequest;
import static app.AppTestSupport.scripts;
import static app.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import app.FakeMediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private AppActivity activity;
    private FakeMediaStore store;

    @Before
    public void setUp() {
        activity = start();
        store = FakeMediaStore.register();
    }

    @Test
    public void galleryPhotoIsCroppedAndSentWithItsJpeg() throws IOException {
        AppActivity.imagePicker.pickImage();
        // The gallery uses request code 1001; the camera uses 1002.
        assertEquals(1001, answerLastRequest(activity, true));
        Intent gallery = nextStarted();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(store.addImage("/sdcard/DCIM/cat.jpg")));

        Intent crop = nextStarted();
        // The crop intent names its output file through EXTRA_OUTPUT; the test writes the cropped
        // image there itself.
        String path = crop.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getPath();
        writePhoto(path);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());

        // The gallery route sends two arguments, the cropped file's path and its bytes in Base64,
        // while the camera route sends only the path.
        Matcher m = Pattern.compile("cc\\.onGetPhotoPath\\('(.*)','(.*)'\\)").matcher(scripts().get(0));
        assertTrue(scripts().get(0), m.matches());
        assertEquals(path, m.group(1));
        byte[] jpeg = Base64.decode(m.group(2), Base64.DEFAULT);
        // 0xFF 0xD8 opens every JPEG, and a width of 120 matches the bitmap writePhoto wrote, so
        // the sent bytes decode to the test's image.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(120, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void galleryStaysClosedWhenItsPermissionsAreDenied() {
        AppActivity.imagePicker.pickImage();
        assertEquals(1001, answerLastRequest(activity, false));
        // A denied answer must leave no activity started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cameraPhotoIsCroppedAndSentAsItsPath() throws IOException {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // Registers a camera activity matching ACTION_IMAGE_CAPTURE with the default category, so
        // that the capture intent resolves on the device.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        AppActivity.imagePicker.takePhoto();
        assertEquals(1002, answerLastRequest(activity, true));
        Intent shot = nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // The capture output uri comes from the media store's insert, so pathOf gives the Pictures
        // path where the photo must be written.
        String path = store.pathOf(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertNotNull(path);
        writePhoto(path);
        // The camera returns no data intent, so only the output uri chosen beforehand locates the
        // photo.
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);

        Intent crop = nextStarted();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(Collections.singletonList("cc.onGetPhotoPath('" + path + "')"), scripts());
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    // What the camera or the crop app leaves at the path it was given.
    private static void writePhoto(String path) throws IOException {
        File file = new File(path);
        // The parent folder is created first because the target folder may not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
