// Stand-in for the live-streaming SDK's logger (com.amazonaws.ivs.broadcast): writes to logcat.
package com.amazonaws.ivs.broadcast;

import android.util.Log;

final class Logging {
    private static final String TAG = "AmazonIVS";

    private Logging() {
    }

    static void w(String message) {
        Log.w(TAG, message);
    }
}
