/*
 * Encodes sale fields into 23-character codes, and decodes and checks such codes. Each field is
 * written in Java radix-32 digits, padded where a fixed width is needed, and mapped onto a
 * 32-character code alphabet. The last four characters carry the low 20 bits of an HMAC-SHA256
 * taken over the first 19. decode reverses this: it upper-cases, checks length and characters,
 * maps back, splits with re_parse, then runs range and HMAC checks, reporting through
 * SubmissionResults. setConfiguration must supply the key first, since the secret field is the
 * only state and both directions use it.
 */
package com.telratra.submission;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class WebCodeParser23 implements SubmissionParser {

   /**
    * Applied after upper-casing, so lowercase input made of these characters is accepted too.
    */
   private static final Pattern re_valid = Pattern
         .compile("^[#&23456789BCDFGHJKLMNPQRSTVWXYZ%]{23}$");
   /**
    * Splits the mapped base-32 string into ten groups whose widths match the *Length constants:
    * 6+1+1+1+1+1+1+3+4+4 = 23.
    */
   private static final Pattern re_parse = Pattern.compile("^([0-9a-v]{6})"
         + "([0-9a-v]{1})" + "([0-9a-v]{1})" + "([0-9a-v]{1})" + "([0-9a-v]{1})"
         + "([0-9a-v]{1})" + "([0-9a-v]{1})" + "([0-9a-v]{3})"
         + "([0-9a-v]{4})" + "([0-9a-v]{4})$");

   /**
    * A one-digit field holds 0..31, three digits hold up to 32767 and four up to 1048575; encode
    * pads the 6-, 3- and 4-digit fields with '0' but not the one-digit fields.
    */
   static final int purchaseIdLength = 6;
   static final int salesMonthLength = 1;
   static final int salesDayLength = 1;
   static final int salesYearLength = 1;
   static final int salesHourLength = 1;
   static final int gameIdLength = 1;
   static final int gameOptionLength = 1;
   static final int purchasePriceLength = 3;
   static final int retailerIdLength = 4;
   static final int securityCodeLength = 4;

   /**
    * Years are stored as an offset from 2000 modulo 32; for example, 2013 is stored as 13.
    */
   private static final int salesYearStart = 2000;
   /**
    * Prices travel in units of 10 cents, so the three-digit field tops out at 32767 * 10 = 327670
    * cents, the limit decode enforces.
    */
   private static final int DIMES = 10;
   private static final int encodingBase = 32;

   /**
    * HMAC key bytes; null until setConfiguration succeeds, and kept across later calls whose map
    * has no "secret".
    */
   private byte[] secret = null;

   /**
    * Both alphabet arrays have 32 entries in matching order; standardAlphabet lists the digits
    * that Integer.toString and parseInt use in radix 32.
    */
   private static char[] customAlphabet = new char[] { '#', '&', '2', '3', '4',
         '5', '6', '7', '8', '9', 'B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'L',
         'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'V', 'W', 'X', 'Y', 'Z', '%' };

   private static final char[] standardAlphabet = new char[] { '0', '1', '2',
         '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g',
         'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u',
         'v' };

   @Override
   public String getType() {
      return "webcode";
   }

   @Override
   public String getSubtype() {
      return "webcode23";
   }

   @Override
   public String normalize(final String value) {
      // Null becomes the empty string, which decode then rejects as "Length invalid".
      if (value == null) {
         return "";
      } else {
         return value.toUpperCase();
      }
   }

   /**
    * Identity, so the formatted and normalized forms are the same string.
    */
   private String format(final String value) {
      return value;
   }

   @Override
   public boolean isValid(final String value) {
      // Runs the full decode; well-formed input reaches hmacPart, so the secret must already be
      // configured.
      final SubmissionResults results = decode(value);
      return results.isValid();
   }

   private int hmacPart(final String value) {
      try {

         // 20 bits are exactly four base-32 digits (32^4 = 2^20), which matches
         // securityCodeLength.
         final int checkMask = 0x000FFFFF; /* Low 20 bits. */

         // Drops the last four characters so the check covers only the 19 data characters; encode
         // appends "0000" before calling, so both sides hash the same prefix.
         final String partial = value.substring(0, value.length()
               - securityCodeLength);

         final Mac hmacer = Mac.getInstance("HmacSHA256");

         final SecretKeySpec hmacKey = new SecretKeySpec(secret, "HmacSHA256");
         hmacer.init(hmacKey);

         final byte[] hmacBytes = hmacer.doFinal(partial.getBytes("UTF-8"));

         final int length = hmacBytes.length;

         // Takes the last three of the 32 HMAC-SHA256 bytes in big-endian order; for example,
         // trailing bytes 0xAB 0xCD 0xEF give 0xABCDEF, which the mask cuts to 0x0BCDEF.
         final int check = ((hmacBytes[length - 3] & 0xff) << 16)
               | ((hmacBytes[length - 2] & 0xff) << 8)
               | ((hmacBytes[length - 1] & 0xff) << 0);
         return check & checkMask;
      } catch (NoSuchAlgorithmException | UnsupportedEncodingException
            | InvalidKeyException ex) {
         // Wraps the checked crypto and encoding exceptions in an unchecked one, so decode and
         // encode declare no throws clause.
         throw new RuntimeException("HMAC error.", ex);
      }
   }

   private int decodeBase32(final String input) {
      // Uses digits 0-9 then a-v; for example, "5u" gives 5*32 + 30 = 190.
      return Integer.parseInt(input, encodingBase);
   }

   private String encodeBase32(final int input) {
      return Integer.toString(input, encodingBase);
   }

   @Override
   public SubmissionResults decode(final String value) {
      // The results carry the raw input; normalized is set only once the length passes, so a
      // wrong-length result has none.
      final SubmissionResults results = new SubmissionResults(value, this);
      final String normalized = this.normalize(value);

      if (normalized.length() != getSize()) {
         results.setReasonInvalid("Length invalid");
         return results;
      }
      results.setNormalized(normalized);

      // A failure here returns results marked invalid, whereas a failure of re_parse below throws
      // instead.
      if (!re_valid.matcher(normalized).matches()) {
         results.setReasonInvalid("Format invalid");
         return results;
      }
      final String formatted = this.format(normalized);
      results.add("formatted", formatted);

      // customAlphabet is passed first, giving the digit string that re_parse splits.
      final String base32 = SubmissionHelpers.mapAlphabet(normalized,
            customAlphabet, standardAlphabet);

      final Matcher match = re_parse.matcher(base32);
      if (!match.matches()) {
         throw new IllegalArgumentException("'webcode' parse failure.");
      }

      final String purchaseIdEncoded = match.group(1);
      final String salesMonthEncoded = match.group(2);
      final String salesDayEncoded = match.group(3);
      final String salesYearEncoded = match.group(4);
      final String salesHourEncoded = match.group(5);
      final String gameIdEncoded = match.group(6);
      final String gameOptionsEncoded = match.group(7);
      final String priceEncoded = match.group(8);
      final String retailerIdEncoded = match.group(9);
      final String securityCodeEncoded = match.group(10);

      final int purchaseId = this.decodeBase32(purchaseIdEncoded);
      // Month and day are stored zero-based, so digit 'b' (11) decodes to month 12.
      final int salesMonth = this.decodeBase32(salesMonthEncoded) + 1;
      final int salesDay = this.decodeBase32(salesDayEncoded) + 1;
      // Only the offset is decoded and 2000 is added when reported, so codes made for 2001 and
      // 2033 both decode as 2001.
      final int salesYear = this.decodeBase32(salesYearEncoded);
      final int salesHour = this.decodeBase32(salesHourEncoded);
      final int product = this.decodeBase32(gameIdEncoded);
      final int gameOptions = this.decodeBase32(gameOptionsEncoded);
      final int price = DIMES * this.decodeBase32(priceEncoded);
      final int retailerId = this.decodeBase32(retailerIdEncoded);
      final int securityCode = this.decodeBase32(securityCodeEncoded);

      // Recomputed from the normalized input minus its last four characters; a mismatch with the
      // decoded code fails the combined check below.
      final int securityCheck = this.hmacPart(normalized);

      // Any out-of-range field or a security code mismatch gives the single reason "Parts
      // invalid", without saying which part failed.
      if ((salesYear < 0)
            || (salesYear > 31)
            || (salesMonth < 1)
            || (salesMonth > 12)
            || (salesDay < 1)
            || (salesDay > 31)
            || (salesHour < 0)
            || (salesHour > 23)
            || (price < 0)
            || (price > 327670)
            || (product < 0)
            || (product > 255)
            || (gameOptions < 0)
            || (gameOptions > 255)
            || (retailerId < 0)
            || (purchaseId < 0)
            || (securityCode != securityCheck)) {
         results.setReasonInvalid("Parts invalid");
         return results;
      }
      // Fields are added only after every check passes, and valid is set last.
      results.add("salesYearMod", salesYear);
      results.add("salesYear", salesYearStart + salesYear);
      results.add("salesMonth", salesMonth);
      results.add("salesDay", salesDay);
      results.add("salesHour", salesHour);
      results.add("product", product);
      results.add("price", price);
      results.add("gameOptions", gameOptions);
      results.add("retailerId", retailerId);
      results.add("purchaseId", purchaseId);
      results.setValid(true);

      return results;
   }

   @Override
   public SubmissionResults encode(final Map<String, Object> parts) {
         // Fields are appended in the same order as re_parse's groups; each key must be present as
         // an Integer, or the unboxing cast throws.
         final StringBuilder sb = new StringBuilder(this.getSize());

         final int purchaseId = (Integer)parts.get("purchaseId");
         final String purchaseIdEncoded = this.encodeBase32(purchaseId);
         // Padded to six digits, so ids up to 32^6 - 1 = 1073741823 keep the width; for example,
         // 110000 becomes "003bdg" before mapping.
         final String purchaseIdPadded = Strings.padStart(purchaseIdEncoded,
               purchaseIdLength, '0');
         final String purchaseIdMapped = SubmissionHelpers.mapAlphabet(purchaseIdPadded,
               standardAlphabet, customAlphabet);
         sb.append(purchaseIdMapped);

         // Shifted to zero-based so that months 1..12 take one digit, 0..b; decode adds the 1
         // back.
         final int salesMonth = (Integer)parts.get("salesMonth") - 1;
         final String salesMonthEncoded = this.encodeBase32(salesMonth);
         final String salesMonthMapped = SubmissionHelpers.mapAlphabet(salesMonthEncoded,
               standardAlphabet, customAlphabet);
         sb.append(salesMonthMapped);

         final int salesDay = (Integer)parts.get("salesDay") - 1;
         final String salesDayEncoded = this.encodeBase32(salesDay);
         final String salesDayMapped = SubmissionHelpers.mapAlphabet(salesDayEncoded,
               standardAlphabet, customAlphabet);
         sb.append(salesDayMapped);

         final int salesYear = (Integer)parts.get("salesYear");
         // Wraps the year into one digit; for example, 2013 and 2045 both give 13, which is 'd'
         // before mapping.
         final int salesYearMod = (salesYear - salesYearStart) % encodingBase;
         final String salesYearEncoded = this.encodeBase32(salesYearMod);
         final String salesYearMapped = SubmissionHelpers.mapAlphabet(salesYearEncoded,
               standardAlphabet, customAlphabet);
         sb.append(salesYearMapped);

         // Hour, product and options are not padded, so each must be 0..31 to stay one character
         // and keep the 23-character layout.
         final int salesHour = (Integer)parts.get("salesHour");
         final String salesHourEncoded = this.encodeBase32(salesHour);
         final String salesHourMapped = SubmissionHelpers.mapAlphabet(salesHourEncoded,
               standardAlphabet, customAlphabet);
         sb.append(salesHourMapped);

         final int gameNum = (Integer)parts.get("product");
         final String gameNumEncoded = this.encodeBase32(gameNum);
         final String gameNumMapped = SubmissionHelpers.mapAlphabet(gameNumEncoded,
               standardAlphabet, customAlphabet);
         sb.append(gameNumMapped);

         final int gameOptions = (Integer)parts.get("gameOptions");
         final String gameOptionsEncoded = this.encodeBase32(gameOptions);
         final String gameOptionsMapped = SubmissionHelpers.mapAlphabet(gameOptionsEncoded,
               standardAlphabet, customAlphabet);
         sb.append(gameOptionsMapped);

         final int price = (Integer)parts.get("price");
         // For example, 1900 cents becomes 190 tens, which is encoded as "5u" and padded to "05u".
         if (price % DIMES != 0) {
            throw new RuntimeException("Price must be a multiple of 10");
         }
         final int priceInDimes = price / DIMES;
         final String priceEncoded = this.encodeBase32(priceInDimes);
         final String pricePadded = Strings.padStart(priceEncoded,
               purchasePriceLength, '0');
         final String priceMapped = SubmissionHelpers.mapAlphabet(pricePadded,
               standardAlphabet, customAlphabet);
         sb.append(priceMapped);

         final int retailerId = (Integer)parts.get("retailerId");
         final String retailerIdEncoded = this.encodeBase32(retailerId);
         // Padded to four digits, so retailer ids up to 1048575 fit the field.
         final String retailerIdPadded = Strings.padStart(retailerIdEncoded,
               retailerIdLength, '0');
         final String retailerIdMapped = SubmissionHelpers.mapAlphabet(retailerIdPadded,
               standardAlphabet, customAlphabet);
         sb.append(retailerIdMapped);

         final String encoded = sb.toString();

         // hmacPart strips the "0000" again, so the HMAC covers just these 19 characters, the same
         // span decode checks.
         final int securityCode = this.hmacPart(encoded + "0000");
         final String securityCodeEncoded = this.encodeBase32(securityCode);
         // The check value never exceeds 20 bits, so four padded digits always hold it.
         final String securityCodePadded = Strings.padStart(
               securityCodeEncoded, securityCodeLength, '0');
         final String securityCodeMapped = SubmissionHelpers.mapAlphabet(securityCodePadded,
               standardAlphabet, customAlphabet);

         final String full = encoded + securityCodeMapped;
         final String formatted = this.format(full);

         // The results hold the mapped code and are marked valid without a decode round trip.
         final SubmissionResults results = new SubmissionResults(formatted,
               this);
         results.setValid(true);
         results.setNormalized(this.normalize(full));
         results.add("formatted", formatted);
         return results;
   }

   @Override
   public void setConfiguration(Map<String, String> configuration) {
      if (configuration == null) {
         throw new IllegalArgumentException("'configuration' must not be null");
      }

      // Any String under "secret" is taken as its UTF-8 bytes, whatever its length.
      if (configuration.containsKey("secret")
            && configuration.get("secret") instanceof String) {
         String secret = configuration.get("secret");
         try {
            this.secret = secret.getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Unsupported Encoding", e);
         }
      }

      // Also passes when an earlier call set the secret and this map has none.
      if (this.secret == null) {
         throw new IllegalArgumentException(
               "'configuration' must have a hex string 'secret' item of 48 characters");
      }
   }

   @Override
   public int getSize() {
      // Used by decode's length check and as the StringBuilder capacity in encode.
      return 23;
   }

}
