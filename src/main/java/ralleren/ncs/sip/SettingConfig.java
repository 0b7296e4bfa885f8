package ralleren.ncs.sip;

import android.content.Context;
import android.content.SharedPreferences;

import com.portsip.PortSipSdk;

/**
 * Keeps the SIP account in the "SipPrefsFile" preferences and sets the SDK's audio codecs.
 */
public class SettingConfig {
    public static final String PREFS_NAME = "SipPrefsFile";
    // RTP payload types of G.711 u-law and A-law.
    public static final int AUDIOCODEC_PCMU = 0;
    public static final int AUDIOCODEC_PCMA = 8;

    public static void setUserInfo(Context context, UserInfo userInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("userName", userInfo.getUserName());
        editor.putString("userPwd", userInfo.getUserPassword());
        editor.putString("sipServer", userInfo.getSipServer());
        editor.putInt("sipPort", userInfo.getSipPort());
        editor.putInt("transType", userInfo.getTransType());
        editor.apply();
    }

    public static void setAVArguments(Context context, PortSipSdk sdk) {
        sdk.addAudioCodec(AUDIOCODEC_PCMU);
        sdk.addAudioCodec(AUDIOCODEC_PCMA);
    }
}
