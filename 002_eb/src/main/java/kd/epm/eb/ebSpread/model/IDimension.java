/*
 * Contract for a dimension that holds a list of members; Jackson records the concrete class name
 * under the property IDimension so deserialization can rebuild the right type.
 */
package kd.epm.eb.ebSpread.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "IDimension")
public interface IDimension {

	abstract String getName();

	abstract void setName(String name);

	abstract String getNumber();

	abstract List<IDimMember> getMembers();

	abstract void addMember(IDimMember member);

	abstract void clearAll();

	abstract int hashCode();

	abstract boolean equals(Object obj);

	abstract String getUqCode();

	abstract IDimension copy();
}
