package com.xunle.kwzft.wxapi;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import luaj.Luaj;

import util.LogUtil;

/**
 * WeChat starts this with its answer to WXPay's PayReq; it hands the intent to the SDK as
 * WXEntryActivity does.
 */
public class WXPayEntryActivity extends WXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        LogUtil.d("WXPayEntryActivity", "onResp errCode:" + resp.errCode);
        Luaj.returnPayResult("2", String.valueOf(resp.errCode));
    }
}
