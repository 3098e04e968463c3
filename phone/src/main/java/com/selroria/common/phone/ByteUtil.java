/*
 * Static helpers that turn longs into fixed-width big-endian byte arrays and back, convert strings
 * to and from bytes in a named charset, and join byte arrays. The message factory and the address
 * code build wire payloads from them.
 */
package com.selroria.common.phone;

import java.io.UnsupportedEncodingException;

/**
 * Set of static utility methods to convert data from byte form to primitive form and
 * vice versa.
 */
public class ByteUtil {

   /**
    * Fills the array from the last index back, so the output is big-endian: toBytes(258, 2) gives
    * {0x01, 0x02}. A length below the value's width drops its high bytes. A length above eight
    * repeats the sign through the arithmetic shift, so the padding is 0x00 or 0xFF.
    */
   public static byte[] toBytes(long data, int length) {
      byte[] res = new byte[length];

      for (int i = length - 1; i >= 0; i--) {
         res[i] = (byte) (data & 0xFF);
         data >>= 8;
      }

      return res;
   }

   public static byte[] encode(String src, String encoding) {
      if (src == null) {
         return null;
      }

      // Stays an empty array, not null, if the charset name is not supported.
      byte[] res = new byte[0];
      try {
         res = src.getBytes(encoding);
      } catch (UnsupportedEncodingException e) {
         // Would not occur.
      }
      return res;
   }

   public static short readShort2(byte[] src, int pos) {
      return (short) readLong(src, pos, pos + 1);
   }

   public static short readShort4(byte[] src, int pos) {
      // Reads four bytes big-endian, and the cast to short keeps only the last two of them.
      return (short) readLong(src, pos, pos + 3);
   }

   public static short readShort8(byte[] src, int pos) {
      return (short) readLong(src, pos, pos + 7);
   }

   /**
    * The end index is inclusive. The shift comes before each following byte, so {0x01, 0x02} at
    * pos 0 and end 1 gives 0x0102. Reading past the array throws ArrayIndexOutOfBoundsException.
    */
   private static long readLong(byte[] src, int pos, int end) {
      if (src == null) {
         throw new NullPointerException("Null byte array.");
      }
      long res = 0;
      for (int i = pos; i < end; i++) {
         res |= src[i] & 0xFF;
         res <<= 8;
      }
      res |= src[end] & 0xFF;

      return res;
   }

   public static String decode(byte[] bytes, String encoding) {
      if (bytes == null) {
         return null;
      }

      String str = "";
      try {
         str = new String(bytes, encoding);
      } catch (UnsupportedEncodingException e) {
         // This would not happen
      }
      return str;
   }

   /**
    * A null argument fails with NullPointerException when its length is read.
    */
   public static byte[] concat(byte[] a, byte[] b) {
      byte[] cat = new byte[a.length + b.length];
      System.arraycopy(a, 0, cat, 0, a.length);
      System.arraycopy(b, 0, cat, a.length, b.length);

      return cat;
   }

   public static byte[] concat(byte[] a, byte[] b, byte[] c) {
      byte[] cat = new byte[a.length + b.length + c.length];
      System.arraycopy(a, 0, cat, 0, a.length);
      System.arraycopy(b, 0, cat, a.length, b.length);
      System.arraycopy(c, 0, cat, a.length + b.length, c.length);

      return cat;
   }

   public static byte[] concat(byte[] a, byte[] b, byte[] c, byte[] d) {
      byte[] cat = new byte[a.length + b.length + c.length + d.length];
      System.arraycopy(a, 0, cat, 0, a.length);
      System.arraycopy(b, 0, cat, a.length, b.length);
      System.arraycopy(c, 0, cat, a.length + b.length, c.length);
      System.arraycopy(d, 0, cat, a.length + b.length + c.length, d.length);

      return cat;
   }
}
