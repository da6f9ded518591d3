/*
 * Receives WeChat's answers as an Activity, lets the WeChat SDK parse them into requests or
 * responses, and closes itself after each one. Each response reaches the listener held in one
 * static field through exactly one of its three calls, chosen by the response's error code.
 */
package com.android.module.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Started by WeChat with its answer; hands the answer to the listener set last.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    public interface WxEntryListener {
        void onSuccess(BaseResp baseResp);

        void onFail(BaseResp baseResp);

        void onCancel(BaseResp baseResp);
    }

    /**
     * The field is static, so it outlives every Activity instance. While it is null, responses are
     * dropped, but the Activity still finishes.
     */
    private static WxEntryListener wxEntryListener;
    private IWXAPI api;

    public static void setWxEntryListener(WxEntryListener listener) {
        wxEntryListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, null);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This keeps getIntent in step with the newest answer when an existing instance is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (wxEntryListener != null) {
            // Only ERR_OK counts as success. Cancel is split from every other code, and all the
            // rest go to onFail.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                wxEntryListener.onSuccess(baseResp);
            } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                wxEntryListener.onCancel(baseResp);
            } else {
                wxEntryListener.onFail(baseResp);
            }
        }
        finish();
    }
}
