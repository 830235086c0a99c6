/*
 * Holds one selected dimension member: its dimension, number, id and integer scope. It also
 * defines the row mapping shared by the two concrete member kinds. The row constructor reads the
 * dimmembernum, dimensionmember and scope fields, and toDy writes those same fields back plus the
 * dimension id, so a written row can be read again. Subclasses supply the display text and turn
 * the scope into member numbers.
 */
package kd.epm.eb.ebBusiness.invest;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.ebBusiness.scheme.Dimension;

abstract class AbstractDimensionMember implements Serializable {

	protected Dimension dimension;
	protected String number;
	protected String id;
	protected int scope;

	public AbstractDimensionMember(Dimension dimension, DynamicObject dy) {
		this.dimension = dimension;
		this.number = dy.getString("dimmembernum");
		this.id = dy.getString("dimensionmember");
		this.scope = dy.getInt("scope");
	}

	public AbstractDimensionMember(Dimension dimension, String number, String id, int scope) {
		this.dimension = dimension;
		this.number = number;
		this.id = id;
		this.scope = scope;
	}

	/**
	 * Appends exactly one new row per call; the dimension field comes from the Dimension object
	 * rather than from a stored field.
	 */
	public void toDy(DynamicObjectCollection dys) {
		DynamicObject dy = dys.addNew();
		dy.set("dimension", dimension.getId());
		dy.set("dimmembernum", this.number);
		dy.set("dimensionmember", this.id);
		dy.set("scope", this.scope);
	}

	abstract String toString(Map<String, String> dimensionMemberMap);

	abstract Set<String> resolveItems(String modelId);

	public Dimension getDimension() {
		return dimension;
	}

	public String getNumber() {
		return number;
	}

	public String getId() {
		return id;
	}

	public int getScope() {
		return scope;
	}

}
