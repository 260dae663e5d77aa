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

public class WebCodeParser25 implements SubmissionParser {

    /**
     * The 25 characters match the sum of the field lengths below: 7+1+1+1+1+1+1+3+5+4.
     */
    private static Pattern re_valid = Pattern.compile("^[0-9BCDFGHJKLMNPQRSTVWXYZ]{25}$");
    /**
     * The group widths must match the field length constants and the padding done in encode, or
     * fields are split at the wrong places.
     */
    private static Pattern re_parse = Pattern.compile("^([0-9a-u]{7})([0-9a-u]{1})([0-9a-u]{1})([0-9a-u]{1})([0-9a-u]{1})([0-9a-u]{1})([0-9a-u]{1})([0-9a-u]{3})([0-9a-u]{5})([0-9a-u]{4})$");

    static int purchaseIdLength = 7;
    static int salesMonthLength = 1;
    static int salesDayLength = 1;
    static int salesYearLength = 1;
    static int salesHourLength = 1;
    static int gameIdLength = 1;
    static int gameOptionLength = 1;
    static int purchasePriceLength = 3;
    static int retailerIdLength = 5;
    static int securityCodeLength = 4;
    // Sales years are stored as offsets from this year
    private static int salesYearStart = 2000;
    private static int DIMES = 10;

    // The string is encoded using base31 which provides our custom alphabet and simplicity
    private static int encodingBase = 31;

    // Custom alphabet excluding vowels
    private static char [] customAlphabet = {
        '0','1','2','3','4','5','6','7','8','9',
        'B','C','D','F','G','H','J','K','L','M','N','P','Q','R','S','T','V','W','X','Y','Z'
    };


    // Standard alphabet, used by Integer.toString() and Long.toString()
    private static char [] standardAlphabet = {
        '0','1','2','3','4','5','6','7','8','9',
        'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u'
    };


    // Key material to make HMAC with
    private byte[] secret = null;

    @Override
    public String getType() {
        return "webcode";
    }

    @Override
    public String getSubtype() {
        return "webcode25";
    }

    @Override
    public String normalize(String value) {
        if(value == null) {
            return "";
        }
        return value.toUpperCase();
    }

    private String format(String value) {
        return value;
    }

    @Override
    public boolean isValid(String value) {
        SubmissionResults results = this.decode(value);
        return results.isValid();
    }

    private int hmacPart(String value) {
        try {
            // Get last 19 bits of HMAC
            int checkMask = 0x7FFFF;
            // Strip the security code from the end of the passed string
            // Only the first 21 characters are signed, so the security code never feeds into its
            // own HMAC. Input shorter than four characters would throw here; decode only calls
            // this after checking the length is 25.
            String partial = value.substring(0, value.length() - securityCodeLength);
            // Get an hmac_sha1 key from the raw key bytes
            Mac hmacer = Mac.getInstance("HmacSHA1");
            SecretKeySpec hmacKey = new SecretKeySpec(this.secret, "HmacSHA1");
            hmacer.init(hmacKey);
            byte[] hmacBytes = hmacer.doFinal(partial.getBytes("UTF-8"));
            int length = hmacBytes.length;
            // Takes the last three bytes of the HMAC as one unsigned 24-bit value; the & 0xff on
            // each byte stops sign extension from filling the upper bits.
            int check = ((hmacBytes[length-3] & 0xff) << 16) | ((hmacBytes[length-2] & 0xff) << 8) | (((hmacBytes[length-1] & 0xff) << 0));
            // Keeps only the low 19 bits, so the result is 0..524287. Four base31 digits hold up
            // to 31^4 - 1 = 923520, so the check always fits the four-character security field.
            return check & checkMask;
        } catch( NoSuchAlgorithmException|UnsupportedEncodingException|InvalidKeyException ex) {
            // These are checked exceptions that HmacSHA1 and UTF-8 normally never raise, so they
            // are rethrown unchecked.
            throw new RuntimeException("HMAC error.", ex);
        }
    }

    private int decodeBase31(String input) {
        return Integer.parseInt(input, encodingBase);
    }

    private String encodeBase31(int input) {
        return Integer.toString(input, encodingBase);
    }

    @Override
    public SubmissionResults decode(String value) {
        SubmissionResults results = new SubmissionResults(value, this);

        // Normalize and test length
        String normalized = this.normalize(value);
        // A null value becomes "" and is reported here as a length error rather than throwing.
        if(normalized.length() != this.getSize()) {
            results.setReasonInvalid("Length invalid");
            return results;
        }
        results.setNormalized(normalized);

        // Test format
        if(!WebCodeParser25.re_valid.matcher(normalized).matches()) {
            results.setReasonInvalid("Format invalid");
            return results;
        }
        String formatted = this.format(normalized);
        results.add("formatted", formatted);


        // Convert code from custom to standard alphabet
        String base31 = SubmissionHelpers.mapAlphabet(normalized, WebCodeParser25.customAlphabet, WebCodeParser25.standardAlphabet);

        // Parse into discreet fields using standard alphabet
        Matcher match = WebCodeParser25.re_parse.matcher(base31);
        if(!match.matches()) {
            // Can only fail if the alphabet mapping breaks, because re_valid already enforced 25
            // characters from the custom alphabet and each of its 31 characters maps one-to-one
            // onto 0-9a-u.
            throw new IllegalArgumentException("'webcode' parse failure.");
        }
        String purchaseIdEncoded   = match.group(1);
        String salesMonthEncoded   = match.group(2);
        String salesDayEncoded     = match.group(3);
        String salesYearEncoded    = match.group(4);
        String salesHourEncoded    = match.group(5);
        String gameIdEncoded       = match.group(6);
        String gameOptionsEncoded  = match.group(7);
        String priceEncoded        = match.group(8);
        String retailerIdEncoded   = match.group(9);
        String securityCodeEncoded = match.group(10);

        // Decode the base31 numbers into ints
        // Seven base31 digits reach past int range, so the purchase id is read as a long
        long purchaseId  = Long.parseLong(purchaseIdEncoded, encodingBase);
        // Month and day are stored zero-based in one digit each, so the +1 restores 1..12 and
        // 1..31; encode subtracts 1 to match.
        int salesMonth   = decodeBase31(salesMonthEncoded) + 1;
        int salesDay     = decodeBase31(salesDayEncoded) + 1;
        int salesYear    = decodeBase31(salesYearEncoded);
        int salesHour    = decodeBase31(salesHourEncoded);
        int product      = decodeBase31(gameIdEncoded);
        int gameOptions  = decodeBase31(gameOptionsEncoded);
        // Price is stored in units of ten. The 297900 upper bound in the check below is 29790 *
        // 10, which fits in three digits since 31^3 - 1 = 29790.
        int price        = WebCodeParser25.DIMES * decodeBase31(priceEncoded);
        int retailerId   = decodeBase31(retailerIdEncoded);
        int securityCode = decodeBase31(securityCodeEncoded);
        // Calculate check for passed input
        int securityCheck = hmacPart(normalized);

        // Check if all parts were properly decoded
        if(    salesYear >= 0 && salesYear <= 31
            && salesMonth >= 1 && salesMonth <= 12
            && salesDay >=1 && salesDay <= 31
            && salesHour >= 0 && salesHour <= 23
            && price >= 0 && price <= 297900
            && product >= 0 && product <= 255
            && gameOptions >= 0 && gameOptions <= 255
            && retailerId >= 0
            && purchaseId >= 0 && purchaseId <= Integer.MAX_VALUE
            && securityCode == securityCheck) {

            results.add("salesYearMod", salesYear);
            results.add("salesYear", salesYearStart + salesYear);
            results.add("salesMonth", salesMonth);
            results.add("salesDay", salesDay);
            results.add("salesHour", salesHour);
            results.add("product", product);
            results.add("price", price);
            results.add("gameOptions", gameOptions);
            results.add("retailerId", retailerId);
            results.add("purchaseId", (int) purchaseId);
            results.setValid(true);
        } else {
            results.setReasonInvalid("Parts invalid");
        }

        return results;
    }

    @Override
    public SubmissionResults encode(Map<String, Object> parts) {
        StringBuilder sb = new StringBuilder(getSize());

        // Add the purchase id
        int purchaseId = ((Integer) parts.get("purchaseId")).intValue();
        String purchaseIdEncoded = encodeBase31(purchaseId);
        // Add leading '0's to make length consistant
        String purchaseIdPadded = Strings.padStart(purchaseIdEncoded, WebCodeParser25.purchaseIdLength, '0');
        String purchaseIdMapped = SubmissionHelpers.mapAlphabet(purchaseIdPadded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(purchaseIdMapped);

        // Sales Month needs to start at 0
        int salesMonth = ((Integer) parts.get("salesMonth")).intValue() - 1;
        // Single-digit fields get no padding, so each value must stay within 0..30. A larger or
        // negative value adds characters and shifts every later field, and the result then fails
        // decode; product and game options are refused instead.
        String salesMonthEncoded = encodeBase31(salesMonth);
        String salesMonthMapped  = SubmissionHelpers.mapAlphabet(salesMonthEncoded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(salesMonthMapped);

        // Sales Day needs to start at 0
        int salesDay = ((Integer) parts.get("salesDay")).intValue() - 1;
        String salesDayEncoded = encodeBase31(salesDay);
        String salesDayMapped  = SubmissionHelpers.mapAlphabet(salesDayEncoded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(salesDayMapped);

        // Sales Year as an offset from the start year
        int salesYear = ((Integer) parts.get("salesYear")).intValue();
        // The year goes into one base31 digit, so it wraps every 31 years: 2031 and 2000 both
        // encode as 0. A year before 2000 gives a negative remainder, which toString writes with a
        // '-' sign and breaks the fixed layout.
        int salesYearModded = (salesYear - salesYearStart) % this.encodingBase;
        String salesYearEncoded = encodeBase31(salesYearModded);
        String salesYearMapped  = SubmissionHelpers.mapAlphabet(salesYearEncoded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(salesYearMapped);

        // Sales Hour already from 0 to 23, 31 spaces
        int salesHour = ((Integer) parts.get("salesHour")).intValue();
        String salesHourEncoded = encodeBase31(salesHour);
        String salesHourMapped  = SubmissionHelpers.mapAlphabet(salesHourEncoded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(salesHourMapped);

        // Add the game number
        int gameNum = ((Integer) parts.get("product")).intValue();
        if(gameNum >= WebCodeParser25.encodingBase) {
            throw new RuntimeException("Product must be from 0 to 30");
        }
        String gameNumEncoded = encodeBase31(gameNum);
        String gameNumMapped = SubmissionHelpers.mapAlphabet(gameNumEncoded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(gameNumMapped);

        // Add gameOptions
        int gameOptions = ((Integer) parts.get("gameOptions")).intValue();
        if(gameOptions >= WebCodeParser25.encodingBase) {
            throw new RuntimeException("Game options must be from 0 to 30");
        }
        String gameOptionsEncoded = encodeBase31(gameOptions);
        String gameOptionsMapped = SubmissionHelpers.mapAlphabet(gameOptionsEncoded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(gameOptionsMapped);

        // Add price divided by 10
        int price = ((Integer) parts.get("price")).intValue();
        // Only multiples of 10 can be stored, because the decoded price is always the stored value
        // times 10.
        if(price % WebCodeParser25.DIMES != 0) {
            throw new RuntimeException("Price must be a multiple of 10");
        }
        price = price / WebCodeParser25.DIMES;
        String priceEncoded = encodeBase31(price);
        // Add leading '0's to make length consistant
        String pricePadded = Strings.padStart(priceEncoded, WebCodeParser25.purchasePriceLength, '0');
        String priceMapped = SubmissionHelpers.mapAlphabet(pricePadded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(priceMapped);

        // Add retailer id
        int retailerId = ((Integer) parts.get("retailerId")).intValue();
        String retailerIdEncoded = encodeBase31(retailerId);
        // Five digits cover retailer ids 0..28629150.
        String retailerIdPadded = Strings.padStart(retailerIdEncoded, WebCodeParser25.retailerIdLength, '0');
        String retailerIdMapped = SubmissionHelpers.mapAlphabet(retailerIdPadded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        sb.append(retailerIdMapped);

        // Generate the 19bit hmac check part
        String encoded = sb.toString();
        // The four placeholder zeros are appended only because hmacPart strips the last four
        // characters; the HMAC is therefore taken over the 21-character body alone, the same input
        // decode passes after removing the real security code.
        int securityCode = hmacPart(encoded + "0000");
        String securityCodeEncoded = encodeBase31(securityCode);
        String securityCodePadded = Strings.padStart(securityCodeEncoded, WebCodeParser25.securityCodeLength, '0');
        String securityCodeMapped = SubmissionHelpers.mapAlphabet(securityCodePadded, WebCodeParser25.standardAlphabet, WebCodeParser25.customAlphabet);
        String full = encoded + securityCodeMapped;

        // Format our final code
        String formatted = this.format(full);

        // Build the results for the new code
        SubmissionResults results = new SubmissionResults(formatted, this);
        results.setValid(true);
        results.setNormalized(this.normalize(full));
        results.add("formatted", formatted);
        return results;
    }

    @Override
    public void setConfiguration(Map<String, String> configuration) {
        if(configuration == null) {
            throw new IllegalArgumentException("'configuration' must not be null");
        }
        // The secret's text is used as its own UTF-8 bytes; it is not hex-decoded, whatever the
        // error message says.
        if(configuration.containsKey("secret") && configuration.get("secret") instanceof String) {
            String secret = configuration.get("secret");
            try {
                this.secret = secret.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("Unsupported Encoding", ex);
            }
        }
        // A missing secret fails at configuration time instead of inside hmacPart, where a null
        // key would throw from SecretKeySpec.
        if(this.secret == null) {
            throw new IllegalArgumentException("'configuration' must have a hex string 'secret' item of 48 characters");
        }
    }

    @Override
    public int getSize() {
        return 25;
    }
}
