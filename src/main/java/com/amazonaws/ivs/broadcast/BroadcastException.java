package com.amazonaws.ivs.broadcast;

import java.util.Locale;

/**
 * The BroadcastException class stores error information for any errors that could happen through Broadcast SDK usage.
 */
public final class BroadcastException extends RuntimeException {
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final String source;
    @SuppressWarnings("WeakerAccess")
    private final ErrorType errorType;
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final String message;
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final int code;
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final int platformCode;
    @SuppressWarnings({"WeakerAccess", "unused"})
    private final boolean fatal;

    /**
     * The int errorType overloads convert through ErrorType.fromInt. Overloads without
     * platformCode pass 0.
     */
    BroadcastException(String source, int errorType, int code, String message, boolean fatal) {
        this(source, ErrorType.fromInt(errorType), code, 0, message, fatal);
    }

    BroadcastException(String source, int errorType, int code, int platformCode, String message, boolean fatal) {
        this(source, ErrorType.fromInt(errorType), code, platformCode, message, fatal);
    }

    BroadcastException(String source, ErrorType errorType, int code, String message, boolean fatal) {
        this(source, errorType, code, 0, message, fatal);
    }

    BroadcastException(String source, ErrorType errorType, int code, int platformCode, String message, boolean fatal) {
        // Locale.US keeps the %d digits the same whatever the default locale. platformCode is
        // printed before code: wrongThread() gives "[FATAL] [Platform] <errorType> (0 - 10012):
        // Broadcast API called from...".
        super(String.format(Locale.US,
                "[%s] [%s] %s (%d - %d): %s",
                fatal ? "FATAL" : "ERR", source, errorType, platformCode, code, message));
        this.source = source;
        this.errorType = errorType;
        // This is kept separate from Throwable's message. getMessage() returns the formatted line,
        // while getDetail() returns this raw text.
        this.message = message;
        this.code = code;
        this.platformCode = platformCode;
        this.fatal = fatal;
    }

    /**
     * Get the source that detected the error.
     *
     * @return The reported source that detected the error.
     */
    public String getSource() {
        return this.source;
    }

    /**
     * Get the error type to classify the error.
     *
     * @return The reported error type that classifies the error.
     */
    public ErrorType getError() {
        return this.errorType;
    }

    /**
     * Get the description of the error that contains technical details needed for troubleshooting.
     *
     * @return The descriptive string returned by the source of the error.
     */
    public String getDetail() {
        return this.message;
    }

    /**
     * Get the specific code of the error.
     *
     * @return The error code indicating the point of failure.
     * @see BroadcastErrorCode.Code
     */
    @BroadcastErrorCode.Code
    public int getCode() {
        return this.code;
    }

    /**
     * Get the Platform error code if this is a Platform error.
     *
     * @return The Platform error code
     * @see BroadcastErrorCode.Platform
     */
    public int getPlatformCode() {
        return this.platformCode;
    }

    /**
     * Get the specific code of the error.
     *
     * @deprecated Replaced with {@link #getCode}
     * @return The error code indicating the point of failure.
     * @see BroadcastErrorCode.Code
     */
    @Deprecated
    @BroadcastErrorCode.Code
    public int getUid() {
        return this.code;
    }

    /**
     * Get whether the error is fatal.
     *
     * @return true if the error is fatal.
     */
    public boolean isFatal() {
        return this.fatal;
    }

    /**
     * @hide
     */
    @Override
    public String toString() {
        // This leaves out errorType and fatal, which only the getMessage() text carries.
        return String.format(Locale.US,
                "Error is: %s; code=%d; platformCode=%d; source=%s", message, code, platformCode, source);
    }
}
