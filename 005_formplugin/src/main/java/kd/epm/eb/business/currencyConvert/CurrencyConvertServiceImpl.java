/*
 * Converts multidimensional money data from a source currency to a target currency for a set of
 * organisations, one conversion scheme at a time. Both public entry points reduce to a
 * dimension-to-members range that convert walks. For each organisation it takes that
 * organisation's schemes from the cache, queries the source-currency cells through the OLAP
 * service with queryCells, and writes each value multiplied by a rate from getRate back under the
 * target currency. Within a scheme, rates are looked up once per scenario, year and period. The
 * dataset must have a currency dimension, and the range must name at least one organisation.
 */
package kd.epm.eb.business.currencyConvert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.ebBusiness.convert.query.ExchangeQueryService;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/**
 * 报表货币折算：按报表范围或按组织，用组织的折算方案把原币数据折算为目标币数据。
 */
public class CurrencyConvertServiceImpl {

    /**
     * Single shared instance, reached through getInstance; the class keeps no fields besides it.
     */
    private static final CurrencyConvertServiceImpl INSTANCE = new CurrencyConvertServiceImpl();

    private CurrencyConvertServiceImpl() {
    }

    public static CurrencyConvertServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 按报表的维度成员范围折算
     */
    public void executeConvertByRange(long modelId, Long datasetId, String templateNumber, Map<String, Set<String>> dimMembers) {
        // The range is passed on as is; it must contain the entity dimension key with at least one
        // member, or convert throws.
        convert(modelId, datasetId, dimMembers);
    }

    /**
     * 按组织折算：组织集合中每个组织按其折算方案折算指定版本的数据
     */
    public void executeConvertByEntity(long modelId, Long datasetId, String templateNumber, Set<String> versions, Set<String> entities) {
        // Only version and entity are restricted; every other dimension is left unfiltered, so all
        // of its members are read.
        Map<String, Set<String>> range = new HashMap<>(4);
        range.put(SysDimensionEnum.Version.getNumber(), versions);
        range.put(SysDimensionEnum.Entity.getNumber(), entities);
        convert(modelId, datasetId, range);
    }

    /**
     * 范围内每个组织按其折算方案：读取原币数据，乘以汇率后保存为目标币数据.
     */
    private void convert(long modelId, Long datasetId, Map<String, Set<String>> range) {
        String entityDim = SysDimensionEnum.Entity.getNumber();
        Set<String> entities = range.get(entityDim);
        // An absent or empty organisation set is reported as an error instead of converting
        // nothing.
        if (entities == null || entities.isEmpty()) {
            throw new CurrencyConvertException(ResManager.loadKDString("没有可折算的组织。", "CurrencyConvertServiceImpl_0", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getDimensionList(datasetId);
        // The dataset's dimension order fixes the position of each member in the query columns and
        // in the member arrays that are saved, so dims must keep this order.
        String[] dims = new String[dimensions.size()];
        for (int i = 0; i < dims.length; i++) {
            dims[i] = dimensions.get(i).getNumber();
        }
        // The currency position is needed later to swap the source currency for the target one in
        // each saved cell.
        int currencyIndex = indexOf(dims, SysDimensionEnum.Currency.getNumber());
        if (currencyIndex < 0) {
            throw new CurrencyConvertException(ResManager.loadKDString("数据集没有币种维度，不允许折算。", "CurrencyConvertServiceImpl_1", "epm-eb-formplugin", new Object[0]));
        }
        for (String entity : entities) {
            Set<String> schemeIds = CurrencyConvertCache.getInstance().getSchemeIdFromCacheByModelIdAndEntityNumber(modelId, entity);
            // Organisations without any scheme are skipped silently.
            if (schemeIds.isEmpty()) {
                continue;
            }
            Member org = modelCache.getMember(entityDim, entity);
            // An organisation not found in the model cache is passed to the rate lookup with id 0.
            long orgId = org == null ? 0L : org.getId();
            for (CurrencyConvertSchemeVo scheme : CurrencyConvertSchemeServiceImpl.getInstance().getSchemeVoByIds(schemeIds)) {
                // A fresh copy is made per scheme, so narrowing the entity and currency filters
                // never changes the shared range used for the next organisation or scheme.
                Map<String, Set<String>> filter = new HashMap<>(range);
                filter.put(entityDim, Collections.singleton(entity));
                filter.put(SysDimensionEnum.Currency.getNumber(), Collections.singleton(scheme.getCurrencyRaw()));
                List<IKDCell> cells = queryCells(modelCache, modelId, datasetId, dims, filter);
                if (cells.isEmpty()) {
                    continue;
                }
                // Rates are cached per scheme only, keyed by scenario, year and period ids, for
                // example "3|5|7". Each period's rate is therefore fetched once, however many
                // cells share it.
                Map<String, BigDecimal> rates = new HashMap<>(4);
                // One save handle per scheme, closed by try-with-resources after all of that
                // scheme's cells are added.
                try (IShrekSave save = ShrekOlapServiceHelper.saveData(modelCache.getModelobj(),
                        DatasetServiceHelper.getInstance().getDataSet(datasetId), dims, new HashMap<>(2))) {
                    for (IKDCell cell : cells) {
                        // Cells without a value, or whose value has no decimal, are skipped.
                        BigDecimal value = cell.getValue() == null ? null : cell.getValue().getDecimal();
                        if (value == null) {
                            continue;
                        }
                        // The array is cloned because the currency position is overwritten below;
                        // without the copy, the queried cell's own member array would be changed.
                        String[] members = cell.getMeta().getNumber().clone();
                        // A dimension missing from the dataset or an unknown member gives id 0 for
                        // that part of the rate key.
                        long scenarioId = memberId(modelCache, dims, members, SysDimensionEnum.Scenario.getNumber());
                        long yearId = memberId(modelCache, dims, members, SysDimensionEnum.Year.getNumber());
                        long periodId = memberId(modelCache, dims, members, SysDimensionEnum.Period.getNumber());
                        String rateKey = scenarioId + "|" + yearId + "|" + periodId;
                        BigDecimal rate = rates.get(rateKey);
                        if (rate == null) {
                            rate = getRate(modelId, scenarioId, yearId, periodId, orgId, scheme);
                            rates.put(rateKey, rate);
                        }
                        // Example: a cell of 100 with rate 0.1250000000 is saved as 12.5000000000
                        // under the target currency, with all other members unchanged.
                        members[currencyIndex] = scheme.getCurrencyRate();
                        save.add(members, value.multiply(rate));
                    }
                }
            }
        }
    }

    /**
     * Asks the OLAP service for the money measure over all dataset dimensions. A filter is added
     * only for dimensions that are in dims and have a non-empty member set; filter keys for other
     * dimensions are ignored. A null service result becomes an empty list.
     */
    @SuppressWarnings("unchecked")
    private List<IKDCell> queryCells(IModelCacheHelper modelCache, long modelId, Long datasetId, String[] dims, Map<String, Set<String>> filter) {
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        queryInfo.addDims(dims);
        queryInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        for (String dim : dims) {
            Set<String> members = filter.get(dim);
            if (members != null && !members.isEmpty()) {
                queryInfo.addFilter(dim, members);
            }
        }
        IKDOlapRequest request = KDOlapRequestUtils.of(modelCache, modelId, modelCache.getBusModelByDataSet(datasetId), datasetId, queryInfo, null);
        List<IKDCell> result = (List<IKDCell>) DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get", new Object[]{request});
        return result == null ? new ArrayList<>(0) : result;
    }

    /**
     * Returns 1 without a lookup when the source and target codes match. Otherwise it queries the
     * exchange rate through ExchangeQueryService and converts its periodend value with the
     * scheme's toRate, so a missing or zero periodend gives rate zero and converted values of
     * zero. No rate record at all throws.
     */
    private BigDecimal getRate(long modelId, long scenarioId, long yearId, long periodId, long orgId, CurrencyConvertSchemeVo scheme) {
        if (scheme.getCurrencyRaw() != null && scheme.getCurrencyRaw().equals(scheme.getCurrencyRate())) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = ExchangeQueryService.queryTriangleExchangeRate(modelId, scenarioId, yearId, periodId, orgId,
                scheme.getCurrencyRaw(), scheme.getCurrencyRate());
        if (rate == null) {
            throw new CurrencyConvertException(ResManager.loadResFormat("请维护%1到%2的汇率。", "CurrencyConvertServiceImpl_2", "epm-eb-formplugin",
                    scheme.getCurrencyRaw(), scheme.getCurrencyRate()));
        }
        return scheme.toRate(rate.getBigDecimal("periodend"));
    }

    /**
     * Member id of the given dimension in a cell's member array, or 0 when the dimension is not in
     * dims or the member is unknown.
     */
    private static long memberId(IModelCacheHelper modelCache, String[] dims, String[] members, String dimNumber) {
        int index = indexOf(dims, dimNumber);
        if (index < 0) {
            return 0L;
        }
        Member member = modelCache.getMember(dimNumber, members[index]);
        return member == null ? 0L : member.getId();
    }

    /**
     * First position of dimNumber in dims, or -1; comparing from dimNumber lets dims hold null
     * entries.
     */
    private static int indexOf(String[] dims, String dimNumber) {
        for (int i = 0; i < dims.length; i++) {
            if (dimNumber.equals(dims[i])) {
                return i;
            }
        }
        return -1;
    }
}
