/*
 * Collects a description of the device and the app as JSON text. The model, Android version and
 * API level are always added. The telephony ids and the package's version code and
 * signing-certificate MD5 are added only when they can be read. md5 turns the digest into
 * lowercase hex.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * JSON text with phoneType, imei, imsi, phoneSystem, appVersion, testSys and key. A value that
     * can't be read is left out, so the reader's defaults apply.
     */
    public static String getDeviceInfo(Activity activity) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("phoneType", Build.MODEL);
            jo.put("phoneSystem", "Android " + Build.VERSION.RELEASE);
            jo.put("testSys", String.valueOf(Build.VERSION.SDK_INT));
            // Reading the ids needs READ_PHONE_STATE. A SecurityException skips both ids, and if
            // the imei read throws, the imsi is never tried.
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                jo.put("imei", tm.getDeviceId());
                jo.put("imsi", tm.getSubscriberId());
            } catch (SecurityException e) {
                LogUtil.d("DeviceInfo", "no phone state: " + e.getMessage());
            }
            try {
                // GET_SIGNATURES fills info.signatures for the key below. Any failure here,
                // including one from md5, drops appVersion or key but keeps the fields already
                // set.
                PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
                jo.put("appVersion", info.versionCode);
                if (info.signatures != null && info.signatures.length > 0) {
                    jo.put("key", md5(info.signatures[0].toByteArray()));
                }
            } catch (Exception e) {
                LogUtil.d("DeviceInfo", "no package info: " + e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    /**
     * "%02x" prints a negative byte as its unsigned value, so the 16-byte digest always becomes 32
     * characters; for example byte 0x0f gives "0f" and byte -1 gives "ff".
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
