/*
 * Implements the built-in script-callable operations that JSBridge finds by reflection on the
 * method name. Methods that take only a String params return a JSON string to the caller at once.
 * Methods that also take an int handleId are invoked from JSBridge's message queue, and most of
 * them pass the handleId on to AndroidTool. On init it checks the phone-state and external-storage
 * permissions and asks for any that are missing. The lifecycle callbacks it overrides do nothing.
 */
package com.peldevik.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.peldevik.helper.misc.AndroidTool;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

public class InternalHandler extends JSCallHandler {

    /**
     * These request codes come back through onRequestPermissionsResult, which ignores them in this
     * class.
     */
    private static final int REQUEST_PERMISSION_CODE = 101;
    private static final int REQUEST_OPEN_ALBUM = 102;

    @Override
    public void onInit(Activity activity)
    {
        // Base setup runs first; the permission checks that follow use the activity held by
        // AndroidHelper, not the argument.
        super.onInit(activity);

        checkPermissions();
        checkStoragePermissions();
    }

    private void requestPermissions() {
        String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
        // Uses the activity held by AndroidHelper, which must be non-null here; during init it is
        // the activity that triggered init.
        ActivityCompat.requestPermissions(AndroidHelper.getInstance().getCurrentActivity(), permissions, REQUEST_PERMISSION_CODE);
    }

    private void requestStoragePermissions() {
        String[] permission = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(AndroidHelper.getInstance().getCurrentActivity(), permission, REQUEST_OPEN_ALBUM);
    }

    private void checkPermissions() {

        int resultCode = ContextCompat.checkSelfPermission(AndroidHelper.getInstance().getCurrentActivity(),
                Manifest.permission.READ_PHONE_STATE);

        // A prompt starts only when the grant is missing, so calls made after approval do nothing.
        if (resultCode != PackageManager.PERMISSION_GRANTED) {

            requestPermissions();

        }
    }

    /**
     * 检测权限
     */
    private void checkStoragePermissions() {

        int resultCode = ContextCompat.checkSelfPermission(AndroidHelper.getInstance().getCurrentActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (resultCode != PackageManager.PERMISSION_GRANTED) {

            requestStoragePermissions();

        }
    }

    // methods ========================================================
    public void RegisterBatteryListener(String params, int handleId)
    {
        // params and handleId are passed through unchanged; any reply to the script is left to
        // AndroidTool.
        AndroidTool.listenBatteryEvent(params, handleId);
    }

    public void GetInstallParms(String params, int handleId)
    {
        AndroidTool.getInstallParms(params, handleId);
    }

    public void ReportRegister(String params, int handleId)
    {
        AndroidTool.reportRegister(params, handleId);
    }

    public String GetChannelType(String params)
    {

        String result = AndroidTool.getChannelType();
        // The value is inserted without quotes, so it must already be a JSON literal: a result of
        // 3 gives {"error": 0, "channelType": 3}.
        return "{\"error\": 0, \"channelType\": " + result + "}";
    }

    public void addStringToPasteboard(String params, int handleId)
    {
        try {
            JSONObject jsonParams = new JSONObject(params);
            // With a null fallback, optString yields null only when the key is absent, and then no
            // copy happens; malformed params land in the catch and nothing is copied.
            String text = jsonParams.optString("text", null);
            if (text != null) {
                ClipboardManager clipboard = (ClipboardManager) mContext
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The clip label is fixed to "text", and only the primary clip is replaced.
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String IsAppInstalled(String params)
    {
        return AndroidTool.isAppInstalled(params);
    }

    public void OpenAppOrJumpToDownload(String params, int handleId)
    {
        AndroidTool.openAppOrJumpToDownload(params);
    }

    public String GetLaunchFromSchemeQueryData(String params) {
        try {
            JSONObject json = new JSONObject();
            // Null until setLaunchIntent stores a non-null Uri, and in that case the reply is
            // {"error":1}.
            Uri uri = AndroidHelper.getInstance().getLanchFromSchemeQueryData();
            if (uri == null) {
                json.put("error", 1);
                return json.toString();
            }

            JSONObject jsonParams = new JSONObject();
            Set<String> parameterNames = uri.getQueryParameterNames();
            for(String parameterName : parameterNames) {
                jsonParams.put(parameterName, uri.getQueryParameter(parameterName));
            }
            json.put("params", jsonParams);
            return json.toString();
        }catch (JSONException je) {
            je.printStackTrace();
            return "{\"error\": 1}";
        }
    }

    public String GetDeviceInfo(String params)
    {
        return AndroidTool.getDeviceInfo();
    }

    public void saveImageToPhotos(String params, int handleId)
    {
        int resultCode = ContextCompat.checkSelfPermission(AndroidHelper.getInstance().getCurrentActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The prompt is asynchronous, so the save below runs in the same pass whether or not
        // permission has been granted yet.
        if (resultCode != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions();
        }



        AndroidTool.saveImageToPhotos(params, handleId);
    }

    // get channel id
    public String GetChannelID(String params){
        JSONObject json = new JSONObject();
        try {
            Activity ctx = AndroidHelper.getInstance().getCurrentActivity();
            String pkgName = ctx.getPackageName();
            // GET_META_DATA fills appInfo.metaData from the manifest; any exception from here on,
            // such as a null metaData, yields an empty object {}.
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            String channelCode = appInfo.metaData.getString("com.channel.CHANNEL_ID");
            Log.d("CHANNEL_ID",channelCode);
            // A manifest value of abc gives {"ChannelID":"abc"}.
            json.put("ChannelID",channelCode);
        } catch (Exception e) {
            return "{}";
        }
        return json.toString();
    }

    // 设置横竖屏
    public void SetOrientation(String params, int handleId) {
        // Defaults to portrait, because a missing key or unparsable params leaves this false.
        boolean landscape = false;
        try {
            JSONObject jsonParams = new JSONObject(params);
            landscape = jsonParams.optBoolean("landscape", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Activity activity = AndroidHelper.getInstance().getCurrentActivity();
        int currentOrientation = activity.getResources().getConfiguration().orientation;

        // Skips the request when the screen already matches; any other current value, such as
        // undefined, falls through and sets the orientation.
        if ((currentOrientation == Configuration.ORIENTATION_LANDSCAPE && landscape)
                || (currentOrientation == Configuration.ORIENTATION_PORTRAIT && !landscape)) {
            return;
        }

        // With the screen in portrait and landscape set to true, the activity is locked to
        // SCREEN_ORIENTATION_LANDSCAPE, which can recreate it unless it handles configuration
        // changes itself.
        if (landscape) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }



    /**
     * These overrides are no-ops; AndroidHelper still passes the same events on to the extend
     * handler.
     */
    @Override
    public void onDestroy()
    {

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void onRestart()
    {

    }

    @Override
    public void onStop()
    {

    }

    /**
     * Results for REQUEST_PERMISSION_CODE and REQUEST_OPEN_ALBUM arrive here and are ignored, so a
     * denial is not reported to scripts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }


}
