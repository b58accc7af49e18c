package com.lormebex;

public abstract class MWParser {
  static {
    System.loadLibrary("BarcodeScannerLib");
  }

  public static native String MWPgetFormattedText(int parserCode, byte[] data);

  public static native String MWPgetJSON(int parserCode, byte[] data);
}
