package kd.epm.eb.common.ebcommon.spread.formula.util;

/**
 * A cell position written in A1 style, such as "B3" or "$B$3". Row and column count from 0; a row
 * of -1 stands for a whole column ("B") and a column of -1 for a whole row ("3").
 */
public class CellReference {

    private static final char ABSOLUTE_MARK = '$';

    private int row;

    private int col;

    private boolean rowAbsolute;

    private boolean colAbsolute;

    public CellReference(int row, int col) {
        this(row, col, false, false);
    }

    public CellReference(int row, int col, boolean rowAbsolute, boolean colAbsolute) {
        this.row = row;
        this.col = col;
        this.rowAbsolute = rowAbsolute;
        this.colAbsolute = colAbsolute;
    }

    /**
     * Reads an A1 style reference such as "B3", "$B$3", "B" (whole column) or "3" (whole row).
     *
     * @throws IllegalArgumentException when the text is not such a reference
     */
    public CellReference(String ref) {
        int length = ref.length();
        int i = 0;
        if (i < length && ref.charAt(i) == ABSOLUTE_MARK) {
            colAbsolute = true;
            i++;
        }
        int letterStart = i;
        while (i < length && isAsciiLetter(ref.charAt(i))) {
            i++;
        }
        String letters = ref.substring(letterStart, i);
        if (letters.isEmpty()) {
            // "$3" marks an absolute row, not a column
            rowAbsolute = colAbsolute;
            colAbsolute = false;
        } else if (i < length && ref.charAt(i) == ABSOLUTE_MARK) {
            rowAbsolute = true;
            i++;
        }
        String digits = ref.substring(i);
        if ((letters.isEmpty() && digits.isEmpty()) || !isDigits(digits)) {
            throw new IllegalArgumentException("invalid cell reference: " + ref);
        }
        this.col = letters.isEmpty() ? -1 : convertColStringToIndex(letters);
        this.row = digits.isEmpty() ? -1 : Integer.parseInt(digits) - 1;
        if (this.row < -1) {
            throw new IllegalArgumentException("invalid cell reference: " + ref);
        }
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public boolean isRowAbsolute() {
        return rowAbsolute;
    }

    public void setRowAbsolute(boolean rowAbsolute) {
        this.rowAbsolute = rowAbsolute;
    }

    public boolean isColAbsolute() {
        return colAbsolute;
    }

    public void setColAbsolute(boolean colAbsolute) {
        this.colAbsolute = colAbsolute;
    }

    /**
     * Whether text has the form of a cell reference with both column and row, such as "AB12" or
     * "$A$1".
     */
    public static boolean isCellReference(String text) {
        return text.matches("\\$?[A-Za-z]{1,3}\\$?[0-9]+");
    }

    /**
     * Whether text has the form of a column only reference, such as "AB" or "$A".
     */
    public static boolean isColumnReference(String text) {
        return text.matches("\\$?[A-Za-z]{1,3}");
    }

    /**
     * Column letters to a 0 based index: "A" is 0, "Z" is 25, "AA" is 26.
     */
    public static int convertColStringToIndex(String letters) {
        int index = 0;
        for (int i = 0; i < letters.length(); i++) {
            char c = Character.toUpperCase(letters.charAt(i));
            index = index * 26 + (c - 'A' + 1);
        }
        return index - 1;
    }

    /**
     * A 0 based column index to letters: 0 is "A", 26 is "AA".
     */
    public static String convertNumToColString(int col) {
        StringBuilder sb = new StringBuilder();
        int rest = col + 1;
        while (rest > 0) {
            int mod = (rest - 1) % 26;
            sb.insert(0, (char) ('A' + mod));
            rest = (rest - 1) / 26;
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (col >= 0) {
            if (colAbsolute) {
                sb.append(ABSOLUTE_MARK);
            }
            sb.append(convertNumToColString(col));
        }
        if (row >= 0) {
            if (rowAbsolute) {
                sb.append(ABSOLUTE_MARK);
            }
            sb.append(row + 1);
        }
        return sb.toString();
    }

    private static boolean isAsciiLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
