/*
 * Lists approval decisions with string indexes "0" to "3" and label bridges; getDecisionByIndex
 * maps a stored index back to a decision.
 */
package kd.epm.eb.common.enums;

public enum ApproveDecisionEnum {

    REJECT_TASK("0", getRejectTask()),
    APPROVE("1", getApprove()),
    REJECT_LOCAL("2", getRejectLocal()),
    REJECT_REPORT("3", getRejectReport());

    /**
     * Package-private, so classes in this package can read index and name directly as well as
     * through the getters.
     */
    String index;
    MultiLangEnumBridge name;

    ApproveDecisionEnum(String index, MultiLangEnumBridge name){
        this.index = index;
        this.name = name;
    }

    private static MultiLangEnumBridge getRejectTask(){
        return new MultiLangEnumBridge("驳回审核任务","ApproveDecisionEnum_0","epm-eb-common");
    }

    private static MultiLangEnumBridge getApprove(){
        return new MultiLangEnumBridge("同意","ApproveDecisionEnum_1","epm-eb-common");
    }

    private static MultiLangEnumBridge getRejectLocal(){
        return new MultiLangEnumBridge("驳回","ApproveDecisionEnum_2","epm-eb-common");
    }

    private static MultiLangEnumBridge getRejectReport(){
        return new MultiLangEnumBridge("驳回部分报表","ApproveDecisionEnum_3","epm-eb-common");
    }

    public String getIndex(){
        return this.index;
    }

    public String getName(){
        return this.name.loadKDString();
    }

    /**
     * Calls equals on each constant's index, so a null argument simply returns null, as does an
     * unknown index; "2" gives REJECT_LOCAL.
     */
    public static ApproveDecisionEnum getDecisionByIndex(String index){
        for(ApproveDecisionEnum decision : ApproveDecisionEnum.values()){
            if(decision.getIndex().equals(index)){
                return decision;
            }
        }

        return null;
    }
}
