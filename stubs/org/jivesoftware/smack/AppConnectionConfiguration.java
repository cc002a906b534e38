package org.jivesoftware.smack;

/**
 * Stand-in for the chat server fork's ConnectionConfiguration additions (missing from smack
 * 3.2.1): the login name, token and resource kept in the configuration, so that
 * {@link AppXMPPConnection#connectAndLogin()} can sign in by token right after connecting.
 */
public class AppConnectionConfiguration extends ConnectionConfiguration {
    private String loginUsername;
    private String token;
    private String loginResource;

    public AppConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }

    public void setUsername(String username) {
        this.loginUsername = username;
    }

    public String getLoginUsername() {
        return loginUsername;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setResource(String resource) {
        this.loginResource = resource;
    }

    public String getLoginResource() {
        return loginResource;
    }
}
