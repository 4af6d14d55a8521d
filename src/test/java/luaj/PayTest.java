/*
 * Robolectric tests of Luaj.startPay's three pay ways, chosen by its third argument: "1" is Alipay
 * through its SDK, "2" is WeChat, and "3" is a web pay page in WapActivity. Each test gets a fresh
 * MockWebServer under /game/ for the order request. Replies to Lua are checked as JSON with type
 * and code. Closing the web page, by whatever means, answers Lua with type "1" and code "-556".
 */
package luaj;

import static luaj.LuaPlayer.awaitLua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.xunle.kwzft.R;

import java.lang.reflect.Method;
import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.WapActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private final MockWebServer server = new MockWebServer();
    private AppActivity activity;
    private String httpUrl;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The url ends in "/", so each action name lands under /game/.
        httpUrl = server.url("/game/").toString();
        activity = LuaPlayer.startGame();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void aliPayTakesTheServersOrderToTheSdkAndAnswersLua() throws Exception {
        // the SDK refuses a call within 3 s of the clock's start as a duplicate
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // This body goes unchanged to payV2, and the SDK then answers resultStatus "4000", which
        // Lua receives as the code.
        server.enqueue(new MockResponse().setBody("app_id=1&biz_content=order&sign=abc"));
        Luaj.startPay("ch1", httpUrl, "1", "7", "tok", "3", "1", 901);
        RecordedRequest request = server.takeRequest();
        assertEquals("/game/alipay_app_pay.action", request.getPath());
        // AliPay posts a form, so each field appears in the body as name=value.
        String form = request.getBody().readUtf8();
        for (String field : new String[]{"uid=7", "token=tok", "id=3", "type=1", "channel=ch1"}) {
            assertTrue(form, form.contains(field));
        }
        JSONObject reply = new JSONObject(awaitLua(901));
        assertEquals("1", reply.getString("type"));
        assertEquals("4000", reply.getString("code"));
    }

    @Test
    public void aliPayAnswersLuaWhenTheServerFails() throws Exception {
        // A 500 status takes AliPay's onFailure path and answers code "-1".
        server.enqueue(new MockResponse().setResponseCode(500));
        Luaj.startPay("ch1", httpUrl, "1", "7", "tok", "3", "1", 902);
        assertEquals("{\"type\":\"1\",\"code\":\"-1\"}", awaitLua(902));
    }

    @Test
    public void wxPayAnswersLuaWhenTheServerFails() throws Exception {
        // A 404 makes WXPay throw in onResponse and end in onFailure; the path check shows the
        // request was sent first.
        server.enqueue(new MockResponse().setResponseCode(404));
        Luaj.startPay("ch1", httpUrl, "2", "7", "tok", "3", "1", 1001);
        assertEquals("/game/wx_pay.action", server.takeRequest().getPath());
        assertEquals("{\"type\":\"2\",\"code\":\"-1\"}", awaitLua(1001));
    }

    @Test
    public void webPayLoadsThePayPageAndBackClosesIt() throws Exception {
        // Pay way "3" opens WapActivity instead of calling a server; the test builds that screen
        // from the recorded intent.
        Luaj.startPay("ch1", httpUrl, "3", "7", "tok", "3", "1", 1101);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<WapActivity> controller = Robolectric.buildActivity(WapActivity.class, intent).setup();
        WapActivity wap = controller.get();
        WebView web = wap.findViewById(R.id.web);
        // The page url is httpUrl plus alipay_pay.action, with the order fields as a query and
        // firstrec=0 added.
        assertEquals(httpUrl + "alipay_pay.action?uid=7&token=tok&id=3&type=1&channel=ch1&firstrec=0",
                shadowOf(web).getLastLoadedUrl());

        wap.findViewById(R.id.back_game).performClick();
        assertTrue(wap.isFinishing());
        // The answer is awaited only after the screen has been taken through to destroy.
        controller.pause().stop().destroy();
        assertEquals("{\"type\":\"1\",\"code\":\"-556\"}", awaitLua(1101));
    }

    @Test
    public void thePayPageCallsCloudpayToCloseTheScreen() throws Exception {
        for (String call : new String[]{"payresult", "paycancel"}) {
            Luaj.startPay("ch1", httpUrl, "3", "7", "tok", "3", "1", 1102);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            ActivityController<WapActivity> controller = Robolectric.buildActivity(WapActivity.class, intent).setup();
            WebView web = controller.get().findViewById(R.id.web);
            // The page's JavaScript reaches the screen through the interface named cloudpay, which
            // is the WapActivity itself.
            Object cloudpay = shadowOf(web).getJavascriptInterface("cloudpay");
            for (String name : new String[]{"paycancel", "close", "payresult"}) {
                // paycancel, close and payresult must each carry @JavascriptInterface, since that
                // annotation is what lets page script call a method.
                for (Method method : cloudpay.getClass().getMethods()) {
                    if (method.getName().equals(name)) {
                        assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
                    }
                }
            }
            if (call.equals("payresult")) {
                ((WapActivity) cloudpay).payresult("order1", "600", "0", "0");
            } else {
                ((WapActivity) cloudpay).paycancel();
            }
            assertTrue(call, controller.get().isFinishing());
            // Removing the first round's released mark makes the second awaitLua wait for its own
            // reply instead of returning at once.
            Cocos2dxLuaJavaBridge.released.remove(1102);
            controller.pause().stop().destroy();
            // payresult and paycancel both end in the same "-556" answer as the back button.
            assertEquals("{\"type\":\"1\",\"code\":\"-556\"}", awaitLua(1102));
        }
    }
}
