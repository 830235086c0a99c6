/*
 * Holds a dimension's name, number and unique code plus a mutable member list; Jackson uses the
 * custom serializer and deserializer, and identity rests on the number alone.
 */
package kd.epm.eb.ebSpread.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.ebSpread.domain.view.DimensionDeserializer;
import kd.epm.eb.ebSpread.domain.view.DimensionSerializer;

import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonSerialize(using = DimensionSerializer.class)
@JsonDeserialize(using = DimensionDeserializer.class)
public class Dimension implements IDimension, Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String number;
	/**
	 * Starts empty and is returned directly by getMembers, so callers that change that list change
	 * this dimension.
	 */
	private List<IDimMember> members = new ArrayList(0);
	private String uqCode;

	@JsonCreator
	public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number,
			@JsonProperty("uqCode") String uqCode) {
		this.name = name;
		this.number = number;
		this.uqCode = uqCode;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return this.number;
	}

	public List<IDimMember> getMembers() {
		return this.members;
	}

	public void addMember(IDimMember member) {
		this.members.add(member);
	}

	public void clearAll() {
		this.members.clear();
	}

	/**
	 * Hash and equality both use only number, so two dimensions with the same number but different
	 * names or members are equal; equals accepts any IDimension and throws NullPointerException
	 * when this number is null.
	 */
	public int hashCode() {
		return new HashCodeBuilder().append(new Object[] { this.number }).toHashCode();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof IDimension)) {
			return false;
		}
		IDimension other = (IDimension) obj;
		return this.number.equals(other.getNumber());
	}

	public String getUqCode() {
		return this.uqCode;
	}

	/**
	 * Copies only name, number and unique code; the new dimension starts with no members.
	 */
	public IDimension copy() {
		return new Dimension(this.name, this.number, this.uqCode);
	}

	public String toString() {
		return "name:" + this.name + " number:" + this.number;
	}
}
