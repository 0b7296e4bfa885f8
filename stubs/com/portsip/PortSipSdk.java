/*
 * Stand-in for the PortSIP VoIP SDK (com.portsip.PortSipSdk), which can't be had here. There is no
 * network: each method answers with a return code (0 = ok, else one of the negative codes that
 * PortSip.getErrorDesc names), and call()/acceptRefer() answer with a new positive session id from a
 * counter. The listener given to setOnPortSIPEvent is kept in `listener`; the stand-in never calls
 * it. Whoever plays the far end (a test) calls the listener's callbacks itself, for example
 * onRegisterSuccess/onRegisterFailure after registerServer, or onInviteIncoming for an incoming call.
 */
package com.portsip;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PortSipSdk {
    public static final int ECoreAlreadyInitialized = -60000;
    public static final int ECoreNotInitialized = -60001;
    public static final int ECoreSIPServerEmpty = -60022;
    public static final int ECoreCalleeEmpty = -60026;
    public static final int ECoreAudioVideoCodecEmpty = -60028;
    public static final int ECoreCallAlreadyHold = -60044;
    public static final int ECoreCallNotHold = -60050;
    public static final int ECoreCodecWasExist = -60075;
    public static final int INVALID_SESSION_ID = -1;

    public OnPortSIPEvent listener;
    public boolean initialized = false;
    /** True from registerServer until unRegisterServer; the result itself comes from the far end. */
    public boolean registered = false;
    public int transport;
    public String userName;
    public String password;
    public String sipServer;
    public int sipServerPort;
    public final List<Integer> audioCodecs = new ArrayList<Integer>();
    public final Set<Long> heldSessions = new HashSet<Long>();
    private long lastSessionId = 0;

    public void setOnPortSIPEvent(OnPortSIPEvent listener) {
        this.listener = listener;
    }

    /** A new call manager starts from nothing: not initialized, no user, no codecs. */
    public void CreateCallManager(Context context) {
        clear();
    }

    public void DeleteCallManager() {
        clear();
    }

    private void clear() {
        initialized = false;
        registered = false;
        userName = null;
        password = null;
        sipServer = null;
        sipServerPort = 0;
        audioCodecs.clear();
        heldSessions.clear();
    }

    public int initialize(int transport, String localIP, int localSIPPort, int logLevel, String logFilePath,
                          int maxCallLines, String sipAgent, int audioDeviceLayer, int videoDeviceLayer,
                          String tlsCertificatesRootPath, String tlsCipherList, boolean verifyTLSCertification,
                          String dnsServers) {
        if (initialized)
            return ECoreAlreadyInitialized;
        initialized = true;
        this.transport = transport;
        return 0;
    }

    public int setUser(String userName, String displayName, String authName, String password, String userDomain,
                       String sipServer, int sipServerPort, String stunServer, int stunServerPort,
                       String outboundServer, int outboundServerPort) {
        if (!initialized)
            return ECoreNotInitialized;
        this.userName = userName;
        this.password = password;
        this.sipServer = sipServer;
        this.sipServerPort = sipServerPort;
        return 0;
    }

    public int registerServer(int expires, int retryTimes) {
        if (!initialized)
            return ECoreNotInitialized;
        if (sipServer == null || sipServer.length() == 0)
            return ECoreSIPServerEmpty;
        registered = true;
        return 0;
    }

    public int unRegisterServer() {
        registered = false;
        return 0;
    }

    public int addAudioCodec(int codec) {
        if (audioCodecs.contains(codec))
            return ECoreCodecWasExist;
        audioCodecs.add(codec);
        return 0;
    }

    public boolean isAudioCodecEmpty() {
        return audioCodecs.isEmpty();
    }

    /** Returns the new session id, or a negative code. */
    public long call(String callee, boolean sendSdp, boolean videoCall) {
        if (!initialized)
            return ECoreNotInitialized;
        if (callee == null || callee.length() == 0)
            return ECoreCalleeEmpty;
        if (audioCodecs.isEmpty())
            return ECoreAudioVideoCodecEmpty;
        return ++lastSessionId;
    }

    public int answerCall(long sessionId, boolean videoCall) {
        if (sessionId <= 0)
            return INVALID_SESSION_ID;
        return 0;
    }

    public int rejectCall(long sessionId, int code) {
        if (sessionId <= 0)
            return INVALID_SESSION_ID;
        return 0;
    }

    public int hangUp(long sessionId) {
        if (sessionId <= 0)
            return INVALID_SESSION_ID;
        heldSessions.remove(sessionId);
        return 0;
    }

    public int sendVideo(long sessionId, boolean sendState) {
        if (sessionId <= 0)
            return INVALID_SESSION_ID;
        return 0;
    }

    public int hold(long sessionId) {
        if (sessionId <= 0)
            return INVALID_SESSION_ID;
        if (!heldSessions.add(sessionId))
            return ECoreCallAlreadyHold;
        return 0;
    }

    public int unHold(long sessionId) {
        if (sessionId <= 0)
            return INVALID_SESSION_ID;
        if (!heldSessions.remove(sessionId))
            return ECoreCallNotHold;
        return 0;
    }

    /** Returns the session id of the new call the REFER asks for, or a negative code. */
    public long acceptRefer(long referId, String referSignaling) {
        if (referId <= 0)
            return INVALID_SESSION_ID;
        return ++lastSessionId;
    }

    public int rejectRefer(long referId) {
        if (referId <= 0)
            return INVALID_SESSION_ID;
        return 0;
    }
}
