/*
 * Finds the enabled consolidation schemes of a model whose effective dates overlap a year and
 * period, and queries organization members of the epm_entitymembertree view restricted to those
 * schemes. QueryOrgParam gathers the model, year, period, an optional single scheme, switches and
 * extra filters. Its genQueryFilter turns these into a model and scheme filter, which the query
 * methods combine with the caller's builder filters before loading rows ordered by dseq. When both
 * year and period are set, results are further narrowed to the organization versions or change
 * records valid in that period. getRptDefaultSchemeId looks up the scheme numbered DefaultScheme.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.OrgBizChangeTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;

import org.apache.commons.lang3.tuple.Pair;

public class CslSchemeServiceHelper {
    /**
     * Keys that QueryOrgParam.set recognises; besides going into params, each of these also fills
     * a typed field.
     */
    private static final String year = "year";
    private static final String period = "period";
    private static final String model = "model";
    private static final String  cslscheme = "cslscheme";

    /**
     * Returns scheme ids, at most one per scheme number. A null schemeNum means all numbers; year
     * and period are optional, and unless both are given no date filter applies.
     */
    public static Collection<Long> getEffectiveCslSchemeIds(String yearNum, String periodId, Set<String> schemeNum, Long modelId){

        // Only modelId is required; a null value throws KDBizException.
        checkArgsNotNull(modelId);

        Pair<Long, Long> dateMilliScope = null;
        if(yearNum != null && isValidePeriodAndYear(yearNum, periodId)){
            // The first two characters of the year number are dropped before the period's date
            // range is computed; the pair holds the range's start and end in milliseconds.
            yearNum = yearNum.substring(2);
            dateMilliScope = PeriodUtils.getDateMilliScope(yearNum, Long.parseLong(periodId));
        }
        DynamicObjectCollection allSchemeDynCollection = queryAllSchemes(schemeNum, modelId);
        Map<String, Long> id2NumberMapping = selectVaildeSchemes(dateMilliScope, allSchemeDynCollection);
        return id2NumberMapping.values();
    }

    private static boolean isValidePeriodAndYear(String yearNum, String periodId) {
        return StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodId);
    }


    private static DynamicObjectCollection queryAllSchemes(Set<String> schemeNum, Long modelId) {
        boolean isTrue = true;
        // Only enabled schemes of the model are read; a non-null number set adds an "in" filter on
        // number.
        QFilter filter = QFilter.of("model = ? and isenable = ?", new Object[]{modelId, isTrue});
        if(schemeNum != null){
            filter.and(new QFilter("number", "in", schemeNum));
        }
        // Rows come back ordered by version, and that order decides which row selectVaildeSchemes
        // keeps for each number.
        DynamicObjectCollection allSchemeDynCollection = QueryServiceHelper.query(
                "eb_cslscheme", "id, number, version, effectivedate, expirationdate",
                filter.toArray(), "version", -1);
        return allSchemeDynCollection;
    }

    /**
     * 只返回 Map<number, id>, 调用者若需要表具,自行转换
     */
    private static Map<String, Long> selectVaildeSchemes(Pair<Long, Long> dateMilliScope,
                                                                          DynamicObjectCollection allSchemeDynCollection) {
        // Maps each scheme number to the id of the row kept for it, so the returned values are
        // ids.
        Map<String, Long> id2NumberMapping = Maps.newHashMap();
        for(DynamicObject schemeDyn : allSchemeDynCollection){
            String number = schemeDyn.getString("number");
            // The first row per number that passes the date check wins; a row that fails does not
            // block a later version of the same number.
            if(id2NumberMapping.containsKey(number)){
                continue;
            }
            Date effectiveDate = schemeDyn.getDate("effectivedate");
            Date expirationDate = schemeDyn.getDate("expirationdate");
            // ↓↓↓ 微妙, 注意, 利用Long类型自动装拆箱特性
            Long startMilliSeconds = effectiveDate == null ? Long.MIN_VALUE : effectiveDate.getTime();
            Long endMilliSeconds = expirationDate == null ? Long.MAX_VALUE : expirationDate.getTime();
            if(dateMilliScope != null && !isDateInScope(startMilliSeconds, endMilliSeconds, dateMilliScope)){ // 只要返回false就直接continue
                continue;
            }
            id2NumberMapping.put(number, schemeDyn.getLong("id"));
        }

        return id2NumberMapping;
    }

    private static boolean isDateInScope(Long startMilliSeconds, Long endMilliSeconds, Pair<Long, Long> dateMilliScope) {
        Long legalStartMilliSeconds = dateMilliScope.getLeft();
        Long legalEndMilliSeconds = dateMilliScope.getRight();
        // Two ranges overlap when each starts no later than the other ends. For example, a scheme
        // valid from 100 to 200 and a scope of 150 to 300 overlap, since 100 <= 300 and 200 >=
        // 150; a scheme ending at 140 fails because 140 < 150.
        return (startMilliSeconds <= legalEndMilliSeconds) && (endMilliSeconds >= legalStartMilliSeconds);
    }

    /**
     * Throws KDBizException on the first null argument; a call with no arguments passes.
     */
    private static void checkArgsNotNull(Object...args) {
        if(args.length <= 0){
            return;
        }
        for (Object arg : args) {
            if(Objects.isNull(arg)){
                throw new KDBizException(ResManager.loadKDString("参数不能为空", "CslSchemeServiceHelper_0", "epm-eb-spread", new Object[0]));
            }
        }
    }

    /**
     * Same as getEffectiveCslSchemeIds, without restricting scheme numbers.
     */
    public static Collection<Long> getAllEffectiveCslSchemeIds(String yearNum, String periodId, Long modelId){
        return getEffectiveCslSchemeIds(yearNum, periodId, null, modelId);
    }

    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param) {
        return param.getOrgDynamicObjectCollection();
    }

    public static DynamicObjectCollection getOrgDynamicObjectCollection(QueryOrgParam param, QFilter qFilter,
            Integer off, Integer len) {
        return param.getOrgDynamicObjectCollection(qFilter, off, len);
    }

    /**
     * 通过过滤条件,查询组织视图的组织
     */
    public static DynamicObjectCollection getOrgCollection(QFilter[] filters, String selectFields,String orderBys){
        // Only the values of the map returned by loadFromCache are kept.
        Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("epm_entitymembertree",selectFields,
                filters, orderBys).values();
        // The first member gives the collection its entity type; with no results an untyped empty
        // collection is returned.
        DynamicObject first = values.isEmpty() ? null : values.stream().findFirst().get();
        DynamicObjectCollection colls;
        if (first == null){
            colls = new DynamicObjectCollection();
        }else {
            colls = new DynamicObjectCollection(first.getDynamicObjectType(),first);
        }
        colls.addAll(values);
        return colls;
    }

    /**
     * 组织查询参数类
     * 实体查询 方案查询 年份期间
     */
    public static class QueryOrgParam {
        // 年份
        private String yearNum = "";
        // 期间
        private String periodId = "";
        // modelId
        private String modelId = "";
        // 合并方案
        private Pair<Long,String> cslScheme;

        // 默认的参数
        private Map<String, Object> params = new HashMap<>(10);

        // 过滤条件
        private QFBuilder builder;

        // 是否筛选合并方案
        private boolean needSchemeFilter = true;

        // 是否筛选合并方案 modelId
        private boolean needSchemeModelFilter = true;
        // 需要显示汇率成员
        private boolean isShowExchangeRate = false;
        // 加载字段
        private String     selectFields    = "id,name,number,parent,isleaf,storagetype,orgcode,currency,longnumber,aggoprt,level";

        /**
         * Instances are created only through of, which sets one key straight away.
         */
        private QueryOrgParam() {
        }

        public String getYearNum() {
            return yearNum;
        }

        public String getPeriodId() {
            return periodId;
        }

        public String getModelId() {
            return modelId;
        }

        /**
         * Every key is kept in params, and the four known keys also update the typed fields. A
         * cslscheme value must be a Pair<Long, String>; a null for model, year or period stores
         * null rather than the empty-string default.
         */
        public void set(String key, Object value) {
            params.put(key, value);
            switch (key) {
                case cslscheme:
                    this.cslScheme = (Pair<Long, String>) value;
                    break;
                case model:
                    this.modelId = value == null ? null : String.valueOf(value);
                    break;
                case year:
                    this.yearNum = value == null ? null : String.valueOf(value);
                    break;
                case period:
                    this.periodId = value == null ? null : String.valueOf(value);
                    break;
                default:
                    break;
            }
        }

        /**
         * 组织查找的过滤
         */
        public QFilter[] getBuilder() {
            // Without a builder, a match-all "1 = 1" filter is returned, so callers always get a
            // non-empty array to extend.
            if (builder != null) {
                return builder.toArray();
            }

            return QFilter.of("1 = 1").toArray();
        }

        public void setBuilder(QFBuilder builder) {
            this.builder = builder;
        }

        /**
         * 实例化
         */
        public static QueryOrgParam of(String key, Object value) {
            QueryOrgParam param = new QueryOrgParam();
            param.set(key, value);
            return param;
        }

        public boolean isNeedSchemeFilter() {
            return needSchemeFilter;
        }

        /**
         * 是否添加关于合并方案的过滤
         */
        public void setNeedSchemeFilter(boolean needSchemeFilter) {
            this.needSchemeFilter = needSchemeFilter;
        }

        public boolean isNeedSchemeModelFilter() {
            return needSchemeModelFilter;
        }

        public void setNeedSchemeModelFilter(boolean needSchemeModelFilter) {
            this.needSchemeModelFilter = needSchemeModelFilter;
        }

        public boolean isShowExchangeRate() {
            return isShowExchangeRate;
        }

        public void setShowExchangeRate(boolean showExchangeRate) {
            isShowExchangeRate = showExchangeRate;
        }

        public String getSelectFields() {
            return selectFields;
        }

        public void setSelectFields(String selectFields) {
            checkArgsNotNull(selectFields);
            this.selectFields = selectFields;
        }

        public void setYearNum(String yearNum) {
            this.yearNum = yearNum;
        }

        public void setPeriodId(String periodId) {
            this.periodId = periodId;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public Pair<Long, String> getCslScheme() {
            return cslScheme;
        }

        public void setCslScheme(Pair<Long, String> cslScheme) {
            this.cslScheme = cslScheme;
        }

        /**
         * 返回合并方案的过滤
         */
        public QFilter genQueryFilter() {
            // An empty model id yields a filter that matches nothing.
            if (StringUtils.isEmpty(modelId)) {
                return QFilter.of("1 != 1");
            }

            Long realTypeModelId = -1L;
            // modelId must be a decimal number here, or Long.valueOf throws.
            realTypeModelId = Long.valueOf(modelId);

            QFilter filterModel = new QFilter("model", "=", realTypeModelId);
            if (!needSchemeFilter){
                return filterModel;
            }

            Collection<Long> effectiveCslSchemeIds;
            // An explicit scheme overrides the date-based lookup and restricts the filter to that
            // scheme's id alone.
            if (this.cslScheme!=null){
                effectiveCslSchemeIds = Sets.newHashSet(this.cslScheme.getLeft());
            }else {
                effectiveCslSchemeIds = CslSchemeServiceHelper.getAllEffectiveCslSchemeIds(yearNum, periodId, realTypeModelId);
            }
            if (!needSchemeModelFilter){
                // Turning off the scheme model filter replaces any ids found above with the single
                // id 0.
                effectiveCslSchemeIds = Sets.newHashSet(0L);
            }
            if (isShowExchangeRate){
                // When exchange-rate members are shown and no scheme is effective, only the model
                // filter applies and no scheme restriction is added.
                if (effectiveCslSchemeIds.size()==0){
                    return filterModel;
                }
                // 过滤合并方案,查询除了过滤方案的组织,还需要加上默认的单体,这个单体肯定是不需要被过滤的
                filterModel = filterModel.and(new QFilter(cslscheme, "in", effectiveCslSchemeIds)
                        .or(QFilter.of("number = ?", "Entity").or("isexchangerate", "=", '1')));
            }else {
                // Members of the listed schemes pass, as does the member numbered Entity; the
                // exchange-rate branch above also lets isexchangerate members through.
                filterModel = filterModel.and(new QFilter(cslscheme, "in", effectiveCslSchemeIds)
                        .or(QFilter.of("number = ?", "Entity")));
            }
            return filterModel;
        }

        /**
         * 查询组织集合
         */
        public DynamicObjectCollection getOrgDynamicObjectCollection() {
            // The model and scheme filter is appended after the builder's filters, so both apply
            // together.
            QFilter filterModel = this.genQueryFilter();
            // 处理汇率方案过滤
            ExchageRateServiceHelper.delExchangeRatePlanFilter(filterModel, "epm_entitymembertree");
            QFilter[] customFilter = this.getBuilder();
            // Grows the array by one slot for the model filter; the builder's filters keep their
            // places.
            customFilter = Arrays.copyOf(customFilter, customFilter.length + 1);
            customFilter[customFilter.length - 1] = filterModel;

            DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgCollection(customFilter, selectFields,
                    "dseq");
            // 按年份期间过滤组织版本
            if(CslSchemeServiceHelper.isValidePeriodAndYear(yearNum, periodId)){
                // Version filtering runs on the loaded rows, and only when both year and period
                // are non-empty.
                EntityVersioningUtil.filterVersionOrgTree(doc, modelId, yearNum, periodId);
            }
            return doc;
        }

        /**
         * 按附加条件及年份期间查询组织
         */
        public DynamicObjectCollection getOrgDynamicObjectCollection(QFilter qFilter, Integer off, Integer len) {
            // In this variant the optional qFilter is ANDed onto the scheme filter, and year and
            // period are applied inside the query rather than on the loaded rows.
            QFilter filterModel = this.genQueryFilter();
            if (qFilter != null) {
                filterModel = filterModel.and(qFilter);
            }

            if(CslSchemeServiceHelper.isValidePeriodAndYear(yearNum, periodId)) {
                final DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
                final DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
                // getFilterDay gives the period's boundary dates, with true for firstDate and
                // false for lastDate; yearFirst is derived from firstDate's year through
                // DateTimeUtils.
                Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
                Date yearFirst = DateTimeUtils.getYearFirst(DateTimeUtils.getYear(firstDate));
                Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
                // An organization passes when it has no business change date or no name record, or
                // when its business change and name change records are in force at lastDate under
                // the change type rules below.
                filterModel = filterModel.and(new QFilter("bizchangerds.bizeffdate", "is null", null)
                        .or("namechangerds.namerds", "is null", null)
                        .or(new QFilter("bizchangerds.bizeffdate", "<=", lastDate)
                                .and(new QFilter("bizchangerds.bizexpdate", "is null", null)
                                        .or("bizchangerds.bizexpdate", ">=", lastDate))
                                // 不允许下一年年初及之前的变更类型为停用、同控不成立处置以及清算组不足处置的组织
                                .and(new QFilter("bizchangerds.changetype", "not in",
                                        new String[]{OrgBizChangeTypeEnum.disable.getValue(),OrgBizChangeTypeEnum.sameControlDisposal.getValue(),OrgBizChangeTypeEnum.liquidationDisposal.getValue(),
                                        OrgBizChangeTypeEnum.newSetMergeDisable.getValue()})
                                        // 允许还未处置的同控不成立和清算组不足的组织
                                        .or(new QFilter("bizchangerds.changetype", "in",
                                                new String[]{OrgBizChangeTypeEnum.sameControlDisposal.getValue(),OrgBizChangeTypeEnum.liquidationDisposal.getValue()})
                                                .and("bizchangerds.bizeffdate", ">", yearFirst)))
                                // 允许下一年年初的商业化未处置的组织和合并未处置的组织
                                .or(new QFilter("bizchangerds.changetype", "=",
                                        OrgBizChangeTypeEnum.newSetMergeDisable.getValue())
                                        .and("bizchangerds.bizeffdate", ">=", firstDate))
                                .and(new QFilter("namechangerds.nameeffdate", "<=", lastDate)
                                        .and(new QFilter("namechangerds.nameexpdate", "is null", null)
                                                .or("namechangerds.nameexpdate", ">=", lastDate)))));
            }
            // 处理汇率方案过滤
            ExchageRateServiceHelper.delExchangeRatePlanFilter(filterModel, "epm_entitymembertree");
            QFilter[] customFilter = this.getBuilder();
            customFilter = Arrays.copyOf(customFilter, customFilter.length + 1);
            customFilter[customFilter.length - 1] = filterModel;
            DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgCollection(customFilter, selectFields,
                    "dseq");
            return doc;
        }

        /**
         * 分页查询
         */
        public DynamicObjectCollection queryPage(QFilter[] filters, int off, int len, String memberKey, String selectFields) {
            // Runs a direct ORM query on memberKey instead of the cached loader, ordered by dseq.
            ORM orm = ORM.create();
            try (DataSet ds = orm.queryDataSet(this.getClass().getName(), memberKey, selectFields, filters,
                    "dseq", off * 20, len)) {
                return orm.toPlainDynamicObjectCollection(ds);
            } catch (Exception e) {
                // Any failure, including one raised while closing the DataSet, is rethrown as a
                // KDBizException that carries only the message.
                throw new KDBizException(e.getMessage());
            }
        }
    }



    /***
     * 获取默认合并方案id
     */
    public static Long getRptDefaultSchemeId(long modelId) {
        // Returns 0 when the model has no scheme numbered DefaultScheme.
        QFBuilder qf = new QFBuilder("model", "=", Long.valueOf(modelId));
        qf.add("number", "=", "DefaultScheme");
        DynamicObject defaultScheme = QueryServiceHelper.queryOne("eb_cslscheme",
                "id", qf.toArray());
        if (defaultScheme != null) {
            return defaultScheme.getLong("id");
        } else {
            return 0L;
        }
    }

}
