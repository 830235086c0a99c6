/*
 * Finds a model's currency-tree member that matches a base currency. The currency record is looked
 * up by id. If it is found, the member is matched by that record's number; if not, the given pk is
 * matched against the member id. Both filters also limit the search to the given model.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.IDUtils;

public class ReportServiceHelper {

    public static DynamicObject loadCurrencyMemberByDBCurrency(Object baseCurrPk, Object modelPK) {
        DynamicObject currency = queryDynamic("bd_currency", baseCurrPk);
        QFilter currentFilter = currency == null
                ? new QFilter("id", QCP.equals, IDUtils.toLong(baseCurrPk))
                : new QFilter("number", QCP.equals, currency.getString("number"));

        return QueryServiceHelper.queryOne("epm_currencymembertree",
                "id,name,number",
                new QFilter[]{currentFilter, new QFilter("model.id", QCP.equals, IDUtils.toLong(modelPK))});
    }

    /**
     * Selects only id, name and number, so callers can read no other field from the result.
     */
    private static DynamicObject queryDynamic(String entityNum, Object pk) {
        QFilter qf = new QFilter("id", QCP.equals, IDUtils.toLong(pk));
        DynamicObject dy = QueryServiceHelper.queryOne(entityNum,
                "id,name,number",
                new QFilter[]{qf});

        return dy;
    }

}
