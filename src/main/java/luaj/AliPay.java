/*
 * Starts an Alipay payment. startAliPay posts the order fields as a form to the server's
 * alipay_app_pay.action and passes the reply body unchanged to the Alipay SDK as the order string.
 * It then reports the SDK's resultStatus to Lua as pay type "1". payV2 blocks OkHttp's callback
 * thread while the payment runs.
 */
package luaj;

import com.alipay.sdk.app.PayTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.cocos2dx.lua.AppActivity;

import util.HttpManager;
import util.LogUtil;

public class AliPay {

    /**
     * Asks the game server for the signed order, pays it with the Alipay SDK on OkHttp's worker
     * thread, then answers Lua {"type":"1","code":<resultStatus>}; a failed request answers "-1".
     */
    public static void startAliPay(String httpUrl, String uid, String token, String id, String t, String channel) {
        Map<String, String> maps = new HashMap<>();
        maps.put("uid", uid);
        maps.put("token", token);
        maps.put("id", id);
        maps.put("type", t);
        maps.put("channel", channel);
        // The action is appended straight to httpUrl, so httpUrl must end in "/".
        HttpManager.getInstance().httpPostMap(httpUrl + "alipay_app_pay.action", maps, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("AliPay", "order request failed: " + e);
                Luaj.returnPayResult("1", "-1");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                String order = response.body().string();
                // Needs the game Activity stored by AppActivity.onCreate; true asks the SDK to
                // show its loading view.
                Map<String, String> result = new PayTask(AppActivity.getStaticActivity()).payV2(order, true);
                LogUtil.d("AliPay", "payV2: " + result);
                // resultStatus is passed on as text, for example "4000"; if the map has no such
                // key, null is passed.
                Luaj.returnPayResult("1", result.get("resultStatus"));
            }
        });
    }
}
