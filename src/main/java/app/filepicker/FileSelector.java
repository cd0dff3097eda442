/*
 * Lets Cocos2d-x JavaScript pick a local media file or list audio files, and reports each result
 * by evaluating cc.onSelectedFile or cc.onFileList on the GL thread. requestSelectFile and
 * requestAudioPermissionAndList first check READ_EXTERNAL_STORAGE. When it is missing, they
 * request it with code 101 or 103 and keep the type or count in fields, and onPermissionResult
 * reads those fields to resume. The chooser starts with request code 102, and the host activity
 * must forward its result to onFileSelectResult, which turns the returned Uri into a filesystem
 * path through getPathFromUri or getDataColumn. The host must also forward permission results to
 * onPermissionResult.
 */
package app.filepicker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class FileSelector
{
    private static String TAG = "READ_FILE";
    private Activity activity = null;
    /**
     * Type code kept between requestSelectFile and onPermissionResult, so the chooser opens with
     * the same filter after permission code 101. openFileChooser gives the meaning of each code.
     */
    private int fileType = 1;
    /**
     * Audio list limit kept for the resume after permission code 103. The initial 50 applies only
     * if onPermissionResult(103) arrives before any call to requestAudioPermissionAndList.
     */
    private int maxCount =50;

    /**
     * The activity serves the permission checks, the content resolver and the chooser launch, so
     * it must be the same activity that forwards activity results and permission results here.
     */
    public FileSelector(Activity activity) {
        this.activity = activity;
    }

    // Escapes a value for use inside a single-quoted JS string literal.
    private static String escapeJs(String value) {
        // A null value passes through, and String.format then prints the text null between the
        // quotes.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first; otherwise the backslashes added for quotes and newlines
        // would be doubled again. For example a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Reads the _data column, which holds a filesystem path, from the first row that matches
     * selection. Returns null when the query gives no cursor or no rows, and getColumnIndexOrThrow
     * throws IllegalArgumentException if the provider lacks the column. The finally block closes
     * the cursor on every exit.
     */
    public String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = new String[] {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Queries the MediaStore audio table ordered by TITLE_KEY and builds a JSON array string of up
     * to cnt file paths. The array is both returned and sent to cc.onFileList, and any exception
     * during the scan turns it into [].
     */
    public String listAudioFiles(int cnt) {
        String sResult = "[]";
        Cursor musicCursor  = null;
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try {
            musicCursor = activity.getContentResolver().query(musicUri, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
            boolean firstItem = true;
            int resultCount = 0;
            sResult = "[";
            // A cnt of zero or less yields [] because the limit test fails on the first row.
            while (musicCursor.moveToNext() && resultCount < cnt) {
                int pathCol = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                int durationCol = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);

                String pathVal = musicCursor.getString(pathCol);
                int durationVal = musicCursor.getInt(durationCol);
                File f = new File(pathVal);

                // Duration is in milliseconds, so a 900 ms clip, or a row whose file no longer
                // exists, is skipped without counting toward cnt.
                if (!f.exists() || durationVal <= 1000) {
                    continue;
                }
                resultCount++;
                if (firstItem) {
                    firstItem = false;
                } else {
                    sResult += ",";
                }
                // The path is escaped for a JSON string here, and escapeJs later escapes the whole
                // array again for the single-quoted JS literal. A backslash in a path therefore
                // reaches the call as four backslashes; JS parsing leaves two, and JSON parsing
                // leaves one.
                sResult += "\"" + pathVal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            }
            sResult += "]";
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Any partly built string is discarded, so the returned and sent value is always a
            // closed array.
            sResult = "[]";
        }
        finally {
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
        final String js = String.format("cc.onFileList('%s')",escapeJs(sResult));
        // evalString is queued to the Cocos2d-x GL thread instead of running on the calling
        // thread, while the same string is also returned directly.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(js);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return sResult;
    }

    /**
     * Resolves a content or file Uri to a filesystem path and returns null for anything it does
     * not recognise. Plain content Uris, or any Uri before KitKat, go straight to the _data
     * column. Document Uris branch on provider authority, and each branch decodes the document id.
     */
    @SuppressLint({"NewApi"})
    public String getPathFromUri(Context context, Uri uri) {
        String path = null;
        Uri contentUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !DocumentsContract.isDocumentUri(context, uri)) {
            if ("content".equalsIgnoreCase(uri.getScheme())) {
                path = getDataColumn(context, uri, null, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                path = uri.getPath();
            }
        } else {
            if (isExternalStorageDocument(uri)) {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                // Only the primary volume is mapped. For example, the id primary:Music/a.mp3 gives
                // the external storage directory followed by /Music/a.mp3, and other volumes leave
                // path null.
                if ("primary".equalsIgnoreCase(split[0])) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else {
                if (isDownloadsDocument(uri)) {
                    String docId = DocumentsContract.getDocumentId(uri);
                    // A downloads document id is the file's path after "raw:", a media store id
                    // after "msf:", or else a number appended to the public downloads content Uri.
                    if (docId.startsWith("raw:")) {
                        path = docId.substring(4);
                    } else if (docId.startsWith("msf:")) {
                        path = getDataColumn(context, MediaStore.Files.getContentUri("external"), "_id=?", new String[] {docId.substring(4)});
                    } else {
                        path = getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)), null, null);
                    }
                } else {
                    if (isMediaDocument(uri)) {
                        // Media document ids look like "audio:42". The prefix chooses the
                        // MediaStore table, the files table for any other prefix, and the number
                        // is matched against _id.
                        String[] split = DocumentsContract.getDocumentId(uri).split(":");
                        String type = split[0];
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            contentUri = MediaStore.Files.getContentUri("external");
                        }
                        // split[1] must exist, so a media id with no colon throws
                        // ArrayIndexOutOfBoundsException.
                        path = getDataColumn(context, contentUri, "_id=?", new String[] {
                                split[1]});
                    }
                }
            }
        }
        return path;
    }

    /**
     * Fallback used before KitKat; unlike getPathFromUri, it queries _data whatever the Uri
     * scheme.
     */
    public String getDataPath(Uri uri) {
        return getDataColumn(activity, uri, null, null);
    }

    /**
     * Each of these checks compares the Uri authority exactly, so a null authority gives false.
     */
    public boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Stores cnt before the permission check so the resume in onPermissionResult(103) uses it.
     * When permission is already granted, the list is built at once and its return value dropped,
     * so cc.onFileList is the only way the result reaches JS.
     */
    public void requestAudioPermissionAndList(int cnt)
    {
        maxCount = cnt;
        int hasPermission = ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE );
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 103);
        } else {
            listAudioFiles(maxCount);
        }
    }
    public void onFileSelectResult(int requestCode, int resultCode, Intent data)
    {
        Log.i(TAG, "checkSelfPermission  req code: " + requestCode + " resultCode:" + resultCode);
        // 102 is the chooser request started by openFileChooser. Cancelled picks are ignored.
        if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            String filePath;
            // For an accepted pick, data must carry a Uri; a file Uri gives its path directly.
            Uri uri = data.getData();
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                filePath = uri.getPath();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    filePath = getPathFromUri(activity, uri);
                } else {
                    filePath = getDataPath(uri);
                }
            }

            Log.i(TAG, "read file path : " + filePath);

            // When no path could be resolved, JS receives the string 'null'.
            final String js = String.format("cc.onSelectedFile('%s')",escapeJs(filePath));

            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Cocos2dxJavascriptJavaBridge.evalString(js);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void onPermissionResult(int requestCode)
    {
        // Receives only the request code, so it resumes the deferred request with the type or
        // count saved in the fields without seeing whether the permission was granted.
        if (requestCode == 101) {
            openFileChooser(fileType);
        } else if (requestCode == 103) {
            listAudioFiles(maxCount);
        }
    }

    /**
     * Saves fileType for the resume after permission code 101, then opens the chooser at once if
     * READ_EXTERNAL_STORAGE is already granted.
     */
    public void requestSelectFile(int fileType) {
        this.fileType = fileType;
        int hasPermission = ContextCompat.checkSelfPermission( activity, Manifest.permission.READ_EXTERNAL_STORAGE );
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
        } else {
            openFileChooser(fileType);
        }
    }

    public void openFileChooser(int fileType) {
        Log.i(TAG, "selectLocalFile fileType: " + fileType);
        String mimeType = "*/*";
        // Type codes: 3 image, 2 video, 1 audio, 4 video or image (all files, narrowed by
        // EXTRA_MIME_TYPES below), anything else all files.
        if (fileType == 3){
            mimeType = "image/*";
        } else if (fileType == 2) {
            mimeType = "video/*";
        } else if (fileType == 1) {
            mimeType = "audio/*";
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType(mimeType);
        if (fileType == 4) {
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"video/*", "image/*"});
        }
        // CATEGORY_OPENABLE limits results to Uris that can be opened as streams.
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // onFileSelectResult checks for this code 102.
        activity.startActivityForResult(i, 102);
    }
}
