/*
 * Turns an ordinary dimension member, by its number, id and scope, into the set of member numbers
 * it covers, and renders it for display.
 */
package kd.epm.eb.ebBusiness.invest;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.ebBusiness.scheme.Dimension;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;

final class DimensionMember extends AbstractDimensionMember implements Serializable {

	public DimensionMember(Dimension dimension, DynamicObject dy) {
		super(dimension, dy);
	}

	public DimensionMember(Dimension dimension, String number, String id, int scope) {
		super(dimension, number, id, scope);
	}

	@Override
	public String toString(Map<String, String> dimensionMemberMap) {
		// Output is the name mapped to this member's number, then a localized connector and range
		// name only when scope is neither 0 nor 10, then a closing ';'; a number missing from the
		// map prints as null.
		StringBuilder sb = new StringBuilder();
		sb.append(dimensionMemberMap.get(getNumber()));
		if (scope != 0 && scope != 10) {
			sb.append(ResManager.loadKDString("的", "DimensionScope_0", "epm-eb-spread", new Object[0]))
					.append(RangeEnum.getRangeByVal(scope).getName());
		}
		sb.append(';');
		return sb.toString();
	}

	@Override
	public Set<String> resolveItems(String modelId) {
		// The id must be a numeric string because it is parsed as a long before the query; the
		// detail type passed is member permission.
		return QueryMemberDetailsHelper.queryMemberNumbersByRange(dimension.getEntity(), Long.parseLong(id), number,
				scope, modelId, DetailTypeEnum.MEMBERPERM);
	}
}
