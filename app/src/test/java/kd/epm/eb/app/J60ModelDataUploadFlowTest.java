package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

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

/** J60: an upload by a known scheme copies the source model's cells into the target cube, accounts mapped by the scheme and the version set to the target one. */
class J60ModelDataUploadFlowTest {

    private static final String[] DIMS = {"Entity", "Account", "BudgetPeriod", "Version", "Metric"};

    @Test
    void uploadCopiesSourceCellsIntoTargetCubeAsMapped() {
        DynamicObject tar = seed();

        String result = DispatchServiceHelper.invokeBizService("epm", "eb", "DataUploadMSService", "interModelDataUpload",
                "{\"schemeNumber\":\"UP1\",\"periodNumbers\":[\"FY2024\"],\"srcVersion\":\"V1\",\"tarVersion\":\"V2\",\"isLock\":false,\"tarEntityNumbers\":[\"E1\"]}");

        assertEquals("{\"success\":true} [[120, E1, B1, FY2024, V2, M1]]", result.replaceAll(",\"message\":[^,}]*", "") + " " + target(tar));
    }

    /** J60: the scheme list (under bgmd, whose models, reporttype 7, are those the upload reads; the list is licensed under
     * bgm, refused there) opens on the user's model; it opens the transmission form with the selected scheme's id; it
     * runs the upload of the orgs, period and versions the user picks; a run without a target org is refused. */
    @Test
    void transmissionFormUploadsThePickedRange() throws Exception {
        DynamicObject tar = seed();
        DynamicObject budgetPeriod = dimension(tar, "BudgetPeriod");
        Models.save("epm_bperiodmembertree", "model", tar, "dimension", budgetPeriod, "number", "FY2024", "name", "FY2024", "isleaf", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Launcher launcher = new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8));

        launcher.openList("eb_modelupload", "kd.epm.eb.formplugin.dataUpload.EbDataUploadSchemeCMlListPlugin", List.of(
                "app:bgmd", "select:UP1", "item:btn_dataupload"));
        launcher.openForm("eb_datatransmission", "kd.epm.eb.formplugin.dataUpload.EbDataTransMissionPlugin", List.of("item:run",
                "entryentity[0].entity=E1", "period=FY2024", "srcversion=V1", "tarversion=V2", "item:run"));
        String rows = "";
        for (int i = 0; i < 100 && rows.equals("[]") | rows.isEmpty(); i++) {
            Thread.sleep(50);
            rows = target(tar);
        }

        String shown = out.toString(StandardCharsets.UTF_8);
        assertTrue(!shown.contains("不存在任何体系") && shown.contains("form opened: eb_datatransmission {schemeid=") && shown.contains("tip: 请先选择目标组织"), shown);
        assertEquals("[[120, E1, B1, FY2024, V2, M1]]", rows, out.toString(StandardCharsets.UTF_8));
    }

    /** Two models, a scheme UP1 mapping the source's A1 to the target's B1, V2 a receiving version of the target, a source cell of 120; the target model. */
    private static DynamicObject seed() {
        Models.reset();
        DynamicObject src = Models.model("SRC", "7", new String[][] {{"Entity", "E1"}, {"Account", "A1"}, {"BudgetPeriod", "FY2024"}, {"Version", "V1"}, {"Metric", "M1"}});
        DynamicObject tar = Models.model("TAR", "7", new String[][] {{"Entity", "E1"}, {"Account", "B1"}, {"BudgetPeriod", "FY2024"}, {"Version", "V2"}, {"Metric", "M1"}});
        DynamicObject srcBiz = bizModel(src, "SRC");
        DynamicObject tarBiz = bizModel(tar, "TAR");
        long tarDataset = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarBiz.getLong("id")).get(0);
        DynamicObject map = Models.row("eb_dim_membermap", "id", 7L, "number", "MAP", "status", "1");
        map.getDynamicObjectCollection("membermapentity").add(Models.row("membermapentity", "srcmembernumber", "A1", "srcmembername", "A1",
                "tarmembernumber", "B1", "tarmembername", "B1", "state", "1"));
        SaveServiceHelper.save(new DynamicObject[] {map});
        DynamicObject scheme = Models.row("eb_modelupload", "number", "UP1", "name", "UP1", "status", true, "srcmodel", src, "tarmodel", tar, "srcbiz", srcBiz, "tarbiz", tarBiz);
        // The version is not a mapped dimension: the upload writes the target version it is given.
        for (String dim : new String[] {"Entity", "Account", "BudgetPeriod", "Metric"}) {
            scheme.getDynamicObjectCollection("dimmapentity").add(Models.row("dimmapentity", "srcdim", dimension(src, dim), "tardim", dimension(tar, dim),
                    "membermap", "Account".equals(dim) ? Models.row("eb_dim_membermap", "id", 7L) : null, "maponly", false, "istransfermember", false));
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        Date now = new Date();
        Models.save("eb_receiveparameter", "model", tar, "startdate", new Date(now.getTime() - 86400000L), "enddate", new Date(now.getTime() + 86400000L),
                "version", QueryServiceHelper.queryOne("epm_versionmembertree", "id,number", new QFilter[] {new QFilter("model", "=", tar.getPkValue()),
                    new QFilter("number", "=", "V2")}));
        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "SRC", "datasetNumber", "SRC",
                "dimensions", Arrays.asList(DIMS), "data", List.of(List.of(120, "E1", "A1", "FY2024", "V1", "M1")))));

        return tar;
    }

    /** The target cube's cells. */
    private static String target(DynamicObject tar) {
        DynamicObject tarBiz = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", new QFilter[] {new QFilter("model", "=", tar.getPkValue())});
        long tarDataset = BusinessModelServiceHelper.getInstance().queryDataSetIds(tarBiz.getLong("id")).get(0);
        IModelCacheHelper target = ModelCacheContext.getOrCreate((Long) tar.getPkValue());
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.setDimensions(Arrays.asList(target.getDimensionNums(tarDataset)));
        List<String> rows = new ArrayList<>();
        try (ShrekOlapReader reader = ShrekOlapServiceHelper.queryReader(target.getModelobj(), DatasetServiceHelper.getInstance().getDataSet(tarDataset),
                select, new LogStats("J60"))) {
            while (reader.hasNext()) {
                rows.add(Arrays.toString(reader.next()));
            }
        }
        return rows.toString();
    }


    private static DynamicObject dimension(DynamicObject model, String number) {
        return QueryServiceHelper.queryOne("epm_dimension", "id,number", new QFilter[] {new QFilter("model", "=", model.getPkValue()), new QFilter("number", "=", number)});
    }

    /** The model's dataset (its accounts stand for the Account dimension) and its business model, accounts in that dataset, and the business model's view of each dimension (none). */
    private static DynamicObject bizModel(DynamicObject model, String number) {
        long datasetId = Models.dataset(model, number, "Entity", "BudgetPeriod", "Version", "Metric").getId();
        DynamicObject[] accounts = BusinessDataServiceHelper.load("epm_accountmembertree", "dataset", new QFilter[] {new QFilter("model", "=", model.getPkValue())});
        Arrays.stream(accounts).forEach(account -> account.set("dataset", datasetId));
        SaveServiceHelper.save(accounts);
        DynamicObject biz = BusinessDataServiceHelper.loadSingle("eb_businessmodel", "id", new QFilter[] {new QFilter("model", "=", model.getPkValue())});
        for (String dim : DIMS) {
            biz.getDynamicObjectCollection("viewentry").add(Models.row("viewentry", "dimension", dimension(model, dim)));
        }
        SaveServiceHelper.save(new DynamicObject[] {biz});
        return biz;
    }
}
