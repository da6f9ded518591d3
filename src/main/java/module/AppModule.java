/*
 * Exposes a uni-app JS method that opens the WeChat card-package chooser with a ticket supplied by
 * JS, then hands the chosen card list back as a string. The reply arrives through a listener
 * registered on WXEntryActivity right after the chooser is launched. Failures and cancels leave JS
 * without any callback.
 */
package module;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.android.module.utils.WXUtil;
import com.android.module.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AppModule extends UniModule {
    @UniJSMethod(uiThread = false)
    public void getInvoiceList(JSONObject options, UniJSCallback callback) {
        String ticket = options.getString("ticket");
        openWxCard(ticket);
        WXEntryActivity.setWxEntryListener(new WXEntryActivity.WxEntryListener() {
            @Override
            public void onSuccess(BaseResp baseResp) {
                if (baseResp instanceof ChooseCardFromWXCardPackage.Resp) {
                    ChooseCardFromWXCardPackage.Resp resp = (ChooseCardFromWXCardPackage.Resp) baseResp;
                    // TextUtils.isEmpty covers both null and "". The "[]" check skips an empty
                    // JSON array, so a choice with no cards also produces no callback.
                    if (!TextUtils.isEmpty(resp.cardItemList) && !resp.cardItemList.equals("[]")) {
                        callback.invoke(resp.cardItemList);
                    }
                }
            }

            @Override
            public void onFail(BaseResp baseResp) {

            }

            @Override
            public void onCancel(BaseResp baseResp) {

            }
        });
    }
    /**
     * Launches the chooser only when a uni instance is attached; the ticket is passed through
     * unchanged.
     */
    public void openWxCard(String ticket) {
        if (mUniSDKInstance != null) {
            WXUtil.getInstance(mWXSDKInstance.getContext(), "YOUR_WECHAT_APP_ID").wxChooseCard("YOUR_WECHAT_APP_ID", ticket);
        }
    }

}
