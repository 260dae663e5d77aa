/*
 * Runs the shared Tickets checks against WebCodeParser25: a round trip through a 25-character
 * code, then the refusal cases.
 */
package com.telratra.submission;

import org.junit.Test;

public class WebCodeParser25Test {

    @Test
    public void decodeGivesBackTheEncodedFields() {
        Tickets.assertRoundTrip(Tickets.configured(new WebCodeParser25(), "a secret"), 25);
    }

    @Test
    public void refusesBadCodesAndSettings() {
        Tickets.assertRefusals(WebCodeParser25::new);
    }
}
