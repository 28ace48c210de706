/*
 * Queues JSON results of platform SDK requests for the game side to collect, and supplies default,
 * mostly local handling that subclasses can override. doSdkReq runs each request through parseReq,
 * which refuses it with an error code when the SDK is not initialised, the request is malformed, a
 * command is still pending or an earlier slot-1 result is uncollected; otherwise it records the
 * command in mSdkCmd and dispatches it. Handlers and lifecycle events post results with setRet,
 * which also clears mSdkCmd. getRet hands every queued result to AppActivity.setResult and empties
 * the queue.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AsynSdkReq implements PfHandler, PfProtocol {
	/**
	 * Command codes carried as sdkCmd in requests and results; doSdkReq handles only some of them.
	 */
	protected static final int AFTER_LOGIN = 21;
	protected static final int ANTADDITION = 18;
	protected static final int BBS = 14;
	protected static final int CHECKAPK = 31;
	protected static final int CONNECT_STATE = 23;
	protected static final int CONSUME_PRODUCT = 42;
	protected static final int CREATE_ROLE = 46;
	protected static final int DISPLAY_RANK = 12;
	protected static final int EXTENDDATA = 5;
	protected static final int GET_CONTACT_CONTENT = 20;
	protected static final int GET_GAME_TOP = 10;
	protected static final int GET_GAME_TOP_FRIEND = 9;
	protected static final int GET_PF_INFO = 6;
	protected static final int INVALID_TOKEN = 28;
	protected static final int INVITE_FIREND = 11;
	protected static final int INVITE_FRIEND = 13;
	protected static final int ISLOGIN = 29;
	protected static final int LOAD_DURATION = 32;
	protected static final int LOGIN = 1;
	protected static final int LOGOUT = 8;
	protected static final int OPEN_URL = 41;
	protected static final int PAY = 2;
	protected static final int PAY_CALLBACK = 26;
	protected static final int PGS_LOGIN = 43;
	protected static final int QUERYPAY = 30;
	protected static final int QUIT = 3;
	protected static final int REALNAMEREG = 17;
	/**
	 * Status codes that handlers put in the errno field of a payload, as with RET_PAY_SUCCESS and
	 * RET_LOGOUT_SUCCESS.
	 */
	protected static final int RET_END_CODE = 1000;
	protected static final int RET_LOGIN_CANCEL = 2;
	protected static final int RET_LOGIN_DONE = 5;
	protected static final int RET_LOGIN_FAIL = 3;
	protected static final int RET_LOGIN_INVALIDPARAM = 4;
	protected static final int RET_LOGIN_SUCCESS = 1;
	protected static final int RET_LOGOUT_CANCEL = 22;
	protected static final int RET_LOGOUT_FAIL = 23;
	protected static final int RET_LOGOUT_SUCCESS = 21;
	protected static final int RET_OP_FAIL = -1;
	protected static final int RET_OP_SUCCESS = 0;
	protected static final int RET_PAY_CANCEL = 12;
	protected static final int RET_PAY_DONE = 16;
	protected static final int RET_PAY_FAIL = 13;
	protected static final int RET_PAY_INVALIDPARAM = 14;
	protected static final int RET_PAY_PASS = 18;
	protected static final int RET_PAY_SUCCESS = 11;
	protected static final int RET_PAY_TOKEN_INVALID = 17;
	protected static final int RET_PAY_WAIT = 15;
	protected static final int RET_SWITCHACCOUNT_CANCEL = 32;
	protected static final int RET_SWITCHACCOUNT_FAIL = 33;
	protected static final int RET_SWITCHACCOUNT_INVALIDPARAM = 34;
	protected static final int RET_SWITCHACCOUNT_SUCCESS = 31;
	protected static final int RET_SWITCHACCOUNT_WAIT = 35;
	protected static final int SDK_REQ_END = 100;
	protected static final int SELECT_ROLE = 27;
	protected static final int SET_APP_USER_INFO = 19;
	protected static final int SHARE = 7;
	protected static final int SHOW_ACHIEVEMENT = 44;
	protected static final int SOCIAL = 15;
	protected static final int SWITCH_ACCOUNT = 4;
	protected static final int UNLOCK_ACHIEVEMENT = 45;
	protected static final int UPDATE_INFO = 24;
	protected static final int UPDATE_MISSION = 25;
	protected static final int UPLOAD_SCORE = 16;
	protected static final int USER_CENTER = 36;

	/**
	 * Static, so the last activity passed to init is shared by every instance.
	 */
	protected static FragmentActivity curActivity;
	protected boolean isSdkInit = false;
	/**
	 * Failure code reported by checkInitSdk while the SDK is not ready.
	 */
	protected int initSdkRetCode = -3;
	protected boolean isLogin = false;
	
	/**
	 * -1 means no command is pending; any other value is the command accepted by parseReq.
	 */
	protected int mSdkCmd = -1;
	/**
	 * Results waiting for getRet, keyed by slot id; a newer result for an id replaces an
	 * uncollected one.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> resultList = new HashMap<Integer, String>();
	/**
	 * Builds {retType, retCode, data:{sdkCmd, data}} and files it under id. A data string that
	 * parses as a JSON object is nested as an object, e.g. "{\"level\":3}" becomes {"level":3}.
	 * Any other non-null string, such as "done" or a JSON array, is kept as a plain string, and
	 * null data leaves the inner data key out.
	 */
	protected void setRet(int id, int retType, int retCode, String data, int sdkCmd) {
		JSONObject json = null;
		if (data != null) {
			try {
				json = new JSONObject(data);
			} catch (JSONException e) {
				json = null;
			}
		}
		JSONObject ret = new JSONObject();
		try {
			ret.put("retType", retType);
			ret.put("retCode", retCode);
			JSONObject req = new JSONObject();
			req.put("sdkCmd", sdkCmd);
			if (json != null) {
				req.put("data", json);
			} else if (data != null) {
				req.put("data", data);
			}
			ret.put("data", req);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any posted result ends the pending command, so parseReq will accept the next request;
		// parseReq puts the command back after posting a refusal.
		mSdkCmd = -1;
		
		synchronized (resultList) {
			resultList.put(id, ret.toString());
		}
	}
	
	/**
	 * Tags the result with whichever command is pending at call time, e.g. LOGIN for doSdkLogin.
	 */
	protected void setRet(int id, int retType, int retCode, String data) {
		setRet(id, retType, retCode, data, mSdkCmd);
	}
	
	/**
	 * Delivers queued results in HashMap iteration order, not by id, while holding the lock, then
	 * empties the queue.
	 */
	protected void getRet() {
		synchronized (resultList) {
			for (Integer id : resultList.keySet()) {
				AppActivity.setResult(resultList.get(id));
			}
			resultList.clear();
		}
	}
	
	/**
	 * Returns false while a request result in slot 1 still waits for getRet; results in slots such
	 * as 0, 9 or 11 do not block new requests.
	 */
	protected boolean checkReqEmpty() {
		synchronized (resultList) {
			for (Integer id : resultList.keySet()) {
				if (id == 1) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Each refusal posts a retType 2 result in slot 1 with retCode -1 (not initialised), -4 (null
	 * request), -2 (no sdkCmd) or -3 (a command still pending).
	 */
	protected JSONObject parseReq(JSONObject req) {
		// Saved because the refusal's setRet clears mSdkCmd; restoring it keeps a command still in
		// progress marked as pending.
		int pendingCmd = mSdkCmd;
		// Unlike the later refusals, this one leaves mSdkCmd at -1.
		if (!isSdkInit) {
			setRet(1, 2, -1, null);
			return null;
		}
		
		if (req == null) {
			setRet(1, 2, -4, null);
			mSdkCmd = pendingCmd;
			return null;
		}
		
		int sdkCmd = req.optInt("sdkCmd" , -1);
		if (sdkCmd == -1) {
			setRet(1, 2, -2, null);
			mSdkCmd = pendingCmd;
			return null;
		}
		// Example: while a PAY request is pending, a second request gets retCode -3 and mSdkCmd
		// stays PAY.
		if (mSdkCmd != -1) {
			setRet(1, 2, -3, null);
			mSdkCmd = pendingCmd;
			return null;
		}
		
		// An uncollected slot-1 result blocks the request without any refusal, because posting one
		// would replace that result.
		if (!checkReqEmpty()) {
			return null;
		}
		
		mSdkCmd = sdkCmd;
		JSONObject data = req.optJSONObject("data");
		// Missing data becomes an empty object, so handlers never receive null from here.
		if (data == null) {
			data = new JSONObject();
		}
		
		return data;
	}
	
	/**
	 * The cast requires a FragmentActivity; setting isSdkInit lets parseReq accept requests.
	 */
	@Override
	public void init(Activity activity) {
		curActivity = (FragmentActivity)activity;
		isSdkInit = true;
	}

	/**
	 * Resets the stored failure code, runs the onCreate hook and then init, which marks the SDK
	 * ready.
	 */
	public void initSdk(Activity context, Bundle savedInstanceState) {
		initSdkRetCode = -3;
		onCreate(savedInstanceState);
		init(context);
	}
	
	/**
	 * Posts to slot 0 with retCode 0 when ready; otherwise posts the stored failure code (-3
	 * unless a subclass sets another) and resets it to -3.
	 */
	public void checkInitSdk() {
		if (isSdkInit) {
			setRet(0, 0, 0, null);
		} else {
			setRet(0, 0, initSdkRetCode, null);
			initSdkRetCode = -3;
		}
	}

	@Override
	public void destroy() {

	}

	protected void onCreate(Bundle savedInstanceState) {

	}

	protected void onStart() {

	}

	protected void onResume() {

	}

	protected void onPause() {

	}

	protected void onStop() {

	}

	protected void onDestroy() {

	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return false;
	}
	
	/**
	 * Reports a memory trim to slot 9 with retType 10 and the level as data, e.g. {"level":20}.
	 */
	public void onTrimMemory(int level) {
		JSONObject jsData = new JSONObject();
		try {
			jsData.put("level", level);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRet(9, 10, 0, jsData.toString());
	}
	
	/**
	 * Slot 11, retType 12, no data.
	 */
	public void onLowMemory() {
		setRet(11, 12, 0, null);
	}

	protected void onNewIntent(Intent intent) {

	}

	protected void onRestart() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}
	
	/**
	 * Frees the pending slot without posting a result, e.g. after a command whose handler posts
	 * nothing.
	 */
	public void cancelSdkReq() {
		mSdkCmd = -1;
	}
	
	/**
	 * Dispatches on mSdkCmd as set by parseReq. The cases that do nothing here post no result, so
	 * mSdkCmd keeps the command and later requests get -3 until a setRet or cancelSdkReq clears
	 * it.
	 */
	@Override
	public void doSdkReq(JSONObject req) {
		JSONObject data = parseReq(req);
		if (data == null) {
			return;
		}
		switch (mSdkCmd) {
		case LOGIN:
			doSdkLogin(data);
			break;
		case PAY:
			doSdkPay(data);
			break;
		case QUIT:
			doSdkQuit(data);
			break;
		case SWITCH_ACCOUNT:
			break;
		case EXTENDDATA:
			break;
		case LOGOUT:
			doSdkLogout();
			break;
		case OPEN_URL:
			doOpenURL(data);
			break;
		case ISLOGIN:
			isLogin();
			break;
		case SHOW_ACHIEVEMENT:
			break;
        case CREATE_ROLE:
            break;
		default:
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	/**
	 * Data from doSdkReq is never null, so a request without url gives an empty string rather than
	 * the default. Success is posted right after the view intent starts.
	 */
	protected void doOpenURL(JSONObject data) {
		String url = "http://www.baidu.com";
		if (data != null) {
			url = data.optString("url", "");
		}
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		curActivity.startActivity(intent);
		setRet(1, 2, 0, null, OPEN_URL);
	}
	
	/**
	 * Posts errno 21 (RET_LOGOUT_SUCCESS) and clears the login flag.
	 */
	private void doSdkLogout() {
		JSONObject userInfo = new JSONObject();
		try {
			userInfo.put("errno", RET_LOGOUT_SUCCESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		isLogin = false;
		setRet(1, 2, 0, userInfo.toString(), LOGOUT);
	}
	
	/**
	 * Marks the user logged in without contacting any service and posts success tagged with the
	 * pending LOGIN command.
	 */
	private void doSdkLogin(JSONObject data) {
		isLogin = true;
		setRet(1, 2, 0, null);
	}
	
	/**
	 * Needs title, msg, ok and cancel strings; a missing key stops the remaining setters, but the
	 * dialog is still shown with what was set. Confirming calls destroy and then exits the game;
	 * cancelling or dismissing does nothing.
	 */
	protected void showQuit(final JSONObject data) {
		AlertDialog.Builder alertDialog =  new AlertDialog.Builder(curActivity);
		try {
			alertDialog.setTitle(data.getString("title"));
			alertDialog.setMessage(data.getString("msg"));
			alertDialog.setPositiveButton(data.getString("ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						destroy();
						AppActivity.exitGame();
					}
				});
			alertDialog.setCancelable(true);
			alertDialog.setNegativeButton(data.getString("cancel"), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					
				}
			});
		} catch (JSONException e0) {
			e0.printStackTrace();
		}
		
		// A finishing activity gets no dialog.
		if (!curActivity.isFinishing()) {
			alertDialog.show();
		}
	}
		
	/**
	 * Success is posted as soon as the dialog is requested, before the player chooses.
	 */
	protected void doSdkQuit(JSONObject data) {
		showQuit(data);
		setRet(1, 2, 0, null, QUIT);
	}
	
	/**
	 * Writes errno 11 (RET_PAY_SUCCESS) into the request data itself and echoes that object back
	 * as the result.
	 */
	private void doSdkPay(JSONObject data) {
		try {
			data.put("errno", RET_PAY_SUCCESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRet(1, 2, 0, data.toString(), PAY);
	}
	
	/**
	 * Reports the local flag, e.g. {"isLogin":true} after a LOGIN.
	 */
	protected void isLogin() {
		JSONObject userInfo = new JSONObject();
		try {
			userInfo.put("isLogin", isLogin);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setRet(1, 2, 0, userInfo.toString(), ISLOGIN);
	}
	
	public void onClick(View v) {

	}
	
	/**
	 * Default for subclasses to override: pull messages stay enabled.
	 */
	public boolean isEnablePullMsg() {
		return true;
	}
	
	/**
	 * 0 here means no web view resource is supplied.
	 */
	public int GetWebViewBgRes() {
		return 0;
	}

	public int GetWebViewBtnRes() {
		return 0;
	}
	
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
}
