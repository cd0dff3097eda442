/*
 * Follows the file selector from its permission request, through the chooser intent, to the script
 * call that reports the chosen file's path, and also checks its audio listing. Tests register
 * FakeMediaStore so that content uris resolve to paths. They answer the selector's permission
 * request through AppTestSupport before the chooser appears. The number passed to
 * requestSelectFile chooses the mime type: 3 gives images, and 4 gives video or images.
 */
package app.filepicker;

import static app.AppTestSupport.answerLastRequest;
import static app.AppTestSupport.scripts;
import static app.AppTestSupport.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.FakeMediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    @Test
    public void pickedFileIsSentAsItsPath() {
        FakeMediaStore store = FakeMediaStore.register();
        Uri photo = store.addImage("/sdcard/DCIM/cat.jpg");

        AppActivity.fileSelector.requestSelectFile(3);
        // File selection uses request code 101; the audio list uses 103.
        assertEquals(101, answerLastRequest(activity, true));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());

        // A file uri gives its own path, a media store uri is looked up to its stored path, and
        // the cancelled result produces no script call.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("cc.onSelectedFile('/sdcard/a.png')", "cc.onSelectedFile('/sdcard/DCIM/cat.jpg')"), scripts());
    }

    @Test
    public void videoOrImageDocumentsAreSentAsTheirPaths() {
        FakeMediaStore store = FakeMediaStore.register();
        long photo = ContentUris.parseId(store.addImage("/sdcard/DCIM/cat.jpg"));
        // Each authority needs a registered documents provider so that its uris count as document
        // uris.
        String downloads = "com.android.providers.downloads.documents", media = "com.android.providers.media.documents";
        addDocumentsProvider(downloads);
        addDocumentsProvider(media);

        AppActivity.fileSelector.requestSelectFile(4);
        answerLastRequest(activity, true);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("*/*", chooser.getType());
        assertArrayEquals(new String[] {"video/*", "image/*"}, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // The raw: id carries the path itself, while the msf: and document: ids name photo's media
        // store id, so both of those resolve to cat.jpg's path.
        for (Uri document : new Uri[] {DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/clip.mp4"),
                DocumentsContract.buildDocumentUri(downloads, "msf:" + photo), DocumentsContract.buildDocumentUri(media, "document:" + photo)}) {
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(document));
        }
        assertEquals(Arrays.asList("cc.onSelectedFile('/sdcard/Download/clip.mp4')", "cc.onSelectedFile('/sdcard/DCIM/cat.jpg')",
                "cc.onSelectedFile('/sdcard/DCIM/cat.jpg')"), scripts());
    }

    @Test
    public void audioListHasOnlyExistingClipsOverASecond() throws Exception {
        FakeMediaStore store = FakeMediaStore.register();
        File dir = activity.getFilesDir();
        String a = new File(dir, "a.mp3").getPath(), b = new File(dir, "b.mp3").getPath();
        String c = new File(dir, "c.mp3").getPath(), shortClip = new File(dir, "short.mp3").getPath();
        // Every path except gone.mp3 is created, so that row must be dropped for its missing file.
        for (String path : new String[] {a, b, c, shortClip}) {
            new File(path).createNewFile();
        }
        // short.mp3 at exactly 1000 ms is dropped and a.mp3 at 1001 ms is kept, so the cut is
        // strictly over one second. After sorting by title key, the valid clips run a, b, c, and
        // only the first two are expected for argument 2.
        store.addAudio(c, 5000, "c");
        store.addAudio(shortClip, 1000, "a0");
        store.addAudio(new File(dir, "gone.mp3").getPath(), 5000, "a1");
        store.addAudio(b, 5000, "b");
        store.addAudio(a, 1001, "a2");

        AppActivity.fileSelector.requestAudioPermissionAndList(2);
        assertEquals(103, answerLastRequest(activity, true));
        String list = "[\"" + a + "\",\"" + b + "\"]";
        // Granting permission delivers the list once as a script, and listAudioFiles returns the
        // same JSON text directly.
        assertEquals(Collections.singletonList("cc.onFileList('" + list + "')"), scripts());
        assertEquals(list, AppActivity.fileSelector.listAudioFiles(2));
    }

    @Test
    public void audioListIsEmptyWithoutAMediaStore() {
        // With no media store registered, the list is still both returned and reported, as an
        // empty JSON array.
        assertEquals("[]", AppActivity.fileSelector.listAudioFiles(5));
        assertEquals(Collections.singletonList("cc.onFileList('[]')"), scripts());
    }

    // A documents app on the device, as Android finds one for a document uri.
    private void addDocumentsProvider(String authority) {
        // Package and class names are derived from the authority, so each call registers a
        // distinct component.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = authority;
        provider.name = authority + ".Provider";
        shadowOf(activity.getPackageManager()).addOrUpdateProvider(provider);
        shadowOf(activity.getPackageManager()).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }
}
