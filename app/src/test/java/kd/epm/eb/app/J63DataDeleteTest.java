package kd.epm.eb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.formplugin.datadelete.DataDeletePlugin;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

/** J63: querying the data to delete is refused until a model is chosen. */
class J63DataDeleteTest {

    @Test
    void queryWithoutModelIsRefused() throws Exception {
        FormView view = new Launcher(new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8))
                .openForm("eb_datadelete", "kd.epm.eb.formplugin.datadelete.DataDeletePlugin", List.of("item:btnquerydata"));

        assertTrue(view.getShown().toString().contains("请选择体系"), view.getShown().toString());
    }

    /** J63: the chosen members' cells are queried, the delete submitted and approved, and only those cells leave the cube. */
    @Test
    void approvedDeleteRemovesTheChosenCellsOnly() {
        Models.reset();
        DynamicObject model = Models.model("DD", "4", new String[][] {{"Entity", "E1", "E2"}, {"Account", "A1"}, {"Metric", "Money"}});
        Models.dataset(model, "DD", "Entity", "Account", "Metric");
        DispatchServiceHelper.invokeBizService("epm", "eb", "ShrekService", "save", new LinkedHashMap<>(Map.of("modelNumber", "DD",
                "dimensions", List.of("Entity", "Account", "Metric"), "data", List.of(List.of(100, "E1", "A1", "Money"), List.of(200, "E2", "A1", "Money")))));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_datadelete");
        parameter.setCustomParam("MODELID", model.getPkValue());
        FormView view = new FormView(parameter);
        EntryGrid grid = view.getControl("dimensions");
        DataDeletePlugin plugin = new DataDeletePlugin();
        plugin.setView(view);
        plugin.initialize();
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
        plugin.afterBindData(new EventObject(view));
        view.getModel().setValue("dataset", QueryServiceHelper.queryOne("eb_dataset", "id", null).get("id"));
        plugin.propertyChanged(new PropertyChangedArgs(new DynamicProperty("dataset", Object.class, null),
                new ChangeData[] {new ChangeData(view.getModel().getDataEntity(), 0, null, view.getModel().getValue("dataset"))}));
        Map<String, String> picked = Map.of("Entity", "E1", "Account", "A1", "Metric", "Money");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("dimensions");
        for (int i = 0; i < rows.size(); i++) {
            grid.getEntryState().setFocusRow(i);
            DynamicObjectCollection selected = new DynamicObjectCollection(new DynamicObjectType("member"), null);
            selected.add(Models.row("member", "number", picked.get(rows.get(i).getString("dimnumber")), "name", "m", "scope", "10"));
            plugin.closedCallBack(new ClosedCallBackEvent(view, DataDeletePlugin.CLOSE_BACK_SELECTMEMBERS, selected));
        }
        plugin.itemClick(new ItemClickEvent(view, "btnquerydata", "btnquerydata"));
        assertEquals(1, view.getModel().getEntryEntity("entryentity").size(), view.getShown().toString());

        view.getModel().setValue("reasion", new OrmLocaleValue("wrong data"));
        view.getModel().setValue("cubebackup", false);
        plugin.itemClick(new ItemClickEvent(view, "btncleardata", "btncleardata"));
        plugin.confirmCallBack(new MessageBoxClosedEvent(view, "btncleardata", MessageBoxResult.Yes));
        long user = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(1L);
        try {
            view.getModel().setValue("id", QueryServiceHelper.queryOne("eb_datadelete", "id", null).get("id"));
            plugin.itemClick(new ItemClickEvent(view, "approve", "approve"));
        } finally {
            RequestContext.get().setCurrUserId(user);
        }

        Long modelId = (Long) model.getPkValue();
        SelectCommandInfo select = new SelectCommandInfo().addMeasures("FMONEY");
        select.addFilter("Entity", "E1", "E2");
        List<IKDCell> cells = DispatchServiceHelper.invokeBizService("epm", "eb", "OlapService", "get",
                KDOlapRequestUtils.of(ModelCacheContext.getOrCreate(modelId), modelId, null, null, select, null));
        assertEquals(1, cells.size(), view.getShown().toString());
        assertEquals("E2", cells.get(0).getMeta().getNumber()[0]);
    }
}
