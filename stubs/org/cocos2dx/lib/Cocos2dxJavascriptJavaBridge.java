/*
 * Stand-in for the Cocos2d-x engine's JavaScript bridge (the engine cannot run here).
 * No script engine runs here: the script is written to the Android log under this class's name.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
