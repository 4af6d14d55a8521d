/*
 * Robolectric tests of the Luaj calls that involve no payment: device info, runtime permissions,
 * picking and uploading a head image, the cache folder, the saved-account flag and delayed
 * replies. Each test starts a fresh game screen, so AppActivity's static context and handler are
 * set. Each reads Lua's answer by function id through awaitLua. A MockWebServer takes the upload
 * so that the multipart body can be checked.
 */
package luaj;

import static luaj.LuaPlayer.awaitLua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import data.RouteData;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.commons.io.FileUtils;

import org.cocos2dx.lua.AppActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LuajTest {

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = LuaPlayer.startGame();
    }

    /**
     * Grants the same three permissions WelcomeAct asks for, so getPermission finds nothing
     * missing.
     */
    private void grantAll() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void getPhoneInfoGivesTheDeviceJson() throws Exception {
        grantAll();
        // The imei that comes back is this shadow's device id, which shows the value is read from
        // TelephonyManager.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Luaj.getPhoneInfo(301);
        JSONObject jo = new JSONObject(awaitLua(301));
        assertEquals("860000000000001", jo.getString("imei"));
        // The version Lua gets must equal RouteData.APP_VERSION, which is 1.
        assertEquals(RouteData.APP_VERSION, jo.getInt("appVersion"));
        assertTrue(jo.has("phoneType") && jo.has("phoneSystem") && jo.has("testSys"));
    }

    @Test
    public void getPermissionAnswersSuccessAtOnceWhenAllAreGranted() throws Exception {
        grantAll();
        // With everything granted, getPermission answers without starting a request.
        Luaj.getPermission(401);
        assertEquals("success", awaitLua(401));
    }

    @Test
    public void getPermissionRequestsMissingOnesAndTheResultAnswersLua() throws Exception {
        String[] asked = {Manifest.permission.READ_PHONE_STATE};
        for (int grant : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the ids are 410 and 409, and
            // each round waits on its own answer.
            int id = 410 + grant;
            Luaj.getPermission(id);
            assertEquals(Luaj.CHECK_PERMISSION_TAG, shadowOf(activity).getLastRequestedPermission().requestCode);
            // Robolectric doesn't answer permission requests, so the test delivers the result to
            // AppActivity.onRequestPermissionsResult itself.
            activity.onRequestPermissionsResult(Luaj.CHECK_PERMISSION_TAG, asked, new int[]{grant});
            assertEquals(grant == PackageManager.PERMISSION_GRANTED ? "success" : "fail", awaitLua(id));
        }
    }

    @Test
    public void showPickDialogUploadsThePickedImageAndAnswersLua() throws Exception {
        // With storage mounted, the cache folder that uploadHeadImage copies into lies under
        // external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"head\":\"ok\"}"));
        server.start();
        Luaj.showPickDialog("42", "tok", server.url("/head.action").toString(), 701);
        // showPickDialog starts a GET_CONTENT picker for a result; receiveResult below returns a
        // file Uri to it, and that reaches onActivityResult.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        FileUtils.writeStringToFile(picked, "JPEG-BYTES", "UTF-8");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("{\"head\":\"ok\"}", awaitLua(701));
        String upload = server.takeRequest().getBody().readUtf8();
        // Each multipart part carries a Content-Length, so a length of 2 followed by "42" shows
        // the uid went as plain text.
        assertTrue(upload.contains("name=\"uid\"\r\nContent-Length: 2\r\n\r\n42"));
        assertTrue(upload.contains("name=\"token\"") && upload.contains("JPEG-BYTES"));
        server.shutdown();

        // A uid that isn't a number throws NumberFormatException, and the token from the first
        // call must still be stored, so the throw comes before s_token is replaced.
        try {
            Luaj.showPickDialog("abc", "other", "http://127.0.0.1/", 702);
        } catch (NumberFormatException expected) {
            assertEquals("tok", Luaj.s_token);
            return;
        }
        throw new AssertionError("a uid that is no number must throw");
    }

    @Test
    public void getCachePathCreatesTheFolderOnTheSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty name gives the folder itself: the external storage root plus APP_CACHE_PATCH.
        // The folder is created if missing.
        String path = Luaj.getCachePath("");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + RouteData.APP_CACHE_PATCH, path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void holdAccountIsFalseUntilStored() {
        // Nothing is stored in a fresh test, so "false" comes back; after holdAccount the stored
        // text reads "ssss".
        assertEquals("false", Luaj.getHoldAccount());
        Luaj.holdAccount();
        assertEquals("ssss", Luaj.getHoldAccount());
    }

    @Test
    public void returnLuaPostDelayedRepliesThroughTheHandler() throws Exception {
        // The reply goes through AppActivity's handler, and awaitLua idles the main looper in 10
        // ms steps until it arrives.
        Luaj.returnLuaPostDelayed("hello", 1401);
        assertEquals("hello", awaitLua(1401));
    }
}
