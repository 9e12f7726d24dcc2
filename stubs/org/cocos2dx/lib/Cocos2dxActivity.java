// Stand-in for the Cocos2d-x engine's activity, which no registry serves and which is not rebuilt here:
// only what the helper calls, with no GL thread and no renderer.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    // no GL thread here: the runnable goes to the UI thread
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    // the engine is told of each async call; nothing to do here
    public void onAsyncCall(String methodName) {
    }
}
