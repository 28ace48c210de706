/*
 * Stand-in for the cocos2d-x engine's Lua bridge, which is not in this repository: the engine
 * would call the named global Lua function with the value; this writes one log line with both.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
	}
}
