/*
 * Stand-in for android.net.sip.SipException: the platform SIP stack is gone from SDK 35 (the
 * android-all jar this app builds against has no android.net.sip).
 */
package android.net.sip;

public class SipException extends Exception {

    public SipException() {
    }

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
