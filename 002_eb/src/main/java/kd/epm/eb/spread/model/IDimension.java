/*
 * Contract for a dimension and its members; JsonTypeInfo records the concrete class under the
 * IDimension property so Jackson can rebuild it.
 */
package kd.epm.eb.spread.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,property = "IDimension")
public interface IDimension {
    String getName();

    void setName(String name);

    String getNumber();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);

    void clearAll();

    @Override
    int hashCode();

    @Override
    boolean equals(Object obj);

    String getUqCode();

    IDimension copy();
}
