/*
 * Keeps per-user member permission version rows in t_eb_membpermversion, each keyed by model,
 * business range, dimension short-number string and reference-group flag. Readers call
 * batGetMemberPermVersion or getMembPermVersion. These return each user's stored version, insert a
 * row with version 1 for users who have none, and delete extra rows found for a user. The
 * updateVer methods turn a change (authorization, group membership, dimension members, reference
 * view or dimension set) into QFilters on eb_membpermversion. They pass these to update, which
 * gives every matching row one newly generated version value.
 */
package kd.epm.eb.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 成员权限版本
 * @description 获取时, 如果不存在, 则增加成员权限版本
 */
public class DimMembPermVerHelper {

    private static final Log log = LogFactory.getLog(DimMembPermVerHelper.class);

    /**脚本根据分录下的数据维度以及业务控制维度多选组合实时计算一个值，在单据A分录的多选基础资料一切换，就会重新计算值，后面比较变化值。
     *
     * <br/>1：脚本根据 哪些数据维度 及 哪个业务控制维度多选组合 存放在“权限版本”的 “维度简码组”中
     * <br/>2：根据授权变化 更新 特定的 单据分录 的权限版本
     * <br/>3：在单据A分录的多选基础资料一切换 或者 授权变化时 关联的 单据 需要重新计算现实。
     */
    private static final String addSql = ("insert into t_eb_membpermversion(fid,fuser,fdimshortnums,fmodel,fbizrange,frefdimgroup,faddtime,fversion) values(?,?,?,?,?,?,?,?)");
    /**
     * 按id删除
     */
    private static final String delSql = "delete from t_eb_membpermversion where fid in(%s)";

    // 默认版本号
    private static final Long defaultVersion = 1L;


    /**
     * 查询或获取 用户的 成员 版本
     * @param dimShortNumStr 维度名称 例如 ： ！SL_entry！
     * @param modelId
     * @param userIds 用户ids
     * @param refDimGroup
     * @return k: user id v: version
     */
    public static Map<Long, Long> batGetMemberPermVersion(String dimShortNumStr, Long modelId, Long bizRangeId, Collection<Long> userIds
    		, boolean refDimGroup) {
        // Matches all four key columns plus the requested users, so one user can still come back
        // with several rows.
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fid,fversion,faddtime,fuser from t_eb_membpermversion where", new Object[0]);
        sqlBuilder.append("fmodel = ?", new Object[]{modelId});
        sqlBuilder.append("and fbizrange = ?",new Object[]{bizRangeId});
        sqlBuilder.append("and fdimshortnums = ?",new Object[]{dimShortNumStr});
        sqlBuilder.append("and frefdimgroup = ?",new Object[]{refDimGroup});
        sqlBuilder.appendIn("and fuser", userIds.toArray());
        // k: user id v: [version, addtime, id]
        Map<Long, VersionInfo> versionTime = new HashMap<Long, VersionInfo>();
        // Ids of extra rows found for a user; they are deleted after any inserts are done.
        List<Long> toDelIds = new LinkedList<>();
        try (DataSet dataSet = DB.queryDataSet("GetMemberPermVersion", BgFormConstant.DBROUTE, sqlBuilder)) {
            for (Row row : dataSet){
                Long id = row.getLong("fid");
                Long version = row.getLong("fversion");
                Long addTime = row.getLong("faddtime");
                Long userId = row.getLong("fuser");
                VersionInfo versionInfo = versionTime.get(userId);
                // When a user has a second row, the comparison below keeps one row in versionTime
                // and queues the other row's id for deletion. Each user therefore ends with
                // exactly one entry.
                if(versionInfo != null) {
                    if(version.compareTo(versionInfo.addTime) > 0) {
                        toDelIds.add(versionInfo.id);
                        versionInfo.addTime = addTime;
                        versionInfo.version = version;
                        versionInfo.id = id;
                    } else {
                        toDelIds.add(id);
                    }
                } else {
                    versionTime.put(userId, new VersionInfo(version, addTime, id));
                }
            }
        }
        Map<Long, Long> result = new HashMap<>(16);
        versionTime.forEach((userId, userInfo) -> {
            result.put(userId, userInfo.version);
        });

        // Fewer results than requested ids means some users have no row; they get defaultVersion
        // in the result and a new row. result is filled inside the loop, so a user id listed twice
        // is added only once.
        if(result.size() < userIds.size()) {
            List<Long> toAddUserIds = new LinkedList<>();
            for(Long userId : userIds) {
                if(!result.containsKey(userId)) {
                    toAddUserIds.add(userId);
                    result.put(userId, defaultVersion);
                }
            }
            addPermVersion(dimShortNumStr, modelId, bizRangeId, toAddUserIds, refDimGroup);
        }

        // Extra rows are deleted only after the inserts, which ran in their own new transaction in
        // addPermVersion.
        delPermVersion(toDelIds);

        // Every requested user id is a key of the returned map.
        return result;
    }


    /**
     * 批量新增成员权限版本
     * @param dimShortNumStr
     * @param modelId
     * @param bizRangeId
     * @param toAddUserIds
     * @param refDimGroup
     */
    private static void addPermVersion(String dimShortNumStr, Long modelId,
                                       Long bizRangeId, List<Long> toAddUserIds, boolean refDimGroup) {
        // An empty list generates no ids and inserts nothing.
        if(toAddUserIds.isEmpty()) {
            return;
        }
        List<Object[]> objectInfo = new ArrayList<>(toAddUserIds.size());
        // One global id per new row, fetched in a single call; ids[i] pairs with
        // toAddUserIds.get(i).
        long[] ids = GlobalIdUtil.genGlobalLongIds(toAddUserIds.size());
        for(int i = 0; i < toAddUserIds.size(); i++) {
            Object[] obj = new Object[8];
            obj[0] = ids[i];
            obj[1] = toAddUserIds.get(i); // 用户Id
            obj[2] = dimShortNumStr;            // 维度号
            obj[3] = modelId;                   // 模型Id
            obj[4] = bizRangeId;                // 业务维度
            obj[5] = refDimGroup;               // 参考维度组
            // Add time in epoch milliseconds, read again for each row.
            obj[6] = System.currentTimeMillis();
            obj[7] = defaultVersion;
            objectInfo.add(obj);
        }
        // Inserts run in a new transaction separate from the caller's. A failure marks it for
        // rollback and is rethrown as KDBizException carrying only the message.
        try (TXHandle tx = TX.requiresNew()){
            try {
                DB.executeBatch(BgFormConstant.DBROUTE, addSql, objectInfo);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private static void delPermVersion(Collection<Long> toDelIds) {
        if(toDelIds.isEmpty()) {
            return;
        }
        // One placeholder is built per id and bound to toDelIds in order; three ids, for example,
        // give three placeholders inside in().
        String sql = String.format(delSql, SqlBatchUtils.getBatchParamsSql(toDelIds.size()));
        DB.execute(BgFormConstant.DBROUTE, sql, toDelIds.toArray());
    }
    /**
     * Mutable holder for the row currently kept for one user while the query results are scanned.
     */
    private static class VersionInfo {
        Long version;
        Long addTime;
        Long id;

        public VersionInfo(Long version, Long addTime, Long id) {
            this.version = version;
            this.addTime = addTime;
            this.id = id;
        }
    }

    /**
     * 获取单据的权限版本（不存在时新增）
     * @param dimShortNumStr 维度简码字符串
     * @param modelId
     * @param userId 用户id
     * @return 权限版本号
     */
    public static Long getMembPermVersion(String dimShortNumStr, Long modelId, Long bizRangeId, Long userId
    		, boolean refDimGroup) {
        // Does not return null for userId, because the batch call puts every requested user in its
        // result and inserts version 1 where needed.
        Map<Long, Long> versionMap = batGetMemberPermVersion(dimShortNumStr, modelId, bizRangeId
        		, Collections.singleton(userId), refDimGroup);
        return versionMap.get(userId);
    }

    /**
     * 依据用户授权数据更新(权限版本) -- 权限版本升.
     * @param dimBizRangeIds 维度简码字符串 -> 业务范围ids
     * @param modelId 模型Id
     * @param userId  用户id
     * @param isUser  是否是用户
     */
    public static void updateVer4Auth(Map<String, Set<Long>> dimBizRangeIds, Long modelId, Long userId, boolean isUser) {
        // With no short-number keys there is nothing to match, so no update runs.
        if(dimBizRangeIds.isEmpty()) {
            return;
        }
        QFilter userQfter;
        // For a user group, the filter covers every user found for the group plus the group id
        // itself.
        if(!isUser) {
            // userId处理为用户组id, 需要查询用户
            Set<Long> userIds = UserUtils.queryAllUserByGroupId(userId.longValue());
            userIds.add(userId);
            userQfter = new QFilter("user", "in", userIds);
        } else {
            userQfter = new QFilter("user", "=", userId);
        }

        QFilter dimQfter = null;
        for(Map.Entry<String, Set<Long>> bizRange : dimBizRangeIds.entrySet()) {
            // 分录 + 数据维度 ---> 维度简码 --> 完全匹配
            List<String> shortNumsList = new LinkedList<>();
            // For a key such as !A!!B!, the split adds !A! and !B!, and the full key is added
            // next. Rows stored under either single dimension or under the combination then match.
            selSingleDimShortNumStr(shortNumsList, bizRange.getKey());
            shortNumsList.add(bizRange.getKey());

            QFilter qfter = new QFilter("dimshortnums", "in", shortNumsList);
            qfter.and("bizrange", "in", bizRange.getValue());
            // Each key builds its own short-number and business-range condition, and the
            // conditions of later keys are or-ed onto the first.
            if (dimQfter == null) {
                dimQfter = qfter;
            } else {
                dimQfter.or(qfter);
            }
        }

        QFilter qModel = new QFilter("model", "=", modelId);

        update(new QFilter[]{userQfter, dimQfter, qModel}, "updateVer4Auth");
    }

    /**
     * 拆分数据维度合集， shortNumStr --> singleDimShortNumStrs
     * 例如：'!DYQJZY!POPT!SL_entry!'
     *
     * @param dimShortNumStrs
     * @param shortNumStr
     */
    public static void selSingleDimShortNumStr(Collection<String> dimShortNumStrs, String shortNumStr) {
        // Null or empty input adds nothing. Splitting '!DYQJZY!POPT!SL_entry!' on '!' gives an
        // empty first piece, which is skipped, then DYQJZY, POPT and SL_entry. Each is added back
        // as !DYQJZY!, !POPT! and !SL_entry!.
        if(StringUtils.isNotEmpty(shortNumStr)) {
            String dimShortNums[] = shortNumStr.split("!");
            for(String num : dimShortNums) {
                if(StringUtils.isNotEmpty(num)) {
                    dimShortNumStrs.add("!"+num+"!");
                }
            }
        }
    }

    /**
     * 因人员有变动， 属于对应 组织、数据表 的现有人员的权限版本 需要 改变
     * 改变权限版本（标准方法）
     * @param modelId 模型Id
     * @param userIds 人员ids
     * @param dimShortNumStr 维度简码字符串，eb_membpermversion 中的字段值
     * @param bizCtrlRangeIds 业务控制范围ids，可以是组织，也可以是数据表
     */
    public static void updateVer(Long modelId, Set<Long> userIds, Set<String> dimShortNumStr, Set<Long> bizCtrlRangeIds) {
        // Group ids in userIds are expanded to their users. The set is copied before adding, so
        // the caller's userIds is not changed.
        Set<Long> refUserIds = UserUtils.queryAllUserByGroupId(userIds);
        if(refUserIds.size() > 0) {
            userIds = new HashSet<>(userIds);
            userIds.addAll(refUserIds);
        }

        // The single-dimension pieces are added to dimShortNumStr itself, so the caller's set
        // grows. Collecting them in a separate set first avoids changing dimShortNumStr while
        // iterating it.
        Set<String> singleDimShortNumStrs = new HashSet<>(16);
        dimShortNumStr.forEach(shortNumStr -> selSingleDimShortNumStr(singleDimShortNumStrs, shortNumStr));
        dimShortNumStr.addAll(singleDimShortNumStrs);


        // All four conditions are and-ed: a row is updated only if its range, short numbers, user
        // and model all match.
        QFilter qFilter = new QFilter("bizrange", "in", bizCtrlRangeIds);
        qFilter.and("dimshortnums", "in", dimShortNumStr);
        qFilter.and("user", "in", userIds);
        qFilter.and("model", "=", modelId);

        update(new QFilter[]{qFilter}, "updateVer");
    }


    /**
     * 由m维度改变，更新对应m维度类型下的用户权限版本
     * 更新(权限版本) -- 权限版本升.
     * 注意, 其变化的范围为 : 业务视图 + 维度
     * @param viewId 维度视图Id, 但这种方法是碰不到业务视图的
     * @param modelId 模型Id
     * @param dimensionId  维度
     * @param logKey 日志KEY
     */
    public static void updateVer4MembChanged(Long viewId, Long modelId, Long dimensionId, String logKey) {
        // 依据维度Id找到其维度简码
        Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(Collections.singleton(dimensionId), modelId);
        // No short-number string refers to this dimension, so no rows can be affected.
        if(refDimShortNums.isEmpty()) {
            return;
        }

        QFilter qFilter = new QFilter("dimshortnums", "in", refDimShortNums);
        qFilter.and("model", "=", modelId);
        // 业务视图不为null,则将其Id也作为查询条件.
        if(viewId != null && !viewId.equals(0L)) {
            DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(viewId,"eb_dimensionview","parent,usage");
            // An unknown view id stops without updating anything. A null or zero id instead
            // updates every business range in the model.
            if (viewObj==null){
                return;
            }
            // 如果为分析视图,取其父视图.
            boolean isAnalysisView = ViewUsageEnum.ANALYSIS.getIndex().equals(viewObj.getString("usage"));
            if (isAnalysisView){
                viewId = viewObj.getLong("parent.id");
            }

            List<Long> bizModelIds = BusinessModelServiceHelper.getInstance()
                    .getRefBizModelIdsByViewId(viewId, modelId);

            // No business model uses this view, so nothing is updated.
            if(bizModelIds == null || bizModelIds.isEmpty()) {
                return;
            }
            qFilter.and("bizrange", "in", bizModelIds);
        }
        update(new QFilter[]{qFilter}, logKey);
    }

    /**
     * 更新权限版本
     * @param qFilters 查询条件
     */
    private static void update(QFilter[] qFilters, String logKey) {
        // The log text collects the filters, the ids of updated rows and the new version.
        StringBuilder sb = new StringBuilder(logKey).append("->qFilters:");
        for(QFilter qFilter : qFilters) {
            sb.append(qFilter.toString()).append("---");
        }
        DynamicObject[] permVersion = BusinessDataServiceHelper.load("eb_membpermversion", "version", qFilters);
        if(permVersion != null && permVersion.length > 0) {
            // One newly generated global id becomes the version of every matched row. The new
            // value is a fresh id, not the old version plus one.
            Long versionId = DBServiceHelper.genGlobalLongId();
            for (DynamicObject versionObj : permVersion) {
                versionObj.set("version", versionId);
                sb.append(versionObj.getLong("id")).append('.');
            }
            SaveServiceHelper.update(permVersion);
            sb.append("|version:").append(versionId);
        }
        // Logged even when no rows matched; the text then holds only the filters.
        log.info(sb.toString());
    }


    /**
     * 因参考视图有变动， 改变该业务控制范围下对应维度的用户权限版本
     * @param bizCtrlRangeId  业务控制范围id，可以是组织模型，也可以是数据表
     * @param changedDimId   变动的维度Ids
     * @param modelId 模型Id
     */
    public static void updateVer4refViewChanged(Long bizCtrlRangeId, Set<Long> changedDimId, Long modelId) {
        // An empty set of changed dimensions updates nothing. Otherwise, rows of this business
        // range whose short numbers refer to any changed dimension get a new version.
        if(changedDimId.size() > 0) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(changedDimId, modelId);

            QFilter qFilter = new QFilter("bizrange", "=", bizCtrlRangeId);
            qFilter.and("dimshortnums", "in", refDimShortNums);
            qFilter.and("model", "=", modelId);
            update(new QFilter[]{qFilter}, "updateVer4refViewChanged");
        }
    }

    /**
     * 删除、会计维度、资金流维度等 对应维度的 权限版本做更新
     * 影响所有业务维度， 其维度简码为 维度shortnumber的组合（可能有多种维度组合）
     * @param dimensionIds
     * @param modelId
     * @param splitRefDimGroup
     */
    public static void updateVer4BatDimension(List<Long> dimensionIds, Long modelId, boolean splitRefDimGroup) {
        // No dimension ids means no update. Otherwise no range filter is applied, so every
        // business range in the model is affected.
        if(!dimensionIds.isEmpty()) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(dimensionIds, modelId);
            updateVer4DimShortNums(refDimShortNums, modelId, splitRefDimGroup);
        }
    }


    /**
     * 依据维度简码数组 更新对应的权限
     * 表结构的维度简码是由 entry 和 shortnum byte 组成, 所以要有分解操作
     * 依据维度简码 更新权限版本
     * @param refDimShortNums 维度简码
     * @param modelId      模型Id
     * @param splitRefDimGroup 是否分解 参考维度组 ，数据维度合集
     */
    public static void updateVer4DimShortNums(Set<String> refDimShortNums, Long modelId, boolean splitRefDimGroup) {
        if(!refDimShortNums.isEmpty()) {
            // With splitRefDimGroup, combined strings are cut at each '!!' boundary and the pieces
            // are added to refDimShortNums itself, so the caller's set grows.
            if(splitRefDimGroup) {
                Set<String> singleDim = new HashSet<>(16);
                StringBuilder sb = new StringBuilder();
                char preC = ',';
                for(String dimShortNumStr : refDimShortNums) {
                    for(char c : dimShortNumStr.toCharArray()) {
                        // Trace for !A!!B!: sb gathers !A!. At the second of the two adjacent '!'
                        // it flushes !A! and restarts with '!'. It then gathers !B!, which the
                        // check after the loop adds.
                        if(c == '!' && preC == '!') {
                            singleDim.add(sb.toString());
                            sb.setLength(0);
                        }
                        sb.append(c);
                        preC = c;
                    }
                    if(sb.length() > 0) {
                        singleDim.add(sb.toString());
                    }
                }
                refDimShortNums.addAll(singleDim);
            }

            // Matches rows of the model whose short numbers equal any original value or any split
            // piece.
            QFilter qFilter = new QFilter("dimshortnums", "in", refDimShortNums);
            QFilter qModel = new QFilter("model", "=", modelId);
            update(new QFilter[]{qFilter, qModel}, "upateVer4BatDimension");
        }
    }



}
