/*
 * Helpers for metric members. They classify data type codes as numeric or text-like, convert
 * between a decimal count and a number format pattern, and turn a unit code into a power-of-ten
 * multiplier. They also query epm_metricmembertree rows for a model with an optional extra filter.
 * All query helpers go through getMetrics, which always restricts rows by model id.
 */
package kd.epm.eb.common.utils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

public class MetricUtils {
    /**
     * 判断指标数据类型
     */
    public static boolean isNumeric(String dataType){

        // Currency, non-monetary, rate and diff types count as numeric. Any other code, including
        // null, gives false.
        if(MetricDataTypeEnum.CURRENCY.getIndex().equals(dataType)
                || MetricDataTypeEnum.NONMONETARY.getIndex().equals(dataType)
                || MetricDataTypeEnum.RATE.getIndex().equals(dataType)
                || MetricDataTypeEnum.DIFF.getIndex().equals(dataType)){
            return true;
        }
        return false;
    }
    /**
     * 判断指标数据类型
     */
    public static boolean isString(String dataType){

        // Only TEXT and DATE count here, so a code can be neither numeric nor string.
        if(MetricDataTypeEnum.TEXT.getIndex().equals(dataType)
                || MetricDataTypeEnum.DATE.getIndex().equals(dataType) ){
            return true;
        }
        return false;
    }
    /**
     * 获取指标不参与合计的列表
     * @param modelCacheHelper
     * @return
     */
    public static Set<String> getNotAggMetric(IModelCacheHelper modelCacheHelper){

       return MemberServiceHelper.getNotAggMember(modelCacheHelper.getModelobj().getId(),modelCacheHelper);
    }


    /**
     * 小数位数转为格式
     */
    public static String decimal2FormatStr(Integer decimal){
        StringBuilder fm = new StringBuilder("#,##0");
        // Example: 2 gives "#,##0.00", while null, 0 or a negative count gives "#,##0".
        if(decimal != null && decimal > 0){
            fm.append(".");
            for (int i = 0; i < decimal; i++) {
                fm.append("0");
            }
        }
        return fm.toString();
    }
    /**
     * 格式转为小数位数
     */
    public static Integer formatStr2Decimal(String formatStr){
        if(StringUtils.isNotEmpty(formatStr)){
            // A dot at index 0, or no dot at all, gives 0. Percent signs are removed before
            // counting, so "#,##0.00%" becomes "#,##0.00" and gives 8 - 5 - 1 = 2.
            if(formatStr.indexOf(".") > 0){
                formatStr=formatStr.replaceAll("%","");
                return formatStr.length() - formatStr.lastIndexOf(".") -1;
            }else{
                return 0;
            }
        }
        // Null or empty input gives null, not 0.
        return null;
    }
    /**
     * unit0:个
     * unit1:十
     * unit2:百
     * unit3:千
     * unit4:万
     * unit5:十万
     * unit6:百万
     * unit7:千万
     * unit8:亿
     */
    public static BigDecimal unitStr2BigDecimal(String unitStr){
        if(unitStr!=null&&unitStr.indexOf("unit")>=0){
            // Only the last character is read as the exponent, so "unit4" gives 10^4 = 10000.
            // Null, or text without "unit", gives 1.
            return BigDecimal.TEN.pow(Integer.parseInt(unitStr.substring((unitStr.length()-1),unitStr.length())));
        }
        return BigDecimal.ONE;
    }

    public static DynamicObjectCollection getMetrics(Long modelId, QFilter qFilter){
        DynamicObjectCollection dys;
        if (qFilter != null) {
            // The extra filter is joined to the model condition with AND, so it can only narrow
            // that model's rows.
            dys = QueryServiceHelper.query("epm_metricmembertree",
                    "id,number,name,datatype,decimalnum",
                    new QFilter[]{new QFilter("model", QCP.equals,modelId ).and(qFilter)});
        }else{
            dys = QueryServiceHelper.query("epm_metricmembertree",
                    "id,number,name,datatype,decimalnum",
                    new QFilter[]{new QFilter("model", QCP.equals,modelId )});
        }
        return dys;

    }
    public static DynamicObjectCollection getMetricsByDataType(Long modelId, Set<String> dataTypes){
        // Each wrapper builds an IN or equality filter and passes it to getMetrics. Results carry
        // only id, number, name, datatype and decimalnum.
        return getMetrics(modelId, new QFilter("datatype", QCP.in,dataTypes ));
    }

    public static DynamicObjectCollection getMetricsByNumber(Long modelId, Set<String> numbers){
        return getMetrics(modelId, new QFilter("number", QCP.in,numbers ));
    }

    public static DynamicObjectCollection getMetricStorageNoDetail(Long modelId){
        // Matches metrics whose storagenodetail flag is true.
        return getMetrics(modelId, new QFilter("storagenodetail", QCP.equals,true));
    }
    public static Set<String> getMetricNumbersStorageNoDetail(Long modelId){
        Set<String> result = new HashSet<>(16);
        try{
            DynamicObjectCollection dynamicObjects=getMetricStorageNoDetail(modelId);
            if(dynamicObjects!=null){
                dynamicObjects.forEach(e->{
                    result.add(e.getString("number"));
                });
            }
        }catch (Exception ex){
            //无处理
        }
        // Any failure in the query or while reading rows is swallowed, so the caller gets whatever
        // numbers were gathered before it, usually an empty set.
        return result;
    }


}
