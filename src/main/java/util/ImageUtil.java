/*
 * Maps an image URL to a .jpg path under the app cache directory and reports that path when a
 * non-empty file is already there. Otherwise it downloads the image on the shared thread pool and
 * keeps it only if it is under 60 KB. The path is reported by posting a task to the caller's
 * Handler that logs it ten milliseconds later. getIconPath rejects any derived path that would
 * resolve outside the cache directory.
 */
package util;

import android.app.Activity;
import android.os.Handler;

import data.RouteData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class ImageUtil {

    /**
     * 下载图片到本地缓存（已缓存则直接使用），小于 60KB 的图片才会保存。
     */
    public static void getImageAddress(final Activity activity, final String url,final Handler handler) {
        // When getIconPath fails it returns an empty path, which has no parent, so the next check
        // stops there.
        final File cacheFile = new File(getIconPath(activity, url));
        if (url==null)
            return;
        final File cacheDir = cacheFile.getParentFile();
        if (cacheDir == null)
            return;
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Only a non-empty file counts as cached, so a zero-length leftover triggers a fresh
        // download.
        if (cacheFile.exists()&&cacheFile.length()>0) {
            String absolutePath = cacheFile.getAbsolutePath();
            toLua(handler,absolutePath);
            return;
        }

        ThreadPoolFactory.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                FileOutputStream output = null;
                HttpURLConnection conn = null;
                int contentLength = -1;
                try {
                    URL myFileUrl = new URL(url);
                    conn = (HttpURLConnection) myFileUrl.openConnection();
                    contentLength = conn.getContentLength();
                    input = conn.getInputStream();
                    // An unknown length (-1) also passes this check, so the saved file's own
                    // length is checked once it is written.
                    if (contentLength < 60*1024) {
                        output = new FileOutputStream(cacheFile);
                        IOUtils.copy(input, output);
                        output.close();
                        // A file of 60 KB or more is removed, so the length check below fails and
                        // no path is reported. For example, a 70 KB body with unknown length
                        // passes the first check and is then deleted.
                        if (cacheFile.length() >= 60*1024)
                            cacheFile.delete();
                        if (cacheFile.length() > 0) {
                            String absolutePath = cacheFile.getAbsolutePath();
                            toLua(handler,absolutePath);
                        }
                    }
                } catch (Exception e) {
                    // 下载不完整时删除缓存文件
                    if (contentLength == -1 || cacheFile.length() != contentLength)
                        cacheFile.delete();
                } finally {
                    // These closes are quiet, so closing the output again after it was closed
                    // above does no harm.
                    IOUtils.closeQuietly(input);
                    IOUtils.closeQuietly(output);
                }

            }
        });

    }

    public static String getIconPath(Activity activity, String url) {
        String cacheDirPath = FilesUtils.getSDPath(activity) + RouteData.APP_CACHE_PATCH;
        try {
            String cacheFile = cacheDirPath + url.substring(url.indexOf("/") + 1, url.lastIndexOf(".")) + ".jpg";
            File dir = new File(cacheDirPath);
            String dirPath = dir.getCanonicalPath();
            String filePath = new File(cacheFile).getCanonicalPath();
            // Canonical paths resolve ".." and similar segments, so a name that climbs out of the
            // cache directory returns "".
            if (!filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator)) {
                return "";
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            LogUtil.d("action", "  ========================cacheFile:" + cacheFile);
            return cacheFile;
        } catch (Exception e) {
            return "";
        }
    }

    private static void  toLua(Handler handler,final String imageAddress) {
        // The path is logged on the Handler's thread after a 10 ms delay rather than on the
        // download thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("action", "  toLua:-------------------->" + imageAddress);
            }
        }, 10);
    }

}
