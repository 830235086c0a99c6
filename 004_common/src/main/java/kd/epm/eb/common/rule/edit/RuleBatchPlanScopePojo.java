/*
 * Links one dimension number to the list of MemberPojo entries chosen for it, with plain accessors
 * and no checks.
 */
package kd.epm.eb.common.rule.edit;

import java.util.List;

import kd.epm.eb.common.pojo.MemberPojo;

/**
 * 公式维度设置对象
 *
 */
public class RuleBatchPlanScopePojo {

    private String dimensionNumberString;
    private List<MemberPojo> memberPojoList;

    public String getDimensionNumberString() {
        return dimensionNumberString;
    }

    public void setDimensionNumberString(String dimensionNumberString) {
        this.dimensionNumberString = dimensionNumberString;
    }

    public List<MemberPojo> getMemberPojoList() {
        return memberPojoList;
    }

    /**
     * Keeps the given list as is, so an empty or null list passes through unchanged.
     */
    public void setMemberPojoList(List<MemberPojo> memberPojoList) {
        this.memberPojoList = memberPojoList;
    }
}
