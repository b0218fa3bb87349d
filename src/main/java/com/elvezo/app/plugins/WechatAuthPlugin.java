/*
 * Bridges JavaScript calls to the WeChat Open SDK for sign-in and opens WeChat links through
 * Android intents. authorize claims a single process-wide slot under AUTH_LOCK, records the call
 * id and the state it sends, then sends the request. The SDK reply arrives later through the
 * static handlers, which pass it to the live instance or park it in pendingResult until load runs
 * or an activity exists. dispatchResult then checks the reply against the stored state and settles
 * the saved call, or emits an authFinished event when no call is waiting. openWechatUrl tries a
 * chain of launch routes and returns diagnostics either way, and the AppID is kept in private
 * preferences so later calls may omit it.
 */
package com.elvezo.app.plugins;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.security.SecureRandom;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "WechatAuth")
public class WechatAuthPlugin extends Plugin {
    private static final String PREFS_NAME = "wechat_auth_plugin";
    private static final String PREF_APP_ID = "wechat_open_app_id";
    private static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    /**
     * Tried in this order by tryOpenWechatInternalWebView; the first class that exists and starts
     * is used.
     */
    private static final String[] WECHAT_WEBVIEW_COMPONENTS = {
        "com.tencent.mm.plugin.webview.ui.tools.WebViewUI",
        "com.tencent.mm.plugin.webview.ui.tools.MMWebViewUI",
    };

    /**
     * Guards activeCallId and pendingResult, which are touched by the plugin instance, the static
     * SDK handlers and the UI thread; activeState is written without it.
     */
    private static final Object AUTH_LOCK = new Object();
    private static final SecureRandom STATE_RANDOM = new SecureRandom();
    /**
     * Static so the static response handlers can reach the current instance; set in load and
     * cleared in handleOnDestroy only by that same instance.
     */
    private static volatile WechatAuthPlugin activeInstance = null;
    /**
     * Non-null while an authorize call awaits a reply; while it is set a second authorize fails
     * early, and dispatchResult clears it.
     */
    private static volatile String activeCallId = null;
    /**
     * The state sent with the latest request; a reply whose state differs from it is treated as a
     * failure.
     */
    private static volatile String activeState = null;
    /**
     * Holds at most one undelivered result: a newer one replaces it, and a new authorize discards
     * it.
     */
    private static volatile WechatAuthResult pendingResult = null;

    @PluginMethod
    public void authorize(PluginCall call) {
        // A non-blank appId option wins; otherwise the id saved by an earlier call is used, and an
        // empty result ends the method here.
        String appId = resolveAppId(call.m("appId"));
        if (appId.isEmpty()) {
            call.p("微信开放平台 AppID 未配置");
            return;
        }

        IWXAPI api = createWxApi(appId);
        if (api == null) {
            call.p("微信授权初始化失败");
            return;
        }

        if (!api.isWXAppInstalled()) {
            call.p("请先安装微信客户端");
            return;
        }

        synchronized (AUTH_LOCK) {
            // Ensure that there is only one ongoing auth flow.
            if (activeCallId != null) {
                call.p("已有微信授权流程进行中");
                return;
            }
            // Claiming the slot and discarding any result parked from an earlier flow happen in
            // one locked step.
            activeCallId = call.f();
            pendingResult = null;
        }

        // Stored only after every check has passed, so later calls can omit the id.
        saveWechatAppId(getContext(), appId);

        SendAuth.Req request = new SendAuth.Req();
        // Blank options fall back: scope to snsapi_userinfo, state to a fresh random value from
        // buildDefaultState.
        request.scope = valueOrDefault(call.m("scope"), "snsapi_userinfo");
        request.state = valueOrDefault(call.m("state"), buildDefaultState());
        // Kept for dispatchResult, which accepts a reply only when its state equals this value.
        activeState = request.state;
        call.y(true);
        bridge.u0(call);

        // If the SDK refuses the request no reply will follow, so the slot is released here to let
        // a later authorize start.
        if (!api.sendReq(request)) {
            synchronized (AUTH_LOCK) {
                activeCallId = null;
            }
            bridge.q0(call);
            call.p("拉起微信失败");
        }
    }

    @PluginMethod
    public void isWXAppInstalled(PluginCall call) {
        // Only a missing id ends with an error; a null SDK handle reports installed as false
        // instead.
        String appId = resolveAppId(call.m("appId"));
        if (appId.isEmpty()) {
            call.p("微信开放平台 AppID 未配置");
            return;
        }

        IWXAPI api = createWxApi(appId);
        JSObject ret = new JSObject();
        ret.put("installed", api != null && api.isWXAppInstalled());
        call.x(ret);
    }

    @PluginMethod
    public void openWechatUrl(PluginCall call) {
        String url = valueOrDefault(call.m("url"), "");
        if (url.isEmpty()) {
            call.p("授权地址不能为空");
            return;
        }

        // Browser fallback defaults to the opposite of packageOnly, so packageOnly true with no
        // explicit allowBrowserFallback keeps the launch inside WeChat.
        boolean packageOnly = call.e("packageOnly", false);
        boolean allowBrowserFallback = call.e("allowBrowserFallback", !packageOnly);
        boolean preferWechatInternalWebView = call.e("preferWechatInternalWebView", false);

        // Collects every input, check and failure; the caller receives this same object on success
        // and as error data.
        JSObject diagnostics = new JSObject();
        diagnostics.j("url", url);
        diagnostics.put("packageOnly", packageOnly);
        diagnostics.put("allowBrowserFallback", allowBrowserFallback);
        diagnostics.put("preferWechatInternalWebView", preferWechatInternalWebView);

        try {
            Uri uri = Uri.parse(url);
            PackageManager packageManager = getContext().getPackageManager();
            boolean installed = isWechatInstalled(packageManager, diagnostics);
            diagnostics.j("scheme", uri.getScheme());
            diagnostics.put("installed", installed);

            Intent packageIntent = new Intent(Intent.ACTION_VIEW, uri);
            packageIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            packageIntent.setPackage(WECHAT_PACKAGE_NAME);
            packageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent genericIntent = new Intent(Intent.ACTION_VIEW, uri);
            genericIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            genericIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Resolution is checked up front because startActivity throws when no activity can
            // handle the intent.
            boolean canResolvePackage = packageIntent.resolveActivity(packageManager) != null;
            boolean canResolveGeneric = genericIntent.resolveActivity(packageManager) != null;
            // True only for http or https links when the caller prefers the in-app page and WeChat
            // is installed.
            boolean shouldUseInternalFallback =
                WechatUrlOpenStrategy.shouldUseInternalWebViewFallback(
                    preferWechatInternalWebView,
                    installed,
                    uri.getScheme()
                );
            diagnostics.put("canResolvePackaged", canResolvePackage);
            diagnostics.put("canResolveGeneric", canResolveGeneric);
            // Defaults that tryOpenWechatInternalWebView overwrites when it runs.
            diagnostics.put("componentFallbackTried", false);
            diagnostics.put("componentFallbackSucceeded", false);
            diagnostics.put("allowInternalComponentFallback", shouldUseInternalFallback);

            boolean opened = false;

            // Launch order: WeChat's own WebView component, then the packaged intent, then the
            // component again, then any browser; each step runs only while nothing has opened yet.
            if (shouldUseInternalFallback) {
                opened = tryOpenWechatInternalWebView(packageManager, uri, url, diagnostics);
            }

            if (!opened && canResolvePackage) {
                try {
                    getContext().startActivity(packageIntent);
                    opened = true;
                    diagnostics.j("openMode", "packaged_intent");
                } catch (Exception packageError) {
                    diagnostics.j("packagedIntentErrorClass", packageError.getClass().getName());
                    diagnostics.j(
                        "packagedIntentErrorMessage",
                        valueOrDefault(packageError.getMessage(), "")
                    );
                }
            }

            // Reached when the first component attempt did not open and the packaged intent failed
            // or could not resolve; it runs the component loop again, so diagnostics then hold its
            // second outcome.
            if (!opened
                && shouldUseInternalFallback
                && installed
                && preferWechatInternalWebView
                && isHttpUrl(uri)) {
                opened = tryOpenWechatInternalWebView(packageManager, uri, url, diagnostics);
            }

            // No inner try here: a failure in this launch goes to the outer catches below.
            if (!opened && allowBrowserFallback && canResolveGeneric) {
                getContext().startActivity(genericIntent);
                opened = true;
                diagnostics.j("openMode", "generic_intent");
            }

            // Error code priority is not installed first, then packageOnly, then the general case.
            // Example: WeChat installed, packageOnly true, packaged intent unresolved and no
            // browser fallback gives WECHAT_PACKAGE_UNRESOLVED.
            if (!opened) {
                if (!installed) {
                    call.s("请先安装微信客户端", "WECHAT_NOT_INSTALLED", diagnostics);
                } else if (packageOnly) {
                    call.s(
                        "当前微信未接受该授权页拉起请求",
                        "WECHAT_PACKAGE_UNRESOLVED",
                        diagnostics
                    );
                } else {
                    call.s("微信未接受当前拉起请求", "WECHAT_INTENT_UNRESOLVED", diagnostics);
                }
                return;
            }

            diagnostics.put("opened", true);
            call.x(diagnostics);
        } catch (ActivityNotFoundException e) {
            diagnostics.j("errorClass", e.getClass().getName());
            diagnostics.j("errorMessage", valueOrDefault(e.getMessage(), ""));
            call.s("请先安装微信客户端", "WECHAT_ACTIVITY_NOT_FOUND", diagnostics);
        } catch (Exception e) {
            diagnostics.j("errorClass", e.getClass().getName());
            diagnostics.j("errorMessage", valueOrDefault(e.getMessage(), ""));
            call.s("拉起微信失败", "WECHAT_OPEN_FAILED", diagnostics);
        }
    }

    /**
     * A missing package throws from getPackageInfo, so the catch is the usual not-installed path;
     * its message, or the class name when there is none, goes into diagnostics.
     */
    private boolean isWechatInstalled(PackageManager packageManager, JSObject diagnostics) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(WECHAT_PACKAGE_NAME, 0);
            if (packageInfo != null) {
                diagnostics.j("wechatVersionName", valueOrDefault(packageInfo.versionName, ""));
                diagnostics.put("wechatVersionCode", packageInfo.getLongVersionCode());
                return true;
            }
        } catch (Exception packageError) {
            diagnostics.j(
                "wechatVersionLookupError",
                valueOrDefault(packageError.getMessage(), packageError.getClass().getName())
            );
        }
        return false;
    }

    private boolean isHttpUrl(Uri uri) {
        if (uri == null) {
            return false;
        }
        // Case-insensitive, so HTTPS and https both count; a URI without a scheme is not http.
        String scheme = valueOrDefault(uri.getScheme(), "");
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Returns true on the first component that exists and starts; each failure overwrites the
     * shared componentName and error keys, so diagnostics describe the last component tried.
     */
    private boolean tryOpenWechatInternalWebView(
        PackageManager packageManager,
        Uri uri,
        String url,
        JSObject diagnostics
    ) {
        diagnostics.put("componentFallbackTried", true);

        for (String componentClassName : WECHAT_WEBVIEW_COMPONENTS) {
            try {
                ComponentName component = new ComponentName(WECHAT_PACKAGE_NAME, componentClassName);
                // Used only as an existence check: it throws NameNotFoundException when this class
                // is absent from the installed WeChat, which moves on to the next name.
                packageManager.getActivityInfo(component, 0);

                Intent componentIntent = new Intent(Intent.ACTION_VIEW);
                componentIntent.setComponent(component);
                componentIntent.setData(uri);
                componentIntent.putExtra("rawUrl", url);
                componentIntent.putExtra("useJs", true);
                componentIntent.putExtra("show_bottom", false);
                componentIntent.putExtra("neverGetA8Key", false);
                componentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getContext().startActivity(componentIntent);
                diagnostics.put("componentFallbackSucceeded", true);
                diagnostics.j("componentName", componentClassName);
                diagnostics.j("openMode", "wechat_internal_webview");
                return true;
            } catch (PackageManager.NameNotFoundException notFoundError) {
                diagnostics.j("componentName", componentClassName);
                diagnostics.j(
                    "componentCheckError",
                    valueOrDefault(
                        notFoundError.getMessage(),
                        notFoundError.getClass().getName()
                    )
                );
            } catch (SecurityException | ActivityNotFoundException componentError) {
                diagnostics.j("componentName", componentClassName);
                diagnostics.j("componentOpenErrorClass", componentError.getClass().getName());
                diagnostics.j(
                    "componentOpenErrorMessage",
                    valueOrDefault(componentError.getMessage(), "")
                );
            } catch (Exception componentError) {
                diagnostics.j("componentName", componentClassName);
                diagnostics.j("componentOpenErrorClass", componentError.getClass().getName());
                diagnostics.j(
                    "componentOpenErrorMessage",
                    valueOrDefault(componentError.getMessage(), "")
                );
            }
        }

        return false;
    }

    @PluginMethod
    public void getDebugInfo(PluginCall call) {
        JSObject ret = new JSObject();

        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            ret.j("packageName", getContext().getPackageName());
            ret.j("versionName", valueOrDefault(packageInfo.versionName, ""));
            ret.put("versionCode", packageInfo.getLongVersionCode());
        } catch (Exception packageError) {
            ret.j("packageInfoError", valueOrDefault(packageError.getMessage(), packageError.getClass().getName()));
        }

        try {
            // Reads the CapWebViewSettings preferences and counts keys ending in _info; for
            // example keys a_info, b_info and serverBasePath give a count of 2.
            SharedPreferences prefs = getContext().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
            ret.j("capServerPath", valueOrDefault(prefs.getString("serverBasePath", ""), ""));

            int bundleInfoCount = 0;
            for (String key : prefs.getAll().keySet()) {
                if (key != null && key.endsWith("_info")) {
                    bundleInfoCount += 1;
                }
            }
            ret.put("bundleInfoCount", bundleInfoCount);
        } catch (Exception prefsError) {
            ret.j("prefsError", valueOrDefault(prefsError.getMessage(), prefsError.getClass().getName()));
        }

        // Fixed strings, not read from the build, so they are the same whatever build produced the
        // app.
        ret.j("flavor", "prod");
        ret.j("buildType", "release");
        ret.j("debugMarker", "sdk-bind-v2");

        call.x(ret);
    }

    @Override
    public void load() {
        // Registering the instance before flushing lets a result that arrived while no instance
        // existed be delivered now.
        super.load();
        activeInstance = this;
        flushPendingResult();
    }

    @Override
    protected void handleOnDestroy() {
        // Clears the pointer only if no newer instance has replaced it.
        if (activeInstance == this) {
            activeInstance = null;
        }
        super.handleOnDestroy();
    }

    public static void saveWechatAppId(Context context, String appId) {
        // Null or blank ids are ignored, so a stored id is never overwritten with an empty one;
        // the id is saved trimmed.
        if (context == null || appId == null || appId.trim().isEmpty()) {
            return;
        }
        getPrefs(context).edit().putString(PREF_APP_ID, appId.trim()).apply();
    }

    public static String getStoredWechatAppId(Context context) {
        // Returns empty when there is no context or nothing has been stored.
        if (context == null) {
            return "";
        }
        return getPrefs(context).getString(PREF_APP_ID, "");
    }

    public static void handleWechatAuthResponse(SendAuth.Resp response) {
        // A null response becomes a generic ERR_COMM failure with no code, which isSuccess always
        // rejects.
        if (response == null) {
            deliverResult(new WechatAuthResult(
                BaseResp.ErrCode.ERR_COMM,
                "微信授权失败",
                null,
                null,
                null,
                null,
                null
            ));
            return;
        }

        deliverResult(new WechatAuthResult(
            response.errCode,
            response.errStr,
            response.code,
            response.state,
            response.lang,
            response.country,
            response.transaction
        ));
    }

    /**
     * Carries only the code and text; without an auth code the result can never count as success.
     */
    public static void handleWechatAuthError(int errCode, String errStr) {
        deliverResult(new WechatAuthResult(errCode, errStr, null, null, null, null, null));
    }

    /**
     * With no live instance the result is parked for load to flush; otherwise the instance
     * dispatches it outside the lock.
     */
    private static void deliverResult(WechatAuthResult result) {
        synchronized (AUTH_LOCK) {
            if (activeInstance == null) {
                pendingResult = result;
                return;
            }
        }

        activeInstance.dispatchResult(result);
    }

    /**
     * Takes and clears the parked result under the lock so it is dispatched once.
     */
    private void flushPendingResult() {
        WechatAuthResult result = null;

        synchronized (AUTH_LOCK) {
            if (pendingResult != null) {
                result = pendingResult;
                pendingResult = null;
            }
        }

        if (result != null) {
            dispatchResult(result);
        }
    }

    private void dispatchResult(WechatAuthResult result) {
        // Without an activity there is no UI thread to run on, so the result is parked again for
        // the next flush.
        if (getActivity() == null) {
            synchronized (AUTH_LOCK) {
                pendingResult = result;
            }
            return;
        }

        // The call id is read and cleared on the UI thread just before settling, which frees the
        // slot for a new authorize whatever the outcome.
        getActivity().runOnUiThread(() -> {
            String callId;
            String expectedState;
            synchronized (AUTH_LOCK) {
                callId = activeCallId;
                expectedState = activeState;
                activeCallId = null;
            }

            // With no waiting call the result is broadcast as an authFinished event instead, with
            // retention requested so a listener added later can still receive it.
            if (callId == null) {
                notifyListeners("authFinished", result.toJSObject(), true);
                return;
            }

            PluginCall savedCall = bridge.F(callId);
            if (savedCall == null) {
                notifyListeners("authFinished", result.toJSObject(), true);
                return;
            }

            // Success needs ERR_OK, a non-blank code and the exact state sent; anything else
            // settles the call as WECHAT_AUTH_FAILED with the full result as data.
            if (result.isSuccess(expectedState)) {
                savedCall.x(result.toJSObject());
            } else {
                savedCall.s(result.getMessage(), "WECHAT_AUTH_FAILED", result.toJSObject());
            }

            bridge.q0(savedCall);
        });
    }

    private IWXAPI createWxApi(String appId) {
        // Built on the application context and registered with the resolved id each time, so each
        // method works with the id it resolved.
        IWXAPI api = WXAPIFactory.createWXAPI(getContext().getApplicationContext(), appId, true);
        if (api != null) {
            api.registerApp(appId);
        }
        return api;
    }

    /**
     * Example: an appId option of "  wx1 " resolves to "wx1"; a blank or absent option falls back
     * to the stored id, which may be empty.
     */
    private String resolveAppId(String appId) {
        String resolved = valueOrDefault(appId, "");
        if (!resolved.isEmpty()) {
            return resolved;
        }
        return getStoredWechatAppId(getContext());
    }

    /**
     * Uses the application context so any context passed in reaches the same private file.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 16 random bytes become 32 hex digits after the demoapp_ prefix, 40 characters in all;
     * masking with 0xff turns a byte such as -1 into 255, printed as ff.
     */
    private static String buildDefaultState() {
        byte[] bytes = new byte[16];
        STATE_RANDOM.nextBytes(bytes);
        StringBuilder builder = new StringBuilder("demoapp_");
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * Trims as well as defaulting: " a " gives "a", while null, empty or all-space input gives the
     * fallback.
     */
    private static String valueOrDefault(String value, String fallback) {
        String resolved = value == null ? "" : value.trim();
        return resolved.isEmpty() ? fallback : resolved;
    }

    /**
     * Immutable copy of one SDK reply, built by the static handlers and read on the UI thread.
     */
    private static final class WechatAuthResult {
        private final int errCode;
        private final String errStr;
        private final String code;
        private final String state;
        private final String lang;
        private final String country;
        private final String transaction;

        private WechatAuthResult(
            int errCode,
            String errStr,
            String code,
            String state,
            String lang,
            String country,
            String transaction
        ) {
            this.errCode = errCode;
            this.errStr = errStr;
            this.code = code;
            this.state = state;
            this.lang = lang;
            this.country = country;
            this.transaction = transaction;
        }

        private boolean isSuccess(String expectedState) {
            // ERR_OK with a blank code, or with a state other than the one sent, still counts as a
            // failure.
            return errCode == BaseResp.ErrCode.ERR_OK && code != null && !code.trim().isEmpty()
                && expectedState != null && expectedState.equals(state);
        }

        private String getMessage() {
            // Cancel, deny, send-failed and unsupported codes get fixed messages; other codes use
            // the SDK's trimmed errStr, or a generic message when it is blank.
            switch (errCode) {
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    return "已取消微信授权";
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    return "微信拒绝授权";
                case BaseResp.ErrCode.ERR_SENT_FAILED:
                    return "拉起微信失败";
                case BaseResp.ErrCode.ERR_UNSUPPORT:
                    return "当前微信版本不支持授权";
                default:
                    if (errStr != null && !errStr.trim().isEmpty()) {
                        return errStr.trim();
                    }
                    return "微信授权失败";
            }
        }

        private JSObject toJSObject() {
            // Nulls become empty strings, so every field but errCode reaches JavaScript as a
            // string.
            JSObject ret = new JSObject();
            ret.put("errCode", errCode);
            ret.j("errStr", errStr == null ? "" : errStr);
            ret.j("code", code == null ? "" : code);
            ret.j("state", state == null ? "" : state);
            ret.j("lang", lang == null ? "" : lang);
            ret.j("country", country == null ? "" : country);
            ret.j("transaction", transaction == null ? "" : transaction);
            return ret;
        }
    }
}
