/*
 * Groups the boxes shown around a relation graph node with one flag. Its setters return this, so
 * both values can be set in a chain.
 */
package kd.epm.eb.common.rule.relation.graph.ext;

import java.util.List;

public class RelationGraphShowBoxParent {
	/**
	 * Boxed Boolean that stays null until set, so callers must not unbox it without a check.
	 */
	private Boolean								enableMourceBoxBoolean;
	private List<RelationGraphShowBoxPojo>		relationGraphShowBoxPojoList;

	public Boolean getEnableMourceBoxBoolean() {
		return enableMourceBoxBoolean;
	}

	public RelationGraphShowBoxParent setEnableMourceBoxBoolean(Boolean enableMourceBoxBoolean) {
		this.enableMourceBoxBoolean = enableMourceBoxBoolean;
		return this;
	}

	public List<RelationGraphShowBoxPojo> getRelationGraphShowBoxPojoList() {
		return relationGraphShowBoxPojoList;
	}

	public RelationGraphShowBoxParent setRelationGraphShowBoxPojoList(
			List<RelationGraphShowBoxPojo> relationGraphShowBoxPojoList) {
		this.relationGraphShowBoxPojoList = relationGraphShowBoxPojoList;
		return this;
	}

}
