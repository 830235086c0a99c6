/*
 * Checks that saving a target scheme records its version member as a quote, then runs the whole
 * issue flow. The first test saves a scheme with a fixed id through runOperation and asks
 * MemberQuoteService for that version's quoters. The second builds one script that seeds a
 * nine-dimension model, stores a target of 100, saves a scheme, maps A1 to AP, issues to E1,
 * issues again and starts the resulting decomposition scheme. It then checks the printed text, the
 * stored records and the cube cells. A second runFile on the same Launcher imports edited copies
 * of the exported map, appending to the same buffer.
 */
package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/** Saving a target scheme records the members it targets, so the quote service names the scheme for them. */
class TargetSchemeTest {

    @Test
    void savedSchemeIsFoundAsTheQuoterOfItsVersion() throws Exception {
        Models.reset();
        // The model has one Version dimension with V1 and V2. V1's id and its dimension id are
        // both needed as arguments to queryQuote.
        DynamicObject model = Models.model("TM", "4", new String[][] {{"Version", "V1", "V2"}});
        DynamicObject v1 = QueryServiceHelper.queryOne("epm_versionmembertree", "id,dimension", new QFilter("number", "=", "V1").toArray());

        // The output is discarded. The scheme row sets id 60 explicitly and refers to the model,
        // business model 7 and version V1 by their id fields.
        new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .runOperation("kd.epm.eb.opplugin.targetScheme.TargetSchemeSaveOp", "save", "bgm_targetscheme",
                        List.of("id=60,model_id=" + model.getPkValue() + ",bizmodel_id=7,version_id=" + v1.getLong("id")));

        // queryQuote is asked about the V1 member of the model's Version dimension. A result of
        // exactly {60} shows that the save recorded scheme 60 as V1's quoter.
        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                model.getPkValue(), v1.getLong("dimension"), Set.of(v1.getLong("id")), -1);
        assertEquals(Set.of(60L), quoters);
    }

    /** A scheme saved without an id is quoted under the id the save gave it; issuing it to org E1 reads E1's target
     * (100), finds A1 mapped to the parent account AP between the business models (the map saved on its page) and,
     * confirmed, issues it: the record is issued, its decomposition scheme made and the target split into AP's detail
     * accounts A2 and A3 (50 each); issuing E1 again is refused; the scheme the issue made starts from the decomposition
     * scheme list. */
    @Test
    void issuingReadsTheTargetAndChecksTheMapping(@TempDir Path dir) throws Exception {
        Models.reset();
        // Each row gives a dimension number, the infix of its member tree entity and its leaf
        // members; a row's position is also used as that dimension's dseq.
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1", "A2"}, {"BudgetPeriod", "bperiod", "M1"}, {"Version", "version", "V1"},
            {"DataType", "datatype", "Budget"}, {"AuditTrail", "audittrial", "EntityInput"}, {"Currency", "currency", "CNY"},
            {"ChangeType", "changetype", "CurrentPeriod"}, {"Metric", "metric", "Money"}};
        StringBuilder seed = new StringBuilder("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p\n"
                + "save epm_model number=TM,shownumber=TM,name=TM,reporttype=7,datasource=@epm_datasource:ds\nsave bos_user id=10001L,number=admin,name=Admin\n"
                + "save epm_modelperm model=@epm_model:TM,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1\n");
        StringBuilder datasetDims = new StringBuilder();
        for (int d = 0; d < dims.length; d++) {
            String tree = "epm_" + dims[d][1] + "membertree";
            seed.append("save epm_dimension model=@epm_model:TM,number=").append(dims[d][0]).append(",name=").append(dims[d][0]).append(",shortnumber=")
                    .append(dims[d][0]).append(",membermodel=").append(tree).append(",dseq=").append(d).append(",issysdimension=true\n");
            seed.append("save ").append(tree).append(" model=@epm_model:TM,dimension=@epm_dimension:").append(dims[d][0]).append(",number=").append(dims[d][0])
                    .append(",name=").append(dims[d][0]).append(",longnumber=").append(dims[d][0]).append(",level=1,isleaf=false\n");
            // Members from index 2 on become level-2 leaves with dseq m. Only the Metric row (d ==
            // 8) adds datatype=1 and isagg=true, to Money.
            for (int m = 2; m < dims[d].length; m++) {
                seed.append("save ").append(tree).append(" model=@epm_model:TM,dimension=@epm_dimension:").append(dims[d][0]).append(",parent=@").append(tree)
                        .append(':').append(dims[d][0]).append(",number=").append(dims[d][m]).append(",name=").append(dims[d][m]).append(",longnumber=")
                        .append(dims[d][0]).append('!').append(dims[d][m]).append(",level=2,dseq=").append(m).append(",isleaf=true").append(d == 8 ? ",datatype=1,isagg=true\n" : "\n");
            }
            // Account (d == 1) is left out of the dataset's dimension entries. Entity takes entry
            // 0 and each later dimension moves down one slot, so BudgetPeriod (d 2) takes entry 1
            // and Metric (d 8) takes entry 7.
            if (d != 1) {
                datasetDims.append(",entryentity[").append(d == 0 ? 0 : d - 1).append("].datasetdim=@epm_dimension:").append(dims[d][0]);
            }
        }
        // View EV holds the Entity root with E1 under it. BM uses EV for Entity and no view for
        // Account, and the issue form later selects E1 through this view member.
        seed.append("save eb_dimensionview model=@epm_model:TM,dimension=@epm_dimension:Entity,number=EV,name=EV\n");
        seed.append("save eb_viewmember model=@epm_model:TM,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:Entity}L,"
                + "number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false\n");
        seed.append("save eb_viewmember model=@epm_model:TM,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:E1}L,"
                + "number=E1,name=E1,longnumber=Entity!E1,parent=@eb_viewmember:Entity,level=2,isleaf=true\n");
        seed.append("save eb_businessmodel model=@epm_model:TM,number=BM,name=BM,viewentry[0].dimension=@epm_dimension:Entity,viewentry[0].view=@eb_dimensionview:EV,"
                + "viewentry[1].dimension=@epm_dimension:Account\n");
        seed.append("save eb_dataset model=@epm_model:TM,number=DS,name=DS,businessmodel=@eb_businessmodel:BM").append(datasetDims).append('\n');
        // the target side's parent account AP over A2 and A3
        seed.append("save epm_accountmembertree model=@epm_model:TM,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:Account,number=AP,name=AP,"
                + "longnumber=Account!AP,level=2,dseq=5,isleaf=false\n");
        // A2 already exists, so it is saved again by id to move it under AP at level 3. AP's
        // detail accounts are then A2 and the A3 saved next.
        seed.append("save epm_accountmembertree id=${@epm_accountmembertree:A2},parent=@epm_accountmembertree:AP,longnumber=Account!AP!A2,level=3\n");
        seed.append("save epm_accountmembertree model=@epm_model:TM,dimension=@epm_dimension:Account,parent=@epm_accountmembertree:AP,number=A3,name=A3,"
                + "longnumber=Account!AP!A3,level=3,dseq=6,isleaf=true\n");
        // All four accounts are tied to DS only after AP and A3 exist; A1 carries the source
        // target.
        for (String account : new String[] {"A1", "A2", "A3", "AP"}) {
            seed.append("save epm_accountmembertree id=${@epm_accountmembertree:").append(account).append("},dataset=@eb_dataset:DS\n");
        }
        // This stores the target 100 at E1 and A1, with every other dimension at its one leaf
        // member; the issue later reads this value.
        seed.append("service ShrekService save {\"modelNumber\":\"TM\",\"datasetNumber\":\"DS\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\","
                + "\"DataType\",\"AuditTrail\",\"Currency\",\"ChangeType\",\"Metric\"],\"data\":[[100,\"E1\",\"A1\",\"M1\",\"V1\",\"Budget\",\"EntityInput\","
                + "\"CNY\",\"CurrentPeriod\",\"Money\"]]}\n");
        // The scheme is saved without an id, so its id is read back from the store after the run
        // instead of being known in advance.
        seed.append("op kd.epm.eb.opplugin.targetScheme.TargetSchemeSaveOp save bgm_targetscheme number=TS1,name=Target1,model=@epm_model:TM,bizmodel=@eb_dataset:DS,"
                + "bizctrl=@eb_businessmodel:BM,datatype=@epm_datatypemembertree:Budget,version=@epm_versionmembertree:V1,audittrail=@epm_audittrialmembertree:EntityInput,"
                + "currency=@epm_currencymembertree:CNY,changetype=${@epm_changetypemembertree:CurrentPeriod},budgetperiod=${@epm_bperiodmembertree:M1}\n");
        // Opens the record form with the model, business model and scheme ids, selects E1 in
        // treeleft, then clicks btngo and issued. The same text is used twice, once numbered and
        // once as it is.
        String issue = "form bgm_targetschemerecord kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeRecordAddPlugin param:model=text:${@epm_model:TM} "
                + "param:businessmodel=text:${@eb_businessmodel:BM} param:targetschemeid=${@bgm_targetscheme:TS1}L desc=Issue1 bizctrl=BM "
                + "select:treeleft=${@eb_viewmember:E1} click:btngo click:issued\n";
        // the map of A1 to AP made on its page, opened from its list (in use once saved; its row's sub-dimension left empty)
        seed.append("form bgm_targetdimmapperlist kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperListPlugin param:KEY_MODEL_ID=${@epm_model:TM}L "
                + "param:KEY_SCR_BUSMODEL_ID=${@eb_businessmodel:BM}L item:tblnew\nform bgm_targetschemedimmapper kd.epm.eb.formplugin.decompose.plugin.target."
                + "TargetSchemeDimMapperPlugin number=MP1 name=AccMap tarbussmodel=BM select_dimension=Account select:entryentity=0 click:scrmembername "
                + "closed:scrmembername=selected:epm_accountmembertree:A1 click:tarmembername closed:tarmembername=selected:epm_accountmembertree:AP op:save click:export "
                + "download:" + dir.resolve("map.xlsx") + "\n");
        // The first issue is numbered R1, and the decomposition scheme it creates is expected as
        // R1-TarDec.
        seed.append(issue.replace("desc=Issue1", "number=R1 desc=Issue1"));
        // Confirming here is what turns the first issue into an issued record and creates its
        // decomposition scheme.
        seed.append("form bgm_targetissuedconfirm kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeIssuedConfirmPlugin click:btnok\n");
        // The unchanged command issues E1 again after the confirmation and is expected to be
        // refused.
        seed.append(issue);
        // the decomposition scheme the issue made (stored) is started from the scheme list of the model
        seed.append("list eb_decompose_scheme kd.epm.eb.formplugin.decompose.plugin.DecomposeSchemeListPlugin filter:model.name=${@epm_model:TM} search "
                + "select:R1-TarDec item:decompose_start\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The launcher is kept so that the import script below runs on it and prints into the same
        // buffer.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.writeString(dir.resolve("issue.txt"), seed).toString());

        String shown = out.toString(StandardCharsets.UTF_8);
        // A null filter returns whichever scheme queryOne finds first; the script saves only TS1,
        // so this is the scheme whose id was assigned on save.
        DynamicObject scheme = QueryServiceHelper.queryOne("bgm_targetscheme", "id,model", null);
        DynamicObject v1 = QueryServiceHelper.queryOne("epm_versionmembertree", "id,dimension", new QFilter("number", "=", "V1").toArray());
        Set<Long> quoters = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "queryQuote",
                scheme.getLong("model"), v1.getLong("dimension"), Set.of(v1.getLong("id")), -1);
        // The quoter set must be exactly the id the save assigned, the same check the first test
        // makes with its fixed id 60.
        assertEquals(Set.of(scheme.getLong("id")), quoters);
        // The success text reads "decomposition scheme temporarily saved, can be enabled and run
        // as needed", and it must follow the opening of the confirmation form.
        assertTrue(shown.contains("form opened: bgm_targetissuedconfirm") && shown.contains("success: 已暂存分解方案，可按需启用执行"), shown);
        // The export click on the map page must produce a download recorded as a temp file, which
        // is the map.xlsx read further down.
        assertTrue(shown.contains("view bgm_targetschemedimmapper action download: tempfile"), shown);
        // Record status and scheme number are checked in one string. R1-TarDec is the number
        // derived from record R1.
        assertEquals("B R1-TarDec", QueryServiceHelper.queryOne("bgm_targetschemerecord", "status", null).getString("status") + " "
                + QueryServiceHelper.queryOne("eb_decompose_scheme", "number", null).getString("number"));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(scheme.getLong("model"));
        long dataset = QueryServiceHelper.queryOne("eb_dataset", "id", null).getLong("id");
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        // Asking for all of the dataset's dimensions makes each row the reader returns the value
        // followed by members in dataset order, matching the expected arrays below.
        select.setDimensions(Arrays.asList(cache.getDimensionNums(dataset)));
        List<String> cells = new ArrayList<>();
        // The try-with-resources block closes the reader even if reading fails.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cache.getModelobj(), DatasetServiceHelper.getInstance().getDataSet(dataset),
                select, new LogStats("TargetSchemeTest"))) {
            while (reader.hasNext()) {
                cells.add(Arrays.toString(reader.next()));
            }
        }
        // The target 100 on A1, mapped to AP, is split evenly into AP's two detail accounts: 100 /
        // 2 gives 50.00 each on A2 and A3.
        assertTrue(cells.contains("[50.00, E1, A2, M1, V1, Budget, EntityInput, CNY, CurrentPeriod, Money]")
                && cells.contains("[50.00, E1, A3, M1, V1, Budget, EntityInput, CNY, CurrentPeriod, Money]"), cells.toString());
        // This tip reads that the issuing organisation chosen already has an issue record and may
        // not be issued again, which is the refusal of the second issue on E1.
        assertTrue(shown.contains("tip: 目标下达方案所选的下达组织已存在下达记录，不允许重新下达，请检查。"), shown);
        // This text reads "scheme executed successfully" and comes from starting R1-TarDec from
        // the decomposition scheme list.
        assertTrue(shown.contains("success: 方案执行成功。"), shown);
        // the map's export, its row made A2 to A9 (no such account), is refused on import; made A2 to A1, it is imported and saved
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(Files.newInputStream(dir.resolve("map.xlsx")))) {
            // Sheet row index 3 is the fourth row, which is why the error below names 第4行 (row 4).
            // Column 0 becomes source A2 and column 2 the target.
            book.getSheetAt(0).getRow(3).getCell(0).setCellValue("A2");
            for (String account : new String[] {"A9", "A1"}) {
                book.getSheetAt(0).getRow(3).getCell(2).setCellValue(account);
                // Each target value is written to its own file, A9.xlsx and A1.xlsx, so the two
                // imports read different copies of the same edited sheet.
                book.write(Files.newOutputStream(dir.resolve(account + ".xlsx")));
            }
        }
        // "on bgm_targetschemedimmapper" acts on the mapper view still open from the first script,
        // and each import uploads a file and then clicks btnok.
        String imports = "on bgm_targetschemedimmapper click:import\nform epm_import kd.epm.eb.formplugin.decompose.plugin.target.TargetSchemeDimMapperImportPlugin "
                + "upload:attachmentpanelap=";
        // A9 is imported first and is expected to fail, then A1, then the map is saved.
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), imports + dir.resolve("A9.xlsx") + " click:btnok\n" + imports + dir.resolve("A1.xlsx")
                + " click:btnok\non bgm_targetschemedimmapper op:save").toString());
        // The buffer still holds the first script's output, so the text now covers both runs.
        shown = out.toString(StandardCharsets.UTF_8);
        // The error reads "row 4: code A9 does not exist", matching the row the sheet edit
        // changed.
        assertTrue(shown.contains("error: 第4行：编码“A9”不存在。"), shown);
        // Sorting makes the order of rows irrelevant. The saved map must keep A1→AP and gain only
        // A2→A1, with nothing added from the refused A9 file.
        assertEquals(List.of("A1 AP", "A2 A1"), QueryServiceHelper.query("bgm_targetschemedimmapper", "entryentity.scrmember s,entryentity.tarmember t", null)
                .stream().map(r -> r.getString("s") + " " + r.getString("t")).sorted().toList(), shown);
    }
}
