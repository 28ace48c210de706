package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where the splash goes when no scripts are bundled in assets/pubsrc. This version fetches and
 * unpacks none, so it goes straight on to the game.
 */
public class InitActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, AppActivity.class));
		finish();
	}
}
