package kd.epm.eb.common.ebcommon.spread.formula.util;

/**
 * Helpers for sheet names in references.
 */
public class CellReferenceHelper {

    private static final char QUOTE = '\'';

    /**
     * The sheet name as written before '!' in a formula: a plain name (letters, digits, '_' and
     * '.', not starting with a digit) is kept as it is; any other name is put in single quotes with
     * inner quotes doubled, so "My Sheet" becomes 'My Sheet'.
     */
    public static String reviseSheetName(String sheetName) {
        if (sheetName == null || sheetName.isEmpty()) {
            return sheetName;
        }
        if (!needsQuote(sheetName)) {
            return sheetName;
        }
        StringBuilder sb = new StringBuilder(sheetName.length() + 2);
        sb.append(QUOTE);
        for (int i = 0; i < sheetName.length(); i++) {
            char c = sheetName.charAt(i);
            if (c == QUOTE) {
                sb.append(QUOTE);
            }
            sb.append(c);
        }
        sb.append(QUOTE);
        return sb.toString();
    }

    private static boolean needsQuote(String sheetName) {
        if (Character.isDigit(sheetName.charAt(0))) {
            return true;
        }
        for (int i = 0; i < sheetName.length(); i++) {
            char c = sheetName.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return true;
            }
        }
        return false;
    }
}
