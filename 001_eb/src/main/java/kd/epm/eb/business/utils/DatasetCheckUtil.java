/*
 * Answers whether a data set of a model is still referenced. Each method runs one existence query,
 * filtered by model id and data set id, against a single entity: budget templates, business rule
 * sets or apply templates. Any matching row gives true.
 */
package kd.epm.eb.business.utils;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据集引用检查
 */
public class DatasetCheckUtil {

    /**
     * 数据集是否被预算模板引用
     */
    public static boolean checkQutoByTemplate(long modelId, long dataSetId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("dataset", QCP.equals, dataSetId));
        return QueryServiceHelper.exists("eb_templateentity", new QFilter[]{filter});
    }

    /**
     * 数据集是否被业务规则引用
     */
    public static boolean checkQutoByBizrule(long modelId, long dataSetId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        // Business rule sets hold the data set under datasetid, not dataset as in the two template
        // entities.
        filter.and(new QFilter("datasetid", QCP.equals, dataSetId));
        return QueryServiceHelper.exists("eb_bizruleset", new QFilter[]{filter});
    }

    /**
     * 数据集是否被预算申报模板引用
     */
    public static boolean checkQutoByApllyTemplate(long modelId, long dataSetId) {
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.and(new QFilter("dataset", QCP.equals, dataSetId));
        return QueryServiceHelper.exists("eb_applytemplate", new QFilter[]{filter});
    }
}
