package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.IQ;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for the ping IQ: XEP-0199
 * {@code <ping xmlns="urn:xmpp:ping"/>}, which the server answers with an empty result.
 */
public class PingIq extends IQ {

    public PingIq(IQ.Type type) {
        setType(type);
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
