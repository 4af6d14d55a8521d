/*
 * Stand-in for the cocos2d-x engine's Cocos2dxGLSurfaceView: there is no GL thread here, so the
 * queued work runs on the main looper instead. Only the members this project calls are present.
 */
package org.cocos2dx.lib;

import android.os.Handler;
import android.os.Looper;

public class Cocos2dxGLSurfaceView {

    private static final Cocos2dxGLSurfaceView instance = new Cocos2dxGLSurfaceView();

    public static Cocos2dxGLSurfaceView getInstance() {
        return instance;
    }

    public void queueEvent(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
