/*
 * Stores data-lock cases for a model and business model, checks a candidate case for overlap with
 * the stored ones, and rewrites each case's entity and period detail rows. A stored case counts as
 * overlapping only when all four of its dimension lists (period, version, data type, audit trail)
 * share at least one member with the candidate. saveCase writes the header, its dimension rows and
 * member-quote records in one transaction. Both detail savers delete every existing detail row of
 * the case before batch-inserting, then call clearCache for the model and business model after the
 * transaction closes.
 */
package kd.epm.eb.formplugin.datalock.bgmddatalockcase;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.pojo.EdgePojo;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityContext;

public class DataLockCaseService {

    /**
     * Eagerly created singleton; the class holds no per-call state, so one shared instance serves
     * all callers.
     */
    private static final DataLockCaseService instance = new DataLockCaseService();

    public static DataLockCaseService getInstance() {
        return instance;
    }

    /**
     * Returns the names of stored cases in the same model and business model that overlap the
     * given case in every dimension. The case's own id is excluded so an edit does not match
     * itself. Example: the candidate has periods {P1} and versions {V1}, and stored case B has
     * periods {P1,P2} and versions {V2}. The periods overlap but the versions do not, so B is not
     * returned.
     */
    public List<String> checkIntersection(Long modelId, Long bizModelId, DataLockCase dataLockCase) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelId);
        qfBuilder.add("bizmodel", "=", bizModelId);
        if (dataLockCase.getId()!=null){
            qfBuilder.add("id", "!=", dataLockCase.getId());
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Loads only the name and the four multi-value dimension fields that the overlap test
        // reads.
        DynamicObject[] otherCaseDoj = BusinessDataServiceHelper.load("bgmd_datalockcase", "name,period,version,datatype,audittrail", qfBuilder.toArray());
        List<String> res = new ArrayList<>(16);
        for (DynamicObject doj : otherCaseDoj) {
            // The && short-circuits, so later dimensions are not checked once one has no shared
            // member.
            if (checkIntersection(modelCache, dataLockCase.getPeriods(), "period", doj)
                    && checkIntersection(modelCache, dataLockCase.getVersions(), "version", doj)
                    && checkIntersection(modelCache, dataLockCase.getDatatypes(), "datatype", doj)
                    && checkIntersection(modelCache, dataLockCase.getAudittrails(), "audittrail", doj)) {
                res.add(doj.getString("name"));
            }
        }
        return res;
    }

    /**
     * Returns true at the first stored member id that is also in ids, and false when either list
     * is empty. When propertyName equals the budget-period dimension number, non-leaf members on
     * both sides are replaced by their leaves, so a parent and its own child count as overlapping.
     * Example: ids holds quarter Q1 with leaves M1, M2 and M3, and the stored row holds leaf M2.
     * The set becomes {M1,M2,M3}, M2 is found, and the result is true.
     */
    private boolean checkIntersection(IModelCacheHelper modelCache, List<Long> ids, String propertyName, DynamicObject doj) {
        boolean isBudget = SysDimensionEnum.BudgetPeriod.getNumber().equals(propertyName);
        Set<Long> idSet;
        if (isBudget) {
            idSet = new HashSet<>(16);
            for (Long id : ids) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), id);
                if (member.isLeaf()) {
                    idSet.add(member.getId());
                } else {
                    List<Member> leafs = modelCache.getLeaf(member);
                    for (Member leaf : leafs) {
                        idSet.add(leaf.getId());
                    }
                }
            }
        } else {
            idSet = new HashSet<>(ids);
        }
        DynamicObjectCollection dojs = doj.getDynamicObjectCollection(propertyName);
        for (DynamicObject propertyDoj : dojs) {
            // Each stored row keeps the member id in fbasedataid_id, the same key putInDojs
            // writes.
            long id = propertyDoj.getLong("fbasedataid_id");
            if (isBudget) {
                Member member = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), id);
                if (member.isLeaf()) {
                    if (idSet.contains(member.getId())) {
                        return true;
                    }
                } else {
                    List<Member> leafs = modelCache.getLeaf(member);
                    for (Member leaf : leafs) {
                        if (idSet.contains(leaf.getId())) {
                            return true;
                        }
                    }
                }
            } else {
                if (idSet.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates or loads the case object, rebuilds its four dimension collections, and collects one
     * member quote per selected member. Inside a transaction, the old quotes of an existing case
     * are deleted, then the new quotes and the object are saved. The saved id is written back onto
     * the passed case, which is then returned.
     */
    public DataLockCase saveCase(DataLockCase dataLockCase) {
        DynamicObject dynamicObject;
        if (dataLockCase.getId() == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
            // The id must be set before putInDojs runs, because every quote reads it from this
            // object.
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(dataLockCase.getId(), "bgmd_datalockcase");
        }
        List<MemberQuoteDao> quotes = Lists.newLinkedList();
        dynamicObject.set("name", dataLockCase.getName());
        dynamicObject.set("model", dataLockCase.getModelId());
        dynamicObject.set("bizmodel", dataLockCase.getBizModelId());
        dynamicObject.set("entityview", dataLockCase.getEntityViewId());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataLockCase.getModelId());
        putInDojs(dataLockCase.getPeriods(), modelCache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber()), "period", dynamicObject, dataLockCase.getModelId(), quotes);
        putInDojs(dataLockCase.getVersions(), modelCache.getDimension(SysDimensionEnum.Version.getNumber()), "version", dynamicObject, dataLockCase.getModelId(), quotes);
        putInDojs(dataLockCase.getDatatypes(), modelCache.getDimension(SysDimensionEnum.DataType.getNumber()), "datatype", dynamicObject, dataLockCase.getModelId(), quotes);
        putInDojs(dataLockCase.getAudittrails(), modelCache.getDimension(SysDimensionEnum.AuditTrail.getNumber()), "audittrail", dynamicObject, dataLockCase.getModelId(), quotes);
        try (TXHandle tx = TX.required("saveCase")) {
            try {
                if (dataLockCase.getId() != null) {
                    // Removing the old quotes before saving the new ones keeps an edited case from
                    // holding both sets.
                    DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                            "delete", new Object[]{
                                    MemberQuoteResourceEnum.DataLock.getType(),
                                    Lists.newArrayList(dataLockCase.getId())
                            });
                }
                DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService",
                        "save", new Object[]{
                                quotes
                        });
                Object[] save = SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                dataLockCase.setId(((DynamicObject) save[0]).getLong("id"));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        return dataLockCase;
    }

    /**
     * Clears the collection first, so the stored rows match ids exactly. Each id adds one row and
     * one quote tagged with the dimension id and the case id. Duplicate ids produce duplicate rows
     * and quotes.
     */
    private void putInDojs(List<Long> ids, Dimension dimension, String propertyName, DynamicObject dynamicObject, Long modelId, List<MemberQuoteDao> quotes) {
        DynamicObjectCollection periodDojs = dynamicObject.getDynamicObjectCollection(propertyName);
        periodDojs.clear();
        for (Long period : ids) {
            DynamicObject doj = periodDojs.addNew();
            doj.set("fbasedataid_id", period);
            quotes.add(new MemberQuoteDao(modelId,
                    0L, dimension.getId(), period,
                    MemberQuoteResourceEnum.DataLock,
                    dynamicObject.getLong("id")));
        }
    }

    /**
     * Each node kept by dfs yields one row per lock period. For example, a node with periods
     * {P1,P2} gives two rows (id, entity, P1, case) and (id, entity, P2, case). Ids come from a
     * single genGlobalLongIds batch, and each array's first slot is filled in afterwards.
     */
    public void saveCaseDetail(Long modelId, Long bizModelId, Long caseId, DataLockRowNode rootNode) {
        List<DataLockRowNode> needSaveNode = new ArrayList<>();
        dfs(rootNode, null, needSaveNode);
        List<Object[]> savez = new ArrayList<>();
        for (DataLockRowNode dataLockRowNode : needSaveNode) {
            String entityNumber = dataLockRowNode.getEntityNumber();
            for (String lockPeriod : dataLockRowNode.getLockPeriods()) {
                savez.add(new Object[]{null, entityNumber, lockPeriod, caseId});
            }
        }
        // Skips id generation when there are no rows.
        if (savez.size() > 0) {
            long[] ids = DB.genGlobalLongIds(savez.size());
            for (int i = 0; i < savez.size(); i++) {
                Object[] obj = savez.get(i);
                obj[0] = ids[i];
            }
        }
        try (TXHandle tx = TX.required("saveCaseDetail")) {
            try {
                // The old rows are deleted through the ORM filter on case, and new rows are then
                // inserted with raw SQL. The parameter order must match the column list fid,
                // fentity, fperiod, fcaseid.
                DeleteServiceHelper.delete("bgmd_datalockcasedetail", new QFilter("case", "=", caseId).toArray());
                if(savez.size()>0){
                    String sql1 = "insert into t_bgmd_datalockcasedetail(fid,fentity,fperiod,fcaseid) values (?,?,?,?)";
                    DB.executeBatch(DBRoute.of("epm"),sql1,savez);
                }
            } catch (Exception e) {
                tx.setRollback(true);
                throw new KDBizException(e.getMessage());
            }
        }
        // Runs only after the transaction block exits without an exception.
        DataLockService.getInstance().clearCache(modelId, bizModelId);
    }


    /**
     * Same delete-then-insert as saveCaseDetail, but the rows come straight from the context's
     * added edges. Each edge's from-string becomes the entity and its to-string the period, with
     * no tree pruning.
     */
    public void saveCaseDetail2(DataLockEntityContext dataLockEntityContext){

        int sizeInt = dataLockEntityContext.getAddEdgePojoList().size();

        List<Object[]> paramArrayList = new ArrayList<>(sizeInt);
        long[] idLongArray = DB.genGlobalLongIds(sizeInt);

        for (int i = 0; i < sizeInt; i++) {

            EdgePojo edgePojo = dataLockEntityContext.getAddEdgePojoList().get(i);

            paramArrayList.add(new Object[]{idLongArray[i],
                    edgePojo.getFromString(),edgePojo.getToString(),
                    dataLockEntityContext.getDataLockCaseIdLong()
            });
        }

        String sqlString = "insert into t_bgmd_datalockcasedetail(fid,fentity,fperiod,fcaseid) values (?,?,?,?)";

        try (TXHandle tx = TX.required("saveCaseDetail")) {
            try {

                DeleteServiceHelper.delete("bgmd_datalockcasedetail", new QFilter("case", "=", dataLockEntityContext.getDataLockCaseIdLong()).toArray());

                if(paramArrayList.size()>0){

                    DB.executeBatch(DBRoute.of("epm"),sqlString,paramArrayList);
                }
            } catch (Exception e) {
                tx.setRollback(true);
                throw new KDBizException(e.getMessage());
            }
        }
        DataLockService.getInstance().clearCache(dataLockEntityContext.getModelIdLong()
                , dataLockEntityContext.getBusinessModelIdLong());

    }


    /**
     * Pre-order walk that keeps a node with a non-empty lock-period set when it is the root or its
     * set differs from its direct parent's. Example: with parent {P1}, child {P1} is skipped and
     * child {P1,P2} is kept. Children are visited even when their parent is skipped, and each
     * comparison uses the direct parent rather than the nearest kept ancestor.
     */
    private void dfs(DataLockRowNode rootNode, DataLockRowNode parentNode, List<DataLockRowNode> needSaveNode) {
        Set<String> periods = rootNode.getLockPeriods();
        if (!periods.isEmpty()) {
            if (parentNode == null) {
                needSaveNode.add(rootNode);
            } else {
                Set<String> parentPeriods = parentNode.getLockPeriods();
                if (!periods.equals(parentPeriods)) {
                    needSaveNode.add(rootNode);
                }
            }
        }
        for (DataLockRowNode child : rootNode.getChildren()) {
            dfs(child, rootNode, needSaveNode);
        }
    }
}
