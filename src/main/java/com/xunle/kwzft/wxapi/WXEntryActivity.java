/*
 * Receives WeChat's answer to a login request: onCreate hands the launching intent to the WeChat
 * SDK, which calls onResp or onReq on this object, and then the screen finishes without showing
 * anything.
 */
package com.xunle.kwzft.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import luaj.Luaj;

import util.LogUtil;

/**
 * WeChat starts this with its answer to Luaj.wxStartLogin's SendAuth.Req.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WXPay.APP_ID).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.d("WXEntryActivity", "onResp errCode:" + resp.errCode);
        // Only a login answer is forwarded, as errCode in text plus the auth code; any other
        // answer is only logged.
        if (resp instanceof SendAuth.Resp) {
            Luaj.wxLoginReturnCode(String.valueOf(resp.errCode), ((SendAuth.Resp) resp).code);
        }
    }
}
