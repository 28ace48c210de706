package org.cocos2dx.lua;

import org.json.JSONObject;

/**
 * The requests the game's Lua code sends to the platform SDK.
 */
public interface PfProtocol {
	void doSdkReq(JSONObject req);
}
