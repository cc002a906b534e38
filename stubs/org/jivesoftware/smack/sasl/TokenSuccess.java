package org.jivesoftware.smack.sasl;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONObject;

/**
 * Stand-in for the chat server fork's SASL success packet (missing from smack 3.2.1): smack hands
 * {@code <success>} to packet listeners as {@link SASLMechanism.Success}, whose text only its
 * toXML shows; {@link org.jivesoftware.smack.AppXMPPConnection} turns it into this class, which
 * reads the account data the server sends with the success: base64 of a UTF-8 JSON object with
 * token, domain_file, domain_msg, domain_on_media, public_key, domain_service, domain_media2,
 * domain_image (strings) and vip_info, cbnv, enable_call, enable_ssl (ints, -1 when absent).
 */
public class TokenSuccess extends SASLMechanism.Success {
    private final String data;
    private JSONObject json = new JSONObject();

    public TokenSuccess(String data) {
        super(data);
        this.data = data;
        if (data != null && data.trim().length() > 0 && !data.trim().equals("=")) {
            try {
                byte[] bytes = StringUtils.decodeBase64(data.trim());
                if (bytes != null) {
                    json = new JSONObject(new String(bytes, "UTF-8"));
                }
            } catch (Exception e) {
                json = new JSONObject();
            }
        }
    }

    /** Builds it from the packet smack's reader made of {@code <success>}. */
    public static TokenSuccess from(SASLMechanism.Success success) {
        String xml = success.toXML();
        int start = xml.indexOf('>') + 1;
        int end = xml.lastIndexOf("</success>");
        return new TokenSuccess(end > start ? xml.substring(start, end) : "");
    }

    public String getData() {
        return data;
    }

    private String text(String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }

    private int number(String key) {
        return json.optInt(key, -1);
    }

    public String getToken() {
        return text("token");
    }

    public String getFileDomain() {
        return text("domain_file");
    }

    public String getMessageDomain() {
        return text("domain_msg");
    }

    public String getMediaDomain() {
        return text("domain_on_media");
    }

    public String getPublicKey() {
        return text("public_key");
    }

    public String getServiceDomain() {
        return text("domain_service");
    }

    public String getMedia2Domain() {
        return text("domain_media2");
    }

    public String getImageDomain() {
        return text("domain_image");
    }

    public int getVipInfo() {
        return number("vip_info");
    }

    public int getCbnv() {
        return number("cbnv");
    }

    public int getEnableCall() {
        return number("enable_call");
    }

    public int getEnableSsl() {
        return number("enable_ssl");
    }
}
