// Stand-in for the Cocos2d-x engine's JavaScript bridge, which no registry serves and which is not rebuilt here:
// there is no JavaScript engine, so the script it is given is written to the log.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String script) {
        Log.d("Cocos2dxJavascriptJavaBridge", script);
    }
}
