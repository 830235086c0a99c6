/*
 * Declares how report tabs are ordered and keyed: an implementation gives its sort side and, for
 * each key pair, a tab key plus the entity and template keys that the pair stands for.
 */
package kd.epm.eb.budget.formplugin.report.postman;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.epm.eb.common.ebcommon.common.Pair;

public interface ITabSort extends Serializable {

	public enum SortEnum {
		SORT_ENT("epm_entitymembertree"), SORT_TEMPLATE("eb_templateentity_bg");

		@JsonProperty
		private String entityNumber;

		public String getEntityNumber() {
			return entityNumber;
		}

		private SortEnum(String entityNumber) {
			this.entityNumber = entityNumber;
		}
	}

	/**
	 * 返回显示页签的唯一key
	 */
	String getTabKey(Pair<Object, Object> p);
	SortEnum getTabSort();
	Object getEntityPK(Pair<Object, Object> p);
	Object getTemplatePK(Pair<Object, Object> p);
}
