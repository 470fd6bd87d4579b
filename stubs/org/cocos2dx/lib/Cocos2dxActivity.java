// Stand-in for the Cocos2d-x engine's activity, which is not here: it only creates the
// Cocos2dxGLSurfaceView and shows it, so that the game's calls have a view to go through.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new Cocos2dxGLSurfaceView(this));
	}
}
