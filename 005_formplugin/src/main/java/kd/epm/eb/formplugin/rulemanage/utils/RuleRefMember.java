/*
 * Collects the dimension members one rule references, grouped by dimension number in a map whose
 * values record the view and the member numbers used. Callers fill it through the live map and set
 * returned by the getters. Insertion order is kept at both levels.
 */
package kd.epm.eb.formplugin.rulemanage.utils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 一条规则引用的维度成员：按维度编码分组，每个维度记录所用视图和成员编码。
 */
public class RuleRefMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long ruleId;

    /** 维度编码 -&gt; 该维度的引用成员 */
    private final Map<String, RuleViewRefMember> refMemberMap = new LinkedHashMap<>(16);

    public RuleRefMember() {
    }

    public RuleRefMember(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    /**
     * Returns the internal map itself, so entries the caller puts are the ones that get
     * serialized. The field is final and is never replaced.
     */
    public Map<String, RuleRefMember.RuleViewRefMember> getRefMemberMap() {
        return refMemberMap;
    }

    /**
     * 一个维度在某视图下被引用的成员编码
     */
    public static class RuleViewRefMember implements Serializable {

        private static final long serialVersionUID = 1L;

        private String dimNumber;

        private Long viewId;

        /**
         * A LinkedHashSet drops a repeated member number while keeping the order in which numbers
         * were first added.
         */
        private final Set<String> members = new LinkedHashSet<>(16);

        public RuleViewRefMember() {
        }

        public RuleViewRefMember(String dimNumber, Long viewId) {
            this.dimNumber = dimNumber;
            this.viewId = viewId;
        }

        public String getDimNumber() {
            return dimNumber;
        }

        public void setDimNumber(String dimNumber) {
            this.dimNumber = dimNumber;
        }

        public Long getViewId() {
            return viewId;
        }

        public void setViewId(Long viewId) {
            this.viewId = viewId;
        }

        public Set<String> getMembers() {
            return members;
        }
    }
}
