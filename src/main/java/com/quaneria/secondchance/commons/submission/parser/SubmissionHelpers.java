/*
 * Static helpers for hex conversion through Guava's base16 encoding and for character-by-character
 * alphabet substitution, which WebCodeParser23 uses to move between its display symbols and Java's
 * base-32 digits.
 */
package com.quaneria.secondchance.commons.submission.parser;

import com.google.common.io.BaseEncoding;
import com.google.common.primitives.Chars;

public final class SubmissionHelpers {
	
	public static byte[] hexToBin(final String hexString) {
		if (hexString == null) return null;
		return BaseEncoding.base16().decode(hexString);
	}
	
	public static String binToHex(final byte[] bytes) {
		if (bytes == null) return null;
		return BaseEncoding.base16().encode(bytes);
	}
	
	/**
	 * Each character becomes the target character at its index in source, e.g. "04m" from standard
	 * digits to customAlphabet gives "#4Q". The length check runs before the null check, so
	 * unequal alphabets throw even for null input.
	 */
	public static String mapAlphabet(final String input, final char[] source, final char[] target) {
		if (source.length != target.length) throw new IllegalArgumentException("Source and Target alphabets must be the same length");
		if (input == null) return null;
		StringBuilder sb = new StringBuilder();
		for (int loop = 0; loop < input.length(); loop++) {
			char inputChar = input.charAt(loop);
			int idx = Chars.indexOf(source, inputChar);
			if (idx == -1) throw new RuntimeException("Character '" + inputChar + "' not found in source alphabet for '" + input + "'");
			sb.append(target[idx]);
		}
		return sb.toString();
	}

}
