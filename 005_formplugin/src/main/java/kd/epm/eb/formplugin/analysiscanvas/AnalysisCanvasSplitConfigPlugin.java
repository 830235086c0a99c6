/*
 * Runs a dialog that edits the split settings of an analysis canvas. It reads a SplitModel JSON
 * and a canvas id passed by the opener, fills the model, dataset, split-dimension combo, split
 * member and dimension-member entry, and on OK returns a rebuilt SplitModel to the parent. State
 * is shared through the page cache: "canvasId", "model", "dataset", "dimension_view", and
 * per-dimension "<number>_select" JSON lists of picked members, with "member_select" for the split
 * member. Changing the model resets the dataset, changing the dataset resets views, combo and
 * member, and changing the split dimension reloads the entry rows.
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
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.SplitModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that listens to clicks on the buttons and member fields and to F7 opening on the
 * model and dataset fields.
 */
public class AnalysisCanvasSplitConfigPlugin extends AbstractBasePlugin implements BeforeF7SelectListener,ClickListener {


  /**
   * Field key of the split-dimension combo; its items are the dataset's dimensions other than
   * Metric.
   */
  private static final String DIM = "dim";
  //指标成员
  private static final String MEMBER = "member";
  // 指标维度取维度回调
  private static final String CLOSE_CALLBACK_SPLIT_DIM_MEMBER = "closeCallbackSplitDimMember";


  /**
   * Entry point: needs the custom params "splitModel" (SplitModel JSON) and "canvasId" from the
   * opener.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    SplitModel splitModel = JSONObject.parseObject((String)getView().getFormShowParameter().getCustomParam("splitModel"),SplitModel.class);
    String canvasId = (String)getView().getFormShowParameter().getCustomParam("canvasId");
    // canvasId is kept in the page cache because later events read it from there to refresh
    // selections and entry rows.
    getPageCache().put("canvasId",canvasId);
    setInitData(canvasId, splitModel);
  }

  /**
   * Seeds the cache and fields for model and dataset, then builds the combo and the saved member
   * state from the passed model.
   */
  private void setInitData(String canvasId, SplitModel splitModel) {
    //模型 维度成员 指标维度  分析维度
    Long modelId = IDUtils.toLong(splitModel.getModel());
    Long dataSetId = IDUtils.toLong(splitModel.getDataset());
    // 模型与数据集写入缓存和界面
    getPageCache().put("model", String.valueOf(modelId));
    // The dataset key is cached before its field is set, so the dataset change event sees an equal
    // cached id and takes the restore branch, not the reset branch.
    getModel().setValue("model",modelId);
    getPageCache().put("dataset", String.valueOf(dataSetId));
    getModel().setValue("dataset",dataSetId);

    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    // Clears any member and member_select before the saved selections are reapplied.
    clearSplitDim();
    //初始化单成员维度
    initSpitDim();
    // 初始化数据
    initSplitData(canvasId, splitModel, dataSetId, modelCache);
  }

  /**
   * Restores saved state in three helper calls: the split dimension and member, the dimension
   * members and views into the page cache, then the entry rows, all sharing one ignoreDimNumbers
   * list.
   */
  private void initSplitData(String canvasId, SplitModel splitModel, Long dataSetId, IModelCacheHelper modelCache) {
    List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);
    //维度视图
    JSONObject dimensionViews = splitModel.getDimensionViews();
    // A saved model without dimension views gets an empty object, so the helpers receive a
    // non-null value.
    if (dimensionViews == null) {
      dimensionViews = new JSONObject();
    }
    //过滤的成员为空
    List<String> ignoreDimNumbers = new ArrayList<>(4);
    //单成员设置
    AnalysisCanvasUserSelHelper.initSingleMembers(this.getView(), modelCache, dimensionList, dimensionViews,
            splitModel.getDim(), splitModel.getMember().getNum(), ignoreDimNumbers, DIM, MEMBER,
            AnalysisCanvasEnum.split);

    // 将维度成员  指标维度 放入缓存
    AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(getView(), modelCache, IDUtils.toLong(canvasId), dataSetId,
            splitModel.getDims(), dimensionViews, AnalysisCanvasEnum.split, ignoreDimNumbers);
    //维度 分录信息 初始化
    AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId,
            AnalysisCanvasEnum.split, ignoreDimNumbers);
  }

  /**
   * Wires the controls to this plugin; model and dataset F7 filtering is delegated to
   * AnalysisCanvasPluginHelper.beforeF7Select.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    this.addClickListeners(new String[]{"btn_ok", "btn_cancel", "member","dimmember","dimselect"});
    BasedataEdit model = this.getControl("model");
    model.addBeforeF7SelectListener(this);
    BasedataEdit dataSet = this.getControl("dataset");
    dataSet.addBeforeF7SelectListener(this);
  }

  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    AnalysisCanvasPluginHelper.beforeF7Select(e, this.getView());
  }

  /**
   * Dispatches on the changed field; several branches set other fields, which fires this method
   * again.
   */
  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String key = e.getProperty().getName();
    if ("dataset".equals(key)) {
      DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
      DynamicObject oldVal = (DynamicObject) e.getChangeSet()[0].getOldValue();

      // A new dataset other than the cached one is applied, also when set for the first time;
      // clearing the dataset restores the cached dataset id instead.
      if (newVal != null && (oldVal != null || !newVal.getString("id").equals(getPageCache().get("dataset")))) {
        String dataSetId = newVal.getString("id");
        getPageCache().put("dataset", dataSetId);
        AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());
        AnalysisCanvasUserSelHelper.refreshUserSelByDataset(this.getView(),
                IDUtils.toLong(getPageCache().get("canvasId")), this.getModelId(), IDUtils.toLong(dataSetId));
        AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(this.getView(), IDUtils.toLong(getPageCache().get(
                "canvasId")), this.getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.split, Collections.singletonList(
                SysDimensionEnum.Account.getNumber()));
        // Member, combo items and split dimension are reset, because the old dimension and member
        // may not belong to the new dataset.
        clearSplitDim();
        initSpitDim();
        // Setting null first makes the following Account assignment a real change even when
        // Account was already chosen, so the DIM branch reloads the entry rows.
        getModel().setValue(DIM, null);
        getModel().setValue(DIM, SysDimensionEnum.Account.getNumber());
      } else {
        // Also reached when the model switch sets the dataset to null; the model branch removes
        // the cached id first, so the restore does not bring back the previous model's dataset.
        getModel().setValue("dataset", getPageCache().get("dataset"));
      }
    } else if ("model".equals(key)) {
      // 模型切换后 重新获取数据集
      DynamicObject newVal = (DynamicObject) e.getChangeSet()[0].getNewValue();
      // Setting the model to a value looks up that model's dataset for this canvas and assigns it,
      // which runs the dataset branch.
      if (newVal != null) {
        String modelId = newVal.getString("id");
        getPageCache().put("model", modelId);
        String datasetId = AnalysisCanvasUserSelHelper.getDataset(this.getView(), IDUtils.toLong(getPageCache().get("canvasId")),
                IDUtils.toLong(modelId));
        if (datasetId == null) {
          getPageCache().remove("dataset");
        }
        getModel().setValue("dataset", datasetId);
      } else {
        // Clearing the model puts back the id from getModelId.
        getModel().setValue("model", String.valueOf(this.getModelId()));
      }
    } else if(DIM.equals(key)){
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      String oldValue = (String) e.getChangeSet()[0].getOldValue();
      // Null or unchanged values are ignored; this also skips the null set by the dataset branch.
      if(newVal == null || newVal.equals(oldValue)){
          return;
      }
      // 1. 单成员维度 全部清空
      clearSplitDim();

      //2.由于单选影响显示 重新加载维度成员分录
      AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getPageCache().get("canvasId")), this.getModelId(),IDUtils.toLong(getPageCache().get("dataset")),
              AnalysisCanvasEnum.split, Collections.singletonList(newVal));
    }else if("dimmember".equals(key)){
      // 获取变化单元格
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      // 如果为空 删除当前行成员缓存
      if(StringUtils.isBlank(newVal)){
        // A blank row value drops that row's dimension cache, so the next picker for it opens with
        // no preselection.
        String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView());
        getPageCache().remove(dimNumber+"_select");
      }
    }

  }

  @Override
  public Long getModelId() {
    return AnalysisCanvasPluginHelper.getModelId(this.getView());
  }

  /**
   * OK and Cancel both return a map with key "event" to the parent and close; only OK adds "data".
   */
  @Override
  public void click(EventObject evt) {
    Control ctrl = (Control) evt.getSource();
    String ctrlKey = ctrl.getKey();
    if ("btn_ok".equals(ctrlKey)) {
      Map<String, Object> returnMap = new HashMap<>();
      returnMap.put("event", "ok");
      // buildSplitModel throws KDBizException when the dimension or member is missing, so the
      // dialog stays open and nothing is returned.
      returnMap.put("data", buildSplitModel());
      this.getView().returnDataToParent(returnMap);
      this.getView().close();
    } else if ("btn_cancel".equals(ctrlKey)) {
      Map<String, Object> returnMap = new HashMap<>();
      returnMap.put("event", "cancel");
      this.getView().returnDataToParent(returnMap);
      this.getView().close();
    } else if("member".equals(ctrlKey)){
      // 选择指标维度
      Object bizDim = getModel().getValue(DIM);
      // The member picker lists members of the chosen split dimension, so a dimension must be
      // chosen first.
      if (bizDim == null) {
        throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2",
                "epm-eb-formplugin", new Object[0]));
      }
      String dimNumber = bizDim.toString();
      openDimSelect(dimNumber, CLOSE_CALLBACK_SPLIT_DIM_MEMBER, true);
    }else if("dimmember".equals(ctrlKey)){
      // Passing null asks the helper for the current entry row's dimension; a blank result means
      // no row to pick for, so nothing opens.
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
      if (StringUtils.isBlank(dimNumber)) {
        return;
      }
      openDimSelect(dimNumber, "varMemberCloseCallback", true);
    }

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    String actionId = evt.getActionId();
    // The member picker's id matches exactly; entry pickers match by prefix.
    if (CLOSE_CALLBACK_SPLIT_DIM_MEMBER.equals(actionId) || actionId.startsWith("varMemberCloseCallback")) {
      cacheSelectedDim(actionId, evt);
    }
  }

  /**
   * Fills the split-dimension combo from the cached dataset's dimensions, skipping Metric, with
   * the dimension name as caption and its number as value.
   */
  private void initSpitDim() {
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
    // 数据集维度
    List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getPageCache().get("dataset")));
    ComboEdit comboEdit = (ComboEdit) this.getControl(DIM);
    List<ComboItem> data = new ArrayList<>();
    dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())).forEach(dimension -> data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber())));
    comboEdit.setComboItems(data);
  }


  /**
   * Clears both the visible member and its cached selection list, so buildSplitModel fails
   * validation until a member is picked again.
   */
  private void clearSplitDim() {
    getModel().setValue(MEMBER, null);
    getPageCache().remove("member_select");
  }


  /**
   * Validates the dimension and member, then assembles the result from the current model id, the
   * cached dataset and dimension views, the built dimension models and the cached member.
   */
  private SplitModel buildSplitModel() {
    Object indicatorDim = getModel().getValue(DIM);
    if (indicatorDim == null) {
      throw new KDBizException(ResManager.loadKDString("请选择指标维度。", "AnalysisCanvasDupontConfigPlugin_2",
              "epm-eb-formplugin", new Object[0]));
    }
    Object indexDimMember = getModel().getValue(MEMBER);
    if (indexDimMember == null || StringUtils.isBlank(String.valueOf(indexDimMember))) {
      throw new KDBizException(ResManager.loadKDString("请选择指标成员。", "AnalysisCanvasDupontConfigPlugin_1",
              "epm-eb-formplugin", new Object[0]));
    }
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
    //数据集
    String datasetId = getPageCache().get("dataset");
    //获取缓存中维度视图
    JSONObject dimensionViews = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
    // The dimension views are checked before they are used to build the dimension models.
    ModelHelper.checkViewIdExisted(dimensionViews);
    //组装公式使用的维度对象
    List<DimensionModel> dimModels = AnalysisCanvasPluginHelper.buildDimensionModel(this.getView(), modelCache,
            dimensionViews, datasetId, AnalysisCanvasEnum.split);
    //指标成员
    String indexDim = getPageCache().get("member_select");
    // Relies on member_select written with MEMBER in cacheSelectedDim; only the first picked item
    // is used.
    List<TextEditSelectItem> indexItemList = JSON.parseArray(indexDim, TextEditSelectItem.class);
    MemberModel member = new MemberModel();
    member.setNum(indexItemList.get(0).getNumber());
    // The item's scope is stored as text and must parse as an int here.
    member.setScope(Integer.parseInt(indexItemList.get(0).getScope()));

    SplitModel splitModel = new SplitModel();
    splitModel.setModel(this.getModelId().toString());
    splitModel.setDataset(datasetId);
    splitModel.setDimensionViews(dimensionViews);
    splitModel.setDim(indicatorDim.toString());
    splitModel.setMember(member);
    splitModel.setDims(dimModels);
    return splitModel;
  }

  /**
   * Opens a member F7 for one dimension, limited to the current model, preselecting the items
   * cached under its "_select" key.
   */
  private void openDimSelect(String dimNumber, String callback, boolean singleSelect) {
    // 模型ID
    Long modelId = this.getModelId();
    Long dataSetId = IDUtils.toLong(getPageCache().get("dataset"));
    // 查询模型缓存
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    // The business model id is only used by the range picker branch below.
    Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
    List<QFilter> qFilters = new ArrayList<>(16);
    // 按模型过滤
    qFilters.add(new QFilter("model", "=", modelId));
    // 科目维度按数据集过滤
    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
      qFilters.add(new QFilter("dataset", "=", dataSetId));
    } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
      // 指标维度只能选择 金额指标/非金额指标/比率指标
      qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(),
              MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
    }
    // The view id is read from the cached "dimension_view" data for this dimension.
    long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, "dimension_view",
            this.getView());
    // The split member caches under "member" so it never collides with an entry row that uses the
    // same dimension number.
    String selectKey;
    // 指标成员使用固定缓存键 其他维度使用维度编码
    if(CLOSE_CALLBACK_SPLIT_DIM_MEMBER.equals(callback)){
      selectKey = MEMBER;
    } else{
      selectKey = dimNumber;
    }
    String selectItemStr = getPageCache().get(selectKey + "_select");
    // Both callers in this class pass true, so the single-select picker is the one opened.
    if (singleSelect) {
      AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters,
              selectItemStr, this.getView(), this);
    } else {
      AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback,
              qFilters, selectItemStr, this.getView(), this);
    }
  }

  /**
   * Writes a picker's result to the screen and the page cache; the cache key matches the one
   * openDimSelect reads back.
   */
  private void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
    // No return data means the picker was closed without a choice, and the previous selection is
    // kept.
    if (evt.getReturnData() == null) {
      return;
    }
    StringBuilder sb = new StringBuilder();
    List<TextEditSelectItem> list = new ArrayList<>();
    AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, "dimension_view", this.getView());
    if(CLOSE_CALLBACK_SPLIT_DIM_MEMBER.equals(actionId)){
      getPageCache().put(MEMBER + "_select", JSON.toJSONString(list));
      // The helper's text is trimmed by its last character when a comma is past index 0:
      // "A01,B02," (length 8) becomes "A01,B02"; text with no comma, or a comma only at index 0,
      // becomes "".
      getModel().setValue(MEMBER, sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");

    }else{
      // The entry row's dimension gives the cache key, and the value goes to the current entry
      // row.
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView());
      getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "",AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView()));
      getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
    }
  }
}
