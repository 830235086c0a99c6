/*
 * Drives the RPA scheme list through the Launcher, which runs command lines and prints what the
 * forms show, and asserts on that printout and on the saved records. The first test opens the list
 * with no app named and expects the open to be cancelled; the other two pass app:bgc. Each
 * scenario first saves a user, a data source, a model and a model permission, then acts on the
 * list. The export test also builds a nine-dimension data set, posts cube values and saves a
 * template whose layout() JSON is assembled from ids queried back, so layout() can run only after
 * those records exist.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.DefaultTemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.partition.DefaultPartitionSetting;
import kd.epm.eb.spread.template.partition.PartitionInfo;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

/** The RPA scheme list is behind the RPA performance-group licence; without one it does not open. */
class RpaSchemeTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        // The Launcher prints to this buffer with autoflush on, so everything it shows is there
        // when it is read back as UTF-8.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_rpa_scheme", "kd.epm.eb.formplugin.rpa.RpaSchemeListPlugin", List.of());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The whole printout is passed as the failure message, as in every assert here, so a
        // mismatch shows what the form did print.
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** Tried under another app, where the licence check does not go: on the list of the model chosen in its
     * filter, a scheme is enabled and another disabled, an enabled one is refused deletion, the disabled one deleted and
     * the enabled one copied; a new scheme is saved from the edit page the list opens. */
    @Test
    void schemesOfTheChosenModelAreEnabledDeletedCopiedAndAdded(@TempDir Path dir) throws Exception {
        Models.reset();
        // The user record takes the current request user's id, with the L suffix the other long
        // ids in these commands carry, so the permission saved next grants M01 to the user running
        // the test. R1 starts disabled and R2 enabled, and the list flips both. When R1;R2 is then
        // deleted together, R1 is the enabled one and draws the refusal; R2 is deleted on its own
        // once the confirmation is answered Yes.
        List<String> lines = List.of("save bos_user id=" + kd.bos.context.RequestContext.get().getCurrUserId() + "L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=" + kd.bos.context.RequestContext.get().getCurrUserId()
                        + "L,modelpermentry[0].etype=user",
                "save eb_rpa_scheme number=R1,name=Robot1,model=@epm_model:M01,status=false number=R2,name=Robot2,model=@epm_model:M01,status=true",
                "list eb_rpa_scheme kd.epm.eb.formplugin.rpa.RpaSchemeListPlugin app:bgc filter:model.name=${@epm_model:M01} filter:creater.name=103 search "
                        + "select:R1 item:btn_enable select:R2 item:btn_disable select:R1;R2 item:btn_del select:R2 item:btn_del confirm:deleteConfirm=Yes "
                        + "select:R1 item:btn_copy item:btn_new",
                "bill eb_rpa_scheme kd.bos.form.plugin.AbstractFormPlugin number=R3 name=Robot3 model=M01 status=false op:save");
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Commands go through a temp file because runFile takes a path, which Files.write returns.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("rpa.txt"), lines).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // The refusal drawn by the enabled R1 in the combined R1;R2 delete.
        assertTrue(shown.contains("failed: kd.bos.exception.KDBizException: 已启用的方案不可删除。"), shown);
        assertTrue(shown.contains("view bos_list success: 删除成功。"), shown);
        // Trace: btn_enable leaves R1 enabled, R2 is gone, the copy of R1 is saved as R1_copy and
        // disabled, and R3 comes from the bill command with status=false. The query sorts by
        // number, which gives R1, R1_copy, R3.
        assertEquals("[eb_rpa_scheme{number=R1, status=true}, eb_rpa_scheme{number=R1_copy, status=false}, eb_rpa_scheme{number=R3, status=false}]",
                QueryServiceHelper.query("eb_rpa_scheme", "number,status", null, "number").toString(), shown);
    }

    /** Under another app, as above: a scheme made on its edit page (its period, version, data type, two orgs and a
     * template) is refused export while disabled; enabled, its export is a zip the user downloads, with a workbook of each
     * org's report named by the default file name rule (the org's name, in lower case here; no page sets a rule) holding the org's values. */
    @Test
    void exportOfAnEnabledSchemeHoldsEachOrgsReport(@TempDir Path dir) throws Exception {
        Models.reset();
        // Each row holds the dimension number, then the infix of its member tree entity
        // (epm_<infix>membertree), then its leaf members. Entity and Account have two leaves each;
        // the rest have one.
        String[][] dims = {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1", "A2"}, {"BudgetPeriod", "bperiod", "FY2024"},
            {"Version", "version", "V1"}, {"DataType", "datatype", "Budget"}, {"ChangeType", "changetype", "CurrentPeriod"},
            {"Currency", "currency", "CNY"}, {"AuditTrail", "audittrial", "EntityInput"}, {"Metric", "metric", "Money"}};
        List<String> lines = new java.util.ArrayList<>(List.of("save bos_user id=10001L,number=me,name=Me",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M01,shownumber=M01,name=M01,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:M01,modelpermentry[0].eusers=10001L,modelpermentry[0].etype=user",
                "save eb_businessmodel model=@epm_model:M01,number=BM1,name=BM1"));
        // The data set line is built up in the loop and added only after every dimension, since
        // its entries name them.
        StringBuilder dataset = new StringBuilder("save eb_dataset model=@epm_model:M01,number=DS1,name=DS1,businessmodel=@eb_businessmodel:BM1");
        // Leaves are held back from lines so they are saved after the data set that the account
        // leaves name.
        List<String> leaves = new java.util.ArrayList<>();
        for (int i = 0; i < dims.length; i++) {
            String tree = "epm_" + dims[i][1] + "membertree";
            String member = "save " + tree + " model=@epm_model:M01,dimension=@epm_dimension:" + dims[i][0];
            lines.add("save epm_dimension model=@epm_model:M01,number=" + dims[i][0] + ",name=" + dims[i][0] + ",shortnumber=" + dims[i][0]
                    + ",membermodel=" + tree + ",dseq=" + i + ",issysdimension=true");
            // The level-1 root member, which each leaf names as its parent.
            lines.add(member + ",number=" + dims[i][0] + ",name=" + dims[i][0] + ",longnumber=" + dims[i][0] + ",level=1");
            for (int m = 2; m < dims[i].length; m++) {
                // Leaf names are the lower-cased numbers, which is why the exported entries and
                // cells read e1, a1 and so on.
                leaves.add(member + ",parent=@" + tree + ":" + dims[i][0] + ",number=" + dims[i][m] + ",name=" + dims[i][m].toLowerCase() + ",longnumber="
                        + dims[i][0] + "!" + dims[i][m] + ",level=2,isleaf=true" + (i == 1 ? ",dataset=@eb_dataset:DS1" : "")
                        + (i == 0 ? ",currency=@epm_currencymembertree:CNY" : ""));
            }
            // Account is left out of the data set's entries, and the index closes its gap: Entity
            // goes to 0, BudgetPeriod (i=2) to 1 and Metric (i=8) to 7.
            if (i != 1) {
                dataset.append(",entryentity[").append(i > 1 ? i - 1 : i).append("].datasetdim=@epm_dimension:").append(dims[i][0]);
            }
        }
        lines.add(dataset.toString());
        // the orgs last, after the currency they name
        leaves.add(leaves.remove(0));
        leaves.add(leaves.remove(0));
        lines.addAll(leaves);
        lines.add("service OlapCheckService checkCube ${@epm_model:M01} ${@eb_dataset:DS1}");
        // Three cells are posted. E1 has A1=120 and A2=80, and E2 has only A1=300, so E2's A2 cell
        // stays empty in its report.
        lines.add("service ShrekService save '{\"modelNumber\":\"M01\",\"busModelNumber\":\"BM1\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\","
                + "\"Account\",\"BudgetPeriod\",\"Version\",\"DataType\",\"ChangeType\",\"Currency\",\"AuditTrail\",\"Metric\"],\"data\":["
                + "[120,\"E1\",\"A1\",\"FY2024\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],"
                + "[80,\"E1\",\"A2\",\"FY2024\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"],"
                + "[300,\"E2\",\"A1\",\"FY2024\",\"V1\",\"Budget\",\"CurrentPeriod\",\"CNY\",\"EntityInput\",\"Money\"]]}'");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One Launcher serves both runs and the save between them, so the second run can refer by
        // number to records the first one saved.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.write(dir.resolve("model.txt"), lines).toString());
        // the dynamic template T1, as its designer saves it: the accounts down the rows, the version across, the org,
        // period and data type its pages
        launcher.save("eb_templateentity", List.of("number=T1,name=Costs,model=@epm_model:M01,dataset=@eb_dataset:DS1,templatetype=1,"
                + "templatestatus=1,dataunit=0,data=" + layout()));
        Path zip = dir.resolve("rpa.zip");
        // Shared by both report process records, so each org's report is for FY2024, V1 and
        // Budget.
        String period = "period=@epm_bperiodmembertree:FY2024,version=@epm_versionmembertree:V1,datatype=@epm_datatypemembertree:Budget";
        // The bill command builds R1 disabled, with rows for E1 and E2 and one template row for
        // T1. On the list, R1's first export is refused because it is disabled; R1 is then enabled
        // and exported again, and that export is downloaded to the zip path.
        launcher.runFile(Files.write(dir.resolve("rpa.txt"), List.of(
                "# a task of the period filling T1 for E1 and E2: their reports",
                "save eb_tasklist number=TL1,name=Pack,model=@epm_model:M01,year=@epm_bperiodmembertree:FY2024,version=@epm_versionmembertree:V1,"
                        + "datatype=@epm_datatypemembertree:Budget",
                "save eb_task number=TK1,name=Fill,model=@epm_model:M01,tasklist=@eb_tasklist:TL1",
                "save eb_taskprocess task=@eb_task:TK1,org=@epm_entitymembertree:E1,template=@eb_templateentity:T1 "
                        + "task=@eb_task:TK1,org=@epm_entitymembertree:E2,template=@eb_templateentity:T1",
                "save eb_reportprocess model=@epm_model:M01,template=@eb_templateentity:T1,entity=@epm_entitymembertree:E1," + period
                        + " model=@epm_model:M01,template=@eb_templateentity:T1,entity=@epm_entitymembertree:E2," + period,
                "bill eb_rpa_scheme kd.bos.form.plugin.AbstractFormPlugin number=R1 name=Robot1 model=M01 status=false period=FY2024 version=V1 "
                        + "datatype=Budget op:addrow=newentry:entryentity entryentity[0].entity=E1 op:addrow=newentry:entryentity "
                        + "entryentity[1].entity=E2 op:addrow=newentry:entrytemplate entrytemplate[0].template=T1 op:save",
                "list eb_rpa_scheme kd.epm.eb.formplugin.rpa.RpaSchemeListPlugin app:bgc filter:model.name=${@epm_model:M01} filter:creater.name=103 "
                        + "search select:R1 item:btn_export select:R1 item:btn_enable select:R1 item:btn_export download:" + zip)).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("failed: kd.bos.exception.KDBizException: 只有启用的方案才能启动RPA或导出数据。"), shown);
        // A TreeMap orders the entries by name, so the string compared below does not depend on
        // their order in the zip.
        java.util.Map<String, List<String>> books = new java.util.TreeMap<>();
        try (java.util.zip.ZipInputStream entries = new java.util.zip.ZipInputStream(Files.newInputStream(zip))) {
            for (java.util.zip.ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                // Only workbooks are read; any other entry is skipped.
                if (entry.getName().endsWith(".xlsx")) {
                    // The entry's bytes are copied out first, so the workbook reads just this
                    // entry and the zip stream stays open for the next getNextEntry.
                    try (Workbook book = WorkbookFactory.create(new java.io.ByteArrayInputStream(entries.readAllBytes()))) {
                        // The sheet is named after the template's name, Costs.
                        Sheet sheet = book.getSheet("Costs");
                        List<String> cells = new java.util.ArrayList<>();
                        // Rows 1 and 2 are the two account rows. Column 0 holds the account member
                        // and column 1 its value under V1.
                        for (int r = 1; r <= 2; r++) {
                            cells.add(sheet.getRow(r).getCell(0) + "=" + sheet.getRow(r).getCell(1));
                        }
                        books.put(entry.getName(), cells);
                    }
                }
            }
        }
        // Trace: e1's workbook holds a1=120 and a2=80, and e2's holds a1=300 and an empty a2,
        // since no value was posted for E2 and A2.
        assertEquals("{e1/e1.xlsx=[a1=120, a2=80], e2/e2.xlsx=[a1=300, a2=]}", books.toString(), shown);
    }

    /** T1's layout: A1 and A2 down the rows, V1 across, the org, period and data type on its pages, the rest fixed. */
    private static String layout() {
        DefaultTemplateModel layout = new DefaultTemplateModel();
        BgTemplate base = new BgTemplate();
        // Type 1 matches the templatetype=1 on the saved T1 record.
        base.setTemplatetype(1);
        layout.setTemplateBaseInfo(base);
        DefaultPartitionSetting partitions = new DefaultPartitionSetting();
        // The area starts at A1 and spans A1:B3, three rows by two columns; the test reads rows 1
        // and 2 of it, one per account.
        partitions.setPartitionInfo(new PartitionInfo("A1", "A1:B3"));
        partitions.getRowPartition().add(partition("Account", "epm_accountmembertree", "A1", "A2"));
        partitions.getColPartition().add(partition("Version", "epm_versionmembertree", "V1"));
        layout.setPartitionSetting(partitions);
        layout.getAreaRangeEntry().addRowdimension(dimension("Account"));
        layout.getAreaRangeEntry().addColdimension(dimension("Version"));
        // The dimensions are split so that each of DS1's nine appears once: Account on rows,
        // Version on columns, these three on pages and the four below fixed.
        for (String[] page : new String[][] {{"Entity", "epm_entitymembertree", "E1", "E2"}, {"BudgetPeriod", "epm_bperiodmembertree", "FY2024"},
            {"DataType", "epm_datatypemembertree", "Budget"}}) {
            DefaultPageDimensionEntry entry = new DefaultPageDimensionEntry();
            entry.setDimension(dimension(page[0]));
            for (int i = 2; i < page.length; i++) {
                entry.addOneMember(member(page[1], page[i]));
            }
            layout.addPagemembentry(entry);
        }
        // Each fixed dimension takes exactly one member, the single leaf saved for it.
        for (String[] fixed : new String[][] {{"Metric", "epm_metricmembertree", "Money"}, {"ChangeType", "epm_changetypemembertree", "CurrentPeriod"},
            {"Currency", "epm_currencymembertree", "CNY"}, {"AuditTrail", "epm_audittrialmembertree", "EntityInput"}}) {
            DefaultViewPointDimensionEntry entry = new DefaultViewPointDimensionEntry();
            entry.setDimension(dimension(fixed[0]));
            entry.setMember(member(fixed[1], fixed[2]));
            layout.addViewpointmembentry(entry);
        }
        // The JSON becomes the data= field of the saved template.
        return TemplateModelJSONUtil.toJSONString(layout);
    }

    /**
     * Wraps one dimension and its members, in the given order, into a single-entry partition used
     * for either rows or columns.
     */
    private static RowColPartition partition(String dimension, String memberEntity, String... members) {
        DefaultRowColDimensionEntry entry = new DefaultRowColDimensionEntry();
        entry.setDimension(dimension(dimension));
        for (String member : members) {
            entry.addOneMember(member(memberEntity, member));
        }
        RowColPartition partition = new RowColPartition();
        partition.addOneRowColDimensionEntry(entry);
        return partition;
    }

    private static DefaultDimension dimension(String number) {
        // Looks the dimension up by number alone, which is enough while only one model exists. The
        // dimension must already be saved, and its dseq is carried into the template.
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id,dseq", new QFilter("number", "=", number).toArray());
        return new DefaultDimension(dimension.getLong("id"), number, number, dimension.getInt("dseq"));
    }

    private static DefaultDimMember member(String memberEntity, String number) {
        DynamicObject member = QueryServiceHelper.queryOne(memberEntity, "id", new QFilter("number", "=", number).toArray());
        // The member number also serves as its name; the id is the saved record's, looked up in
        // the given member tree entity.
        return new DefaultDimMember(member.getLong("id"), number, number, 10, true);
    }
}
