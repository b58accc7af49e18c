/*
 * Converts reader SDK enum values into fixed numeric codes through two static switches that share
 * no state; any value without a case yields 0.
 */
package reader.codec;

import com.solvilio.cmbsdk.enums.Symbology;
import com.solvilio.cmbsdk.readerdevice.ReaderDevice;

public abstract class ReaderCodes {
    /** Maps an SDK symbology to its numeric code; 0 when it has none. */
    public static int symbologyCode(Symbology symbology) {
        // Starts at 0 so a symbology with no case falls through the default and returns 0; a null
        // argument throws NullPointerException at the switch.
        int code = 0;
        switch (symbology) {
            case DATAMATRIX: code = 1; break;
            // C39 and C39_CONVERT_TO_C32 share code 2, so the result cannot tell them apart.
            case C39:
            case C39_CONVERT_TO_C32: code = 2; break;
            case DATABAR: code = 3; break;
            case UPC_EAN: code = 10; break;
            case C128: code = 11; break;
            case PDF417: code = 12; break;
            case QR: code = 13; break;
            case AZTECCODE: code = 14; break;
            case I2O5: code = 15; break;
            case C25: code = 16; break;
            case C93: code = 17; break;
            case CODABAR: code = 18; break;
            case DOTCODE: code = 19; break;
            case C11: code = 22; break;
            case MSI: code = 23; break;
            case MAXICODE: code = 29; break;
            case POSTNET: code = 30; break;
            case PLANET: code = 31; break;
            case FOUR_STATE_IMB: code = 32; break;
            case FOUR_STATE_RMC: code = 33; break;
            case MICROPDF417: code = 34; break;
            case FOUR_STATE_AUS: code = 36; break;
            case TELEPEN: code = 37; break;
            default:
                break;
        }
        return code;
    }

    public static int resultParserCode(ReaderDevice.ResultParser rp) {
        int code = 0;
        switch (rp) {
            // AUTO returns 255, with all eight low bits set, while each other parser gets a
            // distinct power of two from 1 to 32; a parser with no case keeps 0.
            case AUTO: code = 255; break;
            case GS1: code = 1; break;
            case IUID: code = 2; break;
            case HIBC: code = 16; break;
            case ISBT128: code = 4; break;
            case AAMVA: code = 8; break;
            case SCM: code = 32; break;
        }
        return code;
    }
}
