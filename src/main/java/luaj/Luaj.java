/*
 * Bridges Lua script calls to Android services: device info, runtime permissions, a cache
 * directory, image picking and camera capture, WX login and payment, and a saved account marker.
 * Lua passes a function id, and the answer goes back as a string by calling that Lua function and
 * then releasing it. When the answer comes later, from an activity result or an SDK reply, the id
 * waits in a static field until then. returnLua answers through runOnGLThread, while
 * wxLoginReturnCode and returnLuaPostDelayed post to AppActivity's handler with a 10 ms delay.
 * Each pending callback kind has one static slot, so a new call overwrites an id that has not been
 * answered yet.
 */
package luaj;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.xunle.kwzft.wxapi.WXPay;

import data.RouteData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.WapActivity;
import org.json.JSONException;
import org.json.JSONObject;

import util.DeviceInfo;
import util.FilesUtils;
import util.LogUtil;

public class Luaj {

    /**
     * Lua callback for payment results, read by returnPayResult; it stays -1 until startPay stores
     * an id.
     */
    public static int PAY_FUNCTION_ID = -1;
    /**
     * Kept in a field because when a permission request is launched, getPermission sends no answer
     * itself and the id must outlive the call.
     */
    public static int GET_PERMISSION_FUNCTION_ID = 0;
    public static int GET_WX_ACCPSD_LUA_ID = 0;
    /**
     * Set by wxStartLogin before the login request is sent, and called then released by
     * wxLoginReturnCode.
     */
    private static int wxStartLoginFunctionId = -1;
    /**
     * Request codes that tell activity results apart: 2000 for picking below API 24, 2001 for
     * picking on API 24 and later, 2002 for camera capture.
     */
    public static final int SELECT_PICTURE_TAG = 2000;
    public static final int SELECT_PICTURE_SEVENT_TAG = 2001;
    public static final int CAMERA_REQUEST_CODE = 2002;
    public static String m_cachePath = "";
    /**
     * Upload context saved by showPickDialog so it is still at hand when the picked image comes
     * back later.
     */
    public static int s_uid = 0;
    public static String s_token = "";
    public static String s_head_url = "";
    public static String s_head_fileName = "";
    public static int modifyHeadImgLuaId = 0;
    private static IWXAPI api = null;
    /**
     * Request code passed to requestPermissions, so the permission result can be matched to this
     * request.
     */
    public static int CHECK_PERMISSION_TAG = 10001;
    public static String GET_PHONE_INFO_LUA_CMD = "";

    /**
     * Device info is read at once, so the Lua callback is answered and released in the same call.
     */
    public static void getPhoneInfo(int lua) {
        LogUtil.d("lua调用java getPhoneInfo");
        returnLua(DeviceInfo.getDeviceInfo(AppActivity.getStaticActivity()), lua);
    }

    public static void getPermission(int lua) {
        LogUtil.d("lua调用java getPermission");
        GET_PERMISSION_FUNCTION_ID = lua;
        // On API 22 and below, permissions are granted at install time, so Lua hears "success" at
        // once; for example, an SDK string of "22" passes this test.
        if (Integer.valueOf(Build.VERSION.SDK) <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            returnLua("success", GET_PERMISSION_FUNCTION_ID);
            return;
        }
        List<String> permissions = new ArrayList<>();
        // Only permissions not yet granted go into the request.
        if (ContextCompat.checkSelfPermission(AppActivity.getStaticActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (ContextCompat.checkSelfPermission(AppActivity.getStaticActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(AppActivity.getStaticActivity(), Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }
        // An empty list means all three permissions are held, so the answer is immediate;
        // otherwise the system dialog opens and nothing is returned from here.
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(AppActivity.getStaticActivity(), permissions.toArray(new String[permissions.size()]), CHECK_PERMISSION_TAG);
        } else {
            returnLua("success", GET_PERMISSION_FUNCTION_ID);
        }
    }

    public static String getCachePath(String aPath) {
        LogUtil.d("action", "lua调用java getCachePath");
        // The directory is the SD path plus RouteData.APP_CACHE_PATCH; missing parents are created
        // too, and the path is returned whether or not mkdirs succeeds.
        String path = FilesUtils.getSDPath(AppActivity.getStaticActivity()) + RouteData.APP_CACHE_PATCH;
        File file = new File(path);
        if (!file.exists()) {
            LogUtil.d("action", "1 不存在缓存目录，，，，创建目录.....");
            file.mkdirs();
            LogUtil.d("action", "2 不存在缓存目录，，，，创建目录.....");
        }
        m_cachePath = path;
        return m_cachePath;
    }

    public static void showPickDialog(String uid, String token, String url, int idx) {
        // A uid that is not a decimal integer throws NumberFormatException here, before any saved
        // state is changed or the picker opens.
        s_uid = Integer.valueOf(uid);
        s_token = token;
        s_head_url = url;
        modifyHeadImgLuaId = idx;
        startPicture();
    }

    /**
     * Opens a chooser for any openable image; the request code differs by API level, so the result
     * handler can tell the two launches apart.
     */
    private static void startPicture() {
        String imagePath = Environment.getExternalStorageDirectory() + "/Android/data/com.xunle.kwzft/files/";
        File file = new File(imagePath, "IMAGE_GALLERY_NAME.jpg");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // From API 24 a plain file Uri cannot be handed to another app, so a FileProvider content
        // Uri is used; older versions launch without an output extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AppActivity.getStaticActivity(), "com.xunle.kwzft.fileprovider", file));
            // The receiving app needs both grants to write into the provided Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppActivity.getStaticActivity().startActivityForResult(intent, SELECT_PICTURE_SEVENT_TAG);
            return;
        }
        AppActivity.getStaticActivity().startActivityForResult(intent, SELECT_PICTURE_TAG);
    }

    /**
     * Launches the camera to write its photo into a fixed file in the app's external files
     * directory, as a content Uri with read and write grants on API 24 and later, and as a file
     * Uri below that.
     */
    private static void startPhoto() {
        String imagePath = Environment.getExternalStorageDirectory() + "/Android/data/com.xunle.kwzft/files/";
        File file = new File(imagePath, "IMAGE_FILE_NAME.jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(AppActivity.getStaticActivity(), "com.xunle.kwzft.fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        }
        AppActivity.getStaticActivity().startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    public static void wxStartLogin(int lua) {
        // The check only warns the user; the login request below is still sent either way.
        if (!isWeChatAppInstalled()) {
            AppActivity.getStaticActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast is posted to the UI thread because this method may be entered from
                    // the Lua thread.
                    Toast.makeText(AppActivity.getStaticContext(), "没有检测到安装微信,请安装微信后再登录!!", Toast.LENGTH_LONG).show();
                }
            });
        }
        LogUtil.d("java开始微信登录");
        // The id is stored before sendReq, so the reply can reach wxLoginReturnCode after this
        // method has returned.
        wxStartLoginFunctionId = lua;
        IWXAPI loginApi = WXAPIFactory.createWXAPI(AppActivity.getStaticActivity(), null);
        loginApi.registerApp(WXPay.APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The current time in milliseconds gives each login request its own state value.
        req.state = String.valueOf(System.currentTimeMillis());
        LogUtil.d("java开始微信登录11111");
        loginApi.sendReq(req);
    }

    public static boolean isWeChatAppInstalled() {
        // Recreates the shared api object on each call; if the SDK reports no client, the
        // installed package list is scanned case-insensitively for the client's package name.
        api = WXAPIFactory.createWXAPI(AppActivity.getStaticContext(), WXPay.APP_ID);
        if (api.isWXAppInstalled()) {
            LogUtil.d("判断有安装微信");
            return true;
        }
        List<PackageInfo> pinfo = AppActivity.getStaticContext().getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equalsIgnoreCase("com.tencent.mm")) {
                    LogUtil.d("判断有安装微信");
                    return true;
                }
            }
        }
        LogUtil.d("判断没有安装微信");
        return false;
    }

    /**
     * Merges the login result code and the WX code with device info into one JSON string for the
     * stored login callback.
     */
    public static void wxLoginReturnCode(String oxunle, String wxCode) {
        JSONObject phoneJo;
        String phoneInfo = DeviceInfo.getDeviceInfo(AppActivity.getStaticActivity());
        JSONObject jo = new JSONObject();
        try {
            phoneJo = new JSONObject(phoneInfo);
            jo.put("successCode", oxunle);
            jo.put("wxCode", wxCode);
            jo.put("phoneType", phoneJo.optString("phoneType", "get phonetype error"));
            jo.put("imei", phoneJo.optString("imei", "1000000002"));
            jo.put("imsi", phoneJo.optString("imsi", "1000000000"));
            // With a null default, a missing phoneSystem ends up as no key at all, because putting
            // null removes the mapping.
            jo.put("phoneSystem", phoneJo.optString("phoneSystem", null));
            jo.put("appVersion", phoneJo.optInt("appVersion", RouteData.APP_VERSION));
            jo.put("testSys", phoneJo.optString("testSys", ""));
            jo.put("packageSign", phoneJo.optString("key", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String oStr = jo.toString();
        // The callback is called once after a 10 ms delay and then released, so wxStartLogin must
        // store a fresh id before the next login.
        AppActivity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(Luaj.wxStartLoginFunctionId, oStr);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(Luaj.wxStartLoginFunctionId);
            }
        }, 10L);
    }

    /**
     * Chooses the payment route by payId: "1" for AliPay, "2" for WXPay, "3" for WapActivity with
     * every argument as an extra. Any other id starts nothing, yet PAY_FUNCTION_ID is still
     * overwritten.
     */
    public static void startPay(String channel, String httpUrl, String payId, String uid, String token, String id, String t, int lua) {
        LogUtil.d("开始调用java支付startPay  channel:" + channel + " payId:" + payId);
        PAY_FUNCTION_ID = lua;
        if (payId.equals("1")) {
            AliPay.startAliPay(httpUrl, uid, token, id, t, channel);
        } else if (payId.equals("2")) {
            WXPay.startWx(WXPay.json(uid, token, id, t, channel), httpUrl);
        } else if (payId.equals("3")) {
            WapActivity.showOneUrl = false;
            Intent intent = new Intent();
            intent.setClass(AppActivity.getStaticActivity(), WapActivity.class);
            intent.putExtra("payId", payId);
            intent.putExtra("httpUrl", httpUrl);
            intent.putExtra("uid", uid);
            intent.putExtra("token", token);
            intent.putExtra("id", id);
            intent.putExtra("type", t);
            intent.putExtra("oxunle", channel);
            intent.putExtra("firstrec", 0);
            AppActivity.getStaticActivity().startActivity(intent);
        }
    }

    /**
     * Each function id is called once and then released, so the same id must not be answered
     * twice.
     */
    public static void returnLua(final String msg, final int functionId) {
        LogUtil.d("返回lua->msg:" + msg + "   functionId:" + functionId);
        AppActivity.getStaticActivity().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("执行返回lua代码");
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, msg);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
            }
        });
    }

    /**
     * Answers the stored PAY_FUNCTION_ID with {"type":type,"code":code} through returnLua.
     */
    public static void returnPayResult(String type, String code) {
        // For example, type "2" and code "0" give a message like {"type":"2","code":"0"}.
        JSONObject jo = new JSONObject();
        try {
            jo.put("type", type);
            jo.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        returnLua(jo.toString(), PAY_FUNCTION_ID);
    }

    /**
     * Writes the marker text "ssss" to the hold-account file that getHoldAccount reads back.
     */
    public static void holdAccount() {
        FilesUtils.writeSdcardAndRoute("/Android/data/", RouteData.SAVE_HOLD_ACCOUNT, "ssss");
    }

    public static String getHoldAccount() {
        String filesStr = FilesUtils.readSdCardAndRoute("/Android/data/", RouteData.SAVE_HOLD_ACCOUNT);
        // A missing or empty file is reported as the string "false"; after holdAccount, Lua
        // receives "ssss".
        if (filesStr == null || filesStr.equals("")) {
            LogUtil.d("获取到hold返回false");
            return "false";
        }
        LogUtil.d("获取到hold:" + filesStr);
        return filesStr;
    }

    /**
     * Same call-then-release as returnLua, but run through AppActivity's handler after 10 ms
     * instead of on the GL thread.
     */
    public static void returnLuaPostDelayed(final String msg, final int functionId) {
        AppActivity.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("action", "PostDelayed 返回lua:" + msg);
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(functionId, msg);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(functionId);
            }
        }, 10L);
    }
}
