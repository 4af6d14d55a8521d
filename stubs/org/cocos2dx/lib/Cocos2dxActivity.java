/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity: the engine is not part of this project
 * and does not run here. Only the members this project calls are present.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(runnable);
    }
}
