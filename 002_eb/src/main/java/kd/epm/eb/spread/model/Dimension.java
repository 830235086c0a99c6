/*
 * Holds one dimension's name, number and unique code, plus a mutable list of its members, and is
 * written and read through custom Jackson handlers. Identity rests on the number alone: hashCode
 * and equals both use it. Two instances with different names or members but the same number
 * therefore compare equal, and equals accepts any IDimension implementation.
 */
package kd.epm.eb.spread.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.domain.view.DimensionDeserializer;
import kd.epm.eb.spread.domain.view.DimensionSerializer;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonSerialize(using = DimensionSerializer.class)
@JsonDeserialize(using = DimensionDeserializer.class)
public class Dimension  implements  IDimension,Serializable{

    private static final long serialVersionUID = 1L;

    private String name;

    private String number;

    /**
     * Starts empty with zero capacity. addMember appends without checking for duplicates, and
     * getMembers returns this same list, so callers can change it directly.
     */
    private List<IDimMember> members = new ArrayList<IDimMember>(0);

    private String uqCode;

    @JsonCreator
    public Dimension(
            @JsonProperty("name") String name,
            @JsonProperty("number") String number,
            @JsonProperty("uqCode") String uqCode) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public  List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember( IDimMember member) {
        members.add(member);
    }

    @Override
    public void clearAll() {
        members.clear();

    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(number).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IDimension))
            return false;

        IDimension other = (IDimension) obj;
        // Requires this instance's number to be set; if the other dimension's number is null, the
        // result is simply false.
        return this.number.equals(other.getNumber());
    }

    @Override
    public String getUqCode() {
        return uqCode;
    }

    @Override
    public IDimension copy() {
        // Copies only name, number and uqCode, so the new dimension starts with no members.
        return new Dimension(name,number,uqCode);
    }

    @Override
    public String toString() {
        return "name:"+this.name+" number:"+number;
    }
}
