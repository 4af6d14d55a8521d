package luaj;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.AppActivity;
import org.robolectric.Robolectric;

/**
 * Plays the game's Lua in tests: starts the game screen and waits for the replies that the engine's
 * stand-in bridge receives.
 */
public class LuaPlayer {

    public static AppActivity startGame() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** Runs the main looper until function id gets a reply and is released, for up to 20 s. */
    public static String awaitLua(int id) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!Cocos2dxLuaJavaBridge.released.contains(id) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return Cocos2dxLuaJavaBridge.delivered.get(id);
    }
}
