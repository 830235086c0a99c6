/*
 * Builds two models, gives the current user a permission row on BM only, and puts one dataset D1
 * under BM. It then asks the dataset service for each model by number. BM yields its dataset's
 * number and name, and EM is refused with the expense-budget message.
 */
package kd.epm.eb.service.openapi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The open API lists the datasets of a model the user may see; an expense-budget model has none. */
class OpenApiDatasetsTest {

    @Test
    void datasetsOfAPermittedModelAreListedExpenseModelIsRefused() {
        ORM.clearAll();
        DynamicObject model = save("epm_model", "number", "BM", "shownumber", "BM", "reporttype", "7");
        // EM differs from BM in its reporttype and in having no permission row and no dataset.
        save("epm_model", "number", "EM", "shownumber", "EM", "reporttype", "4");
        DynamicObject perm = row("epm_modelperm", "model", model);
        long user = RequestContext.get().getCurrUserId();
        // The user is set on the permission entry both as an object and as eusers_id.
        perm.getDynamicObjectCollection("modelpermentry").add(row("modelpermentry", "eusers", row("bos_user", "id", user), "eusers_id", user));
        SaveServiceHelper.save(new DynamicObject[] {perm});
        save("eb_dataset", "number", "D1", "name", "Costs", "model", model);

        List<Map<String, Object>> datasets = new DataSetServiceImpl().query(Map.of("modelNumber", "BM"));
        KDBizException expense = assertThrows(KDBizException.class, () -> new DataSetServiceImpl().query(Map.of("modelNumber", "EM")));

        // Each dataset comes back as a map holding just number and name.
        assertEquals(List.of(Map.of("number", "D1", "name", "Costs")), datasets);
        assertEquals("费用预算无数据集", expense.getMessage());
    }

    private static DynamicObject row(String entity, Object... pairs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        // Pairs alternate key and value, so they must come in an even count.
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static DynamicObject save(String entity, Object... pairs) {
        DynamicObject row = row(entity, pairs);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row;
    }
}
