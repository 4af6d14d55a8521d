/*
 * Robolectric tests of the WeChat bridge, from Lua down to the entry activities and back. Each
 * test starts the game screen and triggers a login or payment through Luaj. It then builds the
 * entry activity from an intent produced by the SDK's own MMessageActV2, so handleIntent treats it
 * as WeChat's. Finally it reads the answer Lua received for its function id. A plain intent checks
 * that the entry screens still finish without answering anyone.
 */
package com.xunle.kwzft.wxapi;

import static luaj.LuaPlayer.awaitLua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;

import luaj.LuaPlayer;
import luaj.Luaj;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** WeChat's answer, sent as the WeChat app sends it, through the SDK's own classes. */
    private Intent fromWeChat(BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.xunle.kwzft";
        args.targetClassName = entry.getName();
        args.bundle = bundle;
        args.content = "answer";
        // The wrapper reports WeChat's package name, so the message is sent as if from WeChat.
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // send only calls startActivity; Robolectric records the intent instead of launching it,
        // and this returns the intent for building the entry activity.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loginAnswerReachesLuaWithTheDeviceFields() throws Exception {
        LuaPlayer.startGame();
        Luaj.wxStartLogin(801);
        // Running the main looper lets the toast from wxStartLogin appear; the test device has no
        // WeChat, so the not-installed message is expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("没有检测到安装微信,请安装微信后再登录!!", ShadowToast.getTextOfLatestToast());

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-1";
        // setup runs onCreate, which hands the intent to the SDK and finishes the screen within
        // the same call.
        Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp, WXEntryActivity.class)).setup().get();
        assertTrue(entry.isFinishing());
        // The answer for 801 carries errCode 0 as successCode, the auth code as wxCode, and also
        // the device fields and appVersion 1.
        JSONObject jo = new JSONObject(awaitLua(801));
        assertEquals("0", jo.getString("successCode"));
        assertEquals("wx-code-1", jo.getString("wxCode"));
        assertEquals(1, jo.getInt("appVersion"));
        assertTrue(jo.has("phoneType") && jo.has("imei") && jo.has("phoneSystem") && jo.has("packageSign"));
    }

    @Test
    public void payAnswerReachesLua() throws Exception {
        LuaPlayer.startGame();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"package\":\"Sign=WXPay\",\"sign\":\"s1\"}"));
        server.start();
        // Pay way "2" selects WeChat; the server url ends in "/", so the post goes to
        // /wx_pay.action, and the seventh argument becomes the order's type.
        Luaj.startPay("ch1", server.url("/").toString(), "2", "7", "tok", "3", "2", 1002);
        RecordedRequest request = server.takeRequest();
        assertEquals("/wx_pay.action", request.getPath());
        // The body is the JSON that WXPay.json builds.
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"));
        JSONObject order = new JSONObject(request.getBody().readUtf8());
        assertEquals("7", order.getString("uid"));
        assertEquals("tok", order.getString("token"));
        assertEquals("3", order.getString("id"));
        assertEquals("2", order.getString("type"));
        assertEquals("ch1", order.getString("channel"));
        // WXPay logs once it has read the order; shutting down before that would fail the request.
        long end = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("WXPay").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Only the order request needs the server; the payment answer below arrives through an
        // intent.
        server.shutdown();

        PayResp resp = new PayResp();
        // ERR_USER_CANCEL is -2, and it reaches Lua unchanged as the code.
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // WXPayEntryActivity inherits onCreate, so the intent goes through the same SDK call, but
        // its own onResp answers with pay type "2".
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(resp, WXPayEntryActivity.class)).setup();
        assertEquals("{\"type\":\"2\",\"code\":\"-2\"}", awaitLua(1002));
    }

    @Test
    public void anIntentThatIsNotWeChatsAnswersNothing() throws Exception {
        LuaPlayer.startGame();
        Luaj.wxStartLogin(803);
        // Setting the pay function id directly stands for a payment in progress, without
        // contacting a server.
        Luaj.PAY_FUNCTION_ID = 1003;
        for (Class<? extends Activity> entry : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            // An intent built by the app itself carries no WeChat message, yet each screen must
            // still finish.
            Activity activity = Robolectric.buildActivity(entry, new Intent(app, entry)).setup().get();
            assertTrue(activity.isFinishing());
        }
        // Idling for a second gives any posted reply time to arrive before the checks that nothing
        // was delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Cocos2dxLuaJavaBridge.delivered.containsKey(803));
        assertFalse(Cocos2dxLuaJavaBridge.delivered.containsKey(1003));
    }
}
