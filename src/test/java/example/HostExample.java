/*
 * For each matching method, run calls it first and Robolectric records every Activity it starts.
 * playUser then reads that record and answers it, in the order picker or settings result first and
 * WeChat response second. Everything is printed to standard output and nothing is asserted, so a
 * run shows one path through a module chosen by system properties.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;

import com.alibaba.fastjson.JSON;
import com.android.module.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import module.AppModule;
import module.FileModule;
import wechat.WeChatApp;

/**
 * Plays the uni-app host under Robolectric: calls the JS method given as -Dcall with -Doptions,
 * then plays the user's side given as -Dgrant (all-files access), -Dpick (a local file, or cancel)
 * and -Dwechat (WeChat's chosen list, or cancel). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        // This gives Environment an external storage directory, which the pick step copies the
        // chosen file into.
        ShadowEnvironment.addExternalDir("storage");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Any value except "false", including no value at all, grants access.
        boolean grant = !"false".equals(System.getProperty("grant"));
        // The app op is set before the call, so a module that checks all-files access sees the
        // chosen mode.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), grant ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        String call = System.getProperty("call");
        for (Class<? extends UniModule> type : List.of(AppModule.class, FileModule.class)) {
            // getMethods lists public methods, inherited ones included. A name found in both
            // modules runs in each, each time on a fresh module joined to the same Activity.
            for (Method method : type.getMethods()) {
                if (method.getName().equals(call) && method.isAnnotationPresent(UniJSMethod.class)) {
                    UniModule module = type.getDeclaredConstructor().newInstance();
                    module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
                    UniJSCallback callback = data -> System.out.println("callback: " + data);
                    method.invoke(module, JSON.parseObject(System.getProperty("options", "{}")), callback);
                    playUser(activity, module);
                }
            }
        }
    }

    private void playUser(Activity activity, UniModule module) throws Exception {
        // The request is read before the loop below, which takes every started Intent off the
        // record.
        IntentForResult forResult = shadowOf(activity).peekNextStartedActivityForResult();
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + describe(opened));
        }
        // Only a request code of zero or more asks for a result. Without one, the module gets no
        // onActivityResult.
        if (forResult != null && forResult.requestCode >= 0) {
            System.out.println("the host's Activity waits for its result, request " + forResult.requestCode);
            String pick = System.getProperty("pick", "cancel");
            // Any other request, such as the settings screen, gets a cancel, and so does an
            // explicit or missing pick.
            if (forResult.requestCode != FileModule.REQUEST_CHOOSE_FILE || pick.equals("cancel")) {
                module.onActivityResult(forResult.requestCode, Activity.RESULT_CANCELED, null);
            } else {
                String name = Paths.get(pick).getFileName().toString();
                // The copy lands in external Download so the document URI below, whose id is
                // "primary:Download/<name>", resolves to it.
                File picked = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
                picked.getParentFile().mkdirs();
                // Files.copy with no options throws if a file already exists at the target.
                Files.copy(Paths.get(pick), picked.toPath());
                // Uri.encode escapes the colon and slash, giving the form a document picker
                // returns, for example primary%3ADownload%2Fa.pdf.
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/"
                        + Uri.encode("primary:Download/" + name));
                System.out.println("picked: " + uri);
                module.onActivityResult(forResult.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
            }
        }
        String wechat = System.getProperty("wechat");
        if (wechat != null) {
            ChooseCardFromWXCardPackage.Resp resp = new ChooseCardFromWXCardPackage.Resp();
            boolean cancel = wechat.equals("cancel");
            // The literal "cancel" maps to the user-cancel code with no list. Any other value is
            // sent as the chosen list with ERR_OK.
            resp.errCode = cancel ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK;
            resp.cardItemList = cancel ? null : wechat;
            System.out.println("WeChat answers: errCode " + resp.errCode + ", cardItemList " + resp.cardItemList);
            WeChatApp.answer(activity, resp);
            // The answer was started from the application, so it is taken from there. Building
            // WXEntryActivity with it runs onCreate, which hands the response to onResp.
            Intent answer = shadowOf(activity.getApplication()).getNextStartedActivity();
            Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        }
    }

    private static String describe(Intent intent) {
        // Explicit Intents may have no action, so their component's class name identifies them
        // instead.
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction() != null ? intent.getAction()
                : intent.getComponent().getClassName()));
        if (intent.getData() != null) {
            text.append(" data=").append(intent.getDataString());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? List.<String>of() : extras.keySet()) {
            Object value = extras.get(key);
            // Wrapping each value in a one-element array lets deepToString print array contents,
            // so a String[] {"a","b"} shows as [[a, b]] and a plain "x" as [x]. Nested Intents are
            // indented one level further.
            text.append("\n    ").append(key).append(" = ").append(value instanceof Intent
                    ? describe((Intent) value).replace("\n", "\n    ") : Arrays.deepToString(new Object[]{value}));
        }
        return text.toString();
    }
}
