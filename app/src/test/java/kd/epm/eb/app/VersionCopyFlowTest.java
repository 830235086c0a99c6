/*
 * Exercises version copy from three entry points: the API service, the execute form of a saved
 * scheme, and the data validation page. The cube helper builds a command script for model 900 with
 * six dimensions, an Entity view, a business model, a data set and three stored cells. The cells
 * helper reads the cube back through the data query page, keyed by org and version. The API tests
 * start a copy with copyExecuteV1, poll getVersionExecuteProgressV1 while the status is 4, then
 * read target cells with an OLAP select. The form tests run Launcher scripts, poll the copy record
 * or wait, and compare records, messages and cells.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.entity.api.ApiResult;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** A version copy started through the "VersionCopyApiService" writes the source version's cells of the chosen entities into the target version. */
class VersionCopyFlowTest {

    @Test
    void copyWritesSourceCellsIntoTargetVersionOnly() throws Exception {
        Models.reset();
        // The order of dims fixes the layout of each data row saved below: the value first, then
        // one member per dimension in this order.
        List<String> dims = List.of("Entity", "Account", "Version", "DataType", "BudgetPeriod", "AuditTrail");
        DynamicObject model = Models.model("VC", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1"}, {"Version", "V1", "V2"},
            {"DataType", "D1"}, {"BudgetPeriod", "P1"}, {"AuditTrail", "T1"}});
        long datasetId = Models.dataset(model, "VC", dims.toArray(new String[0])).getId();
        // Each account numbered A1 gets the data set id and is saved one at a time.
        for (DynamicObject account : BusinessDataServiceHelper.load("epm_accountmembertree", "id", new QFilter[] {new QFilter("number", "=", "A1")})) {
            account.set("dataset", datasetId);
            SaveServiceHelper.save(new DynamicObject[] {account});
        }
        // Three cells are saved: V1 holds E1 100 and E2 200, and V2 already holds E2 7.
        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "VC", "dimensions", dims,
                "data", List.of(List.of(100, "E1", "A1", "V1", "D1", "P1", "T1"), List.of(200, "E2", "A1", "V1", "D1", "P1", "T1"),
                        List.of(7, "E2", "A1", "V2", "D1", "P1", "T1")))));

        // The copy runs from V1 to V2 and is limited to entity E1, data type D1 and period P1; the
        // period list key is spelled priodNumbers.
        ApiResult started = DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "copyExecuteV1", new LinkedHashMap<>(Map.of(
                "modelNumber", "VC", "businessModelNumber", "VC", "srcVersion", "V1", "targetVersion", "V2",
                "datatypeNumbers", List.of("D1"), "priodNumbers", List.of("P1"), "entityNumbers", List.of("E1"))));
        String recordId = String.valueOf(((Map<?, ?>) started.getData()).get("recordId"));
        Map<?, ?> progress = null;
        // Polls up to 100 times, 50 ms apart, while no progress has been read or its status is 4.
        // Any other status ends the loop, and the status must then be 1.
        for (int i = 0; i < 100 && (progress == null || "4".equals(progress.get("status"))); i++) {
            Thread.sleep(50);
            progress = (Map<?, ?>) ((ApiResult) DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "getVersionExecuteProgressV1",
                    Map.of("modelNumber", "VC", "recordId", recordId))).getData();
        }

        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        // Both entities but only V2 are read, so an overwritten E2 cell would show as 200 instead
        // of 7.
        select.addFilter("Entity", "E1", "E2");
        select.addFilter("Version", "V2");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        Map<String, Object> target = new TreeMap<>();
        for (IKDCell cell : cells) {
            // Keys are the cell's member numbers as printed by Arrays.toString, for example [E1,
            // V2]; the TreeMap keeps them sorted so the string comparison is stable.
            target.put(Arrays.toString(cell.getMeta().getNumber()), cell.getValue().getValue());
        }
        assertEquals("1", progress.get("status"), String.valueOf(progress));
        // E1's 100 is copied into V2. E2's V2 cell keeps 7 because E2 was not among the entity
        // numbers.
        assertEquals("{[E1, V2]=100, [E2, V2]=7}", target.toString());
    }

    /** The execute form of a saved scheme (V1 to V2, data type D1, period P1, trail T1) finds the source cells in the
     * model's cube, asks before overwriting V2's cell, copies V1's cells into V2 (read back on the data page) and records
     * the copy; a scheme copying a version onto itself is refused. The model's stored number is its cube's (CUBE, its
     * shown number and its id), its cube built by the cube check and its accounts added by the dimension check. */
    @Test
    void executeFormCopiesByTheScheme(@TempDir Path dir) throws Exception {
        Models.reset();
        // Scheme 777 copies V1 to V2 for P1 and D1, with trail T1 on both sides. Scheme 778 names
        // V1 as both source and target.
        StringBuilder seed = cube();
        seed.append("save eb_versioncopyscheme id=777L,schemenum=S1,schemename=Copy1,model=@epm_model:900,businessmodel=@eb_businessmodel:VC,"
                + "srcversion=@epm_versionmembertree:V1,tarversion=@epm_versionmembertree:V2,ent_period[0].period=@epm_bperiodmembertree:P1,"
                + "ent_srctrial[0].srctrial=@epm_audittrialmembertree:T1,ent_tartrial[0].tartrial=@epm_audittrialmembertree:T1,"
                + "ent_datatype[0].datatype=@epm_datatypemembertree:D1\n");
        seed.append(("save eb_versioncopyscheme id=778L,schemenum=S2,schemename=Same,model=@epm_model:900,businessmodel=@eb_businessmodel:VC,"
                + "srcversion=@epm_versionmembertree:V1,tarversion=@epm_versionmembertree:V1,ent_period[0].period=@epm_bperiodmembertree:P1,"
                + "ent_datatype[0].datatype=@epm_datatypemembertree:D1\n"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("seed.txt"), seed).toString());

        // The Yes answer lets the copy proceed over E2's existing V2 cell of 7.
        launcher.openForm("eb_executeversioncopy", "kd.epm.eb.formplugin.versioncopy.VersionCopyExecutePlugin", List.of("param:pkid=777L", "click:execute",
                "confirm:copy_comfirm=Yes"));
        String status = null;
        // Polls the copy record up to 100 times, 50 ms apart, until its status is 1. A missing
        // record leaves status null, and the loop goes on.
        for (int i = 0; i < 100 && !"1".equals(status); i++) {
            Thread.sleep(50);
            DynamicObject record = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_versioncopyrecord", "status", null);
            status = record == null ? null : record.getString("status");
        }

        DynamicObject record = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_versioncopyrecord", "status,msg,srcversion.number,tarversion.number", null);
        assertEquals("1 版本复制成功 V1 V2", status + " " + record.getString("msg") + " " + record.getString("srcversion.number") + " "
                + record.getString("tarversion.number"), out.toString(StandardCharsets.UTF_8));
        // Scheme 778 is executed with no confirm step, and the refusal must appear among the shown
        // messages.
        FormView same = launcher.openForm("eb_executeversioncopy", "kd.epm.eb.formplugin.versioncopy.VersionCopyExecutePlugin", List.of("param:pkid=778L",
                "click:execute"));
        assertTrue(same.getShown().toString().contains("源版本和目标版本不允许相同"), same.getShown().toString());

        // Scheme 777 names no entities, so both E1 and E2 are copied: E2's V2 cell of 7 becomes
        // 200, and the V1 cells are unchanged.
        assertEquals("{E1 E1 V1 V1=100, E1 E1 V2 V2=100, E2 E2 V1 V1=200, E2 E2 V2 V2=200}", cells(launcher));
    }

    /** Validation mode: the validation page (eb_datavalidationlist) lists the orgs of the org view of the validation scheme in
     * force; its execute opens the org picker, no org picked is refused; E1 and E2 picked, the execute form asks before
     * overwriting E2's V2 cell and copies them; its progress bar's last poll returns to the page, which shows its success and
     * the run's executor and status on the org rows. */
    @Test
    void validationPageCopiesThePickedOrgs(@TempDir Path dir) throws Exception {
        Models.reset();
        // The same picker line is used twice: first closed with nothing picked, then with the E1
        // and E2 rows picked.
        String picker = "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 ";
        // Script order: scheme 779 in validation mode (schemetype 1) on view EV, with effective
        // and expiration dates around the run; the page's execute; the empty picker, which draws
        // the refusal tip; execute again with E1 and E2 picked; the execute form's Yes; then a
        // wait step for the copy.
        StringBuilder commands = cube().append("save eb_versioncopyscheme id=779L,schemenum=S3,schemename=Valid,schemetype=1,model=@epm_model:900,"
                + "businessmodel=@eb_businessmodel:VC,srcversion=@epm_versionmembertree:V1,tarversion=@epm_versionmembertree:V2,orgview=@eb_dimensionview:EV,"
                + "ent_period[0].period=@epm_bperiodmembertree:P1,ent_datatype[0].datatype=@epm_datatypemembertree:D1,effectivedate=2020-01-01,"
                + "expirationdate=2099-12-31\nform eb_datavalidationlist kd.epm.eb.formplugin.versioncopy.VersionDataValidationPlugin model=900 "
                + "bussinessmodel=VC item:execute\n" + picker + "click:btn_sure\non eb_datavalidationlist item:execute\n" + picker
                + "row:billlistap=@epm_entitymembertree:E1 row:billlistap=@epm_entitymembertree:E2 click:btn_sure\n"
                + "form eb_executeversioncopy kd.epm.eb.formplugin.versioncopy.VersionCopyExecutePlugin confirm:copy_comfirm=Yes\nwait 2\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("validate.txt"), commands).toString());

        String printed = out.toString(StandardCharsets.UTF_8);
        // All three messages are looked for anywhere in the shared printed output, in any order.
        assertTrue(printed.contains("tip: 请先选择需要执行的组织") && printed.contains("closed: eb_executeversioncopy")
                && printed.contains("success: 数据生效执行成功"), printed);
        // The tree rows are read from the eb_datavalidationlist form as the Launcher holds it
        // after the script has run.
        List<String> rows = launcher.actOn("eb_datavalidationlist", List.of()).getModel().getEntryEntity("treeentryentity").stream()
                .map(r -> r.getString("entitynum") + " " + r.getString("executorname") + " " + r.getString("status")).toList();
        // The root row Entity has an empty executor and status, which leaves two spaces after its
        // number; each picked org shows Admin and a success status.
        assertEquals("[Entity  , E1 Admin 成功, E2 Admin 成功]", rows.toString(), printed);
        assertEquals("{E1 E1 V1 V1=100, E1 E1 V2 V2=100, E2 E2 V1 V1=200, E2 E2 V2 V2=200}", cells(launcher));
        // the copy's record is listed with the names of its orgs (its list's data provider joins them)
        launcher.openForm("eb_copyrecordlist", "kd.epm.eb.formplugin.versioncopy.VersionCopyRecordListPlugin", List.of("param:model=900L"));
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("entitytext=E1,E2"), out.toString(StandardCharsets.UTF_8));
    }

    /** The model VC (id 900) with its cube: V1's cells E1 100 and E2 200, V2's E2 7. */
    private static StringBuilder cube() {
        // Each row holds a dimension number, its member tree infix (epm_<infix>membertree) and its
        // leaf members.
        String[][] dims = {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1"}, {"Version", "version", "V1", "V2"},
            {"DataType", "datatype", "D1"}, {"BudgetPeriod", "bperiod", "P1"}, {"AuditTrail", "audittrial", "T1"}};
        // The model's stored number is CUBEVC900 and its shown number is VC. The admin user gets a
        // model permission entry on it.
        StringBuilder seed = new StringBuilder("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p\n"
                + "save epm_model id=900L,number=CUBEVC900,shownumber=VC,name=VC,reporttype=4,datasource=@epm_datasource:ds\nsave bos_user id=10001L,number=admin,name=Admin\n"
                + "save epm_modelperm model=@epm_model:900,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1\n");
        StringBuilder datasetDims = new StringBuilder();
        // A dimension's dseq is its index d, from 0 to 5. Each leaf's dseq is its column index m,
        // so it starts at 2 because columns 0 and 1 hold the names.
        for (int d = 0; d < dims.length; d++) {
            String tree = "epm_" + dims[d][1] + "membertree";
            seed.append("save epm_dimension model=@epm_model:900,number=").append(dims[d][0]).append(",name=").append(dims[d][0]).append(",shortnumber=")
                    .append(dims[d][0]).append(",membermodel=").append(tree).append(",dseq=").append(d).append(",issysdimension=true\n");
            seed.append("save ").append(tree).append(" model=@epm_model:900,dimension=@epm_dimension:").append(dims[d][0]).append(",number=").append(dims[d][0])
                    .append(",name=").append(dims[d][0]).append(",longnumber=").append(dims[d][0]).append(",level=1,isleaf=false\n");
            for (int m = 2; m < dims[d].length; m++) {
                seed.append("save ").append(tree).append(" model=@epm_model:900,dimension=@epm_dimension:").append(dims[d][0]).append(",parent=@").append(tree)
                        .append(':').append(dims[d][0]).append(",number=").append(dims[d][m]).append(",name=").append(dims[d][m]).append(",longnumber=")
                        .append(dims[d][0]).append('!').append(dims[d][m]).append(",level=2,dseq=").append(m).append(",isleaf=true\n");
            }
            // One data set dimension entry is collected per dimension and appended to the data set
            // line further down.
            datasetDims.append(",entryentity[").append(d).append("].datasetdim=@epm_dimension:").append(dims[d][0]);
        }
        // View EV lists the root Entity at level 1 and E1 and E2 under it. The root's long number
        // is its number alone, while each leaf's is prefixed with Entity!.
        seed.append("save eb_dimensionview model=@epm_model:900,dimension=@epm_dimension:Entity,number=EV,name=EV\n");
        for (String org : new String[] {"Entity", "E1", "E2"}) {
            boolean root = "Entity".equals(org);
            seed.append("save eb_viewmember model=@epm_model:900,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:")
                    .append(org).append("}L,longnumber=").append(root ? "" : "Entity!").append(org).append(",number=").append(org).append(",name=").append(org).append(root ? ",level=1,isleaf=false\n"
                            : ",parent=@eb_viewmember:Entity,level=2,isleaf=true\n");
        }
        seed.append("save eb_businessmodel model=@epm_model:900,number=VC,name=VC,viewentry[0].dimension=@epm_dimension:Entity,viewentry[0].view=@eb_dimensionview:EV\n");
        seed.append("save eb_dataset model=@epm_model:900,number=VC,name=VC,businessmodel=@eb_businessmodel:VC").append(datasetDims).append('\n');
        // A1 is saved again by id, now pointing at data set VC, which exists only once the line
        // before has run.
        seed.append("save epm_accountmembertree id=${@epm_accountmembertree:A1},dataset=@eb_dataset:VC\n");
        // The cube check and the account dimension check both run before any cell is saved through
        // ShrekService.
        seed.append("service OlapCheckService checkCube 900L 0L\nservice OlapCheckService checkDimension 900L ${@epm_dimension:Account}L 0L\n");
        // The same three cells as in the API test: V1 E1 100, V1 E2 200 and V2 E2 7.
        seed.append("service ShrekService save {\"modelNumber\":\"VC\",\"dimensions\":[\"Entity\",\"Account\",\"Version\",\"DataType\",\"BudgetPeriod\","
                + "\"AuditTrail\"],\"data\":[[100,\"E1\",\"A1\",\"V1\",\"D1\",\"P1\",\"T1\"],[200,\"E2\",\"A1\",\"V1\",\"D1\",\"P1\",\"T1\"],"
                + "[7,\"E2\",\"A1\",\"V2\",\"D1\",\"P1\",\"T1\"]]}\n");
        return seed;
    }

    /** The cells of the model's cube, as its data query page (eb_datadelete) finds them. */
    private static String cells(Launcher launcher) throws Exception {
        // Builds a single space-separated step list in which each dimension's row is selected and
        // its member picker closed with the picked members as JSON. The list is later split on
        // spaces, so no member number may contain a space.
        StringBuilder pick = new StringBuilder("param:MODELID=900L dataset=VC");
        String[][] picked = {{"E1", "E2"}, {"A1"}, {"V1", "V2"}, {"D1"}, {"P1"}, {"T1"}};
        for (int d = 0; d < picked.length; d++) {
            pick.append(" row:dimensions=").append(d).append(" closed:selectmembers=[");
            for (int m = 0; m < picked[d].length; m++) {
                // Members are written as comma-separated JSON objects, with scope passed as 10.
                pick.append(m > 0 ? "," : "").append("{\"number\":\"").append(picked[d][m]).append("\",\"name\":\"").append(picked[d][m]).append("\",\"scope\":\"10\"}");
            }
            pick.append(']');
        }
        FormView query = launcher.openForm("eb_datadelete", "kd.epm.eb.formplugin.datadelete.DataDeletePlugin",
                List.of((pick + " item:btnquerydata").split(" ")));
        // Keys join the row's orgunit and version with a space; the TreeMap sorts them so the
        // returned string is stable.
        Map<String, Object> cells = new TreeMap<>();
        for (DynamicObject row : query.getModel().getEntryEntity("entryentity")) {
            cells.put(row.getString("orgunit") + " " + row.getString("version"), row.get("value"));
        }
        return cells.toString();
    }

    /** A copy through "VersionCopyApiService" on a model without data sets ends as a success, its record linking the target version. */
    @Test
    void copyOfModelWithoutDatasetsEnds() throws Exception {
        Models.reset();
        // Only Entity and Version exist, so the D1 and P1 named in the request have no members,
        // and no data set is created.
        DynamicObject model = Models.model("VC", "4", new String[][] {{"Entity", "E1"}, {"Version", "V1", "V2"}});
        Models.save("eb_businessmodel", "model", model, "number", "VC");

        ApiResult started = DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "copyExecuteV1", new LinkedHashMap<>(Map.of(
                "modelNumber", "VC", "businessModelNumber", "VC", "srcVersion", "V1", "targetVersion", "V2",
                "datatypeNumbers", List.of("D1"), "priodNumbers", List.of("P1"), "entityNumbers", List.of("E1"))));
        String recordId = String.valueOf(((Map<?, ?>) started.getData()).get("recordId"));
        Map<?, ?> progress = null;
        // Polls at most 60 times, 50 ms apart. If the status never leaves 4, the last progress
        // read is still what the assertion reports.
        for (int i = 0; i < 60 && (progress == null || "4".equals(progress.get("status"))); i++) {
            Thread.sleep(50);
            progress = (Map<?, ?>) ((ApiResult) DispatchServiceHelper.invokeBizService("epm", "eb", "VersionCopyApiService", "getVersionExecuteProgressV1",
                    Map.of("modelNumber", "VC", "recordId", recordId))).getData();
        }

        // An unfiltered queryOne reads the only copy record this test creates.
        DynamicObject record = kd.bos.servicehelper.QueryServiceHelper.queryOne("eb_versioncopyrecord", "srcversion.number,tarversion.number", null);
        assertEquals("1 V1 V2", progress.get("status") + " " + record.getString("srcversion.number") + " " + record.getString("tarversion.number"));
    }

    /** Validation mode: the picked sibling orgs E1 and E10 (E1's long number a prefix of E10's) are both copied. */
    @Test
    void validationCopiesSiblingWithPrefixNumber(@TempDir Path dir) throws Exception {
        Models.reset();
        String picker = "form eb_memberf7 kd.epm.eb.formplugin.memberf7.newf7.MemberListF7,kd.epm.eb.formplugin.memberf7.newf7.MemberSelectedF7 ";
        // Adds E10 under Entity and into view EV, rechecks the Entity dimension and saves E10's V1
        // cell of 300. E1's long number, Entity!E1, is a prefix of E10's, Entity!E10.
        StringBuilder commands = cube().append("save epm_entitymembertree model=@epm_model:900,dimension=@epm_dimension:Entity,parent=@epm_entitymembertree:Entity,"
                + "number=E10,name=E10,longnumber=Entity!E10,level=2,dseq=4,isleaf=true\nsave eb_viewmember model=@epm_model:900,dimension=@epm_dimension:Entity,"
                + "view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:E10}L,longnumber=Entity!E10,number=E10,name=E10,parent=@eb_viewmember:Entity,level=2,"
                + "isleaf=true\nservice OlapCheckService checkDimension 900L ${@epm_dimension:Entity}L 0L\nservice ShrekService save {\"modelNumber\":\"VC\","
                + "\"dimensions\":[\"Entity\",\"Account\",\"Version\",\"DataType\",\"BudgetPeriod\",\"AuditTrail\"],\"data\":[[300,\"E10\",\"A1\",\"V1\","
                + "\"D1\",\"P1\",\"T1\"]]}\n");
        // Scheme 779 is set up as in the validation test, but here the picker is closed once, with
        // only E1 and E10 picked.
        commands.append("save eb_versioncopyscheme id=779L,schemenum=S3,schemename=Valid,schemetype=1,model=@epm_model:900,"
                + "businessmodel=@eb_businessmodel:VC,srcversion=@epm_versionmembertree:V1,tarversion=@epm_versionmembertree:V2,orgview=@eb_dimensionview:EV,"
                + "ent_period[0].period=@epm_bperiodmembertree:P1,ent_datatype[0].datatype=@epm_datatypemembertree:D1,effectivedate=2020-01-01,"
                + "expirationdate=2099-12-31\nform eb_datavalidationlist kd.epm.eb.formplugin.versioncopy.VersionDataValidationPlugin model=900 "
                + "bussinessmodel=VC item:execute\n" + picker + "row:billlistap=@epm_entitymembertree:E1 row:billlistap=@epm_entitymembertree:E10 click:btn_sure\n"
                + "form eb_executeversioncopy kd.epm.eb.formplugin.versioncopy.VersionCopyExecutePlugin confirm:copy_comfirm=Yes\nwait 2\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("validate.txt"), commands).toString());

        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1", "E10");
        select.addFilter("Version", "V2");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(900L), 900L, null, null, select, null));
        Map<String, Object> target = new TreeMap<>();
        for (IKDCell cell : cells) {
            target.put(Arrays.toString(cell.getMeta().getNumber()), cell.getValue().getValue());
        }
        // Both picked orgs must hold their V1 values in V2. E2 was not picked and lies outside the
        // filter.
        assertEquals("{[E1, V2]=100, [E10, V2]=300}", target.toString(), out.toString(StandardCharsets.UTF_8));
    }
}
