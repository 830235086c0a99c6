/*
 * Bundles five lists, the rule, formula member, formula-member-by-function and function records as
 * DynamicObject plus MemberQuoteDao entries, each stored and returned as the same list object.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * 分组集合对象
 *
 */
public class RuleGatherPojo {

    private List<DynamicObject> ruleDojList;
    private List<DynamicObject> formulaMemberDojList;
    /**
     * Unlike its neighbours this field name has no List suffix, yet it is a list of the same
     * DynamicObject type, and its accessors follow the field name.
     */
    private List<DynamicObject> formulaMemberDojByFunction;
    private List<DynamicObject> functionDojList; // 函数
    /**
     * The only list here not of DynamicObject, holding MemberQuoteDao objects instead.
     */
    private List<MemberQuoteDao> memberQuoteDaoList;

    public List<DynamicObject> getRuleDojList() {
        return ruleDojList;
    }

    public void setRuleDojList(List<DynamicObject> ruleDojList) {
        this.ruleDojList = ruleDojList;
    }

    public List<DynamicObject> getFormulaMemberDojList() {
        return formulaMemberDojList;
    }

    public void setFormulaMemberDojList(List<DynamicObject> formulaMemberDojList) {
        this.formulaMemberDojList = formulaMemberDojList;
    }

    public List<DynamicObject> getFormulaMemberDojByFunction() {
        return formulaMemberDojByFunction;
    }

    public void setFormulaMemberDojByFunction(List<DynamicObject> formulaMemberDojByFunction) {
        this.formulaMemberDojByFunction = formulaMemberDojByFunction;
    }

    public List<DynamicObject> getFunctionDojList() {
        return functionDojList;
    }

    public void setFunctionDojList(List<DynamicObject> functionDojList) {
        this.functionDojList = functionDojList;
    }

    public List<MemberQuoteDao> getMemberQuoteDaoList() {
        return memberQuoteDaoList;
    }

    public void setMemberQuoteDaoList(List<MemberQuoteDao> memberQuoteDaoList) {
        // No copy is taken, so callers that change the list after setting it change what
        // getMemberQuoteDaoList returns.
        this.memberQuoteDaoList = memberQuoteDaoList;
    }
}
