/*
 * Reads and writes small UTF-8 text files under external storage, addressed by a route from its
 * root plus a file name, and picks a base folder for app data. Errors are logged, not thrown: a
 * failed write is lost, and a missing or unreadable file reads as "".
 */
package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class FilesUtils {

    /**
     * External storage when it is mounted, else the app's files folder; no trailing "/".
     */
    public static String getSDPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getAbsolutePath();
    }

    public static void writeSdcardAndRoute(String route, String fileName, String text) {
        try {
            // route is joined straight onto the storage path, so it must start with "/".
            // commons-io creates any missing parent folders. Unlike getSDPath, this doesn't check
            // whether storage is mounted.
            FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory() + route, fileName), text, "UTF-8");
        } catch (IOException e) {
            LogUtil.e("FilesUtils", "write " + fileName + ": " + e);
        }
    }

    /**
     * The file's text, or "" when there is none.
     */
    public static String readSdCardAndRoute(String route, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory() + route, fileName);
        if (!file.exists()) {
            return "";
        }
        try {
            return FileUtils.readFileToString(file, "UTF-8");
        } catch (IOException e) {
            LogUtil.e("FilesUtils", "read " + fileName + ": " + e);
            return "";
        }
    }
}
