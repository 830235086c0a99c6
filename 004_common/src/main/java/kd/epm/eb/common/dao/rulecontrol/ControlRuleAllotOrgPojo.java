/*
 * Holds the allotment-scope data of one data-control rule for rule checks. Members of non-common
 * dimensions are kept as dimension ID to member ID sets. Members of common dimensions are kept as
 * rows in oblMembers, with oblIndex pointing from a dimension and member back to row positions.
 * getOblDimIndexes turns the ordered oblDimIds array into a position map on first call and caches
 * it. noOblMembers and allMemberDimIds are created here and have no setters, so callers fill them
 * in place through the getters.
 */
package kd.epm.eb.common.dao.rulecontrol;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据控制规则中编制范围用到的数据
 */
public class ControlRuleAllotOrgPojo implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization accepting older streams as long as the
     * field layout stays compatible.
     */
    private static final long serialVersionUID = -5886463341146529342L;
    // 规则表ID
    private Long ruleId;
    // 自定义控制维数，1重，2重等
    private Integer userDefineDimCount;
    // 该规则下的用户自定义维ID串，按顺序和逗号分隔
    private String userDefineDimCompose;
    // 该规则下编制范围中所有非公共维的维成员ID，维度id,该维度下维成员id
    private Map<Long, Set<Long>> noOblMembers = new HashMap<>(10);
    // 该规则下编制范围中所有维度Id
    private Set<Long> allMemberDimIds = new HashSet<>(10);
    // 公共维度ID数组，从编制方案结构维序到新的顺序
    private Long[] oblDimIds;

    public Long[] getOblDimIds() {
        return oblDimIds;
    }
    /**
     * Null means the position map has not been built yet. Once built, it is never rebuilt, so
     * oblDimIds must be set before the first getOblDimIndexes call.
     */
    private Map<Long, Integer> oblDimIndexes = null;

    // 公共维度ID到其在oblDimIds中下标的映射，首次访问时生成
    public Map<Long, Integer> getOblDimIndexes() {
        // For example, oblDimIds {7, 3, 9} gives {7→0, 3→1, 9→2}. If an ID repeats, put keeps its
        // last position.
        if (oblDimIndexes == null) {
            oblDimIndexes = new HashMap<>(16);
            // The empty map is still cached here, so a later setOblDimIds call leaves
            // getOblDimIndexes returning an empty map.
            if(getOblDimIds() == null){
                return oblDimIndexes;
            }
            for (int i = 0; i < getOblDimIds().length; i++) {
                oblDimIndexes.put(getOblDimIds()[i], i);
            }
        }
        return oblDimIndexes;
    }

    // 该规则下编制范围中所有公共维成员数组数组,顺序为：公共维变化的属性值1，公共维变化的属性值2，公共维变化的属性值3
    // ，..， 公共维不变化的属性值1，公共维不变化的属性值2，公共维不变化的属性值3
    private List<Long[]> oblMembers;

    public List<Long[]> getOblMembers() {
        return oblMembers;
    }

    public void setOblMembers(List<Long[]> oblMembers) {
        this.oblMembers = oblMembers;
    }

    // 公共维进行索引,map结构是Map<维ID,Map<维度成员ID,oblMembers集合下标>>
    private Map<Long, Map<Long, Set<Integer>>> oblIndex = new HashMap<Long, Map<Long, Set<Integer>>>(100);

    public Map<Long, Map<Long, Set<Integer>>> getOblIndex() {
        return oblIndex;
    }

    public void setOblIndex(Map<Long, Map<Long, Set<Integer>>> oblIndex) {
        this.oblIndex = oblIndex;
    }

    private Date effectiveDate;
    private Date invalidDate;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Integer getUserDefineDimCount() {
        return userDefineDimCount;
    }

    public void setUserDefineDimCount(Integer userDefineDimCount) {
        this.userDefineDimCount = userDefineDimCount;
    }

    public String getUserDefineDimCompose() {
        return userDefineDimCompose;
    }

    public void setUserDefineDimCompose(String userDefineDimCompose) {
        this.userDefineDimCompose = userDefineDimCompose;
    }

    public Map<Long, Set<Long>> getNoOblMembers() {
        return noOblMembers;
    }

    public Set<Long> getAllMemberDimIds() {
        return allMemberDimIds;
    }

    /**
     * Call this before getOblDimIndexes, because the cached position map is not refreshed
     * afterwards.
     */
    public void setOblDimIds(Long[] oblDimIds) {
        this.oblDimIds = oblDimIds;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    private Long maxCountNoOblDimId;

    public Long getMaxCountNoOblDimId() {
        return maxCountNoOblDimId;
    }

    public void setMaxCountNoOblDimId(Long maxCountNoOblDimId) {
        this.maxCountNoOblDimId = maxCountNoOblDimId;
    }

    /**
     * This starts at 0 rather than null, so unboxing it before any set gives 0 instead of a
     * NullPointerException.
     */
    private Integer maxNoOblDimCount = 0;

    public Integer getMaxNoOblDimCount() {
        return maxNoOblDimCount;
    }

    public void setMaxNoOblDimCount(Integer maxNoOblDimCount) {
        this.maxNoOblDimCount = maxNoOblDimCount;
    }
}
