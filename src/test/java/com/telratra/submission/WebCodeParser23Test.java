/*
 * Runs the shared Tickets checks against WebCodeParser23: a round trip through a 23-character
 * code, then the refusal cases.
 */
package com.telratra.submission;

import org.junit.Test;

public class WebCodeParser23Test {

    @Test
    public void decodeGivesBackTheEncodedFields() {
        Tickets.assertRoundTrip(Tickets.configured(new WebCodeParser23(), "a secret"), 23);
    }

    @Test
    public void refusesBadCodesAndSettings() {
        Tickets.assertRefusals(WebCodeParser23::new);
    }
}
