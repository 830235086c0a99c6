/*
 * Migrates old member-level data permissions into t_eb_dataperm inside one new transaction. update
 * first looks for a marker row and stops if one exists. Otherwise it loads the models whose report
 * type is 4 or 7, with their dimensions, into a nested DynamicInfoCollection, collects the users
 * holding function permissions per model, and reads the old t_bcm_memberperm records into that
 * same structure. Then, per dimension and per configured user, it marks a member tree with
 * permission-number lists and turns the tree into insert rows. Each step fills parts of the shared
 * collection that the next step reads, so the steps must run in this order; the marker row is
 * written last so later calls skip the work.
 */
package kd.epm.eb.common.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataPermDataTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.PermEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.tree.model.DataPermTreeNode;
import kd.epm.eb.common.tree.model.PermDataNodeTreeBuilder;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Instances hold only the fixed permission-number lists; all migration state travels through
 * method arguments.
 */
public class PermUpdateUtil {
    private static final Log log = LogFactory.getLog(PermUpdateUtil.class);
    /**
     * Two entries, NOREAD and NOWRITE; the length matters because setPermNums decides replacement
     * by comparing list sizes.
     */
    private List<Integer> noPermNums = Arrays.asList(DataPermTypeEnum.NOREAD.getPermNum(), DataPermTypeEnum.NOWRITE.getPermNum());
    /**
     * One entry, so any two-entry list (no-perm or read-write) replaces a read-only mark in
     * setPermNums.
     */
    private List<Integer> readPermNums = Collections.singletonList(DataPermTypeEnum.READ.getPermNum());
    /**
     * Two entries, the same length as noPermNums, so neither of these two replaces the other once
     * set.
     */
    private List<Integer> readWritePermNums = Arrays.asList(DataPermTypeEnum.READ.getPermNum(), DataPermTypeEnum.WRITE.getPermNum());

    public String update(){
        String info = "";

        // requiresNew runs the migration in its own transaction, apart from any transaction of the
        // caller.
        try(TXHandle tx = TX.requiresNew("ebOldPermDataUpdata")){
            try {
                long beginTime = System.currentTimeMillis();
                // 检查权限表，确定是否需要迁移数据
                if (!checkNeedUpdate()) {
                    return "no need";
                }
                // 集合维度信息
                DynamicInfoCollection modelInfo = collectModelDim();
                // 是否有模型数据
                if (modelInfo.isEmpty()) {
                    return "no model to update";
                }

                // 收集有功能权限的用户信息
                Set<Long> allUserIds = new HashSet<>();
                // Must run before collecOldPermRecordAndUpdate, because changeRecord reads each
                // model's funPermUsers set and uses allUserIds to tell users from groups.
                collecFunPermUsers(modelInfo, allUserIds);

                // 将老的数据权限信息转换到新的
                collecOldPermRecordAndUpdate(modelInfo, allUserIds);

                long endTime = System.currentTimeMillis();
                // Elapsed milliseconds, e.g. a start at 1000 and an end at 1450 give "end update
                // 450".
                info = "end update " + (endTime - beginTime);
            }catch (Exception ex){

                log.error(ex);
                // A helper throws this message when a system table is missing. info is only set
                // after the last step, so the caller gets an empty string here and no rollback is
                // marked.
                if (ex instanceof KDBizException && ex.getMessage().equals("noNeedToUpdateOldPerm")){
                    return info;
                }
                info = "update failed " + ex.getMessage();
                // Any other failure undoes all inserts, including the marker row, so the next call
                // retries the whole migration.
                tx.markRollback();
                throw ex;
            }
        }
        return info;
    }

    private PermUpdateUtil() {
    }

    /**
     * Each call returns a fresh instance; the private constructor forces callers through here.
     */
    public static PermUpdateUtil getInstance() {
        return new PermUpdateUtil();
    }
    // 检查权限表，确定是否需要迁移数据
    private boolean checkNeedUpdate(){
        // A row with fmodel 0 is the marker written at the end of collecOldPermRecordAndUpdate.
        // The method returns true only when no such row exists, including when the table is empty.
        String oldPermTable = "t_eb_dataperm";
        String sqlStr = "select fid from " + oldPermTable + " where fmodel = 0";
        boolean need = true;
        try(DataSet dataSet = DB.queryDataSet("EPM-checkNeedUpdateOldPerm", new DBRoute("EPM"), sqlStr);){
            if (dataSet.hasNext()){
                need = false;
            }
        }
        return need;
    }
    /*
    收集维度信息：是否开通权限，默认权限配置
     */
    private DynamicInfoCollection collectModelDim(){

        QFBuilder qb = new QFBuilder("model.reporttype","=",ApplicationTypeEnum.EB.getIndex());
        qb.or("model.reporttype", "=", ApplicationTypeEnum.BGMD.getIndex());
        // Each model entry holds id, number, a nested dimension collection and a set of user ids
        // with function permission; addInfo takes values in this declared order.
        DynamicInfoCollection modelInfo = new DynamicInfoCollection("modelInfo", "id","number","dimension","funPermUsers");
        // 获取维度，数据权限，功能权限，需要的表
        DBRoute dbRoute = new DBRoute("bcm");
        // Without the model table the empty collection is returned, which update reports as "no
        // model to update".
        if (!DB.exitsTable(dbRoute, "t_bcm_model")){
            return modelInfo;
        }

        String sql = "select fid,fshownumber from t_bcm_model where freporttype = '4' or freporttype = '7'";
        Row row = null;
        try(DataSet dataSet = DB.queryDataSet("updateoldperm-getmodels", dbRoute, sql);){
            while (dataSet.hasNext()){
                row = dataSet.next();
                // Every model starts with an empty dimension collection (id, number, permUsers,
                // defaultPerm) and an empty function-user set.
                modelInfo.addInfo(row.getLong("fid"),row.getString("fshownumber"),
                        new DynamicInfoCollection("dimnesion", "id", "number","permUsers","defaultPerm"),new HashSet<>());
            }
        }

        // 填充维度信息
        if (!modelInfo.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            // One placeholder per model, with the trailing comma removed afterwards: three models
            // give "?,?,?".
            for (int i = 0; i < modelInfo.getValues().size(); i++) {
                sb.append("?");
                sb.append(',');
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sql = "select fid,fnumber,fisuseddataperm,fmodelid from t_bcm_dimension where fmodelid in ("+sb+")";
            // The model ids are passed in collection order, one for each placeholder.
            try (DataSet dataSet = DB.queryDataSet("updateoldperm-getDimension", dbRoute, sql, modelInfo.getAllValOfOneProp("id").toArray());) {
                Long modelId = null;
                Long dimId = null;
                String dimNum = null;
                boolean dimDefPerm = false;
                DynamicInfoCollection.InfoObject infoObject = null;
                DynamicInfoCollection dimInfo = null;
                while (dataSet.hasNext()) {
                    row = dataSet.next();
                    modelId = row.getLong("fmodelid");
                    dimId = row.getLong("fid");
                    dimNum = row.getString("fnumber");
                    // defaultPerm is true only when fisuseddataperm equals 1; every other value
                    // gives false.
                    dimDefPerm = row.getInteger("fisuseddataperm") == 1;
                    // Looks up the dimension collection of the row's model; if that model was not
                    // loaded, the result is null and the row is dropped.
                    dimInfo = (DynamicInfoCollection) modelInfo.getValOfOnePropByAnotherProp("dimension", "id", modelId);
                    if (dimInfo != null) {
                        // Each dimension gets an empty permUsers collection (id, userType,
                        // permRecord), which queryOldPerm fills.
                        dimInfo.addInfo(dimId, dimNum, new DynamicInfoCollection("permUsers", "id", "userType", "permRecord"), dimDefPerm);
                    }
                }
            }
        }
        return modelInfo;
    }
    /*
    收集有功能权限的用户
     */
    private void collecFunPermUsers(DynamicInfoCollection modelInfo, Set<Long> allUserIds) {
        // The builder starts with "(" and the last comma is overwritten with ")", so two models
        // give "(?,?)".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < modelInfo.getValues().size(); i++) {
            sb.append("?");
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.setCharAt(sb.length() - 1, ')');
        }
        DBRoute dbRoute = new DBRoute("sys");
        // 获取有功能权限的用户
        String sql = "select forgid,fuserid from t_perm_userperm where forgid in " + sb;

        // A missing table raises the exception that update treats as nothing to migrate.
        if (!DB.exitsTable(dbRoute, "t_perm_userperm")){
            throw new KDBizException("noNeedToUpdateOldPerm");
        }

        Long userId = null;
        Row row = null;
        try (DataSet dataSet = DB.queryDataSet("collecFunPermUsers", dbRoute, sql, modelInfo.getAllValOfOneProp("id").toArray());) {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                Long modelId = row.getLong("forgid");
                userId = row.getLong("fuserid");
                // Every user with a direct function permission on a loaded model goes into
                // allUserIds. The model's set keeps a user only once, even when both tables list
                // them.
                allUserIds.add(userId);
                Set<Long> funPermUsers = (Set<Long>) modelInfo.getValOfOnePropByAnotherProp("funPermUsers", "id", modelId);
                funPermUsers.add(userId);
            }
        }

        if (!DB.exitsTable(dbRoute, "t_perm_userrole")){
            throw new KDBizException("noNeedToUpdateOldPerm");
        }

        // 获取有功能权限的用户(角色)
        sql = "select forgid,fuserid from t_perm_userrole where forgid in" + sb;
        try (DataSet dataSet = DB.queryDataSet("switchOldPermRecord", dbRoute, sql, modelInfo.getAllValOfOneProp("id").toArray());) {
            Long modelId = null;
            while (dataSet.hasNext()) {
                row = dataSet.next();
                modelId = row.getLong("forgid");
                userId = row.getLong("fuserid");
                allUserIds.add(userId);
                Set<Long> funPermUsers = (Set<Long>) modelInfo.getValOfOnePropByAnotherProp("funPermUsers", "id", modelId);
                funPermUsers.add(userId);
            }
        }
    }
    /*
    收集所有用户的用户组关系
     */
    private Map<Long, Long> getAllUserGroupInfo(Set<Long> userIds) {
        StringBuilder sb = new StringBuilder();
        Map<Long, Long> userGroupInfo = new HashMap<>();
        // An empty input returns an empty map before the table check and the query, so no IN
        // clause without placeholders is built.
        if (userIds.isEmpty()) {
            return userGroupInfo;
        }
        userIds.forEach(id -> {
            sb.append("?");
            sb.append(',');
        });
        sb.deleteCharAt(sb.length() - 1);
        DBRoute dbRoute = new DBRoute("sys");
        if (!DB.exitsTable(dbRoute, "T_SEC_UserGroupStaff")){
            throw new KDBizException("noNeedToUpdateOldPerm");
        }
        String sql = "select FUserGroupID,fuserid from T_SEC_UserGroupStaff where fuserid in(" + sb + ")";
        Long userId = null;
        Long groupId = null;
        try (DataSet dataSet = DB.queryDataSet("getAllUserGroupInfo", new DBRoute("sys"), sql, userIds.toArray());) {
            for (Row row : dataSet) {
                userId = row.getLong("fuserid");
                groupId = row.getLong("FUserGroupID");
                // The map keeps one group per user; when a user sits in several groups, the last
                // row read wins.
                userGroupInfo.put(userId, groupId);
            }
        }

        return userGroupInfo;
    }
    /*
    查询老的权限数据并转换
     */
    private void collecOldPermRecordAndUpdate(DynamicInfoCollection modelInfo, Set<Long> allUserIds) {
        // Maps a model id to the ids of old records whose user type is not bos_user; changeRecord
        // treats these as groups.
        Map<Long, Set<Long>> modelGroupRecord = new HashMap<>();
        // 获取权限数据
        DBRoute dbRoute = new DBRoute("bcm");
        String sql = "select fmember,frange,fpermission,fmodel,fusersid,fusertype,fdimensionid from t_bcm_memberperm where fmodel = ?";
        for (DynamicInfoCollection.InfoObject model : modelInfo.getValues()) {
            // queryOldPerm adds bos_user ids to allUserIds, so this loop must finish before
            // getAllUserGroupInfo reads that set.
            queryOldPerm(dbRoute, modelGroupRecord, sql, model, modelInfo, allUserIds);
        }
        // 获取用户与用户组的关系
        Map<Long, Long> userGroupInfo = getAllUserGroupInfo(allUserIds);
        for (DynamicInfoCollection.InfoObject model : modelInfo.getValues()) {
            // The group set is null for a model without group records; changeRecord accepts null.
            changeRecord(model, userGroupInfo, allUserIds, modelGroupRecord.get(model.getValueByPropName("id")));
        }
        // 写入一条 fmodel 为 0 的标记数据，checkNeedUpdate 据此判断已完成迁移
        String sqlStr = "insert into t_eb_dataperm (fid,fpermission,fmembertype,fdatatype,fmember,FUSERSID,fmodel,fusertype,fdimension,fisconfer) values (?,?,?,?,?,?,?,?,?,?)";
        // Written after every model's batch, so checkNeedUpdate returns false from then on.
        DB.execute(new DBRoute("EPM"), sqlStr, new Object[]{DBServiceHelper.genGlobalLongId(), 0,"",0,0L,0L,0L,"",0L,1});
    }
    /*
    查询老的权限数据
     */
    private void queryOldPerm(DBRoute dbRoute, Map<Long, Set<Long>> modelGroupRecord, String sql, DynamicInfoCollection.InfoObject model, DynamicInfoCollection modelInfo, Set<Long> allUserIds) {
        Long userId;
        Row row = null;
        Long modelId;
        String userType = null;
        DynamicInfoCollection  permUsersInfo;
        DynamicInfoCollection dimInfo;
        DynamicInfoCollection.InfoObject infoObject;
        DynamicInfoCollection permRecordInfo;
        Set<Long> groupIds = null;
        // The query is bound to this model's id, so each row's fmodel points back to the same
        // model entry.
        try (DataSet dataSet = DB.queryDataSet("collecOldPermRecord", dbRoute, sql, new Object[]{model.getValueByPropName("id")});) {
            while (dataSet.hasNext()) {
                row = dataSet.next();
                userId = row.getLong("fusersid");
                modelId = row.getLong("fmodel");
                dimInfo = (DynamicInfoCollection) modelInfo.getValOfOnePropByAnotherProp("dimension", "id", modelId);
                // Finds the permUsers of the dimension named by fdimensionid; this is null when
                // that dimension was not loaded for the model, and the row is skipped.
                permUsersInfo = (DynamicInfoCollection) dimInfo.getValOfOnePropByAnotherProp("permUsers", "id", row.getLong("fdimensionid"));
                if (permUsersInfo == null) {
                    continue;
                }
                // The first row for a user in a dimension creates their entry; later rows only
                // append records to it.
                infoObject = permUsersInfo.getInfoByOneProp("id", userId);
                if (infoObject == null) {
                    userType = row.getString("fusertype");
                    // Only the exact type "bos_user" counts as a user. Any other type is recorded
                    // per model in modelGroupRecord and kept out of allUserIds.
                    if (userType.equals("bos_user")) {
                        allUserIds.add(userId);
                    } else {
                        groupIds = modelGroupRecord.get(modelId);
                        if (groupIds == null){
                            groupIds = new HashSet<>();
                            modelGroupRecord.put(modelId,groupIds);
                        }
                        groupIds.add(userId);
                    }
                    permRecordInfo = new DynamicInfoCollection("permRecordInfo", "perm", "range","membId");
                    // The entry keeps the user type from the first row seen for that id.
                    permUsersInfo.addInfo(userId, userType, permRecordInfo);
                } else {
                    permRecordInfo = (DynamicInfoCollection) infoObject.getValueByPropName("permRecord");
                }
                // One record per old row: permission code, range code and member id.
                permRecordInfo.addInfo(row.getInteger("fpermission"), row.getString("frange"),row.getLong("fmember"));
            }
        }
    }
    /*
    将权限数据转换为新的权限结构
     */
    private void changeRecord(DynamicInfoCollection.InfoObject model, Map<Long, Long> userGroupInfo, Set<Long> userIds, Set<Long> groupRecord) {
        DynamicInfoCollection dimInfo;
        DynamicInfoCollection permUsersInfo;
        DynamicInfoCollection permRecordInfo;
        String entryKey;
        boolean defaultPerm;
        Long membId;
        Long modelId;
        DataPermTreeNode membNode;
        String permRange;
        List<Object[]> paramsList;
        Set<Long> funPermUsers;
        // Holds the ids that have explicit records in the current dimension; it is cleared at the
        // start of each dimension.
        Set<Long> oldDataPermUsers = new HashSet<>();
        DataPermTreeNode membTreeNode;
        dimInfo = (DynamicInfoCollection) model.getValueByPropName("dimension");
        modelId = (Long) model.getValueByPropName("id");
        String userType;
        int permmision;
        paramsList = new ArrayList<>();
        funPermUsers = (Set<Long>) model.getValueByPropName("funPermUsers");
        if (groupRecord != null){
            // Group ids from old records join the model's function-user set so that they can
            // receive default rows as well; this changes the set stored in the model.
            funPermUsers.addAll(groupRecord);
        }

        if (dimInfo != null) {
            // 获取维度默认权限数据
            Date date = TimeServiceHelper.now();
            Long dimId = null;
            String dimNum = null;
            for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                oldDataPermUsers.clear();
                defaultPerm = (boolean) dim.getValueByPropName("defaultPerm");
                dimNum = (String) dim.getValueByPropName("number");
                dimId = (Long) dim.getValueByPropName("id");
                // Dimension numbers that SysDimensionEnum does not match use the user-defined
                // member tree entity.
                SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimNum);
                if (dimensionEnum == null) {
                    entryKey = "bcm_userdefinedmembertree";
                } else {
                    entryKey = dimensionEnum.getMemberTreemodel();
                }
                permUsersInfo = (DynamicInfoCollection) dimInfo.getValOfOnePropByAnotherProp("permUsers", "id", dim.getValueByPropName("id"));
                // 如果没有开通权限，而没有具体的权限配置的，则忽略该维度
                if (permUsersInfo.isEmpty() && !defaultPerm) {
                    continue;
                }
                //构造维度成员树
                membTreeNode = PermDataNodeTreeBuilder.buildTree(modelId, dimId, entryKey);
                if (membTreeNode == null) {
                    continue;
                }
                // 填充权限配置信息
                Long userId = null;
                for (DynamicInfoCollection.InfoObject permUser : permUsersInfo.getValues()) {
                    permRecordInfo = (DynamicInfoCollection) permUser.getValueByPropName("permRecord");
                    userId = (Long) permUser.getValueByPropName("id");
                    oldDataPermUsers.add(userId);
                    userType = (String) permUser.getValueByPropName("userType");
                    for (DynamicInfoCollection.InfoObject record : permRecordInfo.getValues()) {
                        permmision = (int) record.getValueByPropName("perm");
                        // A record is skipped when it matches the default: no-permission under a
                        // no-perm default, or read-write under an open default. Only
                        // records that differ from the default are written into the tree.
                        if (permmision == PermEnum.NOPERM.getValue() && defaultPerm == false
                                || permmision == PermEnum.READWRITE.getValue() && defaultPerm) {
                            // 无与默认权限不同的权限配置则跳过
                            continue;
                        }
                        membId = (Long) record.getValueByPropName("membId");
                        permRange = (String) record.getValueByPropName("range");
                        // A record whose member is not in this tree is dropped.
                        membNode = PermDataNodeTreeBuilder.getChildNodeByNodeId(membId, membTreeNode);
                        if (membNode == null) {
                            continue;
                        }
                        // 填充成员节点权限范围
                        fillNodePerm(membNode, permRange, permmision);
                    }

                    // 填充默认权限
                    List<Integer> defaultPermNums = null;
                    if (defaultPerm) {
                        defaultPermNums = readWritePermNums;
                    } else {
                        defaultPermNums = noPermNums;//不可读、不可写
                    }
                    final List<Integer> finalDefaultPermNums = defaultPermNums;
                    // Nodes still unmarked after the records get the default list; nodes marked by
                    // records keep their own list.
                    membTreeNode.iterate(20, childNode -> {
                        if (childNode.getPermNums().isEmpty()) {
                            childNode.setPermNums(finalDefaultPermNums);
                        }
                    });
                    //同一个root节点里，多个参数保存
                    dealRootNodePermObj(membTreeNode, paramsList, entryKey, DataPermDataTypeEnum.MEMBER.getDataTypeNum(),modelId, userId, userType, dimId, 1, date);
                    //多节点权限保存
                    dealPermObj4Save(membTreeNode, paramsList, entryKey, DataPermDataTypeEnum.MEMBER.getDataTypeNum(),modelId, userId, userType, dimId, 1, date);
                }


                // Default rows are written only for dimensions that use default permissions.
                if (defaultPerm){
                    // 维度成员无配置的用户与有功能权限的用户读获默认权限
                    for (Long user : funPermUsers) {
                        if (!oldDataPermUsers.contains(user)){
                            // 如果用户有分配用户组的，判断用户组是否有在维度中进行权限配置，否则做用户处理
                            userType = "bos_user";
                            // Ids in userIds are users; any other id is a group from old records
                            // and is written as bos_usergroup. A user is skipped when their group
                            // has function permission and no records in this dimension, because
                            // the group id is then in this loop itself.
                            if (userIds.contains(user)) {
                                Long groupId = userGroupInfo.get(user);
                                if (groupId != null && funPermUsers.contains(groupId) && !oldDataPermUsers.contains(groupId)) {
                                    continue;
                                }
                            } else {
                                userType = "bos_usergroup";
                            }
                            // Each qualifying user or group gets a READ row and a WRITE row on the
                            // root node.
                            paramsList.add(new Object[]{DBServiceHelper.genGlobalLongId(), DataPermTypeEnum.READ.getPermNum(), entryKey, DataPermDataTypeEnum.MEMBER.getDataTypeNum(), membTreeNode.getId(),user, modelId, userType,dimId, 1, date});
                            paramsList.add(new Object[]{DBServiceHelper.genGlobalLongId(), DataPermTypeEnum.WRITE.getPermNum(), entryKey, DataPermDataTypeEnum.MEMBER.getDataTypeNum(),membTreeNode.getId(),user, modelId, userType,dimId, 1, date});
                        }
                    }
                }
                // 将当前维度处理的用户加入模型中用户集合，作为下一轮判断的条件
                funPermUsers.addAll(oldDataPermUsers);
            }
        }
        if (!paramsList.isEmpty()) {
            String sqlStr = "insert into t_eb_dataperm (fid,fpermission,fmembertype,fdatatype,fmember,FUSERSID,fmodel,fusertype,fdimension,fisconfer,fmodifydate) values (?,?,?,?,?,?,?,?,?,?,?)";
            // All rows of the model go in one batch; a model with no rows writes nothing.
            DB.executeBatch(new DBRoute("EPM"), sqlStr, paramsList);
        }
        // The model entry's value list is emptied once its rows are written.
        model.getValues().clear();
    }
    /*
    为新的权限结构填充权限数据
     */
    private void fillNodePerm(DataPermTreeNode membNode, String range, int perm) {
        // Maps the old permission code to a shared list. The range code then chooses which nodes
        // around membNode receive it, subject to setPermNums.
        List<Integer> newPermNums = getNewPermNums(perm);
        Long membId = membNode.getId();
        // Switching on a null range throws NullPointerException; unknown codes leave the tree
        // unchanged.
        switch (range) {
            // 10：本节点
            case "10":
                setPermNums(membNode, newPermNums);
                break;
            // 20：直接子节点
            case "20":
                membNode.getChilds().forEach(childNode -> setPermNums(childNode, newPermNums));
                break;
            // 30：本节点+直接子节点
            case "30":
                setPermNums(membNode, newPermNums);// 本节点
                membNode.getChilds().forEach(childNode -> setPermNums(childNode, newPermNums));// 子节点
                break;
            // 40：除本节点外子节点
            case "40":
                // iterate also visits membNode itself, hence the id check.
                membNode.iterate(20, childNode -> {
                    if (!childNode.getId().equals(membId)) {
                        setPermNums(childNode, newPermNums);
                    }
                });
                break;
            // 50：本节点及所有子节点
            case "50":
                membNode.iterate(20, childNode -> setPermNums(childNode, newPermNums));
                break;
            // 60：同层级除本节点外其他节点
            case "60":
                DataPermTreeNode pNode = membNode.getParent();
                if (pNode == null) {
                    // A root node has no siblings, so nothing is set.
                    return;
                }
                pNode.getChilds().forEach(childNode -> {
                    if (!childNode.getId().equals(membId)) {
                        setPermNums(childNode, newPermNums);
                    }
                });
                break;
            // 70：同层级所有节点
            case "70":
                pNode = membNode.getParent();
                if (pNode == null) {
                    // For a root node the "same level" is just the node itself.
                    setPermNums(membNode, newPermNums);
                    break;
                }
                pNode.getChilds().forEach(childNode -> setPermNums(childNode, newPermNums));
                break;
            default:
                break;
        }
    }
    /*
    将根节点的权限结构化为数组
     */
    private void dealRootNodePermObj(DataPermTreeNode rootNode, List<Object[]> permObjs, String membEntity, int dataType, Long modelId, Long userId, String userType, Long dimensionId, Object isConfer, Date nowTime) {
        // Entries of zero or below are skipped. A root holding [p, q] with both positive adds two
        // rows, each with a fresh global id.
        List<Integer> pPermNums = rootNode.getPermNums();
        if (!pPermNums.isEmpty()) {
            for (int permNum : pPermNums) {
                if (permNum <= 0) {
                    continue;
                }
                permObjs.add(new Object[]{DBServiceHelper.genGlobalLongId(), permNum, membEntity, dataType, rootNode.getId(), userId, modelId, userType, dimensionId, isConfer, nowTime});
            }
        }
    }
    /*
    将子节点权限结构化为数组
     */
    private void dealPermObj4Save(DataPermTreeNode rootNode, List<Object[]> permObjs, String membEntity, int dataType, Long modelId, Long userId, String userType, Long dimensionId, Object isConfer, Date nowTime) {
        // The parent's list is read, then set to null. A child gets a row with -p only when its
        // list holds the negation of a number p that the parent holds. For example, parent [p]
        // with child [-p] gives one row, while child [p] gives none. Each child's list is read
        // before the recursion nulls it, so grandchildren are compared with their own parent.
        List<Integer> pPermNums = rootNode.getPermNums();
        rootNode.setPermNums(null);
        List<Integer> childPermNums = null;
        DataPermTreeNode node = null;
        // A leaf returns here, with its list already nulled.
        if (rootNode.getChildren() == null) {
            return;
        }
        for (Object childNode : rootNode.getChildren()) {
            node = (DataPermTreeNode) childNode;
            childPermNums = node.getPermNums();
            for (int permNum : pPermNums) {
                if (childPermNums.contains(-permNum)) {
                    permObjs.add(new Object[]{DBServiceHelper.genGlobalLongId(), -permNum, membEntity, dataType, node.getId(), userId, modelId, userType, dimensionId, isConfer, nowTime});
                }
            }
            dealPermObj4Save(node, permObjs, membEntity, dataType, modelId, userId, userType,dimensionId, isConfer, nowTime);
        }
    }

    private void setPermNums(DataPermTreeNode membNode, List<Integer> permNums) {
        // Replaces only with a longer list: a read-only mark (one entry) gives way to no-perm or
        // read-write (two entries). Between two-entry lists the first one applied stays, so record
        // order decides.
        if (membNode.getPermNums().size() < permNums.size()) {
            membNode.setPermNums(permNums);
        }
    }

    private List<Integer> getNewPermNums(int perm) {
        List<Integer> permNums = null;
        // Any code other than no-perm or read-write falls through to read-only.
        if (perm == PermEnum.NOPERM.getValue()) {// 无权限
            permNums = noPermNums;
        } else if (perm == PermEnum.READWRITE.getValue()) {// 读写权限
            permNums = readWritePermNums;
        } else {// 只读权限
            permNums = readPermNums;
        }
        return permNums;
    }
}
