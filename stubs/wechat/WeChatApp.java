// Stand-in for the WeChat app, which can't run here: it delivers the answer that its caller gives
// (a ChooseCardFromWXCardPackage.Resp, or one with a cancel or failure code) to the calling app's
// .wxapi.WXEntryActivity through the WeChat SDK's own checksummed intent, as WeChat does.
package wechat;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public class WeChatApp {
    public static void answer(Context appContext, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appContext.getPackageName();
        args.content = "resp";
        args.token = ConstantsAPI.Token.WX_TOKEN_VALUE_MSG;
        args.bundle = bundle;
        MMessageActV2.send(appContext, args);
    }
}
