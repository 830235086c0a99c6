/*
 * Reads and writes member permission records, which live in the main table t_eb_membpermrecord and
 * the detail table t_eb_membpermrecorddetail. Most reads go through readPermRecord: a handler adds
 * its own filters and columns to an SQL builder, the query runs on the "epm" route, each row is
 * passed to the handler, and the caller casts the handler's result. Detail rows are found through
 * the main record ids gathered in a first pass. Saving inserts main rows before their detail rows,
 * and the batch save deletes the old records, inserts the new ones and bumps the permission
 * version in one transaction, then logs afterwards. For a single dimension, queries and saves
 * widen to the business models that reference the same base view.
 */
package kd.epm.eb.common.permission;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.membpermlog.EbMembPermLogHelper;
import kd.epm.eb.common.membpermlog.MembPermOpType;
import kd.epm.eb.common.membpermlog.MembPermType;
import kd.epm.eb.common.membpermlog.PermOpLogObj;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.BatchPermSaveArgs;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.policyUtils.DetailRecord4BCRHandler;
import kd.epm.eb.common.permission.policyUtils.DetailRecord4SeqHandler;
import kd.epm.eb.common.permission.policyUtils.DetailRecordHandler;
import kd.epm.eb.common.permission.policyUtils.IPermRecordHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4DimHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4DimStrHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4MapPairHandler;
import kd.epm.eb.common.permission.policyUtils.MainRecord4SetHandler;
import kd.epm.eb.common.permission.policyUtils.MembPermRecordHandler;
import kd.epm.eb.common.permission.policyUtils.NoMembRecordHandler;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * All members are static. Detail deletions in delDetailRecordByMembIds go through
 * BgFormConstant.DBROUTE and SqlBatchUtils; every other statement here uses the route field.
 */
public class MembPermRecordUtil {
    /**
     * batchSaveMainRecord passes DimMembPermRecord.getValues() straight in as the parameter array,
     * so that array must list its values in exactly this column order.
     */
    public static String mainRecordInsertSql = "insert into t_eb_membpermrecord(fid,fmodelid,fdimshortnums,fuid,fbizctrlrangeid,fpermgroup,fmodifier,fmodifytime) values(?,?,?,?,?,?,?,?)";

    /**
     * Parameters come from DimMembPermDetailRecord.getValues(). saveDetailRecord sets fseq to the
     * row key and fmembseq to the column position before the insert.
     */
    public static String detailRecordInsertSql = "insert into t_eb_membpermrecorddetail(fid,fentryid,fmemberid,fpermval,fseq,fmembtype,fmembseq) values(?,?,?,?,?,?,?)";

    /**
     * Used by saveRecord for an existing main row: only the modifier and the time change, and the
     * detail rows are written separately.
     */
    public static String mainRecordUpdateSql = "update t_eb_membpermrecord set fmodifier = ?,fmodifytime = ? where fid = ?";

    /**
     * Removes the main row only; this statement does not touch its detail rows.
     */
    public static String mainRecordDelSql = "delete from t_eb_membpermrecord where fid = ?";

    /**
     * Removes one whole row (every column at one fseq) of a main record. The parameter arrays are
     * (main id, row seq) pairs, as produced by MembPermRecordHandler.
     */
    public static String detailRecordDelSql = "delete from t_eb_membpermrecorddetail where fid = ? and fseq = ?";

    private static final Log log = LogFactory.getLog(MembPermRecordUtil.class);

    private static final DBRoute route = new DBRoute("epm");

    /**
     * 获取用户权限记录
     */
    public static DimMembPermRecord getMainPermRecord(Long modelId, Long bizCtrlRangeId, List<String> dimNums, Long userId, PermGroupEnum permGrop) {
        // Wraps the single user in a set. The result is null when no record exists for this
        // dimension group, or when this user has none.
        Map<Long, DimMembPermRecord> allUserPerm = getUsersPermRecord(modelId, bizCtrlRangeId, dimNums, Sets.newHashSet(userId), permGrop);
        return allUserPerm == null ? null : allUserPerm.get(userId);
    }

    /**
     * 填充明细数据
     */
    public static void fillDetailRecord(Map<Long, DimMembPermRecord> mainRecordMap) {
        // An empty map skips the detail query, since no main record could be filled.
        if (mainRecordMap.size() > 0) {
            DetailRecordHandler recordHandler = new DetailRecordHandler(mainRecordMap);
            readDetailPermRecord(recordHandler);
        }
    }

    /**
     * 获取权限主记录的id
     *
     * @param sqlBuilder
     * @return
     */
    public static Set<Long> getMainIds(MainRecordSqlBuilder sqlBuilder) {
        IPermRecordHandler mainRecordHandler = new MainRecord4SetHandler();
        readPermRecord(sqlBuilder, mainRecordHandler);
        // The cast relies on MainRecord4SetHandler returning a set of main ids.
        return (Set<Long>) mainRecordHandler.getResult();
    }


    /**
     * 获取权限
     *
     * @param sqlBuilder  sql生成插件
     * @param recordHandler 行数据处理插件
     */
    public static void readPermRecord(AbstructPermRecordSqlBuilder sqlBuilder, IPermRecordHandler recordHandler) {
        // The handler must add its filters and columns before build() is called, or the SQL will
        // lack them. The parameters are taken from the same builder, so the placeholders and the
        // values stay aligned.
        recordHandler.addFilter(sqlBuilder);
        recordHandler.addSelFields(sqlBuilder);
        String sql = sqlBuilder.build();
        // try-with-resources closes the DataSet even if a handler throws while it processes a row.
        try (DataSet dataSet = DB.queryDataSet("readPermRecord", route, sql, sqlBuilder.getArraysParams())) {
            for (Row row : dataSet) {
                recordHandler.dealRow(row);
            }
        }

    }

    /**
     * 指定用户权限
     */
    public static Map<Long, DimMembPermRecord> getUsersPermRecord(Long modelId, Long bizCtrlRangeId, List<String> dimNums, Collection<Long> usreIds, PermGroupEnum permGrop) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // Loads the detail rows too (needDetailRecord true) and uses the non-fuzzy dimension
        // filter.
        Map<String, Map<Long, DimMembPermRecord>> allPermRecord = getPermRecordByBizModel(modelCacheHelper, bizCtrlRangeId, dimNums, usreIds, permGrop, false, true);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
        // The key is built with the same flag as the query's filter, so it matches. The result is
        // null when none of the users has a record for this dimension group.
        Map<Long, DimMembPermRecord> userRecords = allPermRecord.get(dimShortNumsStr);
        return userRecords;
    }

    /**
     * 查询权限
     */
    public static Map<String, Map<Long, DimMembPermRecord>> getPermRecordByBizModel(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId, List<String> dimNums, Collection<Long> usreIds, PermGroupEnum permGrop, boolean fuzzySearch, boolean needDetailRecord) {
        // Passes notKeepRefBizModelData as true with a one-element set. Single-dimension data from
        // models that reference the same base view is therefore relabelled with this business
        // model id and ends up under it.
        Map<Long, Map<String, Map<Long, DimMembPermRecord>>> usersPermRecord4 = getPermRecordByBizModels(modelCacheHelper, Sets.newHashSet(bizCtrlRangeId), dimNums, usreIds, permGrop, fuzzySearch, needDetailRecord, true);
        Map<String, Map<Long, DimMembPermRecord>> result = usersPermRecord4.get(bizCtrlRangeId);
        // Returns an empty map rather than null when this business model has no records.
        return result == null ? new HashMap<>(1) : result;
    }

    /**
     * notKeepRefBizModelData 为 true 时，通过基础视图引用的单维度数据只保留一份，
     * 并在只有一个业务模型时将其业务模型id设置为该源头业务模型id
     */
    public static Map<Long, Map<String, Map<Long, DimMembPermRecord>>> getPermRecordByBizModels(IModelCacheHelper modelCacheHelper, Set<Long> bizCtrlRangeIds, List<String> dimNums, Collection<Long> usreIds, PermGroupEnum permGrop, boolean fuzzySearch, boolean needDetailRecord, boolean notKeepRefBizModelData) {
        Long modelId = modelCacheHelper.getModelobj().getId();
        List<String> dimShortNums = DimMembPermUtil.toShortNums(modelCacheHelper, dimNums);
        boolean singleDim = dimShortNums.size() <= 1;
        // Filled only when the query is widened below. readMainRecord uses it to decide which rows
        // to fold together.
        Set<Long> baseViewRefBizModelIds = new HashSet<>(16);
        Set<Long> searchBizModelIds = new HashSet<>(bizCtrlRangeIds);

        // For a single dimension whose base view id is nonzero, the search widens only when a
        // requested model is among the view's referencing models. For example, with requested {A}
        // and referencing models [A,B,C], the search covers {A,B,C}. With requested {D}, it stays
        // {D}.
        if (singleDim) {
            Long baseViewId = modelCacheHelper.getBaseViewIdOnDim(dimNums.get(0));
            if (baseViewId != 0L) {
                List<Long> refBizModelIdsByViewId = BusinessModelServiceHelper.getInstance().getRefBizModelIdsByViewId(baseViewId, modelId);
                if (!Collections.disjoint(bizCtrlRangeIds, refBizModelIdsByViewId)) {
                    searchBizModelIds.addAll(refBizModelIdsByViewId);
                    baseViewRefBizModelIds.addAll(refBizModelIdsByViewId);
                }
            }
        }
        // Set only when exactly one business model is requested. With several, folded rows keep
        // their own id and readMainRecord keeps just one model's rows.
        Long sourceBizModelId = bizCtrlRangeIds.size() == 1 ? bizCtrlRangeIds.iterator().next() : null;
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setBCRsFilter(searchBizModelIds);
        // fuzzySearch selects setDimNumsFilter with the string built using the true flag.
        // Otherwise setDimNumFilter receives the string built using false.
        if (fuzzySearch) {
            sqlBuilder.setDimNumsFilter(DimMembPermUtil.getDimShortNumsStr(dimShortNums, true));
        } else {
            sqlBuilder.setDimNumFilter(DimMembPermUtil.getDimShortNumsStr(dimShortNums, false));
        }

        sqlBuilder.setPermGroupFilter(permGrop);
        sqlBuilder.setUsersFilter(usreIds);
        sqlBuilder.setModelFilter(modelId);
        // Both the requested ids and the base-view ids are passed. This lets readMainRecord drop
        // multi-dimension rows that came only from the widened models.
        Map<Long, DimMembPermRecord> recordMap = readMainRecord(sqlBuilder, modelId, sourceBizModelId, permGrop, bizCtrlRangeIds, baseViewRefBizModelIds, notKeepRefBizModelData);
        // needDetailRecord false leaves each record's detail map unfilled, which saves the second
        // query.
        if (needDetailRecord) {
            fillDetailRecord(recordMap);
        }
        // Groups the records by business model id, then by dimension string, then by user. A later
        // record with the same three keys replaces the earlier one, so the relabelled base-view
        // rows collapse to one record per user.
        Map<Long, Map<String, Map<Long, DimMembPermRecord>>> result = new HashMap<>(16);
        recordMap.values().forEach(record -> result.computeIfAbsent(record.getBizCtrlRangeId(), key -> new HashMap<>(16))
                .computeIfAbsent(record.getDimNumsStr(), key -> new HashMap<>(16))
                .put(record.getUid(), record));
        return result;
    }

    private static Map<Long, DimMembPermRecord> readMainRecord(AbstructPermRecordSqlBuilder sqlBuilder, Long modelId,
                                                               Long sourceBizModelId, PermGroupEnum permGroup, Set<Long> bizCtrlRangeIds, Set<Long> baseViewRefBizModelIds, boolean notKeepRefBizModelData) {
        Map<Long, DimMembPermRecord> recordMap = new HashMap<>(16);
        // Columns added here sit beside whatever filters the caller has already put on the
        // builder.
        sqlBuilder.addSelFields("fid", "fuid", "fmodifier", "fmodifytime", "fbizctrlrangeid", "fdimshortnums");
        Long firstBcrId = null;
        try (DataSet dataSet = DB.queryDataSet("getUsersPermRecord_main", route, sqlBuilder.build(), sqlBuilder.getArraysParams())) {
            for (Row row : dataSet) {
                String dimStr = row.getString("fdimshortnums");
                Long bcrIdOnRecord = row.getLong("fbizctrlrangeid");
                // A multi-dimension row whose business model was not requested is skipped, because
                // it was fetched only through the widened search.
                if (DimMembPermUtil.isMultiDim(dimStr)) {
                    // 多维度记录只保留指定业务模型下的
                    if (!bizCtrlRangeIds.contains(bcrIdOnRecord)) {
                        continue;
                    }
                } else {
                    // Applies only to single-dimension rows from base-view models. With a source
                    // model A, every such row is relabelled A and kept. With no source model
                    // (several were requested), the id of the first such row is fixed. Rows from
                    // the other base-view models are then skipped: requested {A,B} and references
                    // {A,C}, with a C row read first, keeps only C's rows. Rows from models
                    // outside the base-view set pass unchanged.
                    if (notKeepRefBizModelData && baseViewRefBizModelIds.contains(bcrIdOnRecord)) {
                        if (sourceBizModelId != null) {
                            bcrIdOnRecord = sourceBizModelId;
                        }
                        if (firstBcrId == null) {
                            firstBcrId = bcrIdOnRecord;
                        } else {
                            if (!firstBcrId.equals(bcrIdOnRecord)) {
                                continue;
                            }
                        }
                    }
                }

                // Uses bcrIdOnRecord, which may be the relabelled id, rather than the column
                // value. The map is keyed by fid, so each main row appears once.
                DimMembPermRecord dimMembPermRecord = new DimMembPermRecord(row.getLong("fid"), modelId, row.getString("fdimshortnums"),
                        row.getLong("fuid"), bcrIdOnRecord, permGroup, row.getLong("fmodifier"), row.getTimestamp("fmodifytime"));
                recordMap.put(dimMembPermRecord.getId(), dimMembPermRecord);
            }
        }
        return recordMap;
    }

    /**
     * 将源记录中指定用户的行记录合并到目标记录
     */
    public static void mergeRecordOnUser(Map<String, Map<Long, List<RowRecord>>> sourceRecord,
                                         Map<String, Map<Long, List<RowRecord>>> targetRecord,
                                         Long userId) {
        // For each dimension string where the source has rows for this user, the target's list for
        // the user is replaced, not appended to. Dimension strings without the user are left
        // untouched.
        sourceRecord.forEach((dimStr, allUserRecord) -> {
            List<RowRecord> records = allUserRecord.get(userId);
            if (records != null) {
                targetRecord.computeIfAbsent(dimStr, key -> new HashMap<>(16)).put(userId, records);
            }
        });
    }

    /**
     * Returns null when no user has a record under the dimension string built from dimNums.
     */
    public static Map<Long, List<RowRecord>> getUserPermRowRecords(Long modelId, Long bizCtrlRangeId, List<String> dimNums, List<Long> userInfoList, PermGroupEnum permGroup, boolean fuzzySearch, boolean loadRefInfo, boolean checkNotDataPerm) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long, List<RowRecord>>> allPermRecord = getUsersPermRowRecords(modelCacheHelper, bizCtrlRangeId, dimNums, userInfoList, permGroup, fuzzySearch, loadRefInfo, checkNotDataPerm);
        String dimShortNumsStr = DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false);
        return allPermRecord.get(dimShortNumsStr);
    }

    public static Map<String, Map<Long, List<RowRecord>>> getUsersPermRowRecords(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId, List<String> currentDimNums, Collection<Long> userInfoList, PermGroupEnum permGroup, boolean fuzzySearch, boolean loadRefInfo, boolean checkNotDataPerm) {
        // Detail records are always loaded here, because the rows are built from them.
        Map<String, Map<Long, DimMembPermRecord>> usersPermRecord = getPermRecordByBizModel(modelCacheHelper, bizCtrlRangeId, currentDimNums, userInfoList, permGroup, fuzzySearch, true);
        Map<String, Map<Long, List<RowRecord>>> rowRecords = new HashMap<>(usersPermRecord.size());
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelCacheHelper.getModelobj().getId());
        usersPermRecord.forEach((dimShortNumStr, allUserPermInfo) -> {
            //用户对应的行(行为维度值的集合，一列为一个基础成员或者集合)
            Map<Long, List<RowRecord>> dimGroupRowRecords = new HashMap<>(allUserPermInfo.size());
            // A dimension string that resolves to no dimension in the model is left out of the
            // result. The dimension views are resolved against the requested business model, one
            // per column position.
            List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortNumStr, modelCacheHelper);
            List<MemberTree> dimViewList = DimMembPermUtil.getDimViews(dimNums, modelCacheHelper, bizCtrlRangeId);
            if (!dimNums.isEmpty()) {
                allUserPermInfo.forEach((uId, allRowPermRecord) -> {
                    // Each array in the detail map is one permission row, whose elements are the
                    // columns in dimension order.
                    List<RowRecord> records = switchPermRecord(allRowPermRecord.getAllDetailRecords().values(), dimViewList, loadRefInfo, memberPropCache, checkNotDataPerm);
                    dimGroupRowRecords.put(uId, records);
                });
                rowRecords.put(dimShortNumStr, dimGroupRowRecords);
            }
        });
        return rowRecords;
    }

    // 将明细权限记录转换为行记录，并按成员长编码长度排序
    public static List<RowRecord> switchPermRecord(Collection<DimMembPermDetailRecord[]> allRowPermRecord, List<MemberTree> dimViewList, boolean loadRefInfo, MemberPropCache memberPropCache, boolean checkNotDataPerm) {
        // Builds one RowRecord per detail array, so the result has as many rows as the input has
        // arrays.
        List<RowRecord> records = new ArrayList<>(allRowPermRecord.size());
        allRowPermRecord.forEach(memberRecords -> {
            RowRecord row = new RowRecord();
            int i = 0;
            for (DimMembPermDetailRecord detailRecord : memberRecords) {
                // Each column overwrites the value, so the row carries the permission value of its
                // last column.
                row.setPermVal(detailRecord.getPermVal());
                MemberRecord record = new MemberRecord();
                record.setId(detailRecord.getMemberId());
                record.setMember(detailRecord.isMember());
                if (record.isMember()) {
                    // Member columns take the long number length from the view at the same
                    // position. If the view is missing or the member is not in it, the length is
                    // left unset.
                    if (i < dimViewList.size()) {
                        Member m = dimViewList.get(i).getMember(record.getId());
                        if (m != null) {
                            record.setLongNumLength(m.getLongNumber().length());
                        }
                    }
                } else {
                    // 集合的排序默认排到成员后面
                    record.setLongNumLength(10000 + detailRecord.getSeq());
                }

                // The row id is the entry id of the row's first column.
                if (row.getRowId() == null) {
                    row.setRowId(detailRecord.getEntryId());
                }
                row.getMemberRecords().add(record);
                i++;
            }
            records.add(row);
        });
        // 按各列长编码长度排序
        records.sort((record1, record2) -> {
            for (int i = 0; i < record1.getMemberRecords().size() && i < record2.getMemberRecords().size(); i++) {
                MemberRecord memberRecord1 = record1.getMemberRecords().get(i);
                MemberRecord memberRecord2 = record2.getMemberRecords().get(i);
                if (memberRecord1.getLongNumLength() > memberRecord2.getLongNumLength()) {
                    return 1;
                } else if (memberRecord1.getLongNumLength() < memberRecord2.getLongNumLength()) {
                    return -1;
                }
            }
            return 0;
        });
        // Reference info is built on the already sorted list.
        if (loadRefInfo) {
            DimMembPermUtil.buildRefPermRecordInside(records, dimViewList, memberPropCache, checkNotDataPerm);
        }
        return records;
    }

    /**
     * 获取指定用户 当前维度组下各业务模型权限数据
     */
    public static Map<Long, DimMembPermRecord> getBRCsPermRecordNoDetail(Long modelId, Collection<Long> bizCtrlRangeId, List<String> dimShortNums, Long userId, PermGroupEnum permGrop) {
        Map<Long, Map<Long, DimMembPermRecord>> brCsPermRecordNoDetail = getBRCsPermRecordNoDetail(modelId, bizCtrlRangeId, dimShortNums, Collections.singletonList(userId), permGrop);
        Map<Long, DimMembPermRecord> permRecordMap = brCsPermRecordNoDetail.get(userId);
        // Returns an empty map rather than null when the user has no record.
        return permRecordMap == null ? new HashMap<>(16) : permRecordMap;
    }

    /**
     * 获取指定用户 当前维度组下各业务模型权限数据
     */
    public static Map<Long, Map<Long, DimMembPermRecord>> getBRCsPermRecordNoDetail(Long modelId, Collection<Long> bizCtrlRangeId, List<String> dimShortNums, Collection<Long> userIds, PermGroupEnum permGroup) {
        // The same string is used both as the filter and as the dimension string on every record,
        // instead of reading fdimshortnums.
        String dimStr = DimMembPermUtil.getDimShortNumsStr(dimShortNums, false);
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.addSelFields("fid", "fuid", "fmodifier", "fmodifytime", "fbizctrlrangeid");
        sqlBuilder.setModelFilter(modelId);
        sqlBuilder.setUsersFilter(userIds);
        sqlBuilder.setDimNumFilter(dimStr);
        sqlBuilder.setPermGroupFilter(permGroup);
        sqlBuilder.setBCRsFilter(bizCtrlRangeId);
        Map<Long, Map<Long, DimMembPermRecord>> recordsMap = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet("getUsersPermRecord_main", route, sqlBuilder.build(), sqlBuilder.getArraysParams())) {
            for (Row row : dataSet) {
                Long userId = row.getLong("fuid");
                DimMembPermRecord dimMembPermRecord = new DimMembPermRecord(row.getLong("fid"), modelId, dimStr,
                        userId, row.getLong("fbizctrlrangeid"), permGroup, row.getLong("fmodifier"), row.getTimestamp("fmodifytime"));
                // Result shape is user id, then business model id, then record. A second row for
                // the same user and model replaces the first.
                Map<Long, DimMembPermRecord> recordMap = recordsMap.computeIfAbsent(userId, key -> new HashMap<>(16));
                recordMap.put(dimMembPermRecord.getBizCtrlRangeId(), dimMembPermRecord);
            }
        }
        return recordsMap;
    }


    /**
     * 保存权限主信息
     */
    public static void saveRecord(DimMembPermRecord permRecord) {
        // An id of 0 marks a record that has not been stored yet.
        boolean newRecord = permRecord.getId() == 0L;
        boolean hasDetailRecord = permRecord.getAllDetailRecords() != null && permRecord.getAllDetailRecords().size() > 0;

        // With detail rows present, a new record gets a generated id and a main insert, while an
        // existing one only has its modifier and time updated. The details are then inserted with
        // the main id stamped on them. Old detail rows are not deleted here: savePermRecord clears
        // them first through delPermRecord.
        if (hasDetailRecord) {
            if (newRecord) {
                permRecord.setId(GlobalIdUtil.genGlobalLongId());
                batchSaveMainRecord(Collections.singletonList(permRecord));
            } else {
                DB.execute(route, mainRecordUpdateSql, new Object[]{permRecord.getModifierId(), permRecord.getModifytime(), permRecord.getId()});
            }
            saveDetailRecord(Collections.singletonList(permRecord), true);
        } else {
            if (!newRecord) {
                DB.execute(route, MembPermRecordUtil.mainRecordDelSql, new Object[]{permRecord.getId()});
            }
        }
    }

    /**
     * 权限发生变化加日志
     *
     * @param permRecord
     */
    private static void addLog(DimMembPermRecord permRecord, Set<Long> refBizCtrlRangeIds, Set<Long> mainRecordIds) {
        PermOpLogObj logObj = new PermOpLogObj();
        PermGroupEnum permGrop = permRecord.getPermGrop();
        // Any group other than DATA is logged as MANAGER.
        MembPermType permType = PermGroupEnum.DATA == permGrop ? MembPermType.DATA : MembPermType.MANAGER;
        logObj.setOpType(MembPermOpType.SET);
        logObj.setPermType(permType);
        logObj.setBcrId(permRecord.getBizCtrlRangeId());
        logObj.setModel(permRecord.getModelId());
        logObj.setDimShortNumStr(permRecord.getDimNumsStr());
        logObj.setTargetUser(permRecord.getUid());
        logObj.setOpUser(UserUtils.getUserId());
        logObj.setOpTime(TimeServiceHelper.now());
        StringBuilder logInfo = new StringBuilder();
        // For example, a record with two detail rows and no referenced models produces
        // "recordSize:2,mainRecordIds:" followed by the JSON of the ids.
        logInfo.append("recordSize:").append(permRecord.getAllDetailRecords().size());
        if (refBizCtrlRangeIds != null && refBizCtrlRangeIds.size() > 0) {
            logInfo.append(",refBizCtrlRangeIds:").append(SerializationUtils.toJsonString(refBizCtrlRangeIds));
        }
        // 当前保存的主表id也一并记录
        Set<Long> mainIds = new HashSet<>(mainRecordIds);
        mainIds.add(permRecord.getId());
        logInfo.append(",mainRecordIds:").append(SerializationUtils.toJsonString(mainIds));
        logObj.setLogInfo(logInfo.toString());
        EbMembPermLogHelper.addOpLog(Collections.singletonList(logObj));
    }

    /**
     * 保存明细权限数据
     *
     * @param mainRecords
     */
    public static void saveDetailRecord(List<DimMembPermRecord> mainRecords, boolean updateMainId) {
        // All detail rows of all records go out in a single batch insert. When no record has
        // details, nothing is executed.
        List<Object[]> values = new ArrayList<>(16);
        mainRecords.forEach(mRecord -> {
            // The map key becomes fseq and the array position becomes fmembseq, counted from 0.
            // For example, {0:[a,b],1:[c]} gives (0,0), (0,1) and (1,0).
            mRecord.getAllDetailRecords().forEach((seq, detailRecords) -> {
                int memberSeq = 0;
                for (DimMembPermDetailRecord detailRecord : detailRecords) {
                    // True when the main id was assigned just before this call, as in saveRecord.
                    // With false, the details must already carry their main id.
                    if (updateMainId) {
                        detailRecord.setMainId(mRecord.getId());
                    }
                    detailRecord.setSeq(seq);
                    detailRecord.setMemberSeq(memberSeq);
                    values.add(detailRecord.getValues());
                    memberSeq++;
                }
            });
        });
        if (values.size() > 0) {
            DB.executeBatch(route, detailRecordInsertSql, values);
        }
    }

    /**
     * 批量保存权限记录，先删除关联业务模型下目标用户的已有记录
     */
    public static void batchSavePermRecord(List<DimMembPermRecord> permRecords, List<String> dimNums, Long bizCtrlRangeId, Long modelId, MembPermOpType opType) {
        if (permRecords == null || permRecords.isEmpty()) {
            return;
        }
        // The permission group of the first record is used for the whole batch.
        PermGroupEnum permGrop = permRecords.get(0).getPermGrop();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> dimShortNums = new ArrayList<>(dimNums.size());
        for (String dimNum : dimNums) {
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension == null) {
                // Fails the whole save, naming the dimension, if any dimension number is unknown
                // to the model.
                throw new KDBizException(ResManager.loadResFormat("获取维度%1失败", "MembPermRecordUtil_1", "epm-eb-common", dimNum));
            }
            dimShortNums.add(dimension.getShortNumber());
        }
        Map<String, Long> dimViewInfo = modelCacheHelper.getViewsByBusModelIncludeBase(bizCtrlRangeId);
        // 单维度时包含通过基础视图关联的业务模型
        Set<Long> refBizCtrlRangeIds = dimNums.size() == 1 ? BusinessModelServiceHelper.getInstance().getBViewRefBizCtrlRange(dimNums.get(0), bizCtrlRangeId, modelId, dimViewInfo) : Sets.newHashSet(bizCtrlRangeId);

        Set<Long> refUserIs = new HashSet<>(16);
        permRecords.forEach(mainRecord -> refUserIs.add(mainRecord.getUid()));
        Set<Long> refMainRecordIds = new HashSet<>(16);

        // Finds the existing main records of every affected user, across all target models, in
        // this dimension group and permission group. These are the records to delete before the
        // insert.
        Map<Long, Map<Long, DimMembPermRecord>> refPermMainRecords = getBRCsPermRecordNoDetail(modelId, refBizCtrlRangeIds, dimShortNums, refUserIs, permGrop);
        refPermMainRecords.forEach((userId, refPermRecord) -> {
            refPermRecord.values().forEach(mainRecord -> refMainRecordIds.add(mainRecord.getId()));
        });
        Set<String> dimGroupNums = new HashSet<>(1);
        dimGroupNums.add(DimMembPermUtil.getDimShortNumsStr(modelCacheHelper, dimNums, false));
        // The given business model is always included in the version update and the log, even when
        // the base-view lookup left it out.
        Set<Long> targetBCRIds = Sets.newHashSet(bizCtrlRangeId);
        targetBCRIds.addAll(refBizCtrlRangeIds);
        BatchPermSaveArgs batchPermSaveArgs = new BatchPermSaveArgs(refMainRecordIds, permRecords, refUserIs, dimGroupNums, targetBCRIds, modelId, opType);
        batchSavePermRecord(batchPermSaveArgs);
    }

    public static void batchSavePermRecord(BatchPermSaveArgs saveArgs) {
        // Delete, insert and version update share one transaction. Any exception marks it for
        // rollback and is rethrown, so a failed save writes no log.
        try (TXHandle tx = TX.required("batchSavePermRecord")) {
            try {
                delPermRecord(null, saveArgs.getRefMainRecord());
                MembPermRecordUtil.savePermRecord(saveArgs.getToSaveMainRecord());
                DimMembPermVerHelper.updateVer(saveArgs.getModelId(), saveArgs.getTargetUserIds(), saveArgs.getTargetDimGroupNumbers(),
                        saveArgs.getTargetBCRIds());
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        // The log is written after the transaction has closed, so a rollback cannot undo it.
        addLog(saveArgs);
    }

    private static void addLog(BatchPermSaveArgs saveArgs) {
        Set<Long> selectedBCRIds = saveArgs.getTargetBCRIds();
        Set<String> selectedDimGroupNumbers = saveArgs.getTargetDimGroupNumbers();
        Set<Long> selectedTargetUsers = saveArgs.getTargetUserIds();
        List<PermOpLogObj> opLogObjs = new ArrayList<>(16);
        Date now = TimeServiceHelper.now();
        Long opUser = UserUtils.getUserId();
        // An empty model set is logged under business model id 0, so each user and dimension group
        // still gets an entry.
        if (saveArgs.getTargetBCRIds().isEmpty()) {
            selectedBCRIds = Sets.newHashSet(0L);
        }
        // Writes one log entry per business model, dimension group and user. For example, 2
        // models, 1 group and 3 users give 6 entries, all typed DATA.
        selectedBCRIds.forEach(bcrId -> {
            selectedDimGroupNumbers.forEach(dimShortNumStr -> {
                selectedTargetUsers.forEach(targetUid -> {
                    PermOpLogObj logObj = new PermOpLogObj();
                    logObj.setLogInfo(saveArgs.getLogInfo());
                    logObj.setOpTime(now);
                    logObj.setOpUser(opUser);
                    logObj.setModel(saveArgs.getModelId());
                    logObj.setDimShortNumStr(dimShortNumStr);
                    logObj.setBcrId(bcrId);
                    logObj.setTargetUser(targetUid);
                    logObj.setOpType(saveArgs.getPermOpType());
                    logObj.setPermType(MembPermType.DATA);
                    opLogObjs.add(logObj);
                });
            });
        });
        EbMembPermLogHelper.addOpLog(opLogObjs);
    }

    /**
     * 删除关联的权限记录后保存权限记录，更新权限版本并记录日志
     *
     * @param permRecord
     */
    public static void savePermRecord(Set<Long> refMainRecordIds, Set<Long> refBizCtrlRangeIds, Long targetUserId, boolean isUserGroup, DimMembPermRecord permRecord) {
        // Unlike the batch save, this joins or starts a transaction and closes it in finally. The
        // order is: delete the old records, save, then bump the version.
        TXHandle th = TX.required();
        try {
            delPermRecord(permRecord, refMainRecordIds);
            saveRecord(permRecord);
            // The version is bumped only when referenced business models are given. The last
            // argument is true for a single user and false for a user group.
            if (!refBizCtrlRangeIds.isEmpty()) {
                Map<String, Set<Long>> dimBizRanegInfo = new HashMap<>();
                dimBizRanegInfo.put(permRecord.getDimNumsStr(), refBizCtrlRangeIds);
                DimMembPermVerHelper.updateVer4Auth(dimBizRanegInfo, permRecord.getModelId(), targetUserId, !isUserGroup);
            }
        } catch (Exception e) {
            th.markRollback();
            log.error(e);
            // The error is logged and rethrown as KDBizException carrying only the message, so
            // callers see that type instead of the original one.
            throw new KDBizException(e.getMessage());
        } finally {
            if (th != null) {
                th.close();
            }
        }
        // Runs only after a successful commit, because the catch always throws.
        addLog(permRecord, refBizCtrlRangeIds, refMainRecordIds);
    }

    /**
     * 保存权限主信息及明细
     *
     * @param mainPermRecords
     */
    public static void savePermRecord(List<DimMembPermRecord> mainPermRecords) {
        // Main rows must be inserted before their details. updateMainId is false, so each detail
        // must already hold its main id.
        batchSaveMainRecord(mainPermRecords);
        saveDetailRecord(mainPermRecords, false);
    }

    /**
     * 保存权限主信息
     */
    public static void batchSaveMainRecord(List<DimMembPermRecord> mainPermRecords) {
        // An empty list issues no statement.
        if (mainPermRecords.size() > 0) {
            List<Object[]> values = new ArrayList<>(mainPermRecords.size());
            mainPermRecords.forEach(dimMembPermRecord -> {
                values.add(dimMembPermRecord.getValues());
            });
            DB.executeBatch(route, MembPermRecordUtil.mainRecordInsertSql, values);
        }

    }

    /**
     * 筛选出指定操作人含业务模型权限的业务模型
     */
    public static Set<Long> getBCRIdsOnGivePerm(Long modelId, Long userId) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setModelFilter(modelId);
        // Maps each main id to a pair of its business model id and its dimension string. The
        // detail handler then keeps the ids that it matches.
        IPermRecordHandler recordHandler = new MainRecord4MapPairHandler("fbizctrlrangeid", "fdimshortnums");
        readMainPermRecordOnGPerm(recordHandler, sqlBuilder, userId);
        Map<Long, Pair<Long, Object>> idMapPair = (Map<Long, Pair<Long, Object>>) recordHandler.getResult();
        IPermRecordHandler detailRecordHandler = new DetailRecord4BCRHandler(idMapPair);
        readDetailPermRecord(detailRecordHandler);
        Set<Long> matchMainIds = (Set<Long>) detailRecordHandler.getResult();
        Set<Long> result = new HashSet<>(16);
        if (!matchMainIds.isEmpty()) {
            Map<Long, Set<Long>> allBCRIdMapDimsRefBView = BusinessModelServiceHelper.getInstance().getAllBCRIdMapDimsRefBView(modelId);
            Map<Long, Set<Long>> allDimIdMapBCRIdRefBView = BusinessModelServiceHelper.getInstance().getAllDimIdMapBCRIdRefBView(allBCRIdMapDimsRefBView);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            for (Long mainId : matchMainIds) {
                Pair<Long, Object> bcrMap = idMapPair.get(mainId);
                if (bcrMap != null) {
                    String dimShortStr = (String) bcrMap.p2;
                    // A multi-dimension record counts only for its own business model.
                    if (DimMembPermUtil.isMultiDim(dimShortStr)) {
                        result.add(bcrMap.p1);
                    } else {
                        List<String> dimNums = DimMembPermUtil.getDimNumsByShortStr(dimShortStr, modelCacheHelper);
                        if (dimNums.size() > 0) {
                            // A single-dimension record on a model that links this dimension
                            // through a base view counts for every model linked to that dimension.
                            // For example, a record on A for dimension X, where X links {A,B},
                            // adds A and B. Without the link, only the record's model is added.
                            Set<Long> dimIds = allBCRIdMapDimsRefBView.get(bcrMap.p1);
                            Long dimId = modelCacheHelper.getDimension(dimNums.get(0)).getId();
                            if (dimIds != null && dimIds.contains(dimId)) {
                                Set<Long> bcrIds = allDimIdMapBCRIdRefBView.get(dimId);
                                if (bcrIds != null) {
                                    result.addAll(bcrIds);
                                }
                            } else {
                                result.add(bcrMap.p1);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static Set<Long> getModelIdsOnGivePerm(Long userId) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        // Maps each main id to its model id; NoMembRecordHandler then returns the model ids of the
        // matching records.
        IPermRecordHandler recordHandler = new MainRecord4MapHandler("fmodelid");
        readMainPermRecordOnGPerm(recordHandler, sqlBuilder, userId);
        Map<Long, Long> idMap = (Map<Long, Long>) recordHandler.getResult();
        IPermRecordHandler detailRecordHandler = new NoMembRecordHandler<Long>(idMap);
        readDetailPermRecord(detailRecordHandler);
        Set<Long> result = (Set<Long>) detailRecordHandler.getResult();
        return result;
    }

    /**
     * 筛选出指定操作人权限的当前维度组
     */
    public static Set<String> getDimShortNumStrOnGivePerm(Long userId, Long modelId, Long bizCtrlRageId) {
        Map<Long, Set<Long>> allBCRIdMapDimsRefBView = BusinessModelServiceHelper.getInstance().getAllBCRIdMapDimsRefBView(modelId);
        Map<Long, Set<Long>> allDimIdMapBCRIdRefBView = BusinessModelServiceHelper.getInstance().getAllDimIdMapBCRIdRefBView(allBCRIdMapDimsRefBView);

        Set<Long> bcrIdsParam = new HashSet<>(16);

        // Collects the dimensions that this business model links through base views. Main records
        // are then read from every model sharing those dimensions, and each dimension is noted as
        // a single-dimension string.
        Set<Long> dimIds = allBCRIdMapDimsRefBView.get(bizCtrlRageId);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        Set<String> dimShortNumsOnBaseView = new HashSet<>(16);
        if (dimIds != null) {
            for (Long dimId : dimIds) {
                Set<Long> bcrIds = allDimIdMapBCRIdRefBView.get(dimId);
                if (bcrIds != null) {
                    bcrIdsParam.addAll(bcrIds);
                }
                Dimension dimension = modelCacheHelper.getDimension(dimId);
                if (dimension != null) {
                    dimShortNumsOnBaseView.add(DimMembPermUtil.getDimShortNumsStr(dimension.getShortNumber()));
                }
            }
        }
        // The business model itself is always searched, even when it has no base-view links.
        bcrIdsParam.add(bizCtrlRageId);
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setBCRsFilter(bcrIdsParam);
        sqlBuilder.setModelFilter(modelId);

        // The handler receives the business model id and the base-view dimension strings, so rows
        // read from the other models can be judged against them.
        IPermRecordHandler recordHandler = new MainRecord4DimHandler(bizCtrlRageId, dimShortNumsOnBaseView);
        readMainPermRecordOnGPerm(recordHandler, sqlBuilder, userId);
        Map<Long, String> idMap = (Map<Long, String>) recordHandler.getResult();
        IPermRecordHandler detailRecordHandler = new NoMembRecordHandler<String>(idMap);
        readDetailPermRecord(detailRecordHandler);
        Set<String> allDimShortNums = (Set<String>) detailRecordHandler.getResult();
        return allDimShortNums;
    }

    /**
     * 筛选业务模型下有权限数据的维度组
     */
    public static Set<String> getDimShortNumStrWithData(Long modelId, Long bizCtrlRageId, Collection<String> dimShortNumStrs, Long userId, PermGroupEnum permDimGroup) {
        IPermRecordHandler recordHandler = new MainRecord4DimStrHandler(bizCtrlRageId);
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.setModelFilter(modelId);
        sqlBuilder.setPermGroupFilter(permDimGroup);
        sqlBuilder.setDimShortNumsFilter(dimShortNumStrs);
        // With a null userId, no user filter is added and every user's records count. Otherwise
        // the user and all of its related groups count.
        if (userId != null) {
            sqlBuilder.setUsersFilter(UserUtils.getAllRefUserGroupIds(userId));
        }
        readPermRecord(sqlBuilder, recordHandler);
        return (Set<String>) recordHandler.getResult();
    }

    /**
     * 查指定用户有数据权限主记录id
     */
    private static void readMainPermRecordOnGPerm(IPermRecordHandler recordHandler, MainRecordSqlBuilder sqlBuilder, Long userId) {
        // The filter covers the user plus every related user group, and only the DATA permission
        // group. Any filters the caller already set on the builder are kept.
        List<Long> allRefUserGropInfo = UserUtils.getAllRefUserGroupIds(userId);
        sqlBuilder.addSelFields("fid");
        sqlBuilder.setUsersFilter(allRefUserGropInfo);
        sqlBuilder.setPermGroupFilter(PermGroupEnum.DATA);
        readPermRecord(sqlBuilder, recordHandler);
    }

    /**
     * 查明细表权限数据
     */
    private static void readDetailPermRecord(IPermRecordHandler recordHandler) {
        // A fresh builder is used, so every filter on the detail query comes from the handler.
        DetailPermSqlBuilder sqlBuilder = new DetailPermSqlBuilder();
        readPermRecord(sqlBuilder, recordHandler);
    }

    /**
     * 权限记录删除，待保存记录的主表记录保留
     */
    public static void delPermRecord(DimMembPermRecord toSaveRecord, Set<Long> refMainRecordIds) {
        // Detail rows of every given id are deleted, but the main row of the record being saved is
        // kept for reuse by saveRecord. For example, ids {1,2,3} with a save id of 2 delete the
        // details of 1, 2 and 3 and the main rows 1 and 3. An empty set deletes nothing.
        if (refMainRecordIds.size() > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from t_eb_membpermrecorddetail where fid in(").append(SqlBatchUtils.getBatchParamsSql(refMainRecordIds.size())).append(')');
            DB.execute(route, sql.toString(), refMainRecordIds.toArray());
            Set<Long> ids = new HashSet<>(refMainRecordIds);
            if (toSaveRecord != null) {
                ids.remove(toSaveRecord.getId());
            }
            if (ids.size() > 0) {
                sql.setLength(0);
                sql.append("delete from t_eb_membpermrecord where fid in(").append(SqlBatchUtils.getBatchParamsSql(ids.size())).append(')');
                DB.execute(route, sql.toString(), ids.toArray());
            }
        }
    }

    public static void delPermRecordByDims(Long modelId, Set<Long> dimIds, PermGroupEnum permGroup) {
        // Deletes the records of every dimension group that refers to these dimensions, then
        // removes those groups from permission control. An empty set does nothing.
        if (dimIds.size() > 0) {
            Set<String> dimShortNumStrs = DimMembPermUtil.getRefDimShortNums(dimIds, modelId);
            Set<Long> mainIds = getMainRecordIdByDims(modelId, dimShortNumStrs, permGroup);
            delPermRecord(null, mainIds);
            DimMembPermUtil.delPermCtrlDimGroup(modelId, dimShortNumStrs);
        }
    }

    /**
     * 处理属性值删除的权限
     *
     * @param modelId
     * @param dimensionId
     * @param propValIds
     */
    public static void dealPermRecordAndVerByPropValIds(Long modelId, Long dimensionId, Collection<Long> propValIds) {
        // The version is bumped after the detail rows are removed, tagged "propValDel", with no
        // user given.
        delDetailRecordByMembIds(modelId, dimensionId, propValIds);
        DimMembPermVerHelper.updateVer4MembChanged(null, modelId,
                dimensionId, "propValDel");
    }

    public static void delDetailRecordByMembIds(Long modelId, Long dimensionId, Collection<Long> memberIds) {
        if (memberIds != null && !memberIds.isEmpty()) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(Sets.newHashSet(dimensionId), modelId, false);
            // With no dimension group referring to the dimension, only the detail rows of those
            // members are deleted, leaving the other columns of their rows. The statement is built
            // with 1000 placeholders and executeBatch gets the same size, so the two numbers must
            // stay equal.
            if (refDimShortNums.isEmpty()) {
                String delSql = "delete from t_eb_membpermrecorddetail where fmemberid in(" + SqlBatchUtils.getBatchParamsSql(1000)
                        + ")";
                SqlBatchUtils.executeBatch(delSql, new ArrayList<>(memberIds), 1000);
            } else {
                // Otherwise the handler yields (main id, row seq) pairs, and each whole row that
                // contains one of the members is deleted.
                MembPermRecordHandler membPermRecordHandler = new MembPermRecordHandler(memberIds);
                readDetailPermRecord(membPermRecordHandler);
                List<Object[]> mainIdSeqVal = (List<Object[]>) membPermRecordHandler.getResult();
                if (mainIdSeqVal != null && mainIdSeqVal.size() > 0) {
                    DB.executeBatch(BgFormConstant.DBROUTE, MembPermRecordUtil.detailRecordDelSql, mainIdSeqVal);
                }
            }
        }
    }

    /**
     * 获取指定成员实体引用的权限
     */
    public static List<DimMembPermRecord> getPermRecordByMemberIds(IModelCacheHelper modelCacheHelper, String dimNumber, Long bizModelId, Collection<Long> memberIds) {
        Long modelId = modelCacheHelper.getModelobj().getId();
        MembPermRecordHandler membPermRecordHandler = new MembPermRecordHandler(memberIds);
        readDetailPermRecord(membPermRecordHandler);
        // 权限主键id，维度行位置
        List<Object[]> mainIdSeqVal = (List<Object[]>) membPermRecordHandler.getResult();
        if (mainIdSeqVal != null && mainIdSeqVal.size() > 0) {
            Map<Long, Set<Integer>> mainIdRowSeqMap = new HashMap<>(16);
            // Groups the row positions by main id; for example, pairs (7,0) and (7,2) give 7
            // mapped to {0,2}.
            mainIdSeqVal.forEach(val -> {
                mainIdRowSeqMap.computeIfAbsent((Long) val[0], key -> new HashSet<>(16)).add((Integer) val[1]);
            });
            Set<Long> searchBizModelIds = Sets.newHashSet(bizModelId);
            Long baseViewId = modelCacheHelper.getBaseViewIdOnDim(dimNumber);
            // As in getPermRecordByBizModels, the search widens to the base view's referencing
            // models only when this business model is among them.
            if (baseViewId != 0L) {
                List<Long> refBizModelIdsByViewId = BusinessModelServiceHelper.getInstance().getRefBizModelIdsByViewId(baseViewId, modelId);
                if (refBizModelIdsByViewId.contains(bizModelId)) {
                    searchBizModelIds.addAll(refBizModelIdsByViewId);
                }
            }

            MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
            sqlBuilder.setIdsFilter(mainIdRowSeqMap.keySet());
            sqlBuilder.setBCRsFilter(searchBizModelIds);
            // With notKeepRefBizModelData true and this model as the source, records found in
            // referencing models are relabelled with bizModelId. The handler then receives the row
            // positions for each main id.
            Map<Long, DimMembPermRecord> recordMap = readMainRecord(sqlBuilder, modelId, bizModelId, PermGroupEnum.DATA, Sets.newHashSet(bizModelId), searchBizModelIds, true);
            DetailRecord4SeqHandler record4SeqHandler = new DetailRecord4SeqHandler(recordMap, mainIdRowSeqMap);
            readDetailPermRecord(record4SeqHandler);
            return new ArrayList<>(recordMap.values());
        } else {
            // Returns an empty list when no detail row references the members.
            return new ArrayList<>(1);
        }
    }

    /**
     * 查有权限的主记录id
     */
    public static Set<Long> getMainRecordIdByDims(Long modelId, Set<String> dimShortNumStrs, PermGroupEnum permGroup) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.addSelFields("fid");
        sqlBuilder.setModelFilter(modelId);
        // Only fid is selected, and the records are matched by model, dimension strings and
        // permission group.
        sqlBuilder.setDimShortNumsFilter(dimShortNumStrs);
        sqlBuilder.setPermGroupFilter(permGroup);
        return getMainIds(sqlBuilder);
    }

    /**
     * 按业务模型及维度删除权限记录
     */
    public static void delPermRecordByBcrAndDim(Long modelId, Long bizCtrlRangeId, Set<Long> dimensionIds) {
        MainRecordSqlBuilder sqlBuilder = new MainRecordSqlBuilder();
        sqlBuilder.addSelFields("fid");
        sqlBuilder.setBCRFilter(bizCtrlRangeId);
        sqlBuilder.setModelFilter(modelId);
        // A null dimension set drops the dimension filter, so every record of the model in that
        // business model is deleted.
        if (dimensionIds != null) {
            Set<String> refDimShortNums = DimMembPermUtil.getRefDimShortNums(dimensionIds, modelId);
            sqlBuilder.setDimShortNumsFilter(refDimShortNums);
        }
        Set<Long> mainIds = getMainIds(sqlBuilder);
        if (mainIds.size() > 0) {
            delPermRecord(null, mainIds);
        }
    }

    /**
     * 更新主表记录业务模型
     */
    public static void updateMainRecordBizModel(List<Object[]> bizModelInfo) {
        // Each array must hold the new business model id and then the model id, in placeholder
        // order. Every D-group record of that model is moved, whatever its current business model.
        // For example, {B, M} moves all of model M's D records to B.
        if (bizModelInfo.size() > 0) {
            String sql = "update t_eb_membpermrecord set fbizctrlrangeid = ? where fpermgroup = 'D' and fmodelid = ?";
            DB.executeBatch(route, sql, bizModelInfo);
        }
    }

}
