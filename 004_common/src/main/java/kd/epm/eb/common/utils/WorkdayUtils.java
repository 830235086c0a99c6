/*
 * Moves a date forward or backward by a number of working days, where a working day is any day
 * except Saturday and Sunday; no holiday calendar is consulted. Each step moves one calendar day
 * and keeps stepping while it lands on a weekend. For a positive count the result is never a
 * Saturday or Sunday, and the clock time is kept.
 */
package kd.epm.eb.common.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WorkdayUtils {

    /**
     * 计算截止时间，按工作日
     * @param begin 开始时间
     * @param use 加上的具体天数
     * @return 截止时间
     */
    public static Date calcDeadByWork(Date begin, int use){
        return calcDeadByWork(null, begin, use);
    }

    /**
     * 将指定天数计算结束时间，按工作日
     * @param locale 区域设置，null为系统默认
     * @param begin 开始时间
     * @param use 指定天数
     * @return 结束时间
     */
    public static Date calcDeadByWork(Locale locale, Date begin, int use){
        // A null date gives null, and use 0 returns the same Date instance. A negative use skips
        // the loop and returns a copy of begin.
        if (begin == null){
            return null;
        }
        if (use == 0){
            return begin;
        }

        // The locale only selects the Calendar instance; the weekend test compares DAY_OF_WEEK
        // constants, which do not depend on it.
        Calendar calendar = locale!= null? Calendar.getInstance(locale): Calendar.getInstance();
        calendar.setTime(begin);

        Date dead = new Date(begin.getTime());
        int dayOfWeek = 0;
        // Example: a Friday begin with use 1 steps to Saturday, the inner loop passes Sunday, and
        // the result is Monday at the same clock time.
        for (int i = 1; i <= use; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            dead = calendar.getTime();
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            while (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY){
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                dead = calendar.getTime();
                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            }
        }
        return dead;
    }

    /**
     * 计算开始时间，按工作日
     * @param dead 结束时间
     * @param use 往回推的具体天数
     * @return 开始时间
     */
    public static Date calcBeginByWork(Date dead, int use){
        return calcBeginByWork(null, dead, use);
    }

    /**
     * 将指定天数计算开始时间，按工作日
     * @param locale 区域设置，null为系统默认
     * @param dead 结束时间
     * @param use 指定天数
     * @return 开始时间
     */
    public static Date calcBeginByWork(Locale locale, Date dead, int use){
        // Mirrors calcDeadByWork: null gives null, use 0 returns dead itself, and a negative use
        // returns a copy of dead.
        if (dead == null){
            return null;
        }
        if (use == 0){
            return dead;
        }

        Calendar calendar = locale!= null? Calendar.getInstance(locale): Calendar.getInstance();
        calendar.setTime(dead);

        Date begin = new Date(dead.getTime());
        int dayOfWeek = 0;
        // Example: a Monday end with use 1 steps back to Sunday, then Saturday, and stops on the
        // previous Friday. A Saturday end with use 1 also gives that Friday.
        for (int i = 1; i <= use; i++) {
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            begin = calendar.getTime();
            dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

            while (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY){
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                begin = calendar.getTime();
                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            }
        }
        return begin;
    }
    
}
