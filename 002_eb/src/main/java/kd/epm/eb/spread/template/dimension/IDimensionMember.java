/*
 * Describes one dimension member on top of the base entry: a scope, a leaf flag, a long number, a
 * type and custom property values; type has a getter but no setter here.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

public interface IDimensionMember extends IBaseEntry {

    void setScope(int scope);

    int getScope();

    void setLeaf(boolean isLeaf);

    boolean getIsLeaf();

    List<PropertyValueEntry> getPropertyValueEntries();

    void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries);

    String getType();

    String getLongNumber();

    void setLongNumber(String longNumber);

}
