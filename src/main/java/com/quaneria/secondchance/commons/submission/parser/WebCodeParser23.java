/*
 * Encodes and decodes a 23-symbol code built from ten fixed-width base-32 fields: purchase id,
 * month, day, year offset, hour, product, options, price divided by DIMES, retailer id and a
 * security code. encode writes each field with Integer.toString in radix 32, left-pads the
 * multi-digit fields with '0', maps the digits onto customAlphabet and appends a 20-bit
 * HMAC-SHA256 check over the first 19 symbols. decode upper-cases and checks the text, maps it
 * back to standard digits, splits it with re_parse, range-checks the fields and recomputes the
 * check. setConfiguration must supply the secret before either path reaches hmacPart.
 */
package com.quaneria.secondchance.commons.submission.parser;

import com.google.common.base.Strings;
import com.telratra.submission.SubmissionParser;
import com.telratra.submission.SubmissionResults;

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
     * The character class holds exactly the 32 symbols of customAlphabet, so any string it accepts
     * maps cleanly to digits and always fits re_parse.
     */
    private static final Pattern re_valid =
            Pattern.compile( "^[#&23456789BCDFGHJKLMNPQRSTVWXYZ%]{23}$" );

    /**
     * Group widths follow the length constants below: 6+1+1+1+1+1+1+3+4+4 = 23 digits.
     */
    private static final Pattern re_parse =
            Pattern.compile( "^([0-9a-v]{6})([0-9a-v]{1})([0-9a-v]{1})([0-9a-v]{1})([0-9a-v]{1})([0-9a-v]{1})([0-9a-v]{1})([0-9a-v]{3})([0-9a-v]{4})([0-9a-v]{4})$" );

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
     * decode adds this to the one-digit year field; encode stores the year minus this, modulo 32.
     */
    private static final int salesYearStart = 2000;

    /**
     * Prices are stored divided by this, so a three-digit field holding up to 32767 covers prices
     * up to 327670.
     */
    private static final int DIMES = 10;

    private static final int encodingBase = 32;

    /**
     * HMAC key bytes, set only by setConfiguration; hmacPart needs this to be non-null.
     */
    private byte[] secret = null;

    /**
     * Same order as standardAlphabet: index k stands for base-32 digit k, so '#' is 0 and '%' is
     * 31.
     */
    private static char[] customAlphabet = { '#', '&', '2', '3', '4', '5', '6', '7', '8', '9', 'B', 'C', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'V', 'W', 'X', 'Y', 'Z', '%' };

    private static final char[] standardAlphabet = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v' };

    @Override
    public String getType() {
        return "webcode";
    }

    @Override
    public String getSubtype() {
        return "webcode23";
    }

    /**
     * Null becomes an empty string, which then fails the length check in decode.
     */
    public String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.toUpperCase();
    }

    private String format(String value) {
        return value;
    }

    /**
     * Runs a full decode, including the HMAC check.
     */
    public boolean isValid(String value) {
        SubmissionResults results = decode(value);
        return results.isValid();
    }

    /**
     * Hashes all but the last four characters, so a caller may pass either a full code or a
     * 19-symbol body plus four extra characters. The low 20 bits of the last three HMAC bytes give
     * at most 0xFFFFF = 1048575, exactly the range of four base-32 digits (32^4 = 1048576).
     */
    private int hmacPart(final String value) {
        try {
            final int checkMask = 0xFFFFF; // lowest 20 bits
            String partial = value.substring(0, value.length() - securityCodeLength);
            Mac hmacer = Mac.getInstance("HmacSHA256");
            SecretKeySpec hmacKey = new SecretKeySpec(secret, "HmacSHA256");
            hmacer.init(hmacKey);
            byte[] hmacBytes = hmacer.doFinal(partial.getBytes("UTF-8"));
            int length = hmacBytes.length;
            // The & 0xff masks stop sign extension of Java's signed bytes from filling the upper
            // bits.
            int check = (((hmacBytes[length - 3] & 0xff) << 16) | ((hmacBytes[length - 2] & 0xff) << 8) | ((hmacBytes[length - 1] & 0xff) << 0));
            return check & checkMask;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException ex) {
            throw new RuntimeException("HMAC error.", ex);
        }
    }

    private int decodeBase32(String input) {
        return Integer.parseInt(input, encodingBase);
    }

    private String encodeBase32(int input) {
        return Integer.toString(input, encodingBase);
    }

    /**
     * The returned results object is either marked valid with all fields added or carries a
     * reason; the normalized text is recorded only after the length check passes.
     */
    public SubmissionResults decode(String value) {
        SubmissionResults results = new SubmissionResults(value, this);
        // First normalize & validate the string...
        String normalized = normalize(value);
        if (normalized.length() != getSize()) {
            results.setReasonInvalid("Length invalid");
            return results;
        }
        results.setNormalized(normalized);
        if (!(re_valid.matcher(normalized).matches())) {
            results.setReasonInvalid("Format invalid");
            return results;
        }
        // Now to format it...
        String formatted = format(normalized);
        results.add("formatted", formatted);
        // Translate the alphabet...
        String base32 = SubmissionHelpers.mapAlphabet(normalized, customAlphabet, standardAlphabet);
        // Now parse the string into its components...
        Matcher match = re_parse.matcher(base32);
        // This cannot fail once re_valid has matched, since the mapped string is then 23 digits
        // from 0-9a-v.
        if (!match.matches()) {
            throw new IllegalArgumentException("'webcode' parse failure.");
        }

        String purchaseIdEncoded = match.group(1);
        String salesMonthEncoded = match.group(2);
        String salesDayEncoded = match.group(3);
        String salesYearEncoded = match.group(4);
        String salesHourEncoded = match.group(5);
        String gameIdEncoded = match.group(6);
        String gameOptionsEncoded = match.group(7);
        String priceEncoded = match.group(8);
        String retailerIdEncoded = match.group(9);
        String securityCodeEncoded = match.group(10);

        // No field can overflow or go negative here: six base-32 digits reach at most 32^6-1 =
        // 1073741823.
        int purchaseId = decodeBase32(purchaseIdEncoded);
        // Month and day are stored minus one, so digit 0 decodes to 1.
        int salesMonth = decodeBase32(salesMonthEncoded) + 1;
        int salesDay = decodeBase32(salesDayEncoded) + 1;
        int salesYear = decodeBase32(salesYearEncoded);
        int salesHour = decodeBase32(salesHourEncoded);
        int product = decodeBase32(gameIdEncoded);
        int gameOptions = decodeBase32(gameOptionsEncoded);
        int price = DIMES * decodeBase32(priceEncoded);
        int retailerId = decodeBase32(retailerIdEncoded);
        int securityCode = decodeBase32(securityCodeEncoded);
        // Computed over the normalized upper-case symbols, which is what encode hashed.
        int securityCheck = hmacPart(normalized);

        // One-digit fields decode to 0..31, so these bounds reject month 13 and up, day 32, and
        // hour 24 and up; a security code mismatch fails here with the same reason.
        if (salesYear < 0 || salesYear > 31 || salesMonth < 1 || salesMonth > 12 || salesDay < 1 || salesDay > 31 || salesHour < 0 || salesHour > 23 || price < 0 || price > 32767 * DIMES
                || product < 0 || product > 255 || gameOptions < 0 || gameOptions > 255 || retailerId < 0 || purchaseId < 0 || securityCode != securityCheck) {
            results.setReasonInvalid("Parts invalid");
            return results;
        }

        // Build the results object...
        results.add("salesYearMod", salesYear);
        // Both the stored offset and the full year are reported; a year that encode wrapped modulo
        // 32 comes back as the smaller year.
        results.add("salesYear", salesYearStart + salesYear);
        results.add("salesMonth", salesMonth);
        results.add("salesDay", salesDay);
        results.add("salesHour", salesHour);
        results.add("product", product);
        results.add("price", price);
        results.add("gameOptions", gameOptions);
        results.add("retailerId", retailerId);
        results.add("purchaseId", purchaseId);
        // All seems good!
        results.setValid(true);
        return results;
    }

    /**
     * Expects an Integer under every key read below; a missing key throws when unboxed. The six
     * one-digit fields are not padded or truncated, so each value must be in 0..31 to keep the
     * code at 23 symbols with its fields in place. Example: price 1500 becomes 150, which is "4m"
     * in base 32, padded to "04m" and mapped to "#4Q".
     */
    @Override
    public SubmissionResults encode(Map<String, Object> parts) {
        StringBuilder sb = new StringBuilder(getSize());
        int purchaseId = (Integer) parts.get("purchaseId");
        String purchaseIdEncoded = encodeBase32(purchaseId);
        String purchaseIdPadded = Strings.padStart(purchaseIdEncoded, purchaseIdLength, '0');
        String purchaseIdMapped = SubmissionHelpers.mapAlphabet(purchaseIdPadded, standardAlphabet, customAlphabet);
        sb.append(purchaseIdMapped);
        int salesMonth = (Integer) parts.get("salesMonth") - 1;
        String salesMonthEncoded = encodeBase32(salesMonth);
        String salesMonthMapped = SubmissionHelpers.mapAlphabet(salesMonthEncoded, standardAlphabet, customAlphabet);
        sb.append(salesMonthMapped);
        int salesDay = (Integer) parts.get("salesDay") - 1;
        String salesDayEncoded = encodeBase32(salesDay);
        String salesDayMapped = SubmissionHelpers.mapAlphabet(salesDayEncoded, standardAlphabet, customAlphabet);
        sb.append(salesDayMapped);
        int salesYear = (Integer) parts.get("salesYear");
        // A year before salesYearStart gives a negative remainder, and its '-' sign makes
        // mapAlphabet throw.
        int salesYearMod = (salesYear - salesYearStart) % encodingBase;
        String salesYearEncoded = encodeBase32(salesYearMod);
        String salesYearMapped = SubmissionHelpers.mapAlphabet(salesYearEncoded, standardAlphabet, customAlphabet);
        sb.append(salesYearMapped);
        int salesHour = (Integer) parts.get("salesHour");
        String salesHourEncoded = encodeBase32(salesHour);
        String salesHourMapped = SubmissionHelpers.mapAlphabet(salesHourEncoded, standardAlphabet, customAlphabet);
        sb.append(salesHourMapped);
        int gameNum = (Integer) parts.get("product");
        String gameNumEncoded = encodeBase32(gameNum);
        String gameNumMapped = SubmissionHelpers.mapAlphabet(gameNumEncoded, standardAlphabet, customAlphabet);
        sb.append(gameNumMapped);
        int gameOptions = (Integer) parts.get("gameOptions");
        String gameOptionsEncoded = encodeBase32(gameOptions);
        String gameOptionsMapped = SubmissionHelpers.mapAlphabet(gameOptionsEncoded, standardAlphabet, customAlphabet);
        sb.append(gameOptionsMapped);
        int price = (Integer) parts.get("price");
        // Price must be a whole multiple of DIMES; for example, 1505 throws.
        if (price % DIMES != 0) throw new RuntimeException("Price must be a multiple of " + DIMES);
        int priceInDimes = price / DIMES;
        String priceEncoded = encodeBase32(priceInDimes);
        String pricePadded = Strings.padStart(priceEncoded, purchasePriceLength, '0');
        String priceMapped = SubmissionHelpers.mapAlphabet(pricePadded, standardAlphabet, customAlphabet);
        sb.append(priceMapped);
        int retailerId = (Integer) parts.get("retailerId");
        String retailerIdEncoded = encodeBase32(retailerId);
        String retailerIdPadded = Strings.padStart(retailerIdEncoded, retailerIdLength, '0');
        String retailerIdMapped = SubmissionHelpers.mapAlphabet(retailerIdPadded, standardAlphabet, customAlphabet);
        sb.append(retailerIdMapped);
        String encoded = sb.toString();
        // hmacPart drops the last four characters, so appending "0000" makes it hash exactly the
        // 19 body symbols, as decode does on a full code.
        int securityCode = hmacPart(encoded + "0000");
        String securityCodeEncoded = encodeBase32(securityCode);
        String securityCodePadded = Strings.padStart(securityCodeEncoded, securityCodeLength, '0');
        String securityCodeMapped = SubmissionHelpers.mapAlphabet(securityCodePadded, standardAlphabet, customAlphabet);
        String full = encoded + securityCodeMapped;
        String formatted = format(full);
        SubmissionResults results = new SubmissionResults(formatted, this);
        results.setValid(true);
        // normalize only upper-cases, and customAlphabet has no lower-case letters, so the
        // normalized form equals full.
        results.setNormalized(normalize(full));
        results.add("formatted", formatted);
        return results;
    }

    /**
     * The secret's UTF-8 bytes are used directly as the HMAC key, with no hex decoding or length
     * check. A configuration without the entry leaves any earlier secret in place and throws only
     * if no secret was ever set.
     */
    @Override
    public void setConfiguration(Map<String, String> configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("'configuration' must not be null");
        } else if (configuration.containsKey("secret") && configuration.get("secret") instanceof String) {
            String secret = configuration.get("secret");
            try {
                this.secret = secret.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Unsupported Encoding", ex);
            }
        }
        if (this.secret == null) {
            throw new IllegalArgumentException("'configuration' must have a hex string 'secret' item of 48 characters");
        }
    }

    /**
     * Sums to 23, the length decode requires and the capacity encode reserves.
     */
    public int getSize() {
        return purchaseIdLength + salesMonthLength + salesDayLength + salesYearLength + salesHourLength + gameIdLength + gameOptionLength + purchasePriceLength + retailerIdLength + securityCodeLength;
    }
}
