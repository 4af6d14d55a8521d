/*
 * Starts a WeChat payment. json builds the order fields as JSON text, and startWx posts that text
 * to the server's wx_pay.action, copies the seven reply fields into a PayReq and hands it to the
 * WeChat app. The payment's own result arrives later through WXPayEntryActivity, not here. This
 * class reports to Lua only when getting the order fails, as pay type "2" with code "-1".
 */
package com.xunle.kwzft.wxapi;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import luaj.Luaj;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

import util.HttpManager;
import util.LogUtil;

public class WXPay {

    // The WeChat app id that Luaj uses
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * The caller's t goes out under the key "type", and the other four values go out under their
     * own names.
     */
    public static String json(String uid, String token, String id, String t, String channel) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("uid", uid);
            jo.put("token", token);
            jo.put("id", id);
            jo.put("type", t);
            jo.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * Asks the game server for the prepay order and sends it to WeChat as a PayReq; WeChat's answer
     * comes back through WXPayEntryActivity. A failed request answers Lua at once with "-1".
     */
    public static void startWx(String json, String httpUrl) {
        HttpManager.getInstance().httpPostJson(httpUrl + "wx_pay.action", json, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("WXPay", "order request failed: " + e);
                Luaj.returnPayResult("2", "-1");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx status becomes an IOException so that it takes the same failure
                    // path as bad JSON below.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // getString throws JSONException when any of the seven keys is missing, which
                    // also ends in onFailure.
                    JSONObject jo = new JSONObject(response.body().string());
                    PayReq req = new PayReq();
                    req.appId = jo.getString("appid");
                    req.partnerId = jo.getString("partnerid");
                    req.prepayId = jo.getString("prepayid");
                    req.nonceStr = jo.getString("noncestr");
                    req.timeStamp = jo.getString("timestamp");
                    req.packageValue = jo.getString("package");
                    req.sign = jo.getString("sign");
                    // Uses the application context stored by AppActivity.onCreate, so the game
                    // screen must have been created before startWx runs; registerApp comes before
                    // sendReq.
                    IWXAPI api = WXAPIFactory.createWXAPI(AppActivity.getStaticContext(), APP_ID);
                    api.registerApp(APP_ID);
                    // The sendReq result is only logged; a false here sends nothing to Lua.
                    LogUtil.d("WXPay", "sendReq: " + api.sendReq(req));
                } catch (IOException | JSONException e) {
                    // Calling onFailure directly answers Lua with "-1" on the same OkHttp thread.
                    onFailure(call, new IOException(e));
                }
            }
        });
    }
}
