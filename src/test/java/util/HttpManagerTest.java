/*
 * Checks that each request helper of the shared HttpManager sends its request to a local
 * MockWebServer with the expected method, Content-Type and body, and passes the server's reply to
 * the callback. One callback puts every reply or failure into a queue. assertRequest pairs the
 * next recorded request with the next queued reply, so calls and checks must alternate in order.
 */
package util;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    /**
     * The blocking queue lets the test thread wait, with a timeout, for whichever thread runs the
     * callback.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private final Callback callback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A failure is queued as text so that the reply assertion shows the exception instead
            // of a timeout.
            replies.add("failed: " + e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            replies.add(response.body().string());
        }
    };

    @Test
    public void eachCallReachesTheServerWithItsContentTypeAndGetsTheReply() throws Exception {
        MockWebServer server = new MockWebServer();
        // There is one reply per call, and the server hands them out in order, so the i-th call
        // must get reply i.
        for (int i = 0; i < 5; i++) {
            server.enqueue(new MockResponse().setBody("reply" + i));
        }
        server.start();
        String url = server.url("/api").toString();
        HttpManager http = HttpManager.getInstance();

        http.httpGet(url, callback);
        // A GET is expected to carry no Content-Type header, which the server reports as null, and
        // to have an empty body.
        assertRequest(server, "GET", null, "", "reply0");
        http.httpPostString(url, "text", callback);
        assertRequest(server, "POST", "text/x-markdown; charset=utf-8", "text", "reply1");
        http.httpPostMap(url, Collections.singletonMap("uid", "7"), callback);
        assertRequest(server, "POST", "application/x-www-form-urlencoded", "uid=7", "reply2");
        http.httpPostJson(url, "{\"a\":1}", callback);
        assertRequest(server, "POST", "application/json; charset=utf-8", "{\"a\":1}", "reply3");
        http.httpPostMap1(url, RequestBody.create(MediaType.parse("image/jpeg"), "jpg".getBytes()), callback);
        assertRequest(server, "POST", "image/jpeg", "jpg", "reply4");
        server.shutdown();
    }

    private void assertRequest(MockWebServer server, String method, String contentType, String body, String reply)
            throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals(method, request.getMethod());
        assertEquals(contentType, request.getHeader("Content-Type"));
        assertEquals(body, request.getBody().readUtf8());
        // poll returns null after ten seconds, so a missing callback fails the assertion instead
        // of hanging the test.
        assertEquals(reply, replies.poll(10, TimeUnit.SECONDS));
    }
}
