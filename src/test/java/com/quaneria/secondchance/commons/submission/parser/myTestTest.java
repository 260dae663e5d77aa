/*
 * Smoke test: runs myTest.main with no arguments and passes unless it throws.
 */
package com.quaneria.secondchance.commons.submission.parser;

import org.junit.Test;

public class myTestTest {

    @Test
    public void mainRunsWithoutThrowing() {
        myTest.main(new String[0]);
    }
}
