/*
 * Adds three change-type members to every budget model whose report type is '7' that has an
 * EBChanges member but no ActualChanges member: ControlChanges and ActualChanges go under
 * EBChanges, and DataIntegration goes under ActualChanges. The existing Occupation and Execute
 * members are moved under ControlChanges. beforeExecuteSqlWithResult first batches the inserts
 * into t_eb_structofchangetype, its name table and the re-parenting updates, all inside one
 * transaction. It then replays the change on each affected model's OLAP cubes: createMember adds
 * the three new members to each dataset's cube, and updateCubeMembers re-sends all six members.
 * Member and dataset data for the OLAP step comes from the epm_changetypemembertree and eb_dataset
 * queries.
 */
package kd.epm.eb.service.modelUpgrade;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CommandTypes;
import kd.bos.olap.dataSources.MemberMetadataItem;
import kd.bos.olap.dataSources.MetadataCommandInfo;
import kd.bos.olap.dataSources.MetadataItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.olap.metadata.MetadataTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.ebcommon.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekServiceFactory;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.shrek.util.ShrekParamUtils;
import kd.epm.eb.common.utils.ChangeTypeUpUtils;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description bgmd 变动类型添加预算控制、实际数、数据集成
 */
public class BgmdChangeTypeSqlInsertMemUpServiceImpl implements IUpgradeService {

    public static final Log log = LogFactory.getLog(BgmdChangeTypeSqlInsertMemUpServiceImpl.class);

    /**
     * Route for the raw SQL reads; the batch writes in insertRows, insertLaRows and updateRows use
     * DBRoute.of("epm") instead.
     */
    private static final DBRoute EPM = BgBaseConstant.epm;

    /**
     * Matched case-insensitively in createMember; any member number equal to one of these aborts
     * the whole creation with an exception.
     */
    private static final String[] RESERVES = {"all", "none", "other"};

    /**
     * Common prefix so every log line of this upgrade can be found together.
     */
    private static final String LOG_INFO = "bgmd changetype actualchanges upgrade ";

    /**
     * Runs in two phases: the relational inserts and updates for all qualifying models, then an
     * OLAP update per upgraded model. Only failures outside the per-model OLAP loop roll back the
     * transaction and report failure; an OLAP failure for one model is logged and recorded in the
     * result while the other models continue.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        List<Object[]> list = new ArrayList<>(16);
        List<Object[]> updateList = new ArrayList<>(16);
        List<Object[]> insertLaList = new ArrayList<>(16);
        List<Long> upgradeList = new ArrayList<>(16);
        Date now = TimeServiceHelper.now();
        // 变动类型维度
        Dimension dimension = null;
        String tableName = "t_eb_structofchangetype";
        String tableNameL = "t_eb_structofchangetype_l";
        // The outer catch marks this transaction for rollback, which undoes the batched inserts
        // and updates. The per-model catch further down does not, so database rows stay committed
        // even if a cube update fails.
        try (TXHandle tx = TX.required("BgmdChangeTypeSqlInsertMemUpServiceImpl")){
            try {
                // 获取所有bgmd模型
                Map<String, String> allBgmdModel = getAllBgmdModel();
                log.info(LOG_INFO + "all bgmd model size:" + allBgmdModel.size());
                for (Map.Entry<String, String> map : allBgmdModel.entrySet()) {
                    Long userId = IDUtils.toLong(map.getValue());
                    Long modelId = IDUtils.toLong(map.getKey().split("!!")[0]);
                    dimension = getDimensionByNumber(modelId, SysDimensionEnum.ChangeType.getNumber());
                    String actualChanges = getChangeTypeMember(modelId, "ActualChanges");
                    // Skipping models that already have ActualChanges lets the upgrade run again
                    // without inserting duplicate members.
                    if (dimension == null || actualChanges != null) {
                        continue;
                    }
                    long controlChangesId = DBServiceHelper.genGlobalLongId();
                    // 没有EBChanges成员则跳过
                    String ebChanges = getChangeTypeMember(modelId, "EBChanges");
                    if (ebChanges == null) {
                        continue;
                    }
                    // Only models that pass both checks are queued for the OLAP phase.
                    upgradeList.add(modelId);
                    // getChangeTypeMember returns "fid!!flongnumber", so index 0 is the parent id
                    // and index 1 is the long number that the new long numbers extend.
                    Long ebChangesId = IDUtils.toLong(ebChanges.split("!!")[0]);
                    String ebChangesLongNumber = ebChanges.split("!!")[1];
                    String[] idLa = DBServiceHelper.genStringIds(tableNameL, 1);
                    // Values are positional against getFiled(): the parent is EBChanges, fseq is
                    // 1, flevel is 3 and fisleaf is false. For example, if EBChanges has the long
                    // number "A!EBChanges", ControlChanges gets "A!EBChanges!ControlChanges".
                    list.add(new Object[]{controlChangesId, "ControlChanges", ebChangesLongNumber + "!" + "ControlChanges", modelId, ebChangesId, dimension.getId(), 1, "C", userId, now, userId, now, 3, false, "5", "0", "1", "1", "1"});
                    // One zh_CN name row per new member, keyed by its own generated fpkid and
                    // pointing back to the member id; the field order matches getLaFiled().
                    insertLaList.add(new Object[]{idLa[0], controlChangesId, "zh_CN", ResManager.loadKDString("预算控制", "BgmdChangeTypeSqlInsertMemUpServiceImpl_0", "epm-eb-mservice", new Object[]{})});
                    // Rebuilds the "fid!!flongnumber" form so the two updates below can split it
                    // the same way.
                    String controlChanges = controlChangesId + "!!" + ebChangesLongNumber + "!" + "ControlChanges";
                    // Parameters follow updateRows' placeholders (flongnumber, fparentid, fnumber,
                    // fmodelid). With the example above, Occupation becomes
                    // "A!EBChanges!ControlChanges!Occupation", its parent becomes ControlChanges,
                    // and updateRows sets its level to '4'.
                    updateList.add(new Object[]{controlChanges.split("!!")[1] + "!" + "Occupation", IDUtils.toLong(controlChanges.split("!!")[0]), "Occupation", modelId});
                    updateList.add(new Object[]{controlChanges.split("!!")[1] + "!" + "Execute", IDUtils.toLong(controlChanges.split("!!")[0]), "Execute", modelId});

                    long actualChangesId = DBServiceHelper.genGlobalLongId();
                    String[] idLa1 = DBServiceHelper.genStringIds(tableNameL, 1);
                    // ActualChanges is a sibling of ControlChanges under EBChanges, placed second
                    // by fseq 2.
                    list.add(new Object[]{actualChangesId, "ActualChanges", ebChangesLongNumber + "!" + "ActualChanges", modelId, ebChangesId, dimension.getId(), 2, "C", userId, now, userId, now, 3, false, "5", "0", "1", "1", "1"});
                    insertLaList.add(new Object[]{idLa1[0], actualChangesId, "zh_CN", ResManager.loadKDString("实际数初始化", "BgmdChangeTypeSqlInsertMemUpServiceImpl_1", "epm-eb-mservice", new Object[]{})});
                    // Reassigned in the same "fid!!flongnumber" form so DataIntegration can derive
                    // its parent id and long number from it.
                    actualChanges = actualChangesId + "!!" + ebChangesLongNumber + "!" + "ActualChanges";

                    long dataIntegrationId = DBServiceHelper.genGlobalLongId();
                    String[] idLa2 = DBServiceHelper.genStringIds(tableNameL, 1);
                    // DataIntegration is one level deeper (flevel 4) and is the only new member
                    // flagged as a leaf.
                    list.add(new Object[]{dataIntegrationId, "DataIntegration", actualChanges.split("!!")[1] + "!" + "DataIntegration", modelId, IDUtils.toLong(actualChanges.split("!!")[0]), dimension.getId(), 1, "C", userId, now, userId, now, 4, true, "5", "0", "1", "1", "1"});
                    insertLaList.add(new Object[]{idLa2[0], dataIntegrationId, "zh_CN", ResManager.loadKDString("数据采集", "BgmdChangeTypeSqlInsertMemUpServiceImpl_2", "epm-eb-mservice", new Object[]{})});
                }
                log.info(LOG_INFO + "insert size:" + list.size());
                log.info(LOG_INFO + "insert la size:" + insertLaList.size());
                log.info(LOG_INFO + "update size:" + updateList.size());
                // Inserts run before the updates, so Occupation and Execute are re-parented onto
                // ControlChanges rows that already exist in this transaction. Each call returns at
                // once if its list is empty.
                insertRows(getFiled(), tableName, list);
                insertLaRows(getLaFiled(), tableNameL, insertLaList);
                updateRows(tableName, updateList);

                log.info(LOG_INFO + "size:" + upgradeList.size());
                if (CollectionUtils.isNotEmpty(upgradeList)) {
                    // 批量修改olap数据
                    QFilter qf = new QFilter("id", "in", upgradeList);
                    DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id,shownumber,datasource", qf.toArray());
                    log.info(LOG_INFO + "model size by ids:" + models.size());
                    if (CollectionUtils.isNotEmpty(models)) {
                        for (DynamicObject modelObj : models) {
                            String modelNumber = modelObj.getString("shownumber");
                            try {
                                Long modelId = modelObj.getLong("id");
                                // The dimension is read again because the loop variable holds
                                // whatever the last model in the first phase left there.
                                // ChangeTypeUpUtils is the fallback when the direct query finds no
                                // row.
                                dimension = getDimensionByNumber(modelId, SysDimensionEnum.ChangeType.getNumber());
                                if (dimension == null) {
                                    dimension = ChangeTypeUpUtils.getDimension(modelId, SysDimensionEnum.ChangeType.getNumber());
                                }
                                Model model = new Model();
                                model.setReportType(ApplicationTypeEnum.BGMD.getIndex());
                                model.setDataSourceId(modelObj.getLong("datasource"));
                                model.setId(modelId);
                                // Models without a data source have no cubes to update, so only
                                // their relational rows are changed.
                                if (model.getDataSourceId() == null || model.getDataSourceId() == 0) {
                                    continue;
                                }
                                CubeUtils.get().checkDimension(modelId, dimension.getId());
                                List<Dataset> allDatasets = getAllDatasets(modelId);
                                String dimensionNumber = dimension.getNumber();
                                ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
                                List<String> addMemberNumbers = new ArrayList<>(16);
                                addMemberNumbers.add("ControlChanges");
                                addMemberNumbers.add("ActualChanges");
                                addMemberNumbers.add("DataIntegration");
                                // Loads the three new members, with their children, from the
                                // member tree; createMember later drops any that already exist in
                                // a cube.
                                List<Member> addMembers = getChangeTypeMembers(addMemberNumbers, modelId);
                                if (CollectionUtils.isNotEmpty(addMembers)) {
                                    addMembers(model, allDatasets, dimensionNumber, addMembers, config);
                                }
                                // All six members are re-sent so the cubes take up the new parent
                                // links of Occupation and Execute as well as the new members.
                                List<String> updateMemberNumbers = new ArrayList<>(16);
                                updateMemberNumbers.add("EBChanges");
                                updateMemberNumbers.add("Occupation");
                                updateMemberNumbers.add("Execute");
                                updateMemberNumbers.add("ControlChanges");
                                updateMemberNumbers.add("ActualChanges");
                                updateMemberNumbers.add("DataIntegration");
                                List<Member> updateMembers = getChangeTypeMembers(updateMemberNumbers, modelId);
                                if (CollectionUtils.isNotEmpty(updateMembers)) {
                                    updateCubeMembers(model, allDatasets, dimensionNumber, updateMembers, config);
                                }
                                log.info(LOG_INFO + "update olap success:" + modelNumber);
                            } catch (Exception e) {
                                result.setLog(modelNumber + e.getMessage());
                                log.info(LOG_INFO + "update olap fail:" + modelNumber);
                                log.error(LOG_INFO + "olap server runtime exception", e);
                            }
                        }
                    }
                }
                result.setSuccess(true);
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setLog(e.getMessage());
                log.error(LOG_INFO + "error", e);
            }
        }
        // The result is logged as JSON on both the success and the rollback path.
        log.info(LOG_INFO + "result:" + SerializationUtils.toJsonString(result));
        return result;
    }

    /**
     * Validates the inputs first, then opens each dataset's cube in turn and calls updateMembers
     * with the same members and config. The last connection is always closed in finally, even if
     * an update throws part way through.
     */
    private void updateCubeMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyElement(model, config);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);
        LogStats stats = new LogStats("budget-shrek-log : ");
        OlapConnection conn = null;
        try {
            // Cube parameters are loaded from cache only for the Entity dimension. For any other
            // dimension they are cleared, so a previous setting does not carry over on the shared
            // config.
            if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)) {
                config.setCubeParams(ShrekParamUtils.getCubeParamsByCache(model.getId()));
            } else {
                config.setCubeParams(null);
            }
            stats.addInfo("updateCubeMembers begin update members.");
            // A connection is opened per dataset, and the previous one is closed before the next
            // is obtained. A null connection skips that dataset.
            for (Dataset dataset : datasets) {
                ShrekOlapUtils.close(conn);
                conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                if (conn == null) {
                    continue;
                }
                conn.Open();
                ShrekServiceFactory.SHREK_MEMBER.updateMembers(conn, ShrekOlapUtils.getCubeNumber(dataset), dimensionNumber, members, config);
            }
            stats.add("updateCubeMembers end update members.");
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("updateCubeMembers finally update members.");
            log.info(stats.toString());
        }
    }

    /**
     * Same per-dataset connection pattern as updateCubeMembers, but it checks only the model
     * rather than the model with its config, and creates members through createMember instead of
     * updating them.
     */
    private void addMembers(Model model, List<Dataset> datasets, String dimensionNumber, List<Member> members, ShrekConfig config) {
        ShrekServiceFactory.SHREK_METADATA.verifyModel(model);
        ShrekServiceFactory.SHREK_METADATA.verifyDatasets(datasets);
        ShrekServiceFactory.SHREK_METADATA.verifyDimensions(dimensionNumber);
        ShrekServiceFactory.SHREK_METADATA.verifyMembers(members);
        LogStats stats = new LogStats("budget-shrek-log : ");
        OlapConnection conn = null;
        try {
            stats.addInfo("addCubeMembers begin create members.");
            for (Dataset dataset : datasets) {
                ShrekOlapUtils.close(conn);
                conn = ShrekOlapServiceHelper.getConnection(model, dataset);
                if (conn == null) {
                    continue;
                }
                conn.Open();
                String cubeNumber = ShrekOlapUtils.getCubeNumber(dataset);
                // A failure in one cube propagates out of the loop, so later datasets of the model
                // are not reached.
                createMember(conn, model, cubeNumber, dimensionNumber, 0L, members, config);
            }
            stats.add("addCubeMembers end create members.");
        } finally {
            ShrekOlapUtils.close(conn);
            stats.addInfo("addCubeMembers finally create members.");
            log.info(stats.toString());
        }
    }

    // 批量创建成员
    private void createMember(OlapConnection conn, Model model, String cubeNumber, String dimension, Long viewId, List<Member> members, ShrekConfig config) {
        // Cubes that lack this dimension are left untouched instead of failing.
        boolean existDimension = ShrekServiceFactory.SHREK_DIMENSION.existDimension(conn, cubeNumber, dimension);
        if (!existDimension) {
            return;
        }

        // Linked sets keep the input order, both in the error list and in the de-duplicated
        // members.
        Set<String> errors = Sets.newLinkedHashSet();
        Set<String> counts = Sets.newLinkedHashSet();
        List<Member> _members = Lists.newArrayListWithExpectedSize(members.size());
        for (Member member : members) {
            // Numbers are format-checked for every dimension except Period. Bad numbers are
            // collected so one exception can list all of them.
            if (!SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimension) && !NumberCheckUtils.checkNumber(member.getNumber())) {
                errors.add(member.getNumber());
            }
            for (String reserve : RESERVES) {
                if (member.getNumber().equalsIgnoreCase(reserve)) {
                    throw new KDBizException(ResManager.loadResFormat("%1维度的维度成员编码不能为'all', 'none', 'null', 'other'保留编码，请修改后重试。", "BgmdChangeTypeSqlInsertMemUpServiceImpl_3", "epm-eb-mservice", new Object[]{dimension}));
                }
            }
            // Duplicate numbers keep only their first occurrence; for example, [X, Y, X] becomes
            // [X, Y].
            if (counts.add(member.getNumber())) {
                _members.add(member);
            }
        }
        members = _members;
        if (!errors.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("%1维度的成员编码%2不可包含半角数字、半角字母、半角小数点和半角横线以外的字符，不可以半角小数点和半角横线开头，小数点之间必须有其他字符，请修改后重试。", "BgmdChangeTypeSqlInsertMemUpServiceImpl_4", "epm-eb-mservice", new Object[]{dimension, StringUtils.join(errors, ',')}));
        }

        // 过滤已存在的成员（基于编码）
        Set<String> existMember = ShrekServiceFactory.SHREK_MEMBER.getAllMembers(conn, cubeNumber, dimension, true);
        members = members.stream()
                .filter(m -> !existMember.contains(m.getNumber().toLowerCase()))
                .collect(Collectors.toList());

        // If every member already exists, no command is sent.
        if (members.isEmpty()) {
            return;
        }

        // 构建Olap批量创建命令
        MetadataCommandInfo meta = new MetadataCommandInfo();
        meta.setAction(CommandTypes.create);
        meta.setMetadataType(MetadataTypes.Member);
        // The owner is addressed as "cube.dimension", with both parts trimmed.
        meta.setOwnerUniqueName(cubeNumber.trim() + "." + dimension.trim());

        boolean hasMetric = SysDimensionEnum.Metric.getNumber().equals(dimension);
        MemberMetadataItem item = null;
        List<MetadataItem> items = meta.getItems();

        // 批量处理所有成员
        for (Member member : members) {
            item = new MemberMetadataItem(member.getNumber().trim());
            // On the Metric dimension, members without aggregation get the aggregation shield rule
            // "none".
            if (hasMetric && !member.hasAgg()) {
                item.setMemberAggShieldRule("none");
            }
            // Leaves are always stored; non-leaves take the config's default storage type.
            if (member.isLeaf()) {
                item.setStorageType(MemberStorageTypes.Stored);
            } else {
                item.setStorageType(config.getDefaultStorageType());
            }
            items.add(item);
        }

        ShrekIdCodeUtils.setTraceInfo(meta, null);

        OlapCommand command = new OlapCommand(conn, meta);

        // 批量执行创建命令
        command.executeNonQuery();

        // 同步动态计算
        if (MemberStorageTypes.DynamicCalc == config.getDefaultStorageType()) {
            List<Member> allUpdateMember = Lists.newArrayListWithExpectedSize(members.size());
            for (Member member : members) {
                Member _member = member;
                if (_member != null) {
                    allUpdateMember.add(_member);
                }
            }
            allUpdateMember.removeIf(member -> StorageTypeEnum.STORAGE.getOIndex().equals(member.getStorageType()));
            if (!allUpdateMember.isEmpty()) {
                ShrekServiceFactory.DYNAMIC_CALC.syncDynamicCalc(model, conn, cubeNumber, dimension, allUpdateMember);
            }
        }
    }

    /**
     * Always returns a Member; when no tree row matches the id and model, it is a fresh Member
     * with no fields set.
     */
    private Member getChangeTypeParentMembers(Long memberId, Long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("id", "=", memberId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_changetypemembertree", "id,number,isleaf,parent", qf.toArray());
        Member member = new Member();
        if (dynamicObject != null) {
            member.setId(dynamicObject.getLong("id"));
            member.setNumber(dynamicObject.getString("number"));
            member.setAggType(AggOprtEnum.ADD.getSign());
            member.setParentId(dynamicObject.getLong("parent"));
        }
        return member;
    }

    /**
     * Returns an empty list for a null or zero model id. Otherwise it returns one Dataset per
     * eb_dataset row of the model, and each of them becomes a cube target.
     */
    private List<Dataset> getAllDatasets(Long modelId) {
        if (modelId == null || modelId == 0) {
            return Collections.emptyList();
        }
        List<Dataset> datasets = new ArrayList<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BgmdChangeTypeSqlInsertMemUpServiceImpl", "eb_dataset", "id,number", qf.toArray(), null)){
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    datasets.add(new Dataset(row.getLong("id"), row.getString("number")));
                }
            }
        }
        return datasets;
    }

    /**
     * Runs one query for the requested numbers, plus one child query per matching row. Numbers
     * with no row in the model are simply absent, so the result can be shorter than the input.
     */
    private List<Member> getChangeTypeMembers(List<String> changeTypeMemberNumbers, Long modelId) {
        if (changeTypeMemberNumbers == null || changeTypeMemberNumbers.isEmpty()) {
            return Collections.emptyList();
        }
        List<Member> members = new ArrayList<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("number", "in", changeTypeMemberNumbers));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BgmdChangeTypeSqlInsertMemUpServiceImpl", "epm_changetypemembertree", "id,number,isleaf,parent", qf.toArray(), null)){
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Member member = new Member();
                    List<Member> childrenMembers = getChangeTypeChildrenMembers(row.getLong("id"), modelId);
                    member.setId(row.getLong("id"));
                    member.setNumber(row.getString("number"));
                    // Every member is given additive aggregation; its children are attached only
                    // one level deep.
                    member.setAggType(AggOprtEnum.ADD.getSign());
                    member.setChildren(childrenMembers);
                    member.setParentId(row.getLong("parent"));
                    members.add(member);
                }
            }
        }
        return members;
    }

    /**
     * Children carry no children of their own, so only direct descendants are loaded.
     */
    private List<Member> getChangeTypeChildrenMembers(Long parentId, Long modelId) {
        if (parentId == null) {
            return Collections.emptyList();
        }
        List<Member> members = new ArrayList<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("parent", "=", parentId));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("BgmdChangeTypeSqlInsertMemUpServiceImpl", "epm_changetypemembertree", "id,number,isleaf,parent", qf.toArray(), null)){
            if (dataSet != null) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Member member = new Member();
                    member.setId(row.getLong("id"));
                    member.setNumber(row.getString("number"));
                    member.setAggType(AggOprtEnum.ADD.getSign());
                    member.setParentId(row.getLong("parent"));
                    members.add(member);
                }
            }
        }
        return members;
    }

    private Map<String, String> getAllBgmdModel() {
        Map<String, String> map = new HashMap<>(16);
        // Report type '7' is taken as identifying the models this upgrade handles. The id and show
        // number are joined with "!!" into one key.
        try (DataSet ds = DB.queryDataSet("BgmdChangeTypeSqlInsertMemUpServiceImpl", EPM, "select fid,fshownumber,fcreatorid from t_eb_model where freporttype = '7'", null)) {
            // 将查询结果存入Map
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                map.put(row.getString("fid") + "!!" + row.getString("fshownumber"), row.getString("fcreatorid"));
            }
        }
        return map;
    }

    /**
     * Returns null when the model has no dimension with that number; if several rows match, the
     * last one read wins. The name is left empty.
     */
    private Dimension getDimensionByNumber(Long modelId, String changeType) {
        Dimension dimension = null;
        try (DataSet ds = DB.queryDataSet("BgmdChangeTypeSqlInsertMemUpServiceImpl", EPM, "select fid,fnumber from t_eb_dimension where fmodelid = ? and fnumber = ?", new Object[]{ modelId, changeType })) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                dimension = new Dimension(row.getLong("fid"), "",row.getString("fnumber"));
            }
        }
        return dimension;
    }

    /**
     * Returns "fid!!flongnumber", or null when no member with that number exists. Callers use null
     * as the "absent" signal.
     */
    private String getChangeTypeMember(Long modelId, String number) {
        String idAndLongnumber = null;
        try (DataSet ds = DB.queryDataSet("BgmdChangeTypeSqlInsertMemUpServiceImpl", EPM, "select fid,flongnumber from t_eb_structofchangetype where fmodelid = ? and fnumber = ?", new Object[]{ modelId, number })) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                idAndLongnumber = row.getString("fid") + "!!" + row.getString("flongnumber");
            }
        }
        return idAndLongnumber;
    }

    /**
     * 批量插入数据库表成员表数据
     */
    private void insertRows(final String fieldStr, final String ebTableName, final List<Object[]> paramsList) {

        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    /**
     * Identical SQL building to insertRows, used for the name table; getLaFiled()'s four columns
     * yield "values(?,?,?,?)".
     */
    private void insertLaRows(final String fieldStr, final String ebTableName, final List<Object[]> paramsList) {

        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("insert into ").append(ebTableName).append("(").append(fieldStr).append(") values(");
        int length = fieldStr.split(",").length;
        for (int i = 0; i < length; i++) {
            sql.append("?,");
        }
        sql.deleteCharAt(sql.length() - 1).append(")");
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    /**
     * Each parameter array must be {flongnumber, fparentid, fnumber, fmodelid} in that order. The
     * level is fixed at '4' for every updated row, and rows are matched by number within a model.
     */
    public void updateRows(String ebTableName, final List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update  ").append(ebTableName).append("  set flongnumber = ?,fparentid = ?,flevel = '4' where fnumber = ? and fmodelid = ?");
        DB.executeBatch(DBRoute.of("epm"), sql.toString(), paramsList);
    }

    /**
     * The column order here defines the meaning of each position in the member rows built in
     * beforeExecuteSqlWithResult.
     */
    private String getFiled() {
        return "fid,fnumber,flongnumber,fmodelid,fparentid,fdimensionid,fseq,fstatus,fmodifierid,fmodifytime,fcreatorid,fcreatetime,flevel,fisleaf,fchangeway,fdatatype,faggoprt,fmembersource,fenable";
    }

    /**
     * Column order for the name rows: the row key, the owning member id, the locale and the
     * display name.
     */
    private String getLaFiled() {
        return "fpkid,fid,flocaleid,fname";
    }
}
