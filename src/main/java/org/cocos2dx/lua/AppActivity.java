package org.cocos2dx.lua;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's screen. It runs the platform SDK handler, hands it the activity's callbacks, and
 * passes it the requests of the game's Lua code, which reaches Java through static methods.
 */
public class AppActivity extends FragmentActivity {
	/** The global Lua function that receives each SDK result as JSON text. */
	protected static final String LUA_SDK_RESULT = "onSdkResult";

	private static AppActivity sActivity;
	private final AsynSdkReq mSdkReq = new AsynSdkReq();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		mSdkReq.initSdk(this, savedInstanceState);
	}

	public static void checkInitSdk() {
		sActivity.mSdkReq.checkInitSdk();
	}

	/**
	 * Text that is not JSON reaches the handler as null, which it answers with -4. The handler
	 * shows dialogs and starts activities, so it runs on the UI thread.
	 */
	public static void doSdkReq(String json) {
		JSONObject parsed;
		try {
			parsed = new JSONObject(json);
		} catch (JSONException e) {
			parsed = null;
		}
		final JSONObject req = parsed;
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sActivity.mSdkReq.doSdkReq(req);
			}
		});
	}

	public static void getRet() {
		sActivity.mSdkReq.getRet();
	}

	public static void cancelSdkReq() {
		sActivity.mSdkReq.cancelSdkReq();
	}

	public static void setResult(String result) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(LUA_SDK_RESULT, result);
	}

	public static void exitGame() {
		sActivity.finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mSdkReq.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mSdkReq.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSdkReq.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSdkReq.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mSdkReq.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSdkReq.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		mSdkReq.onNewIntent(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSdkReq.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mSdkReq.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		mSdkReq.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mSdkReq.onLowMemory();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mSdkReq.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mSdkReq.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
