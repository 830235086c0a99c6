/*
 * Pairs an approval bill with its member ranges for filtering. Both are set once by the
 * constructor and only read afterwards, though the list and maps passed in are kept as they are,
 * not copied.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.dao.formula.MemberCondition;

public class CentralBillFilterInfo {
    private ApproveBillInfo billInfo;
    // <组织UnionId, 组织范围>
    private List<Map<String, List<MemberCondition>>> memberRanges;

    public CentralBillFilterInfo(ApproveBillInfo billInfo, List<Map<String, List<MemberCondition>>> memberRanges) {
        this.billInfo = billInfo;
        this.memberRanges = memberRanges;
    }

    public ApproveBillInfo getBillInfo() {
        return billInfo;
    }

    public List<Map<String, List<MemberCondition>>> getMemberRanges() {
        return memberRanges;
    }
}
