/*
 * Records which dimension members an adjustment bill references each time bills are saved. The
 * transaction hook passes the saved bills to saveMemberQuote. For each bill, saveMemberQuote
 * resolves the model and business model, adds a quote for the business model, and collects
 * per-detail-row quotes from getCommonQuotes. It then hands the whole list to saveQuote in one
 * call. Row quotes carry the dataset of the row's account member, and a row is quoted only when
 * that dataset is found, which also requires a business model on the bill.
 */
package kd.epm.eb.opplugin.Adjust;

import com.google.common.collect.Maps;

import java.util.Collections;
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
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

import org.jetbrains.annotations.NotNull;

/**
 * 调整申请单保存操作成员关联表操作
 */
public class AdjustSaveQuoteOp extends AbstractSaveQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The parent hook runs first; only then are the quotes built from the bills this operation
        // carries.
        super.beginOperationTransaction(e);
        saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] adjusts) {
        // A null or empty batch saves nothing, not even an empty list.
        if (adjusts == null || adjusts.length == 0) {
            return;
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        IModelCacheHelper modelCache = null;
        for (DynamicObject adjust : adjusts) {
            Long id = adjust.getLong("id");
            Long modelId = null;
            Long busModelId = null;

            DynamicObject object = adjust.getDynamicObject("model");
            if (object != null) {
                modelId = object.getLong("id");
            }
            object = adjust.getDynamicObject("bizmodel");
            if (object != null) {
                busModelId = object.getLong("id");
            }
            // A bill without a model (missing or id 0) yields no quotes at all, not even the
            // business-model one.
            if(modelId == null || modelId == 0){
                continue;
            }
            // The cache helper is kept across bills and fetched again only when this bill's model
            // differs from the cached one; e.g. bills on models 5, 5, 7 fetch it twice.
            if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
                modelCache = ModelCacheContext.getOrCreate(modelId);
            }
            if (IDUtils.isNotNull(busModelId)) {
                // The business model itself is quoted as a member, with 0 in the dataset and
                // dimension positions.
                quotes.add(new MemberQuoteDao(modelId, 0L, 0L, busModelId, MemberTypeEnum.BUSINESS_MODEL, MemberQuoteResourceEnum.AdjustBill, id));
            }        
            quotes.addAll(getCommonQuotes(modelId, busModelId, modelCache, adjust));
        }
        // One save covers the quotes of every bill in the batch.
        saveQuote(quotes);
    }

    /**
     * 获取申请单通用成员引用
     *
     * @param modelId      模型id
     * @param busModelId   业务模型id
     * @param modelCache   模型缓存
     * @param adjust       申请单
     * @return 成员引用列表
     */
    private List<MemberQuoteDao> getCommonQuotes(@NotNull Long modelId, Long busModelId, IModelCacheHelper modelCache, DynamicObject adjust) {
        // A missing cache or bill returns an immutable empty list; the other early exit returns
        // the mutable list.
        if (modelCache == null || adjust == null) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = new LinkedList<>();
        Long adjustId = adjust.getLong("id");
        // The budget-period and multi-period steps each start a new set, so a quote never shares
        // its member ids with another quote.
        Set<Long> memberIds = new LinkedHashSet<>();
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();

        int seq = 1;
        List<Dimension> dimensions;
        // Custom-dimension candidates come from the business model's dimensions when one is set,
        // otherwise from all dimensions of the model.
        if(IDUtils.isNotNull(busModelId)){
            dimensions = modelCache.getDimensionListByBusModel(busModelId);
        }else {
            dimensions = modelCache.getDimensionList();
        }
        // User-defined dimensions are numbered 1, 2, 3... in list order so they line up with the
        // row fields customdim1, customdim2, ...; e.g. with dimensions [A user-defined, B not, C
        // user-defined], customdim1 maps to A and customdim2 to C.
        Map<Integer, Dimension> userDimMap = Maps.newLinkedHashMap();
        for(Dimension dim : dimensions){
            if(BgDimensionServiceHelper.hasUserDefinedDimension(dim)){
                userDimMap.put(seq++, dim);
            }
        }

        DynamicObjectCollection entries = adjust.getDynamicObjectCollection("adjdetailentity");
        // A bill with no detail rows yields no row quotes; the business-model quote added by the
        // caller still stands.
        if(entries == null || entries.isEmpty()){
            return quotes;
        }

        for(DynamicObject entry : entries){
            //查询数据集
            Long datasetId = 0L;
            DynamicObject dataObj = entry.getDynamicObject("account");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Account.getNumber());
                if (dimension != null) {
                    Member member = dimension.getMember(memberId);
                    // The dataset is taken from the account member only when that member is found
                    // in the Account dimension and the bill has a business model; otherwise
                    // datasetId stays 0.
                    if (member != null && IDUtils.isNotNull(busModelId)) {
                        datasetId = member.getDatasetId();
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                    }
                }
            }
            // A row without a dataset is skipped whole, so none of the quotes below are written
            // for it; with no business model, every row is skipped.
            if(datasetId == null || datasetId == 0){
                continue;
            }
            // Data type, budget periods, year, periods, version, change type and currency are read
            // from the bill header, not the row. They are added again for every row that passes,
            // each time with that row's dataset.
            dataObj = adjust.getDynamicObject("datatype");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.DataType.getNumber());
                if (dimension != null) {
                    // This quote uses the constructor without a dataset id, unlike the others in
                    // this loop.
                    quotes.add(new MemberQuoteDao(modelId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            DynamicObjectCollection dos = adjust.getDynamicObjectCollection("budgetperiods");
            if (dos != null && !dos.isEmpty()) {
                // Budget periods are a multi-select collection: items without fbasedataid are
                // skipped and duplicates collapse, in selection order. The quote is still added if
                // the set ends up empty.
                memberIds = new LinkedHashSet<>();
                for (DynamicObject item : dos) {
                    DynamicObject baseDataObj = item.getDynamicObject("fbasedataid");
                    if (baseDataObj != null) {
                        memberIds.add(baseDataObj.getLong("id"));
                    }
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            dataObj = adjust.getDynamicObject("year");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Year.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            dos = adjust.getDynamicObjectCollection("multperiod");
            if (dos != null && !dos.isEmpty()) {
                // The periods follow the same pattern as the budget periods, but go to the Period
                // dimension.
                memberIds = new LinkedHashSet<>();
                for (DynamicObject item : dos) {
                    DynamicObject baseDataObj = item.getDynamicObject("fbasedataid");
                    if (baseDataObj != null) {
                        memberIds.add(baseDataObj.getLong("id"));
                    }
                }
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Period.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            dataObj = adjust.getDynamicObject("version");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Version.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            dataObj = adjust.getDynamicObject("changetype");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.ChangeType.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            dataObj = adjust.getDynamicObject("currency");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Currency.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            // Entity and metric come from the detail row, like the account.
            dataObj = entry.getDynamicObject("entity");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Entity.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            dataObj = entry.getDynamicObject("metric");
            if (dataObj != null) {
                Long memberId = dataObj.getLong("id");
                Dimension dimension = dimensionMap.get(SysDimensionEnum.Metric.getNumber());
                if (dimension != null) {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                }
            }
            //获取自定义维度成员
            DynamicObject model = ModelUtils.getModel(modelId);
            String reportType = model.getString("reporttype");
            // On EB-type models only customdim1 to customdim6 are read from the row; any other
            // report type is scanned up to customdim50.
            int customDimCounts = 6;
            if(!ApplicationTypeEnum.EB.getIndex().equals(reportType)){
                customDimCounts = 50;
            }

            for(int index = 1; index <= customDimCounts; index++){
                dataObj = entry.getDynamicObject("customdim" + index);
                if(dataObj != null){
                    Long memberId = dataObj.getLong("id");
                    // An index with no matching user-defined dimension from the numbering above is
                    // ignored, as is an empty field.
                    Dimension dimension = userDimMap.get(index);
                    if(dimension != null){
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberId, MemberQuoteResourceEnum.AdjustBill, adjustId));
                    }
                }
            }
        }
        return quotes;
    }
}
