/*
 * Checks that invoices chosen in WeChat reach getInvoiceList's callback only when WeChat reports
 * success with a non-empty list. Each case builds a fresh Activity and module, calls
 * getInvoiceList, then has WeChat's answer start WXEntryActivity. Every callback value collects in
 * received, and the entry Activity must finish whatever the answer.
 */
package module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.android.module.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import wechat.WeChatApp;

@RunWith(RobolectricTestRunner.class)
public class AppModuleTest {
    /**
     * This list is shared by every chooseInvoices call in one test, so a single stray callback in
     * the second test makes it fail.
     */
    private final List<Object> received = new ArrayList<>();

    /** Calls getInvoiceList as the host does, then lets WeChat answer with the given response. */
    private WXEntryActivity chooseInvoices(int errCode, String cardItemList) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppModule module = new AppModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
        JSONObject options = new JSONObject();
        options.put("ticket", "api-ticket");
        module.getInvoiceList(options, received::add);

        ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
        resp.errCode = errCode;
        resp.cardItemList = cardItemList;
        WeChatApp.answer(activity, resp);
        // The answer is started from the application context, so it is read off the application's
        // shadow.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs onCreate, which passes the answer through the WeChat SDK to onResp before
        // this returns. That is why received can be checked at once.
        return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
    }

    @Test
    public void chosenInvoicesReachTheCallback() {
        String list = "[{\"card_id\":\"c1\",\"encrypt_code\":\"e1\",\"app_id\":\"a\"}]";
        WXEntryActivity entry = chooseInvoices(BaseResp.ErrCode.ERR_OK, list);
        // The list string passes through unchanged, and it is the only value received.
        assertEquals(List.of(list), received);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void emptyListCancelAndFailureCallNothing() {
        // "[]" with ERR_OK counts as nothing chosen, so no callback is expected.
        chooseInvoices(BaseResp.ErrCode.ERR_OK, "[]");
        chooseInvoices(BaseResp.ErrCode.ERR_USER_CANCEL, "[{\"card_id\":\"c1\"}]");
        WXEntryActivity entry = chooseInvoices(BaseResp.ErrCode.ERR_COMM, "[{\"card_id\":\"c1\"}]");
        assertEquals(List.of(), received);
        assertTrue(entry.isFinishing());
    }
}
