/*
 * Maintains the budget period members of a model (entity epm_bperiodmembertree): it checks whether
 * stored periods still match the system defaults and can move every period's start and end dates
 * to a new start date. The date change runs in this order. It reads the period root from the model
 * cache and derives the first year and the year count from the root's direct children. It
 * regenerates a default period tree in memory, flattened parent-first. It rewrites each object's
 * dates by period type and batch-updates t_eb_structofbperiod rows matched by number and model.
 * Finally it evicts the model cache.
 */
package kd.epm.eb.business.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.period.BgPeriodHelper;
import kd.epm.eb.common.utils.period.BgPeriodHelper.PeriodType;

import org.apache.commons.lang3.tuple.Pair;

public class BudgetPeriodService {

    private static final Log log = LogFactory.getLog(BudgetPeriodService.class);

    /**
     * Every query and single load in this class reads this entity.
     */
    private static final String ENTITY_NAME = "epm_bperiodmembertree";

    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and the JVM's
     * class initialization makes that creation happen once.
     */
    private static class InnerClass {
        private static final BudgetPeriodService instance = new BudgetPeriodService();
    }

    public static BudgetPeriodService getInstance() {
        return InnerClass.instance;
    }

    /**
     * 判断预算期间是否被修改，被修改不能再使用系统默认期间初始化方法，会导致之前的期间被覆盖
     *
     * @param modelId 模型ID
     * @return 是否被修改
     */
    public boolean hasModifyDefault(long modelId) {
        // Rows come sorted by number with the root excluded, and the first non-default period
        // found ends the scan with true.
        DynamicObjectCollection periods = queryPeriodDynamic(modelId);
        if (periods != null) {
            for (DynamicObject period : periods) {
                String number = period.getString("number");
                // Numbers that BgPeriodHelper cannot parse are not judged either way.
                PeriodType ptype = BgPeriodHelper.parse(number);
                if (ptype == null) {
                    continue;
                }
                // Type 4 is not one of the year, half-year or quarter types that resetStartDate
                // handles, so there it takes the monthly dates. Its default is day 1 of the month
                // equal to its period index, e.g. period 3 with effmonth 3 and effday 1.
                if (ptype.getType() == 4) {
                    // 类型4的期间判断开始月、日是否为默认值
                    if (period.getInt("effday") == 1
                            && period.getInt("effmonth") == ptype.getPeriod()) {
                        // 开始日是1日且开始月与期间序号一致，视为默认
                        continue;
                    } else {
                        return true;
                    }
                } else {
                    // 其他类型判断开始日期的年份与期间年份是否一致
                    Date startDate = period.getDate("startdate");
                    // Only the year of startdate is compared, so a start moved to another month of
                    // the same year still counts as default here.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    if (calendar.get(Calendar.YEAR) != ptype.getYear()) {
                        return true;
                    }
                }
            }
        }
        // Also reached when the query returns null or no rows.
        return false;
    }

    private DynamicObjectCollection queryPeriodDynamic(long modelId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The root is recognised only by its number, so only real period members are inspected.
        qFilter.and("number", "!=", SysDimensionEnum.BudgetPeriod.getNumber()); // 排除根节点
        return QueryServiceHelper.query(ENTITY_NAME, "id,name,number,effmonth,effday,startdate", new QFilter[]{qFilter}, "number");
    }

    private DynamicObjectCollection queryRootChildren(long modelId, long rootId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // Only direct children of the root are returned, ordered by number; getStartYearAndLength
        // treats the first and last as the start and end years.
        qFilter.and("parent", "=", rootId); // 根节点的直接下级

        return QueryServiceHelper.query(ENTITY_NAME, "id,number,startdate", new QFilter[]{qFilter}, "number");
    }

    public DynamicObject queryPeriodObj(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    /**
     * 获取预算期间根成员下排序第一的期间
     * @param modelId 模型ID
     * @return 第一个期间的动态对象
     */
    public DynamicObject getFirstPeriod(long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Takes the first child of the period root in the cache's sort order, then reloads it as a
        // full entity by id.
        Member firstMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber()).getChildrenBySort().get(0);
        return queryPeriodObj(firstMember.getId());
    }

    /**
     * 1、获取预算期间根成员
     * 2、通过根成员的直接孩子成员，获取起止年
     * 3、根据起止间 初始化 预算期间结构
     * 4、将动态对象集合返回
     *
     * @param modelId 模型ID
     * @return 预算期间动态对象集合
     */
    public List<DynamicObject> getDefaultPeriodObj(long modelId) {
        // Builds fresh objects with default dates for the year span currently under the root;
        // nothing is saved here.
        Pair<Dimension, Member> memberPair = getRootMember(modelId);
        Dimension dimension = memberPair.getLeft();
        Member rootMember = memberPair.getRight();

        Pair<Integer, Integer> pair = getStartYearAndLength(modelId, rootMember);
        int startYear = pair.getLeft();
        int periodLength = pair.getRight();

        return createSysPeriodObj(startYear, periodLength, modelId, dimension.getId(), rootMember.getId(), rootMember.getNumber(), rootMember.getLongNumber());
    }

    private Pair<Dimension, Member> getRootMember(long modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Dimension dimension = modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        List<Member> rootMemberList = dimension.getRootMember();
        // Only the first root member of the budget period dimension is used.
        Member rootMember = rootMemberList.get(0);

        return Pair.of(dimension, rootMember);
    }

    private Pair<Integer, Integer> getStartYearAndLength(long modelId, Member rootMember) {
        // 通过根成员的直接孩子成员，获取起止年
        DynamicObjectCollection rootChildren = queryRootChildren(modelId, rootMember.getId());
        DynamicObject firstMember = rootChildren.get(0);
        DynamicObject lastMember = rootChildren.get(rootChildren.size() - 1);

        PeriodType firstPeriodType = BgPeriodHelper.parse(firstMember.getString("number"));
        PeriodType lastPeriodType = BgPeriodHelper.parse(lastMember.getString("number"));

        // These asserts only run when the JVM has assertions enabled.
        assert firstPeriodType != null;
        assert lastPeriodType != null;

        // Example: first child parses to year 2023 and last to 2025, giving start 2023 and length
        // 2025 - 2023 + 1 = 3.
        int startYear = firstPeriodType.getYear();
        int endYear = lastPeriodType.getYear();
        int periodLength = endYear - startYear + 1;
        return Pair.of(startYear, periodLength);
    }

    private List<DynamicObject> createSysPeriodObj(int startYear, int periodLength, long modelId, long dimensionId,
                                                          long parentId, String parentNumber, String parentLongNumber) {
        // Start 2023 with length 3 gives endYear 2026, the value passed to initYearTree.
        int endYear = startYear + periodLength;

        // 1、根据起止年 初始化 预算期间结构
        BudgetPeriodMemTree budgetPeriodMemTree = new BudgetPeriodMemTree(this.getModelObj(modelId), this.getDimensionObj(dimensionId));
        budgetPeriodMemTree.setNumber(parentNumber);
        budgetPeriodMemTree.setLongnumber(parentLongNumber);
        budgetPeriodMemTree.initYearTree(startYear, endYear, 1);
        budgetPeriodMemTree.initPeriodTree(1, true, true, true);

        // 2、将动态对象集合返回
        List<DynamicObject> periodObjList = new ArrayList<>(periodLength * 19); // 估计19是：1个年、2个半年、4个季度、12个月
        for (AbstractDimensionMemTree treeNode : budgetPeriodMemTree.getChildren()) {
            // Top-level generated nodes are attached to the existing root's id so the objects line
            // up with the stored structure.
            treeNode.setParent(parentId);
            // init adds each node before its children (pre-order). resetStartDate hands out dates
            // per type in list order, so nodes of one type must appear here in date order.
            init(treeNode, periodObjList);
        }

        return periodObjList;
    }

    private void init(AbstractDimensionMemTree treeNode, List<DynamicObject> periodObjList) {
        DynamicObject obj = treeNode.initToDyna();
        periodObjList.add(obj);

        for (AbstractDimensionMemTree child : treeNode.getChildren()) {
            this.init(child, periodObjList);
        }
    }

    private DynamicObject getModelObj(long modelId) {
        return BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
    }

    private DynamicObject getDimensionObj(long dimensionId) {
        return BusinessDataServiceHelper.loadSingle(dimensionId, "epm_dimension");
    }

    /**
     * 根据第一个期间的开始时间，重新计算并更新全部预算期间的起止时间，期间长度保持不变。
     *
     * @param modelId 模型ID
     * @param firstPeriod 第一个期间的动态对象
     */
    public void modifyStartDate(long modelId, DynamicObject firstPeriod) {
        Pair<Dimension, Member> pair = getRootMember(modelId);
        Member rootMember = pair.getRight();

        DynamicObjectCollection rootChildren = queryRootChildren(modelId, rootMember.getId());
        // This is the earliest year now under the root, which may be earlier than firstPeriod if a
        // year was added before it.
        DynamicObject afterAddFirstMember = rootChildren.get(0);

        PeriodType firstPeriodType = BgPeriodHelper.parse(firstPeriod.getString("number"));
        assert firstPeriodType != null;
        PeriodType afterAddPeriodType = BgPeriodHelper.parse(afterAddFirstMember.getString("number"));
        assert afterAddPeriodType != null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(firstPeriod.getDate("startdate"));
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 如果当前第一个期间的年份早于传入期间的年份，则按传入期间的年份偏移量推算新的起始时间，反之不变。
        if (afterAddPeriodType.getYear() < firstPeriodType.getYear()) {
            int offsetYear = startYear - firstPeriodType.getYear();

            // 以当前第一个期间的开始时间为基准，年份加上偏移量，月、日取传入期间的开始月、日
            calendar.setTime(afterAddFirstMember.getDate("startdate"));
            calendar.set(Calendar.YEAR, offsetYear + calendar.get(Calendar.YEAR));
            // Month is zero-based in Calendar, hence the minus one.
            calendar.set(Calendar.MONTH, startMonth - 1);
            calendar.set(Calendar.DAY_OF_MONTH, startDay);
        }

        this.modifyStartDate(modelId, calendar.getTime());
    }

    /**
     * 以新的开始时间重新计算并更新全部预算期间的起止时间，期间长度保持不变。
     *
     * @param modelId 模型id
     * @param startDate 预算期间新的开始时间
     */
    public void modifyStartDate(long modelId, Date startDate) {
        Pair<Dimension, Member> memberPair = getRootMember(modelId);
        Member rootMember = memberPair.getRight();
        // Only the year count is kept; the start comes from the given date.
        Pair<Integer, Integer> pair = this.getStartYearAndLength(modelId, rootMember);
        int periodLength = pair.getRight();

        // The default objects are rebuilt rather than loaded; the update later matches stored rows
        // by number and model.
        List<DynamicObject> periodObjList = getDefaultPeriodObj(modelId);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int startYear = calendar.get(Calendar.YEAR);
        int startMonth = calendar.get(Calendar.MONTH) + 1;
        int startDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 根据起始时间和期间长度，计算各期间的起止时间，并重置传入的 periodObjList
        // 此后，periodObjList 的开始时间、结束时间、等时间已经生效，保存到数据库即可。
        this.resetStartDate(startYear, startMonth, startDay, periodLength, periodObjList);

        // 调用方法，保存 periodObjList 中的 开始时间、结束时间、等时间到数据库
        this.updateStartDate(modelId, periodObjList);

        // The cached model still holds the old dates, so it is dropped for the next read to reload
        // it.
        ModelCacheContext.removeModel(modelId);
    }

    /**
     * 1. 计算起止时间
     * 2. 重置期间集合中期间的开始结束日期
     *
     * @param startYear 预算期间新的开始时间 年
     * @param startMonth 预算期间新的开始时间 月
     * @param startDay 预算期间新的开始时间 日
     * @param periodLength 预算期间原始长度 年数
     * @param periodDyObjList 预算期间动态对象集合
     */
    private void resetStartDate(int startYear, int startMonth, int startDay, int periodLength, List<DynamicObject> periodDyObjList) {
        LocalDateTime startDate = LocalDateTime.of(startYear, startMonth, startDay, 0, 0, 0, 0);
        // Example: start 2023-04-01 with length 2 gives an end of 2025-03-31 23:59:59, which
        // yields 24 months, 8 quarters, 4 half-years and 2 years in the loops below.
        LocalDateTime endDate = startDate.plusYears(periodLength).minusSeconds(1);

        List<Pair<LocalDateTime, LocalDateTime>> yearList = new ArrayList<>(periodLength);
        List<Pair<LocalDateTime, LocalDateTime>> halfYearList = new ArrayList<>(periodLength * 2);
        List<Pair<LocalDateTime, LocalDateTime>> quarterList = new ArrayList<>(periodLength * 4);
        List<Pair<LocalDateTime, LocalDateTime>> monthList = new ArrayList<>(periodLength * 12);


        // Each slice ends one second before the next slice starts. The loop stops once a slice
        // would start after endDate, e.g. the last month in the example starts 2025-03-01.
        for (LocalDateTime currentMonthStart = startDate; !currentMonthStart.isAfter(endDate); currentMonthStart = currentMonthStart.plusMonths(1)) {
            LocalDateTime currentMonthEnd = currentMonthStart.plusMonths(1).minusSeconds(1);
            monthList.add(Pair.of(currentMonthStart, currentMonthEnd));
        }

        for (LocalDateTime currentQuarterStart = startDate; !currentQuarterStart.isAfter(endDate); currentQuarterStart = currentQuarterStart.plusMonths(3)) {
            LocalDateTime currentQuarterEnd = currentQuarterStart.plusMonths(3).minusSeconds(1);
            quarterList.add(Pair.of(currentQuarterStart, currentQuarterEnd));
        }

        for (LocalDateTime currentHalfYearStart = startDate; !currentHalfYearStart.isAfter(endDate); currentHalfYearStart = currentHalfYearStart.plusMonths(6)) {
            LocalDateTime currentHalfYearEnd = currentHalfYearStart.plusMonths(6).minusSeconds(1);
            halfYearList.add(Pair.of(currentHalfYearStart, currentHalfYearEnd));
        }

        for (LocalDateTime currentYearStart = startDate; !currentYearStart.isAfter(endDate); currentYearStart = currentYearStart.plusYears(1)) {
            LocalDateTime currentYearEnd = currentYearStart.plusYears(1).minusSeconds(1);
            yearList.add(Pair.of(currentYearStart, currentYearEnd));
        }

        // Atomic counters are used because the lambda below cannot reassign local ints; each
        // counter advances once per object of its type.
        AtomicInteger yearIndex = new AtomicInteger(0);
        AtomicInteger halfYearIndex = new AtomicInteger(0);
        AtomicInteger quarterIndex = new AtomicInteger(0);
        AtomicInteger monthIndex = new AtomicInteger(0);

        ZoneId zoneId = ZoneId.systemDefault();
        DateTimeFormatter dateFormatter;
        // Chinese locales take the localized date pattern resource, and every other language uses
        // yyyy-MM-dd.
        if (Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW)) {
            dateFormatter = DateTimeFormatter.ofPattern(ResManager.loadKDString("yyyy年MM月dd日", "BudgetPeriodMemTree_2", "epm-eb-business", new Object[0]));
        } else {
            dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        }

        periodDyObjList.forEach(dyObj -> {
            String number = dyObj.getString("number");
            PeriodType periodType = BgPeriodHelper.parse(number);
            if (periodType == null) {
                // Objects whose number does not parse keep their old dates and consume no slice.
                return;
            }
            Pair<LocalDateTime, LocalDateTime> datePair;
            switch (periodType.getType()) {
                case 1:
                    datePair = yearList.get(yearIndex.getAndIncrement());
                    break;
                case 2:
                    datePair = halfYearList.get(halfYearIndex.getAndIncrement());
                    break;
                case 3:
                    datePair = quarterList.get(quarterIndex.getAndIncrement());
                    break;
                // Every type other than 1, 2 or 3 takes the next monthly slice.
                default:
                    datePair = monthList.get(monthIndex.getAndIncrement());
                    break;
            }

            LocalDateTime start = datePair.getLeft();
            LocalDateTime end = datePair.getRight();

            int effMonth = start.getMonthValue();
            int effDay   = start.getDayOfMonth();
            int expMonth = end.getMonthValue();
            int expDay   = end.getDayOfMonth();
            // LocalDateTime has no zone, so the server's default zone fixes the instant stored in
            // startdate and enddate.
            Date periodStartDate = Date.from(start.atZone(zoneId).toInstant());
            Date periodEndDate = Date.from(end.atZone(zoneId).toInstant());

            dyObj.set("effmonth", effMonth);
            dyObj.set("effday", effDay);
            dyObj.set("expmonth", expMonth);
            dyObj.set("expday", expDay);
            dyObj.set("startdate", periodStartDate);
            dyObj.set("enddate", periodEndDate);
            // effdate and expdate are display strings in the chosen format, separate from the Date
            // fields.
            dyObj.set("effdate", start.format(dateFormatter));
            dyObj.set("expdate", end.format(dateFormatter));
        });
    }

    /**
     * 直接通过 sql 批量更新预算期间结构表的起止时间数据
     *
     * @param modelId 模型id
     * @param periodDyObjList 要更新的预算期间动态对象集合
     */
    public void updateStartDate(long modelId, List<DynamicObject> periodDyObjList) {
        // One user id and one timestamp are shared by every updated row.
        long updateUserId = RequestContext.get().getCurrUserId();
        Date updateTime = new Date();

        // TX.required joins the caller's transaction or opens one; on failure, markRollback rolls
        // back the whole batch, not only the failing row.
        try (TXHandle txHandle = TX.required()) {
            try {
                String sql = "update t_eb_structofbperiod set feffdate=?, fexpdate=?, feffmonth=?, feffday=?, " +
                        "fexpmonth=?, fexpday=?, fstartdate=?, fenddate=?, fmodifierid=?, fmodifytime=? where fnumber = ? and fmodelid = ?";
                List<Object[]> values = periodDyObjList.stream()
                        .map(dyObj -> {
                            // The value order must match the twelve placeholders: ten SET values,
                            // then number and model id for the WHERE clause.
                            Object[] oneRowVal = new Object[12];
                            int index = 0;
                            oneRowVal[index++] = dyObj.getString("effdate");
                            oneRowVal[index++] = dyObj.getString("expdate");
                            oneRowVal[index++] = dyObj.getInt("effmonth");
                            oneRowVal[index++] = dyObj.getInt("effday");
                            oneRowVal[index++] = dyObj.getInt("expmonth");
                            oneRowVal[index++] = dyObj.getInt("expday");
                            oneRowVal[index++] = dyObj.getDate("startdate");
                            oneRowVal[index++] = dyObj.getDate("enddate");
                            oneRowVal[index++] = updateUserId;
                            oneRowVal[index++] = updateTime;
                            // Rows are matched by number within the model, so an object whose
                            // number has no stored row updates nothing.
                            oneRowVal[index++] = dyObj.getString("number");
                            oneRowVal[index] = modelId;
                            return oneRowVal;
                        }).collect(Collectors.toList());

                // All rows are sent as one batch on the eb database route.
                DB.executeBatch(BgFormConstant.DBROUTE, sql, values);
            } catch (Exception ex) {
                txHandle.markRollback();
                log.error(ex.getMessage());
                // Only the message text of the original exception is logged and rethrown.
                throw new KDBizException(ex.getMessage());
            }
        }
    }
}
