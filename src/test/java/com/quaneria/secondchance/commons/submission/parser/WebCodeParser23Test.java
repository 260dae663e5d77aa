/*
 * Exercises WebCodeParser23 through its public contract: rejecting null and blank input,
 * table-driven validation, decode and encode checks against expected field maps, normalization,
 * and the fixed type and subtype strings. Tests that decode or encode first give the parser the
 * shared configuration map built in the constructor. The validation and normalization tests use a
 * bare parser. The generateTestTickets helper builds a random field map the same way WebCode23
 * does and returns the encoder's normalized output; no test calls it.
 */
package com.quaneria.secondchance.commons.submission.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.telratra.submission.SubmissionResults;
import com.telratra.submission.Tickets;

public class WebCodeParser23Test {

	/**
	 * Holds the 'secret' entry handed to parsers through setConfiguration; JUnit 4 builds a fresh
	 * test instance per test method, so each test gets its own map.
	 */
	private Map<String, String> configuration;
	
	public WebCodeParser23Test() {
		configuration = new HashMap<String, String>();
		configuration.put("secret", "SECRET_PLACEHOLDER");
	}
	
	/**
	 * Builds numberToCreate field maps, encodes each and keeps only the last normalized string;
	 * with numberToCreate at 1 that is one random ticket, and a count of 0 would return null.
	 */
	public String generateTestTickets() {
		int numberToCreate = 1;
	
		WebCodeParser23 parser = new WebCodeParser23();
		parser.setConfiguration(configuration);
		SubmissionResults results = null;
		String myResult = null;
		int basePurchaseId = 110000;
		for( int idx = 0; idx < numberToCreate; idx++ ) {
			// Purchase ids rise from basePurchaseId by the loop index, so the first is 110000.
			int purchaseId = basePurchaseId + idx;
			// Math.random lies in [0,1), so floor(x*12)+1 spans 1..12; likewise the day spans
			// 1..31 regardless of month, the year 2013..2021 and the hour 0..23.
			int salesMonth = (int)Math.floor(Math.random() * 12 ) + 1;
			int salesDay = (int)Math.floor(Math.random() * 31 ) + 1;
			int salesYear = 2013 + (int)Math.floor(Math.random() * 9 );
			int salesHour = (int)Math.floor(Math.random() * 24 );
			int gameNum = 12;
			int gameOptions = 1;
			// Price is a whole multiple of 100 from 0 to 1900.
			int price = (int)Math.floor(Math.random() * 20) * 100;
			int retailerId = 0;
			
			Map<String, Object> parts = new HashMap<String, Object>();
			parts.put("purchaseId", purchaseId);
			parts.put("salesMonth", salesMonth);
			parts.put("salesDay", salesDay);
			parts.put("salesYear", salesYear);
			parts.put("salesHour", salesHour);
			// The game number goes in under the key 'product', while the decode test reads
			// 'gameNum'.
			parts.put("product", gameNum);
			parts.put("gameOptions", gameOptions);
			parts.put("price", price);
			parts.put("retailerId", retailerId);
			
			results = parser.encode(parts);
			
			myResult = results.getNormalized(); 
		}
		return myResult; 
	}
	
	static char digits[] = {'0','1','2','3','4','5','6','7','8','9'};
	
	/**
	 * floor(random*10) is always 0..9, a valid index into digits.
	 */
	public static char randomDecimalDigit() {
	    return digits[(int)Math.floor(Math.random()*10)];
	}
	
	/**
	 * Returns ndigits independent random digits; zero or a negative count yields an empty string.
	 */
	public static String randomDecimalString(int ndigits) {
	    StringBuilder result = new StringBuilder();
	    for(int i = 0; i < ndigits; i++) {
	    	result.append(randomDecimalDigit());
	    }
	    
		    return result.toString();
	}
	
	
	
	@Test
	public void testIsValidForNull() {
		WebCodeParser23 parser = new WebCodeParser23();
		// isValid has to answer false for null rather than throw.
		assertFalse(parser.isValid(null));
	}

	@Test
	public void testIsValidForBlank() {
		WebCodeParser23 parser = new WebCodeParser23();
		assertFalse(parser.isValid(""));
	}
	
	/**
	 * Each entry maps 'submission' to an input string and other keys to the fields expected after
	 * decoding; the passing-data tests below iterate this list.
	 */
	private static List<Map<String, Object>> passing = Arrays.asList(
	);

	/**
	 * Each entry's 'submission' string must be rejected by isValid.
	 */
	private static List<Map<String, Object>> failing = Arrays.asList(
	);

	@Test
	public void testIsValidForPassingData() {
		WebCodeParser23 parser = new WebCodeParser23();
		for( Map<String, Object> datum : passing ) {
			assertTrue(parser.isValid((String)datum.get("submission")));
		}
	}
	
	@Test
	public void testDecodeForPassingData() {
		WebCodeParser23 parser = new WebCodeParser23();
		parser.setConfiguration(configuration);
		for( Map<String, Object> datum : passing ) {
			SubmissionResults results = parser.decode((String)datum.get("submission"));
			assertNotNull(results);
        	assertTrue(results.getValid());
        	assertEquals((String)datum.get("submission"), results.getNormalized(), results.getSubmission());
        	
        	assertEquals(datum.get("bookId"), results.get("bookId"));

        	// The Integer arguments unbox to JUnit's double overload with delta 0, so values must
        	// match exactly, and a key absent from either map unboxes null and throws
        	// NullPointerException.
        	assertEquals((Integer)datum.get("purchaseId"), (Integer)results.get("purchaseId"), 0);
        	assertEquals((Integer)datum.get("salesYear"), (Integer)results.get("salesYear"), 0);
        	assertEquals((Integer)datum.get("salesMonth"), (Integer)results.get("salesMonth"), 0);
        	assertEquals((Integer)datum.get("salesHour"), (Integer)results.get("salesHour"), 0);
        	assertEquals((Integer)datum.get("price"), (Integer)results.get("price"), 0);
        	// gameNum is the only optional expectation; every other key checked below must be
        	// present in the entry.
        	if(datum.containsKey("gameNum")) {
            	assertEquals((Integer)datum.get("gameNum"), (Integer)results.get("gameNum"), 0);
        	}
            assertEquals((Integer)datum.get("gamePlayIdx"), (Integer)results.get("gamePlayIdx"), 0);
            assertEquals((Integer)datum.get("game"), (Integer)results.get("game"), 0);
            assertEquals((Integer)datum.get("gameOptions"), (Integer)results.get("gameOptions"), 0);
            assertEquals((Integer)datum.get("watermarkId"), (Integer)results.get("watermarkId"), 0);
		}
	}
	
	@Test
	public void testEncodeForPassingData() {
		WebCodeParser23 parser = new WebCodeParser23();
		parser.setConfiguration(configuration);
		for( Map<String, Object> datum : passing ) {
			// The test datum itself is passed as the parts map, so an entry's keys serve both as
			// encoder input and as expected output.
			SubmissionResults results = parser.encode(datum);
			assertNotNull(results);
			
			assertTrue(results.getValid());
        	assertEquals("Manually Encoded: "+datum.get("bookid"), datum.get("bookid"), results.get("bookid"));
        	assertEquals("Manually Encoded: "+datum.get("purchaseId"), datum.get("purchaseId"), results.get("purchaseId"));
        	assertEquals("Manually Encoded: "+datum.get("ticket"), datum.get("ticket"), results.get("ticket"));
     
        	assertEquals("Manually Encoded: "+datum.get("submission"), datum.get("submission"), results.getSubmission());
		
        	assertEquals("Manually Encoded + Normalized: "+datum.get("normalized"), datum.get("normalized"), 
				parser.normalize((String)datum.get("submission")));
		}
	}

	@Test
	public void testIsValidForFailingData() {
		WebCodeParser23 parser = new WebCodeParser23();
		for( Map<String, Object> datum : failing ) {
			assertFalse(parser.isValid((String)datum.get("submission")));
		}
	}
	
	@Test
	public void testNormalizeForNull() {
		// Null becomes an empty string rather than throwing, which decode relies on.
		assertEquals("", new WebCodeParser23().normalize(null));
	}

	@Test
	public void testNormalizeForSimple() {
		// An upper-case alphanumeric string is already normalized and comes back as is.
		assertEquals("ABC123", new WebCodeParser23().normalize("ABC123"));
	}

	@Test
	public void testGetType() {
		assertEquals("webcode", new WebCodeParser23().getType());
	}

	@Test
	public void testGetSubtype() {
		assertEquals("webcode23", new WebCodeParser23().getSubtype());
	}

	@Test
	public void testDecodeGivesBackTheEncodedFields() {
		Tickets.assertRoundTrip(Tickets.configured(new WebCodeParser23(), "SECRET_PLACEHOLDER"), 23);
	}

	@Test
	public void testEncodeMatchesTheOtherPackagesParser() {
		com.telratra.submission.WebCodeParser23 other = new com.telratra.submission.WebCodeParser23();
		other.setConfiguration(configuration);
		WebCodeParser23 parser = new WebCodeParser23();
		parser.setConfiguration(configuration);
		assertEquals(other.encode(Tickets.parts()).getNormalized(), parser.encode(Tickets.parts()).getNormalized());
	}
}
