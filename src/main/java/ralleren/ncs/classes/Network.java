/*
 * Registers a connectivity receiver as soon as the object is built and reports each change to one
 * listener as a pair of flags. The receiver ignores the intent and asks ConnectivityManager for
 * the active network, so at most one flag is true. getLocalIP is independent of the receiver and
 * scans the device's interfaces for an IPv4 address.
 */
package ralleren.ncs.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Reports connectivity changes: on each CONNECTIVITY_ACTION broadcast the listener gets whether
 * the active network is Wi-Fi or mobile and connected.
 */
public class Network {

    public interface NetWorkChangeListener {
        void handleNetworkChangeEvent(boolean wifiConnected, boolean mobileConnected);
    }

    private final Context context;
    private final NetWorkChangeListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network info is null, so both flags are false.
            boolean connected = info != null && info.isConnected();
            // A connected network of another type, such as Ethernet, also yields false for both.
            boolean wifi = connected && info.getType() == ConnectivityManager.TYPE_WIFI;
            boolean mobile = connected && info.getType() == ConnectivityManager.TYPE_MOBILE;
            listener.handleNetworkChangeEvent(wifi, mobile);
        }
    };

    public Network(Context context, NetWorkChangeListener listener) {
        this.context = context;
        this.listener = listener;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * First non-loopback IPv4 address. gprs true skips the wlan interfaces; false takes a wlan
     * address first and another interface's only when no wlan has one. "" when none is found.
     */
    public String getLocalIP(boolean gprs) {
        // When gprs is false, this holds the first non-wlan address as a fallback in case no wlan
        // interface has one.
        String other = "";
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                boolean wlan = nif.getName().startsWith("wlan");
                if (gprs && wlan)
                    continue;
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress() || !(address instanceof Inet4Address))
                        continue;
                    if (gprs || wlan)
                        return address.getHostAddress();
                    if (other.isEmpty())
                        other = address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            // On failure, whatever fallback was found before the exception is returned.
            e.printStackTrace();
        }
        return other;
    }
}
