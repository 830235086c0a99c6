package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The analysis canvas list of the bgm app is behind the product licence; without one it does not open. */
class AnalysisCanvasTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_analysiscanvaslist", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin", List.of("app:bgm"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** A new canvas saved from its edit form (the opener says it is new) gets its layout seeded: a base box and an
     * active simulation box; the canvas list shows it to its creator, the user who saved it, and its view opens the
     * canvas's design page. A category added from the list is its creator's; a second of the same number is refused. */
    @Test
    void newCanvasIsSavedWithBaseAndSimulationBoxes() throws Exception {
        Models.reset();
        Launcher launcher = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8));
        launcher.save("bos_user", List.of("id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=me,name=Me"));

        FormView view = launcher.openForm("eb_analysiscanvas",
                "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin", List.of("param:isAdd=true", "number=CV_1", "name=Sales canvas", "type=1", "op:save"));

        DynamicObjectCollection boxes = QueryServiceHelper.query("eb_analysiscanvas_box", "type,status,bseq",
                new QFilter[] {new QFilter("canvasid", "=", view.getModel().getDataEntity().getPkValue())}, "bseq");
        assertEquals(2, boxes.size(), boxes.toString());
        // the base box (type 1) stays unactivated, the simulation box (type 2) is the active one
        assertEquals(List.of("1 2", "2 1"), List.of(boxes.get(0).getString("type") + " " + boxes.get(0).getString("status"),
                boxes.get(1).getString("type") + " " + boxes.get(1).getString("status")), boxes.toString());
        FormView list = launcher.openForm("eb_analysiscanvaslist", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin",
                List.of("app:eb", "node:treeviewap=all", "row:entryentity=0", "click:b_view"));
        assertEquals("Sales canvas", list.getModel().getEntryRowEntity("entryentity", 0).getString("name"));
        // the canvas's view opens its design page on it
        assertEquals(List.of("form opened: eb_analysiscanvas_design {id=" + view.getModel().getDataEntity().getPkValue() + "}"), list.getShown());
        // a category added in the collect tab's tree is the user's; a second REGION of the user's is refused
        for (String name : List.of("Region", "Region2")) {
            launcher.openForm("eb_analysiscanvaslist", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin", List.of("app:eb", "tab:tabap=tab_collect", "click:cate_add"));
            launcher.openForm("eb_analysiscanvas_cate", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasCateEditPlugin", List.of("number=REGION", "name=" + name, "op:save"));
        }
        assertEquals(List.of("Region"), QueryServiceHelper.query("eb_analysiscanvas_cate", "name", new QFilter[] {new QFilter("number", "=", "REGION"),
                new QFilter("creator", "=", kd.bos.context.RequestContext.get().getCurrUserId())}).stream().map(c -> c.getString("name")).collect(java.util.stream.Collectors.toList()));
    }

    /** The design page opened from the list shows the canvas to its custom control (the init data: its widgets, page
     * settings, design mode for a canvas not released); the layout the control saves (its save event: two images with
     * their places) is kept in the canvas and shown again when the canvas is opened anew; a layout whose table widget
     * carries no model is not saved. */
    @Test
    void theLayoutSavedOnTheDesignPageIsShownAfterReopening(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        String open = "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view";
        String design = "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin";
        launcher.runFile(Files.write(dir.resolve("canvas.txt"), List.of(
                "save bos_user id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=me,name=Me",
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                open, design + " custom:customcontrolap.save={\"itemList\":[{\"id\":\"t1\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Sales\",\"c\":{}}],\"pageConfig\":{}}",
                open, design + " custom:customcontrolap.save={\"itemList\":[{\"id\":\"img0\",\"pid\":\"0\",\"type\":\"image\",\"name\":\"Banner\",\"c\":{\"value\":\"banner.png\"},\"s\":{\"x\":0,\"w\":6}},"
                        + "{\"id\":\"img1\",\"pid\":\"0\",\"type\":\"image\",\"name\":\"Logo\",\"c\":{\"value\":\"logo.png\"},\"s\":{\"x\":6,\"w\":2}}],\"pageConfig\":{\"url\":\"bg.png\"}}",
                open, design)).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        List<JSONObject> sent = sent(shown, null);
        assertEquals(3, sent.size(), shown);
        // first opening: the new canvas has no widgets yet, it is designed (not released) in its active simulation box
        assertEquals(List.of("DATA_INIT", "[]", "true", "", "2"), List.of(sent.get(0).getString("dataType"), sent.get(0).getString("data"),
                sent.get(0).getString("designMode"), sent.get(0).getString("designStatus"), sent.get(0).getString("boxType")));
        // the layout with the table without its model was refused, the one with two images saved
        assertEquals(1, shown.split("success: ").length - 1, shown);
        // reopened: the saved images and page settings come back, the styles left to the client
        JSONObject reopened = sent.get(2);
        assertEquals(List.of("img0 image Banner banner.png null", "img1 image Logo logo.png null"), reopened.getJSONArray("data")
                .toJavaList(JSONObject.class).stream().map(i -> i.getString("id") + " " + i.getString("type") + " " + i.getString("name") + " "
                        + i.getJSONObject("c").getString("value") + " " + i.get("s")).collect(java.util.stream.Collectors.toList()), reopened.toString());
        assertEquals("bg.png", reopened.getJSONObject("pageConfig").getString("url"));
    }

    /** A table widget of the design page is configured through its config page (the control's tabConfig event opens
     * eb_analysiscanvas_table on the widget, the canvas and its box; a DuPont node's dupontConfig its page likewise): the page opens on the model of the canvas's saved
     * layout (a table of model M01) and its data set, the user lays Account out as the tabs and picks each dimension's member in the member pickers; OK
     * returns the table's model, its query reads the cube (A1 100, A2 70 in June for E1) and the control gets the table
     * with the cube's values; OK without the other dimensions' members is refused. */
    @Test
    void aTableConfiguredOnTheDesignPageShowsTheCubeData(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        String table = "form eb_analysiscanvas_table kd.epm.eb.formplugin.analysiscanvas.table.AnalysisCanvasTableConfigPlugin tabdim=,Account,"
                + " row:tabentryentity=0 click:tabdimmember closed:tabMemberCloseCallback=[{\"memberid\":\"${@epm_accountmembertree:A1}\",\"number\":\"A1\","
                + "\"name\":\"A1\",\"scope\":\"10\"},{\"memberid\":\"${@epm_accountmembertree:A2}\",\"number\":\"A2\",\"name\":\"A2\",\"scope\":\"10\"}]";
        String members = "";
        int row = 0;
        for (String m : List.of("epm_entitymembertree:E1", "epm_bperiodmembertree:FY2024.M06", "epm_versionmembertree:V1", "epm_datatypemembertree:Budget",
                "epm_changetypemembertree:CurrentPeriod", "epm_currencymembertree:CNY", "epm_audittrialmembertree:EntityInput", "epm_metricmembertree:Money")) {
            members += " row:entryentity=" + row++ + " click:dimmember closed:memberCloseCallback=selected:" + m;
        }
        String open = "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view";
        String design = "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin";
        lines.addAll(List.of(
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],"
                        + "\"data\":[[100,\"E1\",\"A1\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],[70,\"E1\",\"A2\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}",
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                open, design + " custom:customcontrolap.save={\"itemList\":[{\"id\":\"t0\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Plan\","
                        + "\"c\":{\"tabModel\":{\"model\":\"${@epm_model:M01}\",\"dataset\":\"${@eb_dataset:DS1}\",\"tabs\":[],\"dims\":[]}}}],\"pageConfig\":{}}",
                open, design + " custom:customcontrolap.tabConfig={\"id\":\"t1\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Sales\",\"c\":{\"tabModel\":{\"add\":true}}}",
                table + members + " click:btn_ok",
                open, design + " custom:customcontrolap.tabConfig={\"id\":\"t2\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Other\",\"c\":{\"tabModel\":{\"add\":true}}}",
                table + " click:btn_ok",
                open, design + " custom:customcontrolap.dupontConfig={\"id\":\"d1\",\"pid\":\"0\",\"type\":\"dupontnode\",\"name\":\"Cost\",\"c\":{}}",
                "form eb_analysiscanvas_dupont kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDupontConfigPlugin click:indexdimmember closed:closeCallbackIndexDimmember="
                        + "selected:epm_accountmembertree:A2" + members.replace("closed:memberCloseCallback", "closed:varMemberCloseCallback") + " click:btn_ok"));
        launcher.runFile(Files.write(dir.resolve("table.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("view eb_analysiscanvas_design form opened: eb_analysiscanvas_table {customItem={\"id\":\"t1\""), shown);
        List<JSONObject> updates = sent(shown, "DATA_UPDATE");
        assertEquals(2, updates.size(), shown);
        JSONObject sales = updates.get(0).getJSONArray("data").getJSONObject(0);
        assertEquals("t1 0 [{\"Account\":\"A1\",\"value\":\"100\"},{\"Account\":\"A2\",\"value\":\"70\"}]", sales.getString("id") + " " + sales.getIntValue("code")
                + " " + sales.getJSONObject("c").getJSONObject("tabModel").getString("datas"), sales.toString());
        // the second table's OK without the members of the other dimensions is refused
        assertTrue(shown.contains("failed: kd.bos.exception.KDBizException: 请配置Entity的维度成员。"), shown);
        // a DuPont node configured through its page (dupontConfig) gets its indicator A2 from the cube
        JSONObject cost = updates.get(1).getJSONArray("data").getJSONObject(0);
        assertEquals("d1 A2 70", cost.getString("id") + " " + cost.getJSONObject("c").getJSONObject("dupontModel").getJSONArray("dupontConfig").getJSONObject(0).getString("num")
                + " " + cost.getJSONObject("c").getJSONObject("dupontModel").getJSONArray("dupontConfig").getJSONObject(0).getString("value"), cost.toString());
    }

    /** A table whose saved configuration holds org E1 (and the tabs A1, A2) is configured again: its config page opens
     * the org's member picker on E1 (the picker's parameter holds the member chosen before); E2 picked there and OK, the
     * table keeps its tabs and the control gets E2's cube values. */
    @Test
    void aTableConfiguredAgainOpensItsPickerOnItsOrg(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        StringBuilder tabModel = new StringBuilder("{\"model\":\"${@epm_model:M01}\",\"dataset\":\"${@eb_dataset:DS1}\",\"tabDims\":\",Account,\","
                + "\"tabs\":[{\"dim\":\"Account\",\"s\":true,\"mems\":[{\"num\":\"A1\",\"scope\":10},{\"num\":\"A2\",\"scope\":10}]}],\"dims\":[");
        for (String dim : List.of("Entity:E1", "BudgetPeriod:FY2024.M06", "Version:V1", "DataType:Budget", "ChangeType:CurrentPeriod", "Currency:CNY",
                "AuditTrail:EntityInput", "Metric:Money")) {
            tabModel.append(tabModel.charAt(tabModel.length() - 1) == '[' ? "" : ",").append("{\"dim\":\"").append(dim.split(":")[0])
                    .append("\",\"s\":true,\"mems\":[{\"num\":\"").append(dim.split(":")[1]).append("\",\"scope\":10}]}");
        }
        String table = "{\"id\":\"t0\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Plan\",\"c\":{\"tabModel\":" + tabModel + "]}}}";
        String open = "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view";
        String design = "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin";
        lines.addAll(List.of(
                "save epm_entitymembertree model=@epm_model:M01,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,number=E2,name=E2,longnumber=Entity!E2,level=2,dseq=1,isleaf=true",
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],"
                        + "\"data\":[[100,\"E1\",\"A1\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],[300,\"E2\",\"A1\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],"
                        + "[20,\"E2\",\"A2\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}",
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                open, design + " custom:customcontrolap.save={\"itemList\":[" + table + "],\"pageConfig\":{}}",
                open, design + " custom:customcontrolap.tabConfig=" + table,
                "form eb_analysiscanvas_table kd.epm.eb.formplugin.analysiscanvas.table.AnalysisCanvasTableConfigPlugin row:entryentity=0 click:dimmember",
                "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 row:billlistap=@epm_entitymembertree:E2 click:btn_sure",
                "on eb_analysiscanvas_table click:btn_ok"));
        launcher.runFile(Files.write(dir.resolve("again.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("form opened: eb_memberf7 {Member_F7_Param={") && shown.contains("\"selectIds\":[\""
                + QueryServiceHelper.queryOne("epm_entitymembertree", "id", new QFilter[] {new QFilter("number", "=", "E1")}).getLong("id") + "@10\"]"), shown);
        List<JSONObject> updates = sent(shown, "DATA_UPDATE");
        JSONObject t0 = updates.get(updates.size() - 1).getJSONArray("data").getJSONObject(0);
        assertEquals("[{\"Account\":\"A1\",\"value\":\"300\"},{\"Account\":\"A2\",\"value\":\"20\"}]", t0.getJSONObject("c").getJSONObject("tabModel").getString("datas"), shown);
    }

    /** A bar chart (A1, A2 by E1) and a DuPont node (indicator A2) saved in the layout, their config pages opened again
     * and confirmed as they are: each keeps its saved members, and the control gets their cube values. */
    @Test
    void aChartAndADupontNodeConfiguredAgainKeepTheirMembers(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        StringBuilder dims = new StringBuilder("[");
        for (String dim : List.of("BudgetPeriod:FY2024.M06", "Version:V1", "DataType:Budget", "ChangeType:CurrentPeriod", "Currency:CNY", "AuditTrail:EntityInput", "Metric:Money")) {
            dims.append(dims.length() == 1 ? "" : ",").append("{\"dim\":\"").append(dim.split(":")[0]).append("\",\"s\":true,\"mems\":[{\"num\":\"")
                    .append(dim.split(":")[1]).append("\",\"scope\":10}]}");
        }
        String source = "\"model\":\"${@epm_model:M01}\",\"dataset\":\"${@eb_dataset:DS1}\",";
        String chart = "{\"id\":\"c0\",\"pid\":\"0\",\"type\":\"chart\",\"name\":\"Bars\",\"c\":{\"chartModel\":{" + source + "\"type\":\"bar\",\"horDim\":\"Account\","
                + "\"horMems\":[{\"num\":\"A1\",\"scope\":10},{\"num\":\"A2\",\"scope\":10}],\"chartConfig\":[{\"serDim\":\"Entity\",\"serMems\":[{\"num\":\"E1\",\"scope\":10}],"
                + "\"dims\":" + dims + "]}]}}}";
        String dupont = "{\"id\":\"d0\",\"pid\":\"0\",\"type\":\"dupontnode\",\"name\":\"Cost\",\"c\":{\"dupontModel\":{" + source
                + "\"dupontConfig\":[{\"dim\":\"Account\",\"num\":\"A2\",\"dims\":" + "[{\"dim\":\"Entity\",\"s\":true,\"mems\":[{\"num\":\"E1\",\"scope\":10}]}," + dims.substring(1) + "]}]}}}";
        String open = "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view";
        String design = "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin custom:customcontrolap.";
        lines.addAll(List.of(
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],"
                        + "\"data\":[[100,\"E1\",\"A1\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],[70,\"E1\",\"A2\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}",
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                open, design + "save={\"itemList\":[" + chart + "," + dupont + "],\"pageConfig\":{}}",
                open, design + "chartConfig=" + chart, "form eb_analysiscanvas_parent kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartParentPlugin",
                "form eb_analysiscanvas_bar kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBarChildPlugin opener:click:btn_ok",
                open, design + "dupontConfig=" + dupont, "form eb_analysiscanvas_dupont kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDupontConfigPlugin click:btn_ok"));
        launcher.runFile(Files.write(dir.resolve("again.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        List<JSONObject> updates = sent(shown, "DATA_UPDATE").stream().map(d -> d.getJSONArray("data").getJSONObject(0).getJSONObject("c"))
                .collect(java.util.stream.Collectors.toList());
        assertEquals(2, updates.size(), shown);
        assertEquals(List.of("A1 100", "A2 70"), updates.get(0).getJSONObject("chartModel").getJSONArray("serVals").getJSONObject(0).getJSONArray("axisList")
                .toJavaList(JSONObject.class).stream().map(a -> a.getString("num") + " " + a.getString("value")).collect(java.util.stream.Collectors.toList()), shown);
        JSONObject cost = updates.get(1).getJSONObject("dupontModel").getJSONArray("dupontConfig").getJSONObject(0);
        assertEquals("A2 70", cost.getString("num") + " " + cost.getString("value"), shown);
    }

    /** A bar chart widget of the design page is configured through the chart config page (the control's chartConfig
     * event opens eb_analysiscanvas_parent on the widget, the canvas and its box; the parent opens the bar chart's page in
     * its container on the user's last model and data set): the user takes Account A1, A2 as the horizontal axis, Entity E1
     * as the series and each other dimension's member; the parent's OK has the child build the chart model and hand it back
     * through the parent, the chart's query reads the cube and the control gets the chart with A1 100, A2 70; an OK before
     * the other dimensions' members are picked is refused. */
    @Test
    void aBarChartConfiguredOnTheDesignPageShowsTheCubeData(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        String bar = "form eb_analysiscanvas_bar kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartBarChildPlugin horizontaldim=Account"
                + " click:herizontaldimrange closed:chartHorRangeCloseCallback=[{\"memberid\":\"${@epm_accountmembertree:A1}\",\"number\":\"A1\",\"name\":\"A1\",\"scope\":\"10\"},"
                + "{\"memberid\":\"${@epm_accountmembertree:A2}\",\"number\":\"A2\",\"name\":\"A2\",\"scope\":\"10\"}] serialdim=Entity click:serialdimrange"
                + " closed:chartSerRangeCloseCallback=[{\"memberid\":\"${@epm_entitymembertree:E1}\",\"number\":\"E1\",\"name\":\"E1\",\"scope\":\"10\"}] opener:click:btn_ok";
        int row = 0;
        for (String m : List.of("epm_bperiodmembertree:FY2024.M06", "epm_versionmembertree:V1", "epm_datatypemembertree:Budget",
                "epm_changetypemembertree:CurrentPeriod", "epm_currencymembertree:CNY", "epm_audittrialmembertree:EntityInput", "epm_metricmembertree:Money")) {
            bar += " row:entryentity=" + row++ + " click:dimmember closed:chartMemberCloseCallback=selected:" + m;
        }
        lines.addAll(List.of(
                "service ShrekService save {\"modelNumber\":\"M01\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],"
                        + "\"data\":[[100,\"E1\",\"A1\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],[70,\"E1\",\"A2\",\"FY2024.M06\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}",
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                "save eb_analysiscanvas_usersel canvasid=${@eb_analysiscanvas:CV_1}L,modelid=${@epm_model:M01}L,datasetid=${@eb_dataset:DS1}L,modifierid="
                        + kd.bos.context.RequestContext.get().getCurrUserId() + "L",
                "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view",
                "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin custom:customcontrolap.chartConfig="
                        + "{\"id\":\"c1\",\"pid\":\"0\",\"type\":\"chart\",\"name\":\"Bars\",\"c\":{\"chartModel\":{\"add\":true}}}",
                "form eb_analysiscanvas_parent kd.epm.eb.formplugin.analysiscanvas.chart.AnalysisCanvasChartParentPlugin", bar,
                "on eb_analysiscanvas_parent click:btn_ok"));
        launcher.runFile(Files.write(dir.resolve("chart.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // the OK before the other dimensions' members are picked is refused
        assertTrue(shown.contains("failed: kd.bos.exception.KDBizException: 请配置BudgetPeriod的维度成员。"), shown);
        List<JSONObject> updates = sent(shown, "DATA_UPDATE");
        assertEquals(1, updates.size(), shown);
        JSONObject chart = updates.get(0).getJSONArray("data").getJSONObject(0);
        JSONObject serial = chart.getJSONObject("c").getJSONObject("chartModel").getJSONArray("serVals").getJSONObject(0);
        assertEquals("c1 0 E1 [A1 100, A2 70]", chart.getString("id") + " " + chart.getIntValue("code") + " " + serial.getString("serial") + " "
                + serial.getJSONArray("axisList").toJavaList(JSONObject.class).stream().map(a -> a.getString("num") + " " + a.getString("value"))
                        .collect(java.util.stream.Collectors.toList()), chart.toString());
    }

    /** On the sandbox list of a new canvas the user selects its simulation box and then its base box and deletes them:
     * the base box is refused, no deletion is offered and both boxes stay. */
    @Test
    void deletingTheBaseBoxAmongSeveralSelectedBoxesIsRefused() throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        FormView canvas = launcher.openForm("eb_analysiscanvas", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin",
                List.of("param:isAdd=true", "number=CV_1", "name=Sales canvas", "type=1", "op:save"));
        Object canvasId = canvas.getModel().getDataEntity().getPkValue();
        DynamicObjectCollection boxes = QueryServiceHelper.query("eb_analysiscanvas_box", "id,type",
                new QFilter[] {new QFilter("canvasid", "=", canvasId)}, "bseq");

        FormView list = launcher.openForm("eb_analysiscanvas_boxlist", "kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasBoxListPlugin",
                List.of("param:canvasId=text:" + canvasId, "select:billlistap=" + boxes.get(1).getLong("id") + ";" + boxes.get(0).getLong("id"), "item:btn_del"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("基准沙盘不能删除。") && list.getShown().stream().noneMatch(s -> s.startsWith("confirm")), shown);
        assertEquals(2, QueryServiceHelper.query("eb_analysiscanvas_box", "id", new QFilter[] {new QFilter("canvasid", "=", canvasId)}).size(), shown);
    }

    /** The table config page opened on a new canvas that has no model or data set to default to opens with both empty;
     * the user picks the model M01 and its data set DS1 is taken. */
    @Test
    void aTableOfANewCanvasTakesTheDataSetOfTheModelPicked(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        lines.addAll(List.of(
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view",
                "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin custom:customcontrolap.tabConfig="
                        + "{\"id\":\"t1\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Sales\",\"c\":{\"tabModel\":{\"add\":true}}}"));
        launcher.runFile(Files.write(dir.resolve("table.txt"), lines).toString());

        FormView table = launcher.openForm("eb_analysiscanvas_table", "kd.epm.eb.formplugin.analysiscanvas.table.AnalysisCanvasTableConfigPlugin", List.of("model=M01"));

        String shown = out.toString(StandardCharsets.UTF_8);
        DynamicObject dataset = (DynamicObject) table.getModel().getValue("dataset");
        assertEquals("DS1", dataset == null ? null : dataset.getString("number"), shown);
    }

    /** A new business indicator element's config page opens on the canvas's data set; its OK without a main
     * indicator member chosen is refused with the prompt to choose one. */
    @Test
    void aNewBizIndicatorsOkWithoutAMainMemberAsksForIt(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        String open = "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view";
        String design = "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin";
        lines.addAll(List.of(
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                open, design + " custom:customcontrolap.save={\"itemList\":[{\"id\":\"t0\",\"pid\":\"0\",\"type\":\"table\",\"name\":\"Plan\","
                        + "\"c\":{\"tabModel\":{\"model\":\"${@epm_model:M01}\",\"dataset\":\"${@eb_dataset:DS1}\",\"tabs\":[],\"dims\":[]}}}],\"pageConfig\":{}}",
                open, design + " custom:customcontrolap.bizConfig={\"id\":\"b1\",\"pid\":\"0\",\"type\":\"bizindicator\",\"name\":\"KPI\",\"c\":{\"bizModel\":{\"add\":true}}}",
                "form eb_analysiscanvas_biz kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasBizIndicatorConfigPlugin click:btn_ok"));
        launcher.runFile(Files.write(dir.resolve("biz.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("KDBizException: 请选择主指标成员。"), shown);
    }

    /** A split element's config page opened on its model (data set DS1, Entity's view OV): the user clears the data set,
     * the page puts DS1 back, and OK returns the split with Entity's view OV still in it. */
    @Test
    void aSplitWhoseDataSetIsClearedAndPutBackKeepsItsViews(@TempDir Path dir) throws Exception {
        Models.reset();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> lines = BudgetControlTest.controlledModel();
        StringBuilder dims = new StringBuilder();
        for (String dim : List.of("Entity:E1", "BudgetPeriod:FY2024.M06", "Version:V1", "DataType:Budget", "ChangeType:CurrentPeriod", "Currency:CNY",
                "AuditTrail:EntityInput", "Metric:Money")) {
            dims.append(dims.length() == 0 ? "" : ",").append("{\"dim\":\"").append(dim.split(":")[0]).append("\",\"s\":true,\"mems\":[{\"num\":\"")
                    .append(dim.split(":")[1]).append("\",\"scope\":10}]}");
        }
        lines.addAll(List.of(
                "save eb_dimensionview model=@epm_model:M01,dimension=@epm_dimension:Entity,number=OV,name=Orgs",
                "form eb_analysiscanvas kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasEditPlugin param:isAdd=true number=CV_1 name=Sales type=1 op:save",
                "form eb_analysiscanvaslist kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasListPlugin app:eb node:treeviewap=all row:entryentity=0 click:b_view",
                "form eb_analysiscanvas_design kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasDesignPlugin custom:customcontrolap.splitConfig={\"model\":\"${@epm_model:M01}\","
                        + "\"dataset\":\"${@eb_dataset:DS1}\",\"dimensionViews\":{\"Entity\":\"${@eb_dimensionview:OV}\"},\"dim\":\"Account\","
                        + "\"member\":{\"num\":\"A1\",\"scope\":10},\"dims\":[" + dims + "]}",
                "form eb_analysiscanvas_split kd.epm.eb.formplugin.analysiscanvas.AnalysisCanvasSplitConfigPlugin dataset= click:btn_ok"));
        launcher.runFile(Files.write(dir.resolve("split.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        List<JSONObject> events = sent(shown, "EVENT");
        assertEquals(1, events.size(), shown);
        JSONObject split = events.get(0).getJSONObject("data");
        assertEquals(QueryServiceHelper.queryOne("eb_dimensionview", "id", new QFilter[] {new QFilter("number", "=", "OV")}).getString("id"),
                split.getJSONObject("dimensionViews").getString("Entity"), split.toString());
    }

    /** A simulation box's data read into its table: a table the box holds no data of keeps none of the changed members it had. */
    @Test
    void aTableTheBoxHoldsNoDataOfKeepsNoChangedMembers() {
        kd.epm.eb.business.analysiscanvas.model.CustomItem item = new kd.epm.eb.business.analysiscanvas.model.CustomItem();
        item.setId("t2");
        item.setType("table2");
        item.setC(new JSONObject().fluentPut("tableModel", new JSONObject().fluentPut("changeMembers", List.of(java.util.Map.of("Entity", "E1")))));

        new kd.epm.eb.business.analysiscanvas.item.Table2ItemService().getDataFromBox(List.of(item), null, null, java.util.Map.of("t1", "{}"), null);

        assertEquals(null, kd.epm.eb.business.analysiscanvas.model.ModelHelper.getModel(item,
                kd.epm.eb.business.analysiscanvas.model.TableModel.class).getChangeMembers());
    }

    /** Likewise a DuPont node, a slider and a report the box holds no data of keep none of the changed members they had. */
    @Test
    void aDupontNodeSliderOrReportTheBoxHoldsNoDataOfKeepsNoChangedMembers() {
        for (String[] type : new String[][] {{"dupontnode", "dupontModel"}, {"slider", "varModel"}, {"report", "reportModel"}}) {
            kd.epm.eb.business.analysiscanvas.model.CustomItem item = new kd.epm.eb.business.analysiscanvas.model.CustomItem();
            item.setId("d2");
            item.setType(type[0]);
            item.setC(new JSONObject().fluentPut(type[1], new JSONObject().fluentPut("changeMembers", List.of(java.util.Map.of("Entity", "E1")))));

            kd.epm.eb.business.analysiscanvas.item.ItemService.getInstance(type[0]).getDataFromBox(List.of(item), null, null, java.util.Map.of("t1", "{}"), null);

            assertEquals(null, item.getC().getJSONObject(type[1]).get("changeMembers"), type[0]);
        }
    }

    /** What the design page sent its canvas control (of the data type given, or all), decompressed as the control reads it. */
    private static List<JSONObject> sent(String shown, String dataType) {
        return shown.lines().filter(l -> l.startsWith("view eb_analysiscanvas_design data customcontrolap: "))
                .map(l -> JSON.parseObject(kd.epm.eb.business.analysiscanvas.AnalysisCanvasUtils.unCompressData(JSON.parseObject(l.substring(l.indexOf(": ") + 2), String.class))))
                .filter(d -> dataType == null || dataType.equals(d.getString("dataType"))).collect(java.util.stream.Collectors.toList());
    }
}
