/*
 * Represents a member taken from system-defined property values, whose number carries a
 * ':'-separated prefix. It resolves its range through the defined-range query and shows the name
 * stored under the part after ':'.
 */
package kd.epm.eb.ebBusiness.invest;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.ebBusiness.scheme.Dimension;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;

final class SysPropertyDimensionMember extends AbstractDimensionMember implements Serializable {

	public SysPropertyDimensionMember(Dimension dimension, DynamicObject dy) {
		super(dimension, dy);
	}

	public SysPropertyDimensionMember(Dimension dimension, String number, String id, int scope) {
		super(dimension, number, id, scope);
	}

	@Override
	public Set<String> resolveItems(String modelId) {
		// The id is parsed as a long, so it must be numeric; this query is given no detail type.
		return QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(dimension.getEntity(), Long.parseLong(id),
				number, scope, modelId, null);
	}

	@Override
	public String toString(Map<String, String> dimensionMemberMap) {
		StringBuilder sb = new StringBuilder();
		// Same layout as DimensionMember, but the key is the second ':' part of the number,
		// matching how DimensionScope stored the names; a number without ':' throws.
		sb.append(dimensionMemberMap.get(getNumber().split(":")[1]));
		if (scope != 0 && scope != 10) {
			sb.append(ResManager.loadKDString("的", "DimensionScope_0", "epm-eb-spread", new Object[0]))
					.append(RangeEnum.getRangeByVal(scope).getName());
		}
		sb.append(';');
		return sb.toString();
	}
}
