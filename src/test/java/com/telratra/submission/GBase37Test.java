package com.telratra.submission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GBase37Test {

    /**
     * Seven bytes, 56 bits; the values with the high bit set are negative as Java bytes.
     */
    private static final byte[] bytes = { (byte) 0xA5, 0x3C, (byte) 0xFF, 0x01, (byte) 0x80, 0x7E, (byte) 0xC3 };

    @Test
    public void decodeReversesEncode() {
        // A full 40-bit group plus a 16-bit tail.
        assertArrayEquals(bytes, GBase37.decode(GBase37.encode(bytes, 56), 56));

        // A 12-bit tail keeps the first byte and the upper four bits of the second.
        byte[] tail = GBase37.decode(GBase37.encode(bytes, 12), 12);
        // Twelve bits need two bytes.
        assertEquals(2, tail.length);
        assertEquals(bytes[0], tail[0]);
        // The low nibble of the second byte lies outside the 12 encoded bits, so it is not
        // compared.
        assertEquals(bytes[1] & 0xF0, tail[1] & 0xF0);
    }

    @Test
    public void checkCharAgreesWithCheckCharP() {
        String all = "#&23456789BCDFGHJKLMNPQRSTVWXYZ%@*+01";
        assertEquals(GBase37.checkChar_p(all), GBase37.checkChar(all));
    }

    @Test
    public void isBase37RefusesIAndO() {
        assertTrue(GBase37.isBase37("#&BZ%@*+01"));
        assertFalse(GBase37.isBase37("BIC"));
        assertFalse(GBase37.isBase37("BOC"));
    }

    @Test
    public void toBase37EndsInTheCheckCharOfPrefixAndBody() {
        String body = GBase37.encode(bytes, 56);
        // A '?' prefix is expected to come back as the final character too, while a 'B' prefix
        // gets the check character of "B" plus the body.
        assertEquals("?" + body + "?", GBase37.toBase37('?', bytes, 56));
        assertEquals("B" + body + GBase37.checkChar("B" + body), GBase37.toBase37('B', bytes, 56));
    }
}
