/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;
import kd.bos.olap.common.PropertyBag;

/** A metadata command: an action (create, alter, drop, repair) on a cube, measure, dimension, member or factor. */
public class MetadataCommandInfo extends CommandInfo {

    private Object metadataType;
    private Object action;
    private String name;
    private String ownerUniqueName;
    private String newName;
    private String defaultMemberName;
    private String memberAggShieldRule;

    public void setMetadataType(Object member) {
        this.metadataType = member;
    }

    public void setAction(Object action) {
        this.action = action;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerUniqueName(String ownerUniqueName) {
        this.ownerUniqueName = ownerUniqueName;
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
        this.defaultMemberName = defaultMemberName;
    }

    public String getDefaultMemberName() {
        return defaultMemberName;
    }

    public void setAllowDropMemberWhenRowReferenced(boolean allowDropMemberWhenRowReferenced) {
    }

    public void setNewName(String memberNumber) {
        this.newName = memberNumber;
    }

    public String getNewName() {
        return newName;
    }

    public String getOwnerUniqueName() {
        return ownerUniqueName;
    }

    public Object getMetadataType() {
        return metadataType;
    }

    public Object getAction() {
        return action;
    }

    public String getName() {
        return name;
    }

    public void setMemberAggShieldRule(String ruleNumber) {
        this.memberAggShieldRule = ruleNumber;
    }

    public String getMemberAggShieldRule() {
        return memberAggShieldRule;
    }

    @Override
    public String toString() {
        return action + " " + metadataType + " " + (ownerUniqueName == null ? "" : ownerUniqueName + ".") + name + " " + items;
    }
}
