/*
 * Builds period code strings: full dotted codes as read by BgPeriodHelper.parse, and bare segments
 * such as "Q_Q1" shaped like the two trailing parts of parseEb's underscore codes.
 */
package kd.epm.eb.common.utils.period;

public class BgPeriodUtils {

    public static String getPeriodYear(int year) {
        return "FY" + year;
    }

    public static String getPeriodHalfYear(int halfYear) {
        // Example: 2 gives "HF_HF2".
        return "HF_HF" + halfYear;
    }

    public static String getBgPeriodHalfYear(int year, int halfYear) {
        return getPeriodYear(year) + "." + "HF" + halfYear;
    }

    public static String getPeriodQuarter(int quarter) {
        return "Q_Q" + quarter;
    }

    public static String getBgPeriodQuarter(int year, int quarter) {
        return getPeriodYear(year) + "." + "Q" + quarter;
    }

    public static String getPeriodMonth(int month) {
        return "M_M" + formatPeriodNumber(month);
    }

    public static String getBgPeriodMonth(int year, int month) {
        // Example: (2019, 3) gives "FY2019.M03".
        return getPeriodYear(year) + "." + "M" + formatPeriodNumber(month);
    }
    public static String formatPeriodNumber(int period){
        // Pads only one-character text, so 3 becomes "03" while 12 stays "12".
        String format = String.valueOf(period);
        if (format.length() == 1) {
            format = "0" + format;
        }
        return format;
    }

}
