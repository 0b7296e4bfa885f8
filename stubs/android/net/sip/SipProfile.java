/*
 * Stand-in for android.net.sip.SipProfile: the platform SIP stack is gone from SDK 35. A profile is
 * a user at a domain, with password, port, protocol and display name; its URI is "sip:user@domain".
 */
package android.net.sip;

import java.text.ParseException;

public class SipProfile {
    private String userName;
    private String domain;
    private String password;
    private int port = 5060;
    private String protocol = "UDP";
    private String displayName;

    private SipProfile() {
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static class Builder {
        private final SipProfile profile = new SipProfile();

        public Builder(String userName, String serverDomain) {
            profile.userName = userName;
            profile.domain = serverDomain;
        }

        public Builder setPassword(String password) {
            profile.password = password;
            return this;
        }

        public Builder setPort(int port) {
            profile.port = port;
            return this;
        }

        public Builder setProtocol(String protocol) {
            profile.protocol = protocol;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            profile.displayName = displayName;
            return this;
        }

        /** Throws when no URI can be made: the user or the domain is missing. */
        public SipProfile build() throws ParseException {
            if (profile.userName == null || profile.userName.length() == 0)
                throw new ParseException("SIP profile has no user name", 0);
            if (profile.domain == null || profile.domain.length() == 0)
                throw new ParseException("SIP profile has no domain", 0);
            return profile;
        }
    }
}
