package ralleren.ncs.sip;

/**
 * The state of one SIP call slot. A session id of -1 means the slot holds no call. The description
 * holds the text of the last event on the slot and survives reset, so it still tells why a call ended.
 */
public class Session {
    private long sessionId = -1;
    private boolean sessionState = false;
    private boolean recvCallState = false;
    private boolean holdState = false;
    private boolean videoState = false;
    private boolean earlyMedia = false;
    private boolean referCall = false;
    private long originCallSessionId = -1;
    private String descriptionString = "";

    public long getSessionId() {
        return sessionId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public boolean getSessionState() {
        return sessionState;
    }

    public void setSessionState(boolean state) {
        sessionState = state;
    }

    public boolean getRecvCallState() {
        return recvCallState;
    }

    public void setRecvCallState(boolean state) {
        recvCallState = state;
    }

    public boolean getHoldState() {
        return holdState;
    }

    public void setHoldState(boolean state) {
        holdState = state;
    }

    public boolean getVideoState() {
        return videoState;
    }

    public void setVideoState(boolean state) {
        videoState = state;
    }

    public boolean hasEarlyMedia() {
        return earlyMedia;
    }

    public void setEarlyMedia(boolean earlyMedia) {
        this.earlyMedia = earlyMedia;
    }

    public boolean isReferCall() {
        return referCall;
    }

    public long getOriginCallSessionId() {
        return originCallSessionId;
    }

    /**
     * A refer call is the new call started by accepting a REFER; originCallSessionId is the call that
     * was held for it.
     */
    public void setReferCall(boolean referCall, long originCallSessionId) {
        this.referCall = referCall;
        this.originCallSessionId = originCallSessionId;
    }

    public String getDescriptionString() {
        return descriptionString;
    }

    public void setDescriptionString(String descriptionString) {
        this.descriptionString = descriptionString;
    }

    /**
     * Frees the slot: no session id and every state off.
     */
    public void reset() {
        sessionId = -1;
        sessionState = false;
        recvCallState = false;
        holdState = false;
        videoState = false;
        earlyMedia = false;
        referCall = false;
        originCallSessionId = -1;
    }
}
