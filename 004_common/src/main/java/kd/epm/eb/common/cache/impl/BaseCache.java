/*
 * Base for cached objects that carry an id, number, name and sequence, with final accessors that
 * subclasses cannot override.
 */
package kd.epm.eb.common.cache.impl;

import java.io.Serializable;

import kd.epm.eb.common.cache.face.ICache;

public abstract class BaseCache implements ICache, Cloneable, Serializable {

	private static final long serialVersionUID = 602035461548813822L;

	private Long id = null;

	public final void setId(Long id) {
		this.id = id;
	}

	public final Long getId() {
		return this.id;
	}

	private String number = null;

	public final void setNumber(String number) {
		this.number = number;
	}

	public final String getNumber() {
		return this.number;
	}

	private String name = null;

	public final void setName(String name) {
		this.name = name;
	}

	public final String getName() {
		return this.name;
	}

	private int seq = 0;

	public final void setSeq(int seq) {
		this.seq = seq;
	}

	public final int getSeq() {
		return this.seq;
	}

	@Override
	public Object clone() {
		// Object.clone copies the fields shallowly, and the four fields are then set again through
		// the setters. Because the class is Cloneable, the catch does not run; if it did, it would
		// rethrow as InternalError.
		BaseCache clone = null;
		try {
			clone = (BaseCache) super.clone();
			clone.setId(getId());
			clone.setNumber(getNumber());
			clone.setName(getName());
			clone.setSeq(getSeq());
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex);
		}

		return clone;
	}

}
