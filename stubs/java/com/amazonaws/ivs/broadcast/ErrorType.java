// Stand-in for the live-streaming SDK's error kinds (com.amazonaws.ivs.broadcast). The int form
// numbers them in the order below; the native code that would send such numbers is not here.
package com.amazonaws.ivs.broadcast;

public enum ErrorType {
    ERROR,
    ERROR_INVALID_STATE,
    ERROR_INVALID_PARAMETER,
    ERROR_NOT_AVAILABLE,
    ERROR_NOT_SUPPORTED,
    ERROR_WRONG_THREAD;

    public static ErrorType fromInt(int value) {
        ErrorType[] all = values();
        return value >= 0 && value < all.length ? all[value] : ERROR;
    }
}
