/*
 * Currency lookups for entity members. getVirtualCurr returns a two-element list holding an entity
 * member and its parent, or the member twice at the top level. getECNumber finds a model by its
 * number and returns the currency number of the organisation resolved for that model, year and
 * period.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;

public class VirtualCurrencyUtil {

    public static List<DynamicObject> getVirtualCurr(Object orgid) {
        List<DynamicObject> virtualCurr = new ArrayList<>();
        // A null orgid returns an empty list rather than two entries.
        if (orgid != null) {
            // The id is parsed from its toString form, so it must be a decimal long, for example
            // "1001".
            DynamicObject currency_EC = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgid.toString()), "epm_entitymembertree", "parent,currency");
            DynamicObject currency_PC = null;
            // When the parent's number is "Entity", the member is treated as top level and fills
            // both slots.
            if (!"Entity".equals(currency_EC.getString("parent.number"))){
                currency_PC = currency_EC.getDynamicObject("parent");
            }
            virtualCurr.add(currency_EC);
            virtualCurr.add(currency_PC == null? currency_EC : currency_PC);
        }
        return virtualCurr;
    }

    public static String getECNumber(String modelNum, String orgNum, String yearNum, String periodNum){
        QFilter numQf = new QFilter("number", "=", modelNum);
        DynamicObject modelDyn = QueryServiceHelper.queryOne("epm_model", "id,number", new QFilter[]{numQf});
        // The model's id is combined with the org, year and period numbers to find the
        // organisation.
        DynamicObject org = OrgCurrencyServiceHelper.getOrgById(Long.valueOf(modelDyn.getLong("id")), orgNum, yearNum, periodNum);
        String result = null;

        // Null is returned when no organisation is found for these numbers.
        if (org != null){
            result = org.getString("currency.number");
        }

        return result;
    }

}
