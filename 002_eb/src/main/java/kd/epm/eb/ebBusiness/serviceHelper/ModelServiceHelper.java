/*
 * Looks up rows of the epm_model entity: a model by one or several report types, the model's
 * isspptmultrule switch and its application type from reporttype. It also reads the CM006 boolean
 * parameter through ConfigServiceHelper. Each method runs its own query, with no shared state and
 * no required call order. Blank arguments return null or false without querying.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;

public class ModelServiceHelper {

    /**
     * Returns null for an empty field list or report type; otherwise one matching row, or null
     * when none matches.
     */
    public static DynamicObject getOneModelByReportType(String selectFields, String reportType) {
        if (StringUtils.isEmpty(selectFields) || StringUtils.isEmpty(reportType))
            return null;
        return QueryServiceHelper.queryOne("epm_model", selectFields,
                new QFilter[] { new QFilter("reporttype", "=", reportType) });
    }

    /**
     * A null or empty collection returns null before any "in" filter is built.
     */
    public static DynamicObject getOneModelByReportTypes(String selectFields, Collection<String> reportTypes) {
        if (StringUtils.isEmpty(selectFields) || reportTypes == null || reportTypes.size() == 0)
            return null;
        return QueryServiceHelper.queryOne("epm_model", selectFields,
                new QFilter[] { new QFilter("reporttype", "in", reportTypes) });
    }

    /**
     * Returns false for a blank id and also when no model row has that id, so a missing model
     * reads as switched off.
     */
    public static boolean isOpenMultrule(String modelId) {
        if (StringUtils.isEmpty(modelId))
            return false;
        DynamicObject dcs = QueryServiceHelper.queryOne("epm_model", "isspptmultrule", new QFilter[] {new QFilter("id", "=", modelId)});
        if (dcs == null)
            return false;
        return dcs.getBoolean("isspptmultrule");
    }

    /**
     * Starts from CM and keeps it when no row is found; otherwise the stored reporttype string is
     * mapped with getEnumByIndex.
     */
    public static ApplicationTypeEnum getModelApp(long modelId) {
        QFilter fmodelid = new QFilter("id", "=", modelId);
        QFilter[] filters = new QFilter[] {fmodelid};
        DynamicObject dcs = QueryServiceHelper.queryOne("epm_model", "reporttype", filters);
        ApplicationTypeEnum app = ApplicationTypeEnum.CM;
        if (dcs != null) {
            String reporttype = dcs.getString("reporttype");
            app = ApplicationTypeEnum.getEnumByIndex(reporttype);
        }
        return app;
    }


    /**
     * Reads the model-level boolean parameter keyed "CM006", with the id boxed to Long for
     * ConfigServiceHelper.
     */
    public static boolean isDynamicComputing(long modelId) {
        return ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "CM006");
    }

}
