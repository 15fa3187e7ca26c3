/*
 * Reversible character-shift singleton. encrypt adds to each character the key character at the
 * same index modulo the key length, and decrypt subtracts it, so decrypt(encrypt(s)) returns s.
 * The cast to char wraps sums and differences into the 16-bit char range, which keeps the round
 * trip exact.
 */
package com.ixmevo.eyesup.utils;

public final class StringCipher2 {
   public static final StringCipher2 INSTANCE;
   private static final String key;

   static {
      StringCipher2 cipher = new StringCipher2();
      INSTANCE = cipher;
      key = "Zx" + Math.log(2.0D) / (double)3;
   }

   private StringCipher2() {
   }

   public final String decrypt(String s) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(s, "s");
      char[] chars = new char[s.length()];
      int index = 0;

      for(int length = s.length(); index < length; ++index) {
         chars[index] = (char)(s.charAt(index) - key.charAt(index % key.length()));
      }

      return new String(chars);
   }

   public final String encrypt(String s) {
      kotlin.jvm.internal.Intrinsics.checkParameterIsNotNull(s, "s");
      char[] chars = new char[s.length()];
      int index = 0;

      for(int length = s.length(); index < length; ++index) {
         chars[index] = (char)(s.charAt(index) + key.charAt(index % key.length()));
      }

      return new String(chars);
   }
}
