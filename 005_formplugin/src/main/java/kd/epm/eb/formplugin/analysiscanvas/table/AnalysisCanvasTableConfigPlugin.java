/*
 * Configures the table component of an analysis canvas in a modal form: it picks a model and
 * dataset, chooses the dimensions used for tab grouping, and sets members for two dimension
 * entries. When the form opens, the custom params are copied into the page cache. The form then
 * either starts from the user's default model and dataset or restores a saved TabModel. The page
 * cache is the shared state across events: model, dataset, canvasId, customItem and usedBoxId, the
 * picked members per dimension under "<dim>_select", and dropdown relate ids under
 * "dimselect<dim>". Clicks on member fields open F7 pickers, and their close callbacks write the
 * picked names back to the current entry row and the cache. OK assembles a TabModel from both
 * entries and returns it to the parent with event "ok"; cancel returns only "cancel".
 */
package kd.epm.eb.formplugin.analysiscanvas.table;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.lang3.StringUtils;

public class AnalysisCanvasTableConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener {
    /**
     * Combo field holding the comma-joined numbers of the dimensions chosen for tab grouping; its
     * items come from initTabDim.
     */
    private static final String TAB_DIM = "tabdim";
    /**
     * Entry whose rows list the tab-grouping dimensions; any key other than "dimmember" in
     * getCurrEntryDim and getCurrEntryRow resolves to this entry.
     */
    private static final String TAB_ENTRY = "tabentryentity";
    private static final String FIELD_TAB_DIM_NAME = "tabdimname";
    private static final String FIELD_TAB_DIM_NUMBER = "tabdimnumber";
    private static final String FIELD_TAB_DIM_MEMBER = "tabdimmember";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        // customItem, canvasId and usedBoxId must all be present in the custom params, since
        // toString on a missing value throws NullPointerException; later events read them back
        // from the page cache.
        getPageCache().put("customItem", params.get("customItem").toString());
        String canvasId = params.get("canvasId").toString();
        getPageCache().put("canvasId", canvasId);
        getPageCache().put("usedBoxId", params.get("usedBoxId").toString());

        setInitData(canvasId, params);
    }


    /**
     * 初始化数据：新增时取用户默认选择，修改时读取已保存的表格配置
     */
    private void setInitData(String canvasId, Map<String, Object> params) {

        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(), CustomItem.class);
        JSONObject tabModelJson = customItem.getC().getJSONObject("tabModel");
        // The form starts fresh when the saved component has no tabModel or the helper marks it as
        // being added; otherwise it edits the saved configuration.
        if (tabModelJson == null || AnalysisCanvasControlHelper.isAdd(customItem)) {
            // 新增
            String modelId = AnalysisCanvasUserSelHelper.getModel(this.getView());
            String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(), IDUtils.toLong(canvasId), IDUtils.toLong(modelId));

            if (modelId != null) {
                this.getModel().setValue("model", modelId);
                this.getPageCache().put("model", modelId);
            }
            // Without a default dataset, the tab combo and dimension caches stay empty until the
            // user picks a dataset, and the dataset change handler then fills them.
            if (datasetId != null) {
                this.getModel().setValue("dataset", datasetId);
                // initTabDim reads the dataset id from the page cache, so the id must be cached
                // before that call.
                this.getPageCache().put("dataset", datasetId);
                this.initTabDim();
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.list, Collections.emptyList());
            }
        } else {
            // 修改，读取已保存的配置
            TabModel tabModel = tabModelJson.toJavaObject(TabModel.class);
            Long modelId = IDUtils.toLong(tabModel.getModel());
            Long dataSetId = IDUtils.toLong(tabModel.getDataset());
            // The ids are cached before the fields are set. A change event that arrives with an
            // empty old value then finds the same id already cached, takes the restore branch and
            // leaves the entries untouched.
            this.getPageCache().put("model", String.valueOf(modelId));
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("dataset", String.valueOf(dataSetId));
            this.getModel().setValue("dataset", dataSetId);

            JSONObject dimensionViews = tabModel.getDimensionViews();
            // Older saved models may lack dimension views; an empty object keeps the helper calls
            // below working.
            if (dimensionViews == null) dimensionViews = new JSONObject();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            //初始化分组切换维度
            this.initTabDim();
            initTableData(canvasId, tabModel, dataSetId, modelCache, dimensionViews);

        }
    }

    /**
     * Rebuilds both entries and the member caches from a saved TabModel, keeping only the
     * dimensions that still exist in the dataset.
     */
    private void initTableData(String canvasId, TabModel tabModel, Long dataSetId, IModelCacheHelper modelCache, JSONObject views) {

        //初始化分组切换的维度
        this.getModel().setValue(TAB_DIM, tabModel.getTabDims());

        //只保留数据集中存在的维度
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // Saved tab ranges and ordinary dimensions are merged into one list for the cache helper;
        // entries whose dimension number no longer appears in the dataset are dropped.
        List<DimensionModel> tabs = Stream.concat(tabModel.getTabs().stream(), tabModel.getDims().stream())
                .filter(dim -> {
                    return dimensionList.stream().anyMatch(dimension -> dimension.getNumber().equals(dim.getDim()));
                })
                .collect(Collectors.toList());

        // Blank pieces are filtered out because tabDims can start or end with a comma. For
        // example, ",D1,D2," splits into "", "D1" and "D2", which leaves D1 and D2.
        List<String> ignoreDimNumbers = Arrays.stream((tabModel.getTabDims().split(","))).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        //未用于分组切换的维度
        List<String> ignoreTabDimNumbers = dimensionList.stream().map(BaseCache::getNumber)
                .filter(number -> {
                    // Example: with dataset dimensions D1, D2 and D3 and tab dimensions D1 and D2,
                    // this list becomes [D3].
                    return !ignoreDimNumbers.contains(number);
                }).collect(Collectors.toList());
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(this.getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, tabs, views, AnalysisCanvasEnum.list, ignoreDimNumbers);
        // The listCol entry is given the non-tab dimensions as its ignore list, and the list entry
        // is given the tab dimensions, so each entry is filtered by the other's dimensions.
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), dataSetId, AnalysisCanvasEnum.listCol, ignoreTabDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(canvasId), this.getModelId(), dataSetId, AnalysisCanvasEnum.list, ignoreDimNumbers);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The two entry member fields and the dropdown field are registered as clickable so that
        // click() can open pickers for them.
        this.addClickListeners("btn_ok", "btn_cancel", "tabdimmember", "dimmember", "dimselect");

        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);

        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Both the model and the dataset F7 delegate their filtering to the shared canvas helper.
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();

            // A new dataset is applied whenever a value other than the cached one is set, including
            // the first assignment from empty. Clearing the field falls to the else branch, which
            // puts back the dataset held in the page cache.
            if (newVal != null && (oldVal != null || !newVal.getString("id").equals(this.getPageCache().get("dataset")))) {
                // Switching to a new dataset resets everything that depends on it: views, user
                // selections, member caches, the tab combo and both entries.
                String dataSetId = newVal.getString("id");
                this.getPageCache().put("dataset", dataSetId);
                // The cached dimension views belong to the previous dataset, so they are cleared;
                // the restore branch below keeps them.
                AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
                //刷新用户选择UI
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(),
                        IDUtils.toLong(this.getPageCache().get("canvasId")),
                        this.getModelId(),
                        IDUtils.toLong(dataSetId));

                //刷新维度成员缓存
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(),
                        IDUtils.toLong(this.getPageCache().get("canvasId")),
                        this.getModelId(),
                        IDUtils.toLong(dataSetId),
                        AnalysisCanvasEnum.list,
                        Collections.emptyList());
                //删除分组切换设置的维度
                this.getModel().setValue("tabdim", null);
                //清空维度分录
                this.getModel().deleteEntryData("entryentity");
                // The tab combo is cleared before the entries so that no stale dimension numbers
                // stay in tabdim after the rows are gone.
                this.getModel().deleteEntryData("tabentryentity");
                //初始化分组切换维度
                this.initTabDim();
            } else {
                // Restores the cached dataset when the field is cleared or set back to the cached
                // id; this is also what keeps the dataset unchanged when no default exists.
                this.getModel().setValue("dataset", this.getPageCache().get("dataset"));
            }
        } else if ("model".equals(key)) {
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String modelId = newVal.getString("id");
                // The new model is cached first so that getDataset and later handlers see it.
                this.getPageCache().put("model", modelId);
                //初始化默认数据集
                String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), IDUtils.toLong(modelId));
                if (datasetId == null) {
                    // Removing the old dataset matters because setting dataset to null below
                    // reaches the dataset handler's restore branch, which would otherwise put back
                    // a dataset from the previous model.
                    this.getPageCache().remove("dataset");
                }

                this.getModel().setValue("dataset", datasetId);
            } else {
                // A cleared model is put back from getModelId, which reads through the view helper
                // rather than from the page cache.
                this.getModel().setValue("model", String.valueOf(this.getModelId()));
            }
        } else if ("tabdim".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            //当维度没变时候，直接返回
            if (StringUtils.isBlank(newVal) || newVal.equals(oldValue)) {
                return;
            }
            getModel().getValue("tabdim");

            // The combo value is wrapped in commas: ",D1,D2," loses its last character to give
            // ",D1,D2", then loses its first comma to give "D1,D2", which splits into [D1, D2].
            String dim = newVal.substring(0, newVal.length() - 1).replaceFirst(",", "");
            List<String> dimList = Arrays.asList(dim.split(","));

            initDimEntry(dimList);
        } else if ("dimmember".equals(key) || "tabdimmember".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing a member text also drops the cached selection for that row's dimension, so
            // the next picker opens with nothing preselected; the key decides which entry the row
            // is read from.
            if (StringUtils.isBlank(newVal)) {
                String dimNumber = getCurrEntryDim(key, rowIndex);
                getPageCache().remove(dimNumber + "_select");
            }
        } else if ("dimselect".equals(key)) {
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (StringUtils.isBlank(newVal)) {
                // Clearing the dropdown setting removes its relate id and lets the user type
                // members again; setting one locks the member field for that row.
                getPageCache().remove("dimselect" + getCurrEntryDim("dimmember", rowIndex));
                getView().setEnable(true, rowIndex, "dimmember");
            } else {
                getView().setEnable(false, rowIndex, "dimmember");
            }

        } else if ("dimmemberismulti".equals(key)) {
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            //多选标记没变时不处理
            if (newVal.equals(oldVal)) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Turning multi-select off disables the dropdown for the row, clears both its values
            // and drops both cache keys for its dimension. The dimselect and dimmember handlers
            // also run on these setValue calls.
            if (!newVal) {
                getView().setEnable(false, rowIndex, "dimselect");
                getModel().setValue("dimselect", null, rowIndex);
                getModel().setValue("dimmember", null, rowIndex);
                String currEntryDim = getCurrEntryDim("dimmember", rowIndex);
                getPageCache().remove(currEntryDim + "_select");
                getPageCache().remove("dimselect" + currEntryDim);
            } else {
                getView().setEnable(true, rowIndex, "dimselect");
            }
        }

    }

    /**
     * 获得模型 id
     */
    @Override
    public Long getModelId() {
        // The model id comes from the view helper rather than the page cache, so it follows the
        // model field even while the cache is being updated.
        return AnalysisCanvasPluginHelper.getModelId(getView());
    }


    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        if ("btn_ok".equals(ctrlKey)) {

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            // buildTabModel throws when no tab dimension is set, so the form stays open and
            // nothing is returned.
            returnMap.put("data", this.buildTabModel());
            this.getView().returnDataToParent(returnMap);

            this.getView().close();
        } else if ("btn_cancel".equals(ctrlKey)) {

            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("dimmember".equals(ctrlKey)) {
            // The dimension comes from the current row of the main entry; an empty dimension
            // number stops the click with the same message buildTabModel uses.
            String dimNumber = getCurrEntryDim(ctrlKey, null);
            if (StringUtils.isBlank(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("请选择表格维度。", "AnalysisCanvasTableConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            boolean isMulti = getCurrEntryIsMulti();
            // A row not marked multi-select opens the single-select F7, and a multi-select row
            // opens the range picker.
            this.openDimSelect(dimNumber, "memberCloseCallback", !isMulti);


        } else if ("tabdimmember".equals(ctrlKey)) {
            String dimNumber = getCurrEntryDim(ctrlKey, null);
            if (StringUtils.isBlank(dimNumber)) {
                throw new KDBizException(ResManager.loadKDString("请选择表格维度。", "AnalysisCanvasTableConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            // Tab-grouping members always open the range picker.
            this.openDimSelect(dimNumber, "tabMemberCloseCallback", false);
        } else if ("dimselect".equals(ctrlKey)) {
            String dimNumber = getCurrEntryDim("dimmember", null);
            boolean isMulti = getCurrEntryIsMulti();
            // The dropdown config applies only to multi-select rows, so a click on a single-select
            // row does nothing.
            if (!isMulti) {
                return;
            }
            // A relate id cached by an earlier dropdown config is passed on so the dialog can
            // reopen that setting.
            String relateId = getPageCache().get("dimselect" + dimNumber);
            openDropdownConfig(dimNumber, relateId);
        }
    }

    private void openDropdownConfig(String dimNumber, String relateId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "dropdownConfigCloseCallback"));

        // The component name is read from the customItem JSON cached when the form opened.
        fsp.setCustomParam("name", JSON.parseObject(getPageCache().get("customItem"), CustomItem.class).getName());
        fsp.setCustomParam("canvasId", getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset", getPageCache().get("dataset"));
        fsp.setCustomParam("model", getModelId());
        fsp.setCustomParam("dimNumber", dimNumber);
        fsp.setCustomParam("relateId", relateId);

        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Member pickers report back through cacheSelectedDim, and dropdown configs go to the
        // shared helper for the list entry.
        if ("tabMemberCloseCallback".equals(actionId) || actionId.startsWith("memberCloseCallback")) {
            cacheSelectedDim(actionId, evt);
        }
        if ("dropdownConfigCloseCallback".equals(actionId)) {
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.list);
        }

    }

    private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
        // A null return means the picker was closed without confirming, so the row and cache stay
        // as they were.
        if (evt.getReturnData() == null) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper appends the picked names to sb and their items to list.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        if ("tabMemberCloseCallback".equals(actionId)) {
            String dimNumber = getCurrEntryDim(FIELD_TAB_DIM_MEMBER, null);
            //回填所选成员名称

            this.getModel().setValue(FIELD_TAB_DIM_MEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getCurrEntryRow(FIELD_TAB_DIM_MEMBER));
            // The picked items are cached as JSON under "<dim>_select"; openDimSelect reads this
            // back as the preselection the next time the picker opens.
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }

        if ("memberCloseCallback".equals(actionId)) {
            String dimNumber = getCurrEntryDim("dimmember", null);
            //回填所选成员名称

            this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", getCurrEntryRow("dimmember"));
            getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
        }
    }


    /**
     * Opens a member picker for one dimension of the cached dataset, with the model filter,
     * dimension filters, view and preselection; the callback id tells closedCallBack which entry
     * to fill.
     */
    private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
        Long modelId = getModelId();
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

        List<QFilter> qFilters = new ArrayList<>(16);

        qFilters.add(new QFilter("model", "=", modelId));
        // Account members are limited to the cached dataset, and Metric members to currency,
        // non-monetary and rate data types; other dimensions are filtered by model only.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
        }

        // The view id is resolved through the dimension views kept in the page cache under
        // "dimension_view".
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());
        String selectItemStr = getPageCache().get(dimNumber + "_select");
        if (singleSelect) {
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else {
            // Only the range picker also receives the business model that the model cache maps to
            // the dataset.
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }

    }

    /**
     * 初始化分组切换维度
     */
    private void initTabDim() {
        // The dataset is read from the page cache, so callers cache it first; the combo items are
        // replaced, not appended.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        ComboEdit comboEdit = this.getControl(TAB_DIM);

        List<ComboItem> data = new ArrayList<>();
        //分组切换不支持指标
        dimensionList.stream()
                .filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> {
                    // Each item shows the dimension name and stores its number, which is what
                    // tabdim holds.
                    data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
                });
        comboEdit.setComboItems(data);
    }


    /**
     * @param ignoreDimNumbers 分组切换维度
     */
    private void initDimEntry(List<String> ignoreDimNumbers) {

        // Rebuilds both entries after the tab dimensions change, in the same way as the end of
        // initTableData but reading the dataset and canvas ids from the page cache.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(this.getPageCache().get("dataset")));
        List<String> ignoreTabDimNumbers = dimensionList.stream().map(BaseCache::getNumber)
                .filter(number -> {
                    return !ignoreDimNumbers.contains(number);
                })
                .collect(Collectors.toList());
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(this.getPageCache().get("dataset")), AnalysisCanvasEnum.listCol, ignoreTabDimNumbers);
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(this.getView(), IDUtils.toLong(this.getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(this.getPageCache().get("dataset")), AnalysisCanvasEnum.list, ignoreDimNumbers);
    }


    /**
     * Key "dimmember" reads the main entry's dimnumber, and any other key reads the tab entry's
     * tabdimnumber; a null rowIndex means the entry's current row.
     */
    private String getCurrEntryDim(String key, Integer rowIndex) {
        if (rowIndex == null) {
            rowIndex = getCurrEntryRow(key);
        }
        if ("dimmember".equals(key)) {
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            return row.getString("dimnumber");
        } else {
            DynamicObject row = this.getModel().getEntryRowEntity(TAB_ENTRY, rowIndex);
            return row.getString(FIELD_TAB_DIM_NUMBER);
        }
    }

    private int getCurrEntryRow(String key) {
        if ("dimmember".equals(key)) {
            return this.getModel().getEntryCurrentRowIndex("entryentity");
        } else {
            return this.getModel().getEntryCurrentRowIndex(TAB_ENTRY);
        }

    }

    /**
     * Always checks the focused row of the main entry, so it matches the row that
     * getCurrEntryDim("dimmember", null) resolves to.
     */
    private Boolean getCurrEntryIsMulti() {
        DynamicObject row = this.getModel().getEntryRowEntity("entryentity", getCurrEntryRow("dimmember"));
        return row.getBoolean("dimmemberismulti");
    }


    private TabModel buildTabModel() {
        Object tabDim = this.getModel().getValue("tabdim");
        if (tabDim == null) {
            // tabdim is the only required field; a null value blocks OK with the table-dimension
            // message.
            throw new KDBizException(ResManager.loadKDString("请选择表格维度。", "AnalysisCanvasTableConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        String datasetId = this.getPageCache().get("dataset");
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        // The cached views are checked before they are used to build either dimension list.
        ModelHelper.checkViewIdExisted(dimensionViews);
        // The tab ranges come from the listCol entry and the ordinary dimensions from the list
        // entry, both built against the cached dataset and views.
        List<DimensionModel> tabRanges = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache,
                dimensionViews, datasetId, AnalysisCanvasEnum.listCol);
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache,
                dimensionViews, datasetId, AnalysisCanvasEnum.list);
        TabModel tabModel = new TabModel();
        tabModel.setModel(String.valueOf(this.getModelId()));
        tabModel.setDataset(datasetId);
        tabModel.setTabDims(tabDim.toString());
        tabModel.setTabs(tabRanges);
        tabModel.setDims(dimModels);
        tabModel.setShow(true);

        // Returned models are marked as shown and neither added nor edited, so reopening them
        // takes the restore branch in setInitData unless the helper says otherwise.
        tabModel.setAdd(false);
        tabModel.setEdit(false);


        tabModel.setDimensionViews(dimensionViews);
        //加载分析数据集
        AnalysisCubeService.getInstance().getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));


        return tabModel;
    }


}
