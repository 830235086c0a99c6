/*
 * Reads one dimension group's value from OLAP query results by looking up a member combination
 * key. select first records, per dataset, which dimensions the page parameters and the function
 * refer to. At execute time the key's slots for those dimensions are overwritten in place with the
 * current page and function members, and its hash is reset. Then the key is looked up in that
 * dataset's results. A missing value becomes zero or an empty string depending on the metric data
 * type, and a BigDecimal becomes a formatted number result.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

/**
 * @Description: 维度分组执行器
 *
 * 一个维度一个分组，分组中的数据按照维度成员组合获取
 *
 */
public class DimGroupExecutor implements IDimGroupExecutor{
    private static final Log log = LogFactory.getLog(DimGroupExecutor.class);

    // 分组维度的成员组合key
    private MembersKey membersKey;
    // 数据集Id
    private Long datasetId;
    // 适用对象
    private String suitObject;

    // 维度成员类型在函数中的枚举对应的index
    private Map<String, Integer> functionDimIndex;
    // 维度成员类型在参数中的枚举对应的index
    private Map<String, Integer> paramDimIndex;
    // 实际计算时的数据类型
    private MetricDataTypeEnum metricDataType;
    //数据格式
    private DimGroupDataFormat dimGroupDataFormat;

    /**
     * Registers this group's referenced dimension numbers under its dataset id, so the later query
     * includes them. Function dimensions and page parameter dimensions are kept in separate maps
     * of the selection context.
     */
    @Override
    public void select(DatasetSelContext selContext) {
        // 处理函数中的维度信息
        if (functionDimIndex != null && !functionDimIndex.isEmpty()) {
            // The set for a dataset is created on first use and shared by all executors of that
            // dataset, so their dimensions are merged.
            Set<String> dims = selContext.getRefFunctionDimOnDataset()
                    .computeIfAbsent(datasetId, key -> new HashSet<>(16));
            dims.addAll(functionDimIndex.keySet());
        }

        // 外围参数的维度处理
        if (paramDimIndex != null && !paramDimIndex.isEmpty()) {
            Set<String> dims = selContext.getRefParamDimOnDataset()
                    .computeIfAbsent(datasetId, key -> new HashSet<>(16));
            dims.addAll(paramDimIndex.keySet());
        }
    }

    /**
     * 获取成员组里的数据
     *
     * 找到此数据集对应的数据结果，再次将成员组合对象中的维度成员放入、找到相应的成员数据返回
     *
     * @param context 结果集
     * @return 成员组合对应的数据
     */
    protected Object getData(DimGroupExecContext context) {
        // Returns null when the dataset has no results or no key is set; otherwise the value
        // stored for the updated key, which may also be null.
        Object result = null;
        // 获取对应的数据结果
        Map<MembersKey, Object> olapData = context.getOlapData().get(datasetId);
        if (olapData != null && membersKey != null) {
            // The key's slots are changed in place, so its cached hash must be recomputed before
            // the map lookup or the lookup would use the old combination's hash.
            if(updateMemberKey(context)){
                // false值代表未变更的成员key，无需刷新hashcode；true值代表变更后的成员key，需要刷新hashcode；
                membersKey.initHashCode();
            }
            result = olapData.get(membersKey);
        }
        return result;
    }

    /**
     * 执行
     * @param context 分组计算结果集、用于处理前方的维度获取
     * @return 分组结果
     */
    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        // Turns the looked-up value into a result. A null value gets the default. A BigDecimal
        // becomes a NUMBER result with the unit flag and data format. Any other object is wrapped
        // unchanged.
        Object data = getData(context);
        DimGroupResult dimGroupResult;
        if (data == null) {
            dimGroupResult = getDefaultData();
        } else {
            if (data instanceof BigDecimal) {
                //数值
                dimGroupResult = new DimGroupResult((BigDecimal) data, isHasUnit(), DimGroupTypeEnum.NUMBER, getDimGroupDataFormat());
            } else {
                dimGroupResult = new DimGroupResult(data);
            }
        }

        // The key and the result are passed as method references, so their strings are built only
        // inside the logging helper.
        CommonServiceHelper.handleLogBySign(log,"groupResult_MemberKey",membersKey::toString, DimGroupExecutor.class.getSimpleName(),"executeGroupResult");
        CommonServiceHelper.handleLogBySign(log,"groupResult",dimGroupResult::toString, DimGroupExecutor.class.getSimpleName(),"executeGroupResult");

        return dimGroupResult;
    }

    /**
     * With no metric data type, or one whose index is in AnalyseReportUtil.dataTypes, the default
     * is a numeric zero. For example a CURRENCY metric, if listed there, gets zero with the unit
     * flag set; any other type gets an empty-string result.
     */
    private DimGroupResult getDefaultData() {
        DimGroupResult dimGroupResult;
        MetricDataTypeEnum metricDataType = getMetricDataType();
        if (metricDataType == null || AnalyseReportUtil.dataTypes.contains(metricDataType.getIndex())) {
            // 无数据类型或属于数值默认的数据类型时返回0，否则返回空
            dimGroupResult = new DimGroupResult(BigDecimal.ZERO, isHasUnit(), DimGroupTypeEnum.NUMBER, getDimGroupDataFormat());
        } else {
            dimGroupResult = new DimGroupResult("");
        }
        return dimGroupResult;
    }

    /**
     * The unit flag is true only for the CURRENCY data type; a null data type gives false.
     */
    private Boolean isHasUnit() {
        return MetricDataTypeEnum.CURRENCY == getMetricDataType();
    }

    /**
     * 更新成员组合里的成员，即重置成员组合里的成员即可
     *  更新成员key的数值为参数中上下文更新过的数值或者是函数定义中的常数或者外层的常数或者外层的成员
     * @return 是否更新了成员key
     */
    protected boolean updateMemberKey(DimGroupExecContext context) {
        // Page parameter dimensions are written first, then function dimensions, so if both maps
        // use the same slot index the function member wins. A dimension missing from the context
        // map, or a null map, sets its slot to null. Returns true whenever either index map is
        // non-empty, even if no value actually changed.
        boolean updated = false;
        // 外围参数有维度
        if (paramDimIndex != null && !paramDimIndex.isEmpty()) {
            // 获取一级页面上下文中的参数信息、设置到分组维度成员组合里；
            Map<String, String> pageDimMembers = context.getPageDimMembers();
            // Each entry's value is the slot position of that dimension within the key's array.
            for (Map.Entry<String, Integer> entry : paramDimIndex.entrySet()) {
                // 更新页面上维度的成员
                membersKey.getKeys()[entry.getValue()] = pageDimMembers == null ? null : pageDimMembers.get(entry.getKey());
            }
            updated = true;
        }

        // 有函数参数时
        if (functionDimIndex != null && !functionDimIndex.isEmpty()) {
            // 获取上下文中的函数维度成员、设置到分组维度成员组合里；
            Map<String, String> functionDimMembs = context.getFunctionDimMembs();
            // Function members come from the execution context, so each call to execute can read a
            // different combination with the same key object.
            for (Map.Entry<String, Integer> entry : functionDimIndex.entrySet()) {
                // 更新函数中定义的成员
                membersKey.getKeys()[entry.getValue()] = functionDimMembs == null ? null : functionDimMembs.get(entry.getKey());
            }
            updated = true;
        }
        return updated;
    }

    public Map<String, Integer> getFunctionDimIndex() {
        return functionDimIndex;
    }

    /**
     * The map values are used as array indices into the key, so each must be within the length of
     * its keys array.
     */
    public void setFunctionDimIndex(Map<String, Integer> functionDimIndex) {
        this.functionDimIndex = functionDimIndex;
    }

    public Map<String, Integer> getParamDimIndex() {
        return paramDimIndex;
    }

    public void setParamDimIndex(Map<String, Integer> paramDimIndex) {
        this.paramDimIndex = paramDimIndex;
    }

    public MembersKey getMembersKey() {
        return membersKey;
    }

    public void setMembersKey(MembersKey membersKey) {
        this.membersKey = membersKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getSuitObject() {
        return suitObject;
    }

    public void setSuitObject(String suitObject) {
        this.suitObject = suitObject;
    }

    public MetricDataTypeEnum getMetricDataType() {
        return metricDataType;
    }

    public void setMetricDataType(MetricDataTypeEnum metricDataType) {
        this.metricDataType = metricDataType;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }

}
