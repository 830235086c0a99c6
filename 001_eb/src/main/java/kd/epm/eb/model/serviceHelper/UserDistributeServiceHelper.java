package kd.epm.eb.model.serviceHelper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户与用户组的分配关系
 */
public class UserDistributeServiceHelper {

    /**
     * Returns the ids of the user groups that contain the user; same lookup (and per-thread cache)
     * as kd.epm.eb.ebBusiness.serviceHelper.UserDistributeServiceHelper.
     */
    public static Set<Long> queryAllGroupByUserId(Long userId) {
        return kd.epm.eb.ebBusiness.serviceHelper.UserDistributeServiceHelper.queryAllGroupByUserId(userId);
    }

    /**
     * 查询用户组下的全部用户，每行的 "user" 为用户id
     */
    public static DynamicObjectCollection queryAllUsersByGroupId(Long usid) {
        QFilter filter = new QFilter("usergroup", QCP.equals, usid);
        return QueryServiceHelper.query("bos_usergroupstaff", "user", new QFilter[]{filter});
    }
}
