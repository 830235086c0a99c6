/*
 * Describes one right-hand item of a rule: its member key, aggregation type, data set, period
 * offset, skipped and function dimensions, and the formula members and member maps it refers to.
 * On its first call, getDataType works out the item's value type from the metric among the formula
 * members and keeps the answer in dataType. The getters for skipped dimensions, function
 * dimensions and filter members hand out read-only views, while formulaMemberList and refMemberMap
 * are returned as stored.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.RealDataType;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public class RuleRightItemDto {
    private String memberKey;
    /**
     * Set only by the four-argument constructor; there is no setter, so it stays 0 after the
     * no-arg constructor.
     */
    private int aggType;
    private Long dataSetId;
    //时点偏移量
    private Integer periodOffset;
    //忽略维度 目标值维度、属性维度集合--右值最终选择的
    private List<String> skipDimList;
    private boolean isLoop;
    // 数组函数、筛选函数中的纬度集合
    private List<String> functionRefDimList;
    // 公式中批量关联成员
    private List<FormulaMemberDto> formulaMemberList;
    private Map<String, Set<String>> refMemberMap;

    private Map<String, Set<String>> filterRefMemberMap;
    private String refFunctionKey;

    /**
     * Filled lazily by getDataType and never reset, so later edits to formulaMemberList do not
     * change a type that has already been computed.
     */
    private RealDataType dataType;

    public RuleRightItemDto() {
    }

    public RuleRightItemDto(String memberKey, int aggType, List<FormulaMemberDto> formulaMemberList, Map<String, Set<String>> refMemberMap) {
        this.memberKey = memberKey;
        this.aggType = aggType;
        this.formulaMemberList = formulaMemberList;
        this.refMemberMap = refMemberMap;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public int getAggType() {
        return aggType;
    }

    public RealDataType getDataType() {
        // Once computed, the type is cached, so the metric lookup below runs at most once per
        // item.
        if (dataType==null){
            dataType = RealDataType.BigDecimal;
            if (this.formulaMemberList!=null && !this.formulaMemberList.isEmpty()){
                // Only the first formula member on the metric dimension counts; any further metric
                // members are ignored.
                Optional<FormulaMemberDto> optional = this.formulaMemberList.stream().filter(dto -> SysDimensionEnum.Metric.getNumber().equals(dto.getDimNumber())).findFirst();
                if (optional.isPresent()){
                    FormulaMemberDto metricMemberDto = optional.get();
                    Long metricId = metricMemberDto.getId();
                    // Reads the metric record by id from the cached epm_metricmembertree entity;
                    // when no record is found, the type stays BigDecimal.
                    DynamicObject doj = BusinessDataServiceHelper.loadSingleFromCache(metricId, "epm_metricmembertree");
                    if (doj!=null){
                        String datatype = doj.getString("datatype");
                        // A datatype that matches none of the number, string or date checks also
                        // leaves BigDecimal in place.
                        if(MetricDataTypeEnum.isNumber(datatype)){
                            dataType = RealDataType.BigDecimal;
                        }else if(MetricDataTypeEnum.isString(datatype)){
                            dataType = RealDataType.String;
                        }else if(MetricDataTypeEnum.isDate(datatype)){
                            dataType = RealDataType.Date;
                        }
                    }
                }
            }
        }
        return dataType;
    }

    public Integer getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(Integer periodOffset) {
        this.periodOffset = periodOffset;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public List<String> getSkipDimList() {
        // Returns a read-only view of the stored list rather than a copy, so changes to the list
        // passed to setSkipDimList still show through it; null stays null.
        if (skipDimList != null) {
            return Collections.unmodifiableList(skipDimList);
        }
        return null;
    }

    public void setSkipDimList(List<String> skipDimList) {
        this.skipDimList = skipDimList;
    }


    public boolean isLoop() {
        return isLoop;
    }

    public void setLoop(boolean loop) {
        isLoop = loop;
    }


    public List<String> getFunctionRefDimList() {
        if (functionRefDimList != null) {
            return Collections.unmodifiableList(functionRefDimList);
        }
        return null;
    }

    public void setFunctionRefDimList(List<String> functionRefDimList) {
        this.functionRefDimList = functionRefDimList;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public void setFormulaMemberList(List<FormulaMemberDto> formulaMemberList) {
        this.formulaMemberList = formulaMemberList;
    }

    public Map<String, Set<String>> getRefMemberMap() {
        return refMemberMap;
    }

    public void setRefMemberMap(Map<String, Set<String>> refMemberMap) {
        this.refMemberMap = refMemberMap;
    }

    public Map<String, Set<String>> getFilterRefMemberMap() {
        // Same pattern as the list getters: an unmodifiable view when set, null otherwise.
        if (filterRefMemberMap!=null){
            return Collections.unmodifiableMap(filterRefMemberMap);
        }
        return null;
    }

    public void setFilterRefMemberMap(Map<String, Set<String>> filterRefMemberMap) {
        this.filterRefMemberMap = filterRefMemberMap;
    }

    public void setRefFunctionKey(String refFunctionKey){
        this.refFunctionKey = refFunctionKey;
    }
    public String getRefFunctionKey(){
        return this.refFunctionKey;
    }
}
