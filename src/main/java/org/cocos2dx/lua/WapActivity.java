/*
 * Runs a payment web page for the Lua game: onCreate builds a payment URL from intent extras and
 * loads it in a WebView, whose client hands each http(s) navigation to the Alipay SDK's PayTask
 * interceptor and loads the return URL the SDK reports back. JavaScript alerts, confirms and
 * prompts from the page are shown as native AlertDialogs, and page script can end the screen
 * through the cloudpay bridge methods. The static showOneUrl flag, raised once a navigation
 * reaches the interceptor, makes later launches of this activity finish without loading anything.
 * Whenever the activity is destroyed, onDestroy sends a fixed result to the Lua pay callback on
 * the GL thread and then releases that callback.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.xunle.kwzft.R;

import luaj.Luaj;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import util.LogUtil;

public class WapActivity extends Activity implements
        View.OnClickListener {

    /**
     * Made visible when a page starts loading and hidden again once progress reaches 100.
     */
    private ProgressBar progressBar = null;

    private WebView webView = null;// 声明webView对象

    private ImageView back;

    /**
     * Static, so it outlives this instance: within this class it is only set to true, in
     * shouldOverrideUrlLoading, and onCreate finishes at once while it is true.
     */
    public static boolean showOneUrl = false;

    /**
     * Base of the payment URL; it must be read from the intent before payZhifubao runs, because
     * that method prepends it.
     */
    public String httpUrl = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.httpUrl = intent.getStringExtra("httpUrl");
        String uid = intent.getStringExtra("uid");
        String token = intent.getStringExtra("token");
        String id = intent.getStringExtra("id");
        String type = intent.getStringExtra("type");
        String oxunle = intent.getStringExtra("oxunle");
        // The id and type extras must hold numeric strings, because Long.valueOf and
        // Integer.valueOf throw NumberFormatException on a missing or non-numeric value before any
        // UI exists; channel takes the oxunle extra and firstrec is fixed at 0.
        String url = payZhifubao(uid, token, Long.valueOf(id), Integer.valueOf(type), oxunle, 0);

        LogUtil.d("onCreate 调用支付宝web showOneUrl:" + showOneUrl + "  url:" + url);
        if (url != null) {
            // A launch after an interception closes immediately; finishing still goes through
            // onDestroy, so Lua still gets the fixed result.
            if(!showOneUrl) {
                initUI(url);
            }else {
                finish();
            }
        }
    }

    /**
     * Inflates the layout, configures the WebView and wires its page, Chrome and key callbacks; it
     * touches views, so it runs on the UI thread from onCreate.
     */
    public void initUI(String url) {
        setContentView(R.layout.wap_pay_main);

        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.web);

        back = findViewById(R.id.back_game);
        back.setOnClickListener(this);

        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Exposes this activity's @JavascriptInterface methods (paycancel, close, payresult) to
        // page script under the name cloudpay; JavaScript is enabled above so the page can call
        // them.
        webView.addJavascriptInterface(this, "cloudpay");
        webView.loadUrl(url);// 加载一个url

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {// 页面加载完成执行方法
                super.onPageFinished(view, url);
                int height = webView.getContentHeight();
                if (height == 0) {
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {// 页面开始加载时执行活动方法
                progressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view,
                                                    String url) {// 重定向url
                LogUtil.d("1 重定向url shouldOverrideUrlLoading url:");
                final String payInfo = url;
                // Any URL not starting with http is swallowed: returning true without loading it
                // leaves the WebView on the current page.
                if (!(payInfo.startsWith("http") || payInfo.startsWith("https"))) {
                    LogUtil.d("2 return true");
                    return true;
                }

                PayTask task = new PayTask(WapActivity.this);
                // The flag is raised before the SDK is asked, so it is set whether or not the URL
                // turns out to be a payment page.
                showOneUrl = true;
                // payInterceptorWithUrl decides whether the URL is a payment page the SDK handles
                // itself; when it returns true the SDK owns the payment and reports later through
                // onPayResult.
                boolean isIntercept = task.payInterceptorWithUrl(payInfo,
                        true, new H5PayCallback() {
                            @Override
                            public void onPayResult(final H5PayResultModel result) {

                                final String url = result.getReturnUrl();
                                String resultCode = result.getResultCode();

                                // Every result code takes the same path: the 6001 check only adds
                                // a log line, and the page is redirected only when the SDK
                                // supplies a non-empty return URL.
                                if(resultCode.equals("6001")){
                                    LogUtil.d("用户中途取消,销毁此act!!! showOneUrl:" + showOneUrl);
                                }
                                LogUtil.d("3 onPayResult:" + url + " resultCode:" + resultCode);
                                if (!TextUtils.isEmpty(url)) {
                                    // The callback is not assumed to arrive on the UI thread, and
                                    // WebView methods must be called there, so the load is posted
                                    // with runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.loadUrl(url);
                                        }
                                    });
                                }

                            }
                        });

                LogUtil.d("5 是否拦截成功:" + isIntercept);
                // Not a payment URL: load it in the same WebView here, because returning true
                // below stops the WebView from loading it by itself.
                if (!isIntercept) {
                    LogUtil.d("6 拦截失败,加载durl:");
                    view.loadUrl(url);
                }
                // 必须加上这句
                return true;
            }
        };
        WebChromeClient wcclient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {// 网页加载进度改变时执行方法
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden and reset to 0 so the next page starts from an empty
                // bar.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(0);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                // The alert is confirmed right after the dialog is shown, so page script resumes
                // without waiting for the user; the dialog only displays the message.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        view.getContext());
                dialogBuilder
                        .setTitle(getResources().getString(R.string.dialogbox))
                        .setMessage(message)
                        .setPositiveButton(
                                getResources().getString(R.string.sure), null);
                // The key listener consumes every key, including back, and with
                // setCancelable(false) the positive button is the only way to close the dialog.
                dialogBuilder
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                return true;
                            }
                        });
                dialogBuilder.setCancelable(false);
                dialogBuilder.create().show();
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url,
                                            String message, JsResult result) {
                return super.onJsBeforeUnload(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {
                // Each way out must settle the JsResult once, or the page's confirm() stays
                // blocked: the positive button confirms, while the neutral button and any other
                // cancel of the dialog call cancel.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        view.getContext());

                dialogBuilder
                        .setTitle(getResources().getString(R.string.dialogbox))
                        .setMessage(message)
                        .setPositiveButton(
                                getResources().getString(R.string.sure),
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                })
                        .setNeutralButton(
                                getResources().getString(R.string.cancel),
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                    }
                                });

                dialogBuilder
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        });

                // Keys are consumed, so back neither dismisses nor cancels this dialog.
                dialogBuilder
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                return true;
                            }
                        });
                dialogBuilder.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url,
                                      String message, String defaultValue, final JsPromptResult result) {
                // Shows the prompt text with a single-line EditText prefilled from defaultValue;
                // the positive button returns the typed text to the page and the neutral button
                // cancels.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        view.getContext());

                dialogBuilder.setTitle("对话框").setMessage(message);

                final EditText et = new EditText(view.getContext());
                et.setSingleLine();
                et.setText(defaultValue);
                dialogBuilder
                        .setView(et)
                        .setPositiveButton(
                                getResources().getString(R.string.sure),
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm(et.getText().toString());
                                    }
                                })
                        .setNeutralButton(
                                getResources().getString(R.string.cancel),
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                    }
                                });

                dialogBuilder
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog,
                                                 int keyCode, KeyEvent event) {
                                // Every key is logged and consumed, so back cannot dismiss the
                                // prompt.
                                Log.v("onJsPrompt", "keyCode==" + keyCode
                                        + "event=" + event);
                                return true;
                            }
                        });
                dialogBuilder.create().show();
                return true;
            }
        };
        webView.setWebViewClient(client);

        webView.setWebChromeClient(wcclient);

        // Back steps to the previous page in the WebView's history, acting only on ACTION_DOWN so
        // one press steps back once; with no history the activity finishes. Back events return
        // true either way, so the activity's own back handling does not run for them.
        webView.setOnKeyListener(new View.OnKeyListener() { // webview可以后退

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_BACK)) {
                            webView.goBack(); // goBack()表示返回webView的上一页面
                        }
                    } else {
                        finish();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 检测支付宝是否安装
     *
     * @param context
     * @return
     */
    private static boolean checkAliPayInstalled(Context context) {

        // True when some installed activity can handle the alipays scheme, found by resolving a
        // VIEW intent without starting it.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context
                .getPackageManager());
        return componentName != null;
    }

    /**
     * @功能：取消支付
     * @参数：无
     * @返回：无
     */

    @JavascriptInterface
    public void paycancel() {
        // Called from page script; finishing leads to onDestroy, which still sends the fixed
        // result to Lua.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.d("调用了onDestroy showOneUrl:" + showOneUrl);
        // The report is posted 10 ms later through a Handler on the current thread's looper, so it
        // runs after onDestroy has returned.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                JSONObject jsonObj = new JSONObject();

                // The payload is fixed: every destroy sends {"type":"1","code":"-556"} whatever
                // the payment outcome was.
                String paytype = "1";
                String result_code = "-556";
                try {
                    jsonObj.put("type", paytype);
                    jsonObj.put("code", result_code);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                final String finalResult = jsonObj.toString();
                // The Lua call is queued onto the GL surface's thread; the function is invoked
                // before it is released, since releasing first would leave nothing to call.
                Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(Luaj.PAY_FUNCTION_ID, finalResult);
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(Luaj.PAY_FUNCTION_ID);
                        LogUtil.d("返回lua showOneUrl：" + showOneUrl);
                    }
                });
            }
        }, 10);

    }

    /**
     * 构造用于支付的url
     *
     * @param uid
     * @param token
     * @param id
     * @param type
     * @param channel
     * @param firstrec
     * @return
     */
    public String payZhifubao(String uid, String token, long id, int type,
                              String channel, int firstrec) {
        // httpUrl is joined into the format pattern itself, so it must end with its path separator
        // and contain no % signs; arguments go in unencoded. Example: httpUrl "H/", uid "7", token
        // "t", id 5, type 2, channel "c", firstrec 0 gives
        // "H/alipay_pay.action?uid=7&token=t&id=5&type=2&channel=c&firstrec=0".
        return String
                .format(httpUrl + "alipay_pay.action?uid=%s&token=%s&id=%s&type=%s&channel=%s&firstrec=%s",
                        uid, token, id, type, channel, firstrec);
    }

    @JavascriptInterface
    public void close() {
        finish();
    }

    @JavascriptInterface
    public void payresult(String orderId, String payMoney, String testMode,
                          String result) {
        // payMoney must be a decimal integer string and result non-null, otherwise parseInt or
        // trim throws before close() is reached.
        int paymoney = Integer.parseInt(payMoney);
        LogUtil.e("payresult", "orderid " + orderId + " paymoney " + payMoney
                + "result " + result);
        if ("0".equals(result.trim())) {
        } else {
        }
        // Both outcomes end the same way: the screen closes and onDestroy reports to Lua.
        close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back_game button closes the payment screen.
            case R.id.back_game:
                close();
                break;
        }

    }

}
