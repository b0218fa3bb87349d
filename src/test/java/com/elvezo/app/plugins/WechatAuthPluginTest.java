/*
 * Checks the WechatAuth plugin end to end: each test gets a new Bridge from
 * WechatAuthExample.startHost, sends the page's calls with call and plays WeChat's answers with
 * reply. Both helpers record everything sent back in page and return the newest entry only if that
 * step added one, so null means the call stays open, waiting for WeChat. Package-manager state set
 * by installWechat or installBareWechat decides which branch authorize and openWechatUrl take.
 */
package com.elvezo.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.elvezo.app.wxapi.WXEntryActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * The plugin loaded as the host loads it, the page's calls passed through the Bridge, and WeChat's
 * answers delivered by starting WXEntryActivity, as WeChat does. The flow state is static, so each
 * test ends with no authorize open.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatAuthPluginTest {
    /**
     * In the first test it is padded with spaces to check that the stored id is trimmed.
     */
    private static final String APP_ID = "wx0123456789abcdef";

    /**
     * Every result sent to the page, in order, whether it came from a call or from a listener's
     * event.
     */
    private final List<JSObject> page = new ArrayList<>();
    private final Application application = RuntimeEnvironment.getApplication();
    private Bridge bridge;
    /**
     * Incremented before use, so a test's first call has id "1", which the first test expects on
     * WeChat's answer.
     */
    private int callbackId;

    @Before
    public void setUp() throws Exception {
        bridge = WechatAuthExample.startHost();
    }

    /** The page's call: what came back to it at once, or null while the call stays open. */
    private JSObject call(String method, String arguments) throws JSONException {
        // Comparing sizes before and after shows whether this call added a result; a call the
        // plugin keeps open adds nothing.
        int answered = page.size();
        bridge.callPluginMethod("WechatAuth", method, new PluginCall(String.valueOf(++callbackId), new JSObject(arguments), page::add));
        return page.size() > answered ? page.get(page.size() - 1) : null;
    }

    /**
     * The same check for WeChat's answers: null when neither an open call nor a listener received
     * the answer.
     */
    private JSObject reply(String answer) throws JSONException {
        int answered = page.size();
        WechatAuthExample.reply(new JSObject(answer));
        return page.size() > answered ? page.get(page.size() - 1) : null;
    }

    private static void installWechat() throws Exception {
        // A full install, launchable so sendReq can start WeChat, and resolving http(s) links.
        WechatAuthExample.installApp(WechatAuthExample.WECHAT_PACKAGE_NAME, "8.0.50", WechatAuthExample.WECHAT_WEBVIEW);
    }

    /** WeChat on the phone with nothing that can be started. */
    private void installBareWechat() {
        // No activities or filters: isWXAppInstalled finds the package, but
        // getLaunchIntentForPackage returns null, so sendReq returns false.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = WechatAuthExample.WECHAT_PACKAGE_NAME;
        shadowOf(application.getPackageManager()).installPackage(wechat);
    }

    private static String message(JSObject answer) throws JSONException {
        return answer.getJSONObject("error").getString("message");
    }

    private static String errorCode(JSObject answer) throws JSONException {
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void authorizeResolvesWithWechatsAnswerAndStoresTheAppId() throws Exception {
        installWechat();
        // The app id arrives padded with spaces; the stored id checked below is the trimmed one.
        assertNull(call("authorize", "{\"appId\": \" " + APP_ID + " \", \"scope\": \"snsapi_login\", \"state\": \"s1\"}"));
        // sendReq put appId, scope and state as extras on WeChat's launch intent, so the request
        // is read back from there.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(WechatAuthExample.WECHAT_PACKAGE_NAME, started.getComponent().getPackageName());
        assertEquals("snsapi_login", started.getStringExtra("scope"));
        assertEquals("s1", started.getStringExtra("state"));

        // errCode 0 with a code resolves the call kept under id 1 with that code and state.
        JSObject answer = reply("{\"errCode\": 0, \"code\": \"c1\", \"state\": \"s1\", \"lang\": \"zh_CN\"}");
        assertEquals("1", answer.getString("callbackId"));
        assertTrue(answer.getBoolean("success"));
        assertEquals("c1", answer.getJSONObject("data").getString("code"));
        assertEquals("s1", answer.getJSONObject("data").getString("state"));
        assertEquals(APP_ID, WechatAuthPlugin.getStoredWechatAppId(application));

        // The stored app id serves a call without one; the default scope and a random state.
        assertNull(call("authorize", "{}"));
        started = shadowOf(application).getNextStartedActivity();
        assertEquals(APP_ID, started.getStringExtra("appId"));
        assertEquals("snsapi_userinfo", started.getStringExtra("scope"));
        // With no state argument the plugin makes one: demoapp_ and 32 hex digits.
        assertTrue(started.getStringExtra("state").matches("demoapp_[0-9a-f]{32}"));
        // errCode -2 is ERR_USER_CANCEL, rejected with a cancel message under WECHAT_AUTH_FAILED.
        answer = reply("{\"errCode\": -2}");
        assertEquals("已取消微信授权", message(answer));
        assertEquals("WECHAT_AUTH_FAILED", errorCode(answer));
    }

    @Test
    public void authorizeRejections() throws Exception {
        // A blank app id is rejected before WeChat is looked for; with WeChat missing, the stored
        // id stays empty.
        assertEquals("微信开放平台 AppID 未配置", message(call("authorize", "{\"appId\": \" \"}")));
        assertEquals("请先安装微信客户端", message(call("authorize", "{\"appId\": \"" + APP_ID + "\"}")));
        assertEquals("", WechatAuthPlugin.getStoredWechatAppId(application));

        installBareWechat();
        // The package is found but can't be launched, so the launch-failure message.
        assertEquals("拉起微信失败", message(call("authorize", "{\"appId\": \"" + APP_ID + "\"}")));

        installWechat();
        assertNull(call("authorize", "{}"));
        // A second authorize while one waits is rejected at once, and the first stays open for the
        // answer below.
        assertEquals("已有微信授权流程进行中", message(call("authorize", "{}")));
        // errCode 0 with a blank code still fails, and that closes the open call.
        JSObject answer = reply("{\"errCode\": 0, \"code\": \" \"}");
        assertEquals("微信授权失败", message(answer));
        assertEquals("WECHAT_AUTH_FAILED", errorCode(answer));
        // A code under a state other than the one sent is not this flow's.
        assertNull(call("authorize", "{\"state\": \"s1\"}"));
        assertEquals("微信授权失败", message(reply("{\"errCode\": 0, \"code\": \"c1\", \"state\": \"s2\"}")));
    }

    @Test
    public void answersWaitForAPluginAndReachThePageWithoutACall() throws Exception {
        installWechat();
        assertNull(call("authorize", "{\"appId\": \"" + APP_ID + "\", \"state\": \"s2\"}"));
        // The plugin goes away while the call waits, so the answer reaches nobody and reply
        // returns null; the new instance registered after it delivers the code to the page.
        bridge.onDestroy();
        assertNull(reply("{\"errCode\": 0, \"code\": \"c2\", \"state\": \"s2\"}"));
        bridge.registerPlugin(WechatAuthPlugin.class);
        assertEquals("c2", page.get(page.size() - 1).getJSONObject("data").getString("code"));

        // No call waits: the answer is an authFinished event, kept for the page's next listener.
        assertNull(reply("{\"errCode\": 0, \"code\": \"c3\"}"));
        // addListener receives the kept event at once, so call returns it.
        JSObject event = call("addListener", "{\"eventName\": \"authFinished\"}");
        assertEquals("c3", event.getJSONObject("data").getString("code"));

        // An answer that is not a sign-in answer fails the open call with its code's message.
        assertNull(call("authorize", "{}"));
        // A bare BaseResp is not a SendAuth.Resp, so it takes WXEntryActivity's error path with
        // ERR_AUTH_DENIED (-4).
        BaseResp denied = new BaseResp() {};
        denied.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        // onResp is called directly because handleIntent only builds SendAuth.Resp; with no
        // errCode extra, create() passes no answer on.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(denied);
        assertEquals("微信拒绝授权", message(page.get(page.size() - 1)));
    }

    @Test
    public void isWXAppInstalled() throws Exception {
        // isWXAppInstalled needs an app id too; given one, installed follows the package manager.
        assertEquals("微信开放平台 AppID 未配置", message(call("isWXAppInstalled", "{}")));
        assertFalse(call("isWXAppInstalled", "{\"appId\": \"" + APP_ID + "\"}").getJSONObject("data").getBoolean("installed"));
        installWechat();
        assertTrue(call("isWXAppInstalled", "{\"appId\": \"" + APP_ID + "\"}").getJSONObject("data").getBoolean("installed"));
    }

    @Test
    public void openWechatUrlOpensInWechatOrABrowser() throws Exception {
        String url = "\"url\": \"https://open.weixin.qq.com/connect/qrconnect\"";
        installWechat();
        JSONObject opened = call("openWechatUrl", "{" + url + ", \"preferWechatInternalWebView\": true}").getJSONObject("data");
        assertEquals("wechat_internal_webview", opened.getString("openMode"));
        assertEquals(WechatAuthExample.WECHAT_WEBVIEW, shadowOf(application).getNextStartedActivity().getComponent().getClassName());
        // packageOnly limits the intent to WeChat's package; openMode reports which route opened
        // the link.
        opened = call("openWechatUrl", "{" + url + ", \"packageOnly\": true}").getJSONObject("data");
        assertEquals("packaged_intent", opened.getString("openMode"));

        // Only http(s) goes to WeChat's web view.
        JSObject refused = call("openWechatUrl", "{\"url\": \"weixin://x\", \"preferWechatInternalWebView\": true}");
        assertEquals("WECHAT_INTENT_UNRESOLVED", errorCode(refused));
        // The error data shows the web view component was not tried for a non-http link.
        assertFalse(refused.getJSONObject("error").getJSONObject("data").getBoolean("componentFallbackTried"));

        installBareWechat();
        // WeChat is present but has no activities, so the package-only intent resolves to nothing.
        assertEquals("WECHAT_PACKAGE_UNRESOLVED", errorCode(call("openWechatUrl", "{" + url + ", \"packageOnly\": true}")));
        shadowOf(application.getPackageManager()).deletePackage(WechatAuthExample.WECHAT_PACKAGE_NAME);
        // With WeChat deleted and no browser, nothing can open the link.
        assertEquals("WECHAT_NOT_INSTALLED", errorCode(call("openWechatUrl", "{" + url + "}")));
        WechatAuthExample.installApp("org.example.browser", "1", "org.example.browser.Browser");
        // The browser's http(s) filter lets the plain intent resolve, and installed reports that
        // WeChat is absent.
        opened = call("openWechatUrl", "{" + url + "}").getJSONObject("data");
        assertEquals("generic_intent", opened.getString("openMode"));
        assertFalse(opened.getBoolean("installed"));
        assertEquals("授权地址不能为空", message(call("openWechatUrl", "{\"url\": \" \"}")));
    }

    @Test
    public void getDebugInfo() throws Exception {
        // Fills the preferences file that getDebugInfo reads Capacitor's bundle settings from;
        // from these four keys the expected bundleInfoCount is 2.
        application.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
            .putString("serverBasePath", "/data/user/0/com.elvezo.app/files/bundle")
            .putString("v1_info", "{}")
            .putString("v2_info", "{}")
            .putString("lastBundle", "v2")
            .apply();
        JSONObject info = call("getDebugInfo", "{}").getJSONObject("data");
        assertEquals("com.elvezo.app", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("/data/user/0/com.elvezo.app/files/bundle", info.getString("capServerPath"));
        assertEquals(2, info.getInt("bundleInfoCount"));
    }
}
