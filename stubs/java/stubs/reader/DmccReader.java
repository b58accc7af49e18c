/*
 * Stands in for a DMCC barcode reader device (the network, Bluetooth or MX reader the SDK talks
 * to), written from what the SDK sends and expects. Bytes go in through feed() or run(), replies go
 * out to an OutputStream, so any transport can carry it. On TRIGGER ON it "reads" the code text it
 * was given, rendered as a QR code, and sends the results the session subscribed to.
 */
package stubs.reader;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvilio.cmbsdk.DmccResponseStatus;
import com.solvilio.cmbsdk.enums.Symbology;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class DmccReader {
    // "||0:<id>;1[;extra]>COMMAND"; the login line "||;1>..." has no id and gets no reply.
    private static final Pattern FRAME = Pattern.compile("^\\|\\|\\d?(?::(\\d+))?(?:;[^>]*)?>(.*)$");
    private static final String USER = "admin";

    private final OutputStream out;
    private final String codeText;
    private final String password;
    private final Map<String, String> settings = new HashMap<>();
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private boolean loggedIn;
    private String user;
    private int resultTypes;
    private int resultId;
    private volatile boolean answering = true;

    /** password null: no login (the MX service path); otherwise user "admin" and this password. */
    public DmccReader(OutputStream out, String codeText, String password) {
        this.out = out;
        this.codeText = codeText;
        this.password = password;
        this.loggedIn = password == null;
        setDefaults();
    }

    private void setDefaults() {
        settings.clear();
        for (Symbology symbology : Symbology.values()) {
            settings.put(symbology.getDMCC(), "ON");
        }
        settings.put("LIGHT.INTERNAL-ENABLE", "ON");
        settings.put("LIVEIMG.MODE", "0");
        resultTypes = 0;
    }

    /** While false, commands are read and neither run nor answered. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Feeds bytes from the input until it ends. */
    public void run(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            feed(buffer, 0, n);
        }
    }

    public void feed(byte[] data, int offset, int length) throws IOException {
        for (int i = offset; i < offset + length; i++) {
            if (data[i] != '\n') {
                line.write(data[i]);
                continue;
            }
            String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            line.reset();
            handleLine(text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
        }
    }

    public void sendStatusEvent(boolean online) throws IOException {
        String event = "<event><connection><status>" + (online ? "online" : "offline")
                + "</status></connection></event>";
        sendBody("||", DmccResponseStatus.STATUS_EVENT, event.getBytes(StandardCharsets.UTF_8));
    }

    private void handleLine(String text) throws IOException {
        if (!loggedIn) {
            if (user == null) {
                user = text;
            } else {
                loggedIn = USER.equals(user) && password.equals(text);
                user = null;
                send((loggedIn ? "Login succeeded" : "Login failed") + "\r\n");
            }
            return;
        }
        Matcher frame = FRAME.matcher(text);
        if (!frame.matches() || !answering) {
            return;
        }
        String[] words = frame.group(2).trim().split("\\s+");
        if (frame.group(1) == null) {
            // The login's own "SET DATA.RESULT-TYPE 0" applies without a reply.
            execute(words, "||");
        } else {
            execute(words, "||0:" + frame.group(1));
        }
    }

    private void execute(String[] words, String header) throws IOException {
        String verb = words[0].toUpperCase(Locale.US);
        String name = words.length > 1 ? words[1].toUpperCase(Locale.US) : "";
        DmccResponseStatus status = DmccResponseStatus.NO_ERROR;
        String payload = "";
        if (verb.equals("GET") && words.length == 2) {
            if (name.equals("DEVICE.TYPE")) {
                // The device type is a fixed text here, whereas a real reader reports its own
                // model.
                payload = "DMCC stand-in";
            } else if (name.equals("BATTERY.CHARGE")) {
                // The charge is always 100 here, whereas a real battery-powered reader reports its
                // measured charge.
                payload = "100";
            } else if (name.equals("DATA.RESULT-TYPE")) {
                payload = Integer.toString(resultTypes);
            } else if (settings.containsKey(name)) {
                payload = settings.get(name);
            } else {
                status = DmccResponseStatus.INVALID_COMMAND;
            }
        } else if (verb.equals("SET") && words.length == 3) {
            status = set(name, words[2].toUpperCase(Locale.US));
        } else if (verb.equals("SET") || verb.equals("GET")) {
            status = DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
        } else if (verb.equals("TRIGGER") && (name.equals("ON") || name.equals("OFF"))) {
            send(header + "[" + status.getValue() + "]\r\n");
            if (name.equals("ON")) {
                sendResults();
            }
            return;
        } else if (verb.equals("LIVEIMG.SEND") && words.length == 4) {
            sendLiveImage(header, words);
            return;
        } else if (verb.equals("COM.BUFFER-START-SEND") && words.length == 1) {
            // Nothing is buffered: results go out as soon as they are read.
        } else if (verb.equals("CONFIG.DEFAULT") && words.length == 1) {
            setDefaults();
        } else if (verb.equals("BEEP") && words.length == 3) {
            status = words[1].matches("\\d+") && words[2].matches("\\d+") ? status
                    : DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
        } else {
            status = DmccResponseStatus.INVALID_COMMAND;
        }
        if (!header.equals("||")) {
            send(header + "[" + status.getValue() + "]" + escape(payload) + "\r\n");
        }
    }

    private DmccResponseStatus set(String name, String value) {
        boolean number = value.matches("\\d+");
        switch (name) {
            case "COM.DMCC-RESPONSE":
            case "COM.DMCC-HEADER":
                // Only the reply format and header the SDK parses: response format 1, header on.
                return value.equals("1") ? DmccResponseStatus.NO_ERROR : DmccResponseStatus.PARAMETER_REJECTED;
            case "COM.DMCC-EVENT":
            case "MOBILE-DEVICE.BATTERY-STATE":
                return number ? DmccResponseStatus.NO_ERROR : DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
            case "DATA.RESULT-TYPE":
                if (!number) {
                    return DmccResponseStatus.INVALID_PARAM_OR_MISSING_FEATURE;
                }
                resultTypes = Integer.parseInt(value);
                return DmccResponseStatus.NO_ERROR;
            case "LIVEIMG.MODE":
                if (!value.matches("[0-2]")) {
                    return DmccResponseStatus.PARAMETER_REJECTED;
                }
                settings.put(name, value);
                return DmccResponseStatus.NO_ERROR;
            default:
                if (!settings.containsKey(name)) {
                    return DmccResponseStatus.INVALID_COMMAND;
                }
                if (!value.equals("ON") && !value.equals("OFF")) {
                    return DmccResponseStatus.PARAMETER_REJECTED;
                }
                settings.put(name, value);
                return DmccResponseStatus.NO_ERROR;
        }
    }

    /** Result bits of SET DATA.RESULT-TYPE: 1 and 128 read string, 2 XML, 8 image, 16 graphics. */
    private void sendResults() throws IOException {
        int id = ++resultId;
        // Only the QR setting decides whether the read is good, and the symbology is always QR; a
        // real reader decodes whatever code is in view with any enabled symbology.
        boolean good = "ON".equals(settings.get(Symbology.QR.getDMCC()));
        String text = good ? codeText : "";
        String header = "||::" + id;
        if ((resultTypes & 2) != 0) {
            String xml = "<?xml version=\"1.0\"?>\r\n<result id=\"" + id + "\" image_id=\"" + id + "\" version=\"1\">\r\n"
                    + "<general>\r\n<status>" + (good ? "GOOD READ" : "BAD READ") + "</status>\n"
                    + "<readStringEncoding>UTF-8</readStringEncoding>\n"
                    + "<full_string encoding=\"base64\">"
                    + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "</full_string>\n"
                    + "<isGS1>0</isGS1>\n<symbology>QR</symbology>\n</general>\n</result>\n";
            sendBody(header, DmccResponseStatus.XML_RESULT, xml.getBytes(StandardCharsets.UTF_8));
        }
        if ((resultTypes & (1 | 128)) != 0) {
            send(header + "[" + DmccResponseStatus.READ_STRING.getValue() + "]" + escape(text) + "\r\n");
        }
        if ((resultTypes & 8) != 0) {
            sendBody(header, DmccResponseStatus.IMAGE, renderImage(0, 1, 90));
        }
        if ((resultTypes & 16) != 0) {
            BitMatrix code = renderCode();
            int[] box = code.getEnclosingRectangle();
            String svg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<svg id=\"" + id
                    + "\" xmlns=\"http://www.w3.org/2000/svg\" width=\"" + code.getWidth() + "\" height=\"" + code.getHeight()
                    + "\"><g id=\"" + id + "\" stroke=\"#00FF00\" fill=\"none\"><polygon points=\""
                    + box[0] + "," + box[1] + " " + (box[0] + box[2]) + "," + box[1] + " "
                    + (box[0] + box[2]) + "," + (box[1] + box[3]) + " " + box[0] + "," + (box[1] + box[3])
                    + "\"/></g></svg>";
            sendBody(header, DmccResponseStatus.IMAGE_GRAPHICS, svg.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** LIVEIMG.SEND size(0..3, 1/2^n) format(0 BMP, 1 JPEG) quality(0..100), in live image mode 2. */
    private void sendLiveImage(String header, String[] words) throws IOException {
        String args = words[1] + " " + words[2] + " " + words[3];
        if (!args.matches("[0-3] [01] \\d{1,3}") || Integer.parseInt(words[3]) > 100
                || !"2".equals(settings.get("LIVEIMG.MODE"))) {
            send(header + "[" + DmccResponseStatus.PARAMETER_REJECTED.getValue() + "]\r\n");
            return;
        }
        sendBody(header, DmccResponseStatus.NO_ERROR,
                renderImage(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
    }

    private BitMatrix renderCode() throws IOException {
        try {
            return new QRCodeWriter().encode(codeText, BarcodeFormat.QR_CODE, 256, 256);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private byte[] renderImage(int size, int format, int quality) throws IOException {
        BitMatrix code = renderCode();
        int scale = 1 << size;
        BufferedImage image = new BufferedImage(code.getWidth() / scale, code.getHeight() / scale, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, code.get(x * scale, y * scale) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format == 0 ? "bmp" : "jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (format == 1) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
        }
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(bytes)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return bytes.toByteArray();
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("|", "\\|").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

    private void sendBody(String header, DmccResponseStatus status, byte[] body) throws IOException {
        synchronized (out) {
            out.write((header + "[" + status.getValue() + "]" + body.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        }
    }

    private void send(String text) throws IOException {
        synchronized (out) {
            out.write(text.getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
    }
}
