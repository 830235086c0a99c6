/*
 * Turns text of the form @DATE[yyyy-mm-dd] into a DateExpr. It cuts the first six characters and
 * the last one, then ConvertUtils converts the date into an OA date number string.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import java.util.Date;

import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;

/**
 * 格式如 @DATE[2019-01-01]
 * 如果符合格式，保存时需要转换成数字
 */
public class DateProxy {
    public static DateExpr parse(String dateStr) {
        dateStr = dateStr.substring(6, dateStr.length() - 1);
        Date date = ConvertUtils.toDate(dateStr);
        //转换数字
        String oaDate = ConvertUtils.convertToOADate(date);
        return new DateExpr(oaDate);
    }

}
