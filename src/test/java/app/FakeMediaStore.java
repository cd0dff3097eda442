/*
 * Registered under the MediaStore authority, this provider answers the app's queries from two
 * lists filled by tests: audio rows holding a path, a duration and a title key, and file paths
 * keyed by id. Images added directly and photos made through insert share one id space. Audio
 * queries return every audio row. Any other uri is treated as a lookup of one item's data column.
 */
package app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

// The device's media store, as far as the app asks it: file paths of its items, audio with durations.
// An item has one id in all its tables, as in the store's files table.
public class FakeMediaStore extends ContentProvider {

    private static final String[] AUDIO_COLUMNS = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TITLE_KEY};
    private final List<Object[]> audio = new ArrayList<>();
    private final Map<Long, String> files = new HashMap<>();

    public static FakeMediaStore register() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    public void addAudio(String path, int durationMs, String titleKey) {
        audio.add(new Object[] {path, durationMs, titleKey});
    }

    public Uri addImage(String path) {
        // Ids start at 1 and follow the map's size, so the first image gets 1 and the second gets
        // 2; this holds only because nothing is ever removed.
        files.put(files.size() + 1L, path);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size());
    }

    public String pathOf(Uri uri) {
        return files.get(ContentUris.parseId(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            MatrixCursor cursor = new MatrixCursor(AUDIO_COLUMNS);
            // Rows come back in title key order, not insertion order: rows added as c, a0, a1, b,
            // a2 are returned as a0, a1, a2, b, c.
            audio.stream().sorted(Comparator.comparing(row -> (String) row[2])).forEach(cursor::addRow);
            return cursor;
        }
        // A selection argument takes priority over the uri's id, so a query whose first argument
        // is the id finds the item whatever uri it names; that argument must parse as a number.
        long id = selectionArgs != null ? Long.parseLong(selectionArgs[0]) : ContentUris.parseId(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        // An unknown id gives an empty cursor, not null.
        if (files.containsKey(id)) {
            cursor.addRow(new Object[] {files.get(id)});
        }
        return cursor;
    }

    // The camera's new photo: a place for it in Pictures.
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A missing DISPLAY_NAME concatenates as "null.jpg".
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + ".jpg";
        return addImage(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name).getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
