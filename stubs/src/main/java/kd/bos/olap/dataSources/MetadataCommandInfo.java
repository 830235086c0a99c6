/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;
import kd.bos.olap.common.PropertyBag;

public class MetadataCommandInfo extends CommandInfo {

    public void setMetadataType(Object member) {
    }

    public void setAction(Object action) {
    }

    public void setName(String name) {
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
    }

    private final PropertyBag properties = new PropertyBag();

    private final List<MetadataItem> items = new ArrayList<>();

    public PropertyBag getProperties() {
        return properties;
    }

    public List<MetadataItem> getItems() {
        return items;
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
