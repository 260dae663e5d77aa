/*
 * Checks that a ticket from WebCode23's generator passes isValid on a WebCodeParser23 configured
 * with this secret.
 */
package com.telratra.submission;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebCode23Test {

    @Test
    public void generatedTicketDecodesUnderTheGeneratorsSecret() {
        WebCodeParser23 parser = Tickets.configured(new WebCodeParser23(), "SECRET_PLACEHOLDER");
        assertTrue(parser.isValid(new WebCode23().generateTestTickets1()));
    }
}
