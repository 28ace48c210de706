package org.cocos2dx.lua;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * The platform SDK's side of the game activity's life: set up, torn down, told of changes.
 */
public interface PfHandler {
	void init(Activity activity);

	void destroy();

	void onConfigurationChanged(Configuration newConfig);
}
