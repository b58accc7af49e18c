package reader.codec;

public abstract class GrayscaleDownscaler {
    /**
     * Halves both dimensions by averaging each 2x2 block of pixels.
     *
     * @param gray one byte per pixel, row by row.
     * @param width full-resolution width, in pixels.
     * @param height full-resolution height, in pixels.
     */
    public static byte[] downsampleHalf(byte[] gray, int width, int height) {
        int outWidth = width / 2;
        int outHeight = height / 2;
        byte[] out = new byte[outWidth * outHeight];
        for (int y = 0; y < outHeight; y++) {
            // Output row y starts at source row 2y; with odd dimensions the last row or column is
            // ignored.
            int src = y * width * 2;
            int dst = y * outWidth;
            for (int x = 0; x < outWidth; x++) {
                int sum = (gray[src] & 0xff)
                        + (gray[src + 1] & 0xff)
                        + (gray[src + width] & 0xff)
                        + (gray[src + width + 1] & 0xff);
                // Truncating average: 10+11+12+13=46, and 46>>2 gives 11.
                out[dst++] = (byte) (sum >> 2);
                src += 2;
            }
        }
        return out;
    }
}
