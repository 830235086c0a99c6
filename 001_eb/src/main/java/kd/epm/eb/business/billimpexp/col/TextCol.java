package kd.epm.eb.business.billimpexp.col;

/**
 * Column for a text field; numbers read from the sheet are stored as plain text.
 */
public class TextCol extends ExcelCol {

    @Override
    public Object checkAndConverData(Object val) {
        return checkString(val);
    }
}
