package org.jivesoftware.smack.c;

/**
 * Stand-in (app packet type missing from smack 3.2.1) for an IQ with a name and name/value fields (client_info, gcm, ...).
 */
public class InfoIq extends org.jivesoftware.smack.packet.IQ {
    protected PacketFields f = new PacketFields("info");

    void setFields(PacketFields fields) {
        f = fields;
        f.setKind("info");
    }

    public PacketFields getFields() {
        return f;
    }

    /** The IQ's name (client_info, reeng:iq:gcm, contactInfo, ...). */
    public void setName(String name) {
        f.setSubType(name);
    }

    /** Adds a name/value field. */
    public void setField(String name, String value) {
        f.set(name, value);
    }

    @Override
    public String getChildElementXML() {
        return f.toXML();
    }
}
