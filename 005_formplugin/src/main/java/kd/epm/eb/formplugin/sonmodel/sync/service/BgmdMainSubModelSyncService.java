/*
 * Overlays the sync date and sign of a sub model's members onto a list of main-model members. It
 * loads the sub model by its show number and, in one query, fetches the sub members whose numbers
 * match the given members, narrowed by dimension number and, for view members, by view number. It
 * then writes their values onto the given objects, which are changed in place and returned.
 */
package kd.epm.eb.formplugin.sonmodel.sync.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 主子体系同步：在主体系的成员列表上显示子体系副本的同步状态.
 */
public class BgmdMainSubModelSyncService {

    /**
     * 以子体系（subModelNumber）中同编码成员的同步日期、同步状态渲染主体系的成员.
     */
    public DynamicObject[] renderDimMemberSyncList(String subModelNumber, DynamicObject[] members, Long viewId,
                                                   String dimensionNum, String entityNumber, String selectFields,
                                                   String memberTreeOrderBy) {
        // Nothing is looked up when there are no members, no sub model number or no entity to
        // query; the input comes back untouched, as it also does when no sub model matches.
        if (members == null || members.length == 0 || StringUtils.isEmpty(subModelNumber) || StringUtils.isEmpty(entityNumber)) {
            return members;
        }
        DynamicObject subModel = QueryServiceHelper.queryOne("epm_model", "id",
                new QFilter("shownumber", "=", subModelNumber).toArray());
        if (subModel == null) {
            return members;
        }
        Set<String> numbers = new HashSet<>(members.length);
        for (DynamicObject member : members) {
            numbers.add(member.getString("number"));
        }
        // One query covers all numbers instead of one query per member.
        QFilter filter = new QFilter("model", "=", subModel.getLong("id"));
        filter.and("number", "in", numbers);
        if (StringUtils.isNotEmpty(dimensionNum)) {
            filter.and("dimension.number", "=", dimensionNum);
        }
        // The view id belongs to the main model, so its number is used to find the view with the
        // same number in the sub model; an unknown id adds no view condition.
        if ("eb_viewmember".equals(entityNumber) && IDUtils.isNotNull(viewId)) {
            // 视图成员按同编码的视图匹配
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "number",
                    new QFilter("id", "=", viewId).toArray());
            if (view != null) {
                filter.and("view.number", "=", view.getString("number"));
            }
        }
        DynamicObjectCollection subMembers = QueryServiceHelper.query(entityNumber,
                "number," + BgmdMainSubControlConstant.SUB_SYNC_DATE + "," + BgmdMainSubControlConstant.SUB_SYNC_SIGN,
                filter.toArray(), memberTreeOrderBy);
        // With duplicate numbers in the result, the row that comes last in memberTreeOrderBy order
        // wins.
        Map<String, DynamicObject> subMemberMap = new HashMap<>(subMembers.size());
        for (DynamicObject subMember : subMembers) {
            subMemberMap.put(subMember.getString("number"), subMember);
        }
        for (DynamicObject member : members) {
            DynamicObject subMember = subMemberMap.get(member.getString("number"));
            // A main member with no copy in the sub model gets a null date and the
            // SYNC_STATUS_ADD_UPDATE sign.
            if (subMember == null) {
                member.set(BgmdMainSubControlConstant.SUB_SYNC_DATE, null);
                member.set(BgmdMainSubControlConstant.SUB_SYNC_SIGN, BgmdMainSubControlConstant.SYNC_STATUS_ADD_UPDATE);
            } else {
                member.set(BgmdMainSubControlConstant.SUB_SYNC_DATE, subMember.get(BgmdMainSubControlConstant.SUB_SYNC_DATE));
                member.set(BgmdMainSubControlConstant.SUB_SYNC_SIGN, subMember.getString(BgmdMainSubControlConstant.SUB_SYNC_SIGN));
            }
        }
        return members;
    }
}
