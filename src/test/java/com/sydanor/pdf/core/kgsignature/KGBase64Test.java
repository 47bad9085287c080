/*
 * Checks KGBase64, which takes its alphabet from setBase64Table. With "=" followed by the standard
 * alphabet, its output matches java.util.Base64, and UTF-16LE seal text round-trips. A second
 * table, a pad character plus a reversed URL-safe alphabet, is tried on every input length from 0
 * to 5 bytes.
 */
package com.sydanor.pdf.core.kgsignature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

public class KGBase64Test {

    /** The seal base info as SPReaderViews writes (map2String) and reads it back (verifySealAnnotation). */
    @Test
    public void sealBaseInfoRoundTripsThroughTheCallersTable() throws Exception {
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table("=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
        String info = "sealIndex=2\r\nUserName=张三\r\n";
        byte[] utf16 = info.getBytes("UTF-16LE");

        String text = base64.encode(utf16);

        // Because the pad and digit order equal the JDK's, the encoded text is identical to
        // java.util.Base64.
        assertEquals(Base64.getEncoder().encodeToString(utf16), text);
        assertEquals(info, new String(base64.decode(text.getBytes()), "UTF-16LE"));
    }

    /** Another table: its first character pads, the other 64 are the digits; every tail length round-trips. */
    @Test
    public void customTablePadsWithItsFirstCharacterAndRoundTrips() {
        String table = "*" + new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_").reverse();
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(table);
        byte[] all = { (byte) 0xff, 0, 0x7f, (byte) 0x80, 1 };
        for (int n = 0; n <= all.length; n++) {
            byte[] data = Arrays.copyOf(all, n);
            String text = base64.encode(data);
            // Four characters per started group of three bytes: n=0 gives 0, n=1..3 gives 4 and
            // n=4..5 gives 8.
            assertEquals((n + 2) / 3 * 4, text.length());
            for (char c : text.toCharArray())
                assertTrue(text, table.indexOf(c) >= 0);
            assertArrayEquals(data, base64.decode(text.getBytes()));
        }
        // Two zero bytes give three digits of value 0, which is '_' in the reversed table, and
        // then one pad '*'.
        assertEquals("_*", base64.encode(new byte[] { 0, 0 }).substring(2));
    }
}
