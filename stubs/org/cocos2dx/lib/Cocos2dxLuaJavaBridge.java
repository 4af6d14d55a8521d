/*
 * Stand-in for the cocos2d-x engine's Cocos2dxLuaJavaBridge: no Lua runs here. Each call is logged,
 * and for each function id the last string delivered and whether the id was released are kept,
 * where a caller that plays Lua can read them.
 */
package org.cocos2dx.lib;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import util.LogUtil;

public class Cocos2dxLuaJavaBridge {

    public static final Map<Integer, String> delivered = new ConcurrentHashMap<>();
    public static final Set<Integer> released = ConcurrentHashMap.newKeySet();

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        LogUtil.d("Cocos2dxLuaJavaBridge", "callLuaFunctionWithString " + luaFunctionId + ": " + value);
        delivered.put(luaFunctionId, value);
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        LogUtil.d("Cocos2dxLuaJavaBridge", "releaseLuaFunction " + luaFunctionId);
        released.add(luaFunctionId);
        return 0;
    }
}
