/*
 * Drives AppActivity under Robolectric the way the game's Lua code does, through its static
 * methods, and reads each result from the log line the bridge writes under its own tag. A fresh
 * activity is set up before every test, and its onCreate has already handed the screen to the SDK
 * handler. The tests check result codes, the dialog and view intent that requests cause, refusals
 * while a command is pending, and that queued results are handed over only once.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	private AppActivity game;

	@Before
	public void setUp() {
		// setup() runs onCreate through onResume, so the static activity now points at this
		// instance and its own new handler; anything left pending in an earlier test stays with
		// the old instance.
		game = Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** Collects the queued results the way the game does; each arrives through setResult. */
	private static List<JSONObject> collect() throws Exception {
		// Clearing first means only the lines written during this getRet call are parsed, not
		// output from setup or earlier calls.
		ShadowLog.clear();
		AppActivity.getRet();
		List<JSONObject> results = new ArrayList<JSONObject>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
			assertTrue(item.msg.startsWith(AppActivity.LUA_SDK_RESULT + " "));
			// Each line reads as the function name, a space, then the JSON; onSdkResult has 11
			// characters, so the JSON starts at index 12.
			results.add(new JSONObject(item.msg.substring(AppActivity.LUA_SDK_RESULT.length() + 1)));
		}
		return results;
	}

	/** Sends one request as the game does and returns the one result it posts. */
	private static JSONObject request(String json) throws Exception {
		// The test thread is the UI thread here, so runOnUiThread runs the handler at once and its
		// result is queued before collect calls getRet.
		AppActivity.doSdkReq(json);
		List<JSONObject> results = collect();
		// Fails when a request posts nothing, or when a result from an earlier request was still
		// waiting.
		assertEquals(1, results.size());
		return results.get(0);
	}

	@Test
	public void initCheckReportsSuccessOnceTheScreenIsOpen() throws Exception {
		AppActivity.checkInitSdk();
		List<JSONObject> results = collect();
		assertEquals(1, results.size());
		// The check reports retType 0 with retCode 0 because onCreate already started the SDK.
		assertEquals(0, results.get(0).getInt("retType"));
		assertEquals(0, results.get(0).getInt("retCode"));
	}

	@Test
	public void requestsAnswerThroughSetResult() throws Exception {
		JSONObject login = request("{\"sdkCmd\":1}");
		assertEquals(0, login.getInt("retCode"));
		// The result's data echoes the request's sdkCmd, which lets the caller match a result to
		// its command.
		assertEquals(1, login.getJSONObject("data").getInt("sdkCmd"));

		JSONObject pay = request("{\"sdkCmd\":2,\"data\":{\"productId\":\"gem_100\"}}");
		assertEquals(0, pay.getInt("retCode"));
		// For pay, the inner data carries the request's productId back together with an errno
		// field.
		JSONObject payData = pay.getJSONObject("data").getJSONObject("data");
		assertEquals("gem_100", payData.getString("productId"));
		assertEquals(11, payData.getInt("errno"));

		JSONObject logout = request("{\"sdkCmd\":8}");
		assertEquals(21, logout.getJSONObject("data").getJSONObject("data").getInt("errno"));

		JSONObject isLogin = request("{\"sdkCmd\":29}");
		assertEquals(29, isLogin.getJSONObject("data").getInt("sdkCmd"));
		assertFalse(isLogin.getJSONObject("data").getJSONObject("data").getBoolean("isLogin"));
	}

	@Test
	public void quitShowsTheGamesDialogAndItsOkEndsTheGame() throws Exception {
		JSONObject ret = request("{\"sdkCmd\":3,\"data\":{\"title\":\"Quit\",\"msg\":\"Leave the game?\",\"ok\":\"Yes\",\"cancel\":\"No\"}}");
		assertEquals(0, ret.getInt("retCode"));
		assertEquals(3, ret.getJSONObject("data").getInt("sdkCmd"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Quit", shadowOf(dialog).getTitle().toString());
		assertEquals("Leave the game?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Showing the dialog alone does not end the game.
		assertFalse(game.isFinishing());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click is delivered through a handler message, so the main looper
		// must run before the finish takes effect.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
	}

	@Test
	public void openUrlStartsAViewIntent() throws Exception {
		JSONObject ret = request("{\"sdkCmd\":41,\"data\":{\"url\":\"https://example.com/notice\"}}");
		assertEquals(0, ret.getInt("retCode"));

		// The URL is opened by starting an ACTION_VIEW intent that carries it as data, which the
		// shadow records instead of launching.
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://example.com/notice", view.getDataString());
	}

	@Test
	public void refusals() throws Exception {
		// A command that posts nothing stays pending until cancelled.
		AppActivity.doSdkReq("{\"sdkCmd\":4}");
		assertTrue(collect().isEmpty());
		// While command 4 is pending, a new command is refused with -3 and does not replace it.
		assertEquals(-3, request("{\"sdkCmd\":1}").getInt("retCode"));
		// No refusal ends the command still pending.
		assertEquals(-2, request("{\"data\":{}}").getInt("retCode"));
		assertEquals(-4, request("not json").getInt("retCode"));
		assertEquals(-3, request("{\"sdkCmd\":1}").getInt("retCode"));
		// Cancelling clears the pending command, and the same login then succeeds.
		AppActivity.cancelSdkReq();
		assertEquals(0, request("{\"sdkCmd\":1}").getInt("retCode"));

		// A request made while a request's result waits uncollected is dropped without a post.
		AppActivity.doSdkReq("{\"sdkCmd\":8}");
		// The login arrives while the logout's result is still queued, so it is dropped.
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		List<JSONObject> results = collect();
		assertEquals(1, results.size());
		assertEquals(8, results.get(0).getJSONObject("data").getInt("sdkCmd"));
	}

	@Test
	public void getRetHandsEachResultOnOnce() throws Exception {
		AppActivity.doSdkReq("{\"sdkCmd\":1}");
		// A low-memory notice queues a result of its own beside the request's result.
		game.onLowMemory();
		assertEquals(2, collect().size());
		// getRet empties the queue, so a second call finds nothing.
		assertTrue(collect().isEmpty());
	}

	@Test
	public void memoryNotices() throws Exception {
		// A trim notice arrives as retType 10, with the level nested two data objects deep.
		game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		JSONObject trim = collect().get(0);
		assertEquals(10, trim.getInt("retType"));
		assertEquals(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, trim.getJSONObject("data").getJSONObject("data").getInt("level"));

		game.onLowMemory();
		assertEquals(12, collect().get(0).getInt("retType"));
	}
}
