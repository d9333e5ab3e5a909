/*
 * Defines the integer error codes carried by BroadcastException, grouped into nested holder
 * classes by area: Broadcast, RealTime, RTMP, Net and Platform. The outer class and each holder
 * have only a private constructor, so they act purely as namespaces of constants and are never
 * instantiated. A caller reads a code with getCode() and compares it against these constants. The
 * source-retained Code annotation only documents which ints are meant to be such codes and leaves
 * nothing in the compiled classes. The factories in BroadcastErrors pass the Platform constants as
 * the code argument of each exception they build.
 */
package com.amazonaws.ivs.broadcast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Error code definitions for {@link BroadcastException#getCode()}.
 */
public final class BroadcastErrorCode {
    /**
     * Private, so the outer class serves only as a container for the nested groups and no code can
     * create an instance of it.
     */
    private BroadcastErrorCode() {
    }

    /**
     * Broadcast Error Codes
     */
    public static final class Broadcast {

        /**
         * Follows the same pattern as the outer class: the group is reached only through its
         * static fields.
         */
        private Broadcast() {
        }

        /**
         * Each constant is a static final int initialized with a literal, so Java inlines the
         * value into every class compiled against it. Changing a number here does not reach
         * already-compiled callers until they are rebuilt. The entries in this group span several
         * bands (20xxx, 21xxx, 32xxx, 40xxx, 42xxx) and are not listed in numeric order. Look a
         * code up by value across the whole group rather than by its position.
         */
        public static final int RenderContextUnsupportedPixelFormat = 21000;
        public static final int AudioMixerMissingData = 20004;
        /**
         * The BroadcastSession codes run from 20100 to 20105 but are split in this list. 20100 to
         * 20102 appear here, and 20103 to 20105 appear further down with the name-sorted entries.
         */
        public static final int BroadcastSessionNotReady = 20100;
        public static final int BroadcastSessionNotStreaming = 20101;
        public static final int BroadcastSessionAlreadyStreaming = 20102;
        /**
         * The mixer slot codes take consecutive values: 20230 for add, 20231 for remove and 20232
         * for an ignored sample.
         */
        public static final int MixerAddSlotNameAlreadyExists = 20230;
        public static final int MixerRemoveSlotNotFound = 20231;
        public static final int MixerSampleIgnoredNoSlot = 20232;
        public static final int ConnectionTestSessionBandwidthTooLow = 20301;
        public static final int ConnectionTestSessionCanceled = 20302;
        public static final int StopFailedToComplete = 20402;
        /**
         * The image buffer codes share the 2125x band, 21250 to 21258, with 21254 to 21258 listed
         * later. The lock, unlock and clear failures use a separate band, 40200 to 40202.
         */
        public static final int ImageBufferBadStride = 21250;
        public static final int ImageBufferNotEnoughData = 21251;
        public static final int ImageBufferTooMuchData = 21252;
        public static final int ImageBufferUnsupportedFormat = 21253;
        /**
         * The embed message codes are consecutive, 21700 to 21703, and only the last one carries
         * its own doc comment.
         */
        public static final int EmbedMessagePayloadEmpty = 21700;
        public static final int EmbedMessagePayloadTooLarge = 21701;
        public static final int EmbedMessageInvalidRepeatCount = 21702;
        /**
         * Indicates that the rate limit for embedding ID3 messages has been exceeded.
         */
        public static final int EmbedMessageRateLimitExceeded = 21703;
        /**
         * From here to the end of the group, entries are sorted by name in case-sensitive ASCII
         * order, not by value. That is why IVSAudioSourceExtractBufferFailed comes before the
         * ImageBuffer entries.
         */
        public static final int AAudioSessionOutputNotSupported = 32700;
        public static final int AudioEncoderRecreateFailedTooManyTimes = 32050;
        /**
         * The AudioSession codes are 21100 to 21105, plus 21199 for the generic case. Name order
         * hides this: UnexpectedState is the base value 21100 but is listed last.
         */
        public static final int AudioSessionDeviceDisconnected = 21101;
        public static final int AudioSessionDeviceNotInitialized = 21105;
        public static final int AudioSessionGeneric = 21199;
        public static final int AudioSessionIllegalArgument = 21102;
        public static final int AudioSessionNotAvailable = 21104;
        public static final int AudioSessionTimeout = 21103;
        public static final int AudioSessionUnexpectedState = 21100;
        public static final int AudioStatsNoData = 21600;
        public static final int BackgroundVideoNoValidImagesReceived = 21200;
        public static final int BadSyncSample = 20400;
        /**
         * This is the only code in the 322xx band of this group.
         */
        public static final int BroadcastPlatformJNIResourceLoadFailed = 32200;
        /**
         * These three complete the 20103 to 20105 part of the BroadcastSession band begun near the
         * top of the group. BroadcastSessionInvalidScheme (20105) is a different value from
         * InvalidScheme (21503), so the two scheme errors cannot be matched with one comparison.
         */
        public static final int BroadcastSessionEndpointOrKeyTooLong = 20104;
        public static final int BroadcastSessionInvalidScheme = 20105;
        public static final int BroadcastSessionMetadataTooLarge = 20103;
        /**
         * The CertValidator codes form the 32400 to 32404 band, with InternalError as the base
         * value 32400.
         */
        public static final int CertValidatorFailedToFindTarget = 32403;
        public static final int CertValidatorFailedToLoadTrustRoots = 32401;
        public static final int CertValidatorFailedToValidateCert = 32404;
        public static final int CertValidatorFailedToValidateHost = 32402;
        public static final int CertValidatorInternalError = 32400;
        /**
         * The CodecDiscovery codes are 21300, 21302 and 21303. The VideoEncoderValidator codes at
         * the end of the group (21304 to 21307) continue the same 213xx band.
         */
        public static final int CodecDiscoveryDeviceConfigDisabledChannel = 21302;
        public static final int CodecDiscoveryDeviceConfigDisabledDevice = 21303;
        public static final int CodecDiscoveryDeviceConfigKeyMissing = 21300;
        public static final int CoreVideoRenderContextPoolCreateFailed = 40250;
        public static final int CouldNotDeterminePort = 21504;
        /**
         * GL errors use 42000 and EGL errors use 42001. The remaining GLES render context codes
         * sit in a different band, at 32100 and 32103.
         */
        public static final int GLESRenderContextEGLError = 42001;
        public static final int GLESRenderContextGLError = 42000;
        public static final int GLESRenderContextInvalid = 32100;
        public static final int GLESRenderContextShaderCompilationFailed = 32103;
        /**
         * This is the only code in the 404xx band of this group.
         */
        public static final int IVSAudioSourceExtractBufferFailed = 40400;
        public static final int ImageBufferBadData = 21257;
        public static final int ImageBufferContentSizeMismatch = 21254;
        public static final int ImageBufferFailedToClearBuffer = 40200;
        public static final int ImageBufferFailedToLock = 40201;
        public static final int ImageBufferFailedToUnlock = 40202;
        public static final int ImageBufferFormatMismatch = 21255;
        public static final int ImageBufferNotSupported = 21258;
        public static final int ImageBufferNotValid = 21256;
        /**
         * This sits in its own 326xx band, apart from the other image buffer codes at 2125x and
         * 4020x.
         */
        public static final int ImageBufferSetPresentationTimeEGLError = 32600;
        /**
         * InvalidPort, InvalidScheme, CouldNotDeterminePort and the NetConnection and NetStream
         * codes all share the 21500 to 21505 band.
         */
        public static final int InvalidPort = 21505;
        public static final int InvalidScheme = 21503;
        /**
         * This is part of the 20400 to 20403 band, together with BadSyncSample (20400),
         * StopFailedToComplete (20402) and NetworkConnectionLost (20403).
         */
        public static final int LatencyThresholdReached = 20401;
        public static final int NetConnectionConnectFailed = 21500;
        public static final int NetStreamPublishFailed = 21501;
        public static final int NetworkConnectionLost = 20403;
        /**
         * The OpenSL session codes use 32800 and 32801, next to the AAudio output code at 32700.
         */
        public static final int OpenSLSessionEnqueueBufferFailed = 32801;
        public static final int OpenSLSessionOutputNotSupported = 32800;
        public static final int StageAudioSourceNotAvailable = 42101;
        public static final int VideoEncoderNoCodecFound = 32900;
        /**
         * The two encoder recreate limits have unrelated values: video is 32001 and audio is
         * 32050.
         */
        public static final int VideoEncoderRecreateFailedTooManyTimes = 32001;
        public static final int VideoEncoderValidatorDecodeMissingOrIncorrectCodecData = 21305;
        public static final int VideoEncoderValidatorDecodeTimeDecreasing = 21304;
        public static final int VideoEncoderValidatorEncodeTimeout = 21306;
        public static final int VideoEncoderValidatorIncorrectKeyframeCount = 21307;
    }

    /**
     * RealTime Error Codes (1000 - 1799)
     */
    public static final class RealTime {

        /**
         * Follows the same namespace-only pattern as the other groups.
         */
        private RealTime() {
        }

        /**
         * These two are listed in reverse numeric order (1001 before 1000), so compare against the
         * names and not their position.
         */
        public static final int StageExpiredToken = 1001;
        public static final int StageInvalidToken = 1000;
        public static final int NoSession = 1002;
        /**
         * Token-related codes are spread across the group: 1026 here, 1051 to 1054 for token
         * exchange and account tokens, and 1230 to 1232 for token exchange responses.
         */
        public static final int StageTokenRejected = 1026;

        /**
         * Internal server error
         */
        public static final int InternalServerError = 1025;
        public static final int StageAtCapacity = 1024;
        /**
         * 1240 sits just past the token exchange band 1230 to 1232. It is the only signaling code
         * in this group.
         */
        public static final int SignalingRetryBudgetExhausted = 1240;
        public static final int StageAuthenticationError = 1027;
        public static final int StageNotReady = 1011;
        public static final int SelfSubscribeNotSupport = 1012;
        public static final int NoParticipantToSubscribeTo = 1013;
        /**
         * Publish and subscribe failures pair up: 1015 and 1016 here, and the offer creation
         * failures at 1020 and 1021 follow the same publish-then-subscribe order.
         */
        public static final int PublishFailed = 1015;
        public static final int SubscribeFailed = 1016;
        public static final int PubSubAborted = 1023;
        public static final int OfferCreationFailPublish = 1020;
        public static final int OfferCreationFailSubscribe = 1021;
        /**
         * The remote disconnect reasons take 1208 to 1211, just after ResourceDeleted at 1206.
         */
        public static final int ResourceDeleted = 1206;
        public static final int RemoteDisconnectReasonUnknown = 1208;
        public static final int RemoteDisconnectStageDeleted = 1209;
        public static final int RemoteDisconnectTokenReused = 1210;
        /**
         * The participant has disconnected (kicked) another.
         */
        public static final int RemoteDisconnectParticipantDisconnected = 1211;
        public static final int TokenExchangeTimeout = 1232;
        public static final int TokenExchangeInvalidResponse = 1230;
        public static final int TokenExchangeFailedResponse = 1231;
        public static final int EventsRetriesExhausted = 1300;
        /**
         * The PeerConnection codes occupy 1400 to 1430 with gaps and some out-of-order entries,
         * for example 1411 before 1410 and 1426 before 1421.
         */
        public static final int PeerConnectionNetworkError = 1400;
        public static final int PeerConnectionSetRemoteDescriptionFail = 1401;
        public static final int PeerConnectionParseRemoteDescriptionError = 1404;
        public static final int PeerConnectionUnexpectedRemoteClose = 1407;
        public static final int PeerConnectionRequestKeyframeNoSender = 1411;
        public static final int PeerConnectionSetParametersError = 1410;
        public static final int PeerConnectionAddTransceiversFailed = 1412;
        public static final int PeerConnectionVideoSenderNotReady = 1413;
        public static final int PeerConnectionVideoRtpParametersNotReady = 1414;
        public static final int PeerConnectionSetVideoRtpParametersFailed = 1415;
        public static final int PeerConnectionMethodNotSupportedError = 1420;
        public static final int PeerConnectionCallbackSenderNotReady = 1427;
        public static final int PeerConnectionCallbackReceiverNotReady = 1428;
        public static final int PeerConnectionIceConnectionFailed = 1426;
        public static final int PeerConnectionInitFail = 1421;
        public static final int PeerConnectionOnFailure = 1425;
        public static final int PeerConnectionTimedOutConnecting = 1424;
        public static final int PeerConnectionNoMatchingMediaType = 1423;
        public static final int NoValidPeerConnection = 1430;
        /**
         * The four no-packet codes are consecutive: 1450 and 1451 for publishing audio and video,
         * and 1452 and 1453 for subscribing.
         */
        public static final int NoPublishAudioPacketsSent = 1450;
        public static final int NoPublishVideoPacketsSent = 1451;
        public static final int NoSubscribeAudioPacketsReceived = 1452;
        public static final int NoSubscribeVideoPacketsReceived = 1453;
        /**
         * This sits in the same 105x band as the token exchange and account token codes that
         * follow.
         */
        public static final int InsufficientInputResolution = 1050;
        public static final int TokenExchangeInvalidToken = 1051;
        public static final int TokenExchangeIncompatibleToken = 1052;
        public static final int AccountTokenInvalid = 1053;
        public static final int AccountTokenExpired = 1054;
        /**
         * Each layer request has a failure code and a throttle code: set uses 1510 and 1511, and
         * get uses 1512 and 1513.
         */
        public static final int GetLayerRequestFailed = 1512;
        public static final int GetLayerRequestThrottled = 1513;
        public static final int SetLayerRequestFailed = 1510;
        public static final int SetLayerRequestThrottled = 1511;
        /**
         * The two multihost pipeline codes are 1100 and 1101.
         */
        public static final int MultihostGroupStatePipelineMissingMultihostEventBus = 1100;
        public static final int MultihostGroupStatePipelineMissingEventGenerator = 1101;
        /**
         * An unexpected error occurred during audio initialization when using the AAudio implementation on
         * Android.
         */
        public static final int AndroidInitAAudioError = 1602;
        /**
         * An unexpected error occurred during audio initialization when using the OpenSL implementation on
         * Android.
         */
        public static final int AndroidInitOpenSLError = 1603;
        /**
         * An unexpected error occurred during playback of received audio when using the AAudio
         * implementation on Android.
         */
        public static final int AndroidAAudioPlayoutError = 1604;
        /**
         * An unexpected error occurred during playback of received audio when using the OpenSL
         * implementation on Android.
         */
        public static final int AndroidOpenSLPlayoutError = 1605;
        /**
         * The participant attempted to join a Stage while already in the process of doing so.
         */
        public static final int AlreadyJoiningStage = 1005;
    }

    /**
     * RTMP Error Codes (3000 - 3499)
     */
    public static final class RTMP {

        /**
         * Follows the same namespace-only pattern as the other groups.
         */
        private RTMP() {
        }

        /**
         * 3007 and 3110 stand apart from the 3200 to 3215 band, which the chunk-stream, state and
         * message-length checks use. 3300 stands alone for the AMF decode limit.
         */
        public static final int AbortOnUninitializedChunkStream = 3210;
        public static final int AMFDecodeLimitExceeded = 3300;
        public static final int ControlMessageOnNonNetConnection = 3205;
        public static final int DataDoesNotLookLikeRTMP = 3203;
        public static final int NetConnectionErrorReceivedFromServer = 3007;
        public static final int NotStreamContentsTooLarge = 3110;
        public static final int UnexpectedChunkSizeValue = 3207;
        public static final int UnexpectedChunkStreamIdAbort = 3209;
        public static final int UnexpectedLengthAbortMessage = 3208;
        public static final int UnexpectedLengthAckControl = 3211;
        /**
         * The UnexpectedLength codes take 3206, 3208 and 3211 to 3215, one per kind of control
         * message.
         */
        public static final int UnexpectedLengthPingRequest = 3215;
        public static final int UnexpectedLengthSetChunkSize = 3206;
        public static final int UnexpectedLengthSetPeerBandwidth = 3213;
        public static final int UnexpectedLengthUserControl = 3214;
        public static final int UnexpectedLengthWindowAckSize = 3212;
        public static final int UninitializedChunkStream = 3204;
        public static final int UnsupportedRTMPVersion = 3202;
        public static final int UnexpectedStateProcessingData = 3201;
        /**
         * This is the base value 3200 of the band, listed last.
         */
        public static final int StateNotUnknown = 3200;
    }

    /**
     * Net Error Codes (200 - 799)
     */
    public static final class Net {

        /**
         * Follows the same namespace-only pattern as the other groups.
         */
        private Net() {
        }

        /**
         * Net codes are listed unordered. By value they fall into bands: 201 to 214 for socket and
         * address resolution, 300 and 301 for rate and congestion queries, 400 to 413 for TLS, and
         * 500 for the event loop. The WebSocket bands are 600 to 605 for the handshake, 620 to 627
         * for frame checks, 641 and 642 for the protocol, and 660 to 663 for connection timeouts
         * and loss.
         */
        public static final int GetAverageOutgoingRateFailed = 300;
        /**
         * The TLS codes are grouped by operation. 400 to 402 cover send, 403 to 406 cover receive,
         * and 407 and 410 cover the handshake. 408 and 409 are OpenSSL errors on send and receive,
         * and 411 to 413 cover X509 parameter, SNI and expected host setup.
         */
        public static final int TLSFailedToGetX509Param = 411;
        public static final int TLSHandshakeFailedCouldNotCreateSslInstance = 407;
        public static final int TLSHandshakeFailedOpenSSLError = 410;
        public static final int TLSRecvFailedAttemptedToRecvAfterReceivingShutdownFromPeer = 405;
        public static final int TLSRecvFailedAttemptedToRecvWhileDisconnected = 404;
        public static final int TLSRecvFailedAttemptedToRecvWhileHandshaking = 403;
        public static final int TLSRecvFailedAttemptedToRecvWhileShuttingDown = 406;
        public static final int TLSRecvFailedOpenSSLError = 409;
        public static final int TLSSendFailedAttemptedToSendWhileDisconnected = 402;
        public static final int TLSSendFailedAttemptedToSendWhileHandshaking = 401;
        public static final int TLSSendFailedBadWriteRetry = 400;
        public static final int TLSSendFailedOpenSSLError = 408;
        public static final int TLSSetExpectedHostFailed = 413;
        public static final int TLSSetSNIFailed = 412;
        public static final int CouldNotResolveAddress = 214;
        public static final int WebSocketHandshakeInvalidStatusCode = 604;
        public static final int SocketSendFailed = 204;
        public static final int WebSocketFrameReservedBitsSet = 625;
        public static final int EventLoopFailedToCreateTimer = 500;
        public static final int WebSocketFrameControlFrameTooLarge = 623;
        public static final int WebSocketHandshakeInvalidUpgradeResponse = 600;
        public static final int WebSocketConnectionPongTimeout = 663;
        public static final int WebSocketFrameInvalidOpcode = 620;
        public static final int SocketConnectFailed = 203;
        public static final int WebSocketFrameInvalidMask = 622;
        public static final int WebSocketProtocolConnectionNotEstablished = 642;
        public static final int SocketGetRttFailedNotSupportedOnThisSystem = 212;
        public static final int SocketCreationFailed = 201;
        public static final int WebSocketFrameInvalidLength = 621;
        public static final int SocketRemoteError = 208;
        public static final int SocketRecvFailedEOF = 206;
        public static final int SocketRecvFailed = 205;
        public static final int WebSocketHandshakeTimeout = 603;
        public static final int SocketConfigurationFailed = 202;
        public static final int WebSocketFrameIncompleteData = 626;
        public static final int SocketRemoteHangup = 207;
        public static final int WebSocketProtocolMessageTooLarge = 641;
        public static final int WebSocketConnectionCloseTimeout = 662;
        public static final int WebSocketFrameInvalidUTF8 = 624;
        public static final int WebSocketHandshakeProtocolNegotiationFailed = 602;
        public static final int GetEstimatedCongestionLevelFailed = 301;
        public static final int WebSocketConnectionTimeout = 660;
        public static final int WebSocketHandshakeInvalidHeaders = 605;
        public static final int SocketSendLowWaterFailed = 213;
        public static final int WebSocketFrameControlFrameFragmented = 627;
        public static final int WebSocketConnectionLost = 661;
        public static final int WebSocketHandshakeInvalidAcceptKey = 601;
    }

    /**
     * Broadcast Platform Error Codes (10000 - 10999)
     */
    public static final class Platform {

        /**
         * Follows the same namespace-only pattern as the other groups.
         */
        private Platform() {
        }

        /**
         * Platform codes are listed in ascending order and grouped by hundreds: 10000 to 10012,
         * then 10100, 10200, 10300, 10400, 10500, 10600 and 10700. Every constant in this group
         * has a matching factory in BroadcastErrors, which builds the exception with source
         * "Platform".
         */
        public static final int DeviceDescriptorNotValid = 10000;
        public static final int SessionNotReady = 10001;
        public static final int FailedToAttachDevice = 10002;
        public static final int DeviceNotInValidState = 10003;
        public static final int DeviceTypesMustMatch = 10004;
        public static final int DeviceNotAttached = 10005;
        public static final int FailedToCreateImageInputSource = 10006;
        public static final int FailedToGetPreviewView = 10007;
        public static final int NotificationRequired = 10008;
        public static final int ServiceClassMustExtendSystemCaptureService = 10009;
        public static final int FailedToCreateScreenCaptureSource = 10010;
        public static final int FailedToCreateAudioCaptureSource = 10011;
        public static final int WrongThread = 10012;
        public static final int UnableToCreateMixedImageDevice = 10100;
        public static final int UnableToCreateMixedAudioDevice = 10101;
        public static final int DeviceNotReady = 10200;
        public static final int SurfaceSourceFailedToGetPreviewView = 10300;
        public static final int CannotConfigureNonUserAudio = 10400;
        public static final int InvalidAudioDeviceConfiguration = 10401;
        public static final int AppendBufferNotSupported = 10500;
        public static final int H265NotSupported = 10600;
        /**
         * The Stage-after-destroyed codes are 10700 to 10702. BroadcastErrors also produces 10703
         * and 10704 in this band as literal values for the forceNode and forceReassignment cases.
         */
        public static final int StageJoinAfterDestroyed = 10700;
        public static final int StageExchangeTokenAfterDestroyed = 10701;
        public static final int StageLeaveAfterDestroyed = 10702;
        /**
         * These two follow the literal values 10703 and 10704 used by BroadcastErrors.
         */
        public static final int StrategyArbiterMultipleStreams = 10705;
        public static final int StageWrongThread = 10706;
    }

    /**
     * Marks values that are error codes from the classes above.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Code {
    }
}
