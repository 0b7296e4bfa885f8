/*
 * Stand-in for android.net.sip.SipAudioCall: the platform SIP stack is gone from SDK 35. No network
 * and no audio device: the call keeps its state (in call, muted, speaker) and reports to its
 * listener. answerCall puts the call in call and reports onCallEstablished; endCall ends it and
 * reports onCallEnded. The far end (a test) plays an outgoing call being answered or hung up by
 * calling answerCall or endCall on it, and anything else (busy, error, ringing back) by calling the
 * public `listener` itself.
 */
package android.net.sip;

import android.content.Context;

public class SipAudioCall {
    public Listener listener;
    public boolean speakerMode = false;
    private final SipProfile peerProfile;
    private boolean inCall = false;
    private boolean muted = false;

    public SipAudioCall(Context context, SipProfile peerProfile) {
        this.peerProfile = peerProfile;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public SipProfile getPeerProfile() {
        return peerProfile;
    }

    public void answerCall(int timeout) throws SipException {
        inCall = true;
        if (listener != null)
            listener.onCallEstablished(this);
    }

    public void endCall() throws SipException {
        inCall = false;
        if (listener != null)
            listener.onCallEnded(this);
    }

    /** There is no audio device here, so there is nothing to start. */
    public void startAudio() {
    }

    public boolean isInCall() {
        return inCall;
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    public void setSpeakerMode(boolean speakerMode) {
        this.speakerMode = speakerMode;
    }

    public static class Listener {
        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }
    }
}
