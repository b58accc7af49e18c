/*
 * Turns the binary payload of a reader response into either a decoded bitmap or a string in a
 * caller-given charset.
 */
package reader.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.DmccResponse;

import java.nio.charset.Charset;

public abstract class ResponseDecoder {
    public static Bitmap toBitmap(DmccResponse response) {
        byte[] jpegBytes = response.getBinaryData();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // RGB_565 stores two bytes per pixel instead of four, with no alpha.
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, opts);
    }

    public static String toText(DmccResponse response, Charset charset) {
        return new String(response.getBinaryData(), charset);
    }
}
