/*
 * Looks up one record of a dimension entity by the caller's filter. It first adds a condition that
 * drops shared-storage rows whenever the entity has a share field, so only the base member can
 * match.
 */
package kd.epm.eb.common.ebComputing.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;

public class MemberServiceHelper {

	public static DynamicObject getBaseMember(String entityNum, String fileds, QFilter filter) {

		if (DataEntityUtils.isIncludeShareField(entityNum)) {
			filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
		}
		return QueryServiceHelper.queryOne(entityNum, fileds, new QFilter[]{filter});
	}
}
