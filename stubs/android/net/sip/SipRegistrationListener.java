/*
 * Stand-in for android.net.sip.SipRegistrationListener: the platform SIP stack is gone from SDK 35.
 * The stand-in SipManager keeps these listeners in its public registrationListeners map; the far end
 * (a test) calls onRegistrationDone or onRegistrationFailed on them.
 */
package android.net.sip;

public interface SipRegistrationListener {
    void onRegistering(String localProfileUri);

    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}
