/*
 * Stand-in for com.lormebex.BarcodeScanner, the barcode decoder library the phone-camera reader
 * calls (a native library that cannot be had). Pure Java: it keeps the decoder state the SDK sets
 * (active codes and subcodes, flags, parameters, minimum lengths, scanning rectangles, target
 * rectangle, direction, level, result type, duplicate filter) and hands the decoding to ZXing.
 * Only the symbologies ZXing reads are decoded. The licence check cannot be made here, so
 * registration always answers -1 (invalid key).
 */
package com.lormebex;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BarcodeScanner {

    /**
     * One decodable symbology: code mask, subcode (0 = the code alone), ZXing format, result type
     * and type name. The code masks are those of the SDK's command table (CameraCommands).
     */
    private static final class Symbol {
        final int code;
        final int subcode;
        final BarcodeFormat format;
        final int type;
        final String name;

        Symbol(int code, int subcode, BarcodeFormat format, int type, String name) {
            this.code = code;
            this.subcode = subcode;
            this.format = format;
            this.type = type;
            this.name = name;
        }
    }

    private static final Symbol[] SYMBOLS = {
            new Symbol(1, 0, BarcodeFormat.DATA_MATRIX, 1, "Data Matrix"),
            new Symbol(2, 0, BarcodeFormat.CODE_39, 2, "Code 39"),
            new Symbol(4, 1, BarcodeFormat.QR_CODE, 13, "QR"),
            new Symbol(8, 0, BarcodeFormat.CODE_128, 11, "Code 128"),
            new Symbol(16, 1, BarcodeFormat.EAN_13, 7, "EAN-13"),
            new Symbol(16, 2, BarcodeFormat.EAN_8, 8, "EAN-8"),
            new Symbol(16, 4, BarcodeFormat.UPC_A, 9, "UPC-A"),
            new Symbol(16, 8, BarcodeFormat.UPC_E, 10, "UPC-E"),
            new Symbol(32, 0, BarcodeFormat.PDF_417, 12, "PDF417"),
            new Symbol(128, 0, BarcodeFormat.AZTEC, 14, "Aztec"),
            new Symbol(256, 0, BarcodeFormat.RSS_14, 3, "DataBar Omnidirectional"),
            new Symbol(256, 0, BarcodeFormat.RSS_EXPANDED, 5, "DataBar Expanded"),
            new Symbol(512, 0, BarcodeFormat.ITF, 15, "Interleaved 2 of 5"),
            new Symbol(1024, 0, BarcodeFormat.CODE_93, 17, "Code 93"),
            new Symbol(2048, 0, BarcodeFormat.CODABAR, 18, "Codabar"),
            new Symbol(65536, 0, BarcodeFormat.MAXICODE, 29, "MaxiCode"),
    };

    /** Symbology identifiers of GS1 data: GS1-128, DataBar, GS1 Data Matrix, GS1 QR, GS1 Aztec. */
    private static final List<String> GS1_IDENTIFIERS = Arrays.asList("]C1", "]e0", "]d2", "]Q3", "]z1");

    private static final Charset[] CHARSETS = {StandardCharsets.UTF_8, StandardCharsets.ISO_8859_1, Charset.forName("Shift_JIS")};

    /** Global flag (code 0): more than one code per image. */
    private static final int FLAG_MULTI = 256;

    private static int activeCodes = 0;
    private static final Map<Integer, Integer> subcodes = new HashMap<>();
    private static final Map<Integer, Integer> flags = new HashMap<>();
    private static final Map<String, Integer> params = new HashMap<>();
    private static final Map<Integer, Integer> minLengths = new HashMap<>();
    private static final Map<Integer, float[]> scanningRects = new HashMap<>();
    private static final float[] targetRect = new float[4];
    private static int direction = 3;
    private static int level = 2;
    private static int resultType = 2;
    private static int duplicatesTimeout = 0;
    private static final Map<String, Long> duplicates = new HashMap<>();

    static {
        subcodes.put(4, 5);
        subcodes.put(16, 15);
    }

    private BarcodeScanner() {
    }

    /** Licence check. A key cannot be validated here, so every key is refused: -1, invalid key. */
    public static int MWBregisterSDK(String key, Context context) {
        return -1;
    }

    /** Licence check with custom data; refused like MWBregisterSDK. */
    public static int MWBregisterSDKCustom(String key, String customData, Context context) {
        return -1;
    }

    public static synchronized void MWBsetActiveCodes(int codeMask) {
        activeCodes = codeMask;
    }

    public static synchronized int MWBgetActiveCodes() {
        return activeCodes;
    }

    public static synchronized void MWBenableCode(int codeMask) {
        activeCodes |= codeMask;
    }

    public static synchronized void MWBdisableCode(int codeMask) {
        activeCodes &= ~codeMask;
    }

    public static synchronized void MWBsetActiveSubcodes(int codeMask, int subcodeMask) {
        subcodes.put(codeMask, subcodeMask);
    }

    public static synchronized int MWBgetActiveSubcodes(int codeMask) {
        return get(subcodes, codeMask);
    }

    public static synchronized void MWBenableSubcode(int codeMask, int subcodeMask) {
        subcodes.put(codeMask, get(subcodes, codeMask) | subcodeMask);
    }

    public static synchronized void MWBdisableSubcode(int codeMask, int subcodeMask) {
        subcodes.put(codeMask, get(subcodes, codeMask) & ~subcodeMask);
    }

    /** Code 0 holds the global flags. */
    public static synchronized void MWBenableFlag(int codeMask, int flag) {
        flags.put(codeMask, get(flags, codeMask) | flag);
    }

    public static synchronized void MWBdisableFlag(int codeMask, int flag) {
        flags.put(codeMask, get(flags, codeMask) & ~flag);
    }

    public static synchronized int MWBgetFlags(int codeMask) {
        return get(flags, codeMask);
    }

    public static synchronized void MWBsetParam(int codeMask, int paramId, int value) {
        params.put(codeMask + ":" + paramId, value);
    }

    public static synchronized int MWBgetParam(int codeMask, int paramId) {
        Integer value = params.get(codeMask + ":" + paramId);
        return value != null ? value : 0;
    }

    /** Results of the code with fewer characters are dropped. */
    public static synchronized void MWBsetMinLength(int codeMask, int minLength) {
        minLengths.put(codeMask, minLength);
    }

    /** Bit 0 horizontal, bit 1 vertical, bit 2 omnidirectional; vertical codes are read from a turned image. */
    public static synchronized void MWBsetDirection(int directionMask) {
        direction = directionMask;
    }

    public static synchronized int MWBgetDirection() {
        return direction;
    }

    /** Effort 1 to 5; from 3 on ZXing tries harder. */
    public static synchronized void MWBsetLevel(int effort) {
        level = effort;
    }

    public static synchronized void MWBsetResultType(int type) {
        resultType = type;
    }

    public static synchronized int MWBgetResultType() {
        return resultType;
    }

    /** Scanning rectangle of a code in percent of the image: left, top, width, height. */
    public static void MWBsetScanningRect(int codeMask, Rect rect) {
        MWBsetScanningRect(codeMask, rect.left, rect.top, rect.right, rect.bottom);
    }

    public static synchronized void MWBsetScanningRect(int codeMask, float left, float top, float width, float height) {
        scanningRects.put(codeMask, new float[]{left, top, width, height});
    }

    /** Target rectangle in percent: left, top, width, height. */
    public static synchronized void MWBsetTargetRect(float left, float top, float width, float height) {
        targetRect[0] = left;
        targetRect[1] = top;
        targetRect[2] = width;
        targetRect[3] = height;
    }

    /** A new RectF holding left, top, width and height. */
    public static synchronized RectF MWBgetTargetRect() {
        return new RectF(targetRect[0], targetRect[1], targetRect[2], targetRect[3]);
    }

    /** A code registered by MWBsetDuplicate is not reported again for this many seconds; 0 turns the filter off. */
    public static synchronized void MWBsetDuplicatesTimeout(int seconds) {
        duplicatesTimeout = seconds;
    }

    public static synchronized void MWBsetDuplicate(byte[] bytes, int length) {
        if (bytes != null) {
            duplicates.put(new String(bytes, 0, Math.min(length, bytes.length), StandardCharsets.ISO_8859_1), System.currentTimeMillis());
        }
    }

    /** A stable id of this device, 32 hex digits derived from its build. */
    public static String MWBgetDeviceID() {
        String build = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(build.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase();
    }

    /**
     * Scans an 8-bit gray image (row-major, at least width * height bytes, so an NV21 frame
     * works too) inside the union of the scanning rectangles of the active codes.
     *
     * @return null when nothing (or only a recent duplicate) is found, else the results for MWResults
     */
    public static synchronized byte[] MWBscanGrayscaleImage(byte[] gray, int width, int height) {
        List<BarcodeFormat> formats = new ArrayList<>();
        for (Symbol s : SYMBOLS) {
            if ((activeCodes & s.code) != 0 && (s.subcode == 0 || (get(subcodes, s.code) & s.subcode) != 0)) {
                formats.add(s.format);
            }
        }
        if (formats.isEmpty() || gray == null || width <= 0 || height <= 0 || gray.length < width * height) {
            return null;
        }

        // union of the scanning rectangles of the active codes, in pixels
        float l = 100, t = 100, r = 0, b = 0;
        for (int code = 1; code != 0 && code <= activeCodes; code <<= 1) {
            if ((activeCodes & code) != 0) {
                float[] rect = scanningRects.containsKey(code) ? scanningRects.get(code) : new float[]{2, 2, 96, 96};
                l = Math.min(l, rect[0]);
                t = Math.min(t, rect[1]);
                r = Math.max(r, rect[0] + rect[2]);
                b = Math.max(b, rect[1] + rect[3]);
            }
        }
        int left = clamp((int) Math.floor(l * width / 100f), width);
        int top = clamp((int) Math.floor(t * height / 100f), height);
        int cropWidth = clamp((int) Math.ceil(r * width / 100f), width) - left;
        int cropHeight = clamp((int) Math.ceil(b * height / 100f), height) - top;
        if (cropWidth <= 0 || cropHeight <= 0) {
            return null;
        }

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (level >= 3) {
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        }
        boolean multi = (get(flags, 0) & FLAG_MULTI) != 0;

        List<MWResult> found = new ArrayList<>();
        LuminanceSource source = new PlanarYUVLuminanceSource(gray, width, height, left, top, cropWidth, cropHeight, false);
        for (Result res : decode(source, hints, multi)) {
            addResult(found, res, left, top, cropHeight, false, width, height);
        }

        // Codes standing upright are read from the crop turned a quarter counter-clockwise.
        boolean linear = false;
        for (BarcodeFormat f : formats) {
            linear |= isLinear(f);
        }
        if (linear && (direction & 6) != 0 && (multi || found.isEmpty())) {
            byte[] turned = new byte[cropWidth * cropHeight];
            for (int y = 0; y < cropHeight; y++) {
                for (int x = 0; x < cropWidth; x++) {
                    turned[(cropWidth - 1 - x) * cropHeight + y] = gray[(top + y) * width + left + x];
                }
            }
            source = new PlanarYUVLuminanceSource(turned, cropHeight, cropWidth, 0, 0, cropHeight, cropWidth, false);
            for (Result res : decode(source, hints, multi)) {
                addResult(found, res, left, top, cropWidth, true, width, height);
            }
        }

        if (found.isEmpty()) {
            return null;
        }
        return MWResults.pack(found);
    }

    private static List<Result> decode(LuminanceSource source, Map<DecodeHintType, Object> hints, boolean multi) {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        MultiFormatReader reader = new MultiFormatReader();
        try {
            if (multi) {
                return Arrays.asList(new GenericMultipleBarcodeReader(reader).decodeMultiple(bitmap, hints));
            }
            return Arrays.asList(reader.decode(bitmap, hints));
        } catch (ReaderException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Adds a ZXing result unless it is too short, a recent duplicate or already found. Points are
     * moved back into the image; for a turned crop (x, y) comes from (extent - 1 - y, x).
     */
    private static void addResult(List<MWResult> found, Result res, int left, int top, int extent, boolean turned,
                                  int width, int height) {
        Symbol symbol = null;
        for (Symbol s : SYMBOLS) {
            if (s.format == res.getBarcodeFormat()) symbol = s;
        }
        if (symbol == null || res.getText().length() < get(minLengths, symbol.code)) {
            return;
        }

        MWResult result = new MWResult();
        result.text = res.getText();
        result.type = symbol.type;
        result.typeName = symbol.name;
        result.imageWidth = width;
        result.imageHeight = height;

        // The data bytes are the byte segments when they spell the text, else the text in UTF-8.
        result.bytes = res.getText().getBytes(StandardCharsets.UTF_8);
        result.textEncoding = "UTF-8";
        Object segments = res.getResultMetadata() != null ? res.getResultMetadata().get(ResultMetadataType.BYTE_SEGMENTS) : null;
        if (segments instanceof List) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (Object segment : (List<?>) segments) {
                data.write((byte[]) segment, 0, ((byte[]) segment).length);
            }
            for (Charset charset : CHARSETS) {
                if (new String(data.toByteArray(), charset).equals(res.getText())) {
                    result.bytes = data.toByteArray();
                    result.textEncoding = charset.name();
                    break;
                }
            }
        }
        result.bytesLength = result.bytes.length;

        Object identifier = res.getResultMetadata() != null ? res.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER) : null;
        result.isGS1 = identifier != null && GS1_IDENTIFIERS.contains(identifier.toString());

        String key = new String(result.bytes, StandardCharsets.ISO_8859_1);
        Long seen = duplicates.get(key);
        if (duplicatesTimeout > 0 && seen != null && System.currentTimeMillis() - seen < duplicatesTimeout * 1000L) {
            return;
        }
        for (MWResult other : found) {
            if (other.type == result.type && other.text.equals(result.text)) return;
        }

        List<PointF> points = new ArrayList<>();
        if (res.getResultPoints() != null) {
            for (ResultPoint p : res.getResultPoints()) {
                if (p != null) {
                    points.add(turned ? new PointF(left + extent - 1 - p.getY(), top + p.getX())
                            : new PointF(left + p.getX(), top + p.getY()));
                }
            }
        }
        result.locationPoints = MWLocation.of(points, res.getBarcodeFormat(), width, height);
        found.add(result);
    }

    private static boolean isLinear(BarcodeFormat format) {
        return format != BarcodeFormat.QR_CODE && format != BarcodeFormat.DATA_MATRIX && format != BarcodeFormat.AZTEC
                && format != BarcodeFormat.MAXICODE && format != BarcodeFormat.PDF_417;
    }

    private static int get(Map<Integer, Integer> map, int key) {
        Integer value = map.get(key);
        return value != null ? value : 0;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(max, value));
    }

    /**
     * Corners of a decoded code, clockwise from its top left corner.
     */
    public static class MWLocation {
        public PointF p1;
        public PointF p2;
        public PointF p3;
        public PointF p4;

        MWLocation(PointF p1, PointF p2, PointF p3, PointF p4) {
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.p4 = p4;
        }

        /**
         * A quadrangle from ZXing's points: a QR code's finder centres (bottom left, top left, top
         * right) give a parallelogram; the two points of a linear code farthest apart (the ends
         * of its scan line) a band an eighth of its length thick; four corners are put in order;
         * other points give their bounds, and none the whole image.
         */
        static MWLocation of(List<PointF> pts, BarcodeFormat format, int width, int height) {
            if (format == BarcodeFormat.QR_CODE && pts.size() >= 3) {
                PointF bl = pts.get(0), tl = pts.get(1), tr = pts.get(2);
                return new MWLocation(tl, tr, new PointF(tr.x + bl.x - tl.x, tr.y + bl.y - tl.y), bl);
            }
            if (isLinear(format) && pts.size() >= 2) {
                PointF a = pts.get(0), c = pts.get(1);
                for (PointF p : pts) {
                    for (PointF q : pts) {
                        if (Math.hypot(q.x - p.x, q.y - p.y) > Math.hypot(c.x - a.x, c.y - a.y)) {
                            a = p;
                            c = q;
                        }
                    }
                }
                if (a.x + a.y > c.x + c.y) {
                    PointF swap = a;
                    a = c;
                    c = swap;
                }
                // normal of the scan line, pointing up for a horizontal line
                float nx = (c.y - a.y) / 8f, ny = -(c.x - a.x) / 8f;
                return new MWLocation(new PointF(a.x + nx, a.y + ny), new PointF(c.x + nx, c.y + ny),
                        new PointF(c.x - nx, c.y - ny), new PointF(a.x - nx, a.y - ny));
            }
            if (pts.size() == 4) {
                float cx = 0, cy = 0;
                for (PointF p : pts) {
                    cx += p.x / 4;
                    cy += p.y / 4;
                }
                final float fx = cx, fy = cy;
                List<PointF> sorted = new ArrayList<>(pts);
                // by angle around the centre, which runs clockwise with y pointing down
                sorted.sort((p, q) -> Double.compare(Math.atan2(p.y - fy, p.x - fx), Math.atan2(q.y - fy, q.x - fx)));
                int first = 0;
                for (int i = 1; i < 4; i++) {
                    if (sorted.get(i).x + sorted.get(i).y < sorted.get(first).x + sorted.get(first).y) first = i;
                }
                return new MWLocation(sorted.get(first), sorted.get((first + 1) % 4), sorted.get((first + 2) % 4),
                        sorted.get((first + 3) % 4));
            }
            float l = pts.isEmpty() ? 0 : Float.MAX_VALUE, t = l, r = pts.isEmpty() ? width : 0, b = pts.isEmpty() ? height : 0;
            for (PointF p : pts) {
                l = Math.min(l, p.x);
                t = Math.min(t, p.y);
                r = Math.max(r, p.x);
                b = Math.max(b, p.y);
            }
            return new MWLocation(new PointF(l, t), new PointF(r, t), new PointF(r, b), new PointF(l, b));
        }
    }

    /**
     * One decoded code.
     */
    public static class MWResult {
        public String text;
        public byte[] bytes;
        public int bytesLength;
        public int type;
        public String typeName;
        public boolean isGS1;
        public String textEncoding;
        public int imageWidth;
        public int imageHeight;
        public MWLocation locationPoints;
        public int modulesCountX;
        public float moduleSizeX;
        public float moduleSizeY;
    }

    /**
     * The results MWBscanGrayscaleImage returns, read back from its bytes.
     */
    public static class MWResults {
        public int count;
        private final List<MWResult> results = new ArrayList<>();

        public MWResults(byte[] raw) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
                count = in.readInt();
                for (int i = 0; i < count; i++) {
                    MWResult r = new MWResult();
                    r.text = in.readUTF();
                    r.bytes = new byte[in.readInt()];
                    in.readFully(r.bytes);
                    r.bytesLength = r.bytes.length;
                    r.type = in.readInt();
                    r.typeName = in.readUTF();
                    r.isGS1 = in.readBoolean();
                    r.textEncoding = in.readUTF();
                    r.imageWidth = in.readInt();
                    r.imageHeight = in.readInt();
                    PointF[] p = new PointF[4];
                    for (int j = 0; j < 4; j++) {
                        p[j] = new PointF(in.readFloat(), in.readFloat());
                    }
                    r.locationPoints = new MWLocation(p[0], p[1], p[2], p[3]);
                    r.modulesCountX = in.readInt();
                    r.moduleSizeX = in.readFloat();
                    r.moduleSizeY = in.readFloat();
                    results.add(r);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("not a result of MWBscanGrayscaleImage", e);
            }
        }

        public MWResult getResult(int index) {
            return results.get(index);
        }

        static byte[] pack(List<MWResult> results) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(results.size());
                for (MWResult r : results) {
                    out.writeUTF(r.text);
                    out.writeInt(r.bytes.length);
                    out.write(r.bytes);
                    out.writeInt(r.type);
                    out.writeUTF(r.typeName);
                    out.writeBoolean(r.isGS1);
                    out.writeUTF(r.textEncoding);
                    out.writeInt(r.imageWidth);
                    out.writeInt(r.imageHeight);
                    for (PointF p : new PointF[]{r.locationPoints.p1, r.locationPoints.p2, r.locationPoints.p3, r.locationPoints.p4}) {
                        out.writeFloat(p.x);
                        out.writeFloat(p.y);
                    }
                    out.writeInt(r.modulesCountX);
                    out.writeFloat(r.moduleSizeX);
                    out.writeFloat(r.moduleSizeY);
                }
                out.flush();
                return bytes.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
