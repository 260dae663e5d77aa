/*
 * Builds random sets of sale fields, encodes them with a WebCodeParser25 and prints the resulting
 * codes for manual testing. The constructor fills a configuration map once. Each generator method
 * creates its own parser and passes that map to it through setConfiguration. It then puts the
 * purchase id, date, hour, product, options, price and retailer under fixed keys and calls encode.
 * Both methods run numberToCreate passes, print each normalized code and return the last one; they
 * differ only in value ranges and in how much they print.
 */
package com.telratra.submission;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is just for testing. It's a developer utility to generate testing
 * tickets
 * 
 */
public class WebCode25 {

   /**
    * Holds the single "secret" entry that both generator methods hand to their parsers; it is
    * filled in the constructor and not changed afterwards.
    */
   private Map<String, String> configuration = new HashMap<String, String>();

   public WebCode25() {
      configuration.put("secret", "THIS IS THE KEY");
   }

   public String generateTestTickets1() {
      final int numberToCreate = 1;

      final SubmissionParser parser = new WebCodeParser25();
      parser.setConfiguration(configuration);
      String myResult = null;
      int basePurchaseId = 110000;
      for (int idx = 0; idx < numberToCreate; idx++) {

         // Random offset from 1 to 9999999, so purchaseId falls between 110001 and 10109999 rather
         // than following a sequence.
         int idy = (int) Math.floor(Math.random() * 9999999) + 1;
         final int purchaseId = basePurchaseId + idx + idy;
         // Month is 1..12, day is 1..28 and year is 2010..2018; the parser is given the full
         // four-digit year.
         final int salesMonth = (int) Math.floor(Math.random() * 12) + 1;
         final int salesDay = (int) Math.floor(Math.random() * 28) + 1;
         final int salesYear = 2010 + (int) Math.floor(Math.random() * 9);
         final int salesHour = (int) Math.floor(Math.random() * 24);

         int gameNum = 12;

         int gameOptions = 1;

         // price in cents
         final int price = ((int) Math.floor(Math.random() * 20) * 200) + 200;

         int retailerId = 0;

         // Field names under which the generated values are passed to encode, each boxed as an
         // Integer.
         final Map<String, Object> parts = new HashMap<String, Object>();

         parts.put("purchaseId", purchaseId);
         parts.put("salesMonth", salesMonth);
         parts.put("salesDay", salesDay);
         parts.put("salesYear", salesYear);
         parts.put("salesHour", salesHour);
         parts.put("product", gameNum);
         parts.put("gameOptions", gameOptions);
         parts.put("price", price);
         parts.put("retailerId", retailerId);

         // Only the normalized form is kept; with numberToCreate at 1 the loop runs once, so the
         // returned value is that single code.
         final SubmissionResults results = parser.encode(parts);
         myResult = results.getNormalized();
         System.out.println(myResult);
         // After the bare code, prints the loop index, every input field and the code again as one
         // pipe-separated row.
         System.out.printf("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s\n", idx, purchaseId, salesYear, salesMonth, salesDay,
               salesHour, price, gameNum, gameOptions, retailerId, results.getNormalized());
      }
      return myResult;
   }

   public String generateTestTickets() {
      final int numberToCreate = 1;

      final SubmissionParser parser = new WebCodeParser25();
      parser.setConfiguration(configuration);
      String myResult = null;

      int basePurchaseId = 110000;
      for (int idx = 0; idx < numberToCreate; idx++) {

         // Sequential ids from 110000 upward, one per pass, with no random offset.
         final int purchaseId = basePurchaseId + idx;
         final int salesMonth = (int) Math.floor(Math.random() * 12) + 1;
         // Day ranges over 1..31 and year over 2013..2021 here, wider than in
         // generateTestTickets1.
         final int salesDay = (int) Math.floor(Math.random() * 31) + 1;
         final int salesYear = 2013 + (int) Math.floor(Math.random() * 9);
         final int salesHour = (int) Math.floor(Math.random() * 24);

         int gameNum = 12;

         int gameOptions = 1;

         // price in cents
         final int price = ((int) Math.floor(Math.random() * 20)) * 100;

         int retailerId = 0;

         final Map<String, Object> parts = new HashMap<String, Object>();

         parts.put("purchaseId", purchaseId);
         parts.put("salesMonth", salesMonth);
         parts.put("salesDay", salesDay);
         parts.put("salesYear", salesYear);
         parts.put("salesHour", salesHour);
         parts.put("product", gameNum);
         parts.put("gameOptions", gameOptions);
         parts.put("price", price);
         parts.put("retailerId", retailerId);
         final SubmissionResults results = parser.encode(parts);
         myResult = results.getNormalized();
         System.out.println(myResult);
      }
      // Null only when numberToCreate is 0; otherwise this is the last code printed.
      return myResult;
   }
}
