/*
 * Robolectric tests of WelcomeAct, the screen before the game. With all three permissions granted,
 * it starts AppActivity and finishes. Otherwise it asks for them with request code 11111 and
 * ignores back. After a refusal it shows a dialog whose positive button asks again and, once the
 * permissions are granted, opens the game.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActTest {

    /**
     * The three permissions WelcomeAct requests; granting all of them is what lets the game start.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE};

    @Test
    public void startsTheGameWhenAllPermissionsAreGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        assertEquals(AppActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void deniedPermissionShowsTheDialogWhoseButtonAsksAgain() {
        WelcomeAct welcome = Robolectric.buildActivity(WelcomeAct.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        assertEquals(11111, request.requestCode);
        // None was granted, so all three go into one request.
        assertEquals(3, request.requestedPermissions.length);

        // Back is ignored while permissions are missing, so the screen stays open.
        welcome.onBackPressed();
        assertTrue(!welcome.isFinishing());

        // One denial among the three results is enough to bring up the dialog.
        welcome.onRequestPermissionsResult(11111, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle().toString());

        // Granting before the click lets the renewed check pass, and clearing the recorded intents
        // makes the next one the intent the button caused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        shadowOf(welcome).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's work runs on the main looper, so the looper is idled before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(AppActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
