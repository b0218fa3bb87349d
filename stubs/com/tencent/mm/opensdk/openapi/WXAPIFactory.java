// Stand-in for the WeChat OpenSDK's factory: the client of WeChat's sign-in service is not rebuilt
// here. Its client finds WeChat through the PackageManager, starts it with the sign-in request and
// reads WeChat's answer from the extras of the intent that WeChat starts WXEntryActivity with.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class WXAPIFactory {
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    private WXAPIFactory() {}

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WechatClient(context, appId);
    }

    private static final class WechatClient implements IWXAPI {
        private final Context context;
        private String appId;

        private WechatClient(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE_NAME, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** Starts WeChat with the sign-in request; false when WeChat can't be started. */
        @Override
        public boolean sendReq(BaseReq req) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(WECHAT_PACKAGE_NAME);
            if (intent == null) {
                return false;
            }
            SendAuth.Req auth = (SendAuth.Req) req;
            intent.putExtra("appId", appId);
            intent.putExtra("scope", auth.scope);
            intent.putExtra("state", auth.state);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        /** Hands WeChat's answer, if the intent carries one, to the handler. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra("errStr");
            resp.transaction = intent.getStringExtra("transaction");
            resp.code = intent.getStringExtra("code");
            resp.state = intent.getStringExtra("state");
            resp.lang = intent.getStringExtra("lang");
            resp.country = intent.getStringExtra("country");
            handler.onResp(resp);
            return true;
        }
    }
}
