/*
 * Checks that the tickets from generateTestTickets1 and generateTestTickets both pass isValid on a
 * WebCodeParser25 configured with this secret.
 */
package com.telratra.submission;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebCode25Test {

    @Test
    public void generatedTicketsDecodeUnderTheGeneratorsSecret() {
        WebCodeParser25 parser = Tickets.configured(new WebCodeParser25(), "THIS IS THE KEY");
        assertTrue(parser.isValid(new WebCode25().generateTestTickets1()));
        assertTrue(parser.isValid(new WebCode25().generateTestTickets()));
    }
}
