/*
 * Builds one sample code. It configures a WebCodeParser23 with a fixed secret, fills a parts map
 * with a fixed purchaseId, fixed product, options and retailer, and random month, day, year, hour
 * and price, and returns the normalized string that encode produces.
 */
package com.quaneria.secondchance.commons.submission.parser;

import com.telratra.submission.SubmissionParser;
import com.telratra.submission.SubmissionResults;

import java.util.HashMap;
import java.util.Map;

public class WebCode23 {

    private final Map<String, String> configuration = new HashMap<String, String>();

    public WebCode23() {
        configuration.put("secret", "CHANGE_ME_SECRET");
    }

    public String generateTestTickets1() {

        final int numberToCreate = 1;

        SubmissionParser parser = new WebCodeParser23();
        parser.setConfiguration(configuration);

        String myResult = null;

        int basePurchaseId = 110000;

        // With numberToCreate at 1 the loop runs once; on more passes only the last code would be
        // returned.
        for (int idx = 0; idx < numberToCreate; idx++) {
            int purchaseId = basePurchaseId + idx;
            // Month falls in 1..12, day in 1..31 and hour in 0..23, all within the bounds decode
            // accepts.
            int salesMonth = (int) Math.floor(Math.random() * 12d) + 1;
            int salesDay = (int) Math.floor(Math.random() * 31d) + 1;
            int salesYear = 2013 + (int) Math.floor(Math.random() * 9d);
            int salesHour = (int) Math.floor(Math.random() * 24d);
            int gameNum = 2;
            int gameOptions = 1;
            // Whole multiples of 100 from 0 to 1900, so the multiple-of-10 rule in encode always
            // holds.
            int price = (int) Math.floor(Math.random() * 20d) * 100;
            int retailerId = 0;
            Map<String, Object> parts = new HashMap<String, Object>();
            parts.put("purchaseId", purchaseId);
            parts.put("salesMonth", salesMonth);
            parts.put("salesDay", salesDay);
            parts.put("salesYear", salesYear);
            parts.put("salesHour", salesHour);
            parts.put("product", gameNum);
            parts.put("gameOptions", gameOptions);
            parts.put("price", price);
            parts.put("retailerId", retailerId);
            SubmissionResults results = parser.encode(parts);
            myResult = results.getNormalized();
        }
        return myResult;
    }
}
