/*
 * Keeps one WeChat SDK API object for the process and uses it to open WeChat's invoice chooser.
 * getInstance builds and registers the API once. wxChooseCard then fills a card request, signs it
 * with a SHA-1 over the sorted request values plus the caller's ticket, and sends it.
 */
package com.android.module.utils;

import android.content.Context;

import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.UUID;

/**
 * Holds the WeChat SDK's API for one app id and asks WeChat to open its card-package chooser.
 */
public class WXUtil {
    private static WXUtil instance;
    private final IWXAPI api;

    private WXUtil(Context context, String appId) {
        api = WXAPIFactory.createWXAPI(context, appId);
        api.registerApp(appId);
    }

    /**
     * Only the first call's context and app id are used, and later calls get that same object
     * whatever they pass. The method is synchronized so two first calls can't build two APIs.
     */
    public static synchronized WXUtil getInstance(Context context, String appId) {
        if (instance == null) {
            instance = new WXUtil(context.getApplicationContext(), appId);
        }
        return instance;
    }

    /**
     * Opens WeChat's chooser for invoices; WeChat answers through WXEntryActivity.
     */
    public void wxChooseCard(String appId, String ticket) {
        ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();
        req.appId = appId;
        req.cardType = "INVOICE";
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // A UUID without its four hyphens gives 32 hex characters.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        req.signType = "SHA1";
        req.canMultiSelect = "1";
        // WeChat's card signature: the values sorted as strings, joined and hashed.
        String[] values = {ticket, appId, req.timeStamp, req.nonceStr, req.cardType};
        // Sorting uses plain String order by UTF-16 code unit, so digits come before upper-case
        // letters, which come before lower-case ones.
        Arrays.sort(values);
        req.cardSign = sha1(String.join("", values));
        api.sendReq(req);
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
                // For a byte, %02x prints the unsigned value, so -1 gives "ff" and 10 gives "0a".
                // The 20-byte digest becomes 40 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
