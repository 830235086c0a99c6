/*
 * Holds one serializable centralized-control setup: an entry id, a business model id, an ordered
 * set of account strings, a dimension number and an ordered map of per-entry details keyed by
 * Long. The nested CentEntry carries an entry id, a three-part parent org member array, org range
 * expressions and a lazily created biz range set. The collections have getters but no setters, so
 * callers fill them in place through the returned set or map.
 */
package kd.epm.eb.common.utils.control;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.model.Member;

/**
 * 集中控制对象
 */
public class Centralized implements Serializable {

    private static final long serialVersionUID = -8048132933167633122L;

    //集中控制分录ID
    private Long id = null;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getId() {
        return this.id;
    }

    //主数据模型ID
    private Long busModelId = null;

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public Long getBusModelId() {
        return this.busModelId;
    }

    //科目行表
    private Set<String> accounts = Sets.newLinkedHashSet();

    /**
     * Returns the live LinkedHashSet, so accounts added by the caller keep their insertion order
     * and are stored on this object.
     */
    public Set<String> getAccounts() {
        return this.accounts;
    }

    //集中母公司维度
    private String dimNumber = null;

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimNumber() {
        return this.dimNumber;
    }

    //集中控制方案分录
    private Map<Long, CentEntry> entries = Maps.newLinkedHashMap();

    /**
     * Returns the live map, so callers add CentEntry values here directly, and iteration follows
     * insertion order.
     */
    public Map<Long, CentEntry> getEntries() {
        return this.entries;
    }

    /**
     * 集中控制方案分录相关信息
     */
    public static class CentEntry implements Serializable {

        //分录ID
        private Long entryId = null;

        public void setEntryId(Long entryId) {
            this.entryId = entryId;
        }

        public Long getEntryId() {
            return this.entryId;
        }

        //集中上级节点
        public String[] centOrgMember = null;

        /**
         * 获取集中上级节点
         *
         * @return 集中上级节点，数据不完整时返回null
         */
        public Member toCentOrgMember() {
            // The array must hold exactly three elements: an id, then two strings passed to the
            // Member constructor. Any other length, or null, gives null rather than a partial
            // member.
            if (centOrgMember == null || centOrgMember.length != 3) {
                return null;
            }
            // Long.valueOf throws NumberFormatException if the first element is not a decimal
            // number.
            return new Member(Long.valueOf(centOrgMember[0]), centOrgMember[1], centOrgMember[2]);
        }

        //组织维度范围表达式
        private Set<String> orgRange = Sets.newLinkedHashSet();

        public Set<String> getOrgRange() {
            return this.orgRange;
        }

        //非主符业务维数据范围表达式
        private Set<String> bizRange = null;

        public Set<String> getBizRange() {
            // bizRange starts as null and is created on first access, so this getter never returns
            // null.
            if (this.bizRange == null) {
                this.bizRange = Sets.newLinkedHashSet();
            }
            return this.bizRange;
        }

    }

    private Long version = 0L;

    public Long getVersion() {
        // setVersion accepts null, so the getter resets a null back to 0 and callers always
        // receive a number.
        if (this.version == null) {
            this.version = 0L;
        }
        return this.version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

}
