package kd.epm.eb.formplugin.template.templateview;
import com.google.common.collect.Maps;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;

/**
 * Fixed-template view plugin. Opens the dialogs used to configure fixed-template areas,
 * dimensions and members, and handles their close callbacks by updating the cached
 * template model and the page view.
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport,BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport {

	private ITemplateModel templateModel=null;

	private String actionType;

	private void showAreaSettingForm(IMultiAreaSetting areaSetting) {
		ITemplateModel templateModel = this.getTemplateModel();
		// Area setting needs a dimension layout first. A missing model or empty row/column
		// dimensions stops here with an error.
		if (templateModel == null || templateModel.getRowcolDims() == null || templateModel.getRowcolDims().isEmpty()) {
            String contentStr = ResManager.loadKDString("请先进行维度布局设置。", "FixTemplateProcess_37", "epm-eb-formplugin");
            this.getView().showErrorNotification(contentStr);
            return;
		}

		String area = null;
		String startposition = null;
		if (areaSetting != null) {
			area = areaSetting.getAreaRange();
			// The stored start position is resolved against the area and turned back into a cell
			// name for the dialog.
			Point startPoint = FixTemplateProcessHelper.getAbsolutePosPoint(area, areaSetting.getStartPosition());
			startposition = ExcelUtils.xy2Pos(startPoint.x, startPoint.y);
		} else {
			// With no selector or an empty selection, the single cell "A1:A1" is used, so
			// startposition is "A1".
			if (this.getSpreadSelector() == null || StringUtils.isEmpty((area = this.getSpreadSelector().getRect())))
				area = "A1:A1";
			if (StringUtils.isNotEmpty(area)) {
				startposition = area.split(":")[0];
			}
		}

		// 初始化dialog关闭监听事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplateareasetting");

		// 构建dialog
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplateareasetting");
		formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setParentPageId((getView().getPageId()));
		// Derived from this page's id, so each dialog type has at most one page per parent page.
		formShowParameter.setPageId(getView().getPageId() + "eb_fixtemplateareasetting");
		formShowParameter.setCustomParam("area", area);
		formShowParameter.setCustomParam("startposition", startposition);
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("数据区域设置", "FixTemplateProcess_38", "epm-eb-formplugin"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		// The page cache holds the latest edits, so it wins over the value this page was opened
		// with.
		String templateInfoStr = this.getPageCache().get("bgtemplate_info");
		if (templateInfoStr == null) {
			templateInfoStr = (String) this.getView().getFormShowParameter().getCustomParam("bgtemplate_info");
		}
		formShowParameter.setCustomParam("bgtemplate_info", templateInfoStr);

		String templateModelStr = this.getPageCache().get("TemplateModel");
		if (templateModelStr == null) {
			templateModelStr = (String) this.getView().getFormShowParameter().getCustomParam("TemplateModel");
		}
		formShowParameter.setCustomParam("TemplateModel", templateModelStr);

		this.getView().showForm(formShowParameter);
	}

	public void showPreviewForm(Object param){
		FormShowParameter formShowParameter = new FormShowParameter();
		// Reads the template name, so this needs a loaded model with base info.
		formShowParameter.setCaption(ResManager.loadResFormat("预览固定模板-%1", "FixTemplateProcess_30", "epm-eb-formplugin",getTemplateModel().getTemplateBaseInfo().getName()));
		formShowParameter.setParentPageId((getView().getPageId()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("templateid", String.valueOf(getTemplateModel().getTemplateBaseInfo().getId()));
		formShowParameter.setCustomParam("bgtemplate_info", this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		// Tells the preview not to save the spread JSON when there are unsaved changes here.
		if(isDataChanged())
			formShowParameter.setCustomParam("saveSpreadJson","false");
		if(this.getPageCache().get("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		// A Map parameter passes its "data" entry on as a string. A missing entry becomes the text
		// "null".
		if(this.getTemplateModel()!=null && param instanceof Map) {
			String spreadserial = ( (Map)param ).get("data") + "";
			formShowParameter.setCustomParam("spreadserial", spreadserial);
		}
		formShowParameter.setFormId("eb_fixtemplatepreview");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

		this.getView().showForm(formShowParameter);
	}

	private void showDimSettingForm() {
		// 初始化dialog关闭监听事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_fixtemplatedimsetting");

		// 构建dialog
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_fixtemplatedimsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("维度设置", "FixTemplateProcess_39", "epm-eb-formplugin"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if(this.getPageCache().get("bgtemplate_info")!=null) {
			formShowParameter.setCustomParam("bgtemplate_info", this.getPageCache().get("bgtemplate_info"));
		} else {
			formShowParameter.setCustomParam("bgtemplate_info", this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		}
		if(this.getPageCache().get("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel")!=null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		this.getView().showForm(formShowParameter);
	}

	private void showBatchDimemSettingForm() {
		String area = null;

		// 点中单元格/区域则获取范围，不点单元格/区域这默认使用左上角的一个单元格区域
		if (this.getSpreadSelector() == null || StringUtils.isEmpty((area = this.getSpreadSelector().getRect())))
			area = "A1:A1";

		ITemplateModel templateModel = getTemplateModel();
		// The selected range must belong to a configured area. Otherwise the user is asked to
		// select one.
		IMultiAreaSetting currentArea = templateModel.getAreaRangeByArea(area);
		if (currentArea == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先点中一个区域范围。", "FixTemplateProcess_31","epm-eb-formplugin"));
			return;
		}
		// Stored as range-rowDimCount-colDimCount, for example "A1:C5-2-1", so later code can tell
		// whether the area's shape changed.
		this.getPageCache().put("current_area", currentArea.getAreaRange() + '-' + currentArea.getRowdims().size() + '-' + currentArea.getColdims().size());

		// 初始化dialog关闭监听事件
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_batchdimemsetting");

		// 构建dialog
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_batchdimemsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		formShowParameter.setParentPageId((getView().getPageId()));
		formShowParameter.setPageId(getView().getPageId() + "eb_batchdimemsetting");
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.setCaption(ResManager.loadKDString("维度成员批量设置", "FixTemplateProcess_40", "epm-eb-formplugin"));
		formShowParameter.setCustomParam("currentRange", currentArea.getAreaRange());
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.setCustomParam("bgtemplate_info", this.getView().getFormShowParameter().getCustomParam("bgtemplate_info"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if(this.getView().getFormShowParameter().getCustomParam("TemplateModel")!=null){
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		this.getView().showForm(formShowParameter);
	}

	private void showYearVarSettingForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_setbaseyear");
		formShowParameter.setParentPageId((getView().getPageId()));
		// Sends the base info freshly serialized from the current model, not the cached string.
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBacksetBaseYear");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	private void showFloatSettingForm() {
		String area = null;
		// 点中单元格/区域则获取范围，不点单元格/区域这默认使用左上角的一个单元格区域
		if (this.getSpreadSelector() == null || StringUtils.isEmpty((area = this.getSpreadSelector().getRect())))
			area = "A1:A1";

		ITemplateModel templateModel = getTemplateModel();
		IMultiAreaSetting currentArea = templateModel.getAreaRangeByArea(area);
		if (currentArea == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先点中一个区域范围。", "FixTemplateProcess_31",
					"epm-eb-formplugin"));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("eb_floatsetting");
		formShowParameter.setPageId(getView().getPageId() + "eb_floatsetting");
		formShowParameter.setParentPageId((getView().getPageId()));
		formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(getTemplateModel().getTemplateBaseInfo()));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if (this.getPageCache().get("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getPageCache().get("TemplateModel"));
		} else if (this.getView().getFormShowParameter().getCustomParam("TemplateModel") != null) {
			formShowParameter.setCustomParam("TemplateModel", this.getView().getFormShowParameter().getCustomParam("TemplateModel"));
		}
		formShowParameter.setCustomParam("area", currentArea.getAreaRange());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		CloseCallBack closeCallBack = new CloseCallBack(this, "eb_floatsetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The base callback runs first for every action, and this plugin's handling follows.
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();

		// The action id is kept in a field so that later steps can see which dialog last closed.
		this.actionType = actionId;
		switch (closedCallBackEvent.getActionId()) {
			case "templatebaseinfoclosecallback_eb": {
				if (closedCallBackEvent.getReturnData() != null) {
					BgTemplate oldBgTemplate = getTemplateModel().getTemplateBaseInfo();
					// The returned data is read back from its String.valueOf form as
					// byte-serialized BgTemplate data.
					BgTemplate newBgTemplate =((BgTemplate) ObjectSerialUtil.deSerializedBytes(String.valueOf(closedCallBackEvent.getReturnData())));
					// 数据集变化
					if (oldBgTemplate != null && newBgTemplate != null
							&& !IDUtils.equals(oldBgTemplate.getDatasetID(), newBgTemplate.getDatasetID())) {
						// 获取旧的维度后变化（只要有一个维度不同则变化）
						Set<String> oldDims = getModelCacheHelper().getDimensionList(oldBgTemplate.getDatasetID())
								.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
						Set<String> newDims = getModelCacheHelper().getDimensionList(newBgTemplate.getDatasetID())
								.stream().map(e -> e.getNumber()).collect(Collectors.toSet());
						// Dimension sets match only when they have equal size and one contains the
						// other. Order is ignored. If any dimension differs, the viewpoint and
						// page members and the row/column layout are cleared, because they refer
						// to the old dataset.
						boolean hasSameDims = oldDims.size() == newDims.size() && oldDims.containsAll(newDims);
						if (!hasSameDims) {
							getTemplateModel().getViewpointmembentry().clear();
							getTemplateModel().getPagemembentry().clear();
							getTemplateModel().getRowcolDims().clear();
						}
					}
					// The new base info is stored even when the new dataset has the same
					// dimensions, so the layout is kept and only the template info changes.
					getTemplateModel().setTemplateBaseInfo(newBgTemplate);
					cacheTemplateModel(true);
					refreshBtnUnitStyle();
					setTemplateChange(true);
				}
				break;
			}
			case "eb_fixtemplatedimsetting": {
				if (closedCallBackEvent.getReturnData() != null) {
					this.templateModel = FixtemplateSerializerUtil.read((String) closedCallBackEvent.getReturnData());
					cacheTemplateModel();
					rebuildPageView();
					setTemplateChange(true);
				}

				break;
			}
			case "eb_batchdimemsetting":
			case "eb_floatsetting":{

				Object backData = closedCallBackEvent.getReturnData();

				if (backData != null) {
					// The batch-member and float dialogs both return a Base64-serialized map with
					// "newAreaSet", "oldAreaRange" and "needRepaint".
					Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
					IMultiAreaSetting newArea = (IMultiAreaSetting) data.get("newAreaSet");
					String oldAreaRange = (String) data.get("oldAreaRange");
					// Any value other than the string "true" takes this branch, so a missing
					// "needRepaint" entry swaps the area in place instead of repainting.
					if(!"true".equals(data.get("needRepaint"))){
						templateModel = getTemplateModel();
						List<IMultiAreaSetting> areaSettings = templateModel.getAreaRanges();
						// If no area matches oldAreaRange, the index stays 0 and the first area is
						// overwritten with newArea. An empty area list makes the set below throw.
						int areaIndex = 0;
						for(int i = 0; i < areaSettings.size(); i++){
							if(areaSettings.get(i).getAreaRange().equals(oldAreaRange)){
								areaIndex = i;
								break;
							}
						}
						templateModel.getAreaRanges().set(areaIndex,newArea);
						cacheTemplateModel();
						updateFixMemberCells(newArea);
					} else{
						if(oldAreaRange != null && newArea != null && !oldAreaRange.equals(newArea.getAreaRange())){
							Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
							originToAdjusted.put(oldAreaRange, newArea.getAreaRange());
							FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(), originToAdjusted);
						}
						updateAreaAfterBatMembsSet(newArea, oldAreaRange);
					}
					// Area property cache entries keyed by the old range are moved to the new
					// range whenever both are known.
					if (oldAreaRange != null && newArea != null) {
						resetAreaPropertyCache(oldAreaRange, newArea.getAreaRange());
					}
				}
				// Runs even when the dialog returned nothing, so the cached page id and row are
				// always released.
				getPageCache().remove("pageid");
				getPageCache().remove("row");
				break;
			}
			case "eb_metriccellstyle": {
				Object obj = closedCallBackEvent.getReturnData();

				if (obj != null) {
					Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) obj);
					Object metricCellStyleInfos = map.get("metricCellStyleInfos");
					Object dimMemDefaultShowSetting = map.get("defaultShowSetting");
					getTemplateModel().setMetricCellStyleInfo((List) metricCellStyleInfos);
					// Throws if "defaultShowSetting" is missing, because null cannot be unboxed to
					// the int setter.
					getTemplateModel().getTemplateBaseInfo().setDimMemDefaultDisplayType((Integer) dimMemDefaultShowSetting);
					cacheTemplateModel(true);
				}
				break;
			}
			case "eb_fixtemplateareasetting": {
				if(closedCallBackEvent.getReturnData() instanceof Map) {
					Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
					this.templateModel = FixtemplateSerializerUtil.read(returnData.get("TemplateModel"));

					Map<String, Map<String, String>> formulaMap = templateModel.getFormulaMap();
					// Formulas listed in the returned model are cleared from the spread before the
					// repaint. An empty map skips the call.
					if (formulaMap.size() > 0) {
						TemplateFormulaUtil.getInstance().clearAllFormulas(
								this.getspreadContainer(), formulaMap);
					}

					cacheTemplateModel();
					// The inverse test from the batch and float callbacks: here a missing
					// "needRepaint" still repaints, and only the exact string "false" skips it.
					if (!"false".equals(returnData.get("needRepaint"))) {
						String originArea = returnData.get("originArea");
						String newArea = returnData.get("area");
						// adjustDimensionViews is told the area moved only when both ranges are
						// present and differ, as a one-entry old-to-new map.
						if (originArea != null && newArea != null && !originArea.equals(newArea)) {
							Map<String, String> originToAdjusted = Maps.newHashMapWithExpectedSize(1);
							originToAdjusted.put(originArea, newArea);
							FixTemplateProcessHelper.adjustDimensionViews(getTemplateModel(), originToAdjusted);
						}

						doAreaSetting(newArea, getTemplateModel());

						// The area is looked up again after doAreaSetting, so the member cells are
						// refreshed using the settings as they now stand.
						IMultiAreaSetting areaSetting = this.templateModel.getAreaRangeByArea(returnData.get("area"));
						if (areaSetting != null) {
							this.updateFixMemberCells(areaSetting, true);
						}
					}
					setTemplateChange(true);
					setDataArea(true);
				}
				// Runs whether or not data came back, so the toolbar state is reset and the page
				// id is freed on cancel too.
				hideToolbarAndContextMenuItems();
				getPageCache().remove("pageid");
				break;
			}

			case "cellF7" :{
				handleCellF7ReturnValues(closedCallBackEvent);
				// The model is re-cached even on cancel, but it is marked changed only when data
				// came back.
				cacheTemplateModel();
				if(closedCallBackEvent.getReturnData()!= null)
					this.setTemplateChange(true);
				break;
			}
			case "setFormula": {
				Object retObj = closedCallBackEvent.getReturnData();
				if (retObj instanceof Map) {
					Map<String, String> formulaMap = (Map<String, String>) retObj;
					handleCellFormulaReturnValue(formulaMap);
					// 更新缓存模型的值
					cacheTemplateModel();
				}
				break;
			}
			case "templateHyperLink":{
				setRangeHyperLink(closedCallBackEvent);
				cacheTemplateModel();
				break;
			}
			case "mobReportSetting": {
				// Releases the mobile page id so that the mobile settings page can be opened
				// again.
				getPageCache().remove("mob_pageid");
				break;
			}
			case "callBacksetBaseYear": {
				break;
			}
			default:
				break;
		}
	}
}
