/*
 * Exercises ImageUtil's image cache against a local MockWebServer under Robolectric. The first
 * fetch of an image URL writes the file to its cache path, and a later fetch reuses it without a
 * second request. A download cut off midway without a length leaves no file behind. A URL path
 * that climbs out of the cache folder gets an empty path. The test detects completion from the
 * "action" log line that names the cached file, and detects open handles from the process's
 * /proc/self/fd links.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void smallImageIsDownloadedOnceIntoTheCacheAndReused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Handler handler = new Handler(Looper.getMainLooper());
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[1000])));
        server.start();
        String url = server.url("/head/42.png").toString();
        File cached = new File(ImageUtil.getIconPath(activity, url));
        // The .png in the URL is expected to become a .jpg under the same /head folder in the
        // cache.
        assertTrue(cached.getPath().endsWith("/head/42.jpg"));

        ImageUtil.getImageAddress(activity, url, handler);
        long end = System.currentTimeMillis() + 10000;
        // Idling the main looper runs the work posted there, including the stub GL queue, until
        // the log shows the path handed to Lua or ten seconds pass.
        while (!reachedLua(cached) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(1000, cached.length());
        // The written file must also be closed once it has been delivered.
        assertFalse(isOpen(cached));
        ImageUtil.getImageAddress(activity, url, handler);
        // A single recorded request proves the second call was served from the cache.
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void downloadCutShortWithoutContentLengthLeavesNoCachedFile() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MockWebServer server = new MockWebServer();
        // The body is 1000 bytes sent in 100-byte chunks, at 100 bytes every 50 ms, and then the
        // socket drops mid-body; chunking means the response has no Content-Length header.
        server.enqueue(new MockResponse().setChunkedBody(new Buffer().write(new byte[1000]), 100)
                .throttleBody(100, 50, TimeUnit.MILLISECONDS)
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        server.start();
        String url = server.url("/head/43.png").toString();
        File cached = new File(ImageUtil.getIconPath(activity, url));

        ImageUtil.getImageAddress(activity, url, new Handler(Looper.getMainLooper()));
        long end = System.currentTimeMillis() + 10000;
        // The test first waits until some bytes have landed, then until the file is released,
        // before checking that it was removed.
        while (cached.length() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        while (isOpen(cached) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertFalse(cached.exists());
        server.shutdown();
    }

    @Test
    public void pathLeavingTheCacheFolderIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("", ImageUtil.getIconPath(activity, "http://host/../../../../etc/passwd.png"));
    }

    private static boolean reachedLua(File file) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("action")) {
            if (item.msg.endsWith("toLua:-------------------->" + file.getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOpen(File file) throws IOException {
        // Each entry in /proc/self/fd is a link to whatever that descriptor has open, a feature of
        // the Linux /proc filesystem.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
                    return true;
                }
            } catch (IOException e) {
                // closed while listing
            }
        }
        return false;
    }
}
