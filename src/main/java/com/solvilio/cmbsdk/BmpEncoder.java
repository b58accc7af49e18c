package com.solvilio.cmbsdk;

import android.graphics.Bitmap;

import java.math.BigInteger;

/**
 * Holds only static helpers; being abstract, it is never instantiated.
 */
abstract class BmpEncoder {
    /**
     * Convert a bitmap to a BMP file (byte[]).
     *
     * @param okBitmap    Bitmap to convert.  Note: this bitmap must be 32-bit ARGB_8888
     * @param okGrayScale whether to encode the bitmap as grayscale
     * @return Byte array that can be saved to disk with a .bmp extension
     */
    public static byte[] encodeBitmap(Bitmap okBitmap, boolean okGrayScale) {
        if (okBitmap == null) {
            return null;
        }

        Bitmap.Config config = okBitmap.getConfig();

        // Support a 32-bit Bitmap with Alpha component (ignore the alpha)
        if (config != Bitmap.Config.ARGB_8888) {
            // Only ARGB_8888 is read; other configs yield null rather than being converted.
            return null;
        }

        int w = okBitmap.getWidth();
        int h = okBitmap.getHeight();
        int afPixels[];
        int iColorsPlot;
        int iBitPerColor;
        if (okGrayScale) {
            iColorsPlot = 1;
            iBitPerColor = 8;
            afPixels = new int[w * h * iColorsPlot];
            // Loop through each row
            for (int y = 0; y < h; y++) {
                int i = y * w * iColorsPlot;
                // Loop through each pixel on the current row
                for (int x = 0; x < w; x++) {
                    int clr = okBitmap.getPixel(x, y);

                    // The gray level is bits 8–15 of the ARGB value, which is the green byte. For
                    // example, 0xFF336699 gives 0x66.
                    int gray = (clr >> 8) & 0xff;

                    afPixels[i] = gray;

                    i += iColorsPlot;
                }
            }
        } else {
            // Read in pixel components into an array
            iColorsPlot = 3;
            iBitPerColor = 8 * iColorsPlot;
            afPixels = new int[w * h * iColorsPlot];
            // Loop through each row
            for (int y = 0; y < h; y++) {
                int i = y * w * iColorsPlot;
                // Loop through each pixel on the current row
                for (int x = 0; x < w; x++) {
                    int clr = okBitmap.getPixel(x, y);
                    // Alpha (bits 24–31) is dropped.
                    int red = (clr >> 16) & 0xff;
                    int green = (clr >> 8) & 0xff;
                    int blue = clr & 0xff;

                    afPixels[i] = red;
                    afPixels[i + 1] = green;
                    afPixels[i + 2] = blue;

                    i += iColorsPlot;
                }
            }
        }

        return buildBmp(afPixels, 0, iColorsPlot, iBitPerColor, w, h, okGrayScale);
    }

    /**
     * Build a byte stream in Windows .bmp format.  Useful if you want to write BMPs to a file
     *
     * @param pixels    Raw pixel data as a flat array (red, green, blue per pixel, or one gray value per pixel)
     * @param nCompress BMP Compression How BMP is compressed...normal is 0, options are BI_RGB = 0, BI_RLE8 = 1, BI_RLE4 = 2, BI_BITFIELDS = 3. Needs to match pixels image
     * @param anPlots   Color planes of scanning. 3 for RGB, 1 for grayscale
     * @param anBits    Bits per pixel of the input data. 24 for RGB, 8 for grayscale
     * @param w         Width of pixel image in pixels.
     * @param h         Height of pixel image in pixels.
     * @return byte array in BMP compliant format, ready to save to disk
     */
    private static byte[] buildBmp(int[] pixels, int nCompress, int anPlots, int anBits, int w, int h, boolean okGrayScale) {
        if (okGrayScale) {
            // Rejects input whose layout does not match the mode or that is shorter than
            // w*h*anPlots, returning null instead of writing a partial file.
            if (pixels == null || nCompress != 0 || anPlots != 1 || anBits != 8 || pixels.length < w * h * anPlots) {
                return null;
            }
        } else if (pixels == null || nCompress != 0 || anPlots != 3 || anBits != 24 || pixels.length < w * h * anPlots) {
            return null;
        }

        // nBytesInPix is 3 in both modes because the output is always 24-bit.
        final int nBytesInStr = 4;
        final int nBMPHeaderSize = 14;
        final int nDIBULongs = 10;
        final int nBytesInPix = 3;
        // 2835 pixels per metre is about 72 DPI.
        final int nHorzRes = 2835;
        final int nVertRes = 2835;

        // Rows are DULONG (4 byte) aligned
        int nPadding = (nBytesInStr - ((w * nBytesInPix) % nBytesInStr)) % nBytesInStr;

        // Total file size is a 14-byte file header, a 40-byte info header, 3 bytes per pixel (even
        // for grayscale) and the row padding. For example, w=5 and h=2 give padding 1, so n = 14 +
        // 40 + 30 + 2 = 86.
        int n = nBMPHeaderSize + nDIBULongs * nBytesInStr + w * h * nBytesInPix + nPadding * h;
        int nOffset;
        byte[] pBuf = new byte[n];

        nOffset = 0;
        // Leading text (BM)
        pBuf[nOffset++] = 'B';
        pBuf[nOffset++] = 'M';

        // DWORD bsSize — byte count for BMP
        byte[] pbytes;
        pbytes = toBytes(n, 4, Endianness.LITTLE_ENDIAN);
        if (pbytes == null) return null;
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // bsReserved1,2 (Always 0)
        pBuf[nOffset++] = 0;
        pBuf[nOffset++] = 0;
        pBuf[nOffset++] = 0;
        pBuf[nOffset++] = 0;

        // DWORD bsOffBits — offset to start of BMP bits, in bytes
        pbytes = toBytes((nBMPHeaderSize + nDIBULongs * nBytesInStr), 4, Endianness.LITTLE_ENDIAN);
        // Pixel data starts at byte 54, right after both headers.
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // dsHeaderSize(DWORD)
        pbytes = toBytes(nDIBULongs * 4, 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // dsBitmap — w dimension of the bitmap in pixels
        pbytes = toBytes(w, 4, Endianness.LITTLE_ENDIAN);
        if (pbytes == null) return null;
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // dsWidth — h dimension of the bitmap in pixels (can't be negative)
        pbytes = toBytes(h, 4, Endianness.LITTLE_ENDIAN);
        if (pbytes == null) return null;
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // dsPlanes — number of planes of colors; always 1
        pbytes = toBytes(1, 2, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // dsBitCount — number of bits per pixel; always 24, grayscale is written as 3 equal components
        pbytes = toBytes(24, 2, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // biCompression — Compression. Normally BI_RGB = 0
        pbytes = toBytes(nCompress, 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // biSizeImage — Image size in bytes = Size of pixel part + size of palette = n - length of header
        pbytes = toBytes((n - nBMPHeaderSize - nDIBULongs * nBytesInStr), 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // biXPelsPerMeter — Horizontal resolution in pixels/meter (normally not important)
        pbytes = toBytes(nHorzRes, 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // biYPelsPerMeter — Vertical resolution in pixels/meter (normally not important)
        pbytes = toBytes(nVertRes, 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // biClrUsed — Number of palette colors. 0 = not using palette
        pbytes = toBytes(0, 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // biClrImportant — Important colors. 0 = all important
        pbytes = toBytes(0, 4, Endianness.LITTLE_ENDIAN);
        for (byte aByte : pbytes) pBuf[nOffset++] = aByte;

        // Store pixel rows bottom-up as BGR
        if (okGrayScale) {
            // A positive height in the header means rows are stored bottom-up, so the last source
            // row is written first.
            for (int r = h - 1; r >= 0; r--) {
                // Grayscale has one sample per pixel, so a row spans w entries.
                int o = r * w;
                for (int c = 0; c < w; c++) {
                    int colorBGR = pixels[o + c];

                    // One gray sample is repeated into blue, green and red because the header
                    // always declares 24 bits per pixel.
                    pBuf[nOffset++] = (byte) colorBGR;
                    pBuf[nOffset++] = (byte) colorBGR;
                    pBuf[nOffset++] = (byte) colorBGR;
                }
                // Zero bytes bring each row to a multiple of 4 bytes.
                for (int p = 0; p < nPadding; p++)
                    pBuf[nOffset++] = 0;
            }
        } else {
            int colorsPerPixel = anPlots;
            for (int r = h - 1; r >= 0; r--) {
                int o = r * w * colorsPerPixel;
                for (int c = 0; c < w * colorsPerPixel; c += colorsPerPixel) {
                    int colorBGR = o + c;
                    // The source holds red, green, blue; BMP stores blue, green, red.
                    pBuf[nOffset++] = (byte) (pixels[colorBGR + 2]);
                    pBuf[nOffset++] = (byte) (pixels[colorBGR + 1]);
                    pBuf[nOffset++] = (byte) (pixels[colorBGR]);
                }
                for (int p = 0; p < nPadding; p++)
                    pBuf[nOffset++] = 0;
            }
        }

        return pBuf;
    }

    /**
     * Writes i into exactly size bytes. BigInteger gives the minimal big-endian two's-complement
     * form: 2835 becomes 0B 13, which little-endian padding turns into 13 0B 00 00. Returns null
     * when that form is longer than size. Any int fits in 4 bytes, so only 2-byte fields can fail,
     * e.g. 32768 needs three bytes.
     */
    private static byte[] toBytes(int i, int size, Endianness mode) {
        byte[] result = new byte[size];
        byte[] byteArray = BigInteger.valueOf(i).toByteArray();
        int len = byteArray.length;

        if (len > size) return null;

        int offset = size - len;
        if (mode == Endianness.LITTLE_ENDIAN) {
            // Walks the source from its last, least significant byte; negative k fills the
            // high-order zero padding.
            for (int j = 0, k = len - 1, tmp = -offset; k >= tmp; j++, k--) {
                result[j] = (k >= 0 ? byteArray[k] : 0);
            }
        } else {
            // Negative k emits the leading zero padding before the value bytes.
            for (int j = 0, k = -offset, tmp = len - 1; k <= tmp; j++, k++) {
                result[j] = (k >= 0 ? byteArray[k] : 0);
            }
        }

        return result;
    }


    enum Endianness {
        LITTLE_ENDIAN, BIG_ENDIAN
    }
}
