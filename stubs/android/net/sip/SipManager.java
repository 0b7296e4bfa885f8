/*
 * Stand-in for android.net.sip.SipManager: the platform SIP stack is gone from SDK 35. No network.
 * open() keeps the profile, its incoming-call PendingIntent (in incomingCallIntents) and its
 * registration listener (in registrationListeners), both keyed by the profile's URI string; the far
 * end (a test) reports the registration result by calling onRegistrationDone/onRegistrationFailed on
 * that listener. makeAudioCall returns a new call from an opened profile and reports onCalling.
 *
 * An incoming call arrives as a broadcast: the far end sends the PendingIntent kept for the profile
 * (or the same action itself) with these extras, which takeAudioCall reads:
 *   "caller"       the caller's URI, "sip:user@domain" (required; without it takeAudioCall throws)
 *   "display_name" the caller's display name
 * The incoming call's peer profile (what getPeerProfile returns) is built from them, so its display
 * name is the caller's; an outgoing call's is built from the URI it calls.
 */
package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class SipManager {
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_DISPLAY_NAME = "display_name";

    public final Map<String, PendingIntent> incomingCallIntents = new HashMap<String, PendingIntent>();
    public final Map<String, SipRegistrationListener> registrationListeners = new HashMap<String, SipRegistrationListener>();
    private final Map<String, SipProfile> profiles = new HashMap<String, SipProfile>();
    private final Context context;

    private SipManager(Context context) {
        this.context = context;
    }

    public static SipManager newInstance(Context context) {
        return new SipManager(context);
    }

    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent,
                     SipRegistrationListener listener) throws SipException {
        String uri = localProfile.getUriString();
        profiles.put(uri, localProfile);
        incomingCallIntents.put(uri, incomingCallPendingIntent);
        if (listener != null)
            registrationListeners.put(uri, listener);
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener)
            throws SipException {
        registrationListeners.put(localProfileUri, listener);
    }

    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri,
                                      SipAudioCall.Listener listener, int timeout) throws SipException {
        SipProfile localProfile = profiles.get(localProfileUri);
        if (localProfile == null)
            throw new SipException("Profile is not opened: " + localProfileUri);
        SipAudioCall call = new SipAudioCall(context, profileOf(peerProfileUri, null));
        call.setListener(listener);
        if (listener != null)
            listener.onCalling(call);
        return call;
    }

    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener)
            throws SipException {
        String caller = incomingCallIntent.getStringExtra(EXTRA_CALLER);
        if (caller == null)
            throw new SipException("Not an incoming call intent: no " + EXTRA_CALLER);
        SipAudioCall call = new SipAudioCall(context,
                profileOf(caller, incomingCallIntent.getStringExtra(EXTRA_DISPLAY_NAME)));
        call.setListener(listener);
        return call;
    }

    private static SipProfile profileOf(String uri, String displayName) throws SipException {
        String address = uri.startsWith("sip:") ? uri.substring(4) : uri;
        int at = address.indexOf('@');
        try {
            return new SipProfile.Builder(at < 0 ? address : address.substring(0, at),
                    at < 0 ? "" : address.substring(at + 1)).setDisplayName(displayName).build();
        } catch (ParseException e) {
            throw new SipException("Bad SIP URI: " + uri, e);
        }
    }

    public void close(String localProfileUri) throws SipException {
        profiles.remove(localProfileUri);
        incomingCallIntents.remove(localProfileUri);
        registrationListeners.remove(localProfileUri);
    }
}
