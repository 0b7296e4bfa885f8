package ralleren.ncs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.util.Log;

import ralleren.ncs.sip.PortSip;

/**
 * Registered by PortSip.RegisterSIP for the incoming-call broadcast of the SIP manager. Takes the
 * call with PortSip's call listener and hands it to PortSip, which opens the call screen; answering
 * is left to the driver.
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SipAudioCall incomingCall = PortSip.portSipInstance.sipManager.takeAudioCall(intent,
                    PortSip.portSipInstance.listener);
            PortSip.portSipInstance.callReceived(incomingCall);
        } catch (SipException e) {
            Log.d("IncomingCallReceiver", "Failed to take the incoming call.", e);
        }
    }
}
