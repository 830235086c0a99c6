/*
 * Holds one spread dimension member whose identity is its own number together with its dimension's
 * number. The id, the names and the original number are carried as data, but equals and hashCode
 * ignore them. A member is therefore equal to any IDimMember with the same two numbers, whatever
 * its class. The number is mutable, so changing it changes the member's identity.
 */
package kd.epm.eb.ebSpread.model;

import java.io.Serializable;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A dimension member of a spread: id, name, number and optional short display name, belonging to
 * one dimension. Equal members have the same number in dimensions of the same number.
 */
public class DimMember implements IDimMember, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setId is called, because the constructor does not take an id.
	 */
	private long id;
	private String name;
	private String number;
	private String simpleName;
	private IDimension dimension;
	/**
	 * The number before a variable member was translated to a specific member.
	 */
	private String oriNumber;

	/**
	 * The dimension is fixed here; no setter replaces it.
	 */
	public DimMember(String name, String number, String simpleName, IDimension dimension) {
		this.name = name;
		this.number = number;
		this.simpleName = simpleName;
		this.dimension = dimension;
	}

	@Override
	public long getId() {
		return this.id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getSimpleName() {
		return this.simpleName;
	}

	@Override
	public String getNumber() {
		return this.number;
	}

	/**
	 * number feeds hashCode, so changing it while the member sits in a HashSet or serves as a
	 * HashMap key leaves it in the wrong bucket.
	 */
	@Override
	public void setNumber(String number) {
		this.number = number;
	}

	public String getOriNumber() {
		return this.oriNumber;
	}

	public void setOriNumber(String oriNumber) {
		this.oriNumber = oriNumber;
	}

	@Override
	public IDimension getDimension() {
		return this.dimension;
	}

	/**
	 * Built from the same two values that equals compares, so members that are equal also hash
	 * alike; a null dimension contributes null.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(this.number)
				.append(this.dimension == null ? null : this.dimension.getNumber()).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any IDimMember implementation qualifies, so equality can hold across different classes
		// that report the same numbers.
		if (!(obj instanceof IDimMember)) {
			return false;
		}
		IDimMember other = (IDimMember) obj;
		// Compares numbers null-safely: two null numbers match, and null against non-null does
		// not.
		if (this.number == null ? other.getNumber() != null : !this.number.equals(other.getNumber())) {
			return false;
		}
		// The dimensions are compared by number only, so two distinct IDimension objects with the
		// same number count as the same dimension.
		String dimNumber = this.dimension == null ? null : this.dimension.getNumber();
		String otherDimNumber = other.getDimension() == null ? null : other.getDimension().getNumber();
		return dimNumber == null ? otherDimNumber == null : dimNumber.equals(otherDimNumber);
	}

	@Override
	public String toString() {
		return "name:" + this.name + " number:" + this.number;
	}
}
