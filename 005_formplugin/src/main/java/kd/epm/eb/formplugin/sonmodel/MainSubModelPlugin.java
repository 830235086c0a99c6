/*
 * The form works in steps that share the page cache. afterCreateNewData may load a staged scheme.
 * afterBindData opens the main model's entity member tree in a container and caches its page id.
 * beforeDoOperation on save reads that tree's choices into the base64 modelentity field and the
 * control info. click on btnok saves, then exports the main model filtered by those choices and
 * imports the result as the sub model. modelentity holds a serialized MainSubModelPoJo whose
 * up-dimension map gives, per dimension number, a base64 map of selected id sets.
 */
package kd.epm.eb.formplugin.sonmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.sonmodel.MainSubControlRangeEnum;
import kd.epm.eb.common.sonmodel.MainSubModelEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelExportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.enums.OutputTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubExportJsonService;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub.DMMainSubImportParam;
import kd.epm.eb.formplugin.sonmodel.entity.MainSubModelPoJo;
import kd.epm.eb.formplugin.sonmodel.helper.MainSubModelHelper;
import kd.epm.eb.formplugin.sonmodel.service.MainSubModelService;
import kd.epm.eb.formplugin.sonmodel.sync.service.MainSubSyncSchemeService;

/**
 * 子体系方案页（eb_mainsubmodel，页面参数 modelId 为主体系）：打开选择组织的维度页（主体系的组织维度、业务模型），
 * 保存时把维度页中勾选了成员的维度记为子体系的管控维度，勾选的成员记入方案（modelentity），主体系同步时只同步它们；
 * 保存的方案是暂存的（status 为 false），btnok 由方案生成子体系（主子模型的导出、导入）.
 */
public class MainSubModelPlugin extends AbstractBillPlugIn {

    private static final String DIMENSION_PAGE_ID = "dimensionPageId";

    /**
     * 列表的超链打开暂存的方案（modelDyn：方案数据）以完成创建：页面的数据是这个方案.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object modelDyn = getView().getFormShowParameter().getCustomParam("modelDyn");
        // Only the staged object's primary key is used; the scheme is reloaded so the page shows
        // its stored values. Without the parameter or a stored record, the page stays a new
        // scheme.
        DynamicObject staged = modelDyn == null ? null : SerializationUtils.deSerializeFromBase64(modelDyn.toString());
        DynamicObject scheme = staged == null ? null : BusinessDataServiceHelper.loadSingle(staged.getPkValue(), "eb_mainsubmodel_base");
        if (scheme == null) {
            return;
        }
        // The id is copied too, which ties the page's data to the loaded scheme.
        for (String field : new String[]{"id", "number", "name", "mainmodel", "status", "controldim", "controlrange", "controltype", "modelentity"}) {
            getModel().getDataEntity().set(field, scheme.get(field));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long mainModelId = getMainModelId();
        MainSubModelEnum tab = MainSubModelEnum.Entity;
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", mainModelId), new QFilter("number", "=", tab.getNumber())});
        // Without an entity dimension no tree page is opened; a later save then skips the
        // control-dimension step, because no tree view is found.
        if (dimension == null) {
            return;
        }
        List<Long> bizModels = new ArrayList<>(16);
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter("model", "=", mainModelId).toArray())) {
            bizModels.add(bizModel.getLong("id"));
        }
        // 方案中已选的成员：维度页从页面缓存 modelEntity 中加载
        if (getModel().getDataEntity().getString("modelentity") != null) {
            getPageCache().put("modelEntity", getModel().getDataEntity().getString("modelentity"));
        }
        FormShowParameter page = new FormShowParameter();
        page.setFormId(tab.getMemberTreemodel());
        page.getOpenStyle().setShowType(ShowType.InContainer);
        // The page id joins this page's id with the tree form id, so beforeDoOperation can find
        // this view again through the id cached below.
        page.setPageId(getView().getPageId() + tab.getMemberTreemodel());
        // The tree page gets all of this page's parameters, including modelId, before dimension
        // and bizmodel are set.
        page.setCustomParams(new HashMap<>(getView().getFormShowParameter().getCustomParams()));
        page.setCustomParam("dimension", dimension.getString("id"));
        page.setCustomParam("bizmodel", bizModels);
        getView().showForm(page);
        getPageCache().put(DIMENSION_PAGE_ID, page.getPageId());
    }

    /**
     * 保存：维度页勾选的成员（按维度）保存为子体系的管控维度.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String pageId = getPageCache().get(DIMENSION_PAGE_ID);
        IFormView dimensionView = pageId == null ? null : getView().getView(pageId);
        // Only save operations are handled, and only while the tree view is open; other operations
        // pass unchanged.
        if (dimensionView == null || !(args.getSource() instanceof FormOperate)
                || !"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }
        MainSubModelHelper helper = new MainSubModelHelper();
        List<String> controlTypes = new ArrayList<>(16);
        MainSubModelPoJo modelEntity = new MainSubModelPoJo();
        String storedEntity = getModel().getDataEntity().getString("modelentity");
        // Choices from the last save; null when the field is empty.
        MainSubModelPoJo stored = storedEntity == null || storedEntity.isEmpty() ? null : SerializationUtils.deSerializeFromBase64(storedEntity);
        // Dimensions come in dseq order, so controlTypes joins them in that order, for example
        // "Entity,Account".
        for (DynamicObject dimension : QueryServiceHelper.query("epm_dimension", "number",
                new QFilter("model", "=", getMainModelId()).toArray(), "dseq")) {
            Map<String, Set<Long>> selected = helper.getAllSelectedIdMapToSave(dimensionView, dimension.getString("number"));
            // 重新打开的方案中这次没有打开过的维度（维度页未从方案加载它的选择）：保留方案中的选择
            String kept = stored == null || getPageCache().get(MainSubModelEnum.Entity.getMemberTreemodel() + "#"
                    + dimension.getString("number") + "#reloadFromScheme") != null ? null : stored.getUpDimensionMap().get(dimension.getString("number"));
            // A kept choice wins over the tree's current choice. For example, a stored Entity
            // choice with no reload flag is kept even if nothing is ticked now.
            if (kept != null) {
                controlTypes.add(dimension.getString("number"));
                modelEntity.getUpDimensionMap().put(dimension.getString("number"), kept);
            } else if (selected.values().stream().anyMatch(ids -> !ids.isEmpty())) {
                controlTypes.add(dimension.getString("number"));
                modelEntity.getUpDimensionMap().put(dimension.getString("number"), SerializationUtils.serializeToBase64(selected));
            }
        }
        // The field is rebuilt whole on each save, so a dimension with neither a kept nor a
        // current choice drops out.
        getModel().getDataEntity().set("modelentity", SerializationUtils.serializeToBase64(modelEntity));
        // The flag is true when at least one dimension was chosen; the range is part_dim and the
        // types are the comma-joined dimension numbers.
        MainSubSyncSchemeService.getInstance().setControlInfoToSave(getModel().getDataEntity(), !controlTypes.isEmpty(),
                MainSubControlRangeEnum.part_dim.getCode(), String.join(",", controlTypes));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    /**
     * 完成创建（btnok）：方案保存（暂存）后，按方案导出主体系（主子模型的部分导出：方案选了成员的维度只导出这些成员），
     * 导入为子体系（主子模型导入，提交前挂到主体系下），方案不再是暂存状态.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String number = getModel().getDataEntity().getString("number");
        // The scheme is looked up by number below, so without one nothing can be created.
        if (number == null || number.trim().isEmpty()) {
            return;
        }
        // This save runs beforeDoOperation first, so modelentity is rebuilt before it is read back
        // below.
        getView().invokeOperation("save");
        DynamicObject scheme = MainSubModelService.getInstance().getMainSubModelId(number);
        DynamicObject mainModel = QueryServiceHelper.queryOne("epm_model", "id,shownumber,level",
                new QFilter("id", "=", getMainModelId()).toArray());
        // A scheme whose status is already true has its sub model, so a second click creates
        // nothing.
        if (scheme == null || mainModel == null || scheme.getBoolean("status")) {
            return;
        }
        String schemeEntity = getModel().getDataEntity().getString("modelentity");
        // The choices come from the page data just rebuilt by the save, not from the reloaded
        // scheme.
        MainSubModelPoJo modelEntity = schemeEntity == null || schemeEntity.isEmpty() ? new MainSubModelPoJo() : SerializationUtils.deSerializeFromBase64(schemeEntity);
        // 方案中各维度选定的成员：按维度的成员表单过滤导出
        Map<String, Set<Long>> filterMaps = new HashMap<>(16);
        // Ids are merged per member form. For example, Entity choices {x: [1, 2], y: [3]} become
        // one set {1, 2, 3} under the entity dimension's member form. Dimensions not found on the
        // main model, or whose map does not deserialize, are skipped.
        for (Map.Entry<String, String> dim : modelEntity.getUpDimensionMap().entrySet()) {
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "membermodel",
                    new QFilter[]{new QFilter("model", "=", mainModel.getLong("id")), new QFilter("number", "=", dim.getKey())});
            Map<String, Set<Long>> selected = SerializationUtils.deSerializeFromBase64(dim.getValue());
            if (dimension != null && selected != null) {
                Set<Long> ids = filterMaps.computeIfAbsent(dimension.getString("membermodel"), t -> new HashSet<>(16));
                selected.values().forEach(ids::addAll);
            }
        }
        DataModelExportParam exportParam = new DataModelExportParam();
        exportParam.setModelid(mainModel.getLong("id"));
        exportParam.setExportType(OutputTypeEnum.MAINSUB_PARTIAL);
        exportParam.setFilterMaps(filterMaps);
        DMMainSubExportJsonService exportService = new DMMainSubExportJsonService(modelEntity);
        exportService.setDmParam(exportParam);
        JSONObject json = exportService.exportJson();
        // 子体系的编码、名称取方案的
        JSONObject modelRow = json.getJSONObject("epm_model").getJSONArray("t_eb_model").getJSONObject(1);
        modelRow.put("FNUMBER", scheme.getString("number"));
        modelRow.put("FSHOWNUMBER", scheme.getString("number"));
        modelRow.put("FNAME", scheme.getString("name"));
        // The import targets the scheme's number and hangs the new model under the main model
        // through its show number and level.
        DataModelImportParam importParam = new DataModelImportParam(false, null, ImportModelTypeEnum.MAINSUB);
        importParam.setJsonAllObject(json);
        importParam.setToModelNumber(scheme.getString("number"));
        DMMainSubImportParam mainSubParam = importParam.getMainSubImportParam();
        mainSubParam.setMainSubModel(true);
        mainSubParam.setParentNumber(mainModel.getString("shownumber"));
        mainSubParam.setParentLevel(mainModel.getInt("level"));
        DataModelImportResult result = new DataModelImportMain().doSave(importParam);
        // On failure the tips are shown and status stays false, so btnok can be tried again.
        if (result == null || !result.isCreateSuc()) {
            getView().showTipNotification(String.valueOf(result == null ? null : result.getTipInfos()));
            return;
        }
        // Marks the scheme as created; the status check above then blocks a second import.
        scheme.set("status", true);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        getView().close();
    }

    private long getMainModelId() {
        Object modelId = getView().getFormShowParameter().getCustomParam("modelId");
        // Without the parameter the id is 0, and the queries that use it match model 0.
        return modelId == null ? 0L : IDUtils.toLong(modelId);
    }
}
