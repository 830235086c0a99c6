/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class AggShieldRuleBlackListMetadataItem extends MetadataItem {

    public AggShieldRuleBlackListMetadataItem() {
    }

    public AggShieldRuleBlackListMetadataItem(String number) {
    }

    public void setDimensionList(List dims) {
    }
}
