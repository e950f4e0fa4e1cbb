package cc.dormerex.senguocashier.v2.global;

/**
 * Global constants
 * Keys are in the format of ({TYPE}_KEY_{NAME})
 */

public class Constants {
    /**
     * These strings are keys for stored prefs, so changing a value loses the data stored under the
     * old key.
     */
    public static final String KEY_UUID = "KEY_UUID";
    public static final String PREFS_KEY_BALANCE_MODEL = "PREFS_KEY_BALANCE_MODEL";
    public static final String PREFS_KEY_BALANCE_MAC = "PREFS_KEY_BALANCE_MAC";
    public static final String PREFS_KEY_PRINTER_MAC = "PREFS_KEY_PRINTER_MAC";
}
