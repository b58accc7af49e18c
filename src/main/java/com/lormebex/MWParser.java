package com.lormebex;

public abstract class MWParser {
  static {
    System.loadLibrary("BarcodeScannerLib");
  }

  public static native String MWPgetFormattedText(int paramInt, byte[] paramArrayOfbyte);

  public static native String MWPgetJSON(int paramInt, byte[] paramArrayOfbyte);
}
