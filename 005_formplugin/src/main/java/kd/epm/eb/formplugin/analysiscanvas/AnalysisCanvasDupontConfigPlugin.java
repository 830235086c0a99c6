/*
 * Configures a Dupont analysis for one canvas box and returns the result to the parent form. On
 * creation it copies the caller's customItem, canvasId and usedBoxId into the page cache. It then
 * fills the model, dataset and indicator-dimension fields from the user-selection defaults for a
 * new item, or from the stored dupontModel for an edit. The page cache is the shared state: it
 * holds the model and dataset ids, the indicator member selection ("indexdimmember_select"), each
 * entry row's member selection ("<dim>_select") and each row's dropdown relation
 * ("dimselect<dim>"). Field changes cascade from model to dataset to indicator dimension. Click
 * handlers open F7 or dropdown forms whose close callbacks write back into that cache. The OK
 * button builds a DupontModel from the cache and view, returns it with event "ok" and closes the
 * form.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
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

/**
 * 杜邦分析配置
 */
public class AnalysisCanvasDupontConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,ClickListener {
    /**
     * Key of the combo field that picks the indicator dimension; its items are rebuilt by
     * initDupontDim from the current dataset's dimensions.
     */
    private static final String   INDICATOR_DIM = "indicatordim"; //杜邦体系维度
    //指标成员编码
    private static final String   INDEX_DIMMEMBER = "indexdimmember";
    //从指标成员的弹框关闭回调
    private static final String CLOSE_CALLBACK_INDEX_DIMMEMBER = "closeCallbackIndexDimmember";

    /**
     * Expects customItem, canvasId and usedBoxId in the custom params; a missing key gives null,
     * and calling toString on it throws a NullPointerException before any field is filled.
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        Map<String,Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Kept as the raw JSON string so openDropdownConfig can parse it again later to read the
        // item name.
        getPageCache().put("customItem",params.get("customItem").toString());
        String canvasId = params.get("canvasId").toString();
        getPageCache().put("canvasId",canvasId);
        getPageCache().put("usedBoxId",params.get("usedBoxId").toString());
        setInitData(canvasId,params);
    }

    /**
     * 填充界面值
     * @param canvasId
     * @param params
     */
    private void setInitData(String canvasId,Map<String,Object> params){
        //从customItem带入业务模型、数据集、度量维度编码、编辑项值和度量维度成员，指标维度，指标维度成员。这个根据是否是编辑状态，是则取dupontModel
        CustomItem customItem = JSON.parseObject(params.get("customItem").toString(),CustomItem.class);
        // An item counts as new either when customItem.c has no dupontModel or when isAdd reports
        // it as new; only otherwise is the stored configuration read back.
        JSONObject dupontModelJson = customItem.getC().getJSONObject("dupontModel");
        if(dupontModelJson==null || AnalysisCanvasControlHelper.isAdd(customItem)){ //还是新增状态
            // The dataset default depends on both the canvas and the chosen model, so the model is
            // resolved first.
            String modelId = AnalysisCanvasUserSelHelper.getModel(getView());
            String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(canvasId),IDUtils.toLong(modelId));
            if(modelId!=null){
                getModel().setValue("model",modelId);
                getPageCache().put("model", modelId);
            }
            if(datasetId!=null){
                getModel().setValue("dataset",datasetId);
                getPageCache().put("dataset", datasetId);
                // Must run after "dataset" is put in the page cache, because initDupontDim reads
                // the dataset id from the cache and not from the field.
                initDupontDim();
                //初始化用户选择和视图数据
                //指标维度设置默认值为 科目
                getModel().setValue(INDICATOR_DIM,SysDimensionEnum.Account.getNumber());
                // The indicator dimension is seeded with the Account dimension, and the same
                // one-element list is passed to the user-selection setup. In initDupontData that
                // argument position carries the ignore list.
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId)
                        , AnalysisCanvasEnum.dupont, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                //初始化用户选择区域数据界面个更新界面数据
                AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId)
                        , getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.dupont, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
            }
        } else{ //编辑状态
            //从dupontModel里面取出数据模型、数据集、指标维度、指标维度成员编码
            //清空指标成员，根据带入的配置给用户选择区和视图模型加内容
            DupontModel dupontModel = dupontModelJson.toJavaObject(DupontModel.class);
            // The stored model and dataset ids are written to both the page cache and the fields,
            // so later handlers that read only the cache see the same values.
            Long modelId = IDUtils.toLong(dupontModel.getModel());
            Long dataSetId = IDUtils.toLong(dupontModel.getDataset());
            getPageCache().put("model", String.valueOf(modelId));
            getModel().setValue("model", modelId);
            getPageCache().put("dataset", String.valueOf(dataSetId));
            getModel().setValue("dataset", dataSetId);
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // Drops any indicator member and its cached selection before the combo is rebuilt and
            // the stored configuration refills them.
            clearDupontDim();
            initDupontDim();
            initDupontData(canvasId,dupontModel,dataSetId,modelCache);
        }
    }

    //编辑模式下初始化数据
    private void initDupontData(String canvasId,DupontModel dupontModel,Long dataSetId,IModelCacheHelper modelCache) {
        // Dimensions of the stored dataset; initSingleMembers uses them to match the stored
        // indicator dimension and member.
        List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
        // Only the first BizValue is read; buildDupontModel always writes a one-element list. An
        // empty list here would throw IndexOutOfBoundsException.
        BizValue dupontConfig = dupontModel.getDupontConfig().get(0);
        JSONObject dimensionViews = dupontConfig.getDimensionViews();
        // Replaced with an empty object so the helpers below always receive a non-null view map.
        if(dimensionViews == null){
            dimensionViews = new JSONObject();
        }
        // Starts empty and goes to initSingleMembers. The same list is then passed as the ignore
        // list to the cache and entry-grid setup, so whatever it contains after the first call
        // also shapes the later two.
        List<String> ignoreDimNumbers = new ArrayList<>(4);
        //单选成员
        AnalysisCanvasUserSelHelper.initSingleMembers(getView()
                , modelCache, dimensionList, dimensionViews
                , dupontConfig.getDim(),dupontConfig.getNum()
                , ignoreDimNumbers
                , INDICATOR_DIM
                , INDEX_DIMMEMBER
                , AnalysisCanvasEnum.dupont);

        //放进缓存
        //维度成员编码号、维度成员别名编码号
        AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(getView(), modelCache,IDUtils.toLong(canvasId)
                ,dataSetId, dupontConfig.getDims(), dimensionViews, AnalysisCanvasEnum.dupont, ignoreDimNumbers);

        //根据值初始化用户选择区
        AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId)
                , getModelId(), dataSetId, AnalysisCanvasEnum.dupont, ignoreDimNumbers);

    }

    /**
     * Wires click handling for the buttons and the member/dropdown fields, and F7 filtering for
     * the model and dataset pickers.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok", "btn_cancel",INDEX_DIMMEMBER,"dimmember","dimselect");
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit dataSet = this.getControl("dataset");
        dataSet.addBeforeF7SelectListener(this);
    }

    /**
     * Both the model and dataset pickers share one filtering rule in the helper, which gets the
     * current view.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
    }

    /**
     * Dispatches on the changed field's key; each branch reads only the first entry of the change
     * set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if("dataset".equals(key)){
            //更改页面缓存中的数据集、用户选择区可选的维度、用户选择区的默认值
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Refresh only when a new dataset is present and either an old value existed or the id
            // differs from the cached one. Example: during setup the field goes from null to the
            // id already cached, so oldVal is null and the ids match, and the refresh is skipped.
            if(newVal!=null && (oldVal!=null || !newVal.getString("id").equals(getPageCache().get("dataset")))){
                String dataSetId = newVal.getString("id");
                getPageCache().put("dataset", dataSetId);
                // Dimension views cached for the old dataset no longer apply to the new one.
                AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
                AnalysisCanvasUserSelHelper.refreshUserSelByDataset(getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId));
                //重新放入用户选择的默认科目维度
                AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(dataSetId)
                        , AnalysisCanvasEnum.dupont, Collections.singletonList(SysDimensionEnum.Account.getNumber()));
                //清空具体指标值对应编码
                //刷新指标维度
                clearDupontDim();
                // Rebuilds the indicator combo from the new dataset, which the page cache already
                // holds at this point.
                initDupontDim();
                //默认选中指标维度为科目
                getModel().setValue(INDICATOR_DIM,null);
                getModel().setValue(INDICATOR_DIM,SysDimensionEnum.Account.getNumber());
            }else{
                // Clearing the dataset is undone by restoring the cached id; the refresh above
                // runs only when a new value other than the restored cached id is present.
                getModel().setValue("dataset",getPageCache().get("dataset"));
            }
        } else if("model".equals(key)){
            // A model change drives the dataset: its default dataset is looked up and assigned,
            // which re-enters this method through the dataset branch.
            DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newVal!=null){
                String modelId = newVal.getString("id");
                getPageCache().put("model", modelId);
                String datasetId = AnalysisCanvasUserSelHelper.getDataset(getView(), IDUtils.toLong(getPageCache().get("canvasId")), IDUtils.toLong(modelId));
                // Removing the cached dataset before assigning null means the dataset branch's
                // restore step finds no cached id, so the dataset stays empty instead of reverting
                // to the previous model's dataset.
                if (datasetId == null) {
                    getPageCache().remove("dataset");
                }
                getModel().setValue("dataset", datasetId);
            }else{
                // Clearing the model is undone by writing back the id that getModelId still
                // resolves from the view.
                getModel().setValue("model", String.valueOf(getModelId()));
            }
        } else if(INDICATOR_DIM.equals(key)){
            //值为空或未变化时不做任何操作
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Only a non-null value that differs from the previous one rebuilds the grid.
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if(newVal==null) {return;}
            if(newVal.equals(oldValue)){ return;}

            // The old indicator member belongs to the previous dimension, so it is cleared. The
            // grid is then rebuilt with the new dimension as the single excluded one.
            clearDupontDim();
            AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView()
                    , IDUtils.toLong(getPageCache().get("canvasId")), getModelId(), IDUtils.toLong(getPageCache().get("dataset"))
                    , AnalysisCanvasEnum.dupont, Collections.singletonList(newVal));
        } else if("dimmember".equals(key)){
            //成员清空时移除缓存的选择
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // The row index locates which dimension the cleared member belonged to.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if(StringUtils.isBlank(newVal)){  //清空请情况下
                // Removes the same "<dim>_select" key that openDimSelect reads as the
                // preselection, so the next picker opens empty.
                String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
                getPageCache().remove(dimNumber+"_select");
            }
        } else if("dimselect".equals(key)){
            //下拉选单为空时成员可编辑，不为空时成员不可编辑
            String newVal = (String) e.getChangeSet()[0].getNewValue();
            // Rows with a dropdown relation get their member field locked; clearing the dropdown
            // also drops its "dimselect<dim>" cache entry and unlocks the member field.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if(StringUtils.isBlank(newVal)){
                getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView()));
                this.getView().setEnable(true,rowIndex,"dimmember");
            } else {
                this.getView().setEnable(false,rowIndex,"dimmember");
            }
        } else if("dimmemberismulti".equals(key)){
            // Nothing happens when the flag is set to the value it already had.
            Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
            Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
            if(newVal.equals(oldVal)){return;}
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Turning multi-select off disables the dropdown and clears both the dropdown and the
            // member. Both cached keys for that row's dimension are removed so no stale selection
            // reappears.
            if(!newVal){
                this.getView().setEnable(false,rowIndex,"dimselect");
                //清空下拉选单、成员
                getModel().setValue("dimselect",null,rowIndex);
                getModel().setValue("dimmember",null,rowIndex);
                String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex,this.getView());
                getPageCache().remove(currEntryDim +"_select");
                getPageCache().remove("dimselect"+currEntryDim);
            } else {
                this.getView().setEnable(true,rowIndex,"dimselect");
            }
        }
    }

    //获得业务模型ID
    @Override
    public Long getModelId (){
        // Every handler resolves the model id through this helper reading the view, not from the
        // "model" page-cache entry.
        return AnalysisCanvasPluginHelper.getModelId(getView());
    }

    @Override
    public void click(EventObject evt) {
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        // buildDupontModel throws KDBizException when validation fails, in which case nothing is
        // returned and the view stays open.
        if("btn_ok".equals(ctrlKey)){
            Map<String,Object> returnMap = new HashMap<>();
            returnMap.put("event", "ok");
            returnMap.put("data",buildDupontModel());
            this.getView().returnDataToParent(returnMap);
            this.getView().close();

        } else if("btn_cancel".equals(ctrlKey)){
            // The parent receives only the event marker "cancel" and no data.
            Map<String,Object> returnMap = new HashMap<>();
            returnMap.put("event", "cancel");
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if(INDEX_DIMMEMBER.equals(ctrlKey)){
            // A member can only be picked after an indicator dimension is chosen; the picker is
            // always single-select for the indicator member.
            Object bizDim = this.getModel().getValue("indicatordim");
            if(bizDim==null){
                throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
            }

            String dimNumber = bizDim.toString();
            openDimSelect(dimNumber,CLOSE_CALLBACK_INDEX_DIMMEMBER,true);
        } else if("dimmember".equals(ctrlKey)){
            //当前行数据选择
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null,this.getView());
            // Without a dimension on the current row there is nothing to pick. Multi rows open the
            // range picker (singleSelect false) and single rows open the single-select F7.
            if(StringUtils.isBlank(dimNumber)){return;}
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            openDimSelect(dimNumber
                    , "varMemberCloseCallback"
                    , !isMulti);

        } else if("dimselect".equals(ctrlKey)){
            //如果不是多选，则退出,多选时打开
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null,this.getView());
            // The dropdown form opens only for multi rows. relateId comes from the row's cached
            // "dimselect<dim>" value and is null the first time.
            boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
            if(!isMulti){return;}
            //打开下拉选单设置
            String relateId = getPageCache().get("dimselect"+dimNumber);
            openDropdownConfig(dimNumber,relateId);
        }
    }

    /**
     * Opens a modal form with the canvas, dataset, model and dimension. Its result comes back
     * through "dropdownConfigCloseCallback".
     */
    private void openDropdownConfig(String dimNumber,String relateId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_analysiscanvas_select");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this,"dropdownConfigCloseCallback"));
        fsp.setCustomParam("name",JSON.parseObject(getPageCache().get("customItem"),CustomItem.class).getName());
        fsp.setCustomParam("canvasId",getPageCache().get("canvasId"));
        fsp.setCustomParam("dataset",getPageCache().get("dataset"));
        fsp.setCustomParam("model",getModelId());
        fsp.setCustomParam("dimNumber",dimNumber);
        fsp.setCustomParam("relateId",relateId);
        this.getView().showForm(fsp);
    }

    /**
     * Routes by action id; startsWith also accepts the member callback id with any suffix
     * appended.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if(CLOSE_CALLBACK_INDEX_DIMMEMBER.equals(actionId) || actionId.startsWith("varMemberCloseCallback")){
            cacheSelectedDim(actionId,evt);
        }
        // The helper applies the dropdown form's returned selection to the current entry row.
        if("dropdownConfigCloseCallback".equals(actionId)){
            //下拉选单设置关闭后，重新赋值
            AnalysisCanvasPluginHelper.setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.dupont);
        }
    }

    //初始化指标维度的下拉列表
    private void initDupontDim(){
        // Combo items are all dimensions of the cached dataset except Metric. For example, a
        // dataset with Account, Entity and Metric yields the two items Account and Entity, each
        // keyed by dimension number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
        ComboEdit comboEdit = this.getControl("indicatordim");
        List<ComboItem> data = new ArrayList<>();
        dimensionList.stream()
                .filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber()))
                .forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
        comboEdit.setComboItems(data);
    }

    //清空指标成员及其缓存的选择
    private void clearDupontDim(){
        // The field and its cached selection are cleared together, so buildDupontModel and
        // openDimSelect never see a member from a previous dimension.
        this.getModel().setValue("indexdimmember",null);
        this.getPageCache().remove("indexdimmember_select");
    }

    /**
     * 返回杜邦分析模型
     * @return
     */
    private DupontModel buildDupontModel(){
        // Both the indicator dimension and a non-blank indicator member are required before
        // anything is built.
        Object indicatorDim = this.getModel().getValue("indicatordim");
        if(indicatorDim == null){
            throw new KDBizException(ResManager.loadKDString("请选择指标维度。","AnalysisCanvasDupontConfigPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        Object indexDimMember = this.getModel().getValue("indexdimmember");
        if(indexDimMember == null || StringUtils.isBlank(String.valueOf(indexDimMember))){
            throw new KDBizException(ResManager.loadKDString("请选择指标成员。","AnalysisCanvasDupontConfigPlugin_1", "epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        //数据集
        String datasetId = this.getPageCache().get("dataset");

        //画布ID、分析框ID
        String canvasId = this.getPageCache().get("canvasId");
        String boxId = this.getPageCache().get("usedBoxId");

        //维度视图
        JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
        // Checks the view ids cached per dimension before they are copied into the entry models
        // and the result.
        ModelHelper.checkViewIdExisted(dimensionViews);
        List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView()
                ,modelCache, dimensionViews,datasetId, AnalysisCanvasEnum.dupont);
        //指标维度成员
        String indexDim = getPageCache().get("indexdimmember_select");
        // Parses the selection cached by cacheSelectedDim; only the first item's number becomes
        // the indicator member, even if several were cached.
        List<TextEditSelectItem> indexItemList = JSON.parseArray(indexDim,TextEditSelectItem.class);
        //指标值
        BizValue indexValue = new BizValue();
        indexValue.setNum(indexItemList.get(0).getNumber());
        // The value starts as the string "0.00"; the stored settings are the dimension, the member
        // number, the user-selection dimensions and the views.
        indexValue.setValue("0.00");
        //从界面上获取
        indexValue.setDim(indicatorDim.toString());
        //用户选择
        indexValue.setDims(dimModels);
        indexValue.setDimensionViews(dimensionViews);
        // A one-element list, matching initDupontData, which reads back index 0.
        List<BizValue> dupontConfig = Collections.singletonList(indexValue);
        //检查
        AnalysisCanvasPluginHelper.checkDimension(modelCache, IDUtils.toLong(datasetId), indexValue.getDim(), IDUtils.toLong(dimensionViews.getString(indexValue.getDim())), indexValue.getNum());
        //返回给上一级页面数据
        DupontModel dupontModel = new DupontModel();
        dupontModel.setDupontConfig(dupontConfig);
        dupontModel.setModel(String.valueOf(this.getModelId()));
        dupontModel.setDataset(datasetId);
        //设置是否为新加或编辑状态
        dupontModel.setAdd(false);
        dupontModel.setEdit(false);
        dupontModel.setDimensionViews(dimensionViews);
        AnalysisCubeService.getInstance().getAnalysisDataset(
                IDUtils.toLong(canvasId),
                IDUtils.toLong(boxId),
                IDUtils.toLong(datasetId));
        return dupontModel;
    }

    /**
     * 弹出成员/视图选择界面
     * @param dimNumber
     * @param callback
     * @param singleSelect 弹框是否需要单选
     */
    private void openDimSelect(String dimNumber,String callback,boolean singleSelect){
        //获取业务模型
        Long modelId = getModelId();
        // The dataset id comes from the page cache, and the business model is derived from it for
        // the range picker.
        Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        //构造过滤器
        List<QFilter> qFilters = new ArrayList<>(16);
        qFilters.add(new QFilter("model", "=", modelId));
        // Account members are limited to the current dataset, and Metric members to the currency,
        // non-monetary and rate data types; every other dimension is filtered only by model.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("dataset", "=", dataSetId));
        } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex()
                    , MetricDataTypeEnum.NONMONETARY.getIndex()
                    , MetricDataTypeEnum.RATE.getIndex()))
            );
        }
        // The view id is looked up for this dimension in the cached "dimension_view" data.
        long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view", this.getView());
        //缓存数据键值
        String selectKey;
        // Keys match those written in cacheSelectedDim: the indicator member uses
        // "indexdimmember_select", while an entry row for dimension X uses "X_select".
        if(CLOSE_CALLBACK_INDEX_DIMMEMBER.equals(callback)){
            selectKey = INDEX_DIMMEMBER;
        } else{
            selectKey = dimNumber;
        }
        String selectItemStr = this.getPageCache().get(selectKey +"_select");
        // singleSelect chooses the plain F7; otherwise the range picker, which also needs the
        // business model id.
        if(singleSelect){
            AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        } else{
            AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
        }
    }

    /**
     * 缓存选择的维度成员
     * @param actionId
     * @param evt
     */
    private void cacheSelectedDim(String actionId,ClosedCallBackEvent evt){
        // A picker closed without returning data leaves both the fields and the cache unchanged.
        if(evt.getReturnData() == null){return;}
        StringBuilder sb = new StringBuilder();
        //放进缓存的选择值
        List<TextEditSelectItem> list = new ArrayList<>();
        // The helper fills sb with the display text and list with the selected items to be cached
        // as JSON.
        AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());

        //指标维度选择后
        if(CLOSE_CALLBACK_INDEX_DIMMEMBER.equals(actionId)){
            getPageCache().put("indexdimmember_select", JSON.toJSONString(list));
            // When sb contains a comma after its first character, the last character is dropped:
            // for example "A,B," becomes "A,B". Without such a comma the field is set to an empty
            // string.
            getModel().setValue(INDEX_DIMMEMBER,sb.indexOf(",")>0?sb.substring(0, sb.length() - 1):"");
        } else{
            // The dimension and row are both taken from the entry grid's current row, so the cache
            // key and the field written match the row the picker was opened from.
            String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
            this.getModel().setValue("dimmember",sb.indexOf(",")>0?sb.substring(0, sb.length() - 1):"",
                    AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
            this.getPageCache().put(dimNumber+"_select",JSON.toJSONString(list));
        }
    }
}
