package luaj;

import static luaj.LuaPlayer.awaitLua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import data.RouteData;

import java.io.File;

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

    private void grantAll() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Test
    public void getPhoneInfoGivesTheDeviceJson() throws Exception {
        grantAll();
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        Luaj.getPhoneInfo(301);
        JSONObject jo = new JSONObject(awaitLua(301));
        assertEquals("860000000000001", jo.getString("imei"));
        assertEquals(RouteData.APP_VERSION, jo.getInt("appVersion"));
        assertTrue(jo.has("phoneType") && jo.has("phoneSystem") && jo.has("testSys"));
    }

    @Test
    public void getPermissionAnswersSuccessAtOnceWhenAllAreGranted() throws Exception {
        grantAll();
        Luaj.getPermission(401);
        assertEquals("success", awaitLua(401));
    }

    @Test
    public void getCachePathCreatesTheFolderOnTheSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String path = Luaj.getCachePath("");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + RouteData.APP_CACHE_PATCH, path);
        assertTrue(new File(path).isDirectory());
    }

    @Test
    public void holdAccountIsFalseUntilStored() {
        assertEquals("false", Luaj.getHoldAccount());
        Luaj.holdAccount();
        assertEquals("ssss", Luaj.getHoldAccount());
    }

    @Test
    public void returnLuaPostDelayedRepliesThroughTheHandler() throws Exception {
        Luaj.returnLuaPostDelayed("hello", 1401);
        assertEquals("hello", awaitLua(1401));
    }
}
