package util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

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
        File dir = new File(Environment.getExternalStorageDirectory() + route);
        dir.mkdirs();
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, fileName));
            IOUtils.write(text, out, "UTF-8");
        } catch (IOException e) {
            LogUtil.e("FilesUtils", "write " + fileName + ": " + e);
        } finally {
            IOUtils.closeQuietly(out);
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
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            LogUtil.e("FilesUtils", "read " + fileName + ": " + e);
            return "";
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
}
