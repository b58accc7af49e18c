/*
 * Turns text commands of the DMCC protocol into calls on per-setting handlers, and keeps those
 * settings in step with the barcode scanner and with SharedPreferences. execute first calls
 * validateCommand, which returns a status code and also stores the parsed verb in commandType;
 * execute reads that field afterwards, so validation must always run first on the same call. The
 * status codes "61" and "57" send the device-name SET and the data-result-type SET down their own
 * paths, and every other command goes to the handler found by findHandler. The load, save and
 * reset methods walk the same handler list against one SharedPreferences handle that is created on
 * first use.
 */
package com.solvilio.cmbsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.BarcodeScanner;

import java.util.ArrayList;

/**
 * Implements work with device
 */
class CameraCommandDispatcher extends CameraCommands {
    /**
     * List of command handlers, each command is linked with an object that processes it
     */
    final ArrayList handlers = new ArrayList<DmccSettingHandler>();
    /**
     * Name of the preferences file, opened in private mode by getPreferences.
     */
    private final String prefsName = "com.solvilio.cmbsdk_config";
    private final CameraConnector cameraConnector;
    /**
     * Written by validateCommand and read by execute afterwards; it is null after an unknown verb.
     */
    private CommandType commandType;
    private SharedPreferences preferences;
    /**
     * Bit mask of codes that setDecodingEnabled(false) took out of the scanner, kept so that
     * enabling can bring them back.
     */
    private int disabledCodes = 0;

    /**
     * One handler per CommandName, in enum order; findHandler searches this list.
     */
    public CameraCommandDispatcher(CameraConnector cameraConnector) {
        this.cameraConnector = cameraConnector;
        for (CommandName cn : CommandName.values()) {
            DmccSettingHandler sMgr = new DmccSettingHandler(cameraConnector, cn);
            handlers.add(sMgr);
        }
    }

    /**
     * Specifies which type of information you want returned to the host computer from the device.
     *
     * @param resultType type data to return
     * @return command result
     */
    private String setDmccResultType(int resultType) {
        // Accepts only bits 0–4 and 7 (values 1, 2, 4, 8, 16, 128 and their sums). Any other set
        // bit makes the rebuilt i differ from resultType, giving "102". For example, 159 passes
        // and 32 fails; values of 2048 and above fail the length check.
        if (resultType < 0)
            return "102";

        String b = Integer.toBinaryString(resultType);

        // Reversing the string makes character j match bit j of resultType, so show[j] and
        // enabledOutputs[j] line up with bit positions.
        b = new StringBuilder(b).reverse().toString();
        int i = 0;

        int len = b.length();
        boolean[] show = new boolean[11];
        show[0] = true;
        show[1] = true;
        show[2] = true;
        show[3] = true;
        show[4] = true;
        show[5] = false;
        show[6] = false;
        show[7] = true;
        show[8] = false;
        show[9] = false;
        show[10] = false;
        boolean[] oldFlags = new boolean[11];
        if (len > 11) {
            return "102";
        }

        // Worked example: 5 gives "101". j=0 adds 1 and j=2 adds 4, so i=5 equals resultType and
        // is accepted, and outputs 0 and 2 become enabled while output 1 is disabled.
        for (int j = 0; j < len; j++) {
            if (show[j]) {
                i += b.charAt(j) == '1' ? Math.pow(2, j) : 0;
                oldFlags[j] = b.charAt(j) == '1';
            }
        }

        if (i != resultType) {
            return "102";
        }

        cameraConnector.resultType = i;
        // Only the allowed positions are written, so entries 5, 6 and 8 to 10 of enabledOutputs
        // keep their earlier values.
        for (int j = 0; j < oldFlags.length; j++) {
            if (show[j]) {
                cameraConnector.enabledOutputs[j] = oldFlags[j];
            }
        }

        return "0";
    }

    /**
     * Validates the command for correctness according to the DMCC (Solvilio command protocol) specification
     *
     * @param svc         {@link CommandType#SET}, {@link CommandType#GET} or empty
     * @param commandName name of parameter to check
     * @return error code string
     */
    private String validateCommand(String svc, String commandName) {
        // A switch on a null String throws NullPointerException, so svc must not be null; the
        // empty string is the accepted "no verb" form.
        switch (svc) {
            case "SET":
                commandType = CommandType.SET;
                break;
            case "GET":
                commandType = CommandType.GET;
                break;
            case "":
                commandType = CommandType.OTHER;
                break;
            default:
                commandType = null;
                return "101";
        }

        ArrayList<String> unsupportedCommands = new ArrayList<>();
        unsupportedCommands.add("BATTERY.CHARGE");
        unsupportedCommands.add("LIVEIMG.MODE");
        unsupportedCommands.add("LIVEIMG.SEND");
        // These names are rejected before the handler lookup, so they report "501" whatever their
        // handler says.
        if (unsupportedCommands.contains(commandName)) {
            return "501";
        }

        // A device-name SET is caught before the handler checks, so execute handles it itself
        // instead of going through a handler.
        if ((commandType == CommandType.SET) && (commandName.equals(CommandName.DEVICE_NAME.getName()))) {
            return "61";
        }

        DmccSettingHandler sMgr = findHandler(commandName);
        if (sMgr == null) {
            return "101";
        } else if ((sMgr.setting.getDefaultValues() != null) && ((sMgr.setting.getDefaultValues()).length == 1) &&
                ((sMgr.setting.getDefaultValues())[0] == -501)) {
            // A default-values array of exactly {-501} marks a setting as not supported.
            return "501";
        } else if ((commandType == CommandType.SET) && (!(sMgr.setting.isSettable()))) {
            return "101";
        } else if ((commandType == CommandType.SET) && (commandName.equals(CommandName.DATA_RESULT_TYPE.getName()))) {
            // Checked after the settable test, so a non-settable setting gives "101" before this
            // branch is reached.
            return "57";
        }

        return "0";
    }

    private int[] parseArgs(String[] args) {
        // "ON" and "OFF" in any case become 1 and 0, and anything else must parse as a decimal
        // int; for example {"on","7"} gives {1,7}. A NumberFormatException goes up to execute,
        // which turns it into "102".
        int[] r = new int[(args.length)];

        for (int i = 0; i < args.length; i++) {
            switch (args[i].toUpperCase()) {
                case "ON":
                    r[i] = 1;
                    break;
                case "OFF":
                    r[i] = 0;
                    break;
                default:
                    r[i] = Integer.parseInt(args[i]);
                    break;
            }
        }

        return r;
    }

    /**
     * Enables or disables scanning: disabling sets aside the active codes and leaves none active,
     * enabling brings back the codes set aside.
     */
    void setDecodingEnabled(boolean enabled) {
        if (enabled) {
            BarcodeScanner.MWBsetActiveCodes(BarcodeScanner.MWBgetActiveCodes() | disabledCodes);
            disabledCodes = 0;
        } else {
            // OR-ing means repeated disables add to the set-aside mask, and enabling ORs it back
            // onto whatever is active at that moment.
            disabledCodes |= BarcodeScanner.MWBgetActiveCodes();
            BarcodeScanner.MWBsetActiveCodes(0);
        }
    }

    private SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public void resetCodes(boolean globalDefaults) {
        // Clears all active codes and writes fixed subcode values, so the handler defaults below
        // are applied on top of a known scanner state.
        BarcodeScanner.MWBsetActiveCodes(0);
        BarcodeScanner.MWBsetActiveSubcodes(4, 5);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);

        for (Object c : handlers) {
            DmccSettingHandler sMgr = (DmccSettingHandler) c;
            // globalDefaults chooses which flag decides the reset: the device-default flag when
            // true, the plain reset-by-default flag when false.
            if (((globalDefaults && sMgr.setting.isResetByDeviceDefault()) ||
                    (!globalDefaults && (sMgr.setting.isResetByDefault())))) {
                sMgr.execute(CommandType.SET, sMgr.setting.getDefaultValues(), -1);
            }
        }
    }

    void resetPreferences(Context context, boolean globalDefaults) {
        SharedPreferences prefs = getPreferences(context);
        if (globalDefaults) {
            // A global reset clears the whole preferences file, including keys that belong to no
            // handler.
            prefs.edit().clear().apply();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            for (Object connector : handlers) {
                DmccSettingHandler sMgr = (DmccSettingHandler) connector;
                if (sMgr.setting.isPersistent() && sMgr.setting.isResetByDefault()) {
                    editor.remove(sMgr.setting.key());
                    // MULTICODE.MAX-NUMBER-OF-CODES is saved under key() + "_0" ... "_5".
                    for (int i = 0; i <= 5; i++) editor.remove(sMgr.setting.key() + "_" + i);
                }
            }
            // apply() writes asynchronously, so a read that follows at once goes through the
            // in-memory preferences.
            editor.apply();
        }
    }

    void loadPreferences(Context context) {
        SharedPreferences prefs = getPreferences(context);

        for (Object connector : handlers) {
            DmccSettingHandler sMgr = (DmccSettingHandler) connector;
            if (sMgr.setting.isPersistent()) {
                // Only persistent settings are read back; the others keep whatever values their
                // handlers hold.
                sMgr.load(prefs);
            }
        }
    }

    void savePreferences(Context context) {
        SharedPreferences prefs = getPreferences(context);

        for (Object connector : handlers) {
            DmccSettingHandler sMgr = (DmccSettingHandler) connector;
            if (sMgr.setting.isPersistent()) {
                sMgr.save(prefs);
            }
        }
    }

    public String execute(String svc, String commandName, String[] args) {
        String result = validateCommand(svc, commandName);

        // Only these two codes stop here; "61", "57" and "0" go on to their own branches below.
        if ("501".equals(result) || "101".equals(result)) {
            return result;
        }

        int[] iargs = null;

        int argsLength = (args != null) ? args.length : 0;

        // This runs before the device-name branch, so a device-name SET with no arguments gets
        // "102", not a name change.
        if (((commandType == CommandType.SET) && (argsLength == 0))) {
            return "102";
        }

        if ("61".equals(result)) {
            // The single argument must be wrapped in double quotes; "\"Scanner\"" stores Scanner.
            // The length check rejects a lone quote, which would otherwise pass both the
            // startsWith and endsWith tests.
            if (argsLength != 1 || args[0].length() < 2 || !args[0].startsWith("\"") || !args[0].endsWith("\"")) {
                return "102";
            }

            String dn = args[0];
            deviceName = dn.substring(1, dn.length() - 1);
            return "";
        }

        try {
            if (args != null && args.length > 0) {
                iargs = parseArgs(args);
            }
        } catch (NumberFormatException nfe) {
            return "102";
        }

        int iargsLength = iargs != null ? iargs.length : 0;

        if ("57".equals(result)) {
            if (iargsLength == 1) {
                String res = setDmccResultType(iargs[0]);
                if ("0".equals(res)) {
                    DmccSettingHandler dsh = findHandler(commandName);
                    // Keeping the accepted value on the handler lets a later GET of this setting
                    // report it.
                    dsh.currentValues = new int[]{cameraConnector.resultType};
                    return "";
                }
                return res;
            }
            return "102";
        }

        DmccSettingHandler sMgr = findHandler(commandName);

        // C11 and MSI check characters are always set together with their check character option
        if (commandType == CommandType.SET) {
            if (commandName.equals(CommandName.C11_CHKCHAR.getName())) {
                DmccSettingHandler csum_sMgr = findHandler(CommandName.C11_CHKCHAR_OPTION.getName());
                // The new value always comes first and the partner setting's current value second.
                // For example, setting the C11 check character to 2 while its option holds 1 sends
                // {2,1}.
                return sMgr.execute(commandType, new int[]{iargs[0], csum_sMgr.currentValues[0]}, iargsLength);
            } else if (commandName.equals(CommandName.MSI_CHKCHAR.getName())) {
                DmccSettingHandler csum_sMgr = findHandler(CommandName.MSI_CHKCHAR_OPTION.getName());
                return sMgr.execute(commandType, new int[]{iargs[0], csum_sMgr.currentValues[0]}, iargsLength);
            } else if (commandName.equals(CommandName.C11_CHKCHAR_OPTION.getName())) {
                DmccSettingHandler csum_sMgr = findHandler(CommandName.C11_CHKCHAR.getName());
                return sMgr.execute(commandType, new int[]{iargs[0], csum_sMgr.currentValues[0]}, iargsLength);
            } else if (commandName.equals(CommandName.MSI_CHKCHAR_OPTION.getName())) {
                DmccSettingHandler csum_sMgr = findHandler(CommandName.MSI_CHKCHAR.getName());
                return sMgr.execute(commandType, new int[]{iargs[0], csum_sMgr.currentValues[0]}, iargsLength);
            }
        }

        // commandType can be GET or OTHER here, and iargs stays null when no arguments were given.
        return sMgr.execute(commandType, iargs, iargsLength);
    }

    DmccSettingHandler findHandler(String commandName) {
        DmccSettingHandler sMgr = null;
        // Linear search that returns the first handler whose setting name matches; a null
        // commandName throws NullPointerException at equals.
        for (Object connector : handlers) {
            sMgr = (DmccSettingHandler) connector;
            if (commandName.equals(sMgr.setting.getName())) {
                return sMgr;
            }
        }

        return null;
    }
}
