package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.rollingbudget.EbRollConfigPlugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollInitListPlugin;
import kd.epm.eb.formplugin.rollingbudget.EbRollInitV2Plugin;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** The rolling budget list of the bgmd app is behind the product licence; without one it does not open. */
class RollingBudgetTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_rollbudget", "kd.epm.eb.formplugin.rollingbudget.EbRollBudgetPlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** With no model chosen (the list empty), remove tells the user to pick a record. */
    @Test
    void removeWithoutModelAsksForARecord() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_rollbudget", "kd.epm.eb.formplugin.rollingbudget.EbRollBudgetPlugin", List.of("item:btn_remove"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("tip: 请选择记录进行删除。"), shown);
    }

    /** The saved roll configuration's init button opens the init with the configuration's values; run (first without
     * its trails, refused) it copies the actual data before the start period and the budget from it on into the rolling data type and version, and records the run with the two trails picked in the trail picker, which the run list shows. */
    @Test
    void initCopiesDataForwardAndRecordsTheRun() throws Exception {
        Models.reset();
        List<String> dims = List.of("Entity", "Account", "Version", "DataType", "BudgetPeriod", "AuditTrail", "ChangeType");
        DynamicObject model = Models.model("RB", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"Version", "V1", "V2", "VA"},
            {"DataType", "Budget", "FY24.M02.Roll", "Actual"}, {"BudgetPeriod", "FY24.M01", "FY24.M02"}, {"AuditTrail", "T1", "T2"}, {"ChangeType", "CT1"}});
        long modelId = model.getLong("id");
        // periods and trails kept in the member entities the product names for them
        for (String[] dm : new String[][] {{"BudgetPeriod", "epm_budgetperiodmembertree", "epm_bperiodmembertree"}, {"AuditTrail", "epm_audittrailmembertree", "epm_audittrialmembertree"}}) {
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", new QFilter("number", "=", dm[0]).toArray());
            dimension.set("membermodel", dm[2]);
            SaveServiceHelper.save(new DynamicObject[] {dimension});
            for (DynamicObject member : BusinessDataServiceHelper.load(dm[1], "id", null)) {
                DynamicObject moved = new DynamicObject(new DynamicObjectType(dm[2]));
                for (String key : member.keySet()) {
                    moved.set(key, member.get(key));
                }
                SaveServiceHelper.save(new DynamicObject[] {moved});
            }
        }
        long datasetId = Models.dataset(model, "RB", dims.toArray(new String[0])).getId();
        long busModelId = QueryServiceHelper.queryOne("eb_businessmodel", "id", null).getLong("id");
        // the business model serves the rolling budget scenario (002)
        DynamicObject scenario = Models.save("eb_applicationscenario", "id", 9L, "model", model, "number", "002");
        DynamicObject busModel = BusinessDataServiceHelper.loadSingle(busModelId, "eb_businessmodel");
        busModel.getDynamicObjectCollection("scenarioentry").addNew().set("appscenario", scenario);
        SaveServiceHelper.save(new DynamicObject[] {busModel});
        // the rolling data type of the start period, as the configuration's save makes it under RollBudget
        DynamicObject roll = BusinessDataServiceHelper.loadSingle(id("epm_datatypemembertree", "FY24.M02.Roll"), "epm_datatypemembertree");
        roll.set("longnumber", "DataType!RollBudget!FY24.M02.Roll");
        roll.set("isleaf", true);
        SaveServiceHelper.save(new DynamicObject[] {roll});
        Models.save("eb_rollconfig", "id", 77L, "number", "R1", "model", model, "initstatus", "0", "startdate", member("epm_bperiodmembertree", "FY24.M02"),
                "datatype", member("epm_datatypemembertree", "Budget"), "version", member("epm_versionmembertree", "V1"),
                "rollversion", member("epm_versionmembertree", "V2"), "actversion", member("epm_versionmembertree", "VA"));
        for (DynamicObject account : BusinessDataServiceHelper.load("epm_accountmembertree", "id", new QFilter("number", "=", "A1").toArray())) {
            account.set("dataset", datasetId);
            account.set("isleaf", true);
            SaveServiceHelper.save(new DynamicObject[] {account});
        }
        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "RB", "dimensions", dims,
                "data", List.of(List.of(50, "E1", "A1", "VA", "Actual", "FY24.M01", "T1", "CT1"), List.of(100, "E1", "A1", "V1", "Budget", "FY24.M02", "T1", "CT1")))));

        // the saved configuration's init button opens the init with the configuration's values; the user picks the
        // basis and the trails and runs it (the init form is not in the licence's lists)
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.openBill("eb_rollconfig", EbRollConfigPlugin.class.getName(), List.of("app:bgmd", "pk:77", "item:btn_init"));
        // run first without the trails (refused), then with them
        FormView view = launcher.openForm("eb_rollinit", EbRollInitV2Plugin.class.getName(), List.of("app:bgmd", "basistype=1", "item:barexecute",
                "click:srcaudittrial", "closed:srcaudittrial=selected:epm_audittrialmembertree:T1{\"isleaf\":true};T2{\"isleaf\":true}", "item:barexecute"));

        DynamicObject record = null;
        for (int i = 0; i < 100 && (record == null || "4".equals(record.getString("executestate"))); i++) {
            Thread.sleep(50);
            record = QueryServiceHelper.queryOne("eb_rollinitrecord", "id,executestate,msg,rollconfig", null);
        }
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("DataType", "FY24.M02.Roll");
        select.addFilter("Version", "V1", "V2", "VA");
        select.addFilter("BudgetPeriod", "FY24.M01", "FY24.M02");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        Map<String, Object> target = new TreeMap<>();
        for (IKDCell cell : cells) {
            target.put(Arrays.toString(cell.getMeta().getNumber()), cell.getValue().getValue());
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("页面维度组合未选择完整"), out.toString(StandardCharsets.UTF_8));
        assertEquals("1", record.getString("executestate"), record.getString("msg") + " " + view.getShown());
        // the run list shows the run's trails
        launcher.openForm("eb_rollinitrecordlist", EbRollInitListPlugin.class.getName(), List.of("app:bgmd", "param:model=" + modelId, "param:rollconfig=77"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("trgaudittrial=T1,T2, srcaudittrial=T1,T2"), out.toString(StandardCharsets.UTF_8));
        assertEquals("{[FY24.M02.Roll, V2, FY24.M01]=50, [FY24.M02.Roll, V2, FY24.M02]=100}", target.toString());
        assertEquals("1", DB.query(null, "select finitstatus from t_eb_rollconfig where fid = 77", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }

    private static DynamicObject member(String entity, String number) {
        return BusinessDataServiceHelper.loadSingle(id(entity, number), entity);
    }

    private static long id(String entity, String number) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", number).toArray()).getLong("id");
    }
}
