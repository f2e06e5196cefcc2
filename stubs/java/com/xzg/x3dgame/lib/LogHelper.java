// Stand-in for the X3DGame engine's log helper (the engine is not rebuilt here).
package com.xzg.x3dgame.lib;

import android.util.Log;

public class LogHelper {
    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
