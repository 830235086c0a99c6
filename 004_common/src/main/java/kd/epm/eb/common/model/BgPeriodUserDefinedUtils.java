/*
 * Maps business dates to budget period numbers for a model whose periods are user-defined. When
 * the model has that option on, the constructor loads every period of the model once. It indexes
 * each period by number and, per period level, by every calendar month the period covers.
 * getPeriodNumber then searches the month bucket of the date and picks the period whose start and
 * end dates enclose it. If the option is off, nothing is loaded and the maps stay empty.
 */
package kd.epm.eb.common.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.utils.CalendarHelper;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.BgPeriodUtils;

import org.jetbrains.annotations.NotNull;

public class BgPeriodUserDefinedUtils {

    public BgPeriodUserDefinedUtils(@NotNull Long modelId) {
        super();
        this.modelId = modelId;
        this.isPeriodUserDefine = MemberParamsUtils.isPeriodUserDefine(modelId);
        if(isPeriodUserDefine) {
            loadPeriods();
        }
    }

    private Long modelId = null;

    /**
     * 是否开启预算期间自定义
     **/
    private boolean isPeriodUserDefine = false;
    public boolean isPeriodUserDefine() {
        return isPeriodUserDefine;
    }

    public Date parseBizTime(String periodNum) {
        // Looks the period up by number in periodMap, which loadPeriods fills; the period's start
        // date stands for the whole period.
        return periodMap.get(periodNum).getDate("startdate");
    }

    /**
     * 根据业务时间-获取对应层级的预算期间
     * @param periodType 预算期间层级
     * @return 预算期间编码
     */
    public String getPeriodNumber(int periodType, Date bizTime){
        if(bizTime == null)
            return null;

        // Keys of the outer map are BgControlPeriodTypeEnum indexes as strings, so periodType must
        // be one of those indexes, such as the month level's index.
        Map<String,List<DynamicObject>> subMap = periodTimeMap.get(String.valueOf(periodType));
        if (subMap != null) {
            CalendarHelper calendar = new CalendarHelper(bizTime);
            String pnumber = BgPeriodUtils.getBgPeriodMonth(calendar.getCurrentlyYear(), calendar.getCurrentlyMonth());
            List<DynamicObject> subList = subMap.get(pnumber);
            if(subList != null) {
                for (DynamicObject period : subList) {
                    // Both ends are inclusive: a date equal to the start date or the end date
                    // matches.
                    if(!period.getDate("startdate").after(bizTime) && !period.getDate("enddate").before(bizTime))
                        return period.getString("number");
                }
            }
        }
        String msg = ResManager.loadResFormat("没有找到日期为%1的预算期间。", "BgPeriodUserDefinedUtils_0", "epm-eb-common",
                new SimpleDateFormat("yyyy-MM-dd").format(bizTime));
        // Reports the missing period through ControlException.erorrOther; the null below is
        // reached only if that call returns.
        ControlException.erorrOther(msg);
        return null;
    }


    private Map<String,Map<String,List<DynamicObject>>> periodTimeMap = new HashMap<>(10);
    private Map<String,DynamicObject> periodMap = new HashMap<>(16);
    private void loadPeriods() {
        QFilter qf = new QFilter("model","=",modelId);
        DynamicObjectCollection periods = QueryServiceHelper.query("epm_bperiodmembertree",
                "id,number,startdate,enddate",qf.toArray());
        CalendarHelper calendar = new CalendarHelper();
        int startYear=0,endYear=0,startMonth=0,endMonth=0,year=0,month=0,type=0;
        String periodNumber=null,periodType=null;
        if (periods != null) {
            for (DynamicObject period : periods) {
                periodNumber = period.getString("number");
                periodMap.put(periodNumber, period);
                // The root budget period member is kept in periodMap for lookup by number but
                // never enters the month index.
                if(SysDimensionEnum.BudgetPeriod.getNumber().equals(periodNumber))
                    continue;

                BgPeriodHelper.PeriodType parse = BgPeriodHelper.parse(periodNumber);
                if(parse == null)
                    continue;
                type = parse.getType();
                // Parsed type 1 is filed under YEAR, 2 under HALFYEAR, 3 under QUARTER and 4 under
                // MONTH; any other type is left out of the month index.
                if(1 == type)
                    periodType = String.valueOf(BgControlPeriodTypeEnum.YEAR.getIndex());
                else if(4 == type)
                    periodType = String.valueOf(BgControlPeriodTypeEnum.MONTH.getIndex());
                else if(2 == type)
                    periodType = String.valueOf(BgControlPeriodTypeEnum.HALFYEAR.getIndex());
                else if(3 == type)
                    periodType = String.valueOf(BgControlPeriodTypeEnum.QUARTER.getIndex());
                else
                    continue;

                calendar.setTime(period.getDate("startdate"));
                startYear = calendar.getCurrentlyYear();
                startMonth = calendar.getCurrentlyMonth();
                calendar.setTime(period.getDate("enddate"));
                endYear = calendar.getCurrentlyYear();
                // The end month is counted on from the start year, so months run as one sequence
                // across years. For example, a period from month 11 of year Y to month 2 of year
                // Y+1 gives startMonth 11 and endMonth 2+12=14.
                endMonth = calendar.getCurrentlyMonth() + (endYear-startYear)*12;
                for(int m=startMonth;m <= endMonth; m++) {
                    // Converts back to calendar form: m=12 gives year Y and 12%12=0, which is
                    // corrected to month 12, while m=13 gives year Y+1, month 1. So the example
                    // period is added under months 11 and 12 of Y and months 1 and 2 of Y+1.
                    year = startYear + (m-1)/12;
                    month = m%12;
                    if(month==0)
                        month = 12;
                    periodTimeMap.computeIfAbsent(periodType, f -> new HashMap<>(12))
                            .computeIfAbsent(BgPeriodUtils.getBgPeriodMonth(year,month), f -> new ArrayList<>(10))
                            .add(period);
                }
            }
        }
    }

}
