package org.jivesoftware.smack.c;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.sasl.TokenSuccess;
import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedList;

/**
 * Stand-in for the chat server fork's packet reader (missing from smack 3.2.1): smack 3.2.1
 * parses every {@code <message>} into a Message and every {@code <presence>} into a Presence;
 * this turns them into the app's own packet types by the {@link PacketFields} element they carry
 * (its kind), and the SASL success into {@link TokenSuccess}. IQs carrying the element are parsed
 * straight into the app's IQ types by a registered IQ provider.
 */
public final class PacketConverter {
    private static final LinkedList<Packet[]> RECENT = new LinkedList<Packet[]>();
    private static boolean registered;

    private PacketConverter() {
    }

    public static synchronized void registerProviders() {
        if (registered) {
            return;
        }
        registered = true;
        ProviderManager.getInstance().addExtensionProvider(PacketFields.ELEMENT, PacketFields.NAMESPACE,
                new PacketExtensionProvider() {
                    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                        return PacketFields.parse(parser);
                    }
                });
        ProviderManager.getInstance().addIQProvider(PacketFields.ELEMENT, PacketFields.NAMESPACE,
                new IQProvider() {
                    public IQ parseIQ(XmlPullParser parser) throws Exception {
                        PacketFields fields = PacketFields.parse(parser);
                        if ("group".equals(fields.getKind())) {
                            GroupIq group = new GroupIq();
                            group.setFields(fields);
                            return group;
                        }
                        InfoIq info = new InfoIq();
                        info.setFields(fields);
                        return info;
                    }
                });
    }

    /** The app packet for a packet smack parsed (the same object for repeated calls). */
    public static Packet convert(Packet raw) {
        if (raw == null || raw instanceof AppMessage || raw instanceof org.jivesoftware.smack.c.Presence || raw instanceof TokenSuccess
                || raw instanceof IQ) {
            return raw;
        }
        synchronized (RECENT) {
            for (Packet[] pair : RECENT) {
                if (pair[0] == raw) {
                    return pair[1];
                }
            }
        }
        Packet converted = build(raw);
        synchronized (RECENT) {
            RECENT.addFirst(new Packet[]{raw, converted});
            if (RECENT.size() > 32) {
                RECENT.removeLast();
            }
        }
        return converted;
    }

    private static Packet build(Packet raw) {
        if (raw instanceof SASLMechanism.Success) {
            return TokenSuccess.from((SASLMechanism.Success) raw);
        }
        PacketExtension ext = raw.getExtension(PacketFields.ELEMENT, PacketFields.NAMESPACE);
        PacketFields fields = ext instanceof PacketFields ? (PacketFields) ext : null;
        if (raw instanceof Presence) {
            org.jivesoftware.smack.c.Presence presence = new org.jivesoftware.smack.c.Presence(org.jivesoftware.smack.c.Presence.PresenceType.available);
            presence.copyFrom((Presence) raw, fields);
            return presence;
        }
        if (raw instanceof Message) {
            Message message = (Message) raw;
            if (fields == null) {
                // A plain chat message (no app fields): a text message with its body.
                if (message.getType() == Message.Type.error || message.getBody() == null) {
                    return raw;
                }
                fields = new PacketFields("message");
                fields.setType(message.getType().toString());
                fields.setSubType(ChatMessagePacket.SubType.text.name());
            }
            AppMessage app = create(fields.getKind());
            app.copyFrom(message, fields);
            return app;
        }
        return raw;
    }

    private static AppMessage create(String kind) {
        if ("receipt".equals(kind)) {
            return new ReceiptPacket();
        } else if ("music".equals(kind)) {
            return new MusicPacket();
        } else if ("receipt_request".equals(kind)) {
            return new ReceiptRequestPacket();
        } else if ("received".equals(kind)) {
            return new ReceivedAckPacket();
        } else if ("sms_status".equals(kind)) {
            return new SmsStatusPacket();
        } else if ("error".equals(kind)) {
            return new MessageErrorPacket();
        }
        return new ChatMessagePacket();
    }
}
