/*
 * Round-trips a JSON string with accented characters through XxteaCipher's base64 envelope. The
 * sealed text must differ from the input, the same key must give it back exactly, and another key
 * must not, so the accents also check that text survives the trip to bytes and back.
 */
package com.jalrolix.mocha.helper.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The envelope the HTTP APIs wrap their data in: base64 of XXTEA keyed by the user's token. */
@RunWith(RobolectricTestRunner.class)
public class XxteaCipherTest {

    @Test
    public void base64EnvelopeRoundTripsWithTheSameKeyOnly() {
        String json = "{\"code\":200,\"name\":\"Nguyễn Văn A\"}";
        String sealed = XxteaCipher.encryptToBase64(json, "token-1234");
        assertNotEquals(json, sealed);
        assertEquals(json, XxteaCipher.decryptFromBase64(sealed, "token-1234"));
        assertNotEquals(json, XxteaCipher.decryptFromBase64(sealed, "token-9999"));
    }
}
