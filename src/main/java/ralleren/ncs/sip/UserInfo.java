package ralleren.ncs.sip;

/**
 * The SIP account the driver registers with: extension, password, server, port and transport.
 */
public class UserInfo {
    public static final int TRANSPORT_UDP = 0;

    private String userName = "";
    private String userPwd = "";
    private String sipServer = "";
    private int sipPort = 0;
    private int transType = TRANSPORT_UDP;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getSipServer() {
        return sipServer;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public int getTransType() {
        return transType;
    }

    /**
     * True when user name, password and server are non-empty and the port is above 0.
     */
    public boolean isAvailable() {
        return userName != null && userName.length() > 0
                && userPwd != null && userPwd.length() > 0
                && sipServer != null && sipServer.length() > 0
                && sipPort > 0;
    }
}
