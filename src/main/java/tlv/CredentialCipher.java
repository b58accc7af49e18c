/*
 * Reversibly scrambles bytes over a 64-symbol alphabet. encodeBytes picks a random seed from 1 to
 * 63, stores its symbol as the first output byte, then shifts each byte's alphabet index by the
 * next value of a pseudo-random sequence started from that seed. decodeBytes reads the seed back
 * from the first byte and replays the same sequence to undo the shifts; bytes outside the alphabet
 * pass through unchanged.
 */
package tlv;

import java.security.SecureRandom;

abstract class CredentialCipher {

  private static class CipherState{
    int seed;
    int state;
  }

  /**
   * Index order is lowercase letters 0-25, digits 26-35, underscore 36, hyphen 37 and uppercase
   * 38-63, which alphabetIndex mirrors.
   */
  private static byte[] ALPHABET;

  static {

    try {
      ALPHABET = new byte[64];
      int x;
      for (x = 0; x <= 25; x++) {
        ALPHABET[x] = (byte) (0x61 + x);
      }
      for (int y = 0x30; y <= 0x39; y++,x++) {
        ALPHABET[x] = (byte) y;
      }

      ALPHABET[x++] = (byte) '_';
      ALPHABET[x++] = (byte) '-';

      for (int y = 0x41; y <= 0x5A; y++,x++) {
        ALPHABET[x] = (byte) y;
      }
    } catch (Exception e) {
      ALPHABET = null;
    }

  }

  public static byte[] encodeString(String s){

    if (s == null || s.length() == 0) {
      return new byte[0];
    }

    byte[] data = null;
    try {
      data = s.getBytes("UTF-8");
    } catch (Exception e){

    }

    return encodeBytes(data);
  }

  public static byte[] encodeBytes(byte[] data){

    if (data == null || data.length == 0) {
      return new byte[0];
    }

    byte[] result = new byte[data.length + 1];

    int cipher;
    CipherState cipherState = new CipherState();

    if (data.length == 0) {
      return null;
    }

    cipherState.seed = (int)(new SecureRandom().nextDouble() * 63);
    cipherState.seed += 1;
    cipher = cipherState.seed;

    result[0] = ALPHABET[cipher];
    // Starts the sequence from the seed, then clears seed so later nextValue calls continue the
    // recurrence instead of restarting it; decodeBytes repeats these steps in the same order.
    nextValue(cipherState);
    cipherState.seed = 0;

    for (int x = 0; x < data.length; x++) {
      cipher = nextValue(cipherState) % 64;
      int index = alphabetIndex(data[x]);
      if (index >= 0) {
        // Example: seed 1 writes 'b' and gives a first shift of 34, so 'a' (index 0) becomes
        // ALPHABET[34], the digit '8'; decoding '8' gives 34 - 34 = 0, which is 'a' again.
        result[x + 1] = ALPHABET[(cipher + index) % 64];
      } else {
        // Outside the alphabet, alphabetIndex returns the negated byte value, so negating it here
        // restores the original byte.
        result[x + 1] = (byte)-index;
      }
    }

    return result;
  }

  public static String decodeString(String s){

    if (s == null || s.isEmpty()) {
      return "";
    }

    char[] chars = s.toCharArray();
    byte[] bytes = new byte[chars.length];

    for (int x = 0; x < chars.length; x++) {
      bytes[x] = (byte)chars[x];
    }

    bytes = decodeBytes(bytes);
    chars = new char[bytes.length];

    for (int x = 0; x < bytes.length; x++) {
      chars[x] = (char) bytes[x];
    }

    return new String(chars);
  }

  public static byte[] decodeBytes(byte[] data){

    if (data == null || data.length == 0) {
      return new byte[0];
    }

    byte[] result = new byte[data.length - 1];
    CipherState cipherState = new CipherState();
    int cipher;

    cipherState.seed = alphabetIndex(data[0]);
    nextValue(cipherState);
    cipherState.seed = 0;

    for (int x = 1; x < data.length; x++) {
      cipher = nextValue(cipherState) % 64;
      int index = alphabetIndex(data[x]);
      if (index >= 0) {
        index -= cipher;
        if (index < 0) {
          index += 64;
        }
        result[x - 1] = ALPHABET[index];
      } else {
        result[x - 1] = (byte)-index;
      }
    }


    return result;
  }

  private static int nextValue(CipherState state) {

    if (state.seed != 0) {
      state.state = -1 * state.seed;
    }

    state.state = ((3417 * state.state) + 23);
    // Masking bits 5-11 and shifting by 4 gives an even value from 0 to 254, never negative.
    int cipher = (state.state & 0xFE0);
    cipher = logicalShiftRight(cipher, 4);

    return cipher;
  }

  private static int logicalShiftRight(int value, int shift){

    if (value >= 0) {
      return value >> shift;
    }
    // For negative input this equals value >>> shift, since 2 << ~shift is 2 to the power of 32 -
    // shift; nextValue only passes non-negative values.
    return (value >> shift) + (2 << ~shift);
  }

  private static int alphabetIndex(byte c){

    int index;

    int value = 0xFF & (int)c;

    if (value < 0x61 || value > 0x7A) {
      if (value >= 0x41 && value <= 0x5A) {
        index = (value - 0x1B);
      } else if (value >= 0x30 && value <= 0x39) {
        index = (value - 0x16);
      } else if (value == 0x5F) {
        index = 0x24;
      } else if (value == 0x2D) {
        index = 0x25;
      } else {
        index = -value;
      }
    } else {
      index = (value - 0x61);
    }

    return index;
  }

}
