/*
 * Exercises budget data uploads between two models and between two business models of one model.
 * One test calls the upload service directly on cells seeded by `seed`. The others run `Launcher`
 * scripts that store models, dimensions, members, data sets and cells, then drive the list, edit,
 * import and upload pages. Every test starts with `Models.reset()`, so fixtures never carry over
 * between tests. Results are read back through `target` and `cells`, which query the target data
 * set's cube. Printed page output is captured in a byte stream and searched for tips, events and
 * success or failure text.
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
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;

/** An upload by a known scheme copies the source model's cells into the target cube, accounts mapped by the scheme and the version set to the target one. */
class ModelDataUploadFlowTest {

    /**
     * Dimension numbers in the order `seed` uses for the columns of its source cell and `bizModel`
     * uses for its view rows; `seed`'s value comes first and then one member per entry here.
     */
    private static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "Metric"};

    /**
     * Upload driven by the service call alone, with no pages: it checks that the mapped account
     * and the requested target version reach the target cube.
     */
    @Test
    void uploadCopiesSourceCellsIntoTargetCubeAsMapped() {
        // `tar` is needed again at the end, to locate the target business model's data set and
        // read its cells.
        DynamicObject tar = seed();

        // Scheme UP1 uploads period FY2024 from source version V1 into target version V2 for
        // target org E1, unlocked. The reply is a JSON string that `seed`'s receiving-version
        // window allows at this moment.
        String result = DispatchServiceHelper.invokeBizService("epm", "eb", "DataUploadMSService", "interModelDataUpload",
                "{\"schemeNumber\":\"UP1\",\"periodNumbers\":[\"FY2024\"],\"srcVersion\":\"V1\",\"tarVersion\":\"V2\",\"isLock\":false,\"tarEntityNumbers\":[\"E1\"]}");

        // The regex strips any `,"message":...` pair from the reply, so only the success flag is
        // compared. The cube row reads value, Entity, Account, BudgetPeriod, Version, Metric: the
        // source cell 120/E1/A1/V1 arrives as E1/B1/V2 through the account map and the given
        // version.
        assertEquals("{\"success\":true} [[120, E1, B1, FY2024, V2, M1]]", result.replaceAll(",\"message\":[^,}]*", "") + " " + target(tar));
    }

    /** From its pages (under bgmd, whose models, reporttype 7, the upload reads; its lists are licensed under bgm): the
     * account map SRC -> TAR is saved on its page (B1 twice refused), the upload scheme on its, and from the scheme list
     * (SRC chosen in its filter) the transmission form uploads the orgs E1 and E2 (none chosen first: refused) into the target version V2, the accounts mapped;
     * the data upload scheme list starts a new scheme on the model the user last chose (SRC, on the upload scheme list), then
     * on the one chosen in its filter. */
    @Test
    void uploadFromThePagesCopiesThePickedRange(@TempDir Path dir) throws Exception {
        // Resets the shared fixture store before the script stores its own data source, user,
        // models and permissions.
        Models.reset();
        // Collects everything the scripted pages print, so the refusals and list openings can be
        // asserted after the run.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each script line runs in order; the page steps later in the list refer to models,
        // dimensions and members stored by earlier `save` lines through `@entity:key` and `${...}`
        // references.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("upload.txt"), List.of(
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save bos_user id=10001L,number=me,name=Me",
                "save epm_model number=SRC,shownumber=SRC,name=SRC,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:SRC,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L",
                "save epm_dimension id=9100,model=@epm_model:SRC,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree id=9110,model=@epm_model:SRC,dimension=@epm_dimension:9100,number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_entitymembertree id=9120,model=@epm_model:SRC,dimension=@epm_dimension:9100,parent=@epm_entitymembertree:9110,number=E1,name=E1,longnumber=Entity!E1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_entitymembertree id=9121,model=@epm_model:SRC,dimension=@epm_dimension:9100,parent=@epm_entitymembertree:9110,number=E2,name=E2,longnumber=Entity!E2,level=2,isleaf=true,dseq=2,storagetype=0,aggoprt=0",
                "save epm_dimension id=9101,model=@epm_model:SRC,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_accountmembertree id=9111,model=@epm_model:SRC,dimension=@epm_dimension:9101,number=Account,name=Account,longnumber=Account,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_accountmembertree id=9125,model=@epm_model:SRC,dimension=@epm_dimension:9101,parent=@epm_accountmembertree:9111,number=A1,name=A1,longnumber=Account!A1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_accountmembertree id=9126,model=@epm_model:SRC,dimension=@epm_dimension:9101,parent=@epm_accountmembertree:9111,number=A2,name=A2,longnumber=Account!A2,level=2,isleaf=true,dseq=2,storagetype=0,aggoprt=0",
                "save epm_dimension id=9102,model=@epm_model:SRC,number=BudgetPeriod,name=BudgetPeriod,shortnumber=BudgetPeriod,membermodel=epm_bperiodmembertree,dseq=2,issysdimension=true",
                "save epm_bperiodmembertree id=9112,model=@epm_model:SRC,dimension=@epm_dimension:9102,number=BudgetPeriod,name=BudgetPeriod,longnumber=BudgetPeriod,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_bperiodmembertree id=9130,model=@epm_model:SRC,dimension=@epm_dimension:9102,parent=@epm_bperiodmembertree:9112,number=FY2024,name=FY2024,longnumber=BudgetPeriod!FY2024,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_dimension id=9103,model=@epm_model:SRC,number=Version,name=Version,shortnumber=Version,membermodel=epm_versionmembertree,dseq=3,issysdimension=true",
                "save epm_versionmembertree id=9113,model=@epm_model:SRC,dimension=@epm_dimension:9103,number=Version,name=Version,longnumber=Version,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_versionmembertree id=9135,model=@epm_model:SRC,dimension=@epm_dimension:9103,parent=@epm_versionmembertree:9113,number=V1,name=V1,longnumber=Version!V1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_dimension id=9104,model=@epm_model:SRC,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=4,issysdimension=true",
                "save epm_metricmembertree id=9114,model=@epm_model:SRC,dimension=@epm_dimension:9104,number=Metric,name=Metric,longnumber=Metric,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_metricmembertree id=9140,model=@epm_model:SRC,dimension=@epm_dimension:9104,parent=@epm_metricmembertree:9114,number=M1,name=M1,longnumber=Metric!M1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save eb_businessmodel model=@epm_model:SRC,number=SRCBM,name=SRCBM,viewentry[0].dimension=@epm_dimension:9100,viewentry[1].dimension=@epm_dimension:9101,viewentry[2].dimension=@epm_dimension:9102,viewentry[3].dimension=@epm_dimension:9103,viewentry[4].dimension=@epm_dimension:9104",
                "save eb_dataset model=@epm_model:SRC,number=SRCDS,name=SRCDS,businessmodel=@eb_businessmodel:SRCBM,entryentity[0].datasetdim=@epm_dimension:9100,entryentity[1].datasetdim=@epm_dimension:9102,entryentity[2].datasetdim=@epm_dimension:9103,entryentity[3].datasetdim=@epm_dimension:9104",
                "save epm_accountmembertree id=9125,dataset=@eb_dataset:SRCDS",
                "save epm_accountmembertree id=9126,dataset=@eb_dataset:SRCDS",
                "save epm_model number=TAR,shownumber=TAR,name=TAR,reporttype=7,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:TAR,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L",
                "save epm_dimension id=9200,model=@epm_model:TAR,number=Entity,name=Entity,shortnumber=Entity,membermodel=epm_entitymembertree,dseq=0,issysdimension=true",
                "save epm_entitymembertree id=9210,model=@epm_model:TAR,dimension=@epm_dimension:9200,number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_entitymembertree id=9220,model=@epm_model:TAR,dimension=@epm_dimension:9200,parent=@epm_entitymembertree:9210,number=E1,name=E1,longnumber=Entity!E1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_entitymembertree id=9221,model=@epm_model:TAR,dimension=@epm_dimension:9200,parent=@epm_entitymembertree:9210,number=E2,name=E2,longnumber=Entity!E2,level=2,isleaf=true,dseq=2,storagetype=0,aggoprt=0",
                "save epm_dimension id=9201,model=@epm_model:TAR,number=Account,name=Account,shortnumber=Account,membermodel=epm_accountmembertree,dseq=1,issysdimension=true",
                "save epm_accountmembertree id=9211,model=@epm_model:TAR,dimension=@epm_dimension:9201,number=Account,name=Account,longnumber=Account,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_accountmembertree id=9225,model=@epm_model:TAR,dimension=@epm_dimension:9201,parent=@epm_accountmembertree:9211,number=B1,name=B1,longnumber=Account!B1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_accountmembertree id=9226,model=@epm_model:TAR,dimension=@epm_dimension:9201,parent=@epm_accountmembertree:9211,number=B2,name=B2,longnumber=Account!B2,level=2,isleaf=true,dseq=2,storagetype=0,aggoprt=0",
                "save epm_dimension id=9202,model=@epm_model:TAR,number=BudgetPeriod,name=BudgetPeriod,shortnumber=BudgetPeriod,membermodel=epm_bperiodmembertree,dseq=2,issysdimension=true",
                "save epm_bperiodmembertree id=9212,model=@epm_model:TAR,dimension=@epm_dimension:9202,number=BudgetPeriod,name=BudgetPeriod,longnumber=BudgetPeriod,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_bperiodmembertree id=9230,model=@epm_model:TAR,dimension=@epm_dimension:9202,parent=@epm_bperiodmembertree:9212,number=FY2024,name=FY2024,longnumber=BudgetPeriod!FY2024,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_dimension id=9203,model=@epm_model:TAR,number=Version,name=Version,shortnumber=Version,membermodel=epm_versionmembertree,dseq=3,issysdimension=true",
                "save epm_versionmembertree id=9213,model=@epm_model:TAR,dimension=@epm_dimension:9203,number=Version,name=Version,longnumber=Version,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_versionmembertree id=9235,model=@epm_model:TAR,dimension=@epm_dimension:9203,parent=@epm_versionmembertree:9213,number=V2,name=V2,longnumber=Version!V2,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save epm_dimension id=9204,model=@epm_model:TAR,number=Metric,name=Metric,shortnumber=Metric,membermodel=epm_metricmembertree,dseq=4,issysdimension=true",
                "save epm_metricmembertree id=9214,model=@epm_model:TAR,dimension=@epm_dimension:9204,number=Metric,name=Metric,longnumber=Metric,level=1,isleaf=false,storagetype=0,aggoprt=0",
                "save epm_metricmembertree id=9240,model=@epm_model:TAR,dimension=@epm_dimension:9204,parent=@epm_metricmembertree:9214,number=M1,name=M1,longnumber=Metric!M1,level=2,isleaf=true,dseq=1,storagetype=0,aggoprt=0",
                "save eb_businessmodel model=@epm_model:TAR,number=TARBM,name=TARBM,viewentry[0].dimension=@epm_dimension:9200,viewentry[1].dimension=@epm_dimension:9201,viewentry[2].dimension=@epm_dimension:9202,viewentry[3].dimension=@epm_dimension:9203,viewentry[4].dimension=@epm_dimension:9204",
                "save eb_dataset model=@epm_model:TAR,number=TARDS,name=TARDS,businessmodel=@eb_businessmodel:TARBM,entryentity[0].datasetdim=@epm_dimension:9200,entryentity[1].datasetdim=@epm_dimension:9202,entryentity[2].datasetdim=@epm_dimension:9203,entryentity[3].datasetdim=@epm_dimension:9204",
                "save epm_accountmembertree id=9225,dataset=@eb_dataset:TARDS",
                "save epm_accountmembertree id=9226,dataset=@eb_dataset:TARDS",
                "save eb_receiveparameter model=@epm_model:TAR,startdate=2020-01-01,enddate=2099-12-31,version=@epm_versionmembertree:9235",
                "service ShrekService save {\"modelNumber\":\"SRC\",\"datasetNumber\":\"SRCDS\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"Metric\"],\"data\":[[120,\"E1\",\"A1\",\"FY2024\",\"V1\",\"M1\"],[80,\"E2\",\"A2\",\"FY2024\",\"V1\",\"M1\"]]}",
                "form eb_dim_membermap kd.epm.eb.formplugin.dataintegration.plugin.DimMemberMapperPlugin app:bgmd param:modelId=${@epm_model:SRC}L number=MAP name=AccMap tarmodel=TAR srcdim=9101 tardim=9201 op:newentry=newentry:membermapentity row:membermapentity=0 cell:membermapentity=0:srcmembername closed:dimMemberSelect!srcmembername=selected:epm_accountmembertree:9125 row:membermapentity=0 cell:membermapentity=0:tarmembername closed:dimMemberSelect!tarmembername=selected:epm_accountmembertree:9225 op:newentry=newentry:membermapentity row:membermapentity=1 cell:membermapentity=1:srcmembername closed:dimMemberSelect!srcmembername=selected:epm_accountmembertree:9126 row:membermapentity=1 cell:membermapentity=1:tarmembername closed:dimMemberSelect!tarmembername=selected:epm_accountmembertree:9225 op:save row:membermapentity=1 cell:membermapentity=1:tarmembername closed:dimMemberSelect!tarmembername=selected:epm_accountmembertree:9226 op:save",
                "form eb_modelupload kd.bos.form.plugin.AbstractFormPlugin app:bgmd number=UP1 name=UP1 srcmodel=SRC tarmodel=TAR srcbiz=SRCBM tarbiz=TARBM dimmapentity[0].srcdim=9100 dimmapentity[0].tardim=9200 dimmapentity[1].srcdim=9101 dimmapentity[1].tardim=9201 dimmapentity[1].membermap=MAP dimmapentity[2].srcdim=9102 dimmapentity[2].tardim=9202 dimmapentity[3].srcdim=9104 dimmapentity[3].tardim=9204 op:save",
                "list eb_modelupload kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeCMlListPlugin app:bgmd filter:srcmodel.name=${@epm_model:SRC} select:UP1 item:btn_dataupload",
                "form eb_datatransmission kd.epm.eb.formplugin.dataUpload.EbDataTransMissionPlugin item:run entryentity[0].entity=9220;9221 period=9230 srcversion=V1 tarversion=V2 item:run",
                "list eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin app:bgmd item:btn_new filter:model.name=${@epm_model:TAR} search item:btn_new"
        )).toString());
        // The target model is looked up by number because the script, not the test, created it.
        DynamicObject tar = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "TAR").toArray());
        // Starts empty so the polling loop below runs at least once.
        String rows = "";
        // Polls up to 100 times, 50 ms apart (about five seconds in all), while the target cube
        // reads back as `[]` or nothing. The `|` groups before `&&`, so the count limit applies to
        // both checks.
        for (int i = 0; i < 100 && rows.equals("[]") | rows.isEmpty(); i++) {
            // The wait comes before each read, so the first read already happens 50 ms after the
            // script ends.
            Thread.sleep(50);
            // Stops polling as soon as any target cell is seen.
            rows = target(tar);
        }

        // Decoded as UTF-8 to match the stream's charset, since the refusal tips searched below
        // are Chinese text.
        String shown = out.toString(StandardCharsets.UTF_8);
        // The source model's id is needed to recognise the scheme list opened on SRC, the model
        // last chosen on the upload scheme list.
        long src = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("number", "=", "SRC").toArray()).getLong("id");
        // Four checks together: the map refusing B1 as a target twice, the transmission form
        // refusing to run before an org is chosen, and the data upload scheme list opening first
        // on SRC and then on TAR after the filter changed. The whole output is the failure
        // message.
        assertTrue(shown.contains("目标维度成员存在重复元素:B1") && shown.contains("tip: 请先选择目标组织")
                && shown.contains("view bos_list form opened: eb_datauploadscheme {model=" + src + "}")
                && shown.contains("view bos_list form opened: eb_datauploadscheme {model=" + tar.getLong("id") + "}"), shown);
        // Both source cells arrive: 120 from E1/A1 becomes B1, and 80 from E2/A2 becomes B2, since
        // the second map row was re-pointed from B1 to B2 before the second save. Both land in V2,
        // the version picked on the transmission form.
        assertEquals("[[120, E1, B1, FY2024, V2, M1], [80, E2, B2, FY2024, V2, M1]]", rows, shown);
    }

    /** Within one model (under bgmd): a data upload scheme from business model BM1 to BM2 (V1 to V2, accounts A1 to B1
     * and A2 to B2) is made from the scheme list and saved, then run from the list for orgs E1 and E2 in FY2024.M01 (without
     * a period first: refused): the source cells are written to BM2's data set, the other period's left, and the progress polled
     * to its end shows the upload done. */
    @Test
    void uploadWithinTheModelMovesTheCellsBetweenBusinessModels(@TempDir Path dir) throws Exception {
        // Fresh store; this test builds a single model M holding both the source and the target
        // business models.
        Models.reset();
        // Base fixtures: a data source, model M of reporttype 7, user 10001 and that user's
        // permission on M.
        List<String> lines = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M,shownumber=M,name=M,reporttype=7,datasource=@epm_datasource:ds", "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L"));
        // Each row holds a dimension number, the member-tree name part (`epm_<part>membertree`),
        // and then the leaf members, which start at index 2.
        String[][] dims = {{"Entity", "entity", "E1", "E2"}, {"Account", "account", "A1", "A2", "B1", "B2"}, {"BudgetPeriod", "bperiod", "FY2024.M01", "FY2024.M02"},
            {"Version", "version", "V1", "V2"}, {"Metric", "metric", "M1"}};
        // One dimension record and one root member per row, then one level-2 leaf per member after
        // index 1.
        for (String[] d : dims) {
            // Common prefix of every member save for this dimension; `@epm_dimension:<number>`
            // points at the dimension saved just below by its number.
            String tree = "save epm_" + d[1] + "membertree model=@epm_model:M,dimension=@epm_dimension:" + d[0];
            // The dimension is saved before its members, so the `@epm_dimension` reference in the
            // prefix resolves.
            lines.add("save epm_dimension model=@epm_model:M,number=" + d[0] + ",name=" + d[0] + ",shortnumber=" + d[0] + ",membermodel=epm_" + d[1] + "membertree,issysdimension=true");
            // Root member named after the dimension; leaves refer to it as their parent by that
            // same number.
            lines.add(tree + ",number=" + d[0] + ",name=" + d[0] + ",longnumber=" + d[0] + ",level=1,isleaf=false");
            // `m` starts at 2, the first member's index, so `dseq` runs 2, 3, ... rather than from
            // 1.
            for (int m = 2; m < d.length; m++) {
                // The long number joins root and leaf with `!`, for example `Account!A1`.
                lines.add(tree + ",parent=@epm_" + d[1] + "membertree:" + d[0] + ",number=" + d[m] + ",name=" + d[m] + ",longnumber=" + d[0] + "!" + d[m] + ",level=2,isleaf=true,dseq=" + m);
            }
        }
        // Builds BM1 with data set DS1 and BM2 with DS2; each business model views all five
        // dimensions.
        for (int b = 1; b <= 2; b++) {
            // View rows list Entity, Account, BudgetPeriod, Version, Metric in that order.
            lines.add("save eb_businessmodel model=@epm_model:M,number=BM" + b + ",name=BM" + b + ",viewentry[0].dimension=@epm_dimension:Entity,viewentry[1].dimension=@epm_dimension:Account,"
                    + "viewentry[2].dimension=@epm_dimension:BudgetPeriod,viewentry[3].dimension=@epm_dimension:Version,viewentry[4].dimension=@epm_dimension:Metric");
            // The data set lists every dimension but Account; the accounts are tied to a data set
            // one by one below.
            lines.add("save eb_dataset model=@epm_model:M,number=DS" + b + ",name=DS" + b + ",businessmodel=@eb_businessmodel:BM" + b + ",entryentity[0].datasetdim=@epm_dimension:Entity,"
                    + "entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,entryentity[2].datasetdim=@epm_dimension:Version,entryentity[3].datasetdim=@epm_dimension:Metric");
            // A1 and A2 belong to DS1 (the source side); B1 and B2 belong to DS2 (the target
            // side).
            for (String account : b == 1 ? new String[] {"A1", "A2"} : new String[] {"B1", "B2"}) {
                // Updates the existing account member by its id, resolved from its number, setting
                // only its data set.
                lines.add("save epm_accountmembertree id=${@epm_accountmembertree:" + account + "},dataset=@eb_dataset:DS" + b);
            }
        }
        // Three source cells go into DS1: 120 (E1, A1) and 80 (E2, A2) in FY2024.M01, and 30 (E1,
        // A1) in FY2024.M02. The M02 cell must not be uploaded, since only M01 is picked later.
        lines.addAll(List.of("service ShrekService save {\"modelNumber\":\"M\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"Metric\"],"
                        + "\"data\":[[120,\"E1\",\"A1\",\"FY2024.M01\",\"V1\",\"M1\"],[80,\"E2\",\"A2\",\"FY2024.M01\",\"V1\",\"M1\"],[30,\"E1\",\"A1\",\"FY2024.M02\",\"V1\",\"M1\"]]}",
                "list eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin app:bgmd filter:model.name=${@epm_model:M} search item:btn_new",
                "form eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeEditPlugin app:bgmd number=UPS1 srcbusinessmodel=BM1 trgbusinessmodel=BM2 entryentity[0].srcdimmemshow=V1 "
                        + "entryentity[0].trgdimmemshow=V2 item:btn_addentry accountentryentity[0].srcaccount=A1 accountentryentity[0].trgaccount=B1 item:btn_addentry "
                        + "accountentryentity[1].srcaccount=A2 accountentryentity[1].trgaccount=B2 state=true item:bar_save op:save item:btn_exportentry download:" + dir.resolve("acc.xlsx"),
                "list eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin app:bgmd filter:model.name=${@epm_model:M} search select:UPS1 item:btn_dataupload",
                "form eb_datamoreupload kd.epm.eb.formplugin.dataUpload.EbDataUploadRecordPlugin app:bgmd row:entryentity=0 click:orgtext closed:orgtext=selected:epm_entitymembertree:E1;E2 "
                        + "item:btn_ok click:budgetperiod closed:budgetperiod=selected:epm_bperiodmembertree:FY2024.M01 item:btn_ok"));
        // Shared by both script runs below, so the import tips and the upload messages end up in
        // one buffer.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The launcher is kept because a second script, the imports, runs on it after the export
        // file is edited.
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        // Creates the scheme, saves it with accounts A1→B1 and A2→B2, exports its account rows to
        // acc.xlsx, then uploads E1 and E2 for FY2024.M01, after one attempt without a period.
        launcher.runFile(Files.write(dir.resolve("within.txt"), lines).toString());
        // the scheme's export, its second row dropped and its first made A9 (no such source account) to B2, is refused on import; made A2 to B1, it is imported and saved
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(Files.newInputStream(dir.resolve("acc.xlsx")))) {
            // Drops the sheet's row at index 4, the exported file's second account row, leaving
            // only the row at index 3 to edit.
            book.getSheetAt(0).removeRow(book.getSheetAt(0).getRow(4));
            // Writes two variants from the same workbook: A9.xlsx first, then A2.xlsx, each
            // overwriting the row at index 3.
            for (String account : new String[] {"A9", "A2"}) {
                // Column 0 holds the source account number.
                book.getSheetAt(0).getRow(3).getCell(0).setCellValue(account);
                // Column 2 holds the target account: B2 when the source is A9, B1 when it is A2.
                book.getSheetAt(0).getRow(3).getCell(2).setCellValue("A9".equals(account) ? "B2" : "B1");
                // Each variant goes to its own file, named after the source account it carries.
                book.write(Files.newOutputStream(dir.resolve(account + ".xlsx")));
            }
        }
        // One import consists of opening saved scheme UPS1 as a bill, pressing import, then
        // uploading a file on the import form; the file path is appended per use.
        String imports = "bill eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeEditPlugin app:bgmd pk:UPS1 item:btn_importentry\nform epm_import kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin upload:attachmentpanelap=";
        // Imports A9.xlsx and then A2.xlsx, confirming each, and finally saves the scheme that is
        // still open.
        launcher.runFile(Files.writeString(dir.resolve("import.txt"), imports + dir.resolve("A9.xlsx") + " click:btnok\n" + imports + dir.resolve("A2.xlsx")
                + " click:btnok\non eb_datauploadscheme item:bar_save op:save").toString());
        // Now holds the output of both runs.
        String shown = out.toString(StandardCharsets.UTF_8);
        // The A9 import must be refused with a tip naming row 4. The stored source accounts across
        // all scheme rows must read A1, A2, A2: the two saved rows plus the imported A2→B1 row.
        assertTrue(shown.contains("tip: 第4行：源科目编码“A9”不存在。") && QueryServiceHelper.query("eb_datauploadscheme", "accountentryentity.srcaccount.number n", null)
                .stream().map(r -> r.getString("n")).toList().equals(List.of("A1", "A2", "A2")), shown);
        // The upload form must first refuse to run without a budget period, then report the run
        // finished, and no line anywhere may contain `failed`.
        assertTrue(shown.contains("tip: 请先选择预算期间") && shown.contains("view eb_datamoreupload success: 执行完成") && !shown.contains("failed"), shown);
        // The account export was offered as a temporary-file download.
        assertTrue(shown.contains("view eb_datauploadscheme action download: tempfile"), shown);
        // Only model M exists here, so the query needs no filter.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", null);
        // Columns follow the order of the data set's dimensions as the cube returns them: value,
        // Account, BudgetPeriod, Entity, Metric, Version. A1→B1 and A2→B2 land in V2 for
        // FY2024.M01 in DS2, and the M02 cell of 30 is absent.
        assertEquals("[[120, B1, FY2024.M01, E1, M1, V2], [80, B2, FY2024.M01, E2, M1, V2]]",
                cells(model.getLong("id"), QueryServiceHelper.queryOne("eb_dataset", "id", new QFilter("number", "=", "DS2").toArray()).getLong("id")), shown);
    }

    /** Within one model: an account whose period window opens in FY2023.M12 (no end) uploads its cell of FY2024.M01. */
    @Test
    void uploadTakesAPeriodOfTheNextYearInTheAccountsWindow(@TempDir Path dir) throws Exception {
        // Fresh store for a one-model scheme whose account row has a period window.
        Models.reset();
        // Same base fixtures as the previous test: data source, model M, user and permission.
        List<String> lines = new ArrayList<>(List.of("save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=M,shownumber=M,name=M,reporttype=7,datasource=@epm_datasource:ds", "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L"));
        // FY2023.M12 exists only so it can be chosen as the window's start; the cell and the
        // upload use FY2024.M01.
        String[][] dims = {{"Entity", "entity", "E1"}, {"Account", "account", "A1", "B1"}, {"BudgetPeriod", "bperiod", "FY2023.M12", "FY2024.M01"},
            {"Version", "version", "V1", "V2"}, {"Metric", "metric", "M1"}};
        // Same dimension and member construction as the previous test, with fewer members.
        for (String[] d : dims) {
            // Member-save prefix naming model M and the dimension by its number.
            String tree = "save epm_" + d[1] + "membertree model=@epm_model:M,dimension=@epm_dimension:" + d[0];
            // The dimension is saved ahead of its members.
            lines.add("save epm_dimension model=@epm_model:M,number=" + d[0] + ",name=" + d[0] + ",shortnumber=" + d[0] + ",membermodel=epm_" + d[1] + "membertree,issysdimension=true");
            // Root member, which is the parent of each leaf.
            lines.add(tree + ",number=" + d[0] + ",name=" + d[0] + ",longnumber=" + d[0] + ",level=1,isleaf=false");
            // Leaves start at index 2 and take `dseq` from that index.
            for (int m = 2; m < d.length; m++) {
                // The long number is root `!` leaf.
                lines.add(tree + ",parent=@epm_" + d[1] + "membertree:" + d[0] + ",number=" + d[m] + ",name=" + d[m] + ",longnumber=" + d[0] + "!" + d[m] + ",level=2,isleaf=true,dseq=" + m);
            }
        }
        // BM1/DS1 is the source and BM2/DS2 the target, as before.
        for (int b = 1; b <= 2; b++) {
            // Five view rows in the fixed dimension order.
            lines.add("save eb_businessmodel model=@epm_model:M,number=BM" + b + ",name=BM" + b + ",viewentry[0].dimension=@epm_dimension:Entity,viewentry[1].dimension=@epm_dimension:Account,"
                    + "viewentry[2].dimension=@epm_dimension:BudgetPeriod,viewentry[3].dimension=@epm_dimension:Version,viewentry[4].dimension=@epm_dimension:Metric");
            // The data set has no Account entry; accounts are tied to it one at a time.
            lines.add("save eb_dataset model=@epm_model:M,number=DS" + b + ",name=DS" + b + ",businessmodel=@eb_businessmodel:BM" + b + ",entryentity[0].datasetdim=@epm_dimension:Entity,"
                    + "entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,entryentity[2].datasetdim=@epm_dimension:Version,entryentity[3].datasetdim=@epm_dimension:Metric");
            // A1 belongs to DS1 and B1 to DS2, one account per side.
            lines.add("save epm_accountmembertree id=${@epm_accountmembertree:" + (b == 1 ? "A1" : "B1") + "},dataset=@eb_dataset:DS" + b);
        }
        // A single source cell of 120 in FY2024.M01. The scheme maps A1 to B1 with a start date of
        // FY2023.M12 and no end date, so the chosen period falls in a later year than the window's
        // start.
        lines.addAll(List.of("service ShrekService save {\"modelNumber\":\"M\",\"datasetNumber\":\"DS1\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\",\"Version\",\"Metric\"],"
                        + "\"data\":[[120,\"E1\",\"A1\",\"FY2024.M01\",\"V1\",\"M1\"]]}",
                "list eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin app:bgmd filter:model.name=${@epm_model:M} search item:btn_new",
                "form eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeEditPlugin app:bgmd number=UPS1 srcbusinessmodel=BM1 trgbusinessmodel=BM2 "
                        + "entryentity[0].srcdimmemshow=V1 entryentity[0].trgdimmemshow=V2 item:btn_addentry accountentryentity[0].srcaccount=A1 accountentryentity[0].trgaccount=B1 "
                        + "accountentryentity[0].startdate=FY2023.M12 state=true item:bar_save op:save",
                "list eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin app:bgmd filter:model.name=${@epm_model:M} search select:UPS1 item:btn_dataupload",
                "form eb_datamoreupload kd.epm.eb.formplugin.dataUpload.EbDataUploadRecordPlugin app:bgmd row:entryentity=0 click:orgtext closed:orgtext=selected:epm_entitymembertree:E1 "
                        + "click:budgetperiod closed:budgetperiod=selected:epm_bperiodmembertree:FY2024.M01 item:btn_ok"));
        // Captured output serves as the assertion message if the cell is missing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One script run creates the scheme, saves it, and uploads E1 for FY2024.M01.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("window.txt"), lines).toString());

        // Only model M exists, so no filter is needed.
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id", null);
        // The one cell arrives in DS2 as B1/V2, which shows that FY2024.M01 counts as inside a
        // window opening in FY2023.M12.
        assertEquals("[[120, B1, FY2024.M01, E1, M1, V2]]", cells(model.getLong("id"), QueryServiceHelper.queryOne("eb_dataset", "id",
                new QFilter("number", "=", "DS2").toArray()).getLong("id")), out.toString(StandardCharsets.UTF_8));
    }

    /** On a new upload scheme (BM1: Version, Y; BM2: Version, X; BM3: Version, X, Y) a business model of one side is
     * changed while a row of the other side's dimension alone comes before the row of a dimension both have: the rows
     * are matched by dimension, and the model, its init ended, raises the scheme's renaming on each change (twice a form). */
    @Test
    void changingABusinessModelPastARowOfTheOtherSideAloneMatchesTheRows(@TempDir Path dir) throws Exception {
        // This test uses dimensions only, with no members or cells; it checks how the scheme form
        // pairs its dimension rows.
        Models.reset();
        // Model M here has no data source, because nothing is read from or written to a cube.
        List<String> lines = new ArrayList<>(List.of("save epm_model number=M,shownumber=M,name=M,reporttype=7", "save bos_user id=10001L,number=me,name=Me",
                "save epm_modelperm model=@epm_model:M,modelpermentry[0].eusers=me,modelpermentry[0].eusers_id=10001L"));
        // Version uses the version member tree; X and Y use the user-defined tree.
        for (String dim : new String[] {"Version", "X", "Y"}) {
            // Dimensions are saved by number, so later references use `@epm_dimension:<number>`.
            lines.add("save epm_dimension model=@epm_model:M,number=" + dim + ",name=" + dim + ",shortnumber=" + dim + ",membermodel=epm_"
                    + ("Version".equals(dim) ? "version" : "userdefined") + "membertree");
        }
        // Each array is a business model number followed by the dimensions it views: BM1 views
        // Version and Y, BM2 views Version and X, BM3 views all three.
        for (String[] bm : new String[][] {{"BM1", "Version", "Y"}, {"BM2", "Version", "X"}, {"BM3", "Version", "X", "Y"}}) {
            // Collects the view rows appended to the business model save.
            StringBuilder views = new StringBuilder();
            // Collects the matching data set rows appended to the data set save.
            StringBuilder dims = new StringBuilder();
            // `d` starts at 1 to skip the business model number, so entry indices start at 0 (`d -
            // 1`).
            for (int d = 1; d < bm.length; d++) {
                // One view row per dimension, in the array's order.
                views.append(",viewentry[").append(d - 1).append("].dimension=@epm_dimension:").append(bm[d]);
                // The data set lists the same dimensions, at the same indices.
                dims.append(",entryentity[").append(d - 1).append("].datasetdim=@epm_dimension:").append(bm[d]);
            }
            // The business model is saved before its data set, which refers to it.
            lines.add("save eb_businessmodel model=@epm_model:M,number=" + bm[0] + ",name=" + bm[0] + views);
            // The data set is named `DS` plus the business model number, for example DSBM1.
            lines.add("save eb_dataset model=@epm_model:M,number=DS" + bm[0] + ",name=DS" + bm[0] + ",businessmodel=@eb_businessmodel:" + bm[0] + dims);
        }
        // Opens the scheme list on model M and starts a new scheme; it is used before each form.
        String list = "list eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeListPlugin app:bgmd filter:model.name=${@epm_model:M} search item:btn_new";
        // Edit form prefix; the property steps follow it.
        String form = "form eb_datauploadscheme kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeEditPlugin app:bgmd ";
        // First form: BM1 against BM2, then the source changed to BM3, so the target's X-only row
        // comes before the shared Version row. Second form: the mirror case, with the target
        // changed to BM3.
        lines.addAll(List.of(list, form + "srcbusinessmodel=BM1 trgbusinessmodel=BM2 srcbusinessmodel=BM3", list,
                form + "trgbusinessmodel=BM2 srcbusinessmodel=BM1 trgbusinessmodel=BM3"));
        // Output is searched for the rows the form shows and for the events it prints.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // All four lines run in a single script.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.write(dir.resolve("change.txt"), lines).toString());

        // Page output from both forms.
        String shown = out.toString(StandardCharsets.UTF_8);
        // No step may fail. One row must pair X on the source side (from the first form) and one
        // must pair Y on the target side (from the second form), each matched by dimension number.
        assertTrue(!shown.contains("failed") && shown.contains("srcdimnumber=X, srcdimtext=X") && shown.contains("trgdimnumber=Y, trgdimtext=Y"), shown);
        // Splitting with limit -1 keeps trailing empty parts, so the count of pieces minus one
        // equals the number of occurrences: two name changes per form, four in all.
        assertEquals(4, shown.split("event: propertyChanged name\n", -1).length - 1, shown);
    }

    /** Two models, a scheme UP1 mapping the source's A1 to the target's B1, V2 a receiving version of the target, a source cell of 120; the target model. */
    private static DynamicObject seed() {
        // Resets the store; the fixtures below come from `Models` helpers, not from a script.
        Models.reset();
        // Source model SRC of reporttype 7 with one leaf per dimension: E1, A1, FY2024, V1, M1.
        DynamicObject src = Models.model("SRC", "7", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "FY2024"}, {"Version", "V1"}, {"Metric", "M1"}});
        // Target model TAR: the same dimensions, with account B1 and version V2.
        DynamicObject tar = Models.model("TAR", "7", new String[][] {{"Entity", "E1"}, {"Account", "B1"}, {"BudgetPeriod", "FY2024"}, {"Version", "V2"}, {"Metric", "M1"}});
        // Both sides get a data set named after the model and a business model that views all five
        // dimensions.
        DynamicObject srcBiz = bizModel(src, "SRC");
        DynamicObject tarBiz = bizModel(tar, "TAR");
        long tarDataset = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarBiz.getLong("id")).get(0);
        // Member map with id 7 and status 1; the scheme row below points at it by the same id.
        DynamicObject map = Models.row("eb_dim_membermap", "id", 7L, "number", "MAP", "status", "1");
        // A single map row, A1→B1 with state 1, giving both number and name on each side.
        map.getDynamicObjectCollection("membermapentity").add(Models.row("membermapentity", "srcmembernumber", "A1", "srcmembername", "A1",
                "tarmembernumber", "B1", "tarmembername", "B1", "state", "1"));
        // The map is saved before the scheme that refers to it.
        SaveServiceHelper.save(new DynamicObject[] {map});
        // Scheme UP1, enabled, linking the two models and their business models; the service call
        // looks it up by this number.
        DynamicObject scheme = Models.row("eb_modelupload", "number", "UP1", "name", "UP1", "status", true, "srcmodel", src, "tarmodel", tar, "srcbiz", srcBiz, "tarbiz", tarBiz);
        // The version is not a mapped dimension: the upload writes the target version it is given.
        for (String dim : new String[] {"Entity", "Account", "BudgetPeriod", "Metric"}) {
            // One row per mapped dimension, each pairing the dimension ids of the two models by
            // number. Only Account carries the map reference (id 7); the other dimensions keep
            // their members unchanged.
            scheme.getDynamicObjectCollection("dimmapentity").add(Models.row("dimmapentity", "srcdim", dimension(src, dim), "tardim", dimension(tar, dim),
                    "membermap", "Account".equals(dim) ? Models.row("eb_dim_membermap", "id", 7L) : null, "maponly", false, "istransfermember", false));
        }
        // Saved only after all four dimension rows have been added.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // The receiving window is taken relative to the current time.
        Date now = new Date();
        // The window runs from one day (86,400,000 ms) before now to one day after, with V2 looked
        // up by number within TAR, so an upload run during the test falls inside it.
        Models.save("eb_receiveparameter", "model", tar, "startdate", new Date(now.getTime() - 86400000L), "enddate", new Date(now.getTime() + 86400000L),
                "version", QueryServiceHelper.queryOne("epm_versionmembertree", "id,number", new QFilter[] {new QFilter("model", "=", tar.getPkValue()),
                    new QFilter("number", "=", "V2")}));
        // Writes the single cell 120 at E1/A1/FY2024/V1/M1 into the source data set named SRC, one
        // member per `DIMS` entry after the value. The copy in a `LinkedHashMap` keeps the service
        // call's argument mutable.
        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "SRC", "datasetNumber", "SRC",
                "dimensions", Arrays.asList(DIMS), "data", List.of(List.of(120, "E1", "A1", "FY2024", "V1", "M1")))));

        // Callers need the target model to read its cube afterwards.
        return tar;
    }

    /** The target cube's cells. */
    private static String target(DynamicObject tar) {
        // Loads the single business model stored for the target model; that business model gives
        // its data set.
        DynamicObject tarBiz = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", new QFilter[] {new QFilter("model", "=", tar.getPkValue())});
        // Reads the first data set id of that business model, which for TAR is the data set
        // `bizModel` created.
        return cells((Long) tar.getPkValue(), BusinessModelServiceHelper.getInstance().queryDataSetIds(tarBiz.getLong("id")).get(0));
    }

    /** The cells of a model's data set. */
    private static String cells(long model, long tarDataset) {
        // The model's cache helper supplies the dimension numbers of the data set and the model
        // object.
        IModelCacheHelper target = ModelCacheContext.getOrCreate(model);
        // Only the FMONEY measure is selected, so each row holds one value followed by the
        // dimension members.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        // Selects every dimension of the data set, in the order the cache helper returns them;
        // that order sets the column order in the asserted strings.
        select.setDimensions(Arrays.asList(target.getDimensionNums(tarDataset)));
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the reader even when an assertion later fails on its output.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(target.getModelobj(), DatasetServiceHelper.getInstance().getDataSet(tarDataset),
                select, new LogStats("ModelDataUploadFlowTest"))) {
            // Rows are read until the reader runs out, in the order the cube returns them.
            while (reader.hasNext()) {
                // Each row is rendered as `[value, member, ...]`, for example `[120, E1, B1,
                // FY2024, V2, M1]`.
                rows.add(Arrays.toString(reader.next()));
            }
        }
        // The list renders as `[[...], [...]]`, or `[]` when the cube has no cells, which the
        // polling loop relies on.
        return rows.toString();
    }


    /**
     * Finds a model's dimension by number; the returned row holds only id and number, which is
     * enough to refer to it.
     */
    private static DynamicObject dimension(DynamicObject model, String number) {
        // Filters on both the model and the number, because every model has dimensions with the
        // same numbers.
        return QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[] {new QFilter("model", "=", model.getPkValue()), new QFilter("number", "=", number)});
    }

    /** The model's dataset (its accounts stand for the Account dimension) and its business model, accounts in that dataset, and the business model's view of each dimension (none). */
    private static DynamicObject bizModel(DynamicObject model, String number) {
        // Creates the data set with every dimension except Account, named by `number`, and keeps
        // only its id.
        long datasetId = Models.dataset(model, number, "Entity", "BudgetPeriod", "Version", "Metric").getId();
        // Loads every account member of the model, root included, reading only their data set
        // field.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("epm_accountmembertree", "dataset", new QFilter[] {new QFilter("model", "=", model.getPkValue())});
        // Ties each of those accounts to the new data set, which stands in for the missing Account
        // dimension.
        Arrays.stream(accounts).forEach(account -> account.set("dataset", datasetId));
        // Saved before the business model is loaded and changed.
        SaveServiceHelper.save(accounts);
        // Loads the business model stored for this model and adds its view rows.
        DynamicObject biz = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", new QFilter[] {new QFilter("model", "=", model.getPkValue())});
        // One view row per `DIMS` entry, in that fixed order.
        for (String dim : DIMS) {
            // Each row refers to the model's own dimension with that number.
            biz.getDynamicObjectCollection("viewentry").add(Models.row("viewentry", "dimension", dimension(model, dim)));
        }
        // Saved once, with all five rows added.
        SaveServiceHelper.save(new DynamicObject[] {biz});
        // `seed` passes this to the scheme as its source or target business model.
        return biz;
    }
}
