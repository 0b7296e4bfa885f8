package ralleren.ncs.sip;

/**
 * Told when a call connects (true) or disconnects (false). The call screen implements it.
 */
public interface SipCallbacks {
    void onInviteConnected(boolean connected);
}
