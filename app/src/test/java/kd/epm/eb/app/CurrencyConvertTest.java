/*
 * Checks currency conversion run from the budget task form. A seven-dimension model and dataset
 * are built, and conversion schemes, closing rates and a CNY cell are stored. The task plugin's
 * closed callback is then fired as the conversion dialog's close would fire it, and converted
 * values are read back from the OLAP service one currency at a time. setUp has to run first in
 * every test, since it resets models and caches and fills the model and dataset fields every
 * helper uses. convert returns what the form view showed, so refusals are compared as message
 * text.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.currencyConvert.CurrencyConvertCache;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.task.BgTaskExecutePlugin;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

/**
 * The task form's currency conversion ("report" range or "entity") writes each source-currency cell of the
 * org's conversion scheme again in the target currency, at value × closing rate; what cannot be converted is refused
 * with its message.
 */
class CurrencyConvertTest {

    /**
     * This order is the member order of the cell written by cell, and value selects on these same
     * dimensions, so the two must stay in step.
     */
    private static final String[] DIMS = {"Entity", "Account", "Currency", "Version", "Scenario", "Year", "Period"};

    /**
     * Both fields are set by setUp, and a second setUp inside a test replaces them with a new
     * model and dataset.
     */
    private DynamicObject model;
    private Dataset dataset;

    @Test
    void convertedCellIsTheSourceValueTimesTheClosingRateDirectOrThroughATriangle() {
        setUp(DIMS);
        scheme("CNY", "USD");
        scheme("CNY", "EUR");
        rate("CNY", "USD", "0.14");
        rate("USD", "EUR", "0.9");
        cell("CNY", "100");

        // No direct CNY to EUR rate exists, so EUR has to come through USD: 100 × 0.14 = 14 for
        // USD, and 100 × 0.14 × 0.9 = 12.6 for EUR.
        assertEquals(List.of("tip: 折算完毕，请在折算表中检查数据准确性."), convert("entity", range("E1")));
        assertEquals("14", value("USD"));
        assertEquals("12.6", value("EUR"));
    }

    @Test
    void conversionIsRefusedWithoutOrgCurrencyDimensionOrRate() {
        setUp(DIMS);
        scheme("CNY", "USD");
        cell("CNY", "100");
        // range returns a new mutable map on each call, so removing Entity here or replacing
        // Version below leaves the other ranges as they were.
        Map<String, Set<String>> noOrg = range("E1");
        noOrg.remove("Entity");
        Map<String, Set<String>> twoVersions = range("E1");
        twoVersions.put("Version", Set.of("V1", "V2"));

        assertEquals(List.of("tip: 没有可折算的组织。"), convert("entity", noOrg));
        assertEquals(List.of("tip: 报表存在多个版本，不允许折算。"), convert("report", twoVersions));
        // This test stores no rate, so with an org, a single version and Currency all present, the
        // remaining refusal names the missing CNY to USD rate.
        assertEquals(List.of("tip: 请维护CNY到USD的汇率。"), convert("report", range("E1")));

        // A second setUp builds a dataset without Currency, and the same range is then refused for
        // that reason.
        setUp("Entity", "Account", "Version", "Scenario", "Year", "Period");
        assertEquals(List.of("tip: 数据集没有币种维度，不允许折算。"), convert("report", range("E1")));
    }

    private void setUp(String... datasetDims) {
        Models.reset();
        ThreadCache.clear();
        model = Models.model("CC", "7", new String[][] {{"Entity", "E1", "RatePreset"}, {"Account", "A1"}, {"Currency", "CNY", "USD", "EUR"},
            {"Version", "V1", "V2"}, {"Scenario", "S1"}, {"Year", "FY2024"}, {"Period", "M01"}});
        dataset = Models.dataset(model, "CC", datasetDims);
        // The scheme cache for this model id is cleared so that schemes held from an earlier setUp
        // are not reused.
        CurrencyConvertCache.getInstance().clearSchemeCacheForModelId((Long) model.getPkValue());
        // the rate tables know the scenario members by the entity the platform gives them
        Models.save("epm_scenemembertree", "id", member("Scenario", "S1").getLong("id"), "model", model, "number", "S1");
    }

    private void scheme(String raw, String target) {
        // Each scheme covers entity E1 through a one-element range list with scope 10. A process
        // member is saved under the source currency's number alongside it.
        Models.save("eb_currencyconvertschem", "model", model, "number", raw + target, "name", raw + " → " + target, "state", "1",
                "currencyraw", member("Currency", raw), "currencyrate", member("Currency", target),
                "entityrang_tag", "[{\"number\":\"E1\",\"scope\":\"10\"}]");
        Models.save("epm_processmembertree", "model", model, "number", raw);
    }

    private void rate(String source, String target, String closing) {
        // Rates are stored on the RatePreset entity member and on the single scenario, year and
        // period. periodend holds the closing rate that the converted value is multiplied by.
        Models.save("eb_exchagerate", "model", model, "entity", member("Entity", "RatePreset"), "scene", member("Scenario", "S1"),
                "fy", member("Year", "FY2024"), "period", member("Period", "M01"),
                "source", member("Currency", source), "target", member("Currency", target), "periodend", new BigDecimal(closing), "fromid", 0L, "precision", 4);
    }

    private DynamicObject member(String dimension, String number) {
        // The member entity name is built from the dimension, so Currency gives
        // epm_currencymembertree, filtered to this model.
        return QueryServiceHelper.queryOne("epm_" + dimension.toLowerCase() + "membertree", "id,number",
                new QFilter[] {new QFilter("model", "=", model.getPkValue()), new QFilter("number", "=", number)});
    }

    private void cell(String currency, String value) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate((Long) model.getPkValue());
        // The save is closed at the end of the try block, whatever add does.
        try (IShrekSave save = ShrekOlapServiceHelper.saveData(cache.getModelobj(), dataset, DIMS, new HashMap<>(2))) {
            save.add(new String[] {"E1", "A1", currency, "V1", "S1", "FY2024", "M01"}, new BigDecimal(value));
        }
    }

    private String value(String currency) {
        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addDims(DIMS);
        select.addFilter("Currency", currency);
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, dataset.getId(), select, null));
        assertEquals(1, cells.size());
        // Exactly one cell must match the currency. stripTrailingZeros and toPlainString turn a
        // scaled value such as 14.0000 into 14 for the comparison.
        return cells.get(0).getValue().getDecimal().stripTrailingZeros().toPlainString();
    }

    private static Map<String, Set<String>> range(String entity) {
        Map<String, Set<String>> range = new HashMap<>();
        // Every dimension gets a one-member HashSet that callers may change. Currency is always
        // CNY, the schemes' source.
        for (String[] dm : new String[][] {{"Entity", entity}, {"Account", "A1"}, {"Currency", "CNY"}, {"Version", "V1"}, {"Scenario", "S1"},
            {"Year", "FY2024"}, {"Period", "M01"}}) {
            range.put(dm[0], new HashSet<>(Arrays.asList(dm[1])));
        }
        return range;
    }

    /** The task form's callback from the conversion dialog, on a report showing the given range; returns what the form showed. */
    private List<String> convert(String byWhat, Map<String, Set<String>> range) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_executetask");
        FormView view = new FormView(parameter);
        BgTemplate template = new BgTemplate();
        template.setDatasetID(dataset.getId());
        template.setNumber("T1");
        DefaultTemplateModel templateModel = new DefaultTemplateModel();
        templateModel.setTemplateBaseInfo(template);
        DynamicReportProcess report = new DynamicReportProcess();
        report.setTemplateModel(templateModel);
        EbSpreadManager spreadManager = new EbSpreadManager();
        spreadManager.getAlldimensionWithMembers().putAll(range);
        report.setEbSpreadManager(spreadManager);
        Task task = new Task(report);
        task.setView(view);
        // The model id is put in the page cache as a string under KEY_MODEL_ID before the callback
        // runs.
        view.getPageCache().put("KEY_MODEL_ID", String.valueOf(model.getPkValue()));
        // The action id currency_convert and the return data byWhat, either report or entity, are
        // what the dialog's close would deliver.
        task.closedCallBack(new ClosedCallBackEvent(view, "currency_convert", byWhat));
        return view.getShown();
    }

    /** The task form with the report it has open. */
    private static final class Task extends BgTaskExecutePlugin {
        Task(DynamicReportProcess report) {
            // abstractReportPlugin is set directly, so the plugin works on the given report
            // without opening one.
            abstractReportPlugin = report;
        }
    }
}
