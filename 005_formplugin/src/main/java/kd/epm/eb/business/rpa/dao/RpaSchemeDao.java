/*
 * Reads, copies, deletes and updates RPA robot scheme records through the platform's service
 * helpers, and hands out one shared instance. Loading by id throws a business exception when the
 * record is missing, and copying starts with that load, so copying an unknown id fails before
 * anything is saved. The list-based methods all filter with an "id in" condition and read only the
 * fields they need.
 */
package kd.epm.eb.business.rpa.dao;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.common.utils.UserUtils;

/**
 * RPA 机器人方案的数据访问.
 */
public class RpaSchemeDao {

    /**
     * Created eagerly; the class holds no state, so every caller can share this one instance.
     */
    private static final RpaSchemeDao INSTANCE = new RpaSchemeDao();

    private RpaSchemeDao() {
    }

    public static RpaSchemeDao getInstance() {
        return INSTANCE;
    }

    /**
     * Throws KDBizException rather than returning null, so callers never receive a missing scheme.
     */
    public DynamicObject loadToDyObj(long rpaSchemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, RpaConstants.RPA_SCHEME);
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("RPA机器人方案不存在。", "RpaSchemeDao_0", "epm-eb-business", new Object[0]));
        }
        return scheme;
    }

    public RpaScheme loadToModel(Long rpaSchemeId) {
        return RpaScheme.of(loadToDyObj(rpaSchemeId));
    }

    /**
     * Deletes by condition, so ids with no matching record are simply skipped.
     */
    public void deleteById(List<Long> ids) {
        DeleteServiceHelper.delete(RpaConstants.RPA_SCHEME, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 复制方案：编码、名称加后缀，新方案为禁用状态.
     */
    public void copyRpaScheme(Long id) {
        DynamicObject source = loadToDyObj(id);
        DynamicObject copy = source.copy();
        // A fresh global id makes the save insert a new record instead of overwriting the source.
        copy.set("id", DBServiceHelper.genGlobalLongId());
        String suffix = "_copy";
        // For example, number S01 and name Sales become S01_copy and Sales_copy.
        copy.set("number", source.getString("number") + suffix);
        copy.set("name", source.getString("name") + suffix);
        // The copy always starts disabled, whatever the source status was, and its creator and
        // create time are reset to the current user and now.
        copy.set("status", RpaConstants.Status.DISABLE.getBoolVal());
        copy.set("creater", UserUtils.getUserId());
        copy.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{copy});
    }

    public DynamicObjectCollection queryStatus(List<Long> ids) {
        return QueryServiceHelper.query(RpaConstants.RPA_SCHEME, "id,status", new QFilter("id", "in", ids).toArray());
    }

    /**
     * 所选方案是否都由该用户创建.
     */
    public boolean checkDataBelongToCurrentUser(List<Long> ids, Long userId) {
        DynamicObjectCollection schemes = QueryServiceHelper.query(RpaConstants.RPA_SCHEME, "id,creater",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject scheme : schemes) {
            // A null userId fails on the first row. If no scheme matches the ids, the loop never
            // runs and the method returns true.
            if (userId == null || scheme.getLong("creater") != userId) {
                return false;
            }
        }
        return true;
    }

    public void updateStatus(RpaConstants.Status status, List<Long> ids) {
        // Only id and status are loaded, so the update writes back just the status field.
        DynamicObject[] schemes = BusinessDataServiceHelper.load(RpaConstants.RPA_SCHEME, "id,status",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject scheme : schemes) {
            scheme.set("status", status.getBoolVal());
        }
        SaveServiceHelper.update(schemes);
    }
}
