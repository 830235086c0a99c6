/*
 * Guards template editing with platform data mutexes. The edit lock is keyed by template id with
 * the model id as group, on entity eb_templateentity and operation alter. The apply-template lock
 * uses the key "templateId!!model" on eb_applytemplate. Every call opens and closes its own
 * DataMutex and turns an IOException on close into RuntimeException. The check methods read userid
 * and lockedTime, release locks held longer than LOCK_KEEP_TIME_MS, and otherwise throw
 * KDBizException through showTips naming the template and the holder.
 */
package kd.epm.eb.spread.template;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 模板锁工具类
 */
public class TemplateMutexServiceHelper {
    private static final String ENTITY_KEY = "eb_templateentity";
    private static final String OPERATION_KEY = "alter";

    private static final String separation = "!!";
    /**
     * Hours from the system property converted to milliseconds; the default 8 gives 8*60*60*1000 =
     * 28,800,000 ms. The property must parse as a long.
     */
    private static final long LOCK_KEEP_TIME_MS =
            Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60 * 60 * 1000;
    private static final String APPLYTEMPLATE_KEY = "eb_applytemplate";

    /**
     * 锁
     */
    public static boolean lock(Long templateId, Long model) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            // Returns whether the lock was obtained for this template id within the model group.
            return dataMutex.require(String.valueOf(templateId), String.valueOf(model), ENTITY_KEY, OPERATION_KEY, true);
        } catch (IOException ex) {
            throw new RuntimeException("IOException when closing data mutex!", ex);
        }
    }

    /**
     * 锁 并显示解锁提示信息
     */
    public static boolean lockwithTips(Long templateId, Long model) {
        // 首先判断是否被锁
        Boolean success = lock(templateId, model);
        // A failed lock throws through showTips; false is returned only when the template record
        // is not found for the message.
        if (!success) {
            Map<String, String> lockinfo = getLockInfo(templateId, model);
            showTips(lockinfo, templateId);
        }
        return success;

    }

    /**
     * 解锁
     */
    public static boolean unlock(Long templateId, Long model) {
        // An empty lock-info map gives a null userid, so unlock returns false when nothing is
        // locked.
        Map<String, String> lockinfo = getLockInfo(templateId, model);
        String userid = lockinfo.get("userid");
        // 如果是本人锁的，才允许解锁
        if (userid != null && userid.equals(UserUtils.getUserId().toString())) {
            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                return dataMutex.release(String.valueOf(templateId), ENTITY_KEY, OPERATION_KEY);
            } catch (IOException ex) {
                throw new RuntimeException("IOException when closing data mutex!", ex);
            }
        }
        return false;
    }

    /**
     * 获取锁定信息.
     * userid--锁定人ID, lockedTime--锁定时间
     *
     * @param templateId 模板id
     * @param model  模型
     *
     * @return Map<String, String>
     */
    public static Map<String, String> getLockInfo(Long templateId, Long model) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            Map<String, String> lockinfo =
                    dataMutex.getLockInfo(String.valueOf(templateId), String.valueOf(model), ENTITY_KEY);
            lockinfo = lockinfo == null ? Collections.emptyMap() : lockinfo;
            return lockinfo;
        } catch (IOException ex) {
            throw new RuntimeException("IOException when closing data mutex!", ex);
        }
    }

    /**
     * 如果被锁了，抛错提示
     */
    public static void checkIsLock(Long templateId, Long model) {
        // lockedTime is read as epoch milliseconds. Example: locked 9 h ago gives 32,400,000 >
        // 28,800,000, so unlock is called. unlock releases only when the current user holds the
        // lock, and otherwise returns without any error.
        Map<String, String> lockinfo = getLockInfo(templateId, model);
        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }
        // 看锁了多久，如果锁的时间超过配置的最长锁定时间，就不提示了，直接解锁
        String lockTime = lockinfo.get("lockedTime");
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            unlock(templateId, model);
        } else {
            // Unlike checkOtherIsLock, this throws even when the current user holds the lock.
            showTips(lockinfo, templateId);
        }
    }

    /**
     * 如果被其他人锁了，抛错提示
     */
    public static void checkOtherIsLock(Long templatenumber, Long model) {
        Map<String, String> lockinfo = getLockInfo(templatenumber, model);
        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }
        // 如果是当前用户锁的，那么直接返回不判断
        if (UserUtils.getUserId().toString().equals(lockinfo.get("userid"))) {
            return;
        }
        // 看锁了多久，如果锁的时间超过配置的最长锁定时间，就不提示了，直接解锁
        String lockTime = lockinfo.get("lockedTime");
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            unlock(templatenumber, model);
        } else {
            showTips(lockinfo, templatenumber);
        }
    }

    /**
     * Despite the parameter name, this reads the name of the bos_user row with this id. If several
     * rows come back the last one wins, and null is returned when none match.
     */
    public static String getOrgNameById(Long orgid) {
        QFilter filter = new QFilter("id", "=", orgid);
        String username = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(TemplateMutexServiceHelper.class.getName(), "bos_user",
                "name", new QFilter[]{filter}, null);) {
            while (dataSet.hasNext()) {
                username = dataSet.next().getString("name");
            }
        }
        return username;
    }

    /**
     * Throws KDBizException whenever lockinfo is non-empty. The message is built from localized
     * fragments and shows the raw user id when no user name is found.
     */
    public static void showTips(Map<String, String> lockinfo, String templatenumber) {
        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }
        String username = getOrgNameById(IDUtils.toLong(lockinfo.get("userid")));
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("编码为", "TemplateMutexServiceHelper_0", "epm-eb-spread"))
                .append(templatenumber).append(ResManager.loadKDString("的模板正在被", "TemplateMutexServiceHelper_1", "epm-eb-spread"));

        if (username == null) {
            sb.append(ResManager.loadKDString("用户id为", "TemplateMutexServiceHelper_2", "epm-eb-spread")).append(lockinfo.get("userid"))
                    .append(ResManager.loadKDString("的用户使用", "TemplateMutexServiceHelper_3", "epm-eb-spread"));
        } else {
            sb.append(ResManager.loadKDString("用户", "TemplateMutexServiceHelper_4", "epm-eb-spread")).append(username)
                    .append(ResManager.loadKDString("使用", "TemplateMutexServiceHelper_5", "epm-eb-spread"));
        }
        sb.append(ResManager.loadKDString("，请先耐心等待，急用请联系管理员到系统管理-网络互斥中解锁。", "TemplateMutexServiceHelper_6", "epm-eb-spread"));

        throw new KDBizException(sb.toString());
    }

    /**
     * Resolves the template number from the cache for the message; when the template is not found,
     * nothing is thrown.
     */
    public static void showTips(Map<String, String> lockinfo, Long templateId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(templateId, "eb_templateentity", "id,number");
        if (dynamicObject != null) {
            showTips(lockinfo, dynamicObject.getString("number"));
        }
    }

    /**
     * 获取应用模板锁定信息
     */
    public static Map<String, String> getApplyTemplateLockInfo(String templatenumber, Long model) {
        try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
            Map<String, String> lockinfo =
                    dataMutex.getLockInfo(templatenumber + separation + model, String.valueOf(model), APPLYTEMPLATE_KEY);
            lockinfo = lockinfo == null ? Collections.emptyMap() : lockinfo;
            return lockinfo;
        } catch (IOException ex) {
            throw new RuntimeException("IOException when closing data mutex!", ex);
        }
    }

    public static void checkApplytemplateIsLock(Long templateId, Long model) {
        // The template id is passed where the lookup names a template number, so the key becomes
        // "id!!model".
        Map<String, String> lockinfo = getApplyTemplateLockInfo(templateId + "", model);
        if (lockinfo == null || lockinfo.size() == 0) {
            return;
        }

        // 看锁了多久，如果锁的时间超过配置的最长锁定时间，就不提示了，直接解锁
        String lockTime = lockinfo.get("lockedTime");
        if (System.currentTimeMillis() - Long.parseLong(lockTime) > LOCK_KEEP_TIME_MS) {
            // Expiry here releases the apply-template lock that was checked.
            try (DataMutex dataMutex = MutexFactory.createDataMutex()) {
                // Releases by the same composed key without checking who holds the lock.
                dataMutex.release(templateId + separation + model, APPLYTEMPLATE_KEY, OPERATION_KEY);
            } catch (IOException ex) {
                throw new RuntimeException("IOException when closing data mutex!", ex);
            }
        } else {
            // The message shows the template id, since it is passed as the template number string.
            showTips(lockinfo, templateId + "");
        }

    }

}
