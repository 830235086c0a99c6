package kd.epm.eb.business.task.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期文本校验.
 */
public class DateCheckUtil {

    /**
     * 文本是否是指定格式的合法日期：长度须为 legalLen，且按格式解析后再格式化与原文本一致
     * （如 2019/02/30 不合法）.
     */
    public static boolean isLegalDate(int legalLen, String sDate, String format) {
        if (sDate == null || format == null || sDate.length() != legalLen) {
            return false;
        }
        // "YYYY" is meant as the calendar year here, not the week-based year.
        SimpleDateFormat formatter = new SimpleDateFormat(format.replace('Y', 'y'));
        formatter.setLenient(false);
        try {
            Date date = formatter.parse(sDate);
            return sDate.equals(formatter.format(date));
        } catch (ParseException e) {
            return false;
        }
    }
}
