/*
 * Records which dataset and dimensions each data integration output scheme refers to, inside the
 * save transaction. For each saved object it resolves the model and reads that model's dimension
 * map from the model cache. It adds one dataset quote and one dimension quote for each mapping row
 * whose source names a known dimension. All quotes are then saved in a single call.
 */
package kd.epm.eb.opplugin.dataIntegration;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

/*
        保存操作插件
        数据集成输出方案
    */
public class MbgDataIntegrationOutSaveQuoteOp extends AbstractSaveQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Runs after the base transaction step, so the quotes are built from the entities being
        // saved in this operation.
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

        for (DynamicObject _integrationOut : objects) {
            Long id = _integrationOut.getLong("id");

            DynamicObject _object = _integrationOut.getDynamicObject("modelid");
            Long modelId = _object != null ? _object.getLong("id") : null;
            // Objects with no model or a zero model id are skipped entirely, since dimensions are
            // resolved per model.
            if (modelId == null || modelId == 0L) {
                continue;
            }

            // The cache is reloaded only when the model changes. For objects with models 5, 5, 7,
            // for example, the cache is loaded twice.
            if (modelCache == null || 0 != modelCache.getModelobj().getId().compareTo(modelId)) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
                dimensionMap = modelCache.getDimensionMap();
            }

            // Without a dimension map, the object is skipped before its dataset quote is added.
            if (dimensionMap == null) {
                continue;
            }

            // 引用数据集
            _object = _integrationOut.getDynamicObject("datasetid");
            Long datasetId = _object != null ? _object.getLong("id") : null;
            // The dataset quote uses 0 as its dimension id and the dataset id as the member id.
            if (IDUtils.isNotNull(datasetId)) {
                quotes.add(new MemberQuoteDao(modelId,
                        datasetId, 0L,
                        datasetId, MemberTypeEnum.DATASET,
                        MemberQuoteResourceEnum.IntegrationOut, id));
            }

            // 引用维度
            DynamicObjectCollection entries = _integrationOut.getDynamicObjectCollection("dimmapentity");
            // This continue only skips the dimension rows; the dataset quote for this object is
            // already queued.
            if (entries == null || entries.isEmpty()) {
                continue;
            }
            for (DynamicObject entry : entries) {
                // The dimsource string is used as a key into the model's dimension map, and rows
                // with no match are ignored.
                Dimension dimension = dimensionMap.get(entry.getString("dimsource"));
                if (dimension == null) {
                    continue;
                }
                quotes.add(new MemberQuoteDao(modelId,
                        datasetId, dimension.getId(),
                        dimension.getId(), MemberTypeEnum.DIMENSION,
                        MemberQuoteResourceEnum.IntegrationOut, id));
            }
        }

        // Quotes from every processed object are handed to the base in one batch.
        this.saveQuote(quotes);
    }
}
