/*
 * Holds the game behind a runtime-permission check: onCreate shows the welcome layout and calls
 * checkPermission, which on newer systems requests whichever of phone state, external storage
 * write and network state are not yet granted. onRequestPermissionsResult starts the game only
 * when every requested permission comes back granted; an empty or partly denied result shows a
 * dialog whose button runs checkPermission again, so the cycle repeats until all are granted.
 * startGame opens AppActivity and finishes this screen.
 */
package org.cocos2dx.lua;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.xunle.kwzft.R;

import java.util.ArrayList;
import java.util.List;

import util.LogUtil;

public class WelcomeAct extends Activity {


    ////////////权限检查宏/////////////

    private int ACT_CHECK_PERMISSION_CODE = 11111;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcom);

        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (String permission : permissions) {
            LogUtil.d("============= permissions:" + permission);
        }

        for (int grantResult : grantResults) {
            LogUtil.d("============= grantResults:" + grantResult);
        }
        LogUtil.d("============= requestCode:" + requestCode);
        // Only answers to this class's own request code are handled; any other code is just
        // logged.
        if (requestCode == ACT_CHECK_PERMISSION_CODE) {
                // An interrupted request delivers no results: it is not a grant.
                if (grantResults.length == 0) {
                    showMessage();
                    return;
                }
                // A single denial is enough to withhold the game and ask again.
                for (int grant : grantResults) {
                    if (grant == PackageManager.PERMISSION_DENIED) {
                        showMessage();
                        return;
                    }
                }

                LogUtil.d("权限通过");
                startGame();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

    }



    private void checkPermission()
    {
        LogUtil.d("调用权限检查");
        // Version小于23没有这个动态权限机制，所以不用请求，直接启动游戏
        if (Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.LOLLIPOP_MR1) {

            // Only permissions not already granted are requested, so a re-check after a partial
            // grant asks just for the rest.
            List<String> permissions = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(this, permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.add(permission.READ_PHONE_STATE);
            }

            if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.add(permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                permissions.add(permission.ACCESS_NETWORK_STATE);
            }


            // With nothing missing no request is made and no result callback follows, so the game
            // is started directly.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), ACT_CHECK_PERMISSION_CODE);
            } else {
                LogUtil.d("所有的需要的权限都已经得到");
                startGame();
            }
        } else {
            LogUtil.d("sdk小于6.0不去申请动态权限");
            startGame();
        }


    }

    /**
     * The button re-runs the whole check; a permission denied permanently comes back denied again,
     * so this dialog reappears until it is granted in the system settings.
     */
    public void showMessage(){
        new AlertDialog.Builder(this).setTitle("提示")
                .setMessage("请先允许游戏运行的一些必要权限，如您已经点击了始终拒绝获取权限，请在手机设置中手动设置权限。")
                .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermission();
                    }
                }).show();
    }


    private void startGame()
    {
        Intent intent = new Intent(this, AppActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an AppActivity already in the task by clearing activities
        // above it; finish() then removes this screen so back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Left empty so back does nothing while permissions are pending.
     */
    @Override
    public void onBackPressed() {

    }
}
