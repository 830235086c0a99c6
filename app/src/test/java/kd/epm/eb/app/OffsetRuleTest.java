/*
 * Tests offset rules at three levels: the rule page opened with an empty business model parameter,
 * a full scripted run that saves two rules from the list and executes them, and OffsetEntryService
 * called directly to check a rollback on the cube. The scripted test generates its model from a
 * table of dimensions, runs it through one Launcher, then reads the eliminated amounts back
 * through the data delete page's query. The rollback test works on the cube through the model
 * cache and OlapService.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.combinoffset.OffsetEntryService;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** The offset rule page opened without a business model tells the user to go back and retry. */
class OffsetRuleTest {

    @Test
    void openingWithoutBusinessModelShowsTip() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // KEY_MODEL_ID is given while KEY_BUSMODEL_ID is empty, so only the business model is
        // missing.
        FormView view = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8))
                .openForm("eb_offsetrule", "kd.epm.eb.formplugin.combinoffset.OffsetRuleSettingPlugin",
                        List.of("param:KEY_MODEL_ID=7", "param:KEY_BUSMODEL_ID="));

        assertTrue(view.getShown().toString().contains("读取业务模型失败，请返回后重试。"), out.toString(StandardCharsets.UTF_8));
    }

    /** From the list: the list's new opens the rule page with the rule; a rule without an organization is refused,
     * then saved with the group G and the number and name the user gives (a second rule too), the list shows both; the execution offsets C1's receivable from C2 against C2's payable to C1 (100/100)
     * and C3's against C1's (50/40, the larger taken) and writes the eliminated amounts on G's offset entity. */
    @Test
    void ruleSavedFromTheListThenExecutedWritesTheEliminations(@TempDir Path dir) throws Exception {
        Models.reset();
        List<String> lines = new ArrayList<>(List.of("save bos_user id=10001L,number=admin,name=Admin",
                "save epm_datasource number=ds,serveraddress=localhost,port=8080,username=u,password=p",
                "save epm_model number=OFS,shownumber=OFS,name=OFS,reporttype=7,version=0L,datasource=@epm_datasource:ds",
                "save epm_modelperm model=@epm_model:OFS,modelpermentry[0].etype=bos_user,modelpermentry[0].eusers=admin,modelpermentry[0].managetype=1"));
        // Each row is the dimension number, the infix of its member entity
        // (epm_<infix>membertree), then members written as a path with "!" between ancestors and
        // optional ":" attributes; "G!C1:isinnerorg=true" is C1 under G with isinnerorg=true.
        String[][] dims = {{"Entity", "entity", "G:mergernode=true", "G!C1:isinnerorg=true", "G!C2:isinnerorg=true", "G!C3:isinnerorg=true",
                "G!Goffsetentry:isoffsetentry=true"}, {"InternalCompany", "ic", "ICTotal", "ICTotal!ICEntity", "ICTotal!ICEntity!C1",
                "ICTotal!ICEntity!C2", "ICTotal!ICEntity!C3", "ICNone"}, {"BudgetPeriod", "bperiod", "FY2024",
                "FY2024!M_M01:startdate=2024-01-01,enddate=2024-01-31"}, {"Version", "version", "V1"}, {"DataType", "datatype", "Budget"},
                {"Currency", "currency", "CNY"}, {"ChangeType", "changetype", "CurrentPeriod"},
                {"AuditTrail", "audittrial", "EntityInput:use=10", "AutoOffset:use=20"}, {"Metric", "metric", "Money"},
                {"Account", "account", "AR:drcrdirect=5,dataset=@eb_dataset:BM", "AP:drcrdirect=6,dataset=@eb_dataset:BM",
                "OR:drcrdirect=5,dataset=@eb_dataset:BM", "OP:drcrdirect=6,dataset=@eb_dataset:BM"}};
        // The data set line collects one entryentity row per dimension before it is saved.
        StringBuilder dataset = new StringBuilder("save eb_dataset model=@epm_model:OFS,number=BM,name=BM,businessmodel=@eb_businessmodel:BM");
        for (int d = 0; d < dims.length; d++) {
            String entity = "epm_" + dims[d][1] + "membertree";
            // Both the root member and every listed member start from this prefix.
            String member = "save " + entity + " model=@epm_model:OFS,dimension=@epm_dimension:" + dims[d][0] + ",dseq=0,storagetype=0,aggoprt=0,enable=1,";
            // Account must stay the last row: only on that pass are the business model and the
            // data set saved, after entries 0 to 8 were appended and before the account members
            // that point at @eb_dataset:BM.
            if (d == dims.length - 1) {
                // the accounts are members of the data set, which holds the other dimensions
                lines.add("save eb_businessmodel model=@epm_model:OFS,number=BM,name=BM");
                lines.add(dataset.toString());
            } else {
                // The entry index equals the dimension index d, so entries 0 to 8 cover every
                // dimension except Account.
                dataset.append(",entryentity[").append(d).append("].datasetdim=@epm_dimension:").append(dims[d][0]);
            }
            lines.add("save epm_dimension model=@epm_model:OFS,number=" + dims[d][0] + ",name=" + dims[d][0] + ",shortnumber=" + dims[d][0]
                    + ",membermodel=" + entity + ",dseq=" + d + ",issysdimension=true");
            // The root member carries the dimension's own number as its longnumber, level 1, and
            // is never a leaf.
            lines.add(member + "number=" + dims[d][0] + ",name=" + dims[d][0] + ",longnumber=" + dims[d][0] + ",level=1,isleaf=false");
            for (int m = 2; m < dims[d].length; m++) {
                // The attributes are cut off before splitting, so "ICTotal!ICEntity!C1" gives the
                // path [ICTotal, ICEntity, C1] and the number C1.
                String[] path = dims[d][m].split(":")[0].split("!");
                String number = path[path.length - 1];
                // An entry is a leaf when no other entry starts with its path plus "!"; ICEntity
                // is not a leaf because ICTotal!ICEntity!C1 exists.
                boolean leaf = Arrays.stream(dims[d]).noneMatch(o -> o.startsWith(String.join("!", path) + "!"));
                // The parent is the path's previous element or the root, and the level is the path
                // length plus one: C1 under ICEntity gets level 4 and the longnumber
                // InternalCompany!ICTotal!ICEntity!C1; split(":", 2) keeps everything after the
                // first colon as attributes.
                lines.add(member + "number=" + number + ",name=" + number + ",parent=@" + entity + ":" + (path.length > 1 ? path[path.length - 2] : dims[d][0])
                        + ",longnumber=" + dims[d][0] + "!" + String.join("!", path) + ",level=" + (path.length + 1) + ",isleaf=" + leaf
                        + (dims[d][m].contains(":") ? "," + dims[d][m].split(":", 2)[1] : ""));
            }
        }
        lines.add("save eb_offsetrulecatalog model=@epm_model:OFS,busmodel=@eb_businessmodel:BM,number=BM,name=BM,level=2,longnumber=OFS.BM.BM,assistdim=text:");
        // The placeholders are the value, entity, account and internal company; the remaining
        // members are fixed and follow the order of the service call's "dimensions" array.
        String cell = "[%d,\"%s\",\"%s\",\"%s\",\"M_M01\",\"V1\",\"Budget\",\"CNY\",\"CurrentPeriod\",\"EntityInput\",\"Money\"]";
        // The model and business model are named through ${@entity:number} references, not fixed
        // ids.
        String params = " param:KEY_MODEL_ID=${@epm_model:OFS} param:KEY_BUSMODEL_ID=${@eb_businessmodel:BM}";
        // The arguments are number, name, send account, receive account and an extra step placed
        // before the organization is enabled; for R01 that extra step is item:btn_save, so its
        // first save runs with no organization enabled and is refused, then the second save
        // succeeds.
        String rule = "form eb_offsetrule kd.epm.eb.formplugin.combinoffset.OffsetRuleSettingPlugin number=%s name=%s varhandle=1 metriclist=Money"
                + " audittrail=EntityInput destaudittrail=AutoOffset currency=CNY op:newentry=newentry:entryentitysend select:entryentitysend=0"
                + " closed:sendaccount=selected:epm_accountmembertree:%s op:newentry2=newentry:entryentityrecv select:entryentityrecv=0"
                + " closed:acceptaccount=selected:epm_accountmembertree:%s %s treeentryentity[0].enable=true item:btn_save";
        String list = "list eb_offsetrule kd.epm.eb.formplugin.combinoffset.OffsetRuleListPlugin" + params;
        // The steps run in order: new and R01, new and R02, a plain list showing both, the four
        // cells stored, then the execution for G with range 10 over M_M01.
        lines.addAll(List.of(
                list + " op:new", String.format(rule, "R01", "Receivables", "AR", "AP", "item:btn_save"),
                list + " op:new", String.format(rule, "R02", "OtherReceivables", "OR", "OP", ""), list,
                "service ShrekService save {\"modelNumber\":\"OFS\",\"datasetNumber\":\"BM\",\"dimensions\":[\"Entity\",\"Account\",\"InternalCompany\","
                        + "\"BudgetPeriod\",\"Version\",\"DataType\",\"Currency\",\"ChangeType\",\"AuditTrail\",\"Metric\"],\"data\":["
                        + String.join(",", String.format(cell, 100, "C1", "AR", "C2"), String.format(cell, 100, "C2", "AP", "C1"),
                                String.format(cell, 50, "C3", "AR", "C1"), String.format(cell, 40, "C1", "AP", "C3")) + "]}",
                "form eb_offsetexecute kd.epm.eb.formplugin.combinoffset.OffsetExecutePlugin" + params
                        + " datatype=Budget version=V1 beginperiod=M_M01 endperiod=M_M01 item:addrow entryentity[0].org=G entryentity[0].range=10 item:barexecute"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));
        launcher.runFile(Files.write(dir.resolve("offset.txt"), lines).toString());
        // The model id gets the "L" suffix, so the data delete page's MODELID parameter is a long.
        StringBuilder query = new StringBuilder("app:bgmd param:MODELID=" + QueryServiceHelper.queryOne("epm_model", "id", null).getLong("id") + "L dataset=BM");
        // The order matches dims, so row d selects a member of the same dimension; the query reads
        // what the execution wrote on Goffsetentry under ICNone and AutoOffset, for both AR and
        // AP.
        String[] members = {"Goffsetentry", "ICNone", "M_M01", "V1", "Budget", "CNY", "CurrentPeriod", "AutoOffset", "Money", "AR;AP"};
        for (int d = 0; d < members.length; d++) {
            query.append(" row:dimensions=").append(d).append(" closed:selectmembers=[").append(Arrays.stream(members[d].split(";"))
                    .map(m -> "{\"number\":\"" + m + "\",\"name\":\"" + m + "\",\"scope\":\"10\"}").collect(Collectors.joining(","))).append("]");
        }
        // Launcher.words splits the built query into the argument list that openForm takes.
        FormView data = launcher.openForm("eb_datadelete", "kd.epm.eb.formplugin.datadelete.DataDeletePlugin", Launcher.words(query + " item:btnquerydata"));

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(shown.contains("tip: 未启用合并范围组织，请至少启用一个。") && shown.contains("success: 保存成功。")
                && shown.contains("name=Receivables, number=R01") && shown.contains("name=OtherReceivables, number=R02")
                && shown.contains("success: 一共执行2条抵销规则，产生2条抵销分录。"), shown);
        // Each account is offset by 100 from C1/C2 plus the larger of 50 and 40 from C3/C1, so AR
        // and AP both show -150; only the first word of the account column is kept.
        assertEquals(List.of("AR -150", "AP -150"), data.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getString("account").split(" ")[0] + " " + r.get("value")).toList(), shown);
    }

    /** An offset entry's cell that held no value in the cube, taken out by a save that then failed: the rollback empties it again. */
    @Test
    void rolledBackCellThatHadNoValueIsEmptiedAgain() {
        Models.reset();
        DynamicObject model = Models.model("OE", "4", new String[][] {{"Entity", "E1"}, {"Account", "A1"}});
        Long dataset = Models.dataset(model, "OE", "Entity", "Account").getId();
        // the EB model's cube is its data set's, as the reports read it
        model.set("number", "CUBEOE" + dataset);
        SaveServiceHelper.save(new DynamicObject[] {model});
        IModelCacheHelper cache = ModelCacheContext.getOrCreate((Long) model.getPkValue());
        // Besides the two member keys, "datasetid!" and "value!" carry the data set id and the
        // amount 30.
        List<Map<String, String>> cells = List.of(Map.of("Entity", "E1", "Account", "A1", "datasetid!", dataset.toString(), "value!", "30"));
        OffsetEntryService service = OffsetEntryService.getInstance();
        // Nothing has been written to the cube yet, so the original cells kept for the rollback
        // hold no value for E1/A1.
        Map<Long, List<IKDCell>> original = service.handleOlapData(cells, cache, false);
        service.saveOlap(cells, cache, 0L, original, "subtractData");
        service.rollBackOlapData(cache, 0L, original, "save");

        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1");
        List<IKDCell> left = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(cache, (Long) model.getPkValue(), null, dataset, select, null));
        // An empty list means no cell remains at all, not even one holding zero.
        assertEquals(List.of(), left);
    }
}
