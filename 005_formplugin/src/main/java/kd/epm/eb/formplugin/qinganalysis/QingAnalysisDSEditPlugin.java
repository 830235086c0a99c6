/*
 * Drives an edit page that defines an analysis data set over a budget dataset. Each dimension of
 * the chosen dataset becomes a dynamic text field in one of three drag-and-drop pools: hidden,
 * text or value. F7 pickers set member selections, and child pages configure value fields, period
 * field type and variables. The page cache holds the working state: the ordered dimension list
 * with each item's pool ("all_dim"), per-field member selections ("<fieldKey>_select"),
 * value-field configuration ("config_data"), per-dimension views ("dimension_view") and the loaded
 * record's data model. Saving, previewing and publishing all rebuild a DsDataModel from that cache
 * and hand it to the data-set services.
 */
package kd.epm.eb.formplugin.qinganalysis;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSConstants;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSQuery;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSService;
import kd.epm.eb.business.qinganalysis.QingAnalysisDSVarService;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDS;
import kd.epm.eb.business.qinganalysis.entity.QingAnalysisDSVar;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.PreviewProcessor;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.qinganalysis.constant.QingAnalysisDSPluginConstants;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.event.SpreadActionListener;
import kd.epm.eb.spread.control.SpreadContainer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 数据分析数据集编辑小页
 *
 */
public class QingAnalysisDSEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, ClickListener, SpreadActionListener {
    @Override
    public void initialize() {
        super.initialize();
        // Binds a spread action to the "previewspread" control so that preview() can render query
        // results into it.
        this.getView().addService(ISpreadAction.class, new SpreadJsAction(this, "previewspread"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new record has no dataset yet, so only the model and id parameters are read here; the
        // pools are built later when a dataset is picked.
        this.setInitData();
    }

    @Override
    public void afterLoadData(EventObject e) {
        // setInitData must run before initDimPool, because loadAllDim reads the "dataset",
        // "status" and "data_model" cache entries that setInitData writes.
        this.setFieldDisabled();
        this.setInitData();

        this.initDimPool();
        // 已发布时不可编辑
        String dsStatus = this.getPageCache().get("status");
        // A released record is shown read-only: its buttons are hidden, its fields are disabled
        // and dragging is switched off.
        if (QingAnalysisDSConstants.Status.RELEASE.getValue().equals(dsStatus)) {
            this.setPublishFieldDisable();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The preview spread panel stays hidden until preview() produces data.
        this.getView().setVisible(Boolean.FALSE, "spreadpanel");
        if (isNewEbForm()) {
            Label label = (Label) this.getControl("labelap");
            label.hideTips();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Value-config and period-type buttons are routed through click(); dimension fields get
        // their click listener in onGetControl instead.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_valueconfig", "btn_bpftype");

        BasedataEdit dataSet = (BasedataEdit) this.getControl("dataset");
        // Only the dataset base-data field is wired to beforeF7Select here, which restricts its
        // choices to the current model.
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * 设置字段为只读
     */
    private void setFieldDisabled() {
        // Model and dataset stay locked once a record exists, because the saved pools and member
        // selections depend on that dataset.
        this.getView().setEnable(Boolean.FALSE, "bizmodel", "dataset");
    }

    /**
     * 发布后页面只读，字段不可拖拽
     */
    private void setPublishFieldDisable() {
        //储存、发布、值字段配置按钮不可见
        this.getView().setVisible(Boolean.FALSE, "btn_save", "btn_publish", "btn_valueconfig");
        //小页字段不可编辑
        this.getView().setEnable(Boolean.FALSE, "name", "hidepool", "textpool",
                "valuepool", "filterempty", "btn_bpftype");
        //不可拖拽
        this.setDragDisable();
    }

    /**
     * Copies the caller's "model" parameter into cache and field, then loads the saved record when
     * an "id" parameter is present. With no model it shows an error and stops, leaving the page
     * without an id, status or data model.
     */
    private void setInitData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String modelId = (String) formShowParameter.getCustomParam("model");
        if (StringUtils.isEmpty(modelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("体系为空。", "QingAnalysisDsEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put("model", modelId);
        this.getModel().setValue("model", modelId);
        //默认隐藏期间字段类型按钮
        this.getView().setVisible(Boolean.FALSE, "btn_bpftype");

        String pkId = (String) formShowParameter.getCustomParam("id");
        if (StringUtils.isNotEmpty(pkId)) {
            QingAnalysisDS model = QingAnalysisDSService.getInstance().load(IDUtils.toLong(pkId));
            // The saved JSON is parsed and re-serialised into "data_model"; loadAllDim later reads
            // it to put each dimension back into its saved pool.
            DsDataModel dsDataModel = JSON.parseObject(model.getData(), DsDataModel.class);
            this.getPageCache().put("id", pkId);
            this.getPageCache().put("status", model.getStatus());
            this.getPageCache().put("data_model", JSON.toJSONString(dsDataModel));

            this.getPageCache().put("bizmodel", String.valueOf(model.getBizModelId()));
            this.getPageCache().put("dataset", String.valueOf(model.getDataset()));
            this.getModel().setValue("bizmodel", model.getBizModelId());
            this.getModel().setValue("dataset", model.getDataset());
            // 文本字段含期间维度时，未设置的期间字段类型默认为日期
            Optional<DimensionDto> optional = dsDataModel.getTextFields().stream().filter(dim -> SysDimensionEnum.BudgetPeriod.getNumber().equals(dim.getDimNumber()))
                    .findAny();
            if (optional.isPresent()) {
                // bpfieldtype is cached only when the period dimension is a text field. An unset
                // stored value defaults to "2", which refreshFieldTypeBtn labels as date; any
                // value other than "1" gets that label.
                this.getPageCache().put("bpfieldtype", StringUtils.isNotEmpty(model.getBpFieldType()) ? model.getBpFieldType() : "2");
            }
        }
    }

    @Override
    public Long getModelId() {
        // Resolves the model id from cache first, then from the "model" field, caching the field's
        // id for later calls; returns 0 when neither is set.
        String modelId = this.getPageCache().get("model");
        if (StringUtils.isEmpty(modelId)) {
            DynamicObject value = (DynamicObject) this.getModel().getValue("model");
            if (value == null) {
                return 0L;
            }
            modelId = value.getString("id");
            this.getPageCache().put("model", modelId);
        }
        return IDUtils.toLong(modelId);
    }

    protected Long getBizModelId() {
        // Reads the business model id from the "bizmodel" field and returns 0 when the field is
        // empty.
        Long bizModelId = (Long) this.getValue("bizmodel", "id");
        if (bizModelId == null) {
            bizModelId = 0L;
        }
        return bizModelId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // 体系过滤
        QFilter qFilter = new QFilter("model", QFilter.equals, this.getModelId());
        String propName = e.getProperty().getName();
        // Dynamic dimension fields open the member picker with the model, business model, dataset
        // and the dimension's remembered or default view.
        if (QingAnalysisDSPluginConstants.isCustomItem(propName)) {
            DimensionItem dimItem = this.findItemByKey(propName);
            if (dimItem != null) {
                String dimNumber = dimItem.getNumber();
                String bizModelId = this.getPageCache().get("bizmodel");
                Long modelId = this.getModelId();
                Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
                long viewId = getViewId(modelId, dataSetId, dimNumber);
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
                f7Param.setBusModelId(IDUtils.toLong(bizModelId));
                f7Param.setDatasetId(dataSetId);
                // For the metric dimension the picker offers only currency, non-monetary and rate
                // data types.
                if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
                    f7Param.addCustomFilter(new QFilter("datatype", QFilter.in, Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(),
                            MetricDataTypeEnum.RATE.getIndex())));
                }
                f7Param.setEnableView(true);
                f7Param.setViewId(viewId);
                f7Param.setReturnAllData(true);
                f7Param.setCutTree(false);
                f7Param.setShowVariable(true);
                // The close callback carries the field key as its action id, so closedCallBack can
                // map the returned members back to this field.
                NewF7Utils.openF7(e, f7Param, new CloseCallBack(this, propName));
            }
        }

        // The model filter is added on every path, including the dataset field.
        e.addCustomQFilter(qFilter);
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        // Maps a dynamic field key to its dimension number through the cached dimension list.
        DimensionItem dimItem = this.findItemByKey(controlKey);
        return dimItem.getNumber();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 清除快照
        this.getPageCache().remove("all_dim");
        // Clearing the changed flag lets the page close without a pending-changes state.
        this.getModel().setDataChanged(false);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Choosing a dataset derives its business model from the model cache, resets the period
        // type to "1" (text label), empties all pools and rebuilds them for the new dimensions.
        if ("dataset".equals(key)) {
            // 选择数据集，生成业务模型和可拖拽的维度
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newVal != null) {
                String dataSetId = newVal.getString("id");
                this.getPageCache().put("dataset", dataSetId);
                Long bizModelId = this.getIModelCacheHelper().getBusModelByDataSet(IDUtils.toLong(dataSetId));
                this.getModel().setValue("bizmodel", bizModelId);
                this.getPageCache().put("bizmodel", String.valueOf(bizModelId));
                this.getPageCache().put("bpfieldtype", "1");
                this.clearDimPool();
                this.initDimPool();
            } else {
                // Clearing the dataset drops both cache entries and empties the pools without
                // rebuilding them.
                this.getPageCache().put("dataset", null);
                this.getPageCache().put("bizmodel", null);
                this.clearDimPool();
            }
        } else if (QingAnalysisDSPluginConstants.isCustomItem(key)) {
            DimensionItem dimItem = this.findItemByKey(key);
            if (dimItem == null) {
                return;
            }
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newVal)) {
                // Clearing a dimension field also discards its cached member selection, so
                // buildDimensionDto stores no members for it.
                this.getPageCache().remove(dimItem.getFieldKey() + "_select");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_save":
                // The plain save button shows a success message and writes a log entry; preview
                // and publish call save(false) quietly.
                this.save(true);
                break;
            case "btn_publish":
                this.publish();
                break;
            case "btn_preview":
                this.preview();
                break;
            default:
        }
    }

    /**
     * 保存数据集
     *
     * @param showSuccessMsg 是否显示保存成功的消息
     */
    private boolean save(boolean showSuccessMsg) {
        // Validates first, then stores a record assembled from form fields and page cache. Returns
        // false only when check() fails, and true after the service returns the saved id.
        if (!check()) {
            return false;
        }
        RequestContext requestContext = RequestContext.get();
        Date now = TimeServiceHelper.now();

        Long id = IDUtils.toLong(this.getPageCache().get("id"));
        String number = (String) this.getModel().getValue("number");
        // A record without an id gets a generated number from the current time, for example
        // "QingAnalysisDS-" followed by the millisecond timestamp.
        if (IDUtils.isNull(id)) {
            number = "QingAnalysisDS-" + System.currentTimeMillis();
            this.getModel().setValue("number", number);
        }

        List<DimensionItem> allDims = this.getAllDimension();
        // Text and value field summaries are the dimension names of each pool joined with commas,
        // in the order kept in "all_dim".
        String textFieldStr = allDims.stream().filter(d -> "textpool".equals(d.getPanel())).map(DimensionItem::getName)
                .collect(Collectors.joining(","));
        String valueFieldStr = allDims.stream().filter(d -> "valuepool".equals(d.getPanel())).map(DimensionItem::getName)
                .collect(Collectors.joining(","));

        // buildDataModelFromPage also rewrites "config_data" in cache, pruning dimensions that
        // have left the value pool.
        DsDataModel dataModel = this.buildDataModelFromPage(allDims);

        QingAnalysisDS model = new QingAnalysisDS();
        model.setId(id);
        model.setName((String) this.getModel().getValue("name"));
        model.setNumber(number);
        model.setModelId(this.getModelId());
        model.setBizModelId(IDUtils.toLong(this.getPageCache().get("bizmodel")));
        model.setDataset(IDUtils.toLong(this.getPageCache().get("dataset")));
        // Every save sets the status back to SAVE; only publish() moves it to RELEASE.
        model.setStatus(QingAnalysisDSConstants.Status.SAVE.getValue());
        model.setTextField(textFieldStr);
        model.setValueField(valueFieldStr);
        model.setData(JSON.toJSONString(dataModel));
        model.setDataModel(dataModel);
        model.setFilterEmpty((Boolean) this.getModel().getValue("filterempty"));
        model.setBpFieldType(this.getPageCache().get("bpfieldtype"));
        model.setCreatorId(requestContext.getCurrUserId());
        model.setCreateTime(now);
        model.setModifierId(requestContext.getCurrUserId());
        model.setModifyTime(now);

        id = QingAnalysisDSService.getInstance().save(model);
        // Caching the returned id makes later saves update this record and gives preview and
        // publish the id they need.
        this.getPageCache().put("id", String.valueOf(id));

        // 保存完成后不允许在改动根节点字段
        this.setFieldDisabled();
        if (showSuccessMsg) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "QingAnalysisDsEditPlugin_7", "epm-eb-formplugin", new Object[0]));
            this.writeLog(ResManager.loadKDString("保存", "QingAnalysisDsEditPlugin_15", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("保存成功。", "QingAnalysisDsEditPlugin_7", "epm-eb-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * Builds the persisted model from cached page state: hidden and text pools become DimensionDto
     * lists with members, the value pool becomes a list of dimension numbers, and the cached views
     * and value configurations are attached.
     */
    private DsDataModel buildDataModelFromPage(List<DimensionItem> allDims) {
        String dimViewStr = this.getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            // Missing view or configuration data yields an empty JSON object or empty list rather
            // than null.
            dimensionViews = JSON.parseObject(dimViewStr);
        } else {
            dimensionViews = new JSONObject();
        }
        String configData = this.getPageCache().get("config_data");
        List<ValueFieldConfigDto> dtoList;
        if (StringUtils.isNotEmpty(configData)) {
            dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        } else {
            dtoList = Collections.emptyList();
        }
        List<DimensionDto> hideDims = allDims.stream().filter(d -> "hidepool".equals(d.getPanel())).map(this::buildDimensionDto)
                .collect(Collectors.toList());
        List<DimensionDto> textDims = allDims.stream().filter(d -> "textpool".equals(d.getPanel())).map(this::buildDimensionDto)
                .collect(Collectors.toList());
        List<String> valueDimNumberList = allDims.stream().filter(d -> "valuepool".equals(d.getPanel())).map(DimensionItem::getNumber)
                .collect(Collectors.toList());
        // 值字段配置只保留仍在数值字段中的维度
        dtoList.forEach(dto -> {
            List<DimensionDto> newDto = dto.getDims().stream().filter(e -> valueDimNumberList.contains(e.getDimNumber()))
                    .collect(Collectors.toList());
            dto.setDims(newDto);
        });
        // The pruned configuration is written back, so later reads of "config_data" and the next
        // configuration page see the reduced lists.
        this.getPageCache().put("config_data", JSON.toJSONString(dtoList));

        DsDataModel dataModel = new DsDataModel();
        dataModel.setHideFields(hideDims);
        dataModel.setTextFields(textDims);
        dataModel.setValueFields(valueDimNumberList);
        dataModel.setValueFieldConf(dtoList);
        dataModel.setDimensionViews(dimensionViews);
        return dataModel;
    }

    /**
     * Converts one pool item into a DimensionDto. Its members come from the "<fieldKey>_select"
     * cache entry, giving an empty list when nothing was selected.
     */
    private DimensionDto buildDimensionDto(DimensionItem d) {
        DimensionDto dto = new DimensionDto();
        String dimNumber = d.getNumber();
        dto.setDimNumber(dimNumber);

        String fieldKey = d.getFieldKey();
        List<DimMemberDto> memDtoList = Collections.emptyList();
        String selectStr = this.getPageCache().get(fieldKey + "_select");
        if (StringUtils.isNotEmpty(selectStr)) {
            List<TextEditSelectItem> selectItems = JSON.parseArray(selectStr, TextEditSelectItem.class);
            memDtoList = selectItems.stream().map(item -> {
                String memNumber = item.getNumber();
                DimMemberDto memDto = new DimMemberDto();
                // Selection ids are kept as strings in cache and turned back into longs for the
                // stored model.
                memDto.setId(IDUtils.toLong(item.getId()));
                memDto.setName(item.getName());
                memDto.setNumber(memNumber);
                memDto.setScope(item.getScope());
                return memDto;
            }).collect(Collectors.toList());
        }
        dto.setMembers(memDtoList);
        return dto;
    }

    /**
     * 数据预览
     */
    private void preview() {
        // Preview first saves quietly, so the query runs against a stored record that has an id.
        if (!save(false)) {
            return;
        }

        Long qingDsId = IDUtils.toLong(this.getPageCache().get("id"));
        //数据预览时变量赋值校验
        List<QingAnalysisDSVar> varList = QingAnalysisDSVarService.getInstance().queryVarConf(this.getModelId(), qingDsId);
        // Any variable without an assigned value stops the preview. The confirm dialog's "varConf"
        // callback then lets the user open the variable assignment page.
        if (CollectionUtils.isNotEmpty(varList)) {
            Optional<QingAnalysisDSVar> optional = varList.stream().filter(var -> StringUtils.isEmpty(var.getVariableJson())).findAny();
            if (optional.isPresent()) {
                Map<Integer, String> btnNames = new HashMap<>(2);
                btnNames.put(2, ResManager.loadKDString("取消", "QingAnalysisDsEditPlugin_13", "epm-eb-formplugin", new Object[0]));
                btnNames.put(6, ResManager.loadKDString("变量赋值", "QingAnalysisDsEditPlugin_14", "epm-eb-formplugin", new Object[0]));
                this.getView().showConfirm(ResManager.loadKDString("存在未赋值的变量，请先赋值。", "QingAnalysisDsEditPlugin_12", "epm-eb-formplugin", new Object[0]), "",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("varConf", this), btnNames);
                return;
            }
        }
        DsDataModel dataModel = this.buildDataModelFromPage(this.getAllDimension());

        // 是否填写完整校验
        dataModel = QingAnalysisDSService.getInstance().checkFieldIsComplete(this.getModelId(), dataModel, this.getView());
        if (dataModel == null) {
            return;
        }

        this.getView().setVisible(Boolean.TRUE, "spreadpanel");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
        // The query feeds rows to a PreviewProcessor bound to the spread control registered in
        // initialize().
        SpreadContainer spreadContainer = new SpreadContainer(this.getView(), "previewspread");
        PreviewProcessor previewProcessor = new PreviewProcessor(qingDsId, spreadContainer, modelCache, dataModel);
        QingAnalysisDSQuery qingAnalysisDSQuery = new QingAnalysisDSQuery(dataModel, modelCache, dataSetId, previewProcessor,
                1, 1000);
        qingAnalysisDSQuery.query();
    }

    /**
     * 发布数据集
     */
    private void publish() {
        // Publishing saves first; publishCheck returning null aborts before the status changes.
        if (!save(false)) {
            return;
        }

        Long id = IDUtils.toLong(this.getPageCache().get("id"));
        DsDataModel dataModel = QingAnalysisDSService.getInstance().publishCheck(id, this.getView());
        if (dataModel == null) {
            return;
        }
        QingAnalysisDSService.getInstance().updateStatus(QingAnalysisDSConstants.Status.RELEASE, Collections.singletonList(id));
        // Once released, the page switches to the same read-only state that afterLoadData applies
        // to released records.
        this.setPublishFieldDisable();
        this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "QingAnalysisDsEditPlugin_9", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Requires a non-empty name and a selected dataset, showing a tip and returning false at the
     * first one missing.
     */
    private boolean check() {
        String name = (String) this.getModel().getValue("name");
        if (StringUtils.isEmpty(name)) {
            this.getView().showTipNotification(ResManager.loadKDString("名称为空。", "QingAnalysisDsEditPlugin_4", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        DynamicObject dataObj = (DynamicObject) this.getModel().getValue("dataset");
        if (dataObj == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "QingAnalysisDsEditPlugin_5", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        if ("varConf".equals(key)) {
            // Only the "Yes" result opens the variable assignment page; any other answer just
            // closes the dialog.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                this.openVariableConfigPage();
            }
        }
    }

    /**
     * 值字段配置
     */
    private void openValueFieldConfigPage() {
        // The configuration page needs at least one value-pool dimension; with none it shows a tip
        // and stops.
        List<DimensionItem> allDimension = this.getAllDimension();
        List<DimensionItem> valueFields = allDimension.stream().filter(d -> "valuepool".equals(d.getPanel())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(valueFields)) {
            this.getView().showTipNotification(ResManager.loadKDString("组成数值字段维度至少有一个维度。", "QingAnalysisDsEditPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_config");
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("数值字段配置", "QingAnalysisDsEditPlugin_11", "epm-eb-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("bizmodel", this.getPageCache().get("bizmodel"));
        showParameter.setCustomParam("dataset", this.getPageCache().get("dataset"));
        // The current value-pool items and the existing configuration are passed as JSON. The
        // child page returns the edited configuration through "configCloseCallback".
        showParameter.setCustomParam("valuePoolField", JSON.toJSONString(valueFields));
        showParameter.setCustomParam("config_data", this.getPageCache().get("config_data"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "configCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void openFieldTypeConfigPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qinganalysisds_ftype");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The current period type is passed in; the chosen type returns through
        // "fieldTypeCloseCallback".
        showParameter.setCustomParam("bpfieldtype", this.getPageCache().get("bpfieldtype"));

        CloseCallBack closeCallBack = new CloseCallBack(this, "fieldTypeCloseCallback");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开变量赋值配置小页
     */
    private void openVariableConfigPage() {
        // Opens the variable assignment page for the saved record. It has no close callback, so
        // preview() must be started again after assigning.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_qingds_varconf");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", String.valueOf(this.getModelId()));
        showParameter.setCustomParam("id", this.getPageCache().get("id"));
        showParameter.setCustomParam("bizmodel", String.valueOf(this.getBizModelId()));
        showParameter.setCustomParam("dataset", this.getPageCache().get("dataset"));
        this.getView().showForm(showParameter);
    }

    /**
     * Replaces each of the four pool panels with an empty panel. It also drops the configuration
     * and dimension snapshot, so the next getAllDimension call reloads from the dataset.
     */
    private void clearDimPool() {
        FlexPanelAp hidePanel = QingAnalysisDSControlHelper.createFlexPanel("hidepool");
        hidePanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "hidepool", hidePanel.createControl());

        FlexPanelAp textPanel = QingAnalysisDSControlHelper.createFlexPanel("textpool");
        textPanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "textpool", textPanel.createControl());

        FlexPanelAp valuePanel = QingAnalysisDSControlHelper.createFlexPanel("valuepool");
        valuePanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "valuepool", valuePanel.createControl());

        FlexPanelAp valueConfPanel = QingAnalysisDSControlHelper.createFlexPanel("valueconfigpool");
        valueConfPanel.getItems().clear();
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "valueconfigpool", valueConfPanel.createControl());

        // 隐藏文本和数值字段还原
        this.getPageCache().remove("config_data");
        this.getPageCache().remove("all_dim");
    }

    /**
     * Order matters: the pools are rendered first, and that reloads "all_dim".
     * registerDynamicProps reads that cache, and setDefaultValue writes to the properties it
     * registers. refreshConfigPool uses the "config_data" that loadAllDim restored.
     */
    private void initDimPool() {
        //生成快照
        this.getPageCache().remove("all_dim");
        this.refreshDimPool();
        this.registerDynamicProps(null);
        this.setDraggable();
        this.setDefaultValue();
        this.refreshConfigPool();
        this.refreshFieldTypeBtn();
    }

    /**
     * 刷新字段池区域
     */
    private void refreshDimPool() {
        // Each pool is re-rendered from "all_dim"; the value-config pool is handled separately by
        // refreshConfigPool.
        this.initDimPanel("hidepool");
        this.initDimPanel("textpool");
        this.initDimPanel("valuepool");
    }

    /**
     * 具体的刷新实现
     */
    private void initDimPanel(String panel) {
        // Builds panel metadata holding one text field per dimension assigned to this pool, in
        // list order, and pushes it to the view.
        FlexPanelAp flexPanelAp = QingAnalysisDSControlHelper.createFlexPanel(panel);
        List<DimensionItem> allDims = this.getAllDimension();
        List<DimensionItem> panelDims = allDims.stream().filter(d -> panel.equals(d.getPanel()))
                .collect(Collectors.toList());
        this.addDimItems(flexPanelAp, panelDims);
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), panel, flexPanelAp.createControl());
    }

    /**
     * Builds the dimension list for the cached dataset and caches it as "all_dim". An empty
     * dataset id yields an empty list and nothing is cached.
     */
    private List<DimensionItem> loadAllDim() {
        String dataSetId = this.getPageCache().get("dataset");
        if (StringUtils.isEmpty(dataSetId)) {
            return Collections.emptyList();
        }

        String dsStatus = this.getPageCache().get("status");
        DsDataModel dsDataModel = null;
        String dataModelJson = this.getPageCache().get("data_model");
        if (StringUtils.isNotEmpty(dataModelJson)) {
            dsDataModel = JSON.parseObject(dataModelJson, DsDataModel.class);
        }

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList = this.getIModelCacheHelper().getDimensionList(IDUtils.toLong(dataSetId));
        List<DimensionItem> itemList = new ArrayList<>(dimensionList.size());
        for (Dimension d : dimensionList) {
            String dimNumber = d.getNumber();
            String panel = null;
            // A saved model decides the pool by lookup order: value fields, then text fields, then
            // hidden fields. A dimension found in none goes to the hidden pool only while the
            // status is SAVE; otherwise it gets no panel and is left off the page.
            if (dsDataModel != null) {
                // 已保存的数据按原有字段归属处理
                if (dsDataModel.getValueFields().contains(dimNumber)) {
                    panel = "valuepool";
                } else {
                    List<DimensionDto> textFields = dsDataModel.getTextFields();
                    Optional<DimensionDto> optional = textFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                    if (optional.isPresent()) {
                        panel = "textpool";
                    } else {
                        List<DimensionDto> hideFields = dsDataModel.getHideFields();
                        Optional<DimensionDto> hideOptional = hideFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                        if (hideOptional.isPresent()) {
                            panel = "hidepool";
                        } else if (QingAnalysisDSConstants.Status.SAVE.getValue().equals(dsStatus)) {
                            panel = "hidepool";
                        }
                    }
                }
            } else {
                // Without a saved model, the default text and value dimension sets decide
                // placement, and everything else starts hidden.
                if (QingAnalysisDSPluginConstants.DEFAULT_TEXT_FIELDS.contains(dimNumber)) {
                    panel = "textpool";
                } else if (QingAnalysisDSPluginConstants.DEFAULT_VALUE_FIELDS.contains(dimNumber)) {
                    panel = "valuepool";
                } else {
                    panel = "hidepool";
                }
            }

            if (panel != null) {
                DimensionItem dimensionItem = new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(), panel);
                itemList.add(dimensionItem);
            }
        }
        this.getPageCache().put("all_dim", JSON.toJSONString(itemList));

        if (dsDataModel != null) {
            // Saved members of text and hidden fields are copied into "<fieldKey>_select" entries,
            // so the pickers and buildDimensionDto see them.
            this.cacheSelectedDimMem(dsDataModel.getTextFields(), itemList);
            this.cacheSelectedDimMem(dsDataModel.getHideFields(), itemList);
            this.getPageCache().put("data_model", JSON.toJSONString(dsDataModel));
            // 重新渲染值字段配置字段的默认值
            this.getPageCache().put("config_data", JSON.toJSONString(dsDataModel.getValueFieldConf()));
            // 视图快照
            this.getPageCache().put("dimension_view", dsDataModel.getDimensionViews().toJSONString());
        }
        return itemList;
    }

    /**
     * Turns each dimension's saved members into picker selection items and caches them under the
     * key of the matching pool item. Dimensions without members, or without a pool item, are
     * skipped.
     */
    private void cacheSelectedDimMem(List<DimensionDto> dimDtoList, List<DimensionItem> itemList) {
        dimDtoList.forEach(dim -> {
            if (CollectionUtils.isNotEmpty(dim.getMembers())) {
                // 已选择的维度成员
                List<TextEditSelectItem> selectItemList = dim.getMembers().stream().map(mem -> {
                    TextEditSelectItem item = new TextEditSelectItem();
                    // A missing member id is stored as an empty string rather than the text
                    // "null".
                    item.setId(IDUtils.isNotNull(mem.getId()) ? String.valueOf(mem.getId()) : "");
                    item.setName(mem.getName());
                    item.setNumber(mem.getNumber());
                    item.setScope(mem.getScope());
                    return item;
                }).collect(Collectors.toList());
                Optional<DimensionItem> optional = itemList.stream().filter(d -> d.getNumber().equals(dim.getDimNumber())).findFirst();
                optional.ifPresent(dimensionItem -> this.getPageCache().put(dimensionItem.getFieldKey() + "_select", JSON.toJSONString(selectItemList)));
            }
        });
    }

    /**
     * Persists the reordered list; list order is pool display order because initDimPanel filters
     * it in place.
     */
    private void updateAllDimCache(List<DimensionItem> list) {
        this.getPageCache().put("all_dim", JSON.toJSONString(list));
    }

    /**
     * Returns the cached snapshot when present, otherwise loads and caches it. Every call
     * deserialises a fresh list, so edits have no effect until updateAllDimCache writes them back.
     */
    private List<DimensionItem> getAllDimension() {
        String allDim = this.getPageCache().get("all_dim");
        if (StringUtils.isEmpty(allDim)) {
            return this.loadAllDim();
        } else {
            return JSON.parseArray(this.getPageCache().get("all_dim"), DimensionItem.class);
        }
    }

    /**
     * Returns null when no cached dimension has this field key.
     */
    private DimensionItem findItemByKey(String key) {
        List<DimensionItem> allDimension = this.getAllDimension();
        Optional<DimensionItem> optional = allDimension.stream().filter(d -> d.getFieldKey().equals(key)).findFirst();
        return optional.orElse(null);
    }

    private void addDimItems(FlexPanelAp flexPanelAp, List<DimensionItem> list) {
        String panelKey = flexPanelAp.getKey();
        for (DimensionItem item : list) {
            String fieldKey = item.getFieldKey();
            // Text and hidden pool items share one field flag combination; value pool items use
            // the opposite one.
            if ("textpool".equals(panelKey) || "hidepool".equals(panelKey)) {
                QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, item.getName(), false, true);
            } else {
                QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, item.getName(), true, false);
            }
        }
    }

    /**
     * 设置默认维度成员
     */
    private void setDefaultValue() {
        // Fills each dynamic field for its pool. Every field is cleared first, so value-pool
        // fields stay empty and other fields show only what is set below.
        DsDataModel dsDataModel = null;
        String fData = this.getPageCache().get("data_model");
        if (StringUtils.isNotEmpty(fData)) {
            dsDataModel = JSON.parseObject(fData, DsDataModel.class);
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
        List<DimensionItem> allDimension = this.getAllDimension();
        for (DimensionItem d : allDimension) {
            String fieldKey = d.getFieldKey();
            String dimNumber = d.getNumber();
            // 隐藏字段默认成员数据，取已保存的成员，否则取预置默认成员或模型缓存里的第一个成员
            if (QingAnalysisDSPluginConstants.isCustomItem(fieldKey)) {
                this.getModel().setValue(fieldKey, null);
                if (QingAnalysisDSPluginConstants.isCustomItemHideField(d.getPanel())) {
                    DimMemberDto memberDto = null;
                    // Hidden fields use the first saved member only, even when several were
                    // stored.
                    if (dsDataModel != null) {
                        List<DimensionDto> hideFields = dsDataModel.getHideFields();
                        Optional<DimensionDto> optional = hideFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                        if (optional.isPresent()) {
                            DimensionDto dimDto = optional.get();
                            if (CollectionUtils.isNotEmpty(dimDto.getMembers())) {
                                memberDto = dimDto.getMembers().get(0);
                            }
                        }
                    }
                    TextEditSelectItem defaultSelectItem = null;
                    StringBuilder sb = new StringBuilder();
                    if (memberDto != null) {
                        defaultSelectItem = new TextEditSelectItem();
                        defaultSelectItem.setId(String.valueOf(memberDto.getId()));
                        defaultSelectItem.setScope(memberDto.getScope());
                        defaultSelectItem.setNumber(memberDto.getNumber());
                        defaultSelectItem.setName(memberDto.getName());
                        QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, memberDto.getName(), RangeEnum.ONLY.getIndex());
                    } else {
                        // With no saved member, a preset default member is used for the dimension.
                        // For user-defined dimensions the first member returned by the model cache
                        // is used instead; other dimensions stay empty.
                        String memberNumber = null;
                        if (QingAnalysisDSPluginConstants.DEFAULT_MEMBER.containsKey(dimNumber)) {
                            memberNumber = QingAnalysisDSPluginConstants.DEFAULT_MEMBER.get(dimNumber);
                        } else if (QingAnalysisDSPluginConstants.isUserDefineDimension(dimNumber)) {
                            List<kd.epm.eb.common.cache.impl.Member> members = modelCache.getMembers(dimNumber, 1);
                            if (CollectionUtils.isNotEmpty(members)) {
                                memberNumber = members.get(0).getNumber();
                            }
                        }
                        if (StringUtils.isNotEmpty(memberNumber)) {
                            // The member is looked up by number to obtain its id, name and parent
                            // id for the selection item.
                            kd.epm.eb.common.cache.impl.Member member = modelCache.getMember(dimNumber, memberNumber);

                            defaultSelectItem = new TextEditSelectItem();
                            defaultSelectItem.setId(String.valueOf(member.getId()));
                            // Defaults are single members, so their scope is the ONLY range.
                            defaultSelectItem.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                            defaultSelectItem.setNumber(memberNumber);
                            defaultSelectItem.setName(member.getName());
                            defaultSelectItem.setPid(String.valueOf(member.getParentId()));
                            QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
                        }
                    }
                    if (defaultSelectItem != null) {
                        List<TextEditSelectItem> selectItems = Collections.singletonList(defaultSelectItem);
                        this.getPageCache().put(fieldKey + "_select", JSON.toJSONString(selectItems));
                        // The display text keeps all but its final character when it contains a
                        // comma after position zero; otherwise the field gets an empty string.
                        this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                        this.getView().updateView(fieldKey);
                    }
                }
                // 文本字段回显已保存的维度成员
                else if (QingAnalysisDSPluginConstants.isCustomItemTextField(d.getPanel())) {
                    if (dsDataModel != null) {
                        List<DimensionDto> textFields = dsDataModel.getTextFields();
                        Optional<DimensionDto> optional = textFields.stream().filter(dto -> dto.getDimNumber().equals(dimNumber)).findFirst();
                        if (optional.isPresent()) {
                            DimensionDto dimDto = optional.get();
                            StringBuilder sb = new StringBuilder();
                            if (CollectionUtils.isNotEmpty(dimDto.getMembers())) {
                                // Text fields show every saved member with its own stored scope;
                                // their selection cache was already filled by loadAllDim.
                                dimDto.getMembers().forEach(mem -> QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, mem.getName(), Integer.parseInt(mem.getScope())));
                            }
                            this.getModel().setValue(fieldKey, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                            this.getView().updateView(fieldKey);
                        }
                    }
                }
            }
        }
    }

    private void setDraggable() {
        // Pools accept drops, and each dimension field is both draggable and a drop target, so a
        // field can be dropped onto another field to reorder or change pools.
        this.getControl("hidepool").setDroppable(true);
        this.getControl("textpool").setDroppable(true);
        this.getControl("valuepool").setDroppable(true);

        List<DimensionItem> allDimension = this.getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(true);
            this.getControl(d.getFieldKey()).setDroppable(true);
        });
    }

    /**
     * Mirror of setDraggable, used when the record is released.
     */
    private void setDragDisable() {
        this.getControl("hidepool").setDroppable(false);
        this.getControl("textpool").setDroppable(false);
        this.getControl("valuepool").setDroppable(false);

        List<DimensionItem> allDimension = this.getAllDimension();
        allDimension.forEach(d -> {
            this.getControl(d.getFieldKey()).setDraggable(false);
            this.getControl(d.getFieldKey()).setDroppable(false);
        });
    }

    /**
     * Adds one property per cached dimension field to the entity type so that setValue and the
     * dynamic controls have a backing property. Without a snapshot it does nothing.
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        String allDim = this.getPageCache().get("all_dim");
        if (StringUtils.isEmpty(allDim)) {
            return;
        }

        List<DimensionItem> dimItems = JSON.parseArray(this.getPageCache().get("all_dim"), DimensionItem.class);
        if (mainEntityType == null) {
            // With no type given, the live data model's entity type is extended directly.
            mainEntityType = this.getModel().getDataEntityType();
        }
        for (DimensionItem item : dimItems) {
            String fieldKey = item.getFieldKey();
            QingAnalysisDSControlHelper.registerSimplePropWithId(mainEntityType, fieldKey);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType newEntityType;
        try {
            // Properties are added to a clone of the original entity type, so the rebuilt model
            // includes the dynamic dimension fields.
            newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Value-configuration fields and dimension fields are built as TextEdit controls at
        // runtime. Value-pool dimension fields get no click listener, so they never open a member
        // picker.
        if (QingAnalysisDSPluginConstants.isCustomItemConfigField(ctrlKey)) {
            TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
            e.setControl(edit);
        } else if (QingAnalysisDSPluginConstants.isCustomItem(ctrlKey)) {
            DimensionItem dimItem = this.findItemByKey(ctrlKey);
            if (dimItem == null) {
                return;
            }
            TextEdit edit = QingAnalysisDSControlHelper.createTextCtl(ctrlKey, this.getModel(), this.getView());
            if (!QingAnalysisDSPluginConstants.isCustomItemValueField(dimItem.getPanel())) {
                edit.addClickListener(this);
            }
            e.setControl(edit);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String name = e.getEventName();
        // Only "drop" events are handled; the arguments name the drop target and then the dragged
        // source.
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            String[] msg = this.translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (QingAnalysisDSPluginConstants.isCustomItem(source)) {
                DimensionItem dimItem = this.findItemByKey(source);
                if (dimItem == null) {
                    return;
                }
                String sourcePanel = dimItem.getPanel();
                // The source pool is read before interChange, which changes the item's pool. The
                // period rules below compare the old and new pools.
                boolean changeFlag = this.interChange(target, source, dimItem);
                if (changeFlag) {
                    this.refreshDimPool();
                    this.setDraggable();
                    this.getModel().setDataChanged(true);

                    // The period dimension entering the text pool from another pool opens the
                    // period type page. Ending in any pool other than the text pool discards the
                    // period type and hides its button.
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimItem.getNumber()) && "textpool".equals(dimItem.getPanel())
                            && !"textpool".equals(sourcePanel)) {
                        // 当文本字段池新增“期间”字段时，需再次确认“期间”数据类型
                        this.openFieldTypeConfigPage();
                    } else if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimItem.getNumber()) && !"textpool".equals(dimItem.getPanel())) {
                        // 不选期间字段 需删除
                        this.getPageCache().remove("bpfieldtype");
                        this.getView().setVisible(Boolean.FALSE, "btn_bpftype");
                    }
                }
            }
        }
    }

    /**
     * Strips the outer character of the text and of each comma-separated piece. For example
     * ["textpool","f1"] yields textpool and f1; values containing commas would be split further.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }

        return msg;
    }

    /**
     * 维度字段互相拖拽
     */
    private boolean interChange(String target, String source, DimensionItem srcDimItem) {
        // Moves a dimension and saves the new order. It returns false, with no change, when the
        // source pool or target is empty, when the target is the source's own pool, or when
        // hasChangeError rejects the move.
        List<DimensionItem> dimItems = this.getAllDimension();
        String sourcePanel = srcDimItem.getPanel();
        if (StringUtils.isEmpty(sourcePanel) || StringUtils.isEmpty(target) || sourcePanel.equals(target)) {
            return false;
        }

        if ("hidepool".equals(target) || "textpool".equals(target)
                || "valuepool".equals(target)) {
            // 隐藏字段、文本字段、数值字段三个面板间的拖拽
            if (this.hasChangeError(target, srcDimItem.getNumber(), dimItems)) {
                return false;
            }
            // Dropping on a pool moves the item to the end of the list, so it appears last in the
            // new pool; its field value is cleared because the old selection no longer applies.
            dimItems.remove(srcDimItem);
            dimItems.add(srcDimItem);
            this.getModel().setValue(source, null);
            this.getView().updateView(source);
            srcDimItem.setPanel(target);
        } else {
            // 拖拽到维度字段上，插入到目标维度的位置
            DimensionItem targetItem = this.findItemByKey(target);
            if (targetItem == null) {
                return false;
            }
            // The index is taken before removal. For example, in [A,B,C] dropping C onto A gives
            // [C,A,B], and dropping A onto C gives [B,C,A].
            int targetIndex = dimItems.indexOf(targetItem);
            if (this.hasChangeError(targetItem.getPanel(), srcDimItem.getNumber(), dimItems)) {
                return false;
            }

            // The field value is cleared only when the move crosses pools; reordering within one
            // pool keeps it.
            if (!srcDimItem.getPanel().equals(targetItem.getPanel())) {
                this.getModel().setValue(source, null);
                this.getView().updateView(source);
            }

            srcDimItem.setPanel(targetItem.getPanel());
            dimItems.remove(srcDimItem);
            dimItems.add(targetIndex, srcDimItem);
        }

        this.updateAllDimCache(dimItems);
        return true;
    }

    /**
     * Only moves into the text pool are checked. Barred dimensions are refused, and so is any move
     * while the text pool already holds five items, whether or not the source is already in it.
     */
    private boolean hasChangeError(String targetPanel, String dimNumber, List<DimensionItem> dimItems) {
        if ("textpool".equals(targetPanel)) {
            if (!QingAnalysisDSPluginConstants.canMove2TextPanel(dimNumber)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("币别、线索、版本、变动类型、数据类型、度量维度不可拖拽至此区域。", "QingAnalysisDsEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                return true;
            }
            long textPoolItemSize = dimItems.stream().filter(d -> d.getPanel().equals("textpool")).count();
            if (textPoolItemSize == 5) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("文本字段支持5个维度，已超出维度数量上限。", "QingAnalysisDsEditPlugin_3", "epm-eb-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        // Handles dimension field clicks by opening a member picker, and the two configuration
        // buttons by opening their child pages.
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }

        if (QingAnalysisDSPluginConstants.isCustomItem(key)) {
            DimensionItem dimItem = this.findItemByKey(key);
            if (dimItem == null) {
                return;
            }

            String dimNumber = dimItem.getNumber();
            Long modelId = this.getModelId();
            Long dataSetId = IDUtils.toLong(this.getPageCache().get("dataset"));
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(new QFilter("model", QFilter.equals, modelId));
            // Account members are also filtered by the current dataset.
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                qFilters.add(new QFilter("dataset", QFilter.equals, dataSetId));
            }

            long viewId = getViewId(modelId, dataSetId, dimNumber);

            // The current selection is passed to the picker so it opens with those members
            // preselected.
            String selectItemStr = this.getPageCache().get(key + "_select");
            this.getPageCache().remove(key);
            // 隐藏字段选择成员，其他字段选择成员范围
            if ("hidepool".equals(dimItem.getPanel())) {
                QingAnalysisDSControlHelper.openNewF7(modelId, dataSetId, this.getBizModelId(), dimNumber, viewId, key, qFilters, selectItemStr, this.getView(), this);
            } else {
                QingAnalysisDSControlHelper.openCustomF7Range(modelId, this.getBizModelId(), dimNumber, viewId, key, qFilters, selectItemStr, this.getView(),this);
            }
        } else if ("btn_valueconfig".equals(key)) {
            this.openValueFieldConfigPage();
        } else if ("btn_bpftype".equals(key)) {
            this.openFieldTypeConfigPage();
        }
    }

    /**
     * Looks up the dataset's per-dimension views in the model cache; a dimension without a view
     * gets 0, which stands for querying all members.
     */
    private Long getDimDefaultView(long modelId, long datasetId, String dimNumber) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> viewsByDataSet = modelCache.getViewsByDataSet(datasetId);
        // 没有视图则默认按全部查询的方案处理，id设置为0
        return viewsByDataSet.get(dimNumber) == null ? 0L : viewsByDataSet.get(dimNumber);
    }

    /**
     * A view remembered in "dimension_view" wins; otherwise, and when nothing is cached, the
     * dataset default from getDimDefaultView is used.
     */
    private Long getViewId(Long modelId, Long dataSetId, String dimNumber) {
        Long viewId;
        String dimViewStr = this.getPageCache().get("dimension_view");
        if (StringUtils.isNotEmpty(dimViewStr)) {
            JSONObject dimView = JSON.parseObject(dimViewStr);
            // 未记录该维度的视图时使用默认视图
            if (dimView.getLong(dimNumber) == null) {
                viewId = this.getDimDefaultView(modelId, dataSetId, dimNumber);
            } else {
                viewId = dimView.getLong(dimNumber);
            }
        } else {
            viewId = this.getDimDefaultView(modelId, dataSetId, dimNumber);
        }
        return viewId;
    }

    /**
     * Records the view last used for a dimension. An empty id leaves the stored entry unchanged,
     * though the map is still written back.
     */
    private void updateDimensionView(String dimNumber, Long viewId) {
        String dimViewStr = this.getPageCache().get("dimension_view");
        JSONObject dimensionViews;
        if (StringUtils.isNotEmpty(dimViewStr)) {
            dimensionViews = JSON.parseObject(dimViewStr);
        } else {
            dimensionViews = new JSONObject();
        }
        if (IDUtils.isNotEmptyLong(viewId)) {
            dimensionViews.put(dimNumber, viewId);
        }
        this.getPageCache().put("dimension_view", JSON.toJSONString(dimensionViews));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Picker results come back in two shapes. Range pickers return rows with member id, scope,
        // parent and view. Single-member pickers return selected rows whose scope is always ONLY.
        // Null or empty results leave the field and its selection cache unchanged.
        if (QingAnalysisDSPluginConstants.isCustomItem(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            DimensionItem dimItem = this.findItemByKey(actionId);
            if (dimItem == null) {
                return;
            }
            String dimNumber = dimItem.getNumber();
            List<TextEditSelectItem> list = new ArrayList<>();
            if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                long viewId = IDUtils.toLong(this.getPageCache().get(actionId + "viewId"));
                if (CollectionUtils.isNotEmpty(rows)) {
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject row : rows) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setId(row.getString("memberid"));
                        item.setScope(row.getString("scope"));
                        item.setNumber(row.getString("number"));
                        item.setName(row.getString("name"));
                        item.setPid(row.getString("pid"));
                        QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, row.getString("name"), row.getInt("scope"));
                        list.add(item);
                        // Each row overwrites viewId, so the view of the last row is the one
                        // recorded for the dimension.
                        viewId = row.getLong("viewid");
                    }
                    this.updateDimensionView(dimNumber, viewId);
                    // The display text follows the same rule as setDefaultValue, and the selection
                    // cache is replaced, not merged, with the returned members.
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                    this.getPageCache().put(actionId + "_select", JSON.toJSONString(list));
                }
            } else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection members = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (CollectionUtils.isNotEmpty(members)) {
                    StringBuilder sb = new StringBuilder();
                    for (ListSelectedRow member : members) {
                        TextEditSelectItem item = new TextEditSelectItem();
                        item.setId(member.getPrimaryKeyValue().toString());
                        item.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                        item.setNumber(member.getNumber());
                        item.setName(member.getName());

                        QingAnalysisDSControlHelper.buildMultiSelectF7ReturnValue(sb, member.getName(), RangeEnum.ONLY.getIndex());
                        list.add(item);

                        Object viewId = member.getDataMap().get("viewid");
                        // Here the view is recorded per member; the last non-empty view wins.
                        this.updateDimensionView(dimNumber, IDUtils.toLong(viewId));
                    }
                    this.getModel().setValue(actionId, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
                    this.getPageCache().put(actionId + "_select", JSON.toJSONString(list));
                }
            }
        } else if ("configCloseCallback".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                // The configuration page returns its data under "config_data"; the value-config
                // pool is then rebuilt from it.
                this.getPageCache().put("config_data", returnData.get("config_data"));
                this.refreshConfigPool();
            }
        } else if ("fieldTypeCloseCallback".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() instanceof Map) {
                @SuppressWarnings("unchecked") Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
                // The chosen period type replaces the cached one and the button label is
                // refreshed.
                this.getPageCache().put("bpfieldtype", returnData.get("bpfieldtype"));
                this.refreshFieldTypeBtn();
            }
        }
    }

    /**
     * Shows the period type button labelled with the cached type: "1" reads as text, any other
     * value as date. With no type cached the button keeps its current visibility.
     */
    private void refreshFieldTypeBtn() {
        String type = this.getPageCache().get("bpfieldtype");
        if (StringUtils.isEmpty(type)) {
            return;
        }
        String typeLabel = type.equals("1")
                ? ResManager.loadKDString("文本", "QingAnalysisDsConfigPlugin_11", "epm-eb-formplugin", new Object[0])
                : ResManager.loadKDString("日期", "QingAnalysisDsConfigPlugin_12", "epm-eb-formplugin", new Object[0]);
        Label btn = (Label) this.getControl("btn_bpftype");
        btn.setText(ResManager.loadResFormat("期间字段类型：%1", "QingAnalysisDsConfigPlugin_13", "epm-eb-formplugin", typeLabel));
        this.getView().setVisible(Boolean.TRUE, "btn_bpftype");
    }

    /**
     * 从小页面返回后更新配置值字段信息
     */
    private void refreshConfigPool() {
        // Rebuilds the value-config pool with one read-only style field per configuration entry.
        // The pool is left untouched when no configuration is cached.
        String configData = this.getPageCache().get("config_data");
        if (StringUtils.isEmpty(configData)) {
            return;
        }
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        FlexPanelAp flexPanelAp = QingAnalysisDSControlHelper.createFlexPanel("valueconfigpool");
        List<ValueFieldConfigDto> dtoList = JSON.parseArray(configData, ValueFieldConfigDto.class);
        dtoList.forEach(dto -> {
            // 各维度成员名称拼接，维度间以逗号分隔
            String configStr = dto.getDims().stream()
                    .map(dimDto -> dimDto.getMembers()
                            .stream()
                            .map(DimMemberDto::getName)
                            .collect(Collectors.joining(""))
                    ).collect(Collectors.joining(","));
            String fieldKey = dto.getKey();
            FieldAp fieldAp = QingAnalysisDSControlHelper.createTextFieldAp(flexPanelAp, fieldKey, dto.getName(), true, false);
            fieldAp.setWidth(new LocaleString("250px"));
            fieldAp.setFieldTextAlign("left");
            // The property is registered before setValue, which needs a backing property for the
            // dynamic field key.
            QingAnalysisDSControlHelper.registerSimpleProp(mainEntityType, fieldKey);
            this.getModel().setValue(fieldKey, configStr);
            this.getView().updateView(fieldKey);
        });
        QingAnalysisDSControlHelper.updateControlMetadata(this.getView(), "valueconfigpool", flexPanelAp.createControl());
    }

    public boolean triggerPropChange() {
        return true;

    }

    public String getBizCtrlRangeKey() {
        return "bizmodel";
    }

    public String getBizModelKey() {
        return "dataset";
    }
}
