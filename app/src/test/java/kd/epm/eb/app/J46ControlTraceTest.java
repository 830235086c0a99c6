/*
 * Checks the page that traces budget-control records for a member combination. One test opens it
 * for two models and compares whether the open is cancelled. The other builds a model with a
 * dataset, a control dimension set of five dimensions and budget-period members copied into
 * epm_bperiodmembertree. It writes an occupation value to the cube and a matching row into the
 * set's control record table, opens the trace page on that combination, and runs the control
 * record upgrade from the rule repair page on the same launcher. Its assertions read the page's
 * record grid, the table's columns and the printed output.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.control.utils.BgControlUtils;

/** J46: the control-record trace of a model is refused to a user without the view permission, unless the user manages the model. */
class J46ControlTraceTest {

    /**
     * The two opens differ only in the model passed: one is built by Models.model with an Entity
     * member, the other is a bare epm_model row holding just a number and a name.
     */
    @Test
    void refusedUnlessTheUserManagesTheModel() throws Exception {
        Models.reset();
        DynamicObject managed = Models.model("CT", "4", new String[][] {{"Entity", "E1"}});
        DynamicObject other = Models.save("epm_model", "number", "OT", "name", "OT");
        String plugin = "kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin";

        // Each call goes through open, which gives it its own buffer, so the text of one cannot
        // satisfy the other's check.
        String refused = open(plugin, other);
        String opened = open(plugin, managed);

        // The refusal says the user has no view permission for tracing execution records.
        assertTrue(refused.contains("open cancelled: 您没有联查执行记录的查看权限！"), refused);
        // For the managed model only the absence of a cancel line is checked, not any content of
        // the page.
        assertFalse(opened.contains("open cancelled"), opened);
    }

    /** J46: a budget-control record of the member combination the page is opened on is listed, bill number and amount, once its row is
     * clicked; the control record upgrade (ControlRecordService) runs over the set's control record table. */
    @Test
    void listsTheControlRecordOfTheCombination() throws Exception {
        Models.reset();
        // members below gives the member of each dimension at the same index, so the two arrays
        // must keep the same order.
        String[] controlled = {"Entity", "Account", "BudgetPeriod", "Currency", "ChangeType"};
        // Version, AuditTrail and DataType get members and take part in the cube cell, but they
        // are not in the control set.
        DynamicObject model = Models.model("CR", "7", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "FY2024.M01"},
            {"Currency", "CNY"}, {"ChangeType", "Occupation"}, {"Version", "ACTUAL"}, {"AuditTrail", "EntityInput"}, {"DataType", "Actual"}});
        // the budget periods kept in the member entity the product names for them
        DynamicObject periods = BusinessDataServiceHelper.loadSingle("epm_dimension", "id", new QFilter("number", "=", "BudgetPeriod").toArray());
        // The dimension is pointed at epm_bperiodmembertree, and its records are copied there
        // below, because the loop loads BudgetPeriod members from that entity.
        periods.set("membermodel", "epm_bperiodmembertree");
        SaveServiceHelper.save(new DynamicObject[] {periods});
        for (DynamicObject member : BusinessDataServiceHelper.load("epm_budgetperiodmembertree", "id", null)) {
            DynamicObject moved = new DynamicObject(new DynamicObjectType("epm_bperiodmembertree"));
            // Whatever fields the loaded record carries are set on the new object before it is
            // saved.
            member.keySet().forEach(key -> moved.set(key, member.get(key)));
            SaveServiceHelper.save(new DynamicObject[] {moved});
        }
        Dataset dataset = Models.dataset(model, "DS", "Entity", "Account", "BudgetPeriod", "Currency", "ChangeType", "Version", "AuditTrail", "DataType");
        // The business model id is found through the model cache from the dataset's id. It names
        // the control record table t_eb_cr<id> used below and is also stored as text in
        // basedatafield.
        long busModel = ModelCacheContext.getOrCreate(model.getLong("id")).getBusModelByDataSet(dataset.getId());
        DynamicObject controlDims = Models.row("eb_bgmcontroldimension", "model", model, "businessmodel", Models.row("eb_businessmodel", "id", busModel),
                "basedatafield", String.valueOf(busModel));
        // opened maps each dimension number to a list holding its one member id; this is the
        // combination passed to the page, serialized.
        Map<String, List<Long>> opened = new HashMap<>();
        // ids keeps the same member ids for the SQL insert.
        Map<String, Long> ids = new HashMap<>();
        String[] members = {"E1", "A1", "FY2024.M01", "CNY", "Occupation"};
        for (int i = 0; i < controlled.length; i++) {
            String dim = controlled[i];
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter("number", "=", dim).toArray());
            controlDims.getDynamicObjectCollection("entryentity").add(Models.row("entryentity", "dimensionid", dimension.getLong("id"), "dimensionnumber", dim));
            // For example, ChangeType becomes epm_changetypemembertree; BudgetPeriod is named
            // outright because its entity was moved above.
            String entity = "BudgetPeriod".equals(dim) ? "epm_bperiodmembertree" : "epm_" + dim.toLowerCase() + "membertree";
            DynamicObject[] tree = BusinessDataServiceHelper.load(entity, "id,parent,isleaf", null);
            for (DynamicObject member : tree) {
                // A member without a parent becomes a non-leaf, and every member with a parent
                // becomes a leaf.
                member.set("isleaf", member.get("parent") != null);
            }
            SaveServiceHelper.save(tree);
            // Looks up the id of the chosen member in that tree, for example FY2024.M01 for
            // BudgetPeriod.
            ids.put(dim, QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", members[i]).toArray()).getLong("id"));
            opened.put(dim, new ArrayList<>(List.of(ids.get(dim))));
        }
        // Saved once, after all five entries are added.
        SaveServiceHelper.save(new DynamicObject[] {controlDims});
        // the cell of the combination and the occupation the budget control logged for a bill on it
        SaveCommandInfo cell = new SaveCommandInfo();
        // This order fixes the order of the member values passed to setValues below.
        cell.setDimensions(new String[] {"Entity", "Account", "BudgetPeriod", "Currency", "ChangeType", "Version", "AuditTrail", "DataType"});
        cell.setMeasures(new String[] {"FMONEY"});
        try (OlapConnection conn = ConnectionManager.getInstance().getConnection("CR", "CUBEDS" + dataset.getId())) {
            // The first value, 80, is the FMONEY measure. One member per dimension follows in the
            // order above: E1, A1, FY2024.M01, CNY, Occupation, ACTUAL, EntityInput, Actual. "CR"
            // is the model number and CUBEDS plus the dataset id names the cube; the try block
            // closes the connection.
            new OlapCommand(conn, cell).CreateWriter().setValues(new Object[] {80, "E1", "A1", "FY2024.M01", "CNY", "Occupation", "ACTUAL", "EntityInput", "Actual"});
        }
        // Makes the control record table from the saved set before the insert below writes to it.
        BgControlUtils.checkBgControlRecord(model.getLong("id"), busModel, controlDims, List.of());
        // The eight placeholders are filled in order: model id, entity id twice, account id twice,
        // then period, currency and change type. The fixed amount 80 matches the value in the cube
        // cell.
        DB.execute(null, "insert into t_eb_cr" + busModel + "(fid, fmodelid, fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, forgunitid,"
                + " freqaccountid, faccountid, fbgperiodid, fcurrencyid, fctid, famount, fcreatetime, fcreatorid) values (1, ?, 'er_dailyreimbursebill',"
                + " '1001', 'BX-001', 'submit', ?, ?, ?, ?, ?, ?, ?, 80, current_timestamp, 1)", new Object[] {model.getLong("id"), ids.get("Entity"),
                    ids.get("Entity"), ids.get("Account"), ids.get("Account"), ids.get("BudgetPeriod"), ids.get("Currency"), ids.get("ChangeType")});
        // the member combination is an object only the page's opener passes (serialized); the user clicks its row
        List<String> actions = new ArrayList<>(List.of("app:bgm", "param:model=" + model.getPkValue(), "param:dataset=" + dataset.getId(),
                "param:dimKeyValueMap=" + SerializationUtils.serializeToBase64(opened), "select:entryentity1=0", "row:entryentity1=0"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        // The returned view is kept so the grid can be read after the upgrade has run.
        FormView view = launcher.openForm("eb_relqueryexecuterecord", "kd.epm.eb.formplugin.executeanalyse.RelQueryExecuteRecordPlugin", actions);
        // the admin's control record upgrade (the repair page's button, run on its call back) goes over the control record
        // table of the set: it has every column the upgrade adds
        launcher.openForm("eb_ruleaggregate", "kd.epm.eb.formplugin.utils.RuleAggregatePlugin", List.of("click:btnupcontrolrecord",
                "callback:btnupcontrolrecord"));

        // entryentity2 holds the records listed for the clicked row of entryentity1.
        DynamicObjectCollection records = view.getModel().getEntryEntity("entryentity2");
        assertEquals(1, records.size(), out.toString(StandardCharsets.UTF_8));
        assertEquals("BX-001", records.get(0).getString("f_biznumber"));
        // compareTo is used rather than equals, so a stored value with scale, such as 80.00, still
        // matches 80.
        assertEquals(0, new BigDecimal(80).compareTo(records.get(0).getBigDecimal("f_occupy")));
        // Each column in addCRCols, named by p1, must exist on the table after the upgrade.
        assertTrue(BgControlConstant.addCRCols.stream().allMatch(col -> SqlBatchUtils.hasColumn("t_eb_cr" + busModel, col.p1)),
                out.toString(StandardCharsets.UTF_8));
        // The callback line shows the upgrade ran, and the word failed must not appear anywhere in
        // the output.
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("event: clientCallBack btnupcontrolrecord")
                && !out.toString(StandardCharsets.UTF_8).contains("failed"), out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Each call opens the form on a new Launcher with its own buffer and returns everything that
     * launcher printed.
     */
    private static String open(String plugin, DynamicObject model) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).openForm("eb_relqueryexecuterecord", plugin, List.of("app:bgm",
                "param:model=" + model.getPkValue()));
        return out.toString(StandardCharsets.UTF_8);
    }
}
