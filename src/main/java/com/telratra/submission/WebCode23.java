/*
 * Generates one sample encoded ticket. It fills a field map with a fixed purchase id, game number,
 * options and retailer plus a random sale date, hour and price. It has WebCodeParser23 encode that
 * map under a configuration holding a 'secret' entry, then returns the normalized form of the
 * result. randomDecimalString builds digit strings from randomDecimalDigit.
 */
package com.telratra.submission;

import java.util.HashMap;
import java.util.Map;

public class WebCode23 {
	
	/**
	 * Set by the instance initializer below, which runs before any constructor body, so every
	 * instance has the map before generateTestTickets1 hands it to the parser.
	 */
	private final Map<String,String> configuration;
	{
		configuration = new HashMap<String,String>();
		
		configuration.put("secret", "SECRET_PLACEHOLDER");
	}
	
	
	
	/**
	 * Only the last normalized string is returned; with numberToCreate at 1 the loop builds and
	 * encodes exactly one map.
	 */
	public String generateTestTickets1() {
		int numberToCreate = 1;
		
		WebCodeParser23 parser = new WebCodeParser23();
		parser.setConfiguration(configuration);
		SubmissionResults results = null;
		String myResult = null;
		int basePurchaseId = 110000;
		for( int idx = 0; idx < numberToCreate; idx++ ) {
			int purchaseId = basePurchaseId + idx;
			// floor(random*n) is 0..n-1, giving month 1..12, day 1..31 regardless of month, year
			// 2013..2021, hour 0..23 and a price that is a multiple of 100 up to 1900.
			int salesMonth = (int)Math.floor(Math.random() * 12 ) + 1;
			int salesDay = (int)Math.floor(Math.random() * 31 ) + 1;
			int salesYear = 2013 + (int)Math.floor(Math.random() * 9 );
			int salesHour = (int)Math.floor(Math.random() * 24 );
			int gameNum = 12;
			int gameOptions = 1;
			int price = (int)Math.floor(Math.random() * 20) * 100;
			int retailerId = 0;
			
			Map<String, Object> parts = new HashMap<String, Object>();
			parts.put("purchaseId", purchaseId);
			parts.put("salesMonth", salesMonth);
			parts.put("salesDay", salesDay);
			parts.put("salesYear", salesYear);
			parts.put("salesHour", salesHour);
			// The game number is stored under the key 'product'.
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
	
	public static char randomDecimalDigit() {
	    return digits[(int)Math.floor(Math.random()*10)];
	}
	
	/**
	 * Each position draws its own digit; a count of zero or less returns an empty string.
	 */
	public static String randomDecimalString(int ndigits) {
	    StringBuilder result = new StringBuilder();
	    for(int i = 0; i < ndigits; i++) {
	    	result.append(randomDecimalDigit());
	    }
	    
		    return result.toString();
	}
	
}
