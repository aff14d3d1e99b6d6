// Stand-in for the media SDK's NetDiskLog: logs only when debug is on.
package com.baidu.netdisk.kernel.architecture.debug;

import android.util.Log;

public class NetDiskLog {
    private static boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }
}
