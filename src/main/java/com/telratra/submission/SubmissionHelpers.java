/*
 * Small static conversions: hex text to bytes and back through Guava's base16 encoding, and a
 * char-by-char substitution between two equal-length alphabets. Each returns null for null input,
 * except that mapAlphabet checks alphabet lengths first and throws on a mismatch even then.
 */
package com.telratra.submission;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Chars;

/**
 * Utility class used by the submission parsers.  For internal use only.
 *
 */
public final class SubmissionHelpers {

    /**
     * Convert a hex string into a binary array.
     */
    static public byte[] hexToBin(String hexString) {
    	if( hexString == null ) return null;
    	
        // Guava's base16 uses upper-case digits, so binToHex emits upper case and this rejects
        // odd-length or lower-case text with an IllegalArgumentException.
        return BaseEncoding.base16().decode(hexString);
    }

    /**
     * Convert a binary array into a hex string.
     */
    static public String binToHex(byte[] bytes) {
    	if( bytes == null ) return null;
    	
        return BaseEncoding.base16().encode(bytes);
    }

    /**
     * Given an input string, map each character in source alphabet into the target alphabet.
     */
    static public String mapAlphabet( String input, char[] source, char[] target ) {
    	if( source.length != target.length )
    		throw new IllegalArgumentException("Source and Target alphabets must be the same length");
    	
    	if( input == null ) return null;
    	
    	StringBuilder sb = new StringBuilder();
    	
    	
    	// Foreach character in input
    	for( int loop = 0; loop < input.length(); loop++ ) {
    		char inputChar = input.charAt( loop );
    		
    		// Map character fro source into target
    		int idx = Chars.indexOf(source, inputChar);
    		// One unknown char aborts the whole mapping; no partial result is returned.
    		if( idx == -1 )
    			throw new RuntimeException( "Character '"+inputChar+"' not found in source alphabet for '"+input+"'" );
    		
    		sb.append( target[idx] );
    	}
    	
    	return sb.toString();
    }
	
}
