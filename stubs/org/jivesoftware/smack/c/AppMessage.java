package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Stand-in base (missing from smack 3.2.1) for the chat server's own message stanzas: a smack
 * Message whose fields travel in a {@link PacketFields} child element. The stanza's type
 * attribute is the app's chat type name (chat, groupchat, roomchat, offical, event, normal),
 * which the server routes by together with to and id.
 */
public abstract class AppMessage extends Message {
    protected PacketFields f;

    protected AppMessage(String kind) {
        f = new PacketFields(kind);
        setPacketID(Packet.nextID());
    }

    /** Takes id, addresses, error and fields of a stanza parsed by smack. */
    void copyFrom(Packet raw, PacketFields fields) {
        setPacketID(raw.getPacketID());
        setTo(raw.getTo());
        setFrom(raw.getFrom());
        setError(raw.getError());
        if (raw instanceof Message && ((Message) raw).getBody() != null) {
            setBody(((Message) raw).getBody());
        }
        if (fields != null) {
            String kind = f.getKind();
            f = fields;
            f.setKind(kind);
        }
    }

    public PacketFields getFields() {
        return f;
    }

    /** The app's chat type name carried by this stanza, or "normal". */
    protected String typeName() {
        return f.getType() != null ? f.getType() : "normal";
    }

    /**
     * Unlike smack's Message.toXML, which leaves out the type attribute when it is normal and also
     * writes subject, thread and xml:lang, this always writes the app's type name taken from the
     * fields, and never writes subject, thread or language.
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<message");
        if (getPacketID() != null) {
            buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append('"');
        }
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append('"');
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append('"');
        }
        buf.append(" type=\"").append(StringUtils.escapeForXML(typeName())).append("\">");
        if (getBody() != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(getBody())).append("</body>");
        }
        buf.append(f.toXML());
        XMPPError error = getError();
        if (error != null) {
            buf.append(error.toXML());
        }
        for (PacketExtension ext : getExtensions()) {
            if (ext != f && !(ext instanceof PacketFields)) {
                buf.append(ext.toXML());
            }
        }
        buf.append("</message>");
        return buf.toString();
    }
}
