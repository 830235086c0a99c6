/*
 * Shared state for one offset execution. It holds the run parameter, the business model (loaded
 * lazily), dimension scopes, field and org mappings, accounts and member caches.
 * getMembIdFromCache answers from a per-dimension number-to-id cache and otherwise queries the
 * member tree table for that dimension, storing a single hit in both the forward and reverse maps.
 * getAccountDCMap and getDimemsionViews build their maps on the first call and never rebuild them,
 * so allAccounts and the business model must be ready before those calls.
 */
package kd.epm.eb.business.combinoffset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.AccountMember;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.enums.StorageTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.QFBuilder;

public class OffsetExecuteContext {
    /**
     * Supplies the model id for member queries and the business model id for getBusModelObject.
     */
    private OffsetExecuteParam param;
    /**
     * Stays null until getBusModelObject first loads it.
     */
    private DynamicObject busModelObject = null;

    // 维度作用域
    private Map<String, Pair<String, String[]>> scopes = new HashMap<>(16);

    // dimNumber -> (number -> id)
    private Map<String, Map<String, Long>> numberIdMapped = new HashMap<>(16);
    // id -> number
    private Map<Long, String> id2NumberMap = new HashMap<>(16);


    //存放用户自定义维度
    private List<String> userDefineDims = new ArrayList<>(16);
    private Map<String, String> fieldMapped = new HashMap<>(16);

    // orgNumber -> orgLongNumber
    private Map<String, String> orgNum2LongNum = new HashMap<>();
    private Map<String, String> org2InterOrgMap = new HashMap<>(16);
    private Set<String> leafOrgNumbers = new HashSet<>(16);

    /**
     * Null until getDimemsionViews builds it from the business model.
     */
    private Map<String, Long> dimemsionViews = null;

    public OffsetExecuteContext(OffsetExecuteParam param) {
        this.param = param;
    }

    /**
     * Creates the dimension's map on first use and records both directions. id2NumberMap is shared
     * across all dimensions, so an id cached under a second dimension overwrites the earlier
     * number.
     */
    public void cacheMemb(String dimNumber, String num, Long id) {
        Map<String, Long> map = null;
        if (numberIdMapped.containsKey(dimNumber)) {
            map = numberIdMapped.get(dimNumber);
        } else {
            map = new HashMap<>(16);
            numberIdMapped.put(dimNumber, map);
        }

        id2NumberMap.put(id, num);
        map.put(num, id);
    }

    public Long getMembIdFromCache(String dimNum, String number) {
        // A null or empty number returns null at once, without a query.
        if (number == null || number.length() == 0) {
            return null;
        }
        Map<String, Long> cacheMaping = this.getNumberIdMapped().get(dimNum);
        if (cacheMaping == null) {
            // The per-dimension map is stored even when the query below finds nothing, but misses
            // are not cached, so a missing number is queried again on every call.
            cacheMaping = new HashMap<>();
            this.getNumberIdMapped().put(dimNum, cacheMaping);
        }
        if (cacheMaping.containsKey(number)) {
            return cacheMaping.get(number);
        }
        // 查询成员
        List<Pair<String, Long>> dbMap = queryMemberInfo(this.param.getModelID(), dimNum, new String[]{number});
        // Only an exact single-row hit is cached and returned; zero rows, or several rows with the
        // same number, give null.
        if (dbMap != null && dbMap.size() == 1) {
            cacheMaping.put(dbMap.get(0).p1, dbMap.get(0).p2);
            this.getId2NumberMap().put(dbMap.get(0).p2, dbMap.get(0).p1);
            return dbMap.get(0).p2;
        } else {
            return null;
        }
    }

    /**
     * Returns a (number, id) pair per matching row in the model, in query order and without
     * de-duplication. The table is picked by dimension number; every dimension outside the listed
     * system ones shares the user-defined table, filtered by dimension.number.
     */
    public List<Pair<String, Long>> queryMemberInfo(Long modelId, String dimNum, String[] membNumbers) {
        String selstr = "id, number";
        QFBuilder qfbuilder = new QFBuilder();
        qfbuilder.add("model.id", "=", modelId);
        qfbuilder.add("number", "in", membNumbers);

        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            // Account rows whose storage type is SHARE are excluded.
            qfbuilder.add("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
        }

        String entity = "";
        if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
            entity = "epm_accountmembertree";
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNum)) {
            entity = "epm_entitymembertree";
        } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNum)) {
            entity = "epm_bperiodmembertree";
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(dimNum)) {
            entity = "epm_changetypemembertree";
        } else if (SysDimensionEnum.Currency.getNumber().equals(dimNum)) {
            entity = "epm_currencymembertree";
        } else if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNum)) {
            entity = "epm_audittrialmembertree";
        } else if (SysDimensionEnum.InternalCompany.getNumber().equals(dimNum)) {
            entity = "epm_icmembertree";
        } else if (SysDimensionEnum.DataType.getNumber().equals(dimNum)) {
            entity = "epm_datatypemembertree";
        } else if (SysDimensionEnum.Version.getNumber().equals(dimNum)) {
            entity = "epm_versionmembertree";
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
            entity = "epm_metricmembertree";
        } else {
            entity = "epm_userdefinedmembertree";
            qfbuilder.add("dimension.number", "=", dimNum);
        }

        DynamicObjectCollection  doc = QueryServiceHelper.query(entity, selstr, qfbuilder.toArray());
        List<Pair<String, Long>> result = new ArrayList<Pair<String, Long>>(16);
        doc.forEach(e -> {
            result.add(Pair.onePair(e.getString("number"), e.getLong("id")));
        });
        return result;
    }


    /**
     * Returns null for any id never cached through cacheMemb or getMembIdFromCache.
     */
    public String id2Number(Long memberId) {
        return this.id2NumberMap.get(memberId);
    }

    public Map<String, Map<String, Long>> getNumberIdMapped() {
        return this.numberIdMapped;
    }

    public Map<Long, String> getId2NumberMap() {
        return this.id2NumberMap;
    }

    public OffsetExecuteParam getParam() {
        return this.param;
    }

    /**
     * Filled by callers through the returned live set; getAccountDCMap reads it only once.
     */
    private Set<AccountMember> allAccounts = new HashSet<AccountMember>(16);

    public Set<AccountMember> getAllAccounts() {
        return allAccounts;
    }

    private Map<Long, Integer> accountDCMap = null;

    public Map<Long, Integer> getAccountDCMap() {
        // Built once from allAccounts; accounts added afterwards are not reflected, because the
        // map is never rebuilt.
        if (this.accountDCMap == null) {
            accountDCMap = new HashMap<Long, Integer>(this.allAccounts.size());
            for (AccountMember account : this.allAccounts) {
                // Account id to its direction value, as given by AccountMember.getDirection.
                accountDCMap.put(account.getId(), account.getDirection());
            }
        }
        return accountDCMap;
    }

    public Map<String, String> getFieldMapped() {
        return this.fieldMapped;
    }

    public void setFieldMapped(Map<String, String> fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public List<String> getUserDefineDims() {
        return userDefineDims;
    }

    public void setUserDefineDims(List<String> userDefineDims) {
        this.userDefineDims = userDefineDims;
    }

    public Map<String, String> getOrgNum2LongNum() {
        return orgNum2LongNum;
    }

    public Map<String, String> getOrg2InterOrgMap() {
        return this.org2InterOrgMap;
    }

    public Set<String> getLeafOrgNumbers() {
        return this.leafOrgNumbers;
    }

    public void setLeafOrgNumbers(Set<String> leafOrgNumbers) {
        this.leafOrgNumbers = leafOrgNumbers;
    }

    public Map<String, Long> getDimemsionViews() {
        if (this.dimemsionViews == null) {
            this.dimemsionViews = new HashMap<String, Long>(16);
            
            // The business model is loaded here if needed; its viewentry rows list views per
            // dimension.
            DynamicObjectCollection dimViews = this.getBusModelObject().getDynamicObjectCollection("viewentry");
            if (dimViews != null) {
                for (DynamicObject dimView : dimViews) {
                    // Only rows whose view.source is "0" are kept; a later row for the same
                    // dimension overwrites an earlier one.
                    if ("0".equals(dimView.getString("view.source"))) {
                        this.dimemsionViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
                    }
                }
            }
        }
        return this.dimemsionViews;
    }


    /**
     * One rule per dimension: a second call for the same dimension replaces the first.
     */
    public void addScope(String dimNum, Pair<String, String[]> rule) {
        this.scopes.put(dimNum, rule);
    }

    public Map<String, Pair<String, String[]>> getScopes() {
        return scopes;
    }

    public void setScopes(Map<String, Pair<String, String[]>> scopes) {
        this.scopes = scopes;
    }

    public DynamicObject getBusModelObject() {
        if (this.busModelObject == null) {
            // Loaded by busmodel id through the cached loader on the first call, then reused for
            // the life of this context.
            this.busModelObject = BusinessDataServiceHelper.loadSingleFromCache(this.param.getBusmodelID(), "eb_businessmodel");
        }
        return this.busModelObject;
    }
}
