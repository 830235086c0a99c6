/*
 * Evaluates rptdate from given year, period and report objects instead of a template query. It
 * uses the same split, pattern handling and clamping as RptDateFormula, but reads "number",
 * "effmonth", "effday", "expmonth" and "expday" directly from those objects. The template overload
 * returns null.
 */
package kd.epm.eb.ebBusiness.formula.rptformula;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class YearPeriodRPTFormula implements IFormula {

    /**
     * Used only for today's date with the hour, second and millisecond cleared.
     */
    private RptDateFormula rptDateFormula = new RptDateFormula();
    @Override
    public <T> T getResult(String express, Long templateId, String groupId) {
        return null;
    }

    @Override
    public <T> T getResult(String express, DynamicObject year, DynamicObject period, DynamicObject report) {
        String dateString = "";
        String[] params = express.split("\"");
        // As in RptDateFormula, two quoted arguments split into five parts: params[1] is the
        // report field and params[3] the pattern. Any other shape returns "".
        if (params.length == 5) {
            Date currentTime = getResultDate(params, year, period, report);
            if (currentTime == null) {
                return (T)dateString;
            }
            String pattern = params[3].replace('Y', 'y').replace('D', 'd');// 日期格式
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            dateString = format.format(currentTime);
        }
        return (T)dateString;
    }

    /**
     * 获取当前解析日期
     * @param params 参数数组
     * @param year　年
     * @param period 期间
     * @param report 编制期间
     * @return
     */
    public Date getResultDate(String[] params,DynamicObject year, DynamicObject period, DynamicObject report) {

        // Without a report object, today is clamped into the period.
        if(report == null){
            return getDateByRange(year, period, rptDateFormula.getCurrentDate().getTime());
        }
        Date result;
        // An empty report field also falls back to today.
        if (report.get(params[1]) != null) {
            result = getDateByRange(year, period, report.getDate(params[1]));
        } else {
            result = getDateByRange(year, period, rptDateFormula.getCurrentDate().getTime());
        }
        return result;
    }

    /**
     * 根据日期和期间的范围返回日期
     *
     * @param year
     * @param period
     * @param current 当前时间
     * @return
     */
    public Date getDateByRange(DynamicObject year, DynamicObject period, Date current) {
        Calendar currentc = Calendar.getInstance();//当前时间
        Calendar beginc = Calendar.getInstance();//期间开始时间
        Calendar endc = Calendar.getInstance();//期间结束时间
        // For example, "FY2025" gives 2025. A number that is not numeric after removing "FY"
        // throws.
        int fYear = Integer.parseInt(year.getString("number").replace("FY", ""));//当前FY年度
        // The 1-based month becomes 0-based, and February's last day is recomputed by the shared
        // helper for the fiscal year.
        int lastDay = RptDateFormula.getPeriodLastDay(fYear, period.getInt("expmonth") - 1, period.getInt("expday"));//计算期间最后一天
        currentc.setTime(current);
        beginc.set(fYear, period.getInt("effmonth") - 1, period.getInt("effday"));//期间开始时间
        endc.set(fYear, period.getInt("expmonth") - 1, lastDay);//期间结束时间
        Calendar result;
        // A date at or before the start gives the start, one strictly inside gives itself, and
        // anything else gives the end.
        if (currentc.before(beginc) || currentc.equals(beginc)) {
            result = beginc;
        } else if (currentc.after(beginc) && currentc.before(endc)) {//当前时间在期间范围内
            result = currentc;
        } else {
            result = endc;
        }
        return result.getTime();
    }
}
