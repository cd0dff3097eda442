package common.io.storage;

import android.os.Environment;

import java.io.File;

public class StorageHelper {

    // The state of the storage that holds the file, one of the Environment.MEDIA_* values.
    public static String getStorageState(File file) {
        return Environment.getExternalStorageState(file);
    }
}
