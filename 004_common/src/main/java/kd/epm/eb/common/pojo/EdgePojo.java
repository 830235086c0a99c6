/*
 * Holds one directed edge as from and to strings; setters return this for chaining.
 */
package kd.epm.eb.common.pojo;

public class EdgePojo {
	
	private String fromString;
	
	/**
	 * Only a field name; Object.toString is not overridden.
	 */
	private String toString;
	
	public String getFromString() {
		return fromString;
	}

	public EdgePojo setFromString(String fromString) {
		this.fromString = fromString;
		return this;
	}

	public String getToString() {
		return toString;
	}

	public EdgePojo setToString(String toString) {
		this.toString = toString;
		return this;
	}
}
