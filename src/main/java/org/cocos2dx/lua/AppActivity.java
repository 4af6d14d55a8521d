package org.cocos2dx.lua;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

    private static AppActivity staticActivity = null;
    private static Context staticContext = null;
    private static Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        staticActivity = this;
        staticContext = getApplicationContext();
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
}
