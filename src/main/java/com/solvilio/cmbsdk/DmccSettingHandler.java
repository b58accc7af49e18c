/*
 * Maps one scanner setting, chosen by a CommandName, onto the BarcodeScanner decoder and the
 * shared CameraConnector, and answers GET, SET and OTHER requests with short text replies. execute
 * picks a branch by where the setting's ordinal falls among CameraCommands.groupBounds. Inside
 * that branch it checks the argument count and ranges, then changes decoder codes, subcodes, flags
 * or params, or writes connector fields. Accepted SETs usually store their arguments in
 * currentValues, which later GETs and save read back. load turns saved strings back into integer
 * arrays and replays them through execute with length -1, so restored values go through the same
 * checks and side effects as a live SET.
 */
package com.solvilio.cmbsdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import camera.CameraDriverConfig;

import com.lormebex.BarcodeScanner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each instance serves only the setting given to its constructor and keeps that setting's last
 * accepted values. It reaches the decoder through BarcodeScanner's static calls and the camera
 * side through connector, and it also uses inherited CameraCommands state such as groupBounds, the
 * check-flag tables, deviceName and maxThreads.
 */
class DmccSettingHandler extends CameraCommands {
    /**
     * Shared camera state that many SET branches write and several GET branches read, such as
     * expectedResults, the multicode limits, preview, torch state and timing values; it is set
     * once in the constructor and never reassigned here.
     */
    private final CameraConnector connector;
    final CommandName setting;
    /**
     * Last accepted arguments for this setting, starting as the setting's defaults. GET branches
     * that answer from stored values read it, and save serialises it, so SET branches assign it
     * after their checks and side effects have succeeded.
     */
    int[] currentValues;

    /**
     * Code ids whose whole-code state setSubcodeEnabled keeps in step with their subcodes. The
     * list holds boxed Integers, so contains(id) with an int id matches by value after autoboxing.
     */
    private final ArrayList codesWithSubcodes = new ArrayList(Arrays.asList(256, 32768, 64));

    /**
     * Seeds currentValues from cmd.defaultValues(), so a GET or save before any SET reports the
     * defaults; nothing reaches the decoder or connector until a SET or load runs.
     */
    DmccSettingHandler(CameraConnector connector, CommandName cmd) {
        this.connector = connector;
        this.setting = cmd;
        currentValues = cmd.defaultValues();
    }

    /**
     * True only when every bit of id is among the active codes; for example id 8 with active codes
     * 12 gives 8 & 12 = 8, so true, while id 3 with 12 gives 0, so false.
     */
    private boolean isCodeEnabled(int id) {
        return (id & BarcodeScanner.MWBgetActiveCodes()) == id;
    }

    /**
     * The same all-bits test, made against the subcodes currently active on code id rather than
     * the active codes.
     */
    private boolean isSubcodeEnabled(int id, int subcode) {
        return (subcode & BarcodeScanner.MWBgetActiveSubcodes(id)) == subcode;
    }

    /**
     * Clears each flag in flagIds on code id, one decoder call per entry, so that afterwards none
     * of the listed flags is set on that code.
     */
    public static void disableFlags(int id, int[] flagIds) {
        for (int flagId: flagIds) {
            BarcodeScanner.MWBdisableFlag(id, flagId);
        }
    }

    /**
     * Parses a space-separated integer string, for example "1 4 20" into {1, 4, 20}, and applies
     * it as a SET with len -1, which each length check in execute admits. Null or empty text is
     * skipped, so currentValues keeps its defaults; a non-numeric part makes Integer.parseInt
     * throw NumberFormatException, which is not caught here.
     */
    private void applyStoredValue(String value) {
        if (!TextUtils.isEmpty(value)) {
            // Splitting on one space matches the format valuesToString writes, so saved strings
            // round-trip into the same arrays.
            String[] parts = value.split(" ");
            int[] parsedValues = new int[parts.length];
            for (int i = 0; i < parts.length; i++) parsedValues[i] = Integer.parseInt(parts[i]);
            execute(CommandType.SET, parsedValues, -1);
        }
    }

    /**
     * Joins currentValues with single spaces, for example {1, 4, 20} gives "1 4 20"; a null or
     * empty array gives the empty string, which applyStoredValue later skips.
     */
    private String valuesToString() {
        StringBuilder sb = new StringBuilder();
        if (currentValues != null && currentValues.length > 0) {
            sb.append(currentValues[0]);
            for (int i = 1; i < currentValues.length; i++) sb.append(" ").append(currentValues[i]);
        }
        return sb.toString();
    }

    /**
     * All-bits test of flag against the flags currently set on code id; the GET branches pass
     * codeIds()[1] as the flag.
     */
    public final boolean isFlagSet(int id, int flag) {
        return (flag & BarcodeScanner.MWBgetFlags(id)) == flag;
    }

    /**
     * Toggles one subcode, then for codes listed in codesWithSubcodes keeps the parent code
     * consistent: enabling any subcode enables the code, and disabling one disables the code only
     * once no subcode stays active. For other ids only the subcode changes.
     */
    public void setSubcodeEnabled(int id, int subcode, boolean enabled) {
        if (enabled) BarcodeScanner.MWBenableSubcode(id, subcode);
        else BarcodeScanner.MWBdisableSubcode(id, subcode);
        // The active-subcode count is read after the disable call above, so it sees what remains;
        // a code with two subcodes on stays enabled when one of them is turned off.
        if (codesWithSubcodes.contains(id)) {
            if (enabled) BarcodeScanner.MWBenableCode(id);
            else if (BarcodeScanner.MWBgetActiveSubcodes(id) == 0) BarcodeScanner.MWBdisableCode(id);
        }
    }

    // Settings are grouped by ordinal ranges; each group shares how its value is read and written.
    public String execute(CommandType type, int[] args, int len) {
        // res stays empty when the setting matches no case in its group or the type matches no
        // branch, so such requests return the empty string. len is the argument count, or -1 from
        // applyStoredValue; GET requests with a positive len return "102", and SET checks compare
        // len with the count each setting needs.
        String res = "";
        // First group: whole-code toggles, except that a setting whose codeIds()[0] is 64 is
        // handled as the subcode codeIds()[1] on that code.
        if (setting.ordinal() >= 0 && CameraCommands.groupBounds[0] > setting.ordinal()) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                // For code 64 the reply follows the subcode test, otherwise the whole-code test;
                // for example active codes 12 with codeIds()[0] 4 gives ON.
                if (setting.codeIds()[0] == 64 ? !isSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1]) : !isCodeEnabled(setting.codeIds()[0])) {
                    res = "OFF";
                } else {
                    res = "ON";
                }
            } else if (type == CommandType.SET) {
                // Any args[0] other than 1 turns the code or subcode off, so 0 and 2 act alike
                // here.
                if (len == -1 || len == 1) {
                    if (setting.codeIds()[0] == 64) {
                        setSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1], args[0] == 1);
                    } else {
                        if (args[0] == 1) {
                            BarcodeScanner.MWBenableCode(setting.codeIds()[0]);
                        } else {
                            BarcodeScanner.MWBdisableCode(setting.codeIds()[0]);
                        }
                    }
                    // currentValues now refers to the args array itself, which save later
                    // serialises.
                    currentValues = args;
                } else {
                    return "102";
                }
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[0] && CameraCommands.groupBounds[1] > setting.ordinal()) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                if (isSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                else res = "OFF";
            } else if (type == CommandType.SET) {
                if (len != -1 && len != 1) return "102";
                setSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1], args[0] == 1);
                currentValues = args;
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[1] && CameraCommands.groupBounds[2] > setting.ordinal()) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                switch (setting) {
                    // The two option settings answer from currentValues[0] rather than the
                    // decoder, so their GET echoes the last accepted selection.
                    case C11_CHKCHAR_OPTION:
                    case MSI_CHKCHAR_OPTION:
                        res = String.valueOf(currentValues[0]);
                        break;
                    // Returns every stored value, so a restored or defaulted array is reported in
                    // full.
                    case UPC_EAN_SUPPLEMENT:
                        res = valuesToString();
                        break;
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // These four read the live decoder flag codeIds()[1], so changes made
                        // elsewhere to that flag show here too.
                        if (isFlagSet(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                }
            } else if (type == CommandType.SET) {
                if (len != -1 && len != 1) return "102";
                switch (setting) {
                    // Clears every C11 check flag first, then enables the entry of c11CheckFlags
                    // picked by args[0] only when a second value 1 follows, leaving at most one of
                    // them set; for example {1, 1} enables c11CheckFlags[1] while {1} leaves all
                    // cleared.
                    case C11_CHKCHAR_OPTION:
                        if (args[0] != 0 && args[0] != 1) return "102";
                        // Keeps args[0] a valid index into c11CheckFlags, whatever the range test
                        // above allowed.
                        if (args[0] >= CameraCommands.c11CheckFlags.length) return "102";
                        disableFlags(setting.codeIds()[0], CameraCommands.c11CheckFlags);
                        if (args.length > 1 && args[1] == 1) {
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], CameraCommands.c11CheckFlags[args[0]]);
                        }
                        currentValues = args;
                        break;
                    case MSI_CHKCHAR_OPTION:
                        // Same pattern as the C11 option, with a selection range of 0 to 5 that is
                        // also capped by the length of msiCheckFlags before it is used as an
                        // index.
                        if (args[0] < 0 || args[0] > 5) return "102";
                        if (args[0] >= CameraCommands.msiCheckFlags.length) return "102";
                        disableFlags(setting.codeIds()[0], CameraCommands.msiCheckFlags);
                        if (args.length > 1 && args[1] == 1) {
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], CameraCommands.msiCheckFlags[args[0]]);
                        }
                        currentValues = args;
                        break;
                    case UPC_EAN_SUPPLEMENT:
                        // Selections 1 to 4 clear flag 1 on the code and selection 0 sets it; the
                        // selection itself is kept in currentValues so GET can report it.
                        if (args[0] < 0 || args[0] > 4) return "102";
                        if (args[0] > 0) BarcodeScanner.MWBdisableFlag(setting.codeIds()[0], 1);
                        else BarcodeScanner.MWBenableFlag(setting.codeIds()[0], 1);
                        currentValues = args;
                        break;
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // 1 sets the flag codeIds()[1] on code codeIds()[0]; any other value
                        // clears it.
                        if (args[0] == 1) {
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        } else {
                            BarcodeScanner.MWBdisableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        }
                        currentValues = args;
                        break;
                }
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[2] && CameraCommands.groupBounds[3] > setting.ordinal()) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                // Built from currentValues rather than the decoder, so it reads three stored
                // values; {1, 4, 20} gives "ON 4 20".
                if (currentValues[0] == 1) {
                    res = "ON";
                } else {
                    res = "OFF";
                }
                res += " " + currentValues[1] + " " + currentValues[2];
            } else if (type == CommandType.SET) {
                if (len != -1 && len != 3) return "102";
                // Requires 2 <= min <= max <= 50 whatever args[0] is; for example {1, 4, 20}
                // passes while {1, 20, 4} and {1, 1, 20} return "102". Only the minimum reaches
                // the decoder; the maximum is checked and kept for GET.
                if (args[1] < 2 || 50 < args[1] || args[2] < args[1] || 50 < args[2]) {
                    return "102";
                }
                // With the first argument 1 (ON) the second argument becomes the minimum length;
                // OFF sets it to 0.
                if (args[0] == 1) BarcodeScanner.MWBsetMinLength(setting.codeIds()[0], args[1]);
                else BarcodeScanner.MWBsetMinLength(setting.codeIds()[0], 0);
                currentValues = args;
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[3] && CameraCommands.groupBounds[4] > setting.ordinal()) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                switch (setting) {
                    case DECODER_EFFORT:
                    case DECODER_1D_SYMBOLORIENTATION:
                        res = valuesToString();
                        break;
                    // The firmware version comes from CameraCommands.firmwareVersion, not from
                    // currentValues.
                    case DEVICE_FIRMWARE_VER:
                        res = CameraCommands.firmwareVersion;
                        break;
                }
            } else if (type == CommandType.SET) {
                switch (setting) {
                    case DEVICE_FIRMWARE_VER:
                        // This setting cannot be written: SET replies "101" and changes nothing.
                        res = "101";
                        break;
                    case DECODER_1D_SYMBOLORIENTATION:
                        if (len != -1 && len != 1) return "102";
                        int value = args[0];
                        if (value < 0 || 3 < value) return "102";
                        // args[0], from 0 to 3, picks the entry of directionValues passed to the
                        // decoder, while currentValues keeps the index that was sent.
                        BarcodeScanner.MWBsetDirection(CameraCommands.directionValues[value]);
                        currentValues = args;
                        break;
                    case DECODER_EFFORT:
                        if (len != -1 && len != 1) return "102";
                        int effort = args[0];
                        if (effort < 1 || 5 < effort) return "102";
                        // The same effort from 1 to 5 is kept on the connector and passed to
                        // MWBsetLevel, so both hold the same level after a SET.
                        connector.decoderEffort = effort;
                        BarcodeScanner.MWBsetLevel(effort);
                        currentValues = args;
                        break;
                }
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[4] && CameraCommands.groupBounds[5] > setting.ordinal()) {
            if (type == CommandType.GET) {
                switch (setting) {
                    case TRIGGER_TYPE:
                    case LIGHT_AIMER:
                    case LIGHT_AIMER_TIMEOUT:
                    case IMAGE_FORMAT:
                    case IMAGE_QUALITY:
                    case IMAGE_SIZE:
                    case DATA_RESULT_TYPE:
                    case DEVICE_ID:
                    case COM_DMCC_RESPONSE:
                    case COM_DMCC_HEADER:
                    case MULTICODE_ALLOW_REREAD:
                    case FOCUS_FOCUSTIME:
                    case DECODER_MAX_SCAN_TIMEOUT:
                    case BEEP_GOOD:
                        // These GETs answer from currentValues alone, so they report the last
                        // accepted SET or the defaults.
                        if (len > 0) return "102";
                        res = valuesToString();
                        break;
                    case DEVICE_NAME:
                        if (len > 0) return "102";
                        // The name is derived only when none is held yet and a device ID exists,
                        // from the last six characters of the ID; an ID ending in "A1B2C3" gives
                        // "MX-A1B2C3".
                        if (TextUtils.isEmpty(deviceName) && BarcodeScanner.MWBgetDeviceID() != null) {
                            deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
                        }
                        res = deviceName;
                        break;
                    case LIGHT_INTERNAL_ENABLE:
                        if (len > 0) return "102";
                        // Camera modes other than 0 and 2 always report ON. In modes 0 and 2 the
                        // answer comes from the preview while running and from lightEnabled
                        // otherwise.
                        if (connector.cameraMode != 0 && connector.cameraMode != 2) {
                            res = "ON";
                        } else if (connector.running) {
                            res = connector.torchOn ? "ON" : "OFF";
                        } else {
                            res = connector.lightEnabled ? "ON" : "OFF";
                        }
                        break;
                    case DEVICE_SERIAL_NUMBER:
                        if (len > 0) return "102";
                        // Falls back to "N/A" when the decoder has no device ID.
                        res = BarcodeScanner.MWBgetDeviceID() != null ? BarcodeScanner.MWBgetDeviceID() : "N/A";
                        break;
                    case DEVICE_TYPE:
                        if (len > 0) return "102";
                        res = "MX-Mobile";
                        break;
                    case MULTICODE_ALLOW_PARTIAL:
                        if (len > 0) return "102";
                        // Answered from the stored value, though the matching SET also writes
                        // connector.batchMode.
                        res = currentValues[0] == 1 ? "ON" : "OFF";
                        break;
                    case MULTICODE_NUMBER_OF_CODES:
                        if (len > 0) return "102";
                        // Read live from connector.expectedResults, so a total set through
                        // MULTICODE_MAX_NUMBER_OF_CODES index 0 shows here as well.
                        res = String.valueOf(connector.expectedResults);
                        break;
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        // This GET takes one argument, the limit index: 0 reads expectedResults
                        // and 1, 2, 3 and 5 read dataMatrixLimit, qrAztecLimit, postalLimit and
                        // dotCodeLimit. Index 4 and any other value return "102", matching the
                        // indexes save writes.
                        if (len != -1 && len != 1) return "102";
                        switch (args[0]) {
                            case 0:
                                res = String.valueOf(connector.expectedResults);
                                break;
                            case 1:
                                res = String.valueOf(connector.dataMatrixLimit);
                                break;
                            case 2:
                                res = String.valueOf(connector.qrAztecLimit);
                                break;
                            case 3:
                                res = String.valueOf(connector.postalLimit);
                                break;
                            case 5:
                                res = String.valueOf(connector.dotCodeLimit);
                                break;
                            default:
                                return "102";
                        }
                        break;
                    case SYMBOL_MICROPDF417:
                        if (len > 0) return "102";
                        if (isSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                    case SYMBOL_TELEPEN:
                        if (len > 0) return "102";
                        if (isCodeEnabled(setting.codeIds()[0])) res = "ON";
                        else res = "OFF";
                        break;
                }
            } else if (type == CommandType.SET) {
                switch (setting) {
                    // These three cannot be written: SET replies "101" and leaves currentValues
                    // unchanged.
                    case DATA_RESULT_TYPE:
                    case DEVICE_SERIAL_NUMBER:
                    case DEVICE_TYPE:
                        res = "101";
                        break;
                    case TRIGGER_TYPE:
                        if (len != -1 && len != 1) return "102";
                        int triggerValue = args[0];
                        // Only trigger values 2 and 5 are accepted; anything else returns "102"
                        // before triggerMode changes.
                        if (triggerValue != 2 && triggerValue != 5) return "102";
                        connector.triggerMode = triggerValue;
                        currentValues = args;
                        break;
                    case LIGHT_AIMER:
                        if (len != -1 && len != 1) return "102";
                        // The aimer setting is only validated and stored; no connector field or
                        // decoder call follows, and the same holds for the timeout below with its
                        // 0 to 600 range.
                        if (args[0] != 0 && args[0] != 1) return "102";
                        currentValues = args;
                        break;
                    case LIGHT_AIMER_TIMEOUT:
                        if (len != -1 && len != 1) return "102";
                        if (args[0] < 0 || args[0] > 600) return "102";
                        currentValues = args;
                        break;
                    case LIGHT_INTERNAL_ENABLE:
                        if (len != -1 && len != 1) return "102";
                        // Outside camera modes 0 and 2 only currentValues changes. While the
                        // camera is running the torch is switched at once through setFlash;
                        // otherwise only lightEnabled changes, which the GET above reports while
                        // not running.
                        if (connector.cameraMode == 0 || connector.cameraMode == 2) {
                            if (connector.running) {
                                connector.setFlash(args[0] == 1);
                            } else {
                                connector.lightEnabled = args[0] == 1;
                            }
                        }
                        currentValues = args;
                        break;
                    // IMAGE_FORMAT, IMAGE_QUALITY and IMAGE_SIZE share one pattern: one value, a
                    // range check, one connector field, then currentValues; a value outside 0-2,
                    // 0-100 or 0-3 returns "102" and leaves both unchanged.
                    case IMAGE_FORMAT:
                        if (len != -1 && len != 1) return "102";
                        int fmt = args[0];
                        if (fmt < 0 || fmt > 2) return "102";
                        connector.imageFormat = fmt;
                        currentValues = args;
                        break;
                    case IMAGE_QUALITY:
                        if (len != -1 && len != 1) return "102";
                        int quality = args[0];
                        if (quality < 0 || quality > 100) return "102";
                        connector.jpegQuality = quality;
                        currentValues = args;
                        break;
                    case IMAGE_SIZE:
                        if (len != -1 && len != 1) return "102";
                        int size = args[0];
                        if (size < 0 || size > 3) return "102";
                        connector.imageSizeScale = size;
                        currentValues = args;
                        break;
                    case DEVICE_ID:
                        // The device id value is only stored; nothing else reads it in this
                        // handler apart from GET and save.
                        if (len != -1 && len != 1) return "102";
                        currentValues = args;
                        break;
                    case DEVICE_NAME:
                        // Only the restore length -1 is accepted, so callers with an argument
                        // count get "101". The name is then re-derived from the device ID, or
                        // emptied when no ID exists, whatever args holds, and currentValues is not
                        // touched.
                        if (len != -1) return "101";
                        if (BarcodeScanner.MWBgetDeviceID() != null) {
                            deviceName = "MX-" + BarcodeScanner.MWBgetDeviceID().substring(BarcodeScanner.MWBgetDeviceID().length() - 6);
                        } else {
                            deviceName = "";
                        }
                        break;
                    case COM_DMCC_RESPONSE:
                        if (len != -1 && len != 1) return "102";
                        int response = args[0];
                        if (response < 0 || response > 2) return "102";
                        // Response format and header choice below both accept 0 to 2 and write
                        // straight to their connector fields.
                        connector.responseFormat = response;
                        currentValues = args;
                        break;
                    case COM_DMCC_HEADER:
                        if (len != -1 && len != 1) return "102";
                        int dmcc_header = args[0];
                        if (dmcc_header < 0 || dmcc_header > 2) return "102";
                        connector.includeResultId = dmcc_header;
                        currentValues = args;
                        break;
                    case MULTICODE_ALLOW_REREAD:
                        if (len != -1 && len != 1) return "102";
                        int point = args[0];
                        // The reread window accepts 0 to 100 and goes to
                        // connector.duplicateWindow.
                        if (point < 0 || point > 100) return "102";
                        connector.duplicateWindow = point;
                        currentValues = args;
                        break;
                    case MULTICODE_NUMBER_OF_CODES:
                        if (len != -1 && len != 1) return "102";
                        // Sets the total and lowers any larger limit to it, for example max 3
                        // turns dataMatrixLimit 5 into 3 while a limit of 2 stays; flag 256 on
                        // code 0 is enabled for totals above 1 and disabled for a total of 1.
                        int max = args[0];
                        if (max < 1 || max > 255) return "102";
                        connector.expectedResults = max;
                        if (connector.dataMatrixLimit > max) connector.dataMatrixLimit = max;
                        if (connector.qrAztecLimit > max) connector.qrAztecLimit = max;
                        if (connector.postalLimit > max) connector.postalLimit = max;
                        if (connector.dotCodeLimit > max) connector.dotCodeLimit = max;
                        if (max > 1) BarcodeScanner.MWBenableFlag(0, 256);
                        else BarcodeScanner.MWBdisableFlag(0, 256);
                        currentValues = args;
                        break;
                    case MULTICODE_ALLOW_PARTIAL:
                        if (len != -1 && len != 1) return "102";
                        // Any value other than 1 turns batchMode off.
                        connector.batchMode = args[0] == 1;
                        currentValues = args;
                        break;
                    case FOCUS_FOCUSTIME:
                        if (len != -1 && len != 1) return "102";
                        int focusTime = args[0];
                        if (focusTime < 0 || focusTime > 10) return "102";
                        // Seconds become milliseconds, for example 3 gives 3000, written to both
                        // CameraDriverConfig.focusTimeMs and connector.focusTimeMs by the chained
                        // assignment.
                        CameraDriverConfig.focusTimeMs = connector.focusTimeMs = focusTime * 1000;
                        currentValues = args;
                        break;
                    case DECODER_MAX_SCAN_TIMEOUT:
                        if (len != -1 && len != 1) return "102";
                        int timeout = args[0];
                        if (timeout < 0 || timeout > 120) return "102";
                        // Seconds become milliseconds here too, for example 30 gives 30000 in
                        // decodeTimeoutMs.
                        connector.decodeTimeoutMs = timeout * 1000;
                        currentValues = args;
                        break;
                    case BEEP_GOOD:
                        // Two values, beep count 0 to 3 then beep type 0 to 2; both are checked
                        // before either connector field changes.
                        if (len != -1 && len != 2) return "102";
                        int beepCnt = args[0];
                        if (beepCnt < 0 || beepCnt > 3) return "102";
                        int beepType = args[1];
                        if (beepType < 0 || beepType > 2) return "102";
                        connector.beepCount = beepCnt;
                        connector.beepType = beepType;
                        currentValues = args;
                        break;
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        // The arguments are an {index, value} pair, the same pairs save writes,
                        // for example {0, 4} or {1, 2}. A zero total is refused, but the other
                        // limits may be 0.
                        if (len != -1 && len != 2) return "102";
                        int index = args[0];
                        if (index < 0 || index > 5) return "102";
                        int val = args[1];
                        if (val < 0 || val > 255) return "102";
                        if (index == 0 && val == 0) return "102";
                        // Index 0 changes the total and clamps the other limits exactly as
                        // MULTICODE_NUMBER_OF_CODES does. Indexes 1, 2, 3 and 5 must not exceed
                        // the current total, else "104", so total 3 refuses {2, 5}. Index 4 passes
                        // the range check but reaches default and returns "102".
                        switch (index) {
                            case 0:
                                connector.expectedResults = val;
                                if (connector.dataMatrixLimit > val) connector.dataMatrixLimit = val;
                                if (connector.qrAztecLimit > val) connector.qrAztecLimit = val;
                                if (connector.postalLimit > val) connector.postalLimit = val;
                                if (connector.dotCodeLimit > val) connector.dotCodeLimit = val;
                                if (val > 1) BarcodeScanner.MWBenableFlag(0, 256);
                                else BarcodeScanner.MWBdisableFlag(0, 256);
                                break;
                            case 1:
                                if (val > connector.expectedResults) return "104";
                                connector.dataMatrixLimit = val;
                                break;
                            case 2:
                                if (val > connector.expectedResults) return "104";
                                connector.qrAztecLimit = val;
                                break;
                            case 3:
                                if (val > connector.expectedResults) return "104";
                                connector.postalLimit = val;
                                break;
                            case 5:
                                if (val > connector.expectedResults) return "104";
                                connector.dotCodeLimit = val;
                                break;
                            default:
                                return "102";
                        }
                        currentValues = args;
                        break;
                    case SYMBOL_MICROPDF417:
                        if (len != -1 && len != 1) return "102";
                        // The MicroPDF417 setting toggles a subcode through setSubcodeEnabled,
                        // while Telepen below toggles the whole code.
                        setSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1], args[0] == 1);
                        currentValues = args;
                        break;
                    case SYMBOL_TELEPEN:
                        if (len != -1 && len != 1) return "102";
                        if (args[0] == 1) BarcodeScanner.MWBenableCode(setting.codeIds()[0]);
                        else BarcodeScanner.MWBdisableCode(setting.codeIds()[0]);
                        currentValues = args;
                        break;
                }
            } else if (type == CommandType.OTHER) {
                // OTHER requests: BEEP and TRIGGER reply "501" with no action, and other settings
                // get the empty string.
                switch (setting) {
                    case BEEP:
                    case TRIGGER:
                        res = "501";
                        break;
                }
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[5] && setting.ordinal() < CameraCommands.groupBounds[6]) {
            if (type == CommandType.GET) {
                switch (setting) {
                    case DECODER_DISPLAY_TARGET:
                    case DECODER_USE_CENTERING:
                    case DECODER_TARGET_DECODING:
                        if (len > 0) return "102";
                        // These three answer from currentValues[0], not from the connector fields
                        // their SETs write.
                        res = currentValues[0] == 1 ? "ON" : "OFF";
                        break;
                    case DECODER_ROI_PERCENT:
                        // Reads the live scan rectangle in the unit chosen by roiInPercent and
                        // strips the commas and brackets Arrays.toString adds, so [10, 20, 30, 40]
                        // becomes "10 20 30 40". Without a preview, or with a positive len, the
                        // reply is "102".
                        if (len <= 0 && connector.preview != null) {
                            res = Arrays.toString(connector.preview.getScanRect(connector.roiInPercent)).replaceAll("[,\\]\\[]", "");
                        }
                        else return "102";
                        break;
                    case CAMERA_ZOOM:
                    case CAMERA_ZOOM_PERCENT:
                    case DECODER_THREADS_USED:
                    case DECODER_CENTERING_WINDOW:
                    case DECODER_REREAD_TIME:
                        if (len > 0) return "102";
                        // These answer from stored values, so CAMERA_ZOOM_PERCENT reports the pair
                        // as sent, for example "150 300".
                        res = valuesToString();
                        break;
                    case SYMBOL_C39_CONVERT_TO_C32:
                        if (len > 0) return "102";
                        if (isFlagSet(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                    case DATABAR_GROUP:
                    case SYMBOL_4STATE_AUS:
                        if (len > 0) return "102";
                        if (isSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                }
            } else if (type == CommandType.SET) {
                switch (setting) {
                    case DECODER_DISPLAY_TARGET:
                        if (len != -1 && len != 1) return "102";
                        // Any value other than 1 turns displayTarget off; nothing else is
                        // refreshed.
                        connector.displayTarget = args[0] == 1;
                        currentValues = args;
                        break;
                    case DECODER_USE_CENTERING:
                        if (len != -1 && len != 1) return "102";
                        connector.useCentering = args[0] == 1;
                        // The scan rectangle is recomputed only while target decoding is on and a
                        // preview exists; otherwise only the flag changes.
                        if (connector.targetDecoding && connector.preview != null) {
                            connector.preview.updateScanRect();
                        }
                        currentValues = args;
                        break;
                    case CAMERA_ZOOM:
                        if (len != -1 && len != 1) return "102";
                        int zoom = args[0];
                        if (zoom < 0 || zoom > 2) return "102";
                        connector.zoomStep = zoom;
                        currentValues = args;
                        // Steps 0 to 2 are accepted, and refreshZoom is called only after the new
                        // step is stored on the connector.
                        connector.refreshZoom();
                        break;
                    case CAMERA_ZOOM_PERCENT:
                        if (len != -1 && len != 2) return "102";
                        int zoom1 = args[0];
                        if (zoom1 < 100 || zoom1 > 1000) return "102";
                        int zoom2 = args[1];
                        if (zoom2 < 100 || zoom2 > 1000) return "102";
                        // Both percents must lie in 100 to 1000 with the first not above the
                        // second; {150, 300} passes and {300, 150} returns "102".
                        if (zoom1 > zoom2) return "102";
                        connector.zoom1Percent = zoom1;
                        connector.zoom2Percent = zoom2;
                        currentValues = args;
                        // The connector is told to cap its zoom levels and resync the preview
                        // only after both fields and currentValues are updated.
                        connector.capZoomPercents();
                        connector.refreshZoom();
                        break;
                    case DECODER_THREADS_USED:
                        if (len != -1 && len != 1) return "102";
                        int threads = args[0];
                        if (threads < 1) return "102";
                        // The upper limit is the inherited maxThreads, so the accepted range is 1
                        // to maxThreads.
                        if (threads > maxThreads) return "102";
                        connector.threadsUsed = threads;
                        currentValues = args;
                        break;
                    case DECODER_TARGET_DECODING:
                        if (len != -1 && len != 1) return "102";
                        // Turning target decoding on recomputes the scan rectangle when a preview
                        // exists; turning it off sets the decoder target rectangle to all zeros.
                        if (args[0] == 1) {
                            connector.targetDecoding = true;
                            if (connector.preview != null) {
                                connector.preview.updateScanRect();
                            }
                        } else {
                            connector.targetDecoding = false;
                            BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
                        }
                        currentValues = args;
                        break;
                    case DECODER_CENTERING_WINDOW:
                        if (len != -1 && len != 4) return "102";
                        // Four values: centre X and Y in 0 to 100 and width and height in 1 to
                        // 100, for example {50, 50, 80, 40}; all four are checked before any
                        // connector field changes.
                        int centerX = args[0];
                        if (centerX < 0 || centerX > 100) return "102";
                        int centerY = args[1];
                        if (centerY < 0 || centerY > 100) return "102";
                        int width = args[2];
                        if (width < 1 || width > 100) return "102";
                        int height = args[3];
                        if (height < 1 || height > 100) return "102";
                        connector.roiCenterX = centerX;
                        connector.roiCenterY = centerY;
                        connector.roiWidth = width;
                        connector.roiHeight = height;
                        if (connector.targetDecoding && connector.preview != null) {
                            connector.preview.updateScanRect();
                        }
                        currentValues = args;
                        break;
                    case DECODER_REREAD_TIME:
                        if (len != -1 && len != 1) return "102";
                        int reread = args[0];
                        if (reread < 0 || reread > 10000) return "102";
                        connector.rereadTimeMs = reread;
                        // Milliseconds are kept on the connector but the decoder gets whole
                        // seconds by integer division, so 2500 gives 2 and 999 gives 0.
                        BarcodeScanner.MWBsetDuplicatesTimeout(reread / 1000);
                        currentValues = args;
                        break;
                    case DECODER_ROI_PERCENT:
                        if (len != -1 && len != 4) return "102";
                        if (connector.preview == null) return "102";
                        // The pixel scan rectangle is recomputed and stored on the connector
                        // before the bounds below are taken from it, so pixel-mode limits follow
                        // the current preview.
                        connector.regionOfInterest = connector.preview.computeScanRectPixels();
                        int minX = connector.roiInPercent ? 0 : connector.regionOfInterest[0];
                        int minY = connector.roiInPercent ? 0 : connector.regionOfInterest[2];
                        int maxX = connector.roiInPercent ? 95 : args[1];
                        int maxY = connector.roiInPercent ? 95 : args[3];
                        int lowBoundX = connector.roiInPercent ? 5 : args[0] + 64;
                        int lowBoundY = connector.roiInPercent ? 5 : args[2] + 64;
                        int highBoundX = connector.roiInPercent ? 100 - args[0] : connector.regionOfInterest[1];
                        int highBoundY = connector.roiInPercent ? 100 - args[2] : connector.regionOfInterest[3];
                        // Clearing roiSet in percent mode means the alignment check below only
                        // applies to pixel values, and only while roiSet is already true.
                        if (connector.roiInPercent) connector.roiSet = false;
                        // When roiInPercent is true the four values are percentages, and each pair
                        // is a start in 0..94 plus a size of at least 5 that keeps start plus size
                        // within 100; start 20 allows a size from 5 to 80. When it is false they
                        // are pixel start/end pairs that must lie inside the rectangle just
                        // computed and be at least 64 apart, so x from 100 needs an end from 164
                        // up to regionOfInterest[1].
                        if (args[0] < minX || args[0] >= maxX || args[1] < lowBoundX || args[1] > highBoundX || args[2] < minY || args[2] >= maxY || args[3] < lowBoundY || args[3] > highBoundY) {
                            return "102";
                        }
                        // With roiSet true, x values must be multiples of 8 and y values multiples
                        // of 4; an x start of 104 passes while 100 returns "102".
                        if (connector.roiSet && (args[0] % 8 != 0 || args[1] % 8 != 0 || args[2] % 4 != 0 || args[3] % 4 != 0)) {
                            return "102";
                        }
                        // The rectangle reaches the preview only after every check, so a rejected
                        // request leaves it unchanged apart from the regionOfInterest and roiSet
                        // updates made above.
                        connector.preview.setScanRect(args, connector.roiInPercent, true);
                        currentValues = args;
                        break;
                    case SYMBOL_C39_CONVERT_TO_C32:
                        if (len != -1 && len != 1) return "102";
                        if (args[0] == 1) {
                            // 1 sets flag codeIds()[1] on code codeIds()[0]; any other value
                            // clears it.
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        } else {
                            BarcodeScanner.MWBdisableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        }
                        currentValues = args;
                        break;
                    case DATABAR_GROUP:
                    case SYMBOL_4STATE_AUS:
                        if (len != -1 && len != 1) return "102";
                        // Both settings are subcodes, so enabling one also enables its parent code
                        // when that code is listed in codesWithSubcodes.
                        setSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1], args[0] == 1);
                        currentValues = args;
                        break;
                }
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[6] && setting.ordinal() < CameraCommands.groupBounds[7]) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                switch (setting) {
                    case I2O5_VERIFICATION:
                    case MSI_VERIFICATION:
                    case C93_VERIFICATION:
                    case C39_VERIFICATION:
                    case C11_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case C128_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case C25_VERIFICATION:
                    case TELEPEN_VERIFICATION:
                    case DATABAR_VERIFICATION:
                        // Verification state is read straight from decoder param codeIds()[1]; any
                        // value other than 1 reports OFF.
                        if (BarcodeScanner.MWBgetParam(setting.codeIds()[0], setting.codeIds()[1]) == 1) res = "ON";
                        else res = "OFF";
                        break;
                    case QR_MICRO:
                    case QR_MODEL2:
                        if (isSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                    case MSI_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                    case I2O5_QZ_SIZE:
                    case C128_QZ_SIZE:
                    case C11_QZ_SIZE:
                    case C25_QZ_SIZE:
                    case C39_QZ_SIZE:
                        // The _QZ_SIZE GETs return the live decoder param as a number, not
                        // currentValues.
                        res = String.valueOf(BarcodeScanner.MWBgetParam(setting.codeIds()[0], setting.codeIds()[1]));
                        break;
                    case TELEPEN_FORCE_NUMERIC:
                        if (isFlagSet(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                }
            } else if (type == CommandType.SET) {
                // One length check covers every SET in this group, so each takes exactly one value
                // or the restore length -1.
                if (len != -1 && len != 1) return "102";
                switch (setting) {
                    case I2O5_VERIFICATION:
                    case MSI_VERIFICATION:
                    case C128_VERIFICATION:
                    case C11_VERIFICATION:
                    case C39_VERIFICATION:
                    case UPC_EAN_VERIFICATION:
                    case C93_VERIFICATION:
                    case C25_VERIFICATION:
                    case CODABAR_VERIFICATION:
                    case TELEPEN_VERIFICATION:
                    case DATABAR_VERIFICATION:
                        // Any value other than 1 is written as param 0, so sending 2 sets 0 while
                        // currentValues keeps the 2 that was sent.
                        int state = args[0] == 1 ? 1 : 0;
                        BarcodeScanner.MWBsetParam(setting.codeIds()[0], setting.codeIds()[1], state);
                        currentValues = args;
                        break;
                    case QR_MICRO:
                    case QR_MODEL2:
                        setSubcodeEnabled(setting.codeIds()[0], setting.codeIds()[1], args[0] == 1);
                        currentValues = args;
                        break;
                    case I2O5_QZ_SIZE:
                    case C128_QZ_SIZE:
                    case C25_QZ_SIZE:
                    case C39_QZ_SIZE:
                    case C11_QZ_SIZE:
                    case MSI_QZ_SIZE:
                    case CODABAR_QZ_SIZE:
                        // Sizes from 0 to 100 are written unchanged to decoder param codeIds()[1].
                        if (args[0] < 0 || args[0] > 100) return "102";
                        BarcodeScanner.MWBsetParam(setting.codeIds()[0], setting.codeIds()[1], args[0]);
                        currentValues = args;
                        break;
                    case TELEPEN_FORCE_NUMERIC:
                        if (args[0] == 1) BarcodeScanner.MWBenableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        else BarcodeScanner.MWBdisableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        currentValues = args;
                        break;
                }
            }
        } else if (setting.ordinal() >= CameraCommands.groupBounds[7]) {
            if (type == CommandType.GET) {
                if (len > 0) {
                    return "102";
                }
                switch (setting) {
                    case C11_CODESIZE_RANGE:
                    case C25_CODESIZE_RANGE:
                    case I2O5_CODESIZE_RANGE:
                    case C39_CODESIZE_RANGE:
                    case C93_CODESIZE_RANGE:
                    case CODABAR_CODESIZE_RANGE:
                    case MSI_CODESIZE_RANGE:
                    case DECODER_MAX_THREADS:
                        // These answer from stored values only; the range settings report their
                        // whole array, for example "4 20".
                        res = valuesToString();
                        break;
                    case VIBRATION_GOOD:
                    case C11_CHKCHAR:
                    case MSI_CHKCHAR:
                        // C11_CHKCHAR and MSI_CHKCHAR answer from currentValues[0], while the
                        // other check-character settings below read the decoder flag.
                        if (currentValues[0] == 1) res = "ON";
                        else res = "OFF";
                        break;
                    case C25_CHKCHAR:
                    case COOP_CHKCHAR:
                    case IATA_CHKCHAR:
                    case MATRIX_CHKCHAR:
                    case INVERTED_CHKCHAR:
                        if (isFlagSet(setting.codeIds()[0], setting.codeIds()[1])) res = "ON";
                        else res = "OFF";
                        break;
                }
            } else if (type == CommandType.SET) {
                // One shared length check; settings with no SET case here, such as the
                // _CODESIZE_RANGE ones and DECODER_MAX_THREADS, pass it and return the empty
                // string without changing anything.
                if (len != -1 && len != 1) return "102";
                switch (setting) {
                    case VIBRATION_GOOD:
                        connector.vibrateEnabled = args[0] == 1;
                        currentValues = args;
                        break;
                    case C25_CHKCHAR:
                    case COOP_CHKCHAR:
                    case IATA_CHKCHAR:
                    case MATRIX_CHKCHAR:
                    case INVERTED_CHKCHAR:
                        if (args[0] == 1) {
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        } else {
                            BarcodeScanner.MWBdisableFlag(setting.codeIds()[0], setting.codeIds()[1]);
                        }
                        currentValues = args;
                        break;
                    // On, args[1] picks one entry of msiCheckFlags to enable and leaves the others
                    // as they were; off clears every flag in that list. A missing or out-of-range
                    // index returns "102".
                    case MSI_CHKCHAR:
                        if (args[0] == 1) {
                            if (args.length < 2 || args[1] < 0 || args[1] >= CameraCommands.msiCheckFlags.length) return "102";
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], CameraCommands.msiCheckFlags[args[1]]);
                        } else {
                            disableFlags(setting.codeIds()[0], CameraCommands.msiCheckFlags);
                        }
                        currentValues = args;
                        break;
                    case C11_CHKCHAR:
                        // Same rule as MSI_CHKCHAR, using c11CheckFlags for both the chosen entry
                        // and the clear-all list.
                        if (args[0] == 1) {
                            if (args.length < 2 || args[1] < 0 || args[1] >= CameraCommands.c11CheckFlags.length) return "102";
                            BarcodeScanner.MWBenableFlag(setting.codeIds()[0], CameraCommands.c11CheckFlags[args[1]]);
                        } else {
                            disableFlags(setting.codeIds()[0], CameraCommands.c11CheckFlags);
                        }
                        currentValues = args;
                        break;
                }
            }
        }
        // Reached by every branch that did not return early; holds the GET answer, a "101" or
        // "501" reply, or the empty string after a successful SET.
        return res;
    }

    /**
     * Writes this setting's state under setting.key(): DEVICE_NAME stores the name text, the
     * multicode limit setting stores five keyed pairs, and all others store valuesToString.
     * SharedPreferences.apply updates the in-memory values at once and writes to disk in the
     * background.
     */
    void save(SharedPreferences prefs) {
        String value;
        if (CommandName.DEVICE_NAME.key().equals(setting.key())) {
            value = deviceName;
        } else {
            value = valuesToString();
        }
        // Each limit goes to key_<index> as "index value", for example "1 2", so load can replay
        // it as a SET of {1, 2}; index 4 is never written, matching the indexes execute accepts.
        if (setting == CommandName.MULTICODE_MAX_NUMBER_OF_CODES) {
            prefs.edit()
                    .putString(setting.key() + "_" + 0, 0 + " " + connector.expectedResults)
                    .putString(setting.key() + "_" + 1, 1 + " " + connector.dataMatrixLimit)
                    .putString(setting.key() + "_" + 2, 2 + " " + connector.qrAztecLimit)
                    .putString(setting.key() + "_" + 3, 3 + " " + connector.postalLimit)
                    .putString(setting.key() + "_" + 5, 5 + " " + connector.dotCodeLimit)
                    .apply();
        } else {
            prefs.edit().putString(setting.key(), value).apply();
        }
    }

    /**
     * Restores saved state by replaying it through execute, so restored values pass the same range
     * checks and reach the decoder and connector. A missing key yields null and is skipped,
     * leaving the defaults; for DEVICE_NAME the current name is passed as the default, so it is
     * kept when nothing was saved.
     */
    void load(SharedPreferences prefs) {
        if (setting == CommandName.MULTICODE_MAX_NUMBER_OF_CODES) {
            // Indexes run upward so key_0 restores the total before the limits for 1, 2, 3 and 5,
            // which execute refuses with "104" when they exceed the total already in place.
            for (int i = 0; i <= 5; i++) {
                if (i != 4) {
                    String data = prefs.getString(setting.key() + "_" + i, null);
                    applyStoredValue(data);
                }
            }
        } else if (setting == CommandName.DEVICE_NAME) {
            // The device name is stored as text, so it is restored as it was saved.
            deviceName = prefs.getString(setting.key(), deviceName);
        } else {
            // Any other setting has one saved string, which applyStoredValue parses and replays as
            // a SET with len -1.
            String data = prefs.getString(setting.key(), null);
            applyStoredValue(data);
        }
    }
}
