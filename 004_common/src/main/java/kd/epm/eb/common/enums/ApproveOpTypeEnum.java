/*
 * Defines approval operation types, each with a string index from "-1" to "7", an operation type
 * code and a label bridge. The operation type codes mix words, prefixed words and single letters.
 * getApproveTypesByOpType collects every constant whose code matches and returns a list rather
 * than a single value.
 */
package kd.epm.eb.common.enums;

import java.util.ArrayList;
import java.util.List;

public enum ApproveOpTypeEnum {

    SUBMIT("-1", "submit", getSubmit()),
    APPROVE("0", "approve", getApprove()),
    DISAPPROVE("1", "h_reject", getDisApprove()),
    PASS("2", "c_approve", getPass()),
    COMPLETE("3", "E", getComplete()),
    FAIL("4", "c_reject", getFail()),
    INCOMPLETE("5", "C", getInComplete()),
    REJECT("6", "reject", getReject()),
    WAIT("7", "wait", getWait());

    /**
     * Starts at "-1" for SUBMIT, so the index is offset from the ordinal.
     */
    private final String index;

    /**
     * With the current constants the codes are all distinct, so getApproveTypesByOpType returns at
     * most one element.
     */
    private final String opType;

    private final MultiLangEnumBridge name;

    ApproveOpTypeEnum(String index, String opType, MultiLangEnumBridge name){
        this.index = index;
        this.opType = opType;
        this.name = name;
    }

    private static MultiLangEnumBridge getSubmit(){
        return new MultiLangEnumBridge("提交","ApproveOpTypeEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getApprove(){
        return new MultiLangEnumBridge("同意","ApproveOpTypeEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getDisApprove(){
        return new MultiLangEnumBridge("不同意","ApproveOpTypeEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getPass(){
        return new MultiLangEnumBridge("通过","ApproveOpTypeEnum_3","epm-eb-common");
    }

    private static MultiLangEnumBridge getComplete(){
        return new MultiLangEnumBridge("已审核","ApproveOpTypeEnum_4","epm-eb-common");
    }

    private static MultiLangEnumBridge getFail(){
        return new MultiLangEnumBridge("不通过","ApproveOpTypeEnum_5","epm-eb-common");
    }

    private static MultiLangEnumBridge getInComplete(){
        return new MultiLangEnumBridge("审核不通过","ApproveOpTypeEnum_6","epm-eb-common");
    }

    private static MultiLangEnumBridge getReject(){
        return new MultiLangEnumBridge("驳回","ApproveOpTypeEnum_7","epm-eb-common");
    }

    private static MultiLangEnumBridge getWait(){
        return new MultiLangEnumBridge("待审核","ApproveOpTypeEnum_8","epm-eb-common");
    }

    public String getIndex(){
        return this.index;
    }

    public String getOpType(){
        return this.opType;
    }

    public String getName(){
        return this.name.loadKDString();
    }

    /**
     * Scans all constants with exact, case-sensitive equality: "reject" gives [REJECT] but not
     * DISAPPROVE, whose code is "h_reject". No match or a null code gives an empty list, never
     * null.
     */
    public static List<ApproveOpTypeEnum> getApproveTypesByOpType(String opType){
        List<ApproveOpTypeEnum> types = new ArrayList<>(16);
        for (ApproveOpTypeEnum approveOpType : ApproveOpTypeEnum.values()) {
            if (approveOpType.getOpType().equals(opType)) {
                types.add(approveOpType);
            }
        }
        return types;
    }
}
