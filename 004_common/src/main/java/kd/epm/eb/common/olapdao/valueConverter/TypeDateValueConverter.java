/*
 * Turns a row's value into a millisecond timestamp when the row's metric member has the date data
 * type. The constructor finds where the metric sits in each row. Convert then checks the metric
 * through the model cache and keeps two maps: one caches the date check per metric, the other
 * caches the parsed time per string. Both maps grow across calls on the same converter.
 */
package kd.epm.eb.common.olapdao.valueConverter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;

/**
 * 补全type=date的维值数据
 */
public class TypeDateValueConverter implements ValueConverter {
    /**
     * The index is offset by one because position 0 of each row holds the value: with selectDims
     * [Entity, Metric] the metric is read from values[2]. A value of -1 means no metric column was
     * selected.
     */
    private int metricIndex = -1;
    private Map<String, Boolean> isDateMap = new HashMap<>();
    private Map<String, Long> dateValueMap = new HashMap<>();
    private IModelCacheHelper modelCache;

    public TypeDateValueConverter(List<String> selectDims, IModelCacheHelper modelCache) {
        for (int i = 0; i < selectDims.size(); i++) {
            String dimNumber = selectDims.get(i);
            if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                metricIndex = i + 1;
                break;
            }
        }
        this.modelCache = modelCache;
    }

    @Override
    public Object[] convert(Object[] values) {
        // values格式 val,dim1,dim2
        if (metricIndex == -1 || values[0] == null) {
            return values;
        }
        String metricNumber = (String) values[metricIndex];
        // The model cache is consulted once per metric number; a missing member is cached as not a
        // date.
        Boolean isDate = isDateMap.computeIfAbsent(metricNumber, v ->{
            // 判断是否type是date && value需要转换
            Member metricMember = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);
            return metricMember != null && MetricDataTypeEnum.DATE.getIndex().equals(metricMember.getDatatype());
        });
        if (!isDate) {
            return values;
        }
        // 获取时间戳
        values[0] = dateValueMap.computeIfAbsent((String) values[0], v->{
            Object value = values[0];
            Date date = ConvertUtils.from((String)value);
            // An unparseable string yields null, which computeIfAbsent does not store, so
            // values[0] becomes null and the same string is parsed again next time.
            if (date == null) {
                return null;
            }
            return date.getTime();
        });
        return values;
    }
}
