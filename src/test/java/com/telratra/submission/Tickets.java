/*
 * Supplies one fixed ticket as a field map, plus the assertions the parser tests share. configured
 * puts a 'secret' entry into a parser and returns that same parser. assertRoundTrip encodes
 * parts() and decodes the result, and assertRefusals drives decode through each refusal reason and
 * checks the throws. parts() builds a new map on each call, so a caller may change its copy
 * freely.
 */
package com.telratra.submission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Test helper: one ticket's fields, and the checks that the parser tests share.
 */
public final class Tickets {

    private Tickets() {}

    public static Map<String, Object> parts() {
        Map<String, Object> parts = new HashMap<String, Object>();
        parts.put("purchaseId", 1234567);
        parts.put("salesMonth", 12);
        parts.put("salesDay", 31);
        parts.put("salesYear", 2024);
        parts.put("salesHour", 23);
        parts.put("product", 12);
        parts.put("gameOptions", 1);
        parts.put("price", 1990);
        parts.put("retailerId", 4321);
        return parts;
    }

    /**
     * Generic in P, so a caller keeps the concrete parser type, as WebCode23Test does.
     */
    public static <P extends SubmissionParser> P configured(P parser, String secret) {
        parser.setConfiguration(Collections.singletonMap("secret", secret));
        return parser;
    }

    /**
     * Encodes parts() into a code of the given size, then decodes it in lower case and expects
     * every field back.
     */
    public static void assertRoundTrip(SubmissionParser parser, int size) {
        String code = parser.encode(parts()).getNormalized();
        // Pins each parser to its code length, 23 or 25 in the tests.
        assertEquals(size, code.length());

        // The lower-cased code must still decode and must normalize back to exactly the encoder's
        // output, so decode has to restore case.
        SubmissionResults results = parser.decode(code.toLowerCase());
        assertTrue(results.isValid());
        assertEquals(code, results.getNormalized());
        for (Map.Entry<String, Object> part : parts().entrySet()) {
            assertEquals(part.getKey(), part.getValue(), results.get(part.getKey()));
        }
    }

    /**
     * Decode's three reasons for refusing a code, isValid beside them, and the throws of encode
     * and setConfiguration.
     */
    static void assertRefusals(Supplier<SubmissionParser> newParser) {
        SubmissionParser parser = configured(newParser.get(), "first secret");
        String code = parser.encode(parts()).getNormalized();
        // A '2' in first place keeps the length and alphabet, so only the parts check can refuse
        // it.
        String changed = "2" + code.substring(1);
        assertTrue(parser.isValid(code));
        assertFalse(parser.isValid(changed));

        assertReason("Length invalid", parser, code.substring(1));
        assertReason("Length invalid", parser, null);
        // 'O' is not a Base37 symbol, so this fails on format before any parts check.
        assertReason("Format invalid", parser, "O" + code.substring(1));
        assertReason("Parts invalid", parser, changed);
        assertReason("Parts invalid", parser, "Z" + code.substring(1));
        // A parser holding another secret must refuse the same code, and it reports a parts
        // failure.
        assertReason("Parts invalid", configured(newParser.get(), "other secret"), code);

        Map<String, Object> oddPrice = parts();
        // 1995 must make encode throw, while 1990 encodes.
        oddPrice.put("price", 1995);
        assertThrows(RuntimeException.class, () -> parser.encode(oddPrice));
        assertThrows(IllegalArgumentException.class, () -> newParser.get().setConfiguration(null));
        assertThrows(IllegalArgumentException.class,
              () -> newParser.get().setConfiguration(Collections.singletonMap("key", "value")));
    }

    private static void assertReason(String reason, SubmissionParser parser, String code) {
        SubmissionResults results = parser.decode(code);
        assertFalse(results.isValid());
        assertEquals(reason, results.getReasonInvalid());
    }
}
