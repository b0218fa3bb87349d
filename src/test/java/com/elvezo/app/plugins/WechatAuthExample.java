/*
 * Drives the WechatAuth plugin from a text script under Robolectric. run reads one command per
 * line; startHost, installApp and reply supply the host, the phone's packages and WeChat's
 * answers. The words wechat, reply and restart change that world, and any other word calls the
 * plugin method of that name, printing every result to standard output. WechatAuthPluginTest
 * reuses these three helpers, so both see the same package-manager setup.
 */
package com.elvezo.app.plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import com.elvezo.app.wxapi.WXEntryActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * The start: does the host's part (Capacitor, the page, and the phone with or without WeChat)
 * under Robolectric, and runs the page's calls from the file named by -Dcalls, printing each answer
 * as it comes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatAuthExample {
    /**
     * WXAPIFactory's client looks up and launches this package, so installing it decides
     * isWXAppInstalled and whether sendReq can start WeChat.
     */
    static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";
    /**
     * The activity that installApp gives WeChat; openWechatUrl targets it by component when
     * WeChat's web view is preferred.
     */
    static final String WECHAT_WEBVIEW = "com.tencent.mm.plugin.webview.ui.tools.WebViewUI";

    @Test
    public void run() throws Exception {
        Bridge bridge = startHost();
        // Gives each PluginCall its own id, starting at 1, because the bridge keys saved calls by
        // id.
        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Splits at the first run of whitespace only, so JSON with spaces stays whole:
            // "authorize {\"state\": \"s1\"}" gives the method and its JSON, and a line with no
            // argument gets {}.
            String[] words = line.trim().split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : "{}";
            // After trim, a blank line gives an empty first word; blank lines and # lines are
            // skipped.
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (words[0].equals("wechat")) {
                // The argument is the version name, e.g. "wechat 8.0.50".
                installApp(WECHAT_PACKAGE_NAME, argument, WECHAT_WEBVIEW);
            } else if (words[0].equals("reply")) {
                reply(new JSObject(argument));
            } else if (words[0].equals("restart")) {
                // onDestroy reaches every loaded plugin, then registerPlugin puts a new instance
                // under the same name, replacing the old one in the bridge's map.
                bridge.onDestroy();
                bridge.registerPlugin(WechatAuthPlugin.class);
            } else {
                // The bridge rejects a word that names no @PluginMethod with a "No method"
                // message.
                PluginCall call = new PluginCall(String.valueOf(++callbackId), new JSObject(argument), System.out::println);
                bridge.callPluginMethod("WechatAuth", words[0], call);
            }
        }
    }

    /** Capacitor's part: the plugin loaded over an activity. */
    static Bridge startHost() throws ReflectiveOperationException {
        // setup() takes the activity through its lifecycle, so the plugin gets a live activity as
        // its context.
        Bridge bridge = new Bridge(Robolectric.buildActivity(Activity.class).setup().get());
        bridge.registerPlugin(WechatAuthPlugin.class);
        return bridge;
    }

    /** Installs an app on the phone whose one activity is its launcher and opens http(s) links. */
    static void installApp(String packageName, String versionName, String activityName) throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        app.versionName = versionName;
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.installPackage(app);
        ComponentName activity = new ComponentName(packageName, activityName);
        // Two filters: the http/https VIEW filter lets browsable links resolve here, and the
        // MAIN/LAUNCHER filter makes getLaunchIntentForPackage return an intent, which sendReq
        // needs.
        packageManager.addActivityIfNotPresent(activity);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("http");
        links.addDataScheme("https");
        packageManager.addIntentFilterForActivity(activity, links);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(activity, launcher);
    }

    /** WeChat's answer, its fields as extras: starts WXEntryActivity with it, as WeChat does. */
    static void reply(JSObject answer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = answer.opt(key);
            // Integers stay ints because handleIntent reads errCode with getIntExtra; stored as a
            // string, it would read as the ERR_COMM default.
            if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else {
                // Every other value, null and nested objects included, becomes its string form.
                intent.putExtra(key, String.valueOf(value));
            }
        }
        // create() alone is enough: onCreate hands the intent to the client and finishes the
        // activity.
        Robolectric.buildActivity(WXEntryActivity.class, intent).create();
    }
}
