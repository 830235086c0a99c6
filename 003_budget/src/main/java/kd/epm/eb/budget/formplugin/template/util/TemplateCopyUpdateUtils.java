/*
 * Fills the begin and end year and period fields of a template data model from "year/period"
 * strings made of member numbers, and turns such strings into display names. doFillBeginEndTime
 * parses the begin time. For a copy, it first swaps in the end time and moves one period forward.
 * If that move runs past the last period, it wraps to the lowest-numbered detail period and
 * advances the year by one. When no begin time is given, it falls back to setDefaultBeginTime.
 * Every lookup goes through the model cache by member number, and "lowest" means lowest by number
 * string.
 */
package kd.epm.eb.budget.formplugin.template.util;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * @description: 模板复制升级
 */
public class TemplateCopyUpdateUtils {


    /**
     * 填充模板的开始、结束时间，复制时开始时间顺延一期
     * @param isCopy 是否复制下一年
     * @param modelCache 会计体系数据缓存
     * @param model 新模板数据实体
     */
    public static void doFillBeginEndTime(Boolean isCopy, IModelCacheHelper modelCache, String beginTime, String endTime, IDataModel model) {
        // For example, with end time Y1/P12, a copy parses Y1/P12 and then looks for the period
        // after P12.
        if (isCopy && StringUtils.isNotEmpty(endTime)) {
            //复制生成的模板，开始时间应该判断结束时间
            beginTime = endTime;
        }
        if (StringUtils.isNotEmpty(beginTime)) {
            // The string must contain a "/"; split[0] is the year number and split[1] is the
            // period number.
            String[] split = beginTime.split("/");
            Member periodMember = null,yearMember = null;
            if (isCopy) {
                //复制的下一期
                periodMember = modelCache.getMemberOffset(SysDimensionEnum.Period.getNumber(), split[1], 1, true);
            } else {
                //非复制月份直接取开始时间的月份，用于判断跨年的情况
                periodMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), split[1]);
            }
            // Reached after a copy runs past the last period, or when a non-copy period number is
            // not found. Both cases take the lowest-numbered detail period and the year one after
            // split[0]. For example, a copy from Y1/P12 where P12 is last gives P01 in the year
            // after Y1.
            if (periodMember == null) {
                //偏移结果为空时取编码最小的期间，年份顺延一年
                Optional<Member> periodFirst = modelCache.getMember(SysDimensionEnum.Period.getNumber(),
                                SysDimensionEnum.Period.getNumber(),
                                RangeEnum.ALL_DETAIL.getIndex()).stream()
                        .min(Comparator.comparing(BaseCache::getNumber));
                if (periodFirst.isPresent()) {
                    periodMember = periodFirst.get();
                }
                yearMember = modelCache.getMemberOffset(SysDimensionEnum.Year.getNumber(), split[0], 1, true);
            }
            // Also covers the case where no next year exists, which falls back to the original
            // year.
            if(yearMember == null){
                //未跨年时直接取开始时间的年份
                yearMember = modelCache.getMember(SysDimensionEnum.Year.getNumber(), split[0]);
            }
            if(periodMember != null) {
                model.setValue("beginmonth", periodMember.getId());
            }
            // The year number must exist in the cache, because yearMember is used without a null
            // check.
            model.setValue("beginyear", yearMember.getId());
        } else {
            setDefaultBeginTime(modelCache, model,isCopy);
        }
        // End fields are filled only when not copying, so a copy leaves endyear and endmonth
        // unchanged.
        if (!isCopy && StringUtils.isNotEmpty(endTime)) {
            String[] split = endTime.split("/");
            Member yearMember = modelCache.getMember(SysDimensionEnum.Year.getNumber(), split[0]);
            model.setValue("endyear", yearMember.getId());
            Member periodMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), split[1]);
            model.setValue("endmonth", periodMember.getId());
        }
    }

    /**
     * 获取编码最小的成员设置为默认年份
     * @param modelCache 会计体系数据缓存
     * @param model 模板数据实体
     */
    public static void setDefaultBeginTime(IModelCacheHelper modelCache, IDataModel model,Boolean isCopy) {
        //获取全明细展开树结构的最左侧年份
        Optional<Member> yearFirst = modelCache.getMember(SysDimensionEnum.Year.getNumber(),
                SysDimensionEnum.Year.getNumber(),
                RangeEnum.ALL_DETAIL.getIndex()).stream()
                .min(Comparator.comparing(BaseCache::getNumber));
        // The year is always the lowest-numbered detail year; only the period choice depends on
        // isCopy.
        Optional<Member> periodFirst;
        if(isCopy){
            //复制下一年默认选择第二个月
            List<Member> collect = modelCache.getMember(SysDimensionEnum.Period.getNumber(),
                            SysDimensionEnum.Period.getNumber(),
                            RangeEnum.ALL_DETAIL.getIndex()).stream()
                    .sorted(Comparator.comparing(BaseCache::getNumber)).collect(Collectors.toList());
            // Index 1 is the second period by number order, so copying requires at least two
            // detail periods.
            periodFirst = Optional.ofNullable(collect.get(1));
        }else {
            //获取全明细展开树结构的最左侧期间
            periodFirst = modelCache.getMember(SysDimensionEnum.Period.getNumber(),
                            SysDimensionEnum.Period.getNumber(),
                            RangeEnum.ALL_DETAIL.getIndex()).stream()
                    .min(Comparator.comparing(BaseCache::getNumber));
        }

        yearFirst.ifPresent(year -> {
            model.setValue("beginyear", year.getId());
        });

        periodFirst.ifPresent(month -> {
            model.setValue("beginmonth", month.getId());
        });
    }

    /**
     * Returns the name of the lowest-numbered detail year joined to the name of the
     * lowest-numbered detail period; both dimensions must have detail members because get() is
     * called on each.
     */
    public static String getDefaultPeriod(IModelCacheHelper modelCache) {
        //获取全明细展开树结构的最左侧年份
        Optional<Member> yearFirst = modelCache.getMember(SysDimensionEnum.Year.getNumber(),
                SysDimensionEnum.Year.getNumber(),
                RangeEnum.ALL_DETAIL.getIndex()).stream()
                .min(Comparator.comparing(BaseCache::getNumber));
        //获取全明细展开树结构的最左侧期间
        Optional<Member> periodFirst = modelCache.getMember(SysDimensionEnum.Period.getNumber(),
                        SysDimensionEnum.Period.getNumber(),
                        RangeEnum.ALL_DETAIL.getIndex()).stream()
                .min(Comparator.comparing(BaseCache::getNumber));
        return yearFirst.get().getName() + periodFirst.get().getName();

    }

    /**
     * Turns "year/period" member numbers into the concatenated member names. For example, names
     * "2024" and "M01" give "2024M01". It returns "" when the string has no "/" or when either
     * member is not in the cache; begintime must not be null.
     */
    public static String getRealTime(IModelCacheHelper modelCache,String begintime) {
        String[] split = begintime.split("/");
        if(split.length >1){
            String yearNumber = split[0];
            String periodNumber = split[1];
            Member yearMember = modelCache.getMember(SysDimensionEnum.Year.getNumber(), yearNumber);
            Member periodMember = modelCache.getMember(SysDimensionEnum.Period.getNumber(), periodNumber);
            if(yearMember !=null && periodMember !=null){
                return yearMember.getName() + periodMember.getName();
            }
        }
        return "";
    }
}
