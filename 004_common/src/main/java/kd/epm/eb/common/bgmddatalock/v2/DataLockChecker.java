/*
 * Decides whether a cell is locked by indexing the lock cases of one model and business model.
 * initByBizModel hands the model cache to Builder.init, which loads the case headers and expands
 * each header's version, data type and audit trail members into every combination. It then loads
 * each case's entity and period detail rows and files the resulting DetailCase under each
 * combination in caseMap, merging cases that share one. A check runs in two steps: getCase finds
 * the DetailCase for the version, data type and audit trail, and checkLock resolves the entity and
 * period numbers in the member trees and asks that case. Only Builder fills the instance; the
 * check methods never change it.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.QFBuilder;

import static kd.epm.eb.common.enums.SysDimensionEnum.AuditTrail;
import static kd.epm.eb.common.enums.SysDimensionEnum.BudgetPeriod;
import static kd.epm.eb.common.enums.SysDimensionEnum.DataType;
import static kd.epm.eb.common.enums.SysDimensionEnum.Entity;
import static kd.epm.eb.common.enums.SysDimensionEnum.Version;

public class DataLockChecker implements IDataLockChecker {
    private static final Log log = LogFactory.getLog(DataLockChecker.class);

    /**
     * Keyed by one version, data type and audit trail combination. Each key holds a single
     * DetailCase, which is a merged one when several cases list the same combination.
     */
    private Map<LeafMemberList, DetailCase> caseMap = new HashMap<>(16);

    /**
     * Resolve entity and period numbers to Member nodes both when detail rows are read and when a
     * cell is checked, so a number missing from a tree never produces a lock.
     */
    private MemberTree entityTree;
    private MemberTree periodTree;

    private Long modelId;
    private Long bizModelId;

    /**
     * Gets or creates the model cache for modelId. The checker's own modelId is then read from
     * that cache's model object rather than copied from the argument.
     */
    public static DataLockChecker initByBizModel(Long modelId, Long bizModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return new Builder().init(modelCache, bizModelId);
    }

    @Override
    public boolean isDataLock(Map<String, String> dimMemberMap) {
        // A missing version, data type or audit trail key gives a null number, so getCase returns
        // null and the cell counts as unlocked.
        DetailCase detailCase = getCase(dimMemberMap.get(Version.getNumber()), dimMemberMap.get(DataType.getNumber()), dimMemberMap.get(AuditTrail.getNumber()));
        if (detailCase == null) {
            return false;
        }
        log.info("数据锁定caseId:" + detailCase.getCaseId());
        return checkLock(detailCase, dimMemberMap.get(Entity.getNumber()), dimMemberMap.get(BudgetPeriod.getNumber()));
    }

    @Override
    public boolean isDataLock(String[] members) {
        // Positions are 0 period, 1 version, 2 data type, 3 audit trail and 4 entity. Fewer than
        // four elements throw ArrayIndexOutOfBoundsException at once; exactly four throw only when
        // a case is found.
        DetailCase detailCase = getCase(members[1], members[2], members[3]);
        if (detailCase == null) {
            return false;
        }
        return checkLock(detailCase, members[4], members[0]);
    }

    @Override
    public boolean checkUnLockByHeadDimension(String[] members) {
        // True when no case covers the version, data type and audit trail at indexes 1 to 3, so
        // nothing under that header can be locked; the entity and period elements are not read.
        return getCase(members[1], members[2], members[3]) == null;
    }

    @Override
    public boolean isEmpty() {
        // Empty both when no case headers exist and when every case was skipped, either for
        // lacking detail rows or for having no resolvable header members.
        return caseMap.isEmpty();
    }

    @Override
    public DetailCase getCase(String versionNumber, String datatypeNumber, String auditTrailNumber) {
        // Any null part means no combination can match, so null is returned instead of building a
        // key.
        if (versionNumber == null || datatypeNumber == null || auditTrailNumber == null) {
            return null;
        }
        return caseMap.get(new LeafMemberList(versionNumber, datatypeNumber, auditTrailNumber));
    }

    @Override
    public boolean checkLock(DetailCase detailCase, String entityNumber, String periodNumber) {
        Member entityMember = entityTree.getByNumber(entityNumber);
        Member periodMember = periodTree.getByNumber(periodNumber);
        // Numbers not found in either tree are treated as unlocked rather than as errors.
        if (entityMember == null || periodMember == null) {
            return false;
        }
        return detailCase.checkLock(entityMember, periodMember);
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    static class Builder {
        public DataLockChecker init(IModelCacheHelper modelCache, Long bizModelId) {
            DataLockChecker dataLockChecker = new DataLockChecker();
            dataLockChecker.modelId = modelCache.getModelobj().getId();
            dataLockChecker.bizModelId = bizModelId;
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model", "=", modelCache.getModelobj().getId());
            qfBuilder.add("bizmodel", "=", bizModelId);
            // Case headers come from the business data cache, filtered to this model and business
            // model. A null or empty result returns a checker with an empty caseMap.
            Map<Object, DynamicObject> dojMap = BusinessDataServiceHelper.loadFromCache("bgmd_datalockcase", qfBuilder.toArray());
            if (dojMap == null || dojMap.isEmpty()) {
                //仍然初始化
                dataLockChecker.entityTree = new MemberTree(Entity.getNumber());
                // The trees are created even here, so a direct checkLock call still finds non-null
                // trees.
                dataLockChecker.periodTree = new MemberTree(BudgetPeriod.getNumber());
                return dataLockChecker;
            }
            Dimension entityDim = modelCache.getDimension(Entity.getNumber());
            //业务模型下挂载的entity维度视图。如不存在，则使用基础视图
            Long viewId = modelCache.getViewByBusModelAndDimNumber(bizModelId, Entity.getNumber());
            if (viewId != null) {
                dataLockChecker.entityTree = new MemberTree(Entity.getNumber()).init(entityDim.getView(viewId));
            } else {
                //基础视图
                dataLockChecker.entityTree = new MemberTree(Entity.getNumber()).init(entityDim, entityDim.getBaseViewId());
            }
            dataLockChecker.periodTree = new MemberTree(BudgetPeriod.getNumber()).init(modelCache.getDimension(BudgetPeriod.getNumber()));
            Map<Long, List<LeafMemberList>> headMap = Maps.newHashMapWithExpectedSize(dojMap.size());
            // Each case may name its own entity view, so the entity tree is initialised again for
            // each case with that view. This must finish before buildDetailCase, which looks
            // entity numbers up in the tree.
            for (DynamicObject doj : dojMap.values()) {
                long caseId = doj.getLong("id");
                long entityViewId = doj.getLong("entityview.id");
                dataLockChecker.entityTree.init(modelCache, entityViewId);
                // headMap keeps, per case id, every version, data type and audit trail combination
                // the case covers.
                headMap.put(caseId, buildLeadMemberList(modelCache, doj));
            }
            //查询详情
            Set<Object> caseIdSet = dojMap.keySet();
            Map<String, DetailCase> detailCaseMap;
            // Rows are ordered by case and later split into one group per case. Try-with-resources
            // closes the DataSet even when building fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("DataLockChecker", "bgmd_datalockcasedetail", "entity,period,case",
                    new QFilter("case", "in", caseIdSet).toArray(), "case")) {
                detailCaseMap = buildDetailCase(dataSet, dataLockChecker);
            }
            for (final Map.Entry<Long, List<LeafMemberList>> entry : headMap.entrySet()) {
                Long caseId = entry.getKey();
                String caseIdStr = caseId.toString();
                // Detail cases are keyed by the case id as a string, so the Long key is converted.
                // A case with no detail rows has no entry and is skipped, leaving its combinations
                // unlocked.
                DetailCase currDetailCase = detailCaseMap.get(caseIdStr);
                if (currDetailCase == null) {
                    continue;
                }
                List<LeafMemberList> leafMembers = entry.getValue();
                for (LeafMemberList leafMember : leafMembers) {
                    DetailCase detailCase = dataLockChecker.caseMap.get(leafMember);
                    if (detailCase == null) {
                        dataLockChecker.caseMap.put(leafMember, currDetailCase);
                        continue;
                    }
                    //合并
                    DetailCase newDetailCase = detailCaseMap.computeIfAbsent(detailCase.getCaseId() + "," + currDetailCase.getCaseId(), (v) -> detailCase.and(currDetailCase));
                    dataLockChecker.caseMap.put(leafMember, newDetailCase);
                }
            }
            return dataLockChecker;
        }

        /**
         * Builds the cross product of the case's version, data type and audit trail members. For
         * example, 2 versions, 1 data type and 3 audit trails give 6 entries. If any of the three
         * resolves to no members, the list is empty and the case is filed under no key.
         */
        private List<LeafMemberList> buildLeadMemberList(final IModelCacheHelper modelCache, final DynamicObject doj) {
            DynamicObjectCollection version = doj.getDynamicObjectCollection("version");
            DynamicObjectCollection datatype = doj.getDynamicObjectCollection("datatype");
            DynamicObjectCollection auditTrail = doj.getDynamicObjectCollection("audittrail");
            List<kd.epm.eb.common.cache.impl.Member> versionMembers = getIds(modelCache, Version.getNumber(), version);
            List<kd.epm.eb.common.cache.impl.Member> datatypeMembers = getIds(modelCache, DataType.getNumber(), datatype);
            List<kd.epm.eb.common.cache.impl.Member> auditTrailMembers = getIds(modelCache, AuditTrail.getNumber(), auditTrail);
            List<LeafMemberList> leafMemberLists = Lists.newArrayListWithExpectedSize(versionMembers.size() * datatypeMembers.size() * auditTrailMembers.size());
            for (kd.epm.eb.common.cache.impl.Member versionMember : versionMembers) {
                for (kd.epm.eb.common.cache.impl.Member datatypeMember : datatypeMembers) {
                    for (kd.epm.eb.common.cache.impl.Member auditTrailMember : auditTrailMembers) {
                        leafMemberLists.add(new LeafMemberList(versionMember, datatypeMember, auditTrailMember));
                    }
                }
            }
            return leafMemberLists;
        }

        /**
         * Reads the member id from each multi-select row's fbasedataid_id field and resolves it in
         * the model cache for the given dimension. Ids with no cached member are dropped, so the
         * result can be shorter than the collection.
         */
        private List<kd.epm.eb.common.cache.impl.Member> getIds(final IModelCacheHelper modelCache, final String dimNumber, final DynamicObjectCollection collection) {
            List<kd.epm.eb.common.cache.impl.Member> members = Lists.newArrayListWithExpectedSize(collection.size());
            for (DynamicObject dynamicObject : collection) {
                long id = dynamicObject.getLong("fbasedataid_id");
                kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, id);
                if (member != null) {
                    members.add(member);
                }
            }
            return members;
        }

        /**
         * Turns the detail rows into one DetailCase per case id, each mapping an entity Member to
         * the set of period Members locked for it.
         */
        private Map<String, DetailCase> buildDetailCase(final DataSet dataSet, final DataLockChecker dataLockChecker) {
            DataSet[] dataSets = dataSet.splitByGroup("case");
            Map<String, DetailCase> detailCaseMap = Maps.newHashMapWithExpectedSize(dataSets.length);
            for (DataSet set : dataSets) {
                DetailCase detailCase = null;
                Map<Member, Set<Member>> lockCaseMap = null;
                while (set.hasNext()) {
                    Row next = set.next();
                    // The DetailCase is created on the first row of each group, taking the case id
                    // from that row, so a group with no rows adds nothing to the result.
                    if (detailCase == null || lockCaseMap == null) {
                        Long caseId = next.getLong("case");
                        lockCaseMap = new HashMap<>(16);
                        detailCase = new DetailCase(String.valueOf(caseId), lockCaseMap);
                    }
                    final String entityNumber = next.getString("entity");
                    final String periodNumber = next.getString("period");
                    Member entityMember = dataLockChecker.entityTree.getByNumber(entityNumber);
                    Member periodMember = dataLockChecker.periodTree.getByNumber(periodNumber);
                    // Rows whose entity or period is not in the trees are skipped. The case is
                    // still kept when every row is skipped, and then has an empty entity map.
                    if (entityMember == null || periodMember == null) {
                        continue;
                    }
                    // Repeated rows for one entity add their periods to the same set, and a
                    // repeated entity and period pair is stored once.
                    Set<Member> periodMembers = lockCaseMap.computeIfAbsent(entityMember, (v) -> new HashSet<>(16));
                    periodMembers.add(periodMember);
                }
                if (detailCase != null) {
                    detailCaseMap.put(detailCase.getCaseId(), detailCase);
                }
            }
            return detailCaseMap;
        }
    }
}
