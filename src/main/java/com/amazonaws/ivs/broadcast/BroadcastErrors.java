/*
 * Static factories that build, but do not throw, BroadcastException instances for the Platform
 * error group. Each fills in source "Platform", an ErrorType, a Platform code, a platform code of
 * 0 and a fixed or lightly formatted message. The exception's text therefore reads "[FATAL|ERR]
 * [Platform] <type> (0 - <code>): <message>", with the platform code printed before the code. Only
 * the two wrong-thread factories and the five Stage-after-destroyed factories set fatal to true.
 */
package com.amazonaws.ivs.broadcast;

/**
 * Package-private with a private constructor, so only code in this package obtains these
 * exceptions and the class is never instantiated.
 */
final class BroadcastErrors {
    private BroadcastErrors() {
    }

    /**
     * Worked example: fatal is false and the platform code is 0. So getMessage() reads "[ERR]
     * [Platform] <type> (0 - 10000): DeviceDescriptor is not in a valid state".
     */
    static BroadcastException deviceDescriptorNotValid() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.DeviceDescriptorNotValid,
                0,
                "DeviceDescriptor is not in a valid state",
                false);
    }

    /**
     * This shares the message "Not ready" and ERROR_INVALID_STATE with deviceNotReady. Only the
     * code tells them apart: 10001 here, 10200 there.
     */
    static BroadcastException sessionNotReady() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.SessionNotReady,
                0,
                "Not ready",
                false
        );
    }

    /**
     * devicePosition is concatenated as it is. A null argument prints as the text "null" rather
     * than raising an exception.
     */
    static BroadcastException failedToAttachDevice(String devicePosition) {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.FailedToAttachDevice,
                0,
                "Failed to attach device " + devicePosition,
                false
        );
    }

    /**
     * This uses ERROR_INVALID_STATE, like deviceDescriptorNotValid. The code (10003 against 10000)
     * is what separates a device from a descriptor problem.
     */
    static BroadcastException deviceNotInValidState() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.DeviceNotInValidState,
                0,
                "Device is not in a valid state",
                false
        );
    }

    /**
     * The two device-argument checks, this one and deviceNotAttached, use ERROR_INVALID_PARAMETER
     * rather than an invalid-state type.
     */
    static BroadcastException deviceTypesMustMatch() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_PARAMETER,
                BroadcastErrorCode.Platform.DeviceTypesMustMatch,
                0,
                "Device types must match",
                false
        );
    }

    static BroadcastException deviceNotAttached() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_PARAMETER,
                BroadcastErrorCode.Platform.DeviceNotAttached,
                0,
                "Device not attached",
                false
        );
    }

    static BroadcastException failedToCreateImageInputSource() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.FailedToCreateImageInputSource,
                0,
                "Failed to create image input source",
                false
        );
    }

    /**
     * This has the same message text as surfaceSourceFailedToGetPreviewView. The codes 10007 and
     * 10300 distinguish them.
     */
    static BroadcastException failedToGetPreviewView() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.FailedToGetPreviewView,
                0,
                "Failed to get preview view",
                false
        );
    }

    /**
     * The message names Android 26, but nothing here checks the OS version. The caller decides
     * when this applies.
     */
    static BroadcastException notificationRequired() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_PARAMETER,
                BroadcastErrorCode.Platform.NotificationRequired,
                0,
                "Notification required for Android 26 and higher",
                false
        );
    }

    static BroadcastException serviceClassMustExtendSystemCaptureService() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_PARAMETER,
                BroadcastErrorCode.Platform.ServiceClassMustExtendSystemCaptureService,
                0,
                "serviceClass must extend from SystemCaptureService",
                false
        );
    }

    static BroadcastException failedToCreateScreenCaptureSource() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.FailedToCreateScreenCaptureSource,
                0,
                "Failed to create screen capture source",
                false
        );
    }

    static BroadcastException failedToCreateAudioCaptureSource() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.FailedToCreateAudioCaptureSource,
                0,
                "Failed to create audio capture source",
                false
        );
    }

    /**
     * This is a fatal case with ERROR_WRONG_THREAD, so isFatal() on the result returns true.
     */
    static BroadcastException wrongThread() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_WRONG_THREAD,
                BroadcastErrorCode.Platform.WrongThread,
                0,
                "Broadcast API called from a thread other than the one it was created on",
                true
        );
    }

    /**
     * The exception carries no cause beyond the code and text, so the message points to logcat for
     * details. The mixed audio factory that follows does the same, using code 10101.
     */
    static BroadcastException unableToCreateMixedImageDevice() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_NOT_AVAILABLE,
                BroadcastErrorCode.Platform.UnableToCreateMixedImageDevice,
                0,
                "Unable to create mixed image device. Check logcat logs for more details.",
                false
        );
    }

    static BroadcastException unableToCreateMixedAudioDevice() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_NOT_AVAILABLE,
                BroadcastErrorCode.Platform.UnableToCreateMixedAudioDevice,
                0,
                "Unable to create mixed audio device. Check logcat logs for more details.",
                false
        );
    }

    static BroadcastException deviceNotReady() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.DeviceNotReady,
                0,
                "Not ready",
                false
        );
    }

    static BroadcastException surfaceSourceFailedToGetPreviewView() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.SurfaceSourceFailedToGetPreviewView,
                0,
                "Failed to get preview view",
                false
        );
    }

    /**
     * deviceType is inserted as text, so a null value appears as "type=null".
     */
    static BroadcastException cannotConfigureNonUserAudio(String deviceType) {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.CannotConfigureNonUserAudio,
                0,
                "Cannot configure AudioDevice when DeviceType is not USER_AUDIO (type=" + deviceType + ")",
                false
        );
    }

    /**
     * The channel count is embedded in the message; for example, channels 3 gives "(channels=3)".
     * Which counts are invalid is decided by the caller.
     */
    static BroadcastException invalidAudioDeviceConfiguration(int channels) {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_PARAMETER,
                BroadcastErrorCode.Platform.InvalidAudioDeviceConfiguration,
                0,
                "Invalid AudioDevice configuration parameters (channels=" + channels + ")",
                false
        );
    }

    /**
     * This is the only factory here that uses ERROR_NOT_SUPPORTED. h265NotSupported uses
     * ERROR_NOT_AVAILABLE instead.
     */
    static BroadcastException appendBufferNotSupported() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_NOT_SUPPORTED,
                BroadcastErrorCode.Platform.AppendBufferNotSupported,
                0,
                "appendBuffer is not supported on MixedAudioDevices",
                false
        );
    }

    static BroadcastException h265NotSupported() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_NOT_AVAILABLE,
                BroadcastErrorCode.Platform.H265NotSupported,
                0,
                "H265 is not supported on this device",
                false
        );
    }

    /**
     * The Stage-after-destroyed factories are all fatal and all use ERROR_INVALID_STATE. They
     * differ only in code and in the call named in the message.
     */
    static BroadcastException stageJoinAfterDestroyed() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.StageJoinAfterDestroyed,
                0,
                "Calling join after Stage is destroyed",
                true
        );
    }

    static BroadcastException stageExchangeTokenAfterDestroyed() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.StageExchangeTokenAfterDestroyed,
                0,
                "Calling exchangeToken after Stage is destroyed",
                true
        );
    }

    static BroadcastException stageLeaveAfterDestroyed() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                BroadcastErrorCode.Platform.StageLeaveAfterDestroyed,
                0,
                "Calling leave after Stage is destroyed",
                true
        );
    }

    /**
     * This passes the literal 10703 instead of a BroadcastErrorCode constant. The value sits
     * between StageLeaveAfterDestroyed (10702) and StrategyArbiterMultipleStreams (10705).
     */
    static BroadcastException stageForceNodeAfterDestroyed() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                10703,
                0,
                "Calling forceNode after Stage is destroyed",
                true
        );
    }

    /**
     * This uses the literal 10704, the value right after the forceNode case.
     */
    static BroadcastException stageForceReassignmentAfterDestroyed() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_INVALID_STATE,
                10704,
                0,
                "Calling forceReassignment after Stage is destroyed",
                true
        );
    }

    /**
     * This one is not fatal and uses plain ERROR, unlike the Stage-after-destroyed factories
     * before it.
     */
    static BroadcastException strategyArbiterMultipleStreams() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR,
                BroadcastErrorCode.Platform.StrategyArbiterMultipleStreams,
                0,
                "Cannot publish multiple audio or video streams simultaneously",
                false
        );
    }

    /**
     * This differs from wrongThread in code (10706 against 10012) and in message: it refers to the
     * main thread, while the other refers to the creating thread. Both are fatal.
     */
    static BroadcastException stageWrongThread() {
        return new BroadcastException(
                "Platform",
                ErrorType.ERROR_WRONG_THREAD,
                BroadcastErrorCode.Platform.StageWrongThread,
                0,
                "API called from a thread other than the main thread.",
                true
        );
    }
}
