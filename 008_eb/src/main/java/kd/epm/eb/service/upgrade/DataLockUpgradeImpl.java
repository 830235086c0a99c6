/*
 * Reads bgmd_datalock rows sorted by model and the other key fields and groups them by a six-id
 * key into maps from entity to lock bits. Each group becomes one bgmd_datalockcase with a
 * generated id, member fields and a joined name. The lock bits of every entity are expanded to
 * leaf period numbers under the year, and each period becomes one detail row. Cases are saved
 * through SaveServiceHelper. Details are inserted by one batch SQL statement with ids generated
 * together. Member quotes are saved last.
 */
package kd.epm.eb.service.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockApplyEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;

/**
 * 数据锁定升级：把旧数据锁定表（bgmd_datalock，按年度/版本/数据类型/审计线索记录每个组织的锁定期间位）
 * 转为数据锁定方案（bgmd_datalockcase）及其明细（组织、期间），并登记方案引用的成员。
 * params[0] 为体系ID时只升级该体系；未指定时跳过已有方案的体系。
 */
public class DataLockUpgradeImpl extends AbstractUpgradeImpl {

    /**
     * Route used for the raw SQL read of existing cases and for the detail insert.
     */
    private static final DBRoute DB_EPM = DBRoute.of("epm");

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(UpgradeResult result, Object[] params) {
        // params[0] is cast directly, so when present it must be a Long.
        Long paramModelId = params != null && params.length > 0 ? (Long) params[0] : null;
        // With an explicit model the skip set is empty, so that model is converted even if it
        // already has cases.
        Set<Long> upgradedModels = paramModelId != null ? new HashSet<>() : queryModelsWithCase();

        // 体系、业务模型、年度、版本、数据类型、审计线索 -> 组织编码 -> 锁定期间位
        Map<List<Long>, Map<String, Integer>> locks = new LinkedHashMap<>(16);
        // Null filters read the rows of every model.
        QFilter[] filters = paramModelId != null ? new QFilter("model", "=", paramModelId).toArray() : null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("DataLockUpgradeImpl", "bgmd_datalock",
                "model,businessmodel,year,version,datatype,audittrail,entity,periodinteger", filters,
                "model,businessmodel,year,version,datatype,audittrail")) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Long modelId = row.getLong("model");
                // Rows of models that already have cases are skipped.
                if (upgradedModels.contains(modelId)) {
                    continue;
                }
                // Key order is model, business model, year, version, data type, audit trail;
                // indexes 0 to 5 are read back in that order below.
                List<Long> key = Arrays.asList(modelId, row.getLong("businessmodel"), row.getLong("year"),
                        row.getLong("version"), row.getLong("datatype"), row.getLong("audittrail"));
                Integer periodInteger = row.getInteger("periodinteger");
                // When the same entity appears twice in a group, the later row wins. Null bits
                // become 0, which yields no periods.
                locks.computeIfAbsent(key, k -> new LinkedHashMap<>(16)).put(row.getString("entity"), periodInteger == null ? 0 : periodInteger);
            }
        }

        List<DynamicObject> cases = new ArrayList<>(locks.size());
        List<Object[]> details = new ArrayList<>(16);
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (Map.Entry<List<Long>, Map<String, Integer>> entry : locks.entrySet()) {
            List<Long> key = entry.getKey();
            Long modelId = key.get(0);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            Member year = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), key.get(2));
            // A year id missing from the cache drops the whole group: no case, no details and no
            // quotes.
            if (year == null) {
                continue;
            }
            DynamicObject lockCase = BusinessDataServiceHelper.newDynamicObject("bgmd_datalockcase");
            // The id is generated up front so details and quotes can point to the case before it
            // is saved.
            long caseId = DB.genGlobalLongId();
            lockCase.set("id", caseId);
            lockCase.set("model", modelId);
            lockCase.set("bizmodel", key.get(1));
            // No business model means no entity view. Otherwise the view id mapped to the Entity
            // dimension number is used.
            Long entityViewId = Objects.isNull(key.get(1)) ? null
                    : BusinessModelServiceHelper.getViewIds(key.get(1), false).get(SysDimensionEnum.Entity.getNumber());
            lockCase.set("entityview", entityViewId);
            StringBuilder name = new StringBuilder();
            // The order of these calls fixes the name order: period, version, data type, audit
            // trail.
            addMember(lockCase, "period", modelCache, SysDimensionEnum.BudgetPeriod, key.get(2), caseId, quotes, name);
            addMember(lockCase, "version", modelCache, SysDimensionEnum.Version, key.get(3), caseId, quotes, name);
            addMember(lockCase, "datatype", modelCache, SysDimensionEnum.DataType, key.get(4), caseId, quotes, name);
            addMember(lockCase, "audittrail", modelCache, SysDimensionEnum.AuditTrail, key.get(5), caseId, quotes, name);
            lockCase.set("name", name.toString());
            cases.add(lockCase);

            // One detail per entity and period. Example: entities E1 and E2, each locking periods
            // P1 and P2, give four rows.
            for (Map.Entry<String, Integer> lock : entry.getValue().entrySet()) {
                for (String period : getLockPeriods(modelCache, year, lock.getValue())) {
                    details.add(new Object[]{0L, lock.getKey(), period, caseId});
                }
            }
        }
        if (!cases.isEmpty()) {
            SaveServiceHelper.save(cases.toArray(new DynamicObject[0]));
        }
        if (!details.isEmpty()) {
            // Ids for all detail rows come from one call and are written into slot 0 of each
            // array, matching fid in the insert's column order.
            long[] ids = DB.genGlobalLongIds(details.size());
            for (int i = 0; i < details.size(); i++) {
                details.get(i)[0] = ids[i];
            }
            DB.executeBatch(DB_EPM, "insert into t_bgmd_datalockcasedetail(fid,fentity,fperiod,fcaseid) values (?,?,?,?)", details);
        }
        // Quotes are saved after cases and details.
        if (!quotes.isEmpty()) {
            MemberQuote.get().save(quotes);
        }
        // result may be null when the method is called directly, and then the counts are not
        // reported.
        if (result != null) {
            result.setLog("datalock upgrade, cases = " + cases.size() + ", details = " + details.size());
        }
        return result;
    }

    /**
     * Collects the distinct model ids already present in t_bgmd_datalockcase.
     */
    private Set<Long> queryModelsWithCase() {
        Set<Long> modelIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("DataLockUpgradeImpl", DB_EPM, "select distinct fmodelid from t_bgmd_datalockcase")) {
            while (ds != null && ds.hasNext()) {
                modelIds.add(ds.next().getLong("fmodelid"));
            }
        }
        return modelIds;
    }

    /**
     * 方案的维度成员（多选基础资料）及其成员引用，成员名称拼入方案名称
     */
    private void addMember(DynamicObject lockCase, String field, IModelCacheHelper modelCache, SysDimensionEnum dimEnum,
                           Long memberId, long caseId, List<MemberQuoteDao> quotes, StringBuilder name) {
        // A null member id leaves the field empty and adds no quote and no name part.
        if (memberId == null) {
            return;
        }
        DynamicObjectCollection members = lockCase.getDynamicObjectCollection(field);
        // Adds one entry to the multi-select base-data collection of the given field.
        members.addNew().set("fbasedataid_id", memberId);
        Dimension dimension = modelCache.getDimension(dimEnum.getNumber());
        // A quote is added only when the dimension is found in the cache; the member is still set
        // and named.
        if (dimension != null) {
            quotes.add(new MemberQuoteDao(modelCache.getModelobj().getId(), 0L, dimension.getId(), memberId,
                    MemberQuoteResourceEnum.DataLock, caseId));
        }
        Member member = modelCache.getMember(dimEnum.getNumber(), memberId);
        // Example: names P, V, D and A are joined as P_V_D_A. A member missing from the cache
        // contributes its id instead of a name.
        if (name.length() > 0) {
            name.append('_');
        }
        name.append(member == null ? String.valueOf(memberId) : member.getName());
    }

    /**
     * 锁定期间位转为年度下的明细期间编码：每一位对应一个月、季、半年或全年，季、半年、全年取其下全部明细期间
     */
    private Set<String> getLockPeriods(IModelCacheHelper modelCache, Member year, int periodInteger) {
        Set<String> periods = new LinkedHashSet<>(16);
        // Zero bits return an empty set without loading period members.
        if (periodInteger == 0) {
            return periods;
        }
        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        // Members under the year within the ALL_EXCLUDE range; findPeriod searches them by suffix
        // below.
        List<Member> children = modelCache.getMember(dimNumber, year.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
        for (BgmdDataLockApplyEnum apply : BgmdDataLockApplyEnum.values()) {
            // Bit test example: with periodInteger 5 (binary 101), only constants whose getValue
            // is 0 or 2 pass.
            if (((periodInteger >> apply.getValue()) & 1) != 1) {
                continue;
            }
            // YEAR_TOTAL maps to the year itself. Every other constant maps to the first member
            // whose number ends with the constant's number.
            Member member = apply == BgmdDataLockApplyEnum.YEAR_TOTAL ? year : findPeriod(children, apply.getNumber());
            if (member == null) {
                continue;
            }
            // The LinkedHashSet keeps first-seen order and drops repeats when set bits cover the
            // same leaves, such as the year total together with another bit.
            if (member.isLeaf()) {
                periods.add(member.getNumber());
            } else {
                for (Member leaf : modelCache.getLeaf(member)) {
                    periods.add(leaf.getNumber());
                }
            }
        }
        return periods;
    }

    /**
     * The first match wins, compared upper-cased in the ROOT locale, e.g. suffix "ab" matches
     * "XAB" and "xab". A null list or no match gives null, and that bit is skipped.
     */
    private Member findPeriod(List<Member> children, String suffix) {
        if (children == null) {
            return null;
        }
        String _suffix = suffix.toUpperCase(Locale.ROOT);
        for (Member child : children) {
            if (child != null && child.getNumber() != null && child.getNumber().toUpperCase(Locale.ROOT).endsWith(_suffix)) {
                return child;
            }
        }
        return null;
    }
}
