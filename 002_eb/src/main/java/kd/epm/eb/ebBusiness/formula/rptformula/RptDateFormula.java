/*
 * Evaluates the template-based rptdate formula. It reads the date field named in the expression
 * from the report entry. It then clamps that date, or today when the field is empty, into the
 * period's range within the fiscal year. Finally it formats the result with the pattern given in
 * the expression. The DynamicObject overload returns null.
 */
package kd.epm.eb.ebBusiness.formula.rptformula;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RptDateFormula implements IFormula {
    @Override
    public String getResult(String express,Long templateId,String groupId) {
        String dateString = "";
        String[] params = express.split("\"");
        // Splitting on double quotes yields five parts only for two quoted arguments. For example,
        // rptdate("f","YYYY-MM-DD") gives [rptdate(, f, ",", YYYY-MM-DD, )]: params[1] is the
        // field and params[3] the pattern. Any other shape returns "".
        if (params.length == 5) {
            Date currentTime = getResultDate(params,templateId,groupId);
            if(currentTime == null){
                return dateString;
            }
            // SimpleDateFormat reads Y as week year and D as day of year, so these are lowered.
            // For example, "YYYY-MM-DD" becomes "yyyy-MM-dd".
            String pattern = params[3].replace('Y','y').replace('D','d');// 日期格式
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            dateString = format.format(currentTime);
        }
        return dateString;
    }

    @Override
    public <T> T getResult(String express, DynamicObject period, DynamicObject year, DynamicObject report) {
        return null;
    }

    /**
     * 获取当前时间
     *
     * @return
     */
    public Calendar getCurrentDate() {
        Calendar nowc = Calendar.getInstance();
        nowc.set(Calendar.HOUR_OF_DAY, 0);
        nowc.set(Calendar.MILLISECOND, 0);
        nowc.set(Calendar.SECOND, 0);
        return nowc;
    }

    /**
     * 获取当前解析日期
     * @param params 参数数组
     * @param templateId　模板id
     * @return
     */
    public Date getResultDate(String[] params,Long templateId,String groupId){
        // The expression's field is appended to the year and period columns, so one query fetches
        // all of them.
        String selectField = String.format("fyear.number,period.effmonth,period.effday,period.expmonth,period.expday,%s",params[1]);
        DynamicObject yearPeriod = RptFormulaUtil.getRptInfoDyc(templateId, selectField,groupId);
        if (yearPeriod == null) {
            return null;
        }
        Date result;
        // An empty date field falls back to today.
        if(yearPeriod.getDate(params[1]) != null){
            result = getDateByRange(yearPeriod, yearPeriod.getDate(params[1]));
        }else{
            result = getDateByRange(yearPeriod, getCurrentDate().getTime());
        }

        return result;
    }

    /**
     * 根据日期和期间的范围返回日期
     * @param yearPeriod
     * @param current 当前时间
     * @return
     */
    public Date getDateByRange(DynamicObject yearPeriod,Date current){
        Calendar currentc = Calendar.getInstance();//当前时间
        Calendar beginc = Calendar.getInstance();//期间开始时间
        Calendar endc = Calendar.getInstance();//期间结束时间
        // A year number such as "FY2024" gives 2024. Once "FY" is removed the rest must be
        // numeric, or parseInt throws.
        int fYear = Integer.parseInt(yearPeriod.getString("fyear.number").replace("FY", ""));//当前FY年度
        // Stored months are 1-based while Calendar months are 0-based, hence the -1 here and
        // below.
        int lastDay = getPeriodLastDay(fYear,yearPeriod.getInt("period.expmonth") - 1, yearPeriod.getInt("period.expday"));//计算期间最后一天
        currentc.setTime(current);
        beginc.set(fYear, yearPeriod.getInt("period.effmonth") - 1, yearPeriod.getInt("period.effday"));//期间开始时间
        endc.set(fYear, yearPeriod.getInt("period.expmonth") - 1, lastDay);//期间结束时间
        Calendar result;
        // A date at or before the period start gives the start, a date strictly inside gives
        // itself, and anything else gives the end.
        if (currentc.before(beginc)||currentc.equals(beginc)) {
            result =  beginc;
        }else if (currentc.after(beginc)&&currentc.before(endc)){//当前时间在期间范围内
            result =  currentc;
        } else {
            result =  endc;
        }
        return result.getTime();
    }

    /**
     * 计算期间最后一天
     * @param year
     * @param month
     * @param day
     * @return
     */
    public static int getPeriodLastDay(int year,int month, int day) {
        // Only February (0-based month 1) is recomputed, as the day before March 1 of that year:
        // 29 for 2024, 28 for 2023. Every other month keeps the stored day.
        int result = day;
        if(month == 1){
            Calendar c = Calendar.getInstance();
            c.set(year,2,1);
            c.add(Calendar.DAY_OF_MONTH, -1);
            result = c.get(Calendar.DAY_OF_MONTH);
        }
        return result;
    }
}
