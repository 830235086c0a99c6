/*
 * Records which members and business model each version-copy scheme refers to, so those references
 * can be checked later. For every scheme with both a model and an id, it adds one row for the
 * business model and one for each member: the source and target versions, every data type, period
 * and source and target audit trail entry. All rows from all schemes are saved in a single
 * MemberQuote call. Dimension ids come from the model cache's dimension map, keyed by the system
 * dimension number.
 */
package kd.epm.eb.business.quote.utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 版本复制方案的成员引用：业务模型、源/目标版本、数据类型、期间、源/目标审计线索
 */
public class VersionCopyQuoteUtils {

    public static VersionCopyQuoteUtils get() {
        return new VersionCopyQuoteUtils();
    }

    public void saveMemberQuote(DynamicObject[] objects) {
        // A null or empty array saves nothing.
        if (objects == null || objects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        for (DynamicObject scheme : objects) {
            Long id = scheme.getLong("id");
            DynamicObject model = scheme.getDynamicObject("model");
            Long modelId = model != null ? model.getLong("id") : null;
            // Schemes without a model or an id are skipped, and nothing is recorded for them.
            if (IDUtils.isNull(modelId) || IDUtils.isNull(id)) {
                continue;
            }
            // The dimension map is fetched once per scheme and shared by every member row of that
            // scheme.
            Map<String, Dimension> dimensionMap = ModelCacheContext.getOrCreate(modelId).getDimensionMap();
            DynamicObject busModel = scheme.getDynamicObject("businessmodel");
            // A missing business model gives 0L, which is then passed as busModelId on every
            // member row of the scheme.
            Long busModelId = busModel != null ? busModel.getLong("id") : 0L;
            if (IDUtils.isNotNull(busModelId)) {
                // The business model row passes 0 for the second and third arguments and the
                // business model id where member rows pass a member id, tagged BUSINESS_MODEL.
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, busModelId, MemberTypeEnum.BUSINESS_MODEL,
                        MemberQuoteResourceEnum.VersionCopy, id));
            }
            // The source and target versions both count under the Version dimension; if they are
            // the same member, two rows are added, because nothing here removes duplicates.
            addQuote(quotes, dimensionMap, SysDimensionEnum.Version, scheme.getDynamicObject("srcversion"), modelId, busModelId, id);
            addQuote(quotes, dimensionMap, SysDimensionEnum.Version, scheme.getDynamicObject("tarversion"), modelId, busModelId, id);
            addEntryQuotes(quotes, dimensionMap, SysDimensionEnum.DataType, scheme.getDynamicObjectCollection("ent_datatype"), "datatype", modelId, busModelId, id);
            addEntryQuotes(quotes, dimensionMap, SysDimensionEnum.BudgetPeriod, scheme.getDynamicObjectCollection("ent_period"), "period", modelId, busModelId, id);
            addEntryQuotes(quotes, dimensionMap, SysDimensionEnum.AuditTrail, scheme.getDynamicObjectCollection("ent_srctrial"), "srctrial", modelId, busModelId, id);
            addEntryQuotes(quotes, dimensionMap, SysDimensionEnum.AuditTrail, scheme.getDynamicObjectCollection("ent_tartrial"), "tartrial", modelId, busModelId, id);
        }
        // MemberQuote is called only when at least one row was collected.
        if (!quotes.isEmpty()) {
            MemberQuote.get().save(quotes);
        }
    }

    private void addEntryQuotes(List<MemberQuoteDao> quotes, Map<String, Dimension> dimensionMap, SysDimensionEnum dim,
                                DynamicObjectCollection entries, String field, Long modelId, Long busModelId, Long id) {
        // A missing entry collection adds nothing; an entry whose member field is empty is dropped
        // later, in addQuote.
        if (entries == null) {
            return;
        }
        for (DynamicObject entry : entries) {
            addQuote(quotes, dimensionMap, dim, entry.getDynamicObject(field), modelId, busModelId, id);
        }
    }

    private void addQuote(List<MemberQuoteDao> quotes, Map<String, Dimension> dimensionMap, SysDimensionEnum dim,
                          DynamicObject member, Long modelId, Long busModelId, Long id) {
        // A null map or a dimension missing from it drops the row silently, just as a null member
        // does.
        Dimension dimension = dimensionMap == null ? null : dimensionMap.get(dim.getNumber());
        if (member == null || dimension == null) {
            return;
        }
        // The member row carries the model, business model, dimension id, member id and the scheme
        // id as source.
        quotes.add(new MemberQuoteDao(modelId, busModelId, dimension.getId(), member.getLong("id"),
                MemberQuoteResourceEnum.VersionCopy, id));
    }
}
