/*
 * Two tests of the data-lock case list, driven through a Launcher that prints what the forms show
 * into a captured stream. The first opens the list under the bgmd app and looks for the
 * cancellation text. The second writes a seed script to a temporary file and runs it. The script
 * builds a model, its dimensions, an entity view, a business model and a dataset, then works the
 * list and saves three cells through ShrekService. The test then checks the lock detail rows,
 * reads the cube through ShrekOlapReader, and asks the model's lock cache about single cells.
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
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapReader;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;

/** The data-lock case list of the bgmd app is behind the product licence; without one it does not open. */
class DataLockTest {

    @Test
    void refusedWithoutLicence() throws Exception {
        // Everything the launcher prints lands in this buffer, so the assertion below can search
        // the text the form showed.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("bgmd_datalockcaselist", "kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockCasePlugin", List.of("app:bgmd"));

        String shown = out.toString(StandardCharsets.UTF_8);
        // The whole printed text is passed as the failure message, so a mismatch shows what the
        // form did print instead.
        assertTrue(shown.contains("open cancelled: No licence is installed for this product."), shown);
    }

    /** Opened under the eb app, the bgmd one being behind the licence: a case over periods M1 and M2 is saved and
     * queried (its periods read back from the saved rows), the user locks org E1 in M1 and saves: the model's data lock
     * refuses E1's cells of M1 and leaves E2's and M2's open: a save into the three keeps only E2's of M1 and E1's of M2. */
    @Test
    void lockedOrgAndPeriodAreRefused(@TempDir Path dir) throws Exception {
        // Later lines call queryOne on epm_model, eb_dataset and eb_businessmodel with no filter,
        // so they rely on the store holding only what this seed creates.
        Models.reset();
        StringBuilder seed = new StringBuilder(String.join("\n",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=LK,shownumber=LK,name=LK,reporttype=7,datasource=@epm_datasource:ds",
                "save bos_user id=10001L,number=admin,name=Admin",
                "save epm_modelperm model=@epm_model:LK,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        // Each row holds the dimension number, the infix of its member tree form, then members as
        // "number:parent"; for example "M1:FY2025" is member M1 under FY2025, and "E1:Entity"
        // hangs E1 under the root.
        String[][] dims = {{"Entity", "entity", "E1:Entity", "E2:Entity"}, {"BudgetPeriod", "bperiod", "FY2025:BudgetPeriod", "M1:FY2025", "M2:FY2025"},
            {"Version", "version", "V1:Version"}, {"DataType", "datatype", "Budget:DataType"}, {"AuditTrail", "audittrial", "EntityInput:AuditTrail"},
            {"Account", "account", "A1:Account"}, {"Metric", "metric", "Money:Metric"}};
        for (String[] dim : dims) {
            // For BudgetPeriod this yields "epm_bperiodmembertree"; the infix "audittrial" is used
            // as spelled, since it must match the tree form's name.
            String tree = "epm_" + dim[1] + "membertree";
            seed.append("\nsave epm_dimension model=@epm_model:LK,number=").append(dim[0]).append(",name=").append(dim[0]).append(",shortnumber=")
                    .append(dim[0]).append(",membermodel=").append(tree).append(",issysdimension=true");
            // The root member takes the dimension's own number and sits at level 1 as a non-leaf,
            // so the "parent=@tree:Entity" references below can find it.
            seed.append("\nsave ").append(tree).append(" model=@epm_model:LK,dimension=@epm_dimension:").append(dim[0]).append(",number=").append(dim[0])
                    .append(",name=").append(dim[0]).append(",longnumber=").append(dim[0]).append(",level=1,isleaf=false");
            // A member refers to its parent by number, so a parent must be listed before its
            // children; FY2025 comes before M1 and M2 for that reason.
            for (int i = 2; i < dim.length; i++) {
                String[] member = dim[i].split(":");
                // FY2025 is the only non-leaf member; its children get level 3 and every other
                // member level 2, so M1 is saved as level 3 with dseq 3 and FY2025 as level 2 with
                // dseq 2.
                boolean leaf = !"FY2025".equals(member[0]);
                seed.append("\nsave ").append(tree).append(" model=@epm_model:LK,dimension=@epm_dimension:").append(dim[0]).append(",parent=@")
                        .append(tree).append(':').append(member[1]).append(",number=").append(member[0]).append(",name=").append(member[0])
                        .append(",longnumber=").append(member[0]).append(",level=").append("FY2025".equals(member[1]) ? 3 : 2)
                        .append(",dseq=").append(i).append(",isleaf=").append(leaf);
            }
        }
        // The entity view EV carries its own copy of the Entity tree. Each view member points,
        // through memberid, at the matching member of the entity tree saved above.
        seed.append("\nsave eb_dimensionview model=@epm_model:LK,dimension=@epm_dimension:Entity,number=EV,name=EV");
        seed.append("\nsave eb_viewmember model=@epm_model:LK,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:Entity}L,number=Entity,name=Entity,longnumber=Entity,level=1,isleaf=false");
        // E1 and E2 become leaf view members under the view root, with long numbers such as
        // "Entity!E1".
        for (String org : new String[] {"E1", "E2"}) {
            seed.append("\nsave eb_viewmember model=@epm_model:LK,dimension=@epm_dimension:Entity,view=@eb_dimensionview:EV,memberid=${@epm_entitymembertree:")
                    .append(org).append("}L,number=").append(org).append(",name=").append(org).append(",longnumber=Entity!").append(org)
                    .append(",parent=@eb_viewmember:Entity,level=2,isleaf=true");
        }
        seed.append("\nsave eb_businessmodel model=@epm_model:LK,number=BM,name=BM,viewentry[0].dimension=@epm_dimension:Entity,viewentry[0].view=@eb_dimensionview:EV");
        // The dataset lists six dimensions and not Account; account A1 is bound to the dataset
        // separately on the next line, through its id.
        seed.append("\nsave eb_dataset model=@epm_model:LK,number=DS,name=DS,businessmodel=@eb_businessmodel:BM,entryentity[0].datasetdim=@epm_dimension:Entity,"
                + "entryentity[1].datasetdim=@epm_dimension:BudgetPeriod,entryentity[2].datasetdim=@epm_dimension:Version,entryentity[3].datasetdim=@epm_dimension:DataType,"
                + "entryentity[4].datasetdim=@epm_dimension:AuditTrail,entryentity[5].datasetdim=@epm_dimension:Metric");
        seed.append("\nsave epm_accountmembertree id=${@epm_accountmembertree:A1},dataset=@eb_dataset:DS");
        // The list opens with the case plugin and the entity plugin under the eb app and has its
        // fields filled. The button and link steps then run in the order written: new case, query,
        // the period link, and finally the save on the bar.
        seed.append("\nform bgmd_datalockcaselist kd.epm.eb.formplugin.datalock.bgmddatalockcase.DataLockCasePlugin,"
                + "kd.epm.eb.formplugin.datalock.bgmddatalockcase3.DataLockEntityPlugin3 app:eb model=LK bizmodel=BM entityview=EV period=M1;M2 "
                + "version=V1 datatype=Budget audittrail=EntityInput casename=C1 click:btnnewcase click:btnquery link:period1=1 item:barsave");
        // then a save into E1 and E2 of M1 and into E1 of M2
        seed.append("\nservice ShrekService save {\"modelNumber\":\"LK\",\"datasetNumber\":\"DS\",\"dimensions\":[\"Entity\",\"Account\",\"BudgetPeriod\","
                + "\"Version\",\"DataType\",\"AuditTrail\",\"Metric\"],\"data\":[[999,\"E1\",\"A1\",\"M1\",\"V1\",\"Budget\",\"EntityInput\",\"Money\"],"
                + "[888,\"E2\",\"A1\",\"M1\",\"V1\",\"Budget\",\"EntityInput\",\"Money\"],[777,\"E1\",\"A1\",\"M2\",\"V1\",\"Budget\",\"EntityInput\",\"Money\"]]}");
        // This output is used only as the failure message of the first assertion.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The seed is written to lock.txt in the JUnit temporary directory, and the launcher runs
        // that file by path.
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).runFile(Files.writeString(dir.resolve("lock.txt"), seed).toString());

        // Exactly one lock detail row, E1 in M1, is expected from the case saved above.
        assertEquals("[E1 M1]", QueryServiceHelper.query("bgmd_datalockcasedetail", "entity,period", null).stream()
                .map(d -> d.getString("entity") + " " + d.getString("period")).collect(Collectors.toList()).toString(), out.toString(StandardCharsets.UTF_8));
        long model = QueryServiceHelper.queryOne("epm_model", "id", null).getLong("id");
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(model);
        long dataset = QueryServiceHelper.queryOne("eb_dataset", "id", null).getLong("id");
        // The cube is read for the FMONEY measure over every dimension the model cache lists for
        // the dataset.
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.setDimensions(Arrays.asList(cache.getDimensionNums(dataset)));
        List<String> cells = new ArrayList<>();
        // try-with-resources closes the reader even when an assertion inside the loop fails.
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(cache.getModelobj(), DatasetServiceHelper.getInstance().getDataSet(dataset),
                select, new LogStats("DataLockTest"))) {
            while (reader.hasNext()) {
                cells.add(Arrays.toString(reader.next()));
            }
        }
        // Three cells were sent and only two are expected back: 888 on E2 in M1 and 777 on E1 in
        // M2, while 999 on E1 in M1 is refused by the lock.
        assertEquals(2, cells.size(), cells.toString());
        // Each cell is matched by substrings of its Arrays.toString form, so the check does not
        // depend on the order of the dimension columns.
        assertTrue(cells.stream().anyMatch(c -> c.contains("888") && c.contains("E2")) && cells.stream().anyMatch(c -> c.contains("777") && c.contains("M2"))
                && cells.stream().noneMatch(c -> c.contains("999")), cells.toString());
        long bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "id", null).getLong("id");
        // The cell key holds the five dimensions the lock checks here; Account and Metric are left
        // out.
        Map<String, String> cell = Map.of("Entity", "E1", "BudgetPeriod", "M1", "Version", "V1", "DataType", "Budget", "AuditTrail", "EntityInput");
        var lock = BgmdDataLockService.getInstance().getDataLockCache(model, bizModel);
        assertTrue(lock.isDataLock(cell));
        // Each open cell differs from the locked one in exactly one member: Entity E2 on this
        // line, BudgetPeriod M2 on the next.
        assertEquals(false, lock.isDataLock(new java.util.HashMap<>(Map.of("Entity", "E2", "BudgetPeriod", "M1", "Version", "V1", "DataType", "Budget", "AuditTrail", "EntityInput"))));
        assertEquals(false, lock.isDataLock(new java.util.HashMap<>(Map.of("Entity", "E1", "BudgetPeriod", "M2", "Version", "V1", "DataType", "Budget", "AuditTrail", "EntityInput"))));
    }
}
