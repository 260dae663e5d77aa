/*
 * Checks that a ticket from WebCode23's generator passes isValid on a WebCodeParser23 configured
 * with the given secret.
 */
package com.quaneria.secondchance.commons.submission.parser;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telratra.submission.Tickets;

public class WebCode23Test {

    @Test
    public void generatedTicketDecodesUnderTheGeneratorsSecret() {
        WebCodeParser23 parser = Tickets.configured(new WebCodeParser23(), "CHANGE_ME_SECRET");
        assertTrue(parser.isValid(new WebCode23().generateTestTickets1()));
    }
}
