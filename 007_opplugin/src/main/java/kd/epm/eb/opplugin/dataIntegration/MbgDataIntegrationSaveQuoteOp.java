/*
 * Records the references a data integration publish scheme makes, inside the save transaction. For
 * each object with a model, it loads that model's dimension map from the cache, reused while
 * consecutive objects share a model. It adds a dataset quote and a quote for each dimension
 * mapping row. A row yields a member quote when the row's member number resolves, otherwise a
 * dimension quote. It adds one grouped quote for all resolved metric targets. Everything goes to
 * the base in a single saveQuote call.
 */
package kd.epm.eb.opplugin.dataIntegration;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

/*
        保存操作插件
        数据集成发布方案
    */
public class MbgDataIntegrationSaveQuoteOp extends AbstractSaveQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Runs after the base step so that the quotes reflect the entities being saved now.
        this.saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }

        List<MemberQuoteDao> quotes = new LinkedList<>();
        IModelCacheHelper modelCache = null;
        Map<String, Dimension> dimensionMap = null;

        for (DynamicObject _integration : objects) {
            Long id = _integration.getLong("id");

            DynamicObject _object = _integration.getDynamicObject("modelid");
            Long modelId = _object != null ? _object.getLong("id") : null;
            // A missing or zero model id skips the whole object, since every lookup below is per
            // model.
            if (modelId == null || modelId == 0L) {
                continue;
            }

            // The cache is reloaded only when this object's model differs from the previous one;
            // for models 3, 3, 4 it loads twice.
            if (modelCache == null || 0 != modelId.compareTo(modelCache.getModelobj().getId())) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }

            if (dimensionMap == null) {
                continue;
            }

            // 引用数据集
            _object = _integration.getDynamicObject("datasetid");
            Long datasetId = _object != null ? _object.getLong("id") : null;
            // The dataset quote uses 0 as its dimension id and the dataset id as the member id.
            if (IDUtils.isNotNull(datasetId)) {
                quotes.add(new MemberQuoteDao(modelId,
                        datasetId, 0L,
                        datasetId, MemberTypeEnum.DATASET,
                        MemberQuoteResourceEnum.IntegrationScheme, id));
            }

            // 引用维度成员，或者是维度
            DynamicObjectCollection entries = _integration.getDynamicObjectCollection("dimmapentity");
            if (entries != null && !entries.isEmpty()) {
                for (DynamicObject entry : entries) {
                    // Rows are keyed by dimtarget, unlike the output scheme, which keys rows by
                    // dimsource.
                    Dimension dimension = dimensionMap.get(entry.getString("dimtarget"));
                    if (dimension == null) {
                        continue;
                    }

                    // If dimmembnum resolves to a member of that dimension, the member is quoted;
                    // otherwise the dimension itself is quoted.
                    Member member = dimension.getMember(entry.getString("dimmembnum"));
                    if (member != null) {
                        quotes.add(new MemberQuoteDao(modelId,
                                datasetId, dimension.getId(),
                                member.getId(), MemberQuoteResourceEnum.IntegrationScheme, id));
                    } else {
                        quotes.add(new MemberQuoteDao(modelId,
                                datasetId, dimension.getId(),
                                dimension.getId(), MemberTypeEnum.DIMENSION,
                                MemberQuoteResourceEnum.IntegrationScheme, id));
                    }
                }
            }

            // 引用度量
            entries = _integration.getDynamicObjectCollection("metricmapentity");
            if (entries != null && !entries.isEmpty()) {
                // Metric targets are resolved only against the system metric dimension, looked up
                // by its fixed number.
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
                if (dimension != null) {
                    // The linked set removes repeated metric targets, so two rows naming the same
                    // member add its id once.
                    Set<Long> memberIds = new LinkedHashSet<>();
                    for (DynamicObject entry : entries) {
                        Member member = dimension.getMember(entry.getString("metrictarget"));
                        if (member != null) {
                            memberIds.add(member.getId());
                        }
                    }
                    // All resolved metric members go into one quote, and none is added when no
                    // target resolved.
                    if (!memberIds.isEmpty()) {
                        quotes.add(new MemberQuoteDao(modelId,
                                datasetId, dimension.getId(), memberIds,
                                MemberQuoteResourceEnum.IntegrationScheme, id));
                    }
                }
            }

        }

        // Quotes from every processed object are saved together in one call to the base.
        this.saveQuote(quotes);
    }
}
