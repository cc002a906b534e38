package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.util.StringUtils;

import java.io.IOException;

/**
 * Stand-in for the chat server fork's SASL mechanism (missing from smack 3.2.1), which signs in
 * with a phone number and either the code sent by SMS ("code" mode) or the token issued at the
 * previous sign-in ("token" mode). Initial response, base64 of UTF-8:
 * {@code mode NUL username NUL secret}. The server answers {@code <success>} whose text carries
 * the account data read by {@link TokenSuccess}, or {@code <failure>}.
 */
public class TokenSASLMechanism extends SASLMechanism {
    public static final String NAME = "X-TOKEN";

    private static final ThreadLocal<String> MODE = new ThreadLocal<String>();

    public TokenSASLMechanism(SASLAuthentication saslAuthentication) {
        super(saslAuthentication);
    }

    /** Sets the mode ("code" or "token") for the logins made on this thread. */
    public static void setMode(String mode) {
        MODE.set(mode);
    }

    @Override
    protected String getName() {
        return NAME;
    }

    @Override
    public void authenticate(String username, String host, String password) throws IOException, XMPPException {
        this.authenticationId = username;
        this.password = password;
        this.hostname = host;
        authenticate();
    }

    @Override
    protected void authenticate() throws IOException, XMPPException {
        String mode = MODE.get() != null ? MODE.get() : "token";
        String text = mode + '\0' + authenticationId + '\0' + (password != null ? password : "");
        String encoded = StringUtils.encodeBase64(text.getBytes("UTF-8"), false);
        getSASLAuthentication().send(new AuthMechanism(getName(), encoded));
    }

    @Override
    public void challengeReceived(String challenge) throws IOException {
        // No challenge step in this mechanism: answer with an empty response.
        getSASLAuthentication().send(new Response());
    }
}
