/*
 * Saves member quotes for central allocation range records. For each record, the members selected
 * in its entity range become one quote on the model's Entity dimension, tagged with the business
 * model and the record id. All quotes go to saveQuote in one call.
 */
package kd.epm.eb.opplugin;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

/**
 * 集中分摊范围表关联成员操作
 */
public class CentralRangeSaveQuoteOp extends AbstractSaveQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] rangeObjects) {
        if(rangeObjects == null || rangeObjects.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        IModelCacheHelper modelCache = null;
        for(DynamicObject rangeObject : rangeObjects){
            long id = rangeObject.getLong("id");
            long modelId = rangeObject.getLong("model.id");
            // The cache is fetched for every record, and the model is expected to have an Entity
            // dimension.
            modelCache = ModelCacheContext.getOrCreate(modelId);
            Dimension dimension = modelCache.getDimension(SysDimensionEnum.Entity.getNumber());
            long dimensionId = dimension.getId();
            long bizModelId = rangeObject.getLong("bizmodel.id");
            DynamicObjectCollection entityRange = rangeObject.getDynamicObjectCollection("entityrange");
            // Every row of entityrange needs fbasedataid set, or the stream throws. Duplicate
            // members collapse, and selection order is not kept.
            Set<Long> memberIds = entityRange.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

            // An empty range still yields a quote, with an empty member set.
            quotes.add(new MemberQuoteDao(modelId, bizModelId, dimensionId, memberIds, MemberQuoteResourceEnum.CentralRelRange, id));
           
        }
        saveQuote(quotes);
    }
}
