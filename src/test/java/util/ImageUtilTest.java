package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(cached.getPath().endsWith("/head/42.jpg"));

        ImageUtil.getImageAddress(activity, url, handler);
        long end = System.currentTimeMillis() + 10000;
        while (cached.length() < 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(1000, cached.length());
        ImageUtil.getImageAddress(activity, url, handler);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void pathLeavingTheCacheFolderIsRefused() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("", ImageUtil.getIconPath(activity, "http://host/../../../../etc/passwd.png"));
    }
}
