/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class MemberMetadataItem extends MetadataItem {

    public MemberMetadataItem() {
    }

    public MemberMetadataItem(String value) {
    }

    public void setStorageType(Object stored) {
    }

    public void setFactors(List factors) {
    }

    public void repairFactors(List aggItems) {
    }

    public void setMemberAggShieldRule(String memberAggShieldRule) {
    }

    public static class Companion {

        public static String getStorageTypeKey() {
            return null;
        }
    }

    public void setName(String name) {
    }
}
