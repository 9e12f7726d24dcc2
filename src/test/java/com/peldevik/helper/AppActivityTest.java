/*
 * Starts AppActivity under Robolectric and drives the bridge as the game's JavaScript does. Each
 * test checks a call's reply and its effects on the clipboard, started activities, orientation and
 * permission requests. Synchronous replies come straight back from JSBridge.call. Asynchronous
 * replies are read from the line logged under the Cocos2dxJavascriptJavaBridge tag once the main
 * looper has run. Each test first resets the AndroidHelper singleton, because Robolectric keeps
 * static fields from one test to the next.
 */
package com.peldevik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;

import com.peldevik.helper.misc.AndroidTool;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppActivityTest
{
    /**
     * The data parameter is percent-encoded JSON. Query parsing decodes it to {"tag":"invite"},
     * which the tests expect back, while channelCode spring and room 42 come through as plain
     * values.
     */
    private static final String LINK = "peldevik://open?channelCode=spring&data=%7B%22tag%22%3A%22invite%22%7D&room=42";

    private Application app;
    private ActivityController<AppActivity> controller;

    /** AndroidHelper inits once a process and Robolectric keeps statics: each test starts as a new process. */
    @Before
    public void newProcess() throws Exception
    {
        // Clears the private static field by reflection, so the next getInstance builds a fresh
        // helper; renaming that field breaks every test here.
        Field instance = AndroidHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    private AppActivity start(String link)
    {
        Intent intent = new Intent(app, AppActivity.class);
        // With no link the intent has neither an action nor data, which models a plain launch.
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        // setup drives create, start, post-create, resume and visible, so onResume has already run
        // before a test touches the bridge.
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        return controller.get();
    }

    /** Calls as the game's JavaScript does and returns the JSON that the engine is handed back. */
    private static String asyncCall(String method, String params)
    {
        JSBridge.asyncCall(method, params, 7);
        // Idling the paused main looper runs whatever the call posted; without this step the log
        // would not yet hold the reply.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge");
        if (logs.isEmpty()) {
            return null;
        }
        // The last line is taken because the log still holds every earlier reply of the same test.
        String script = logs.get(logs.size() - 1).msg;
        // The logged script reads "var result = JSON;AF.JSBridge.doCallback(7, result, ...".
        // Cutting between the prefix and the callback text leaves only the JSON, for example
        // {"result":"ok"} for ReportRegister, so the handle must stay 7 as passed above.
        return script.substring("var result = ".length(), script.indexOf(";AF.JSBridge.doCallback(7, result,"));
    }

    @Test
    public void deviceInfoComesFromTheManifest() throws Exception
    {
        start(null);
        JSONObject info = new JSONObject(JSBridge.call("GetDeviceInfo", "{}"));
        assertEquals("com.peldevik.helper", info.getString("packageName"));
        assertEquals("1.0", info.getString("version"));
        assertEquals(0, info.getInt("error"));
    }

    @Test
    public void channelsComeFromTheManifestMetaData()
    {
        start(null);
        assertEquals("{\"ChannelID\":\"peldevik_official\"}", JSBridge.call("GetChannelID", "{}"));
        assertEquals("{\"error\": 0, \"channelType\": 1}", JSBridge.call("GetChannelType", "{}"));
        assertEquals("official", AndroidTool.getChannelName());
    }

    @Test
    public void launchQueryIsTheLaunchingLinksQuery() throws Exception
    {
        start(LINK);
        JSONObject params = new JSONObject(JSBridge.call("GetLaunchFromSchemeQueryData", "{}")).getJSONObject("params");
        assertEquals("spring", params.getString("channelCode"));
        assertEquals("{\"tag\":\"invite\"}", params.getString("data"));
        assertEquals("42", params.getString("room"));

        start(null);
        // The helper is not reset between the two starts, so the second launch's plain intent must
        // replace the first link and answer error 1.
        assertEquals("{\"error\":1}", JSBridge.call("GetLaunchFromSchemeQueryData", "{}"));
    }

    @Test
    public void appInstalledOnlyForAKnownPackage()
    {
        start(null);
        assertEquals("{\"installed\":true}", JSBridge.call("IsAppInstalled", "{\"AndroidPackageName\":\"com.peldevik.helper\"}"));
        assertEquals("{\"installed\":false}", JSBridge.call("IsAppInstalled", "{\"AndroidPackageName\":\"com.nobody.game\"}"));
        // A missing package name counts as not installed rather than as an error.
        assertEquals("{\"installed\":false}", JSBridge.call("IsAppInstalled", "{}"));
    }

    @Test
    public void batteryListenerGetsTheStickyBatteryState()
    {
        // A level of 30 on a scale of 200 is 15 percent, so the reply checks that the level is
        // divided by the scale. The broadcast is sticky and sent before start, so it can only be
        // read from the retained intent.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30)
                .putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        start(null);
        assertEquals("{\"percent\":15,\"charging\":true}", asyncCall("RegisterBatteryListener", "{}"));
    }

    @Test
    public void installParmsAreThoseOfTheWakingLink()
    {
        start(LINK);
        // Only channelCode and the tag inside the decoded data reach the reply; room is left out.
        assertEquals("{\"channelCode\":\"spring\",\"tag\":\"invite\"}", asyncCall("GetInstallParms", "{}"));
    }

    @Test
    public void installParmsAreEmptyWithoutALink()
    {
        start(null);
        // Without a link both fields are present as empty strings rather than missing.
        assertEquals("{\"channelCode\":\"\",\"tag\":\"\"}", asyncCall("GetInstallParms", "{}"));
    }

    @Test
    public void reportRegisterAnswersOk()
    {
        start(null);
        assertEquals("{\"result\":\"ok\"}", asyncCall("ReportRegister", "{}"));
    }

    @Test
    public void pasteboardGetsTheText()
    {
        start(null);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        asyncCall("addStringToPasteboard", "{}");
        // A call with no text must leave the clipboard untouched.
        assertFalse(clipboard.hasPrimaryClip());
        asyncCall("addStringToPasteboard", "{\"text\":\"room 42\"}");
        assertEquals("room 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openAppThenSchemeThenDownload()
    {
        AppActivity activity = start(null);
        asyncCall("OpenAppOrJumpToDownload", "{\"AndroidPackageName\":\"com.peldevik.helper\","
                + "\"AndroidSchemeURL\":\"peldevik://open\",\"AndroidDownloadURL\":\"https://example.com/game.apk\"}");
        // An installed package is opened through its launch intent, which here is this app's own
        // AppActivity.
        assertEquals(AppActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        asyncCall("OpenAppOrJumpToDownload", "{\"AndroidPackageName\":\"com.nobody.game\","
                + "\"AndroidSchemeURL\":\"nobody://open\",\"AndroidDownloadURL\":\"https://example.com/game.apk\"}");
        // getNextStartedActivity takes the oldest started intent off the queue, so each step
        // checks only what its own call started. An unknown package falls back to its scheme link.
        assertEquals("nobody://open", shadowOf(activity).getNextStartedActivity().getDataString());

        asyncCall("OpenAppOrJumpToDownload", "{\"AndroidPackageName\":\"com.nobody.game\","
                + "\"AndroidDownloadURL\":\"https://example.com/game.apk\"}");
        // With an unknown package and no scheme, the download URL is opened with ACTION_VIEW.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/game.apk", browser.getDataString());
    }

    @Test
    public void imageIsSavedToPhotos() throws Exception
    {
        start(null);
        File png = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 4 by 4 PNG is enough for a decodable image.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("{\"error\": 0}", asyncCall("saveImageToPhotos", "{\"path\":\"" + png.getAbsolutePath() + "\"}"));
        assertEquals("{\"error\": 1}", asyncCall("saveImageToPhotos", "{}"));
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "notes".getBytes());
        // A file that is not an image fails with error 1, and the next check shows it is left
        // unchanged.
        assertEquals("{\"error\": 1}", asyncCall("saveImageToPhotos", "{\"path\":\"" + notes.getAbsolutePath() + "\"}"));
        assertEquals("notes", new String(Files.readAllBytes(notes.toPath())));
    }

    @Test
    public void orientationIsRequested()
    {
        AppActivity activity = start(null);
        asyncCall("SetOrientation", "{\"landscape\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // the device turns, and the activity is told of the new configuration
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier and configurationChange make the device report the state the
        // first call asked for, so the second request is tested from landscape.
        controller.configurationChange();
        asyncCall("SetOrientation", "{\"landscape\":false}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    /**
     * Ping answers synchronously by returning JSON. Echo answers asynchronously through doCallback
     * with the handle it was given.
     */
    public static class GameHandler extends JSCallHandler
    {
        /**
         * Lifecycle calls are appended in order, so one string comparison checks both which
         * callbacks arrived and their order.
         */
        final StringBuilder events = new StringBuilder();

        public String Ping(String params)
        {
            return "{\"pong\":" + params + "}";
        }

        public void Echo(String params, int handleId)
        {
            JSBridge.doCallback(handleId, params, true);
        }

        @Override
        public void onPause()
        {
            events.append("pause ");
        }

        @Override
        public void onStop()
        {
            events.append("stop ");
        }

        @Override
        public void onDestroy()
        {
            events.append("destroy");
        }
    }

    @Test
    public void unknownMethodIsAnError()
    {
        start(null);
        assertEquals("{\"error\": 1}", JSBridge.call("NoSuchMethod", "{}"));
        // Both paths report an unknown name as error 1, the async one through the logged callback.
        assertEquals("{\"error\": 1}", asyncCall("NoSuchMethod", "{}"));
    }

    @Test
    public void extendHandlerGetsCallsAndLifecycle()
    {
        start(null);
        GameHandler handler = new GameHandler();
        // The handler is set after start, and the checks below expect both bridge calls and the
        // later pause, stop and destroy to reach it.
        AndroidHelper.getInstance().setExtendHandler(handler);
        // Ping wraps the params it got, so {"n":1} becomes {"pong":{"n":1}}.
        assertEquals("{\"pong\":{\"n\":1}}", JSBridge.call("Ping", "{\"n\":1}"));
        assertEquals("{\"n\":2}", asyncCall("Echo", "{\"n\":2}"));
        // A name the handler lacks still answers error 1.
        assertEquals("{\"error\": 1}", asyncCall("NoSuchMethod", "{}"));
        controller.pause().stop().destroy();
        assertEquals("pause stop destroy", handler.events.toString());
    }

    @Test
    public void newIntentWithALinkWakesTheApp()
    {
        start(null);
        // The link arrives as a new intent, and the expected log line under the AppActivity tag
        // carries its channel and its decoded data.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppActivity");
        assertEquals("spring  {\"tag\":\"invite\"}", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void startAsksForPhoneStateWhereNotGranted() throws Exception
    {
        // Only storage is granted, so phone state is the permission that start must request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppActivity activity = start(null);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The helper is reset as for a new process, so the second start decides afresh; with phone
        // state granted, nothing is requested.
        newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertNull(shadowOf(start(null)).getLastRequestedPermission());
    }
}
