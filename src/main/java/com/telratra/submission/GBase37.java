/*
 * Packs a bit string into text over a 37-symbol alphabet and back, and computes a mod-37 check
 * character. encode reads the input five bits at a time, so every body char has a value 0..31 and
 * only the first 32 symbols appear in a body. decode reverses this with the rbase37 reverse table,
 * and the caller must pass the same numbits to both. toBase37 joins a prefix, the encoded body and
 * a check character computed over prefix plus body.
 */
package com.telratra.submission;

import java.math.BigInteger;

/**
 * A Base37 encoder/decoder, string case is not mapped.
 *
 */
class GBase37 {
	// disallow:  
	// I
	// O (no.. just no) 
	private static char[] base37 = {'#', '&', '2', '3', 
									'4', '5', '6', '7',
									'8', '9', 'B', 'C',
									'D', 'F', 'G', 'H',
									'J', 'K', 'L', 'M',
									'N', 'P', 'Q', 'R',
									'S', 'T', 'V', 'W',
									'X', 'Y', 'Z', '%',
									'@', '*', '+', '0',
									'1'};
	
	/**
	 * Maps each symbol back to its index in base37, filled once by the static block; a char
	 * outside the alphabet maps to null, which isBase37 tests for and which decode and checkChar
	 * hit as a NullPointerException on unboxing.
	 */
	private static java.util.Hashtable<Character, Integer> rbase37;
	
	static {
		rbase37 = new java.util.Hashtable<Character, Integer>();
		
		for( int i = 0; i < base37.length; ++i ) {
			rbase37.put(base37[i], i);
		}
	}
	
	// prevent instantiation
	private GBase37() {}

    /*
	 * encode into string
	 * 5 bits per char
	 */
	public static String encode(byte[] in, int numbits) {
		StringBuffer s = new StringBuffer();
		
		char c[] = new char[8];
		
		int i = 0;
		while( numbits > 0 ) {
			// do 40 bit groups
			int n = ( numbits >= 40 ? 7 : ( ( numbits - 1 ) / 5 ) );
			
			// A full group is 40 bits, five bytes, eight chars; a shorter tail gives n =
			// (numbits-1)/5 and n+1 chars, e.g. 12 bits gives n 2 and three chars, and the
			// fall-through fills c[n] down to c[0].
			switch( n ) {
				case 7:
					c[7] =  base37[in[i+4]&0x1f];//00011111
				case 6:
					// Each ternary reads the next byte only when numbits says it holds data, so in
					// needs just ceil(numbits/8) bytes and missing low bits become zero.
					c[6] =  base37[( in[i+3]<<3&0x18 ) | ( numbits > 32 ? in[i+4]>>>5&0x7 : 0 )]; 
				case 5:
					c[5] =  base37[in[i+3]>>>2&0x1f];//00011111
				case 4:
					c[4] =  base37[( in[i+2]<<1&0x1e ) | ( numbits > 24 ? in[i+3]>>>7&0x1 : 0 )];
				case 3:
					c[3] =  base37[( in[i+1]<<4&0x10 ) | ( numbits > 16 ? in[i+2]>>>4&0xf : 0 )];
				case 2:
					c[2] =  base37[in[i+1]>>>1&0x1f];
				case 1:
					c[1] =  base37[( in[i+0]<<2&0x1c ) | ( numbits >  8 ? in[i+1]>>>6&0x3 : 0 )];
				case 0:
					c[0] =  base37[in[i+0]>>>3&0x1f];
			}
			
			// Only the first n+1 chars are appended, so leftovers in c from an earlier full group
			// never leak into a short tail.
			s.append(c, 0, n+1);
			
			numbits -= ( numbits >= 40 ? 40 : numbits );
			i += 5;
		}
		 
		return s.toString();
	}
	
	public static byte[] decode( String in, int numbits ) {
		char c[] = in.toCharArray();
		// Room for ceil(numbits/8) bytes, e.g. 12 bits gives 2.
		byte b[] = new byte[numbits/8 + ( numbits%8 > 0 ? 1 : 0 )];
		
		for( int i = 0; i < b.length; ++i ) { b[i] = 0; }
		
		int i = 0, j = 0;
		while( numbits > 0 ) {
			// do 40 bit groups
			int n =  numbits >= 40 ? 7 : ( ( numbits - 1 ) / 5 );
			
			// Fall-through order matters: each byte is first assigned from its highest-index char,
			// then lower cases OR their bits in, so a byte is never ORed before it is reset.
			switch( n ) {
				case 7:
					b[i+4] = (byte)(( rbase37.get(c[j+7])&0x1f )); //00011111
				case 6:
					// The guard keeps the write inside b, which has no byte i+4 when 32 or fewer
					// bits remain.
					if( numbits > 32 ) b[i+4] |= (byte)(( rbase37.get(c[j+6])<<5 )&0xff);
					
					b[i+3] =  (byte)(rbase37.get(c[j+6])>>>3); // &00011000
				case 5:
					b[i+3] |= (byte)(( rbase37.get(c[j+5])<<2 )&0xff);
				case 4:
					if( numbits > 24 ) b[i+3] |= (byte)(( rbase37.get(c[j+4])<<7 )&0xff);
					
					b[i+2] =  (byte)(rbase37.get(c[j+4])>>>1); // &00011110
				case 3:
					if( numbits > 16 ) b[i+2] |= (byte)(( rbase37.get(c[j+3])<<4 )&0xff);
					
					b[i+1] =  (byte)(rbase37.get(c[j+3])>>>4); // &00010000
				case 2:
					b[i+1] |= (byte)(( rbase37.get(c[j+2])<<1 )&0xff);
				case 1:
					if( numbits > 8 ) b[i+1] |= (byte)(( rbase37.get(c[j+1])<<6 )&0xff);
					
					b[i+0] =  (byte)(rbase37.get(c[j+1])>>>2); // &00000011
				case 0:
					b[i+0] |= (byte)(( rbase37.get(c[j+0])<<3 )&0xff);
			}
			
			i += 5;
			j += 8;
			
			// On a tail group this pushes numbits to zero or below, which ends the loop.
			numbits -= 40;
		}
		
		return b;
	}
	
	/* 
	 * modulo 37 (a prime), 2 is a primitive root 
	 * therefore 1-5 solves a non-repetitive linear residue polynomial
	 * and each character is included once in the w0..w4 expansion
	 * and thus contributes to the sum of products
	 * this enables true/false parity testing when at least
	 * (and precisely one) codeword -and- checkbyte are missing 
	 */
	public static char checkChar(String in) {
		char c[] = in.toCharArray();
		
		// initialize with zero residue
		int p = 0;
		
		// (p_i + val)*2 mod 37
		// where i = 1..n
		// for i in 1..n
		//   p_i = zi * ai mod 37
		// where zi = (z_i-z_(i-1)) => z0==0
		// Sum p_i mod 37
		
		// for each char
		for( int j = 0; j < c.length; ++j ) { 
			// Horner form: p becomes 2*(p+v) mod 37 per char, so the first of n chars ends up
			// weighted by 2^n and the last by 2.
			int s = ( p + rbase37.get(c[j]) ) % 37;
		    p = (s*2)%37;
		}
		
		// Java's % keeps a negative sign, so adding 37 and reducing again lands in 0..36; the
		// result k satisfies p + k ≡ 1 mod 37. Example: "&" (value 1) gives p 2, then 1-2 = -1,
		// index 36, symbol '1'.
		return base37[( ( ( 1 - p ) % 37 ) + 37 ) % 37]; // ensure [0..36]
	}

	/* This is the naive and mathematically pure approach */
	public static char checkChar_p(String in) {
			char c[] = in.toCharArray();
			
			// initialize the residual value
			BigInteger p = BigInteger.valueOf(0);
			
			// sum of base ^ (n-i) * value
			// where base = 2 is a primitive root in modulo 37 that is prime
			// i is the iteration and c_i is the character at the respective index
			//   p_i = (base ^ (n-i) % mod ) * (val rbase37(c_i) )
			
			// for each char
			int j = 0;
			// Weights run from 2^n for the first char down to 2^1 for the last, the same as
			// checkChar's recurrence, so both methods return the same character.
			for( long i = c.length; i > 0; --i ) { 
				BigInteger w = BigInteger.valueOf(2);
				w = w.modPow(BigInteger.valueOf(i), BigInteger.valueOf(37));
				p = p.add( w.multiply(BigInteger.valueOf(rbase37.get(c[j])) ) );
				++j;
			}
			
			p = BigInteger.valueOf(1).subtract(p).mod(BigInteger.valueOf(37)).add(BigInteger.valueOf(37)).mod(BigInteger.valueOf(37));
		
			return base37[p. intValue()]; // ensure [0..36]
	}
	
	/**
	 * An empty string has no bad chars and returns true.
	 */
	public static boolean isBase37(String in) {
		char c[] = in.toCharArray();
		
		for( int i = 0; i < c.length; ++i ) {
			if ( rbase37.get(c[i]) == null ) return false;
		}
		return true;
	}
	
	public static String toBase37( char prefix, byte[] in, int numbits ) {
		String body = encode(in,numbits);
		char chk = '?'; // special autoassigned char
		// '?' is not in the alphabet, so checkChar would fail unboxing it; a '?' prefix therefore
		// gets '?' as its check char, and any other prefix must be an alphabet symbol.
		if( prefix != chk ) chk = checkChar(prefix + body);
		
		return prefix + body + chk;
	}
}
