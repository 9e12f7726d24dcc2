/*
 * Bridges native Android queries and actions to a JavaScript layer: battery state, install-channel
 * data, saving images to the gallery, device identifiers, package and channel metadata, logcat
 * capture, and launching other apps or URLs. Asynchronous-style entry points take a JSON string
 * plus an integer handle. They store the handle in a static field and report results as JSON
 * through JSBridge.doCallback. Synchronous ones return strings directly. All state is static and
 * shared, so a second call to the same entry point replaces the handle of an earlier pending one.
 * Contexts and activities come from AndroidHelper's singleton, which must be ready before any
 * method runs.
 */
package com.peldevik.helper.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.model.AppData;
import com.peldevik.helper.AndroidHelper;
import com.peldevik.helper.JSBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取相关APP信息的类
 */
public class AndroidTool {
	
	/**
	 * True when the running SDK level is at least LOLLIPOP_MR1.
	 */
	public static boolean isMarshmallow(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
	}

	/**
	 * Zero means no JS listener is registered, so onBatteryEvent stays silent until
	 * listenBatteryEvent stores a nonzero handle.
	 */
	static int sBatteryEventListnerID = 0;

	public static void listenBatteryEvent(final String param, int handleId) {
		sBatteryEventListnerID = handleId;

		// 读取当前电量信息
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
		// last battery intent without subscribing, so this gives a single reading, not continuous
		// updates.
		Intent batteryStatus = AndroidHelper.getInstance().getAppContext()
				.registerReceiver(null, filter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
				|| status == BatteryManager.BATTERY_STATUS_FULL;
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Integer percent from level and scale: level 45, scale 100 gives 45; level 3, scale 5
		// gives 60. The scale default of 100 makes a missing scale read the level as a percent.
		int percent = level * 100 / scale;
		onBatteryEvent(percent, isCharging);
	}

	/**
	 * Public so other code can push later battery readings to the stored handle; it sends
	 * {"percent":n,"charging":bool}.
	 */
	public static void onBatteryEvent(final int percent, boolean bIsCharging) {
		if (sBatteryEventListnerID != 0) {
			try {
				JSONObject json = new JSONObject();
				json.put("percent", percent);
				json.put("charging", bIsCharging);

				Log.d("cocos", "percent:" + percent + " charging:"
						+ bIsCharging);
				JSBridge.doCallback(sBatteryEventListnerID, json.toString(),
						false);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handle for the pending OpenInstall result; written before the request so the anonymous
	 * callback can read it when the SDK answers.
	 */
	static int sInstallParmsID;

	public static void getInstallParms(final String param, int handleId) {
		sInstallParmsID = handleId;
		// The OpenInstall SDK delivers channel and custom data asynchronously; the JS reply is
		// sent from inside onInstall.
		OpenInstall.getInstall(new AppInstallAdapter() {
			@Override
			public void onInstall(AppData appData) {

				String channelCode = appData.getChannel();// 获取渠道参数
				String tagParm = appData.getData();// 获取自定义参数

				String tag = "";

				try {
					// Custom data must be a JSON object with a "tag" string; unparsable data or a
					// missing key leaves tag as an empty string, and the reply is still sent.
					JSONObject tagJson = new JSONObject(tagParm);
					tag = tagJson.getString("tag");
				} catch (JSONException e) {
					tag = "";
					e.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject();
					json.put("channelCode", channelCode);
					json.put("tag", tag);
					JSBridge.doCallback(sInstallParmsID, json.toString(), true);

				} catch (JSONException e) {
					e.printStackTrace();

				}

			}
		});
	}

	static int sReportRegisterID;

	/**
	 * Ignores param and replies {"result":"ok"} right away, with no other work.
	 */
	public static void reportRegister(final String param, int handleId) {
		sReportRegisterID = handleId;
		try {
			JSONObject json = new JSONObject();
			json.put("result", "ok");
			JSBridge.doCallback(sReportRegisterID, json.toString(), true);

		} catch (JSONException e) {
			e.printStackTrace();

		}
	}

	static int sSaveImgToPhotoID;

	/**
	 * Expects param like {"path":"..."}; replies {"error":1} for a missing path, bad JSON, an
	 * undecodable image, a write failure or a missing file, {"error":2} on a SecurityException
	 * from the media store, and {"error":0} on success.
	 */
	public static void saveImageToPhotos(final String param, int handleId) {
		sSaveImgToPhotoID = handleId;

		String filePath = "";
		try {
			JSONObject jsonParams = new JSONObject(param);
			filePath = jsonParams.optString("path", null);
			if (filePath == null) {
				JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 1}", false);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 1}", false);
			return;
		}

		// Decoding first rejects paths that are not readable images before the file is touched.
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 1}", false);
			return;
		}
		File file = new File(filePath);
		String fileName = file.getName();
		// Strips the extension to form the gallery title, e.g. "shot.jpg" becomes "shot".
		fileName = fileName.substring(0, fileName.lastIndexOf("."));

		FileOutputStream output;
		try {
			// Overwrites the source file in place with the decoded bitmap re-encoded as PNG; PNG
			// is lossless, so the quality argument 100 has no effect.
			output = new FileOutputStream(file);// 保存bitmap到本地

			bitmap.compress(CompressFormat.PNG, 100, output);
			output.flush();
			output.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 1}", false);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 1}", false);
			return;
		}

		try {
			// Copies the image into the system gallery under the stripped file name with no
			// description.
			MediaStore.Images.Media.insertImage(AndroidHelper.getInstance()
					.getAppContext().getContentResolver(),
					file.getAbsolutePath(), fileName, null);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 1}", false);
			return;
		} catch (SecurityException se) {
			se.printStackTrace();
			JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 2}", false);
			return;
		}

		// Asks the media scanner to index the file path.
		AndroidHelper.getInstance()
				.getAppContext()
				.sendBroadcast(
						new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
								.parse(file.getAbsolutePath())));
		JSBridge.doCallback(sSaveImgToPhotoID, "{\"error\": 0}", false);

	}

	private static final String fileAddressMac = "/sys/class/net/wlan0/address";
	/** Build.VERSION.SDK_INT分版本获取方式 **/
	private static final String marshmallowMacAddress = "02:00:00:00:00:00";

	/**
	 * Finds the wlan0 interface and formats its hardware address; returns "" if it has no address,
	 * and null if no wlan0 exists or enumeration throws, which lets getMacAddress try the sysfs
	 * file next.
	 */
	private static String getAdressMacByInterface() {
		try {
			List<NetworkInterface> all = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}

					StringBuilder mac = new StringBuilder();
					for (byte b : macBytes) {
						// %02X on a byte prints its unsigned value, so -1 becomes FF; bytes {0x0A,
						// 0x1B} build "0A:1B:" before the trailing colon is removed.
						mac.append(String.format("%02X:", b));
					}

					if (mac.length() > 0) {
						mac.deleteCharAt(mac.length() - 1);
					}
					return mac.toString();
				}
			}

		} catch (Exception ex) {
			Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
		}
		return null;
	}

	/**
	 * Reads the MAC from the sysfs address file with Wi-Fi forced on, then restores Wi-Fi to
	 * enabled or disabled according to the state seen on entry.
	 */
	private static String getAddressMacByFile(WifiManager wifiMan)
			throws Exception {
		int wifiState = wifiMan.getWifiState();

		wifiMan.setWifiEnabled(true);
		File fl = new File(fileAddressMac);
		FileInputStream fin = new FileInputStream(fl);
		String ret = crunchifyGetStringFromStream(fin);
		fin.close();

		boolean enabled = WifiManager.WIFI_STATE_ENABLED == wifiState;
		wifiMan.setWifiEnabled(enabled);
		return ret;
	}

	/**
	 * Reads the whole stream as UTF-8 in 2048-char chunks and always closes the stream; a null
	 * stream yields "No Contents".
	 */
	private static String crunchifyGetStringFromStream(InputStream crunchifyStream) throws IOException {
		if (crunchifyStream != null) {
			Writer crunchifyWriter = new StringWriter();

			char[] crunchifyBuffer = new char[2048];
			try {
				Reader crunchifyReader = new BufferedReader(
						new InputStreamReader(crunchifyStream, "UTF-8"));
				int counter;
				while ((counter = crunchifyReader.read(crunchifyBuffer)) != -1) {
					crunchifyWriter.write(crunchifyBuffer, 0, counter);
				}
			} finally {
				crunchifyStream.close();
			}
			return crunchifyWriter.toString();
		} else {
			return "No Contents";
		}
	}

	/**
	 * Returns the MAC straight from WifiInfo unless it equals the fixed marshmallowMacAddress
	 * value. In that case it tries the network interface, then the sysfs file, and falls back to
	 * that fixed value if either throws. Returns null when no Wi-Fi info or address exists.
	 */
	public static String getMacAddress() {
		WifiManager wifiManager = (WifiManager) AndroidHelper.getInstance().getAppContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		if (wifiInfo != null && marshmallowMacAddress.equals(wifiInfo.getMacAddress())) {
			String result;
			try {
				result = getAdressMacByInterface();
				// A non-null result, including "", ends the search; only null moves on to the file
				// read.
				if (result != null) {
					return result;
				} else {
					return getAddressMacByFile(wifiManager);
				}
			} catch (IOException e) {
				Log.e("MobileAccess", "Erreur lecture propriete Adresse MAC");
			} catch (Exception e) {
				Log.e("MobileAcces", "Erreur lecture propriete Adresse MAC ");
			}
			return marshmallowMacAddress;
		} else if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
			return wifiInfo.getMacAddress();
		}
		return null;
	}

	public static String getPackageName() {
		Context context = AndroidHelper.getInstance().getAppContext();
		return context.getPackageName();
	}

	/**
	 * Returns the manifest versionName, or null if the lookup fails.
	 */
	public static String getVersion() {
		String version = null;
		try {
			Context context = AndroidHelper.getInstance().getAppContext();
			PackageInfo packageinfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			version = packageinfo.versionName;

		} catch (Exception e) {
			Log.e("MobileAcces", "Erreur lecture propriete getVersion");
		}
		return version;
	}

	/**
	 * Reads the ANDROID_ID key through Settings.System; the result may be null.
	 */
	public static String getDeviceID() {
		return Settings.System.getString(AndroidHelper
				.getInstance().getAppContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Needs a current activity; returns "" only when getDeviceId throws, and otherwise passes
	 * through whatever it returns, including null.
	 */
	public static String getIMEI() {
		Activity activity = AndroidHelper.getInstance().getCurrentActivity();
		TelephonyManager tm = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);

		String szImei = "";
		
        try { 
            szImei = tm.getDeviceId(); 
        } catch (Exception e) { 
            Log.v("getIMEI","error getDeviceId"); 
        } 
  
       return szImei;
	}

	public static String getUUID() {
		final Activity ctx = AndroidHelper.getInstance().getCurrentActivity();
		final TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);

		// Concatenating with "" turns a null ID into the text "null", so hashCode never fails on a
		// null value.
		final String androidId = ""
				+ Settings.Secure.getString(ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);

		UUID deviceUuid;
		try {
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			// The high 64 bits come from the ANDROID_ID hash. The low 64 come from the device ID
			// hash shifted into the top 32 bits, combined by OR with the SIM serial hash.
			deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		} catch (Exception e) { 
            Log.v("getUUID","error getDeviceId and getSimSerialNumber"); 
            // A random UUID is the fallback, so callers get a different value on each failing
            // call.
            deviceUuid = UUID.randomUUID();
        }  
		
		return deviceUuid.toString();
	}

	public static String getModelName() {
		return Build.BRAND + "@" + Build.MODEL;
	}

	/**
	 * Collects every identifier into one JSON object, replacing null fields with "", and writes
	 * versionCode, packageChannelName and packageSignature as fixed values. Any exception yields
	 * an error-1 object carrying the exception text instead.
	 */
	public static String getDeviceInfo() {
		JSONObject json = new JSONObject();
		try {
			String mac = getMacAddress();
			String deviceID = getDeviceID();
			String imei = getIMEI();
			String uuid = getUUID();
			String mobile = getModelName();
			String packageName = getPackageName();
			String version = getVersion();

			json.put("mac", mac == null ? "" : mac);
			json.put("uuid", uuid == null ? "" : uuid);
			json.put("imei", imei == null ? "" : imei);
			json.put("deviceID", deviceID == null ? "" : deviceID);
			json.put("mode", mobile);
			json.put("packageName", packageName == null ? "" : packageName);
			json.put("version", version == null ? "" : version);
			json.put("versionCode", 2);
			json.put("packageChannelName", "appstore");
			json.put("packageSignature", "Android platform");
			json.put("error", 0);

		} catch (Exception e) {

			return "{\"error\": 1, \"errmsg:\": \"" + e.toString() + "\"}";

		}

		return json.toString();
	}

	/**
	 * 获取渠道名称 ，需要在manifestMetaData和 meta-data中说明 string 字段
	 * 
	 * @return
	 */
	public static String getChannelName() {

		Activity activity = AndroidHelper.getInstance().getCurrentActivity();

		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			// Returns null when the meta-data key is absent; the string must be declared in the
			// manifest meta-data.
			return appInfo.metaData.getString("channelName");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * 获取渠道类型 ，需要在manifestMetaData和 meta-data中说明 整型 字段
	 * 
	 * @return
	 */
	public static String getChannelType() {

		Activity activity = AndroidHelper.getInstance().getCurrentActivity();

		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			// Bundle.getInt returns 0 for a missing key, so an undeclared JS_CHANNEL_TYPE yields
			// "0".
			Integer iRet = appInfo.metaData.getInt("JS_CHANNEL_TYPE");
			if (iRet != null)
				return iRet.toString();
			else
				return "0";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "0";
		}

	}

	/**
	 * 保存日志logcat到文件里
	 */
	public static void saveLogcatToFile() {
		try {
			final Activity ctx = AndroidHelper.getInstance()
					.getCurrentActivity();

			StringBuilder sb = new StringBuilder();
			// Builds <external storage>/<package name>/logs/ and creates the directory chain if
			// needed.
			sb.append(Environment.getExternalStorageDirectory().toString())
					.append("/").append(ctx.getPackageName()).append("/")
					.append("logs").append("/");
			String fileUrl = sb.toString();

			File file = new File(fileUrl);

			if (!file.exists()) {
				file.mkdirs();

			}
			// File name is a yyyy-MM-dd-HHmmss timestamp plus ".log".
			sb.append((new SimpleDateFormat("yyyy-MM-dd-HHmmss")
					.format(new Date(System.currentTimeMillis()))) + ".log");

			// Starts logcat as a separate process writing to that file, without waiting for it.
			// The filter keeps every level for the "cocos" tag and silences all other tags.
			Runtime.getRuntime().exec(
					"logcat -f " + sb.toString() + " " + "cocos:V *:S");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Expects {"AndroidPackageName":"..."}. A missing key, bad JSON, or a package the manager
	 * cannot find all end as {"installed":false}, because getPackageInfo throws for unknown
	 * packages.
	 */
	public static String isAppInstalled(String paramsJson) {
		
		try{
			JSONObject json = new JSONObject(paramsJson); 
			String packageName = json.optString("AndroidPackageName", null);
			if(packageName == null)
				return "{\"installed\":false}";
			
			PackageInfo packageInfo =  AndroidHelper.getInstance().getCurrentActivity().getPackageManager().getPackageInfo(packageName,0);
			if (packageInfo != null) {
	        	 return "{\"installed\":true}";
	        } else {
	        	
	        	 return "{\"installed\":false}";
	        }
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return "{\"installed\":false}";
	}
	
	/**
	 * Opens the URL with an ACTION_VIEW intent; returns false instead of throwing when no activity
	 * can handle it or parsing fails.
	 */
	public static boolean openURL(String ulr) {

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW); // 跳转到浏览器
			intent.setData(Uri.parse(ulr));
			AndroidHelper.getInstance().getCurrentActivity().startActivity(intent);
			return true;
		} catch (Exception ex) {

		}
		return false;
	}
	
	/**
	 * Tries three targets in order and stops at the first that starts: the package's launch
	 * intent, then the scheme URL, then the download URL in a viewer. A failure at one step falls
	 * through to the next, and if all fail nothing happens.
	 */
	public static void openAppOrJumpToDownload(String paramsJson) {
	    
	    try {
	        JSONObject json = new JSONObject(paramsJson);
	        String packageName = json.optString("AndroidPackageName", null);
	        String schemeURL = json.optString("AndroidSchemeURL", null);
	        String downloadURL = json.optString("AndroidDownloadURL", null);
	        
	        Activity activity = AndroidHelper.getInstance().getCurrentActivity();
	        
	        if (packageName != null) {
	            try {
	                // getLaunchIntentForPackage returns null for apps that are not installed or
	                // have no launcher entry, which moves on to the scheme URL.
	                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
	                if(intent!=null){
	                    activity.startActivity(intent);
	                    return;
	                }
	                
	            } catch (Exception ex) {
	                ex.printStackTrace();
	            }
	        }
	        
	        if (schemeURL != null) {
	            try {
	                // The intent carries only the scheme URI as data, and startActivity resolves a
	                // handler from that URI.
	                Intent intent = new Intent();
	                intent.setData(Uri.parse(schemeURL));
	                activity.startActivity(intent);
	                return;
	            }catch (Exception ex){
	                ex.printStackTrace();
	            }
	        }
	        
	        if(downloadURL != null) {
	            if(openURL(downloadURL)) {
	                return;
	            }
	        }
	        
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
    }
	
	/**
	 * Returns the data URI of the given intent, or null when it has none.
	 */
	static public Uri checkIsLaunchFromScheme(Intent intent){
        
        Uri uri = intent.getData();
        if(uri!=null){
         return uri;
        }else{
         return null;
        }
        
    }
}
