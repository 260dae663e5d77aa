/*
 * Checks that binToHex undoes hexToBin and passes null through as null. It also checks that
 * mapAlphabet maps each character by its index in the source alphabet, throwing on a character
 * missing from the source or on alphabets of unequal length.
 */
package com.telratra.submission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SubmissionHelpersTest {

    @Test
    public void binToHexReversesHexToBin() {
        assertEquals("00A5FF", SubmissionHelpers.binToHex(SubmissionHelpers.hexToBin("00A5FF")));
        assertNull(SubmissionHelpers.hexToBin(null));
        assertNull(SubmissionHelpers.binToHex(null));
    }

    @Test
    public void mapAlphabetRefusesUnknownCharsAndUnequalAlphabets() {
        char[] source = { 'a', 'b' };
        // Index 1 of source is 'b' and index 0 is 'a', so "ba" maps to "yx".
        assertEquals("yx", SubmissionHelpers.mapAlphabet("ba", source, new char[] { 'x', 'y' }));
        assertThrows(RuntimeException.class, () -> SubmissionHelpers.mapAlphabet("abc", source, new char[] { 'x', 'y' }));
        assertThrows(IllegalArgumentException.class, () -> SubmissionHelpers.mapAlphabet("ab", source, new char[] { 'x' }));
    }
}
