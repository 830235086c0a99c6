/*
 * Builds a lookup of member data types for one model. Each constructor queries the given entity
 * through the cached business-data service for members whose data type is not DEFAULT, optionally
 * limited to one dimension. Each member is keyed by its dimension number and member number joined
 * with an underscore. Lookups return DEFAULT for any key that was not loaded, so only non-default
 * members need to be stored.
 */
package kd.epm.eb.budget.formplugin.report.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 * 新版报表数据类型缓存
 */
public class DataTypeAcctCacheInfo implements Serializable {

    private static final long serialVersionUID = 5837583443464601533L;

    public static final String CACHE_KEY = "DataTypeAcctCacheKey";

    /**
     * key(dimNumber_number)-value type eg. ExchangeRateAcct_typeA-rate
     */
    private Map<String, DataTypeEnum> dataTypeLookupMap = new HashMap<>();

    /**
     *
     * 根据模型id获取其下所有的科目/版本 数据类型
     *
     */
    public DataTypeAcctCacheInfo(final Object modelId, final String entity) {
        autowireCacheInfo(modelId, entity, null);
    }

    /**
     *
     * 根据模型id、维度获取其下所有的科目/版本 数据类型
     *
     */
    public DataTypeAcctCacheInfo(final Object modelId, final String entity, final String dim) {
        autowireCacheInfo(modelId, entity, dim);
    }

    /**
     * 按模型（及可选维度）加载非默认数据类型的成员
     *
     * @param dim 指定查询维度（可null）
     */
    private void autowireCacheInfo(final Object modelId, final String entity, final String dim) {
        final QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        // Default-typed members are left out of the query; getMemberDataTypeEnum supplies DEFAULT
        // for them instead.
        qf.add("datatype", "!=", DataTypeEnum.DEFAULT.index);
        if (StringUtils.isNotEmpty(dim)) {
            qf.add("dimension.number", "=", dim);
        }
        final Collection<DynamicObject> cols = BusinessDataServiceHelper.loadFromCache(entity, "dimension.number,number,datatype", qf.toArray()).values();
        for (final DynamicObject dyn : cols) {
            // A member with dimension number M and number X is stored under "M_X"; a later row
            // with the same key overwrites the earlier one.
            dataTypeLookupMap.put(dyn.getString("dimension.number")
                    + "_" + dyn.getString("number"), DataTypeEnum.getDataTypeEnumByIndex(dyn.getString("datatype")));
        }
    }

    /**
     *
     * 获取某个维度成员数据类型
     *
     */
    public DataTypeEnum getMemberDataTypeEnum(final String dimNumber, final String number) {
        final DataTypeEnum result = dataTypeLookupMap.get(dimNumber + "_" + number);
        // A missing key such as "Account_A" resolves to DEFAULT, so callers never receive null.
        return result != null ? result : DataTypeEnum.DEFAULT;
    }

    /**
     *
     * 获取某个维度成员数据类型值(字段)
     *
     */
    public String getMemberDataType(final String dimNumber, final String number) {
        // Returns the field value of the resolved enum, so members that were not loaded yield
        // DEFAULT's value.
        return getMemberDataTypeEnum(dimNumber, number).getOIndex();
    }
}
