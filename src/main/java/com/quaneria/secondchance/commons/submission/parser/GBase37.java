/*
 * Converts raw bit strings to and from text in a 37-symbol alphabet and computes a mod-37 check
 * symbol. encode packs each 40-bit group (five bytes) into eight 5-bit symbols, most significant
 * bit first, and decode reverses it. Because each symbol carries only 5 bits, both use just the
 * first 32 symbols. rbase37 is built once from base37 in the static block and maps a symbol back
 * to its index for decode and the check functions. toBase37 chains encode and checkChar into
 * prefix, body and check symbol.
 */
package com.quaneria.secondchance.commons.submission.parser;

import java.math.BigInteger;
import java.util.Hashtable;

public class GBase37 {

    private static char[] base37 = {
         '#','&','2','3','4','5','6','7','8','9',
         'B','C','D','F','G','H','J','K','L','M','N',
         'P','Q','R','S','T','V','W','X','Y','Z',
         '%','@','*','+','0','1'}; //Hash is first symbol!

    /**
     * Reverse lookup. get returns null for a character outside base37; isBase37 tests for this,
     * and the unboxing lookups in decode and checkChar throw NullPointerException on it.
     */
    private static Hashtable<Character,Integer> rbase37 = new Hashtable<Character,Integer>();
    static
    {
      for (int i=0; i<base37.length; i++) rbase37.put(base37[i],i);
    }

    private GBase37() {}

    /**
     * Emits ceil(numbits/5) symbols and reads ceil(numbits/8) bytes of in. Each pass handles one
     * five-byte group: n is the index of its last symbol, and the switch falls through from case n
     * down to 0. For numbits=12, n=(12-1)/5=2: c[0] is the top five bits of in[0], c[1] its low
     * three bits plus the top two of in[1] (since numbits>8), and c[2] bits 5 to 1 of in[1].
     */
    public static String encode(byte[] in, int numbits)
    {
      StringBuffer s = new StringBuffer();
      char[] c = new char[8];
      int i=0;
      while (numbits>0)
      {
         int n;
         if (numbits>=5*8) n=7; 
         else n=(numbits-1)/5;
         switch (n)
         {
           case 7: c[7]=base37[in[i+4] & 31]; //4:4:0 340
           // The numbits tests keep a short tail group from reading past the data; for example,
           // in[i+4] is read only when more than 32 bits remain.
           case 6: c[6]=base37[(in[i+3] << 3) & 24 | 
                               (numbits>4*8 ? ((in[i+4] >> 5) & 7) : 0)]; //3:2:1 320
           case 5: c[5]=base37[(in[i+3] >> 2) & 31];                      //3:3:0 310
           case 4: c[4]=base37[(in[i+2] << 1) & 30 | 
                               (numbits>3*8 ? ((in[i+3] >> 7) & 1) : 0)]; //2:1:1 320
           case 3: c[3]=base37[(in[i+1] << 4) & 16 | 
                               (numbits>2*8 ? ((in[i+2] >> 4) & 15) : 0)];//2:4:0 320
           case 2: c[2]=base37[(in[i+1] >> 1) & 31];                      //2:3:0 310
           case 1: c[1]=base37[(in[i+0] << 2) & 28 | 
                               (numbits>8 ? ((in[i+1] >> 6) & 3) : 0)];   //1:2:1 320
           case 0: c[0]=base37[(in[i+0] >> 3) & 31];                      //1:3:0 310
         }
         s.append(c,0,n+1);
         numbits-= ((numbits>=5*8) ? 5*8 : numbits);
         i+=5;
      }
      return s.toString();
   }

   /**
    * Inverse of encode for the same numbits: needs ceil(numbits/5) symbols and returns
    * ceil(numbits/8) bytes. In each case a byte is first assigned by the symbol holding its low
    * bits, and later cases OR in its higher bits, so the fall-through order from case n down to 0
    * must stay as it is.
    */
   public static byte[] decode(String in, int numbits)
   {
      char[] c = in.toCharArray();
      byte[] b = new byte[numbits/8 + ((numbits%8)>0 ? 1 : 0)];
      for (int i=0; i<b.length; i++) b[i]=0;
      int i=0;
      int j=0;
      while (numbits>0)
      {
         int n;
         if (numbits>=5*8) n=7; 
         else n=(numbits-1)/5;
         switch (n)
         {
           case 7: b[i+4]=(byte)(rbase37.get(c[j+7]) & 31); //4:4:0 340
           case 6: if (numbits > 4*8) b[i+4] |= (byte)((rbase37.get(c[j+6]) << 5) & 255);
                   b[i+3]=(byte)(rbase37.get(c[j+6]) >>> 3);                        //3:2:1 320
           case 5: b[i+3] |= (byte)((rbase37.get(c[j+5]) << 2) & 255);             //3:3:0 310
           case 4: if (numbits > 3*8) b[i+3] |= (byte)((rbase37.get(c[j+4]) << 7) & 255);
                   b[i+2]=(byte)(rbase37.get(c[j+4]) >>> 1);                        //2:1:1 320
           case 3: if (numbits > 2*8) b[i+2] |= (byte)((rbase37.get(c[j+3]) << 4) & 255);
                   b[i+1]=(byte)(rbase37.get(c[j+3]) >>> 4);                        //2:4:0 320
           case 2: b[i+1] |= (byte)((rbase37.get(c[j+2]) << 1) & 255);             //2:3:0 310
           case 1: if (numbits > 8) b[i+1] |= (byte)((rbase37.get(c[j+1]) << 6) & 255);
                   b[i+0]=(byte)(rbase37.get(c[j+1]) >>> 2);                        //1:2:1 320
           case 0: b[i+0] |= (byte)((rbase37.get(c[j+0]) << 3) & 255);             //1:3:0 310
         }
         numbits-=40;
         i+=5;
         j+=8;
      }
      return b;
   }
    
    /**
     * Each step adds the symbol value and doubles mod 37, so symbol j of n ends up weighted by
     * 2^(n-j). The result has value (1-p) mod 37, and the double modulo turns Java's negative
     * remainder into 0..36. Example: "&" gives p=2, then (1-2)%37=-1, then (-1+37)%37=36, which is
     * '1'.
     */
    public static char checkChar(String in)
    {
      char[] c = in.toCharArray();
      int p=0;
      for (int j = 0; j < c.length; j++)
      {
          p=(p+rbase37.get(c[j]))%37;
          p=(2*p)%37;
      }
      return base37[(((1-p)%37)+37)%37];
    }

    /**
     * Sums the same weights as checkChar directly, using 2^i mod 37 for i from the length down to
     * 1, so both return the same symbol.
     */
    public static char checkChar_p(String in)
    {
      char[] c = in.toCharArray();
      BigInteger p=BigInteger.valueOf(0);
      int j=0;
      for (long i = c.length; i > 0; i--)
      {
          BigInteger w=BigInteger.valueOf(2);
          w= w.modPow(BigInteger.valueOf(i),BigInteger.valueOf(37));
          p= p.add(w.multiply(BigInteger.valueOf(rbase37.get(c[j]))));
          j++;
      }
      return base37[BigInteger.valueOf(1).subtract(p).mod(BigInteger.valueOf(37)).add(BigInteger.valueOf(37)).mod(BigInteger.valueOf(37)).intValue()];
    }

    public static boolean isBase37(String in)
    {
       char[] c = in.toCharArray();
       for (int i = 0; i < c.length; i++)
         if (rbase37.get(c[i])==null) return false;
       return true;
    }

    /**
     * The check symbol covers the prefix as well as the body; a '?' prefix skips the check and
     * ends the string with '?' instead.
     */
    public static String toBase37(char prefix, byte[] in, int numbits)
    {
       String body=encode(in,numbits);
       char chk='?';
       if (prefix != '?') chk=checkChar(prefix + body);
       return prefix + body + chk;
    }

  } // class
