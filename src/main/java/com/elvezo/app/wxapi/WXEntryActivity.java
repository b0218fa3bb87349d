package com.elvezo.app.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elvezo.app.plugins.WechatAuthPlugin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat starts this with its answer to a sign-in request. The answer goes to the plugin, and the
 * activity finishes at once.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the app id that authorize stored.
        String appId = WechatAuthPlugin.getStoredWechatAppId(this);
        api = WXAPIFactory.createWXAPI(this, appId, true);
        api.registerApp(appId);
        handleWechatIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleWechatIntent(intent);
    }

    private void handleWechatIntent(Intent intent) {
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled.
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            WechatAuthPlugin.handleWechatAuthResponse((SendAuth.Resp) resp);
        } else {
            WechatAuthPlugin.handleWechatAuthError(resp.errCode, resp.errStr);
        }
    }
}
