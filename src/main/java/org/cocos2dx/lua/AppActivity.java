/*
 * Hosts the Cocos2d-x game and gives other Java code static access to the running screen, its
 * application context and a main-thread Handler. All three are set in onCreate and are null before
 * it. The class also answers two results that Lua started through Luaj. The permission request
 * tagged CHECK_PERMISSION_TAG is reported as "success" or "fail". The image picker tagged
 * SELECT_PICTURE_TAG or SELECT_PICTURE_SEVENT_TAG has its image uploaded as the head picture, and
 * the server's reply goes to Lua.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

import luaj.Luaj;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

import util.HttpManager;
import util.LogUtil;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Each new instance replaces this in onCreate and nothing clears it, so after the screen is
     * destroyed it still points at that screen.
     */
    private static AppActivity staticActivity = null;
    private static Context staticContext = null;
    private static Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        staticActivity = this;
        staticContext = getApplicationContext();
        // A no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so whatever is posted to it runs on the UI thread.
        handler = new Handler();
    }

    public static AppActivity getStaticActivity() {
        return staticActivity;
    }

    public static Context getStaticContext() {
        return staticContext;
    }

    public static Handler getHandler() {
        return handler;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Luaj.CHECK_PERMISSION_TAG) {
            // An empty result array, which Android gives when the request is interrupted, counts
            // as a refusal.
            if (grantResults.length == 0) {
                Luaj.returnLua("fail", Luaj.GET_PERMISSION_FUNCTION_ID);
                return;
            }
            // A single denial fails the whole request; for example {GRANTED, DENIED} answers
            // "fail" when the loop reaches the second entry.
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    Luaj.returnLua("fail", Luaj.GET_PERMISSION_FUNCTION_ID);
                    return;
                }
            }
            Luaj.returnLua("success", Luaj.GET_PERMISSION_FUNCTION_ID);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, a result that isn't RESULT_OK, or a result with no Uri sends nothing
        // to Lua.
        if ((requestCode == Luaj.SELECT_PICTURE_TAG || requestCode == Luaj.SELECT_PICTURE_SEVENT_TAG)
                && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadHeadImage(data);
        }
    }

    /**
     * Copies the picked image into the cache folder and posts it with uid and token to the url
     * that Luaj.showPickDialog kept; Lua gets the server's reply, or "fail".
     */
    private void uploadHeadImage(Intent data) {
        // The name comes from Luaj.s_uid, so picking again for the same uid overwrites the same
        // file; uid 42 gives head_42.jpg.
        Luaj.s_head_fileName = "head_" + Luaj.s_uid + ".jpg";
        // Luaj.getCachePath("") gives the cache folder itself, ending in "/".
        File file = new File(Luaj.getCachePath(""), Luaj.s_head_fileName);
        try {
            // The copy runs on the main thread before any network call; an unreadable Uri or a
            // failed write answers "fail" at once.
            FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), file);
        } catch (IOException e) {
            LogUtil.e("AppActivity", "copy picked image: " + e);
            Luaj.returnLua("fail", Luaj.modifyHeadImgLuaId);
            return;
        }
        // The form sends uid as text, then token, then the copied file as image/jpeg under the
        // field "file".
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("uid", String.valueOf(Luaj.s_uid))
                .addFormDataPart("token", Luaj.s_token)
                .addFormDataPart("file", Luaj.s_head_fileName, RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        // The url is the one Luaj.showPickDialog stored; these callbacks run on OkHttp's thread.
        HttpManager.getInstance().httpPostMap1(Luaj.s_head_url, body, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.e("AppActivity", "upload head image: " + e);
                Luaj.returnLua("fail", Luaj.modifyHeadImgLuaId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status goes through onFailure, so Lua sees either the body of a
                // successful reply, passed on unparsed, or "fail".
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                Luaj.returnLua(response.body().string(), Luaj.modifyHeadImgLuaId);
            }
        });
    }
}
