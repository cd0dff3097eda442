/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (the engine cannot run here).
 * No GL thread runs here: the task runs at once on the caller's thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {

    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
