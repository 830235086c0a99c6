/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

/** A member in a metadata command: its name and, when set, its storage type, factors and aggregation shield rule. */
public class MemberMetadataItem extends MetadataItem {

    private String name;
    private Object storageType;
    private List factors;
    private String memberAggShieldRule;

    public MemberMetadataItem() {
    }

    public MemberMetadataItem(String value) {
        this.name = value;
    }

    public void setStorageType(Object stored) {
        this.storageType = stored;
    }

    public Object getStorageType() {
        return storageType;
    }

    /** The member's factors (AggFactorMetadataItem), replacing those it had; an empty list removes them. */
    public void setFactors(List factors) {
        this.factors = factors;
    }

    public void repairFactors(List aggItems) {
        this.factors = aggItems;
    }

    public List getFactors() {
        return factors;
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
        this.memberAggShieldRule = memberAggShieldRule;
    }

    public String getMemberAggShieldRule() {
        return memberAggShieldRule;
    }

    public static class Companion {

        /** The property key of a member's storage type in a command's properties. */
        public static String getStorageTypeKey() {
            return "storageType";
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
