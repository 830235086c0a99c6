package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EventObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.currencyconvert.CurrencyConvertSchemePlugin;

/** J19: saving a new currency-conversion scheme stores it named after its two currencies; the same pair again is refused. */
class J19CurrencyConvertSchemeTest {

    @Test
    void newSchemeIsSavedAndTheSamePairAgainIsRefused() {
        Models.reset();
        DynamicObject cny = Models.save("epm_currencymembertree", "number", "CNY", "name", "CNY");
        DynamicObject usd = Models.save("epm_currencymembertree", "number", "USD", "name", "USD");

        save(cny, usd);
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_currencyconvertschem", "name,number,model", new QFilter[0]);

        assertEquals(1, saved.size());
        assertEquals("CNYUSD", saved.get(0).getString("number"));
        assertEquals("CNY → USD", saved.get(0).getString("name"));
        KDBizException refused = assertThrows(KDBizException.class, () -> save(cny, usd));
        assertEquals("已存在相同折算方案。", refused.getMessage());
    }

    private static void save(DynamicObject raw, DynamicObject rate) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_currencyconvertschem");
        parameter.setCustomParam("modelId", "7");
        FormView view = new FormView(parameter);
        CurrencyConvertSchemePlugin plugin = new CurrencyConvertSchemePlugin();
        plugin.setView(view);
        view.getModel().setValue("currencyraw", raw);
        view.getModel().setValue("currencyrate", rate);
        Control button = new Control();
        button.setKey("btnsave");
        plugin.click(new EventObject(button));
    }
}
