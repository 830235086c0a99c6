/*
 * Turns offset entries into budget data cells and writes those cells to the multidimensional
 * database, and checks offset rules before they run. Entries arrive either as saved eb_offsetentry
 * objects, read by member numbers, or as in-memory OffsetEntry objects, read by member ids and
 * resolved through the model cache. Both paths sum the detail amounts per account, and each
 * account can yield up to one cell for the amount metric and one for the quantity metric. The
 * resulting BgData lists are the input of mergeBgdatas, validatePermission, saveBgdataToOlap and
 * getInfo. Every method is static, and the class keeps no state between calls.
 */
package kd.epm.eb.business.combinoffset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.VarhandleEnum;
import kd.epm.eb.common.model.BgData;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 合并抵销工具类：分录与报表数据的转换、合并、权限检查及写入多维数据库，抵销规则校验。
 * <p>
 * An offset entry is written to the offset org of its consolidation org, with the internal
 * company ICNone, one cell per account and metric holding the sum of the entry's amounts.
 */
public class OffsetHelper {

    /**
     * Internal company member that both conversion methods put on every cell, replacing any value
     * for that dimension.
     */
    private static final String IC_NONE = "ICNone";

    /**
     * Keys "dim1" to "dim6" in an OffsetEntry field map give the dimension number of each custom
     * dimension slot.
     */
    private static final String DIM_FIELD_PREFIX = "dim";

    /**
     * 已保存的抵销分录（eb_offsetentry）转为报表数据
     */
    public static List<BgData> getBgDataFromOffsetEntryObjects(Collection<DynamicObject> offsetEntries, IModelCacheHelper modelCacheHelper) {
        List<BgData> result = new ArrayList<>(16);
        // Null or empty input gives an empty, modifiable list.
        if (offsetEntries == null || offsetEntries.isEmpty()) {
            return result;
        }
        for (DynamicObject entry : offsetEntries) {
            // The model id is read per entry, so entries of different models can share one call.
            Long modelId = entry.getLong("model.id");
            Map<String, String> members = new HashMap<>(16);
            // putMember skips blank numbers, so a missing member leaves its dimension out of the
            // map; newBgData later fills it with the none member if the dataset has that
            // dimension.
            putMember(members, SysDimensionEnum.Version.getNumber(), entry.getString("version.number"));
            putMember(members, SysDimensionEnum.DataType.getNumber(), entry.getString("datatype.number"));
            putMember(members, SysDimensionEnum.AuditTrail.getNumber(), entry.getString("audittrail.number"));
            putMember(members, SysDimensionEnum.Currency.getNumber(), entry.getString("currency.number"));
            putMember(members, SysDimensionEnum.ChangeType.getNumber(), entry.getString("changetype.number"));
            putMember(members, SysDimensionEnum.BudgetPeriod.getNumber(), entry.getString("period.number"));
            // The Entity member is the entry's offset org.
            putMember(members, SysDimensionEnum.Entity.getNumber(), entry.getString("offsetorg.number"));
            members.put(SysDimensionEnum.InternalCompany.getNumber(), IC_NONE);
            // Custom dimension slots 1 to 6; a slot is skipped when it is empty or has no
            // dimension.
            for (int i = 1; i <= 6; i++) {
                DynamicObject selfdim = entry.getDynamicObject("selfdim" + i);
                if (selfdim != null && selfdim.getDynamicObject("dimension") != null) {
                    putMember(members, selfdim.getDynamicObject("dimension").getString("number"), selfdim.getString("number"));
                }
            }
            String metric = entry.getString("metric.number");
            String metricqty = entry.getString("metricqty.number");

            // Amounts are summed per account number in first-seen order: slot 0 holds the amount
            // and slot 1 the quantity. For example, details A 100, A -30 and B 50 give A=70 and
            // B=50.
            Map<String, BigDecimal[]> accountValues = new LinkedHashMap<>(8);
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            // An entry with no detail collection produces no cells.
            if (details == null) {
                continue;
            }
            for (DynamicObject detail : details) {
                String account = detail.getString("account.number");
                // A detail without an account cannot address a cell and is dropped.
                if (StringUtils.isEmpty(account)) {
                    continue;
                }
                BigDecimal[] values = accountValues.computeIfAbsent(account, f -> new BigDecimal[2]);
                // A null amount adds nothing; if every amount of an account is null the slot stays
                // null, and addBgData then writes no amount cell.
                values[0] = add(values[0], detail.getBigDecimal("amount"));
                values[1] = add(values[1], detail.getBigDecimal("amountqty"));
            }
            for (Map.Entry<String, BigDecimal[]> accountValue : accountValues.entrySet()) {
                addBgData(result, modelCacheHelper, modelId, members, accountValue.getKey(), null,
                        metric, accountValue.getValue()[0], metricqty, accountValue.getValue()[1]);
            }
        }
        return result;
    }

    /**
     * 本次生成的抵销分录转为报表数据
     */
    public static List<BgData> getBgDataFromOffsetEntries(List<OffsetEntry> offsetEntries, IModelCacheHelper modelCacheHelper) {
        List<BgData> result = new ArrayList<>(16);
        if (offsetEntries == null || offsetEntries.isEmpty()) {
            return result;
        }
        for (OffsetEntry entry : offsetEntries) {
            Map<String, String> members = new HashMap<>(16);
            putMember(members, SysDimensionEnum.Version.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.Version.getNumber(), entry.getVersionid()));
            putMember(members, SysDimensionEnum.DataType.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.DataType.getNumber(), entry.getDatatypeid()));
            putMember(members, SysDimensionEnum.AuditTrail.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.AuditTrail.getNumber(), entry.getAudittrailid()));
            putMember(members, SysDimensionEnum.Currency.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.Currency.getNumber(), entry.getCurrencyid()));
            putMember(members, SysDimensionEnum.ChangeType.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.ChangeType.getNumber(), entry.getChangetypeid()));
            putMember(members, SysDimensionEnum.BudgetPeriod.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.BudgetPeriod.getNumber(), entry.getPeriodid()));
            putMember(members, SysDimensionEnum.Entity.getNumber(), getNumber(modelCacheHelper, SysDimensionEnum.Entity.getNumber(), entry.getOffsetorgid()));
            members.put(SysDimensionEnum.InternalCompany.getNumber(), IC_NONE);
            for (int i = 1; i <= 6; i++) {
                // With no field map, every custom slot is skipped.
                String dimNumber = entry.getFieldMap() == null ? null : entry.getFieldMap().get(DIM_FIELD_PREFIX + i);
                if (dimNumber != null) {
                    putMember(members, dimNumber, getNumber(modelCacheHelper, dimNumber, entry.getSelfdimid(i)));
                }
            }
            String metric = getNumber(modelCacheHelper, SysDimensionEnum.Metric.getNumber(), entry.getMetricid());
            String metricqty = getNumber(modelCacheHelper, SysDimensionEnum.Metric.getNumber(), entry.getMetricqtyid());

            // Same summing as for saved entries, but keyed by account id.
            Map<Long, BigDecimal[]> accountValues = new LinkedHashMap<>(8);
            // Keeps the dataset of the first detail per account that names one; without one,
            // addBgData falls back to the account member's dataset.
            Map<Long, Long> accountDatasets = new HashMap<>(8);
            for (OffsetEntry.Detail detail : entry.getDetails()) {
                BigDecimal[] values = accountValues.computeIfAbsent(detail.getAccountid(), f -> new BigDecimal[2]);
                values[0] = add(values[0], detail.getAmount());
                values[1] = add(values[1], detail.getAmountqty());
                if (detail.getDatasetid() != null) {
                    accountDatasets.putIfAbsent(detail.getAccountid(), detail.getDatasetid());
                }
            }
            for (Map.Entry<Long, BigDecimal[]> accountValue : accountValues.entrySet()) {
                // An account id that is unknown to the cache resolves to null, and addBgData then
                // skips it.
                String account = getNumber(modelCacheHelper, SysDimensionEnum.Account.getNumber(), accountValue.getKey());
                addBgData(result, modelCacheHelper, entry.getModelid(), members, account, accountDatasets.get(accountValue.getKey()),
                        metric, accountValue.getValue()[0], metricqty, accountValue.getValue()[1]);
            }
        }
        return result;
    }

    /**
     * Adds up to two cells for one account: the amount under the amount metric and the quantity
     * under the quantity metric, with the same members and dataset.
     */
    private static void addBgData(List<BgData> result, IModelCacheHelper modelCacheHelper, Long modelId,
                                  Map<String, String> members, String account, Long datasetId,
                                  String metric, BigDecimal amount, String metricqty, BigDecimal amountqty) {
        if (StringUtils.isEmpty(account)) {
            return;
        }
        // The dataset comes from the account member when no detail gave one; it stays null if the
        // account is not in the cache.
        if (datasetId == null) {
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), account);
            datasetId = accountMember == null ? null : accountMember.getDatasetId();
        }
        // A cell is created only when its metric is set and its summed value is non-null.
        if (StringUtils.isNotEmpty(metric) && amount != null) {
            result.add(newBgData(modelCacheHelper, modelId, datasetId, members, account, metric, amount));
        }
        if (StringUtils.isNotEmpty(metricqty) && amountqty != null) {
            result.add(newBgData(modelCacheHelper, modelId, datasetId, members, account, metricqty, amountqty));
        }
    }

    /**
     * Dimensions of the dataset that the entry does not name take their none member, so the data
     * addresses a complete cell.
     */
    private static BgData newBgData(IModelCacheHelper modelCacheHelper, Long modelId, Long datasetId,
                                    Map<String, String> members, String account, String metric, BigDecimal value) {
        // Works on a copy, because the same members map is reused for every account of an entry.
        Map<String, String> memberMap = new HashMap<>(members);
        memberMap.put(SysDimensionEnum.Account.getNumber(), account);
        memberMap.put(SysDimensionEnum.Metric.getNumber(), metric);
        if (datasetId != null) {
            for (Dimension dimension : modelCacheHelper.getDimensionList(datasetId)) {
                // computeIfAbsent keeps members the entry already set and fills only the dataset's
                // remaining dimensions. With a null dataset nothing is filled.
                memberMap.computeIfAbsent(dimension.getNumber(), f -> dimension.getNoneNumber());
            }
        }
        BgData bgData = new BgData(modelId, memberMap);
        bgData.setDatasetId(datasetId);
        bgData.setValue(value);
        return bgData;
    }

    /**
     * A blank dimension or member number is ignored; a non-blank pair overwrites any earlier value
     * for that dimension.
     */
    private static void putMember(Map<String, String> members, String dimNumber, String memberNumber) {
        if (StringUtils.isNotEmpty(dimNumber) && StringUtils.isNotEmpty(memberNumber)) {
            members.put(dimNumber, memberNumber);
        }
    }

    /**
     * Returns null when the id counts as null for IDUtils or when the cache has no such member.
     */
    private static String getNumber(IModelCacheHelper modelCacheHelper, String dimNumber, Long memberId) {
        if (IDUtils.isNull(memberId)) {
            return null;
        }
        Member member = modelCacheHelper.getMember(dimNumber, memberId);
        return member == null ? null : member.getNumber();
    }

    /**
     * Null-tolerant sum: null+null=null, null+5=5, 3+5=8.
     */
    private static BigDecimal add(BigDecimal v1, BigDecimal v2) {
        if (v2 == null) {
            return v1;
        }
        return v1 == null ? v2 : v1.add(v2);
    }

    /**
     * 报表数据写入日志的文本
     */
    public static String getInfo(List<BgData> bgDatas) {
        // Null input gives an empty string; each data appends "datasetId:{members}=value;".
        if (bgDatas == null) {
            return "";
        }
        StringBuilder info = new StringBuilder();
        for (BgData bgData : bgDatas) {
            info.append(bgData.getDatasetId()).append(':').append(bgData.getMemberMap())
                    .append('=').append(bgData.getValue()).append(';');
        }
        return info.toString();
    }

    /**
     * 同一单元格的数据合并为一条。
     * <p>
     * Values of one cell are summed; a cell whose data all have null values stays null, which
     * clears it when saved.
     */
    public static List<BgData> mergeBgdatas(List<BgData> bgDataToSave, IModelCacheHelper modelCacheHelper) {
        // Data are keyed by dataset id plus the sorted set of "dimension_member" strings, so two
        // maps with the same pairs in a different order fall on one key, for example
        // "7|[Account_A, Entity_E1]".
        Map<String, BgData> merged = new LinkedHashMap<>(16);
        if (bgDataToSave == null) {
            return new ArrayList<>(0);
        }
        for (BgData bgData : bgDataToSave) {
            String key = bgData.getDatasetId() + "|" + new TreeSet<>(bgData.getMemberMap().entrySet()
                    .stream().map(e -> e.getKey() + "_" + e.getValue()).collect(java.util.stream.Collectors.toSet()));
            BgData exist = merged.get(key);
            if (exist == null) {
                // A clone of the first data for a key is stored, so the later sums change the
                // clone and not the caller's object.
                merged.put(key, bgData.clone());
            } else {
                exist.setValue(add(exist.getValue(), bgData.getValue()));
            }
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * 当前用户无权限的维度成员：维度编码 -> 成员编码
     */
    public static Map<String, Set<String>> validatePermission(List<BgData> bgDataToSave, DataPermTypeEnum dataPermTypeEnum,
                                                              IModelCacheHelper modelCacheHelper) {
        Map<String, Set<String>> noPerm = new LinkedHashMap<>(4);
        if (bgDataToSave == null || bgDataToSave.isEmpty()) {
            return noPerm;
        }
        // Permission sets are looked up per dimension and business model of this cache's model.
        Long modelId = modelCacheHelper.getModelobj().getId();
        Map<String, Set<Long>> permCache = new HashMap<>(16);
        for (BgData bgData : bgDataToSave) {
            // Data without a dataset are checked against business model 0.
            Long busModelId = bgData.getDatasetId() == null ? 0L : modelCacheHelper.getBusModelByDataSet(bgData.getDatasetId());
            for (Map.Entry<String, String> member : bgData.getMemberMap().entrySet()) {
                String dimNumber = member.getKey();
                // The cache key "dimension@businessModel" makes each pair query DimMembPermHelper
                // only once per call.
                Set<Long> permIds = permCache.computeIfAbsent(dimNumber + "@" + busModelId,
                        f -> DimMembPermHelper.getPermMembIds(dimNumber, modelId, busModelId, dataPermTypeEnum, true));
                // A null set means every member of the dimension is open.
                if (permIds == null) {
                    continue;
                }
                Member m = modelCacheHelper.getMember(dimNumber, member.getValue());
                // A member number that is not in the cache also counts as without permission; the
                // TreeSet keeps the reported numbers sorted and without duplicates.
                if (m == null || !permIds.contains(m.getId())) {
                    noPerm.computeIfAbsent(dimNumber, f -> new TreeSet<>()).add(member.getValue());
                }
            }
        }
        return noPerm;
    }

    /**
     * 按数据集写入多维数据库；空值清空单元格
     */
    public static void saveBgdataToOlap(List<BgData> mergeBgdatas, IModelCacheHelper modelCacheHelper) {
        if (mergeBgdatas == null || mergeBgdatas.isEmpty()) {
            return;
        }
        // Cells are grouped per dataset in first-seen order; a cell without a dataset is not
        // written.
        Map<Long, List<BgData>> datasetDatas = new LinkedHashMap<>(4);
        for (BgData bgData : mergeBgdatas) {
            if (bgData.getDatasetId() == null) {
                continue;
            }
            datasetDatas.computeIfAbsent(bgData.getDatasetId(), f -> new ArrayList<>(16)).add(bgData);
        }
        for (Map.Entry<Long, List<BgData>> entry : datasetDatas.entrySet()) {
            List<Dimension> dimensions = modelCacheHelper.getDimensionList(entry.getKey());
            // The dataset's dimension order fixes the column order: saveData receives dims, and
            // each cell's members are requested with the same array.
            String[] dims = dimensions.stream().map(Dimension::getNumber).toArray(String[]::new);
            // the cells go into their data set's cube
            try (IShrekSave save = ShrekOlapServiceHelper.saveData(modelCacheHelper.getModelobj(),
                    kd.epm.eb.common.cache.impl.Dataset.of(kd.epm.eb.common.utils.DatasetServiceHelper.loadDatasets(entry.getKey())), dims, new HashMap<>(2))) {
                // The try-with-resources block closes the save handle after the cells of each
                // dataset are added, before the next dataset starts.
                for (BgData bgData : entry.getValue()) {
                    save.add(bgData.getMembers(dims), bgData.getValue());
                }
            }
        }
    }

    /**
     * 规则可执行：有合并范围、源审计线索、币别、金额或数量度量、发送方和接收方科目，指定差额项时须有差额科目
     */
    public static boolean validateRule(OffsetRule rule) {
        // Each check returns false at the first missing part, so a rule that passes has all of
        // them.
        if (rule == null) {
            return false;
        }
        if (rule.getOrgs() == null || rule.getOrgs().isEmpty()) {
            return false;
        }
        if (StringUtils.isEmpty(rule.getAudittrail()) || StringUtils.isEmpty(rule.getCurrency())) {
            return false;
        }
        // One of the amount metric and the quantity metric is enough.
        if (StringUtils.isEmpty(rule.getMetric()) && StringUtils.isEmpty(rule.getMetricqty())) {
            return false;
        }
        if (rule.getSenderAccounts() == null || rule.getSenderAccounts().isEmpty()
                || rule.getRecvAccounts() == null || rule.getRecvAccounts().isEmpty()) {
            return false;
        }
        if (rule.getVarhandle() == null) {
            return false;
        }
        // Only the SPECIFYACCOUNT handling needs a variance account; every other handling passes
        // here.
        return rule.getVarhandle() != VarhandleEnum.SPECIFYACCOUNT || rule.getVarhandleAccount() != null;
    }
}
