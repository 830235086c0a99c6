/*
 * Drives the bar-and-line chart settings subpage of an analysis canvas, where the left axis
 * becomes a "bar" series and the right axis a "line" series over a shared horizontal dimension. On
 * creation it either restores a saved ChartModel passed as the "chartModel" custom parameter or
 * builds empty left and right dimension entries for the dataset. Field changes and dialog
 * callbacks keep page-cache entries in step with the visible fields: "herizontaldimrange_select",
 * "leftaxisdimrange_select", "rightaxisdimrange_select_1", "<dim>_select" (left rows),
 * "<dim>_select_1" (right rows) and the "dimension_view*" maps. On the "btn_ok" command,
 * buildChartModel reads those cache entries back, validates them and sends the model to the parent
 * page.
 */
package kd.epm.eb.formplugin.analysiscanvas.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.model.ChartConfigModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.SubPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasChartEnum;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasEnum;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasPluginHelper;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasUserSelHelper;
import kd.epm.eb.formplugin.qinganalysis.model.TextEditSelectItem;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 柱线
 */
public class AnalysisCanvasChartBarLineChildPlugin extends AbstractBasePlugin implements SubPage, AnalysisCanvasChartHelper {

  /**
   * Returns without filling any combo when the dataset id is empty. With a saved model,
   * horizontaldim is set before clear() and initComboBox(), so the series combos are rebuilt
   * without that dimension. clear() must also run before initDimData, or it would wipe the values
   * that initDimData restores.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);

    String canvasId = getCanvasId(getView());
    String datasetId = getDatasetId(getView());
    if (StringUtils.isEmpty(datasetId)) {
      return;
    }

    // The custom parameter holds the chart model as a JSON string. A new chart has none, and the
    // else branch then sets up blank left and right entries.
    ChartModel chartModel = JSONObject.parseObject((String) this.getView().getFormShowParameter().getCustomParam("chartModel"), ChartModel.class);
    if (chartModel != null) {
      // Kept as JSON so that buildChartModel can parse it back into a list of strings and write it
      // into the new model unchanged.
      getPageCache().put("relationId", JSON.toJSONString(chartModel.getRelationId()));
      this.getModel().setValue("horizontaldim", chartModel.getHorDim());

      IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
      clear();
      initComboBox();

      initDimData(canvasId, chartModel, IDUtils.toLong(datasetId), modelCache);
    } else {
      initComboBox();
      // Both axes are initialised with an empty ignore list, so every dataset dimension is offered
      // in the left and right entries until a horizontal or axis dimension is chosen.
      AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
      AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
      AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
      AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), IDUtils.toLong(datasetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Only these controls open dialogs. The multi-select flags "dimmemberismulti" and
    // "dimmemberismulti1" are handled purely through propertyChanged.
    addClickListeners("herizontaldimrange", "serialdimrange", "dimmember", "dimselect", "leftaxisdimrange", "rightaxisdimrange", "dimmember1", "dimselect1");
  }


  @Override
  public void propertyChanged(PropertyChangedArgs e) {
    String key = e.getProperty().getName();

    // A dimension cannot be both the horizontal dimension and an axis series dimension. If the new
    // horizontal value equals an axis dimension, that axis selection and its range are cleared and
    // its entry is rebuilt ignoring only the horizontal dimension. Example: horizontal becomes
    // "Period" while leftaxisdim is "Period", so leftaxisdim is cleared. Otherwise both values are
    // ignored.
    if ("horizontaldim".equals(key)) {
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      String leftAxisDim = this.getModel().getValue("leftaxisdim") != null ? this.getModel().getValue("leftaxisdim").toString() : "";
      String rightAxisDim = this.getModel().getValue("rightaxisdim") != null ? this.getModel().getValue("rightaxisdim").toString() : "";
      if (StringUtils.isNotBlank(newVal) && newVal.equals(leftAxisDim)) {
        this.clearLeftSerialDim();
        this.rebuildLeftDimEntry(newVal, null);
      } else {
        this.rebuildLeftDimEntry(newVal, leftAxisDim);
      }
      if (StringUtils.isNotBlank(newVal) && newVal.equals(rightAxisDim)) {
        this.clearRightSerialDim();
        this.rebuildRightDimEntry(newVal, null);
      } else {
        this.rebuildRightDimEntry(newVal, rightAxisDim);
      }

      // Refills both axis combos so the new horizontal dimension is no longer offered. Axis values
      // that did not collide are kept.
      this.initSerialDim(newVal);
    } else if ("dimmember".equals(key)) {
      // 维度成员赋值清空选中值
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      // The change set's row index identifies which left entry row, and so which dimension, was
      // edited.
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      if (StringUtils.isBlank(newVal)) {
        // The key "<dim>_select" is where chartMemberCloseCallback stored this row's selection.
        // Dropping it when the text is cleared stops an old selection from being reopened or read
        // later.
        String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.leftChart);
        this.getPageCache().remove(dimNumber + "_select");
      }
    } else if ("herizontaldimrange".equals(key)) {
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      if (StringUtils.isBlank(newVal)) {
        this.getPageCache().remove("herizontaldimrange_select");
      }
    } else if ("leftaxisdim".equals(key)) {
      // Changing the left series dimension makes any earlier left range meaningless, so the range
      // is cleared. The left entry is then rebuilt excluding both the horizontal and the new left
      // dimension.
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
      clearLeftRange();
      rebuildLeftDimEntry(horDim, newVal);
    } else if ("leftaxisdimrange".equals(key)) {
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      if (StringUtils.isBlank(newVal)) {
        this.getPageCache().remove("leftaxisdimrange_select");
      }
    } else if ("rightaxisdim".equals(key)) {
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
      clearRightRange();
      rebuildRightDimEntry(horDim, newVal);
    } else if ("rightaxisdimrange".equals(key)) {
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      if (StringUtils.isBlank(newVal)) {
        // Right-side cache keys carry the "_select_1" suffix so they do not clash with the left
        // keys for the same field or dimension.
        this.getPageCache().remove("rightaxisdimrange_select_1");
      }
    } else if ("dimselect".equals(key)) {
      // A row either takes members picked directly or takes a dropdown relation. While a relation
      // is set, the member field is disabled; clearing it re-enables the field and removes the
      // relation id cached as "dimselect<dim>".
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      if (StringUtils.isBlank(newVal)) {
        this.getPageCache().remove("dimselect" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.leftChart));
        this.getView().setEnable(true, rowIndex, new String[]{"dimmember"});
      } else {
        this.getView().setEnable(false, rowIndex, new String[]{"dimmember"});
      }
    } else if ("dimmemberismulti".equals(key)) {
      // 是否多选值变化
      Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
      Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
      // An unchanged flag returns early, so rows are not disabled or cleared needlessly.
      if (newVal.equals(oldVal)) {
        return;
      }

      // 如果勾选单选
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      // Switching a row to single select disables the dropdown relation, clears both the relation
      // and the member values, and removes both cache keys. This ensures no multi-select state
      // survives on a single-select row.
      if (!newVal) {
        this.getView().setEnable(false, rowIndex, new String[]{"dimselect"});
        this.getModel().setValue("dimselect", null, rowIndex);
        this.getModel().setValue("dimmember", null, rowIndex);

        // 清空缓存
        String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.leftChart);
        this.getPageCache().remove(currEntryDim + "_select");
        this.getPageCache().remove("dimselect" + currEntryDim);
      } else {
        // 如果勾选多选
        this.getView().setEnable(true, rowIndex, new String[]{"dimselect"});
      }
    } else if ("dimselect1".equals(key)) {
      // Right-side counterpart of the "dimselect" branch, working on "dimselect1" and "dimmember1"
      // and the "dimselect1<dim>" cache key.
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      if (StringUtils.isBlank(newVal)) {
        this.getPageCache().remove("dimselect1" + AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart));
        this.getView().setEnable(true, rowIndex, new String[]{"dimmember1"});
      } else {
        this.getView().setEnable(false, rowIndex, new String[]{"dimmember1"});
      }
    } else if ("dimmember1".equals(key)) {
      // 维度成员赋值清空选中值
      String newVal = (String) e.getChangeSet()[0].getNewValue();
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      if (StringUtils.isBlank(newVal)) {
        String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart);
        this.getPageCache().remove(currEntryDim + "_select_1");
      }
    } else if ("dimmemberismulti1".equals(key)) {
      // 是否多选值变化
      Boolean newVal = (Boolean) e.getChangeSet()[0].getNewValue();
      Boolean oldVal = (Boolean) e.getChangeSet()[0].getOldValue();
      if (newVal.equals(oldVal)) {
        return;
      }

      // 如果勾选单选
      int rowIndex = e.getChangeSet()[0].getRowIndex();
      // Right-side counterpart of the single-select reset, using the "_select_1" and "dimselect1"
      // cache keys.
      if (!newVal) {
        this.getView().setEnable(false, rowIndex, new String[]{"dimselect1"});
        this.getModel().setValue("dimselect1", null, rowIndex);
        this.getModel().setValue("dimmember1", null, rowIndex);

        // 清空缓存
        String currEntryDim = AnalysisCanvasPluginHelper.getCurrEntryDim(rowIndex, this.getView(), AnalysisCanvasEnum.rightChart);
        this.getPageCache().remove(currEntryDim + "_select_1");
        this.getPageCache().remove("dimselect1" + currEntryDim);
      } else {
        // 如果勾选多选
        this.getView().setEnable(true, rowIndex, new String[]{"dimselect1"});
      }
    }
  }

  @Override
  public void click(EventObject evt) {

    Control ctrl = (Control) evt.getSource();
    String ctrlKey = ctrl.getKey();

    // The range dialog is opened in multi mode (singleSelect false) with the chart-wide
    // "dimension_view" map. Its result comes back through chartHorRangeCloseCallback.
    if ("herizontaldimrange".equals(ctrlKey)) {// 横轴取值范围
      Object dim = this.getModel().getValue("horizontaldim");
      if (dim == null || StringUtils.isBlank(dim.toString())) {
        // 请选择横轴维度。
        throw new KDBizException(ResManager.loadKDString("请选择横轴维度。", "AnalysisCanvasChartBarLineChildPlugin_1", "epm-eb-formplugin", new Object[0]));
      }
      String dimNumber = dim.toString();
      openDimSelect(dimNumber, "chartHorRangeCloseCallback", false, "dimension_view");
    } else if ("dimmember".equals(ctrlKey)) {// 维度成员弹窗
      // Passes null instead of a row index to read the dimension of the current left entry row. A
      // row without a dimension opens nothing.
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
      if (StringUtils.isBlank(dimNumber)) {
        return;
      }

      boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
      // singleSelect is the negation of the row flag, so multi rows get the range dialog and
      // single rows get the plain F7 picker.
      openDimSelect(dimNumber, "chartMemberCloseCallback", !isMulti, "dimension_view_left");
    } else if ("dimselect".equals(ctrlKey)) {
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
      boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView());
      // Dropdown relations are only offered on multi-select rows, matching the disabled state set
      // in propertyChanged.
      if (!isMulti) {
        return;
      }
      // The relation id cached for this dimension is handed to the dialog so it can open on the
      // earlier choice.
      String relateId = getPageCache().get("dimselect" + dimNumber);
      openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback");
    } else if ("leftaxisdimrange".equals(ctrlKey)) {
      Object dim = this.getModel().getValue("leftaxisdim");
      if (dim == null || StringUtils.isBlank(dim.toString())) {
        // 请选择系列维度。
        throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarLineChildPlugin_2", "epm-eb-formplugin", new Object[0]));
      }
      String dimNumber = dim.toString();
      // The left range dialog uses the left view map "dimension_view_left", so view choices made
      // here stay separate from the right axis.
      openDimSelect(dimNumber, "chartLeftRangeCloseCallback", false, "dimension_view_left");
    } else if ("rightaxisdimrange".equals(ctrlKey)) {
      Object dim = this.getModel().getValue("rightaxisdim");
      if (dim == null || StringUtils.isBlank(dim.toString())) {
        // 请选择系列维度。
        throw new KDBizException(ResManager.loadKDString("请选择系列维度。", "AnalysisCanvasChartBarLineChildPlugin_2", "epm-eb-formplugin", new Object[0]));
      }
      String dimNumber = dim.toString();
      openDimSelect(dimNumber, "chartRightRangeCloseCallback", false, "dimension_view_right");
    } else if ("dimmember1".equals(ctrlKey)) {// 维度成员弹窗
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
      if (StringUtils.isBlank(dimNumber)) {
        return;
      }

      // Unlike the left branch, the right side passes rightChart explicitly to read the
      // multi-select flag of the right entry row.
      boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.rightChart);
      openDimSelect(dimNumber, "chartMemberCloseCallback1", !isMulti, "dimension_view_right");
    } else if ("dimselect1".equals(ctrlKey)) {
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
      boolean isMulti = AnalysisCanvasPluginHelper.getCurrEntryIsMulti(this.getView(), AnalysisCanvasEnum.rightChart);
      if (!isMulti) {
        return;
      }
      String relateId = getPageCache().get("dimselect1" + dimNumber);
      openDropdownConfig(this, this.getView(), this.getModelId(), dimNumber, relateId, "dropdownConfigCloseCallback1");
    }
  }

  public void dealMsg(CommandParam command) {
    // buildChartModel throws KDBizException when required data is missing, so nothing is sent to
    // the parent page in that case.
    if ("btn_ok".equals(command.getOperation())) {
      ChartModel chartModel = buildChartModel();
      CommandParam cmd = new CommandParam(AnalysisCanvasChartEnum.barLine.getFormName(), "eb_analysiscanvas_parent", "btn_ok", new Object[]{chartModel});
      sendMsg(getView(), cmd);
    }

    // When the dataset changes, all choices tied to the old dataset are reset. The chart-wide view
    // map is cleared, both axes are reinitialised from the dataset id in the command's first
    // parameter, and horizontaldim is nulled. Because clear() runs last and empties the axis combo
    // items, the series combos stay empty until a horizontal dimension change calls initSerialDim
    // again.
    if ("dataset".equals(command.getOperation())) {
      // 切换数据集，清除值
      AnalysisCanvasPluginHelper.clearDimViewInPageCache("dimension_view", this.getView());

      String dataSetId = (String) command.getParam().get(0);
      AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
      AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.leftChart, Collections.emptyList());
      AnalysisCanvasUserSelHelper.initDimMemAndViewToPageCache(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());
      AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(getView())), getModelId(), IDUtils.toLong(dataSetId), AnalysisCanvasEnum.rightChart, Collections.emptyList());

      this.initComboBox();
      this.getModel().setValue("horizontaldim", null);
      this.clear();
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    String actionId = evt.getActionId();
    // Every range and member callback goes through cacheSelectedDim, which tells the cases apart
    // by exact actionId.
    if ("chartHorRangeCloseCallback".equals(actionId) || actionId.startsWith("chartLeftRangeCloseCallback") || actionId.startsWith("chartRightRangeCloseCallback") || actionId.startsWith("chartMemberCloseCallback") || actionId.startsWith("chartMemberCloseCallback1")) {
      cacheSelectedDim(actionId, evt);
    }
    if ("dropdownConfigCloseCallback".equals(actionId)) {
      setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.leftChart);
    }
    if ("dropdownConfigCloseCallback1".equals(actionId)) {
      setSelectedDim(evt, this.getView(), AnalysisCanvasEnum.rightChart);
    }
  }

  /**
   * Null return data means the dialog closed without a result, so the existing field text and
   * cache stay as they are.
   */
  protected void cacheSelectedDim(String actionId, ClosedCallBackEvent evt) {
    if (evt.getReturnData() == null) {
      return;
    }
    // The horizontal dialog uses the chart-wide view map. Left range and left member dialogs use
    // the left map, and any other id reaching here (right range or "chartMemberCloseCallback1")
    // uses the right map.
    String viewKey;
    if ("chartHorRangeCloseCallback".equals(actionId)) {
      viewKey = "dimension_view";
    } else if ("chartLeftRangeCloseCallback".equals(actionId) || "chartMemberCloseCallback".equals(actionId)) {
      viewKey = "dimension_view_left";
    } else {
      viewKey = "dimension_view_right";
    }

    StringBuilder sb = new StringBuilder();
    List<TextEditSelectItem> list = new ArrayList<>();
    AnalysisCanvasPluginHelper.buildSelectF7ReturnValue(sb, list, evt, viewKey, this.getView());

    if ("chartHorRangeCloseCallback".equals(actionId)) {
      // The display text keeps everything but its final character only when a comma appears after
      // index 0, so "A,B," becomes "A,B". Any other text leaves the field empty. The item list
      // itself is cached as JSON for later reopening and validation.
      this.getModel().setValue("herizontaldimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
      this.getPageCache().put("herizontaldimrange_select", JSON.toJSONString(list));

      // 横轴维度
      String dimNumber = this.getModel().getValue("horizontaldim").toString();
      JSONObject dimensionView = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());
      String viewId = dimensionView.getString(dimNumber);
      if (StringUtils.isNotBlank(viewId)) {
        AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_left", viewId, this.getView());
        AnalysisCanvasPluginHelper.setDimView(dimNumber, "dimension_view_right", viewId, this.getView());
      }
    } else if ("chartLeftRangeCloseCallback".equals(actionId)) {
      this.getModel().setValue("leftaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
      this.getPageCache().put("leftaxisdimrange_select", JSON.toJSONString(list));
    } else if ("chartRightRangeCloseCallback".equals(actionId)) {
      this.getModel().setValue("rightaxisdimrange", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "");
      this.getPageCache().put("rightaxisdimrange_select_1", JSON.toJSONString(list));
    } else if ("chartMemberCloseCallback".equals(actionId)) {
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.leftChart);
      // The text is written to the current left row, and the items are cached under
      // "<dim>_select", the key that openDimSelect reads back for that dimension.
      this.getModel().setValue("dimmember", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.leftChart));
      this.getPageCache().put(dimNumber + "_select", JSON.toJSONString(list));
    } else if ("chartMemberCloseCallback1".equals(actionId)) {
      String dimNumber = AnalysisCanvasPluginHelper.getCurrEntryDim(null, this.getView(), AnalysisCanvasEnum.rightChart);
      this.getModel().setValue("dimmember1", sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "", AnalysisCanvasPluginHelper.getCurrEntryRow(this.getView(), AnalysisCanvasEnum.rightChart));
      this.getPageCache().put(dimNumber + "_select_1", JSON.toJSONString(list));
    }
  }

  private ChartModel buildChartModel() {
    // Validation comes first, so no model is built or dataset fetched while a required field or
    // cache entry is missing.
    this.checkRequiredData();
    String chartType = this.getView().getParentView().getModel().getValue("charttype").toString();
    String datasetId = getDatasetId(this.getView());
    String canvasId = getCanvasId(this.getView());
    // "usedBoxId" is read from the page cache without being written in this class, and is only
    // converted to a long for the dataset call below.
    String boxId = this.getPageCache().get("usedBoxId");
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

    JSONObject dimensionViewsLeft = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_left", this.getView());
    JSONObject dimensionViewsRight = AnalysisCanvasPluginHelper.getDimensionView("dimension_view_right", this.getView());
    JSONObject dimensionViewsAll = AnalysisCanvasPluginHelper.getDimensionView("dimension_view", this.getView());

    // id不为空
    String leftTabName = ResManager.loadKDString("左轴维度", "AnalysisCanvasChartBarLineChildPlugin_3", "epm-eb-business", new Object[0]);
    String rightTabName = ResManager.loadKDString("右轴维度", "AnalysisCanvasChartBarLineChildPlugin_4", "epm-eb-business", new Object[0]);
    // Each axis tab's view map goes through ModelHelper.checkViewIdExisted, labelled with that
    // tab's localized name.
    ModelHelper.checkViewIdExisted(leftTabName, dimensionViewsLeft);
    ModelHelper.checkViewIdExisted(rightTabName, dimensionViewsRight);

    // 横轴维度
    Pair<String, List<MemberModel>> horDimPair = buildDimMember(this.getView(), modelCache, datasetId, "horizontaldim", "herizontaldimrange", "_select", dimensionViewsAll);

    ChartModel chartModel = new ChartModel();
    chartModel.setModel(String.valueOf(this.getModelId()));
    chartModel.setDataset(datasetId);
    chartModel.setType(chartType);
    chartModel.setHorDim(horDimPair.getLeft());
    chartModel.setHorMems(horDimPair.getRight());

    // 左轴维度
    Pair<String, List<MemberModel>> leftSerDimPair = buildDimMember(this.getView(), modelCache, datasetId, "leftaxisdim", "leftaxisdimrange", "_select", dimensionViewsLeft);
    // 系列
    ChartConfigModel leftConfigModel = buildConfigModel(this.getView(), modelCache, datasetId, dimensionViewsLeft, "bar", leftSerDimPair, AnalysisCanvasEnum.leftChart);

    // 右轴维度
    Pair<String, List<MemberModel>> rightSerDimPair = buildDimMember(this.getView(), modelCache, datasetId, "rightaxisdim", "rightaxisdimrange", "_select_1", dimensionViewsRight);
    // 系列
    ChartConfigModel rightConfigModel = buildConfigModel(this.getView(), modelCache, datasetId, dimensionViewsRight, "line", rightSerDimPair, AnalysisCanvasEnum.rightChart);

    // 左轴和右轴维度有重复时,左轴值为主
    leftConfigModel.getDims().stream().filter(p -> !p.getS())
        .forEach(leftDim -> rightConfigModel.getDims().stream().filter(p -> !p.getS()).forEach(rightDim -> {
          // This runs for each pair of left and right dims whose getS() is false and whose numbers
          // match. If the left has a relation id, the right takes it and the left's view.
          // Otherwise, if the right has one, the left takes the right's relation and view. If
          // neither has one, the left view is copied to the right. Example: both hold "Entity",
          // left relation blank, right "r1", so the left gets "r1" and the right's Entity view.
          if (leftDim.getDim().equals(rightDim.getDim())) {
            if (StringUtils.isNotBlank(leftDim.getRelSelectId())) {
              rightDim.setRelSelectId(leftDim.getRelSelectId());
              dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
              dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
            } else if (StringUtils.isNotBlank(rightDim.getRelSelectId())) {
              leftDim.setRelSelectId(rightDim.getRelSelectId());
              dimensionViewsLeft.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
              dimensionViewsAll.fluentPut(rightDim.getDim(), dimensionViewsRight.get(rightDim.getDim()));
            } else {
              dimensionViewsRight.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
              dimensionViewsAll.fluentPut(leftDim.getDim(), dimensionViewsLeft.get(leftDim.getDim()));
            }
          }
        }));

    List<ChartConfigModel> chartConfigs = new ArrayList<>(2);
    chartConfigs.add(leftConfigModel);
    chartConfigs.add(rightConfigModel);

    // The chart-level view map is the chart-wide map after the merges above, so it holds the views
    // settled for dimensions shared by both axes.
    chartModel.setDimensionViews(dimensionViewsAll);
    chartModel.setChartConfig(chartConfigs);

    // Restores the relation ids cached as JSON when a saved model was loaded.
    List<String> relationId = JSONObject.parseArray(getPageCache().get("relationId"), String.class);
    chartModel.setRelationId(relationId);

    chartModel.setAdd(false);
    chartModel.setEdit(false);

    AnalysisCubeService.getInstance()
        .getAnalysisDataset(IDUtils.toLong(canvasId), IDUtils.toLong(boxId), IDUtils.toLong(datasetId));

    return chartModel;
  }

  /**
   * Checks run in a fixed order: horizontal dimension, horizontal range, left dimension, left
   * range, right dimension, right range. The first missing item throws a localized message naming
   * the axis tab. Ranges are checked in the page cache, not in the field text, so only dialog-made
   * selections count.
   */
  private void checkRequiredData() {
    // 横轴维度
    Object horDim = this.getModel().getValue("horizontaldim");
    if (horDim == null) {
      throw new KDBizException(ResManager.loadKDString("请选择横轴维度。", "AnalysisCanvasChartBarLineChildPlugin_1", "epm-eb-formplugin", new Object[0]));
    }
    // 图表配置
    String horDimRanges = this.getPageCache().get("herizontaldimrange_select");
    if (StringUtils.isBlank(horDimRanges)) {
      throw new KDBizException(ResManager.loadKDString("请选择横轴维度取值。", "AnalysisCanvasChartBarLineChildPlugin_7", "epm-eb-formplugin", new Object[0]));
    }

    // 左轴
    String left = ResManager.loadKDString("左轴维度", "AnalysisCanvasChartBarLineChildPlugin_3", "epm-eb-formplugin", new Object[0]);
    if (this.getModel().getValue("leftaxisdim") == null) {
      // 请选择[%1]页签的系列维度。
      throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartBarLineChildPlugin_5", "epm-eb-formplugin", new Object[]{left}));
    }
    // 图表配置
    String leftDimRanges = this.getPageCache().get("leftaxisdimrange_select");
    if (StringUtils.isBlank(leftDimRanges)) {
      // 请配置[%1]页签的系列取值范围。
      throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartBarLineChildPlugin_6", "epm-eb-formplugin", new Object[]{left}));
    }

    // 右轴
    String right = ResManager.loadKDString("右轴维度", "AnalysisCanvasChartBarLineChildPlugin_4", "epm-eb-formplugin", new Object[0]);
    if (this.getModel().getValue("rightaxisdim") == null) {
      throw new KDBizException(ResManager.loadResFormat("请选择[%1]页签的系列维度。", "AnalysisCanvasChartBarLineChildPlugin_5", "epm-eb-formplugin", new Object[]{right}));
    }
    // 图表配置
    String rightDimRanges = this.getPageCache().get("rightaxisdimrange_select_1");
    if (StringUtils.isBlank(rightDimRanges)) {
      throw new KDBizException(ResManager.loadResFormat("请配置[%1]页签的系列取值范围。", "AnalysisCanvasChartBarLineChildPlugin_6", "epm-eb-formplugin", new Object[]{right}));
    }
  }

  /**
   * clearSerialRange also empties the axis combo items. Callers must refill them afterwards with
   * initComboBox or initSerialDim.
   */
  protected void clear() {
    clearHorizontalRange();
    clearSerialRange();
  }

  protected void clearHorizontalRange() {
    this.getModel().setValue("herizontaldimrange", null);
    this.getPageCache().remove("herizontaldimrange_select");
  }

  protected void clearSerialRange() {
    this.getModel().setValue("leftaxisdim", null);
    this.getModel().setValue("rightaxisdim", null);
    ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
    leftComboEdit.setComboItems(null);
    ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
    rightComboEdit.setComboItems(null);

    clearLeftRange();
    clearRightRange();
  }

  /**
   * Used when the horizontal dimension takes over the left series dimension. It resets only the
   * left side and leaves the right axis as it is.
   */
  private void clearLeftSerialDim() {
    this.getModel().setValue("leftaxisdim", null);
    ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
    leftComboEdit.setComboItems(null);
    clearLeftRange();
  }

  private void clearRightSerialDim() {
    this.getModel().setValue("rightaxisdim", null);
    ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");
    rightComboEdit.setComboItems(null);
    clearRightRange();
  }

  protected void clearLeftRange() {
    this.getModel().setValue("leftaxisdimrange", null);
    this.getPageCache().remove("leftaxisdimrange_select");
  }

  protected void clearRightRange() {
    this.getModel().setValue("rightaxisdimrange", null);
    this.getPageCache().remove("rightaxisdimrange_select_1");
  }

  /**
   * initHorizontalDim runs first so that initSerialDim can exclude the horizontal value already in
   * the model, or exclude nothing when it is null.
   */
  protected void initComboBox() {
    this.initHorizontalDim();
    String horDim = this.getModel().getValue("horizontaldim") != null ? this.getModel().getValue("horizontaldim").toString() : "";
    this.initSerialDim(horDim);
  }

  public void initHorizontalDim() {
    Long modelId = this.getModelId();
    // Without a model id there is no dimension source, so the combo keeps its current items.
    if (IDUtils.isEmptyLong(modelId)) {
      return;
    }

    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(getView())));

    // 初始化维度（不包含度量）
    ComboEdit comboEdit = (ComboEdit) this.getView().getControl("horizontaldim");

    List<ComboItem> data = new ArrayList<>();
    // The metric dimension is left out of the horizontal choices, while initSerialDim still offers
    // it on the axes.
    dimensionList.stream().filter(dimension -> !SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())).forEach(dimension -> {
      data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
    });
    comboEdit.setComboItems(data);
  }

  /**
   * Both axis combos get the same list: all dataset dimensions except the horizontal one. Example:
   * with dimensions Account, Entity, Metric and Period, and horizontal Period, the axes offer
   * Account, Entity and Metric.
   */
  protected void initSerialDim(String horDim) {
    Long modelId = this.getModelId();
    if (IDUtils.isEmptyLong(modelId)) {
      return;
    }

    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    List<Dimension> dimensionList = modelCache.getDimensionList(IDUtils.toLong(getDatasetId(getView())));

    // 初始化维度
    ComboEdit leftComboEdit = (ComboEdit) this.getView().getControl("leftaxisdim");
    ComboEdit rightComboEdit = (ComboEdit) this.getView().getControl("rightaxisdim");

    List<ComboItem> data = new ArrayList<>();
    dimensionList.forEach(dimension -> {
      String dimNumber = dimension.getNumber();
      if (dimNumber.equals(horDim)) {
        return;
      }
      data.add(new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber()));
    });
    leftComboEdit.setComboItems(data);
    rightComboEdit.setComboItems(data);
  }

  /**
   * Stores the saved chart-wide view map (or an empty one) under "dimension_view" before restoring
   * the horizontal dimension. The same ignore list is passed to that step and then copied per
   * axis, so anything the horizontal step adds is excluded on both sides, while each side's
   * additions stay separate.
   */
  protected void initDimData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache) {
    List<Dimension> dimensionList = modelCache.getDimensionList(dataSetId);

    JSONObject dimensionViews = chartModel.getDimensionViews();
    if (dimensionViews == null) {
      dimensionViews = new JSONObject();
    }
    this.getPageCache().put("dimension_view", dimensionViews.toJSONString());

    List<String> ignoreDimNumbers = new ArrayList<>(4);
    // 横轴维度
    AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViews, chartModel.getHorDim(), chartModel.getHorMems(), ignoreDimNumbers, "horizontaldim", "herizontaldimrange", AnalysisCanvasEnum.chart);

    this.initLeftData(canvasId, chartModel, dataSetId, modelCache, dimensionList, ignoreDimNumbers);
    this.initRightData(canvasId, chartModel, dataSetId, modelCache, dimensionList, ignoreDimNumbers);
  }

  /**
   * Config index 0 is the left axis, matching the order in buildChartModel. A model without chart
   * configs leaves the left entry as initialised elsewhere.
   */
  protected void initLeftData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, List<String> ignoreDimNumbers) {
    if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
      return;
    }
    ChartConfigModel chartConfig = chartModel.getChartConfig().get(0);
    JSONObject dimensionViewsLeft = chartConfig.getDimensionViews();
    if (dimensionViewsLeft == null) {
      dimensionViewsLeft = new JSONObject();
    }
    // A copy, so dimensions the left series adds to its ignore list do not leak into the right
    // axis setup that follows.
    List<String> ignoreLeftDimNumbers = new ArrayList<>(ignoreDimNumbers);
    // 左轴维度
    AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViewsLeft, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreLeftDimNumbers, "leftaxisdim", "leftaxisdimrange", AnalysisCanvasEnum.leftChart);
    AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, chartConfig.getDims(), dimensionViewsLeft, AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
    AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId, AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
  }

  /**
   * Config index 1 is the right axis, the second config that buildChartModel adds.
   */
  protected void initRightData(String canvasId, ChartModel chartModel, Long dataSetId, IModelCacheHelper modelCache, List<Dimension> dimensionList, List<String> ignoreDimNumbers) {
    if (CollectionUtils.isEmpty(chartModel.getChartConfig())) {
      return;
    }
    ChartConfigModel chartConfig = chartModel.getChartConfig().get(1);
    JSONObject dimensionViewsRight = chartConfig.getDimensionViews();
    if (dimensionViewsRight == null) {
      dimensionViewsRight = new JSONObject();
    }
    List<String> ignoreRightDimNumbers = new ArrayList<>(ignoreDimNumbers);
    // 右轴维度
    AnalysisCanvasUserSelHelper.initMultipleMembers(this.getView(), modelCache, dimensionList, dimensionViewsRight, chartConfig.getSerDim(), chartConfig.getSerMems(), ignoreRightDimNumbers, "rightaxisdim", "rightaxisdimrange", AnalysisCanvasEnum.rightChart);
    AnalysisCanvasUserSelHelper.putDimMemAndViewToPageCache(getView(), modelCache, IDUtils.toLong(canvasId), dataSetId, chartConfig.getDims(), dimensionViewsRight, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
    AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(canvasId), getModelId(), dataSetId, AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
  }

  /**
   * Blank values are not added, so a cleared axis dimension puts that dimension back into the left
   * entry rows. The canvas, model and dataset ids are read from the view on each call.
   */
  private void rebuildLeftDimEntry(String horDim, String leftAxisDim) {
    Long modelId = this.getModelId();
    if (IDUtils.isEmptyLong(modelId)) {
      return;
    }

    // 横轴维度和左轴维度过滤
    List<String> ignoreLeftDimNumbers = new ArrayList<>(4);
    if (StringUtils.isNotBlank(horDim)) {
      ignoreLeftDimNumbers.add(horDim);
    }
    if (StringUtils.isNotBlank(leftAxisDim)) {
      ignoreLeftDimNumbers.add(leftAxisDim);
    }

    AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(this.getView())), getModelId(), IDUtils.toLong(getDatasetId(getView())), AnalysisCanvasEnum.leftChart, ignoreLeftDimNumbers);
  }

  /**
   * Right-side mirror of rebuildLeftDimEntry, rebuilding the rightChart entry.
   */
  private void rebuildRightDimEntry(String horDim, String rightAxisDim) {
    Long modelId = this.getModelId();
    if (IDUtils.isEmptyLong(modelId)) {
      return;
    }

    // 横轴维度和右轴维度过滤
    List<String> ignoreRightDimNumbers = new ArrayList<>(4);
    if (StringUtils.isNotBlank(horDim)) {
      ignoreRightDimNumbers.add(horDim);
    }
    if (StringUtils.isNotBlank(rightAxisDim)) {
      ignoreRightDimNumbers.add(rightAxisDim);
    }

    AnalysisCanvasUserSelHelper.initDimEntryEntityData(getView(), IDUtils.toLong(getCanvasId(this.getView())), getModelId(), IDUtils.toLong(getDatasetId(getView())), AnalysisCanvasEnum.rightChart, ignoreRightDimNumbers);
  }

  private void openDimSelect(String dimNumber, String callback, boolean singleSelect, String viewKey) {
    Long modelId = this.getModelId();
    Long dataSetId = IDUtils.toLong(getDatasetId(this.getView()));
    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
    Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);

    // Every lookup is limited to the current model. The account dimension is also limited to the
    // dataset, and the metric dimension to the currency, non-monetary and rate data types.
    List<QFilter> qFilters = new ArrayList<>(16);
    qFilters.add(new QFilter("model", "=", modelId));

    // 只有度量和科目维度有过滤
    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
      qFilters.add(new QFilter("dataset", "=", dataSetId));
    } else if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
      qFilters.add(new QFilter("datatype", "in", Lists.newArrayList(MetricDataTypeEnum.CURRENCY.getIndex(), MetricDataTypeEnum.NONMONETARY.getIndex(), MetricDataTypeEnum.RATE.getIndex())));
    }
    long viewId = AnalysisCanvasPluginHelper.getViewId(modelId, dataSetId, dimNumber, viewKey, this.getView());

    // The cache key is built to match what cacheSelectedDim wrote, so the dialog opens with the
    // earlier selection. For example, "chartRightRangeCloseCallback" reads
    // "rightaxisdimrange_select_1", and "chartMemberCloseCallback" on dimension "Entity" reads
    // "Entity_select".
    String selectKey;
    if ("chartHorRangeCloseCallback".equals(callback)) {
      selectKey = "herizontaldimrange";
    } else if ("chartLeftRangeCloseCallback".equals(callback)) {
      selectKey = "leftaxisdimrange";
    } else if ("chartRightRangeCloseCallback".equals(callback)) {
      selectKey = "rightaxisdimrange";
    } else {
      selectKey = dimNumber;
    }

    String selectItemStr = this.getPageCache().get(selectKey + "_select");
    if ("chartMemberCloseCallback1".equals(callback) || "chartRightRangeCloseCallback".equals(callback)) {
      selectItemStr = this.getPageCache().get(selectKey + "_select_1");
    }

    // Single-select rows open the plain F7 picker. Range selection opens the custom range dialog,
    // which also receives the business model id of the dataset.
    if (singleSelect) {
      AnalysisCanvasPluginHelper.openNewF7(modelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
    } else {
      AnalysisCanvasPluginHelper.openCustomF7Range(modelId, bizModelId, dataSetId, dimNumber, viewId, callback, qFilters, selectItemStr, this.getView(), this);
    }
  }

  /**
   * Every model-cache lookup in this class goes through this, which converts the view's model id
   * with IDUtils.toLong.
   */
  @Override
  public Long getModelId() {
    return IDUtils.toLong(getModelId(this.getView()));
  }
}
