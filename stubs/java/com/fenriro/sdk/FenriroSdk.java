// Stand-in for the face-effect SDK's start-up entry point (com.fenriro.sdk): it only keeps the
// client token the app starts it with; nothing is checked against a licence server.
package com.fenriro.sdk;

import android.content.Context;

public final class FenriroSdk {
    private static String sToken;

    private FenriroSdk() {
    }

    public static synchronized void initialize(Context context, String token) {
        sToken = token;
    }
}
