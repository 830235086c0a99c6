/*
 * Describes a query condition: lists of common and data filter members, extra values stored by
 * key, and the MDModual they apply to.
 */
package kd.epm.eb.ebSpread.model.query;

import java.util.List;

import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.MDModual;

public interface IDimDataQueryCondition {
	void setCommomFilterMembers(List<IDimMember> filters);

	List<IDimMember> getCommomFilterMembers();

	void setDataFilterMembers(List<IDimMember> filters);

	List<IDimMember> getDataFilterMembers();

	void addExtCondition(String key, Object value);

	Object getExtCondition(String key);
	
	MDModual getMDModual();
}
