/*
 * Command-line entry point that builds one WebCode23 ticket and discards the returned string.
 */
package com.quaneria.secondchance.commons.submission.parser;

public class myTest {

	public static void main(String[] args) {
		WebCode23 mytest = new WebCode23();
		mytest.generateTestTickets1();
		
	}

}
