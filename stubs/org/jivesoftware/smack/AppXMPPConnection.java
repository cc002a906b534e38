package org.jivesoftware.smack;

import android.content.Context;
import android.text.TextUtils;

import org.jivesoftware.smack.c.PacketConverter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.TokenSASLMechanism;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the chat server fork's XMPPConnection (missing from smack 3.2.1), on top of the
 * real one: sign-in with a mode ("code" or "token", {@link TokenSASLMechanism}) returning the
 * server's last IQ result of the sign-in, connect-and-sign-in from the configuration's username
 * and token, SASL failures turned into XMPPError codes (401 not authorized, 409 account
 * disabled), and packet listeners that receive the app's own packet types
 * ({@link PacketConverter}) instead of smack's plain Message/Presence.
 */
public class AppXMPPConnection extends XMPPConnection {
    static {
        SASLAuthentication.registerSASLMechanism(TokenSASLMechanism.NAME, TokenSASLMechanism.class);
        SASLAuthentication.supportSASLMechanism(TokenSASLMechanism.NAME, 0);
        PacketConverter.registerProviders();
    }

    private final Context context;
    private final Map<PacketListener, PacketListener> wrappers = new HashMap<PacketListener, PacketListener>();

    public AppXMPPConnection(AppConnectionConfiguration config, Context context) {
        super(config);
        this.context = context;
    }

    /**
     * Connects, then signs in by token when the configuration holds a username and a token.
     */
    public void connectAndLogin() throws XMPPException {
        if (!isConnected()) {
            connect();
        }
        AppConnectionConfiguration conf = (AppConnectionConfiguration) getConfiguration();
        if (!isAuthenticated() && !TextUtils.isEmpty(conf.getLoginUsername()) && !TextUtils.isEmpty(conf.getToken())) {
            login(conf.getLoginUsername(), conf.getToken(), conf.getLoginResource(), "token");
        }
    }

    /**
     * Signs in with the given mode; returns the last IQ result the server sent during the
     * sign-in (the resource binding or session reply).
     */
    public synchronized IQ login(String username, String secret, String resource, String mode) throws XMPPException {
        final String[] failure = new String[1];
        PacketListener failureListener = new PacketListener() {
            public void processPacket(Packet packet) {
                failure[0] = ((SASLMechanism.Failure) packet).getCondition();
            }
        };
        super.addPacketListener(failureListener, new PacketTypeFilter(SASLMechanism.Failure.class));
        PacketCollector replies = super.createPacketCollector(new PacketTypeFilter(IQ.class));
        TokenSASLMechanism.setMode(mode);
        try {
            super.login(username, secret, resource);
        } catch (XMPPException e) {
            String condition = failure[0];
            if (condition == null && e.getMessage() != null && e.getMessage().contains("failed: ")) {
                condition = e.getMessage().substring(e.getMessage().lastIndexOf("failed: ") + 8).trim();
            }
            if (e.getXMPPError() == null && condition != null) {
                XMPPError error = condition.equals("account-disabled")
                        ? new XMPPError(XMPPError.Condition.conflict, condition)
                        : new XMPPError(XMPPError.Condition.not_authorized, condition);
                throw new XMPPException(e.getMessage(), error);
            }
            throw e;
        } finally {
            TokenSASLMechanism.setMode(null);
            super.removePacketListener(failureListener);
            replies.cancel();
        }
        IQ last = null;
        Packet packet;
        while ((packet = replies.pollResult()) != null) {
            if (((IQ) packet).getType() == IQ.Type.RESULT) {
                last = (IQ) packet;
            }
        }
        return last;
    }

    @Override
    public void addPacketListener(final PacketListener packetListener, final PacketFilter packetFilter) {
        if (packetListener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        PacketListener wrapper = new PacketListener() {
            public void processPacket(Packet packet) {
                packetListener.processPacket(PacketConverter.convert(packet));
            }
        };
        PacketFilter filter = packetFilter == null ? null : new PacketFilter() {
            public boolean accept(Packet packet) {
                return packetFilter.accept(PacketConverter.convert(packet));
            }
        };
        synchronized (wrappers) {
            PacketListener old = wrappers.put(packetListener, wrapper);
            if (old != null) {
                super.removePacketListener(old);
            }
        }
        super.addPacketListener(wrapper, filter);
    }

    @Override
    public void removePacketListener(PacketListener packetListener) {
        PacketListener wrapper;
        synchronized (wrappers) {
            wrapper = wrappers.remove(packetListener);
        }
        super.removePacketListener(wrapper != null ? wrapper : packetListener);
    }

    public Context getContext() {
        return context;
    }
}
