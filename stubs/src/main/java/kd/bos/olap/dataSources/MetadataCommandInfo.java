/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.List;

public class MetadataCommandInfo {

    public void setMetadataType(Object member) {
    }

    public void setAction(Object action) {
    }

    public void setName(String name) {
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
    }

    public Object getProperties() {
        return null;
    }

    public List<MetadataItem> getItems() {
        return null;
    }

    public void setDataType(Object object) {
    }

    public void addPartitions(String[] dimNumbers) {
    }

    public void setDefaultMemberName(String defaultMemberName) {
    }

    public void setAllowDropMemberWhenRowReferenced(boolean allowDropMemberWhenRowReferenced) {
    }

    public void setNewName(String memberNumber) {
    }

    public String getOwnerUniqueName() {
        return null;
    }

    public Object getMetadataType() {
        return null;
    }

    public Object getAction() {
        return null;
    }

    public String getName() {
        return null;
    }

    public void setMemberAggShieldRule(String ruleNumber) {
    }
}
