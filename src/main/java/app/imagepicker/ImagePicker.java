/*
 * Lets the host activity get a picture from the gallery or the camera, sends it through the system
 * crop activity, and passes the resulting file path to the script layer by evaluating
 * cc.onGetPhotoPath on the GL thread. pickImage and takePhoto set pickType, check permissions, and
 * then either launch directly or request the missing permissions with code 1001 or 1002, which
 * onRequestPermissionsResult maps back to the matching launcher. Results come back through
 * onActivityResult with request code 1 for the gallery, 2 for the camera and 3 for the crop.
 * setActivity must run first, and photoPath, cameraUri, cropUri and pickType carry state from each
 * launch to its result callback.
 */
package app.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ImagePicker {
    /**
     * Log tag for most messages here; the Base64 helper logs under its own tag instead.
     */
    private static String  TAG = "IMAGE_PICKER";
    /**
     * Static, so every instance and the static helpers share one activity; it stays null until
     * setActivity is called.
     */
    private static  Activity activity;
    /**
     * Set to 1 by pickImage and to 2 by takePhoto; cropPhoto and the crop-result branch read it to
     * decide where the cropped image lives.
     */
    public int pickType = 1;  // 1 是相册   2 调用相机
    /**
     * Written only by openCamera before Android Q; the gallery path with a null intent reports
     * this value, which may still be the empty string.
     */
    public String photoPath = "";
    /**
     * Overwritten on every openCamera call, even with null, and read again by the camera and crop
     * results on Android Q and above.
     */
    public Uri cameraUri = null;
    /**
     * Set by cropPhoto before the crop activity starts, and read when request code 3 returns.
     */
    public Uri cropUri = null;
    /*
    图片以 JPEG 质量 30 压缩后转成 Base64
     */
    public static String encodeBitmapToBase64(Bitmap image) {
        // Returns null for a null bitmap or if an IOException is thrown; NO_WRAP keeps the output
        // on one line, so it can sit inside a single-quoted script argument. Closing a
        // ByteArrayOutputStream has no effect, so toByteArray still works after close and the
        // second close in finally is harmless.
        String result = null;
        ByteArrayOutputStream baos = null;
        if (image != null) {
            try {
                baos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("pickImg", "io exception111");
            } finally {
                try {
                    if (baos != null) {
                        baos.flush();
                        baos.close();
                    }
                } catch (IOException e) {
                    Log.i("pickImg", "io exception222");
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Turns a URI into a filesystem path by reading the MediaStore DATA column; it returns null
     * below KitKat and for document authorities or schemes it does not handle.
     */
    private String getPathFromUri(final Uri uri) {
        String filePath = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {   //版本过低，
            return filePath;
        } else {   //4.4以上
            if (DocumentsContract.isDocumentUri(activity, uri)) {     //判断是否是以“document”协议的uri
                final String docId = DocumentsContract.getDocumentId(uri);   //根据id解析
                if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                    // A media document id has the form type:id, for example "image:42", which
                    // gives the selection "_id=42" against the external images table.
                    final String id = docId.split(":")[1];
                    final String selection = MediaStore.Images.Media._ID + "=" + id;
                    filePath = getDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
                } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                    // The downloads document id is parsed as a long, so a non-numeric id throws
                    // NumberFormatException here.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    filePath = getDataColumn(contentUri, null);
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {     //一般的uri
                filePath = getDataColumn(uri, null);
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {    //file类型的uri
                filePath = uri.getPath();
            }
        }
        return filePath;
    }

    /**
     * Builds a timestamped name such as yyyyMMdd_HHmmss.jpg, so two calls within the same second
     * produce the same file name. Returns null when external storage is not mounted, and the
     * directory is created before that check is made.
     */
    private static File createImageFile() throws IOException {
        String imageFileName        =  new SimpleDateFormat("yyyyMMdd_HHmmss", Locale
                .getDefault()).format(new Date()) + ".jpg";
        File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Pictures" + File.separator + "abc");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        File imageFile =  new File(appDir, imageFileName);
        String state = Environment.getExternalStorageState(imageFile);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return imageFile;
    }
    /**
     * Inserts an empty MediaStore image row and returns its content URI for the camera to write
     * into; insert can return null. The display name is the current time in milliseconds.
     */
    private static Uri insertImageUri() {
        ContentValues values = new ContentValues();
        /* 使用当前系统时间作为文件名 */
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,
                System.currentTimeMillis() + "");
        //判断版本是否在29以上，可以使用相对路径
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from API 29, so older versions keep the default location.
            values.put(MediaStore.Images.ImageColumns.
                    RELATIVE_PATH, "Pictures/" + "preventpro");
        }
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/JPEG");
        return activity.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Queries the URI and returns the DATA column of the first row, or null when the cursor is
     * null or has no rows; the cursor is closed in both cases.
     */
    private String getDataColumn(Uri uri, String selection) {
        String filePath= null;
        Cursor cursor = activity.getContentResolver().query(uri, null, selection, null, null);
        if ( cursor != null ) {
            if ( cursor.moveToFirst() ) {
                filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            cursor.close();
        }
        return filePath;
    }
    /**
     * Does nothing when no app handles the capture intent. On Q and above the photo goes into a
     * new MediaStore row. Below Q it goes into a file, shared through a FileProvider content URI
     * on N and above, because file URIs cannot be passed to another app there.
     */
    public void openCamera(){

        Log.i(TAG, "callCamera调用");
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            Uri photoUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                photoUri = insertImageUri();
            } else {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    ex.printStackTrace();
                }
                if (photoFile != null) {
                    // Recorded before launch, because below Q the camera result is read back from
                    // this path.
                    this.photoPath =    photoFile.getAbsolutePath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoUri = FileProvider.getUriForFile(activity,
                                "com.ludo.ludoapp.fileprovider",
                                photoFile);
                    } else {
                        photoUri = Uri.fromFile(photoFile);
                    }
                }
            }
            // cameraUri is stored even when null, which replaces any earlier value.
            System.out.println("photoUri = " + photoUri);
            this.cameraUri = photoUri;
            // Continue only if the File was successfully created
            if (photoUri != null) {
                // Before Lollipop the grant flags on the intent do not cover the EXTRA_OUTPUT URI,
                // so write and read access is granted explicitly to every package that can handle
                // the intent.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Request code 2 sends the result to the camera case in onActivityResult.
                activity.startActivityForResult(takePictureIntent, 2);
            }
        }
    }
    /**
     * Opens the image picker; request code 1 sends the chosen URI to the gallery case.
     */
    public void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        activity.startActivityForResult(intent, 1);
    }
    /**
     * Must be called before any other instance method, because they all go through the static
     * activity.
     */
    public void setActivity(AppActivity _activity) {
        activity = _activity;
    }
    /**
     * Cancelled results are dropped without any callback to the script layer, and request codes
     * other than 1, 2 and 3 are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        Log.i(TAG, "onActivityResult requestCode = "+ requestCode);
        Log.i(TAG, "onActivityResult resultCode = "+ resultCode);
        if(resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        Runnable runnable;
        switch (requestCode) {
            case 1:
                //相册
                Log.i(TAG, "调用相册回调");
                if(intent != null) {
                    Uri imgUri =    intent.getData();
                    // The picked image is never reported directly; it first goes through
                    // cropPhoto, and the path is reported when request code 3 returns.
                    cropPhoto(imgUri);
                } else {
                    // %s sits inside single quotes, so the call becomes, for example,
                    // cc.onGetPhotoPath('/sdcard/x.jpg').
                    final String script = String.format("cc.onGetPhotoPath('%s')", photoPath);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Cocos2dxJavascriptJavaBridge.evalString(script);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The script is posted to the GL thread, because the JavaScript bridge is
                    // driven from that thread rather than the UI thread.
                    Cocos2dxHelper.runOnGLThread(runnable);
                }
                break;
            case 2:
                Log.i(TAG, "调用相机回调");
                // On Q and above the camera image is cropped through its MediaStore URI; below Q
                // cropping is skipped and photoPath is reported directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cropPhoto(cameraUri);
                } else {
                    //相机
                    String base64Image = encodeBitmapToBase64(
                            BitmapFactory.decodeFile(photoPath));
                    Log.i("pickImg ", "base64Image = " + base64Image);
                    final String script = String.format("cc.onGetPhotoPath('%s')", photoPath);
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Cocos2dxJavascriptJavaBridge.evalString(script);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    Cocos2dxHelper.runOnGLThread(runnable);
                }

                break;
            case 3:
                // A crop that returns no intent ends the flow without notifying the script layer.
                if (intent == null) {
                    return;
                }
                Log.i(TAG, "裁剪完成" + intent.getData());
                switch (pickType) {
                    // 相册
                    case 1:
                        String path;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            // For the gallery, cropUri is the file URI of clip.jpg, so
                            // getPathFromUri takes its file-scheme branch and returns
                            // uri.getPath().
                            path = getPathFromUri(cropUri);
                        } else {
                            path = getDataColumn(cropUri,null);
                        }
                        File imagePath = new File(path);
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        String base64 = encodeBitmapToBase64(bitmap);
                        // Only this branch passes a second argument, the Base64 JPEG of the
                        // cropped image, next to the path.
                        String javaScriptCode = String.format("cc.onGetPhotoPath('%s','%s')", path,base64);
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Cocos2dxJavascriptJavaBridge.evalString(javaScriptCode);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        break;
                    // 相机
                    case 2:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // cameraUri is a MediaStore content URI here, so the path comes from
                            // the content-scheme branch that reads the DATA column.
                            String filePath = getPathFromUri(cameraUri);
                            String base64Image = encodeBitmapToBase64(
                                    BitmapFactory.decodeFile(filePath));
                            final String script = String.format("cc.onGetPhotoPath('%s')", filePath);
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString(script);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        } else {
                            String base64Image = encodeBitmapToBase64(
                                    BitmapFactory.decodeFile(this.photoPath));
                            // Below Q the reported path is the file chosen in openCamera.
                            final String script = String.format("cc.onGetPhotoPath('%s')", this.photoPath);
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString(script);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        }
                        break;
                    // Any other pickType value returns before a runnable is posted.
                    default:
                        return;
                }
                // Posts whichever script the pickType branch built.
                Cocos2dxHelper.runOnGLThread(runnable);
        }
    }
    /**
     * The launcher runs only if every result is GRANTED; an empty grantResults array skips the
     * loop, so the request code alone decides.
     */
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (requestCode == 1001) {
            pickFromGallery();
        } else if (requestCode == 1002) {
            openCamera();
        }
    }

    /**
     * Only storage permissions are checked for the gallery; the camera permission is checked only
     * in takePhoto.
     */
    public void pickImage(){
        Log.i(TAG, "pickImage");
        pickType = 1;
        String[] permis = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        List<String> deniedPermissions = new ArrayList<>();
        for(String per : permis) {
            if(ContextCompat.checkSelfPermission(activity,per) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(per);
            }
        }
        if(deniedPermissions.size() == 0) {
            pickFromGallery();
        } else {
            // Only the missing permissions are requested, and code 1001 resumes with
            // pickFromGallery once all are granted.
            String[] deniedPermissionsAry = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            ActivityCompat.requestPermissions(activity, deniedPermissionsAry, 1001);
        }


    }
    /**
     * 裁剪
     */
    public void cropPhoto(Uri uri) {
        // Asks the crop activity for a 1:1 crop scaled to 120 by 120 pixels, written to cropUri
        // instead of being returned in the intent.
        Log.i(TAG, "startPhotoZoom uri === " + uri);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", true);//是否支持剪切
        intent.putExtra("aspectX", 1);//左右比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 120);// 输出图片大小
        intent.putExtra("outputY", 120);

        //如果设备版本在7.0及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // For the camera on N and above the crop overwrites the source URI; ClipData carries
            // that URI so the read and write grant flags apply to it.
            if(pickType == 2) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setClipData(ClipData.newRawUri("output",uri));
                cropUri = uri;
            } else if(pickType == 1) {
                // The gallery crop goes to a fixed clip.jpg in the external storage root, so each
                // crop replaces the previous one.
                cropUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/clip.jpg");

            }

        }  else {
            // 7.0 以下使用固定的裁剪输出文件
            cropUri =   Uri.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/clip.jpg");
        }
        Log.i("pickImg uriClipUri=====", cropUri+"");
        // On N and above, a pickType other than 1 or 2 leaves cropUri at its previous value, which
        // then becomes the output.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

        // With return-data set to false, the result is read from the output file rather than from
        // intent extras.
        intent.putExtra("return-data", false);//是否需要返回
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());// 图片格式
        intent.putExtra("noFaceDetection", true);

        // Request code 3 sends the result to the crop case, which branches on pickType.
        activity.startActivityForResult(intent, 3);
    }


    /**
     * Sets pickType to 2 before the permission check, so the later crop result is read as a camera
     * result. The camera permission is added to the storage permissions, and code 1002 resumes
     * with openCamera.
     */
    public void takePhoto()
    {
        pickType = 2;
        Log.i(TAG, "takePhoto调用");
        String[] permis = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        List<String> deniedPermissions = new ArrayList<>();
        for(String per : permis) {
            if(ContextCompat.checkSelfPermission(activity,per) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(per);
            }
        }
        if(deniedPermissions.size() == 0) {
            openCamera();
        } else {
            String[] deniedPermissionsAry = deniedPermissions.toArray(new String[deniedPermissions.size()]);
            ActivityCompat.requestPermissions(activity, deniedPermissionsAry, 1002);
        }
    }
}
