/*
 * Carries one rule's identity, settings, left and right MDX strings, parsed right-hand items, and
 * the member maps worked out for it. Identity is the id alone: equals and hashCode look only at
 * id, and toString prints the number, so a rule appears by its number in logs and string joins.
 * Some member maps start as empty HashMaps and the rest start as null, so a getter for the second
 * kind can return null.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.olap.LeafFeature;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;

/*
    规则运算dto
 */
public class RuleDto {
    /**
     * The only field used by equals and hashCode. Two rules with a null id compare equal, and
     * changing id while the object sits in a HashSet or serves as a HashMap key leaves it in the
     * wrong bucket.
     */
    private Long id;
    private Long modelId;
    private String number;
    private String name;
    // 分组ID
    private Long groupId;
    // 业务规则范围ID
    private Long bizCtrlRangeId;
    private Long mainDimensionId;
    private String useScope;
    private String formulaString;
    /**
     * Boxed, so it has three states: true, false, and null when never set.
     */
    private Boolean status;
    private String mdxLeft;
    private String mdxRight;
    private Long dataSetId;
    /**
     * Primitive, so it reads false until setSkipSelf(true) is called.
     */
    private boolean skipSelf;
    /**
     * Typed as the kd.bos.algo.olap LeafFeature, while newLeafFeature below uses a different
     * LeafFeature type with the same simple name; the two are separate fields and are not
     * interchangeable.
     */
    private LeafFeature leafFeature;
    private kd.epm.eb.olap.service.LeafFeature newLeafFeature;
    /**
     * Held as a String here, whereas RuleRightItemDto keeps its own periodOffset as an Integer.
     */
    private String periodOffset;
    private String successors;
    // 批量计算或加载计算的的后继规则展开信息
    private String offSuccessors;
    // 右值表达式引用的属性维度
    private Map<String,Set<String>> dimRefProp;
    /**
     * Created empty, as are leftMembers and rightMembers, so their getters never return null
     * unless a setter stored null.
     */
    private Map<String,Integer> offsetMap=new HashMap<>(2);
    private Map<String, Set<String>> leftMembers = new HashMap<>(1);
    private List<RuleRightItemDto> ruleRightItemDto;
    private List<RuleFunction> functions;
    /**
     * Two map levels deep: each outer string key leads to its own map from string to a set of
     * strings.
     */
    private Map<String,Map<String,Set<String>>> rightMembers = new HashMap<>(1);
    // 右值 带属性成员映射,每个表达式-设计器使用
    private Map<String,Map<String,String>> rightMemberCacheNav ;
    // 解决跨期-第一层key带属性的右值表达式
    private Map<String,Map<String,Set<String>>> rightPageMembers;
    // 解决跨期-需查询的属性右值表达式
    private Map<String,Set<String>> unionPageRightMembers;
    /**
     * Starts null, like dimRefProp, rightMemberCacheNav, rightPageMembers, unionPageRightMembers,
     * functions and ruleRightItemDto.
     */
    private Map<String,Set<String>> calcRefMember;

    public Map<String,Map<String, Set<String>>> getRightPageMembers() {
        return rightPageMembers;
    }

    public void setRightPageMembers(Map<String,Map<String, Set<String>>> rightPageMembers) {
        this.rightPageMembers = rightPageMembers;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUseScope() {
        return useScope;
    }

    public void setUseScope(String useScope) {
        this.useScope = useScope;
    }

    public String getFormulaString() {
        return formulaString;
    }

    public void setFormulaString(String formulaString) {
        this.formulaString = formulaString;
    }

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public String getMdxLeft() {
        return mdxLeft;
    }

    public void setMdxLeft(String mdxLeft) {
        this.mdxLeft = mdxLeft;
    }

    public String getMdxRight() {
        return mdxRight;
    }

    public void setMdxRight(String mdxRight) {
        this.mdxRight = mdxRight;
    }

    public LeafFeature getLeafFeature() {
        return leafFeature;
    }

    public void setLeafFeature(LeafFeature leafFeature) {
        this.leafFeature = leafFeature;
    }

    public kd.epm.eb.olap.service.LeafFeature getNewLeafFeature() {
        return newLeafFeature;
    }

    public void setNewLeafFeature(kd.epm.eb.olap.service.LeafFeature newLeafFeature) {
        this.newLeafFeature = newLeafFeature;
    }

    public String getPeriodOffset() {
        return periodOffset;
    }

    public void setPeriodOffset(String periodOffset) {
        this.periodOffset = periodOffset;
    }

    public String getSuccessors() {
        return successors;
    }

    public void setSuccessors(String successors) {
        this.successors = successors;
    }

    public String getOffSuccessors() {
        return offSuccessors;
    }

    public void setOffSuccessors(String offSuccessors) {
        this.offSuccessors = offSuccessors;
    }

    public Map<String, Set<String>> getDimRefProp() {
        return dimRefProp;
    }

    public void setDimRefProp(Map<String, Set<String>> dimRefProp) {
        this.dimRefProp = dimRefProp;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getBizCtrlRangeId() {
        return bizCtrlRangeId;
    }

    public void setBizCtrlRangeId(Long bizCtrlRangeId) {
        this.bizCtrlRangeId = bizCtrlRangeId;
    }

    public Long getMainDimensionId() {
        return mainDimensionId;
    }

    public void setMainDimensionId(Long mainDimensionId) {
        this.mainDimensionId = mainDimensionId;
    }

    public Map<String, Integer> getOffsetMap() {
        // Returns the live map, so entries put through it change this rule directly.
        return offsetMap;
    }

    public void setOffsetMap(Map<String, Integer> offsetMap) {
        this.offsetMap = offsetMap;
    }

    public Map<String, Set<String>> getLeftMembers() {
        return leftMembers;
    }

    public void setLeftMembers(Map<String, Set<String>> leftMembers) {
        this.leftMembers = leftMembers;
    }

    /**
     * Returned without copying, so entries a caller adds are written into this rule's own map.
     */
    public Map<String,Map<String, Set<String>>> getRightMembers() {
        return rightMembers;
    }

    public void setRightMembers(Map<String,Map<String, Set<String>>> rightMembers) {
        this.rightMembers = rightMembers;
    }

    public Map<String, Map<String, String>> getRightMemberCacheNav() {
        return rightMemberCacheNav;
    }

    public void setRightMemberCacheNav(Map<String, Map<String, String>> rightMemberCacheNav) {
        this.rightMemberCacheNav = rightMemberCacheNav;
    }

    public Map<String,Set<String>> getUnionPageRightMembers() {
        return unionPageRightMembers;
    }

    public void setUnionPageRightMembers(Map<String,Set<String>> unionPageRightMembers) {
        this.unionPageRightMembers = unionPageRightMembers;
    }

    public List<RuleFunction> getFunctions() {
        return functions;
    }

    public void setFunctions(List<RuleFunction> functions) {
        this.functions = functions;
    }

    public Long getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(Long dataSetId) {
        this.dataSetId = dataSetId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // RuleDto with the same id.
        if (o == null || getClass() != o.getClass()) return false;
        RuleDto ruleDto = (RuleDto) o;
        return Objects.equals(id, ruleDto.id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone so that it stays consistent with equals.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        // Returns number as is, which is null until setNumber is called.
        return number;
    }

    public void setRuleRightItemDto(List<RuleRightItemDto> ruleRightItemDto) {
        this.ruleRightItemDto = ruleRightItemDto;
    }

    /**
     * Returns the stored list itself, or null; no copy is made.
     */
    public List<RuleRightItemDto> getRuleRightItemDto() {
        return ruleRightItemDto;
    }

    public boolean isSkipSelf() {
        return skipSelf;
    }

    public void setSkipSelf(boolean skipSelf) {
        this.skipSelf = skipSelf;
    }

    public void setCalcRefMember(Map<String,Set<String>> calcRefMember) {
        this.calcRefMember = calcRefMember;
    }

    public Map<String, Set<String>> getCalcRefMember() {
        return calcRefMember;
    }
}
