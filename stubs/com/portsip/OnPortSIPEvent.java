/*
 * Stand-in for the PortSIP VoIP SDK's event interface, which can't be had here. It holds exactly the
 * callbacks CabDispatch overrides, with the same signatures. Nothing in the stand-in SDK calls them:
 * whoever plays the far end (a test) calls them on the listener.
 */
package com.portsip;

public interface OnPortSIPEvent {
    void onRegisterSuccess(String caller, int statusCode, String sipMessage);
    void onRegisterFailure(String caller, int statusCode, String sipMessage);
    void onInviteIncoming(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteTrying(long sessionId);
    void onInviteSessionProgress(long sessionId, String audioCodecs, String videoCodecs, boolean existsEarlyMedia, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteRinging(long sessionId, String statusText, int statusCode, String sipMessage);
    void onInviteAnswered(long sessionId, String callerDisplayName, String caller, String calleeDisplayName, String callee, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteFailure(long sessionId, String reason, int code, String sipMessage);
    void onInviteUpdated(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo, String sipMessage);
    void onInviteConnected(long sessionId);
    void onInviteClosed(long sessionId);
    void onDialogStateUpdated(String BLFMonitoredUri, String BLFDialogState, String BLFDialogId, String BLFDialogDirection);
    void onReceivedRefer(long sessionId, long referId, String to, String from, String referSipMessage);
    void onReferAccepted(long sessionId);
    void onReferRejected(long sessionId, String reason, int code);
    void onTransferTrying(long sessionId);
    void onTransferRinging(long sessionId);
    void onACTVTransferSuccess(long sessionId);
    void onACTVTransferFailure(long sessionId, String reason, int code);
    void onReceivedSignaling(long sessionId, String signaling);
    void onSendingSignaling(long sessionId, String signaling);
    void onWaitingVoiceMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onWaitingFaxMessage(String messageAccount, int urgentNewMessageCount, int urgentOldMessageCount, int newMessageCount, int oldMessageCount);
    void onPresenceRecvSubscribe(long subscribeId, String fromDisplayName, String from, String subject);
    void onPresenceOnline(String fromDisplayName, String from, String stateText);
    void onPresenceOffline(String fromDisplayName, String from);
    void onRecvOutOfDialogMessage(String fromDisplayName, String from, String toDisplayName, String to, String mimeType, String subMimeType, byte[] messageData, int messageDataLength, String sipMessage);
    void onSendOutOfDialogMessageFailure(long messageId, String fromDisplayName, String from, String toDisplayName, String to, String reason, int code);
    void onSendOutOfDialogMessageSuccess(long messageId, String fromDisplayName, String from, String toDisplayName, String to);
    void onSubscriptionFailure(long subscribeId, int statusCode);
    void onSubscriptionTerminated(long subscribeId);
    void onRecvNotifyOfSubscription(long subscribeId, String notifyMessage, byte[] messageData, int messageDataLength);
    void onRecvOptions(String optionsMessage);
    void onRecvInfo(String infoMessage);
    void onRecvMessage(long sessionId, String mimeType, String subMimeType, byte[] messageData, int messageDataLength);
    void onSendMessageSuccess(long sessionId, long messageId);
    void onSendMessageFailure(long sessionId, long messageId, String reason, int code);
    void onReceivedRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize);
    void onSendingRTPPacket(long sessionId, boolean isAudio, byte[] RTPPacket, int packetSize);
    void onRemoteHold(long sessionId);
    void onRemoteUnHold(long sessionId, String audioCodecs, String videoCodecs, boolean existsAudio, boolean existsVideo);
    void onInviteBeginingForward(String forwardTo);
    void onRecvDtmfTone(long sessionId, int tone);
    void onPlayAudioFileFinished(long sessionId, String fileName);
    void onPlayVideoFileFinished(long sessionId);
    void onAudioRawCallback(long sessionId, int audioCallbackMode, byte[] data, int dataLength, int samplingFreqHz);
    void onVideoRawCallback(long sessionId, int videoCallbackMode, int width, int height, byte[] data, int dataLength);
}
