/*
 * Backs a dialog that creates or edits the header settings of a budget template and hands the
 * result back to its opener as serialized bytes. On opening, a template passed in as a serialized
 * custom parameter fills the form, and the opener's model and catalogue parameters take precedence
 * over the template's own values. Saving runs only after a "confirm" operation has succeeded,
 * which afterDoOperation records in the page cache as "validationPass". The click handler then
 * rebuilds the template from the form, rejects a number already used in the same model, returns
 * the template and closes the dialog. Dimension relation schemes can only be picked from enabled
 * template-scope schemes that fit the chosen dataset, and every selection is checked for
 * conflicts, repeats and cycles.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.spread.template.BgTemplate;

/**
* 描述: 动态模板编辑
*/
public class DynamicTemplateEdit extends AbstractBasePlugin implements BeforeF7SelectListener {
	
	//私有常量
    private static final String BAR_SAVE = "bar_save";
    /**
     * Key of the custom parameter that carries the serialized template. It is empty or absent when
     * a new template is being created.
     */
    private static final String BGTEMPLATE_INFO ="bgtemplate_info";

    /**
     * 初始化参数,初始化控件的信息
     */
    @Override
    public void initialize() {
        super.initialize();
       
    }
    
    /**
     * 组件加载监听.
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Saving is handled in click. Both lookup fields use this class to build their list
        // filters, and the null checks let the form leave out either field.
        addClickListeners(BAR_SAVE);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("dataset");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit dimrelation = (BasedataEdit) this.getControl("dimrelationinfo2");
        if (dimrelation != null) {
            dimrelation.addBeforeF7SelectListener(this);
        }
    }
    /**
     * 窗口数据预装在完成，数据加载出来后的事件监听.
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
    	BgTemplate bgTemplate = getBgTemplate();
        // 获取体系ID
        Long modelId = Convert.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        
        String catalogId = (String)this.getView().getFormShowParameter().getCustomParam("KEY_TEMPLATE_CATALOG_ID");
        if(bgTemplate!=null){
            this.getModel().setValue("id",bgTemplate.getId());
            this.getModel().setValue("name",bgTemplate.getName());
            this.getModel().setValue("number",bgTemplate.getNumber());
            this.getModel().setValue("dataunit",bgTemplate.getDataunit());
            this.getModel().setValue("dataset",bgTemplate.getDatasetID());
            // The template stores its flags as "1"/"0" strings while the form fields are booleans,
            // so only "1" ticks a box.
            this.getModel().setValue("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
            this.getModel().setValue("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
            this.getModel().setValue("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
            List<Long> dimRelations = bgTemplate.getDimRelations();

            if (dimRelations != null) {
                // dimrelationinfo2 is a multi-select base data field, so it is filled from an
                // array of scheme ids.
                Long[] dimrelationinfo = dimRelations.toArray(new Long[] {});
                getModel().setValue("dimrelationinfo2", dimrelationinfo);
            }

            // A saved template, with a non-null and non-zero id, can no longer change its dataset.
            // A new template's id is null or 0.
            if (bgTemplate.getId() != null && bgTemplate.getId() != 0) {
                getView().setEnable(false, "dataset");
            }
            // Float calculation is hidden for template type 1 and shown for every other type.
            if(1 == bgTemplate.getTemplatetype()) {
                this.getView().setVisible(false, "floatcalculate");
            } else {
                this.getView().setVisible(true, "floatcalculate");
            }

            // The opener passing "issetarea" as the string "true" also locks the dataset, even
            // when the template's id is 0.
            if ("true".equals(this.getView().getFormShowParameter().getCustomParam("issetarea"))) {
               this.getView().setEnable(false, "dataset");
            }
            
        }else{
            // For a new template, the float calculation box shows only when the opener marks it as
            // an upgraded fixed template with "1".
            if("1".equals(this.getView().getFormShowParameter().getCustomParam("isfixtemplate"))) {
                this.getView().setVisible(true, "floatcalculate");
            } else {
                this.getView().setVisible(false, "floatcalculate");
            }
        }



        // The model id from the opener wins over the one stored in the template. With neither,
        // model stays empty and getModelId yields 0.
        if(IDUtils.isNotEmptyLong(modelId)){
            this.getModel().setValue("model",modelId);
        }else{
            if(bgTemplate!=null){
                this.getModel().setValue("model",bgTemplate.getModelID());
            }
        }
        // In the same way, the opener's catalogue id takes precedence over the template's own
        // catalogue.
        if(!StringUtils.isEmpty(catalogId)){
            this.getModel().setValue("templatecatalog", catalogId);
        }else{
            if(bgTemplate!=null){
                this.getModel().setValue("templatecatalog", bgTemplate.getCatalog());
            }
        }
    }

    /**
     * 获取列表页面传过来的 bgTemplate，此处需要判空，
     * 因为新增模版的时候传过来的是一个空值
     * @return
     */
    private BgTemplate getBgTemplate(){
        BgTemplate bgTemplate  = null;
        String bgTemplate_string = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        if(StringUtils.isNotEmpty(bgTemplate_string)) {
            // Returns null when the parameter is empty, which the callers treat as creating a new
            // template.
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplate_string);
        }
        return bgTemplate;
    }

    /**
     * 单据操作的触发事件.
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button)evt.getSource()).getKey();
        switch (key) {
            case BAR_SAVE:
                // Saving proceeds only when afterDoOperation has stored "true" for the confirm
                // operation; otherwise the click does nothing. The order matters: the uniqueness
                // check throws before anything is returned, so a clash leaves the dialog open.
                if("true".equals(this.getPageCache().get("validationPass"))){
                    BgTemplate templateinfo = initTemplateInfo();
                    checkNumberUnique(templateinfo);
                    returnToDynamicTemplateList(templateinfo);
                }
                break;
            default:
        }
    }

    /**
     * 校验同一体系下的是否已经包含此编码的模版
     * 对于编辑模版的情况，剔除自身这条数据的校验
     */
    private void checkNumberUnique(BgTemplate templateinfo){
        // Uniqueness is scoped to the current model and uses the number as typed in the form.
        QFilter filter = new QFilter("model", "=", this.getModelId());
        filter = filter.and(new QFilter("number", "=", this.getModel().getValue("number")));
        Long templateid = templateinfo.getId();
        // id = 0 时，无需校验自身
        if (templateid != null && templateid.longValue() != 0) {
            // When editing, the template's own row is left out so that keeping its number is not a
            // clash. For a new template (id null or 0), every row with that number counts.
            filter.and(new QFilter("id", "!=", templateid));
        }
        // Any matching row in eb_templateentity aborts the save with a message that quotes the
        // number.
        if (QueryServiceHelper.exists("eb_templateentity", new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在编码为‘%1’的模板!", "DynamicTemplateEdit_0", "epm-eb-formplugin", new Object[]{this.getModel().getValue("number")}));
        }
    }

    /**
     * 返回到动态模板列表.
     */
    private void returnToDynamicTemplateList(BgTemplate templateinfo){
        // The opener receives the template as serialized bytes, the same form in which it was
        // passed in.
        this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(templateinfo));
        this.getView().close();
    }

    /**
     * 封装模版初始数据
     *
     * @return
     */
    private BgTemplate initTemplateInfo(){
        BgTemplate bgTemplate = null;
        String bgTemplate_string = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        // When editing, the template passed in is deserialized again. Fields not set below, such
        // as id, model and catalog, keep their incoming values. A new template starts out empty
        // but for the model the dialog shows.
        if(StringUtils.isNotEmpty(bgTemplate_string)) {
            // When editing, the incoming template is deserialized again. Fields not set below,
            // such as the id, keep their incoming values.
            bgTemplate = (BgTemplate) ObjectSerialUtil.deSerializedBytes(bgTemplate_string);
        }else{
            bgTemplate = new BgTemplate();
            bgTemplate.setModelID(this.getModelId());
        }
        // Name, number and data unit are copied from the form as strings.
        bgTemplate.setName(String.valueOf(this.getModel().getValue("name")));
        bgTemplate.setNumber(String.valueOf(this.getModel().getValue("number")));
        bgTemplate.setDataunit(String.valueOf(this.getModel().getValue("dataunit")));
        // The dataset is read only when one is set. Its business model id is copied only when that
        // dataset carries a business model.
        if(this.getModel().getValue("dataset") instanceof DynamicObject){
            bgTemplate.setDatasetID(((DynamicObject) this.getModel().getValue("dataset")).getLong("id"));

            DynamicObject busModelObj = ((DynamicObject) this.getModel().getValue("dataset")).getDynamicObject("businessmodel");
            if (busModelObj != null) {
                bgTemplate.setBizModel(busModelObj.getLong("id"));
            }
        }
        // the catalogue the dialog shows (the one its opener chose): the designer saves a new template in it
        if (this.getModel().getValue("templatecatalog") instanceof DynamicObject) {
            bgTemplate.setCatalog(((DynamicObject) this.getModel().getValue("templatecatalog")).getLong("id"));
        }
        // 是否模板库升级数据，如果是，记录上templatetype
        if("1".equals(this.getView().getFormShowParameter().getCustomParam("isfixtemplate"))) {
        	// Type 4 marks upgraded template library data. Otherwise the template keeps its
        	// existing type, or the default type for a new template.
        	bgTemplate.setTemplatetype(4);
        }

        // Form booleans are turned back into the template's "1"/"0" flag strings.
        String isReadOnly = this.getModel().getDataEntity().getBoolean("isReadOnly") ? "1" : "0";
        bgTemplate.setIsReadOnly(isReadOnly);

        String isrelation = this.getModel().getDataEntity().getBoolean("isrelation") ? "1" : "0";
        bgTemplate.setIsDimRelation(isrelation);
        // With relations switched on, at least one scheme must be picked or the save aborts. The
        // ids are read from each multi-base-data row's fbasedataid_id.
        if ("1".equals(isrelation)) {
            MulBasedataDynamicObjectCollection dynamicObjectCollection = (MulBasedataDynamicObjectCollection) this.getModel()
                    .getValue("dimrelationinfo2");
            if (dynamicObjectCollection.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请选择维度成员关系方案。", "DimensionRelationPlugin_15", "epm-eb-formplugin"));
            }

            List<Long> dimRelations = dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            bgTemplate.setDimRelations(dimRelations);
        } else {
            // With relations switched off, an empty list is stored, which replaces any schemes
            // picked earlier.
            bgTemplate.setDimRelations(new ArrayList<>(10));
        }

        bgTemplate.setFloatcalculate(this.getModel().getDataEntity().getBoolean("floatcalculate") ? "1": "0");
        return bgTemplate;
    }

    /**
     * Records the result of the confirm operation in the page cache, where click reads it for
     * bar_save. A failed confirm resets the flag to "false", so an earlier success no longer
     * allows saving.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if(afterDoOperationEventArgs.getOperateKey().equals("confirm")){
            OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
            if (opResult.isSuccess()) {
                this.getPageCache().put("validationPass", "true");
            } else {
                this.getPageCache().put("validationPass", "false");
            }
        }
    }

    /**
     * Both lookups append their filters to whatever filters the control already carries. A new
     * list of capacity 16 is used when the control has none.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("dataset".equals(key)) {
            ListShowParameter showParameter = ((ListShowParameter) e.getFormShowParameter());
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("dataset")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // Datasets are limited to the current model id, which is 0 when no model is set.
            qFilterList.add(new QFilter("model", "=", this.getModelId()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if ("dimrelationinfo2".equals(key)) {
            // 验证模板是否选择了数据集源
            DynamicObject dataset = (DynamicObject) getModel().getValue("dataset");
            // Schemes depend on the dataset's dimensions, so one must be chosen before the scheme
            // list can open.
            if (dataset == null) {
                throw new KDBizException(
                        ResManager.loadKDString("启用模板维度关系，需要先指定模板对应的数据集。", "DimensionRelationPlugin_14", "epm-eb-formplugin"));
            }
            // 获取数据集的维度
            Long datasetId = dataset.getLong("id");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(this.getModelId());
            List<Dimension> list = modelCache.getDimensionList(datasetId);
            // Views of the dataset are keyed by name. The map is also fed to getViewsWithAnaly
            // below to group views per dimension number.
            Map<String, Long> views = modelCache.getViewsByDataSetIncludeBase(datasetId);

            List<Long> dimensionIds = list.stream().map(BaseCache::getId).collect(Collectors.toList());

            // 查询已启用的模板维度关系
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            // The lookup admits only enabled, template-scope schemes of this model. The query
            // returns one row per scheme entry, so a scheme with several entries appears several
            // times under the same id.
            qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
            qFilter.and(new QFilter("enable", "=", true));

            String sql = "id, number,entryentity.dimension as dimension,entryentity.dimview as dimview";
            DynamicObjectCollection dimensionrelations = QueryServiceHelper.query("epm_dimensionrelation", sql, qFilter.toArray());

            // 已启用的本模板的方案
            Set<Long> relationIds = dimensionrelations.stream().map(o->{return o.getLong("id");}).collect(Collectors.toSet());
            // 获取各维度包含的视图
            Map<String, Set<Long>> viewsWithAnaly = DimensionRelationUtils.getViewsWithAnaly(views);
            // 过滤掉一些维度关系
            for (DynamicObject relation : dimensionrelations) {
                Long relationId = relation.getLong("id");
                Long dimensionId = relation.getLong("dimension");
                Long dimviewId = relation.getLong("dimview");

                // 维度不对移除之
                if (!dimensionIds.contains(dimensionId)) {
                    relationIds.remove(relationId);
                }

                // A dimview of 0 means the entry is not bound to a view, so only the dimension
                // check applies to it.
                if (dimviewId == 0) {
                    continue;
                }

                Dimension dimension = modelCache.getDimension(dimensionId);
                if (dimension != null) {
                    // A bound view must be among the views the dataset offers for that dimension
                    // number. When the map has no set for the dimension, the view is not checked.
                    Set<Long> viewSet = viewsWithAnaly.get(dimension.getNumber());
                    if (viewSet != null && !viewSet.contains(dimviewId)) {
                        relationIds.remove(relationId);
                    }
                }
            }
            ListShowParameter showParameter = ((ListShowParameter) e.getFormShowParameter());
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("dimrelationinfo2")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            // The list shows only the surviving ids and allows several to be picked. The close
            // callback hands the picked rows to closedCallBack under "select_dimrelation".
            qFilterList.add(new QFilter("id", "in", relationIds));
            showParameter.setMultiSelect(true);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setCloseCallBack(new CloseCallBack(this, "select_dimrelation"));
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        // Only the first change of the change set is checked, and only when its new value is a
        // LinkedHashMap keyed by scheme id. Other value types pass without a check.
        if ("dimrelationinfo2".equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            if (changeData.getNewValue() instanceof LinkedHashMap) {
                @SuppressWarnings("unchecked")
                LinkedHashMap<Long, DynamicObject> newValues = (LinkedHashMap<Long, DynamicObject>) changeData
                        .getNewValue();
                List<Long> ids = new ArrayList<>(newValues.keySet());
                // A failed check throws here, before the new value is applied.
                checkSelectedDimrelation(ids);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("dataset".equals(e.getProperty().getName())) {
            // Changing the dataset clears the chosen schemes, because they were filtered and
            // checked against the previous dataset.
            this.getModel().setValue("dimrelationinfo2", null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            case "select_dimrelation":
                if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    // An empty selection leaves the field unchanged.
                    if (returnData.size() == 0) {
                        return;
                    }
                    List<Long> ids = returnData.stream().map(e -> (Long) e.getPrimaryKeyValue())
                            .collect(Collectors.toList());
                    // The ids are checked before they are written, so a failing check throws and
                    // the field keeps its previous value.
                    checkSelectedDimrelation(ids);
                    getModel().setValue("dimrelationinfo2", ids.toArray(new Long[] {}));
                }
                break;
            default:
        }
    }

    /**
     * 校验所选维度关系方案之间的冲突、重复及循环依赖.
     *
     * @param ids
     * @return
     */
    private boolean checkSelectedDimrelation(List<Long> ids) {
        // An empty list always passes.
        if (!ids.isEmpty()) {
            // 校验重复
            Map<Object, DynamicObject> dimensionrelationMap = BusinessDataServiceHelper
                    .loadFromCache(ids.toArray(new Long[ids.size()]), "epm_dimensionrelation");
            // Schemes are loaded from the cache by id, and the ids are then taken from the loaded
            // objects, so an id that does not load takes no part in the checks.
            List<DynamicObject> dimensionrelations = new ArrayList<>(dimensionrelationMap.values());
            List<Long> relationIds = dimensionrelations.stream().map(e -> e.getLong("id"))
                    .collect(Collectors.toList());

            DynamicObject dataset = (DynamicObject) this.getModel().getValue("dataset");
            Long modelId = this.getModelId();
            // A dataset must be set here; its business model id scopes all three checks.
            long businessmodelId = dataset.getLong("businessmodel_id");

            // The checks run in order: property-type conflict, then repeats, then cycles. The
            // first failure throws, so whenever the method returns, it returns true.
            boolean dimPropertyNotSameType = DimensionRelationUtils.isDimPropertyNotSameType(modelId, businessmodelId,
                    relationIds);
            if (dimPropertyNotSameType) {
                throw new KDBizException(ResManager.loadResFormat(
                        "方案冲突, 同一维度与维度视图的组合，要么按维度成员设置，要么按维度属性设置。", "DynamicTemplateEdit_3",
                        "epm-eb-formplugin", new Object[0]));
            }

            boolean dimRepeat = DimensionRelationUtils.isDimRepeat(modelId, businessmodelId, relationIds);
            if (dimRepeat) {
                throw new KDBizException(ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。",
                        "DynamicTemplateEdit_2", "epm-eb-formplugin", new Object[0]));
            }

            // 校验循环依赖
            boolean isCircle = DimensionRelationUtils.isCircle(modelId, businessmodelId, relationIds);
            if (isCircle) {
                throw new KDBizException(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。",
                        "DimensionRelationPlugin_3", "epm-eb-formplugin"));
            }
        }
        return true;
    }

    /**
     * 获得当前模型的ID
     */
    @Override
    public Long getModelId() {
        // Reads the id from the form's model field, giving 0 rather than null when no model is
        // set.
        Long modelId = (Long) this.getValue("model", "id");
        if (modelId == null) {
            return 0l;
        }
        return modelId;
    }

    public String getBizModelKey() {
        return "dataset";
    }

    /**
     * 隐藏维度关系开关
     **/
    @Override
    public void afterSetBgDefaultField() {
        super.afterSetBgDefaultField();
        // Once the base class has set the default budget fields, the relation switch is hidden.
        // Hiding it does not change its value.
        this.getView().setVisible(false, "isrelation");
    }
}
