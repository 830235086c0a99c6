/*
 * Drives the currency-conversion scheme form by handing a Launcher a list of scripted actions,
 * after Models.reset() and the currency members the scheme points at have been saved. What gets
 * stored is read back through QueryServiceHelper, and refusals are found as exception text in the
 * captured output. The first test opens the form twice with the same actions, so that a second
 * scheme for the same pair is rejected. The second test leaves out the target currency.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Saving a new currency-conversion scheme stores it named after its two currencies; the same pair again is refused. */
class CurrencyConvertSchemeTest {

    @Test
    void newSchemeIsSavedAndTheSamePairAgainIsRefused() throws Exception {
        Models.reset();
        Models.save("epm_currencymembertree", "number", "CNY", "name", "CNY");
        Models.save("epm_currencymembertree", "number", "USD", "name", "USD");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream is UTF-8 and flushes on every write, so the Chinese exception text the
        // form prints can be searched in out afterwards.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> actions = List.of("param:modelId=7", "currencyraw=CNY", "currencyrate=USD", "click:btnsave");

        launcher.openForm("eb_currencyconvertschem", "kd.epm.eb.formplugin.currencyconvert.CurrencyConvertSchemePlugin", actions);
        // The query runs between the two openings, so saved holds the result of the first save
        // alone. The count taken after the second opening checks that the refused save added no
        // row.
        DynamicObjectCollection saved = QueryServiceHelper.query("eb_currencyconvertschem", "name,number,model", new QFilter[0]);
        launcher.openForm("eb_currencyconvertschem", "kd.epm.eb.formplugin.currencyconvert.CurrencyConvertSchemePlugin", actions);

        assertEquals(1, saved.size());
        assertEquals("CNYUSD", saved.get(0).getString("number"));
        assertEquals("CNY → USD", saved.get(0).getString("name"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("KDBizException: 已存在相同折算方案。"), out.toString(StandardCharsets.UTF_8));
        assertEquals(1, QueryServiceHelper.query("eb_currencyconvertschem", "id", new QFilter[0]).size());
    }

    /** A save without the target currency asks for both currencies; nothing is saved. */
    @Test
    void aSaveWithoutTheTargetCurrencyAsksForBoth() throws Exception {
        Models.reset();
        Models.save("epm_currencymembertree", "number", "CNY", "name", "CNY");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_currencyconvertschem",
                "kd.epm.eb.formplugin.currencyconvert.CurrencyConvertSchemePlugin", List.of("param:modelId=7", "currencyraw=CNY", "click:btnsave"));

        assertTrue(out.toString(StandardCharsets.UTF_8).contains("KDBizException: 请选择源币种和目标币种。"), out.toString(StandardCharsets.UTF_8));
        assertEquals(0, QueryServiceHelper.query("eb_currencyconvertschem", "id", new QFilter[0]).size());
    }
}
