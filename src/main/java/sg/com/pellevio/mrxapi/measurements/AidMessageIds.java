/*
 * Maps text message names to the one-byte message ids held in the constants below, so a name read
 * as text can be turned into its numeric id.
 */
package sg.com.pellevio.mrxapi.measurements;

/**
 * AidMessageIds maps Ah message id
 * TODO contract this into a top level thing.
 *
 */
final class AidMessageIds {
    // Requests
    final static byte REQ = 0;

    // Initializations
    final static byte INI = 1;
    final static byte HUI = 2;

    // Data dumps
    final static byte DATA = 0x10;

    // Input messages
    final static byte ALM = 0x30;
    final static byte EPH = 0x31;
    final static byte ALPSRV = 0x32;
    final static byte ALP = 0x50;

    /**
     * Matching is exact and case-sensitive, so "EPH" gives 0x31 but "eph" gives -1; any unmatched
     * string gives -1, which is none of the defined ids, and a null name throws
     * NullPointerException from the switch.
     */
    protected static byte parse(String string_id) {
        switch (string_id) {
            case "REQ":
                return REQ;
            case "INI":
                return INI;
            case "HUI":
                return HUI;
            case "DATA":
                return DATA;
            case "ALM":
                return ALM;
            case "EPH":
                return EPH;
            case "ALPSRV":
                return ALPSRV;
            case "ALP":
                return ALP;
            default:
                return (byte)-1;
        }
    }
}
