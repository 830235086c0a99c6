/*
 * Contract for a member of a dimension: id, name, short name and number, plus a link to the
 * IDimension it belongs to.
 */
package kd.epm.eb.ebSpread.model;

public abstract interface IDimMember {

	abstract long getId();

	abstract void setId(long id);

	abstract String getName();

	abstract void setName(String name);

	abstract String getSimpleName();
	
	abstract String getNumber();

	abstract void setNumber(String number);

	abstract IDimension getDimension();

	abstract int hashCode();

	abstract boolean equals(Object obj);
}
