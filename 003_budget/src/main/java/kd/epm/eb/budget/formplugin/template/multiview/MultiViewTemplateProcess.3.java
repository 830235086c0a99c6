package kd.epm.eb.budget.formplugin.template.multiview;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.template.AbstractTemplateBasePlugin;
import kd.epm.eb.budget.formplugin.template.ICommunicateBtwForm;
import kd.epm.eb.budget.formplugin.util.TemplateDimSettingUtil;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;
import kd.epm.eb.ebBusiness.template.model.AreaRangeEntry;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.EntityVersioningUtil;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.epm.eb.ebSpread.domain.view.builder.PositionInfo;
import kd.epm.eb.ebSpread.domain.view.event.IAfterEventHandle;

import org.apache.commons.lang3.ObjectUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * 打开浮动设置
	 */
	private void openFloatSetting() {

		String select = getSpreadSelector().getRect();
		PositionInfo ps0 = getOverlapPosition(select);
		// The area found for the selection is passed to the float-setting form serialized,
		// together with the raw selection.
		PositionInfo ps = checkAreaSetting(ps0, true);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = getTemplateModel();
		formShowParameter.setFormId("eb_template_floatsetting");
		formShowParameter.setParentPageId(getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		// 当前Spread序列化dto
		template.setData(getSpreadModelSerial());
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);
		formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_24", "epm-eb-budget"));
		formShowParameter.setPageId(this.getPageIdAndCache(this.getPageCache(), "eb_template_floatsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		getView().showForm(formShowParameter);
		// The toolbar stays disabled while the float-setting form is open; its close callback is
		// callBack4FloatSetting.
		getView().setEnable(false,"toolbarap");
	}

	/**
	 * 保存
	 */
	protected void handleSaveEvent() {
		// Saving needs the style tab's spread; from another tab the style tab is activated and the
		// dosave flag is cached to trigger the save later.
		if ("tab_style".equals(getPageCache().get("tab_current_key"))) {
			invokeSaveEvent();
		} else {
			Tab reporttab = this.getControl("tab_view");
			reporttab.activeTab("tab_style");
			cacheTrueOrFalseFlag("dosave", true);
		}

	}

	/**
	 * 模板已有报表数据时，确认是否覆盖报表表样后再保存
	 */
	private void invokeSaveEvent() {
		// Any report generated from this template for the same model triggers a confirmation
		// first, because saving overwrites the report layout.
		boolean hasReport = QueryServiceHelper.exists("eb_reportentity",
				new QFilter[] { new QFilter("model", "=", template.getModelId()),
						new QFilter("template", "=", template.getId()) });
		if (hasReport) {
			getView().showConfirm(ResManager.loadKDString("该模板已经有报表数据生成，保存模板将覆盖报表表样数据，是否继续？", "MultiViewTemplateProcess_68", "epm-eb-budget"), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("actionSaveConfirm", this));
		} else {
			invokeActionSaveConfirm();
		}
	}
	/**
	 * 获取前端spread的json，回调actionSave执行保存
	 */
	private void invokeActionSaveConfirm() {
		// The save is asynchronous: the client returns the spread JSON, which is routed to
		// actionSave through the invokeAction callback.
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// When the noChangeType thread marker is set, the base handling alone runs and nothing
		// else in this method reacts.
		if (ThreadCache.get("noChangeType") != null) {
			return;
		}
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		switch (key) {
			case "deletearea_comfirm": // 删除区域弹出确认窗口
				if (e.getResult() == MessageBoxResult.Yes) {
					// 清除区域单元格设置信息
					deleteAreaRelaSetting();
				}
				break;
			case "save_comfirm": // 关闭弹出保存确认窗口
				this.cacheTrueOrFalseFlag("close_window", true);
				this.getPageCache().remove("formulaedit");
				if (e.getResult() == MessageBoxResult.Yes) {
					this.handleSaveEvent();
				} else {
					this.getView().close();
				}
				break;
			case "resetarea_comfirm": // 重置区域信息
				if (e.getResult() == MessageBoxResult.Yes) {
					this.openFloat("area");
				}
				break;
			case "actionSaveConfirm":
				if (e.getResult() == MessageBoxResult.Yes) {
					// 保存执行
					invokeActionSaveConfirm();
				}
			// The Yes branch above has no break, so it falls through into default, which only
			// breaks; no other case runs.
			default:
				break;
		}

	}

	private void handleAreaSettingEvent() {
		if (this.getSpreadSelector() == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择单元格范围，再进行设置。", "MultiViewTemplateProcess_26", "epm-eb-budget"));
			this.getPageCache().put("areasetting", "false");
		} else {
			// 判断该区域是否有涉及到区域对象
			List<AreaRangeEntry> entries = getTemplateModel().findOverlapAreaByAreas(this.getSelectorRect());
			// Two or more overlapping areas are merged: each is removed from the spread and
			// template models, its cells are wiped, and one new area is built from the selection.
			boolean isMoreOne = entries.size() > 1;
			// 如果选择的区域涉及到区域对象数量大于1 去除涉及到的区域对象并且新增区域对象
			if (isMoreOne) {
				entries.forEach(area -> {
					PositionInfo ps1 = new PositionInfo(area.getStartPosition(), area.getAreaRange());
					ps1 = getSpreadModel().getAreaManager().searchStorePositionInfo(ps1);
					if (ps1 != null) {
						getSpreadModel().getAreaManager().removeArea(ps1);
						// 清除遗留单元格色彩信息(交叉清除)
						cleanCrossCellInfo(ps1.getAreaRange());
					}
					// The template entry is dropped even when no stored position matched it,
					// keeping the template model free of areas that overlap the selection.
					getTemplateModel().getAreaRangeEntries().remove(area);
				});
				AreaRangeEntry newArea = this.addArea2TemplateModel();
				PositionInfo newps = new PositionInfo(newArea.getStartPosition(), newArea.getAreaRange());
				newps.setSplit(true);
				getSpreadModel().getAreaManager().addArea(newps, null, null);
				this.getTemplateModel().getAreaRangeEntries().add(newArea);
			} else {
				// 判断该区域是否已经设置 根据区域判断
				PositionInfo ps = this.getOverlapPosition(this.getSelectorRect());
				if (ps == null) {
					AreaRangeEntry areaEntry = this.addArea2TemplateModel();
					// 新增区域信息
					this.getTemplateModel().getAreaRangeEntries().add(areaEntry);
					PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
					newps.setSplit(true);
					getSpreadModel().getAreaManager().addArea(newps, null, null);
				} else {
					//非重叠区域切割
					String area = this.getSelectorRect();
					//切割后，数据开始位置
					int[] startPosXY = ExcelUtils.pos2XY(this.getSpreadSelector().getStartPosition());
					// Inside the reused area, cells off the new start row and start column that
					// overlap the selection, and any cell flagged not_cross, lose their value,
					// user objects and data-domain flag.
					SpreadUtils.cleanCellInfoBySpecifiedArea(getEffectiveSheet(), area, cell -> {
						if (!(cell.getRow() == startPosXY[1] || cell.getCol() == startPosXY[0]) && ExcelUtils.isOverlap(this.getSelectorRect(), String.join(":", cell.getExcelAxis(), cell.getExcelAxis())) ||
								(Boolean) cell.getUserObject("not_cross", false) ) {
							cell.clearAllUserObject();
							cell.setValue(null);
							cell.setMdDataDomain(false);
						}
					});
					// 更新区域信息
					ps.getBasePoints().clear();
					ps.setStartPosition(this.getSpreadSelector().getStartPosition());
					ps.setAreaRange(area);
					ps.setSplit(true);
					// With exactly one overlapping entry it is updated in place; this assumes the
					// position found above and entries.get(0) are the same area.
					AreaRangeEntry areaEntry = entries.get(0);
					// 在原有数据的基础上更新为当前选中的区域
					areaEntry.setStartPosition(this.getSpreadSelector().getStartPosition());
					areaEntry.setAreaRange(this.getSelectorRect());
				}
			}
			// Both models are cached after every change so later requests on this page see the new
			// area layout.
			this.cacheSpreadModel();
			this.cacheTemplateModel();
			this.getView().showSuccessNotification(ResManager.loadResFormat("数据开始位置[%1]设置成功。", "MultiViewTemplateProcess_27", "epm-eb-budget", this.getSpreadSelector().getStartPosition()));
			this.getPageCache().put("areasetting", "true");
		}
	}


	private void cleanCrossCellInfo(String area) {
		SpreadUtils.cleanCellInfoBySpecifiedArea(getEffectiveSheet(), area, cell -> {
			cell.setValue(null);
			cell.setMdDataDomain(false);
			cell.clearAllUserObject();
		});
	}




	private AreaRangeEntry addArea2TemplateModel(){
		AreaRangeEntry area = new AreaRangeEntry(this.getTemplateModel());
		area.setAreaRange(this.getSpreadSelector().getRect());
		area.setStartPosition(this.getSpreadSelector().getStartPosition());
		return area;
	}

	private boolean checkDataPositionSettingCondition2() {
		AreaRangeEntry e = this.getOverlapAreaRange(this.getSpreadSelector().getRect());
		if (e != null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择区域外的单元格后重试。", "MultiViewTemplateProcess_29", "epm-eb-budget"));
			return false;
		}
		return true;
	}



	private boolean checkMembSettingConditional() {
		// Member settings need at least one area, a selection inside an area, and a data start
		// position for that area.
		if (this.getTemplateModel().getAreaRangeEntries().size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先设置区域!", "MultiViewTemplateProcess_30", "epm-eb-budget"));
			return false;
		}
		AreaRangeEntry e = this.getOverlapAreaRange(this.getSpreadSelector().getRect());
		if (e == null) {
			this.getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_31", "epm-eb-budget"));
			return false;
		}
		if (StringUtils.isEmpty(e.getStartPosition())) {
			this.getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_32", "epm-eb-budget"));
			return false;
		}
		return true;
	}



	/**
	 * 返回与选择区域重叠的第一个区域设定
	 *
	 * @param tarArea ‘A1:B2’这种格式
	 */
	private AreaRangeEntry getOverlapAreaRange(String tarArea) {
		// Areas are checked in list order, so with overlaps the earliest entry wins.
		for (AreaRangeEntry e : this.getTemplateModel().getAreaRangeEntries()) {
			if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
				return e;
			}
		}
		return null;
	}


	/**
	 * 判断单元格是否位于所在区域的数据开始行或开始列上
	 *
	 * @param r 行坐标
	 * @param c 列坐标
	 */
	private boolean isOnRowOrColSetting(int r, int c) {
		String area = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
		PositionInfo p = this.getOverlapPosition(area);
		if (p != null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			// The area end is the text after the colon, so ranges must be in "A1:B2" form; for
			// example, start B2 in B2:D5 puts C2 and B4 on its start lines but not C3.
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			if ((startXY[0]==c && startXY[1] <= r && endXY[1] >= r)
					|| (startXY[1] == r && c >= startXY[0] && c <= endXY[0])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存
	 */
	public void actionSave(String spreadJson) {

		TemplateModel template = this.getTemplateModel();
		if (!TemplateDimSettingUtil.checkDimension(this, template)) {
			this.getView().showTipNotification(ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_33", "epm-eb-budget"));
			return;
		}
		// The data unit must be a numeric string; a non-numeric value throws here before anything
		// is saved.
		getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(this.getUserId());
		template.setModifyTime(this.getCurrentSysTime());
		if (StringUtils.isNotEmpty(spreadJson)) {
			// 前端spread的json
			template.setSpreadJson(spreadJson);
		}

		JSONObject object = this.toJsonObject(spreadJson);
		assert object != null;
		JSONObject sheets = (JSONObject) object.get("sheets");
		String temName = getTemplateModel().getName();
		for (Map.Entry<String, Object> entry : sheets.entrySet()) {
			JSONObject sheet = (JSONObject) entry.getValue();
			JSONObject data = (JSONObject) sheet.get("data");
			JSONObject dataTable = (JSONObject) data.get("dataTable");
			this.setTemplateLockedCellStatus(dataTable);
			// 判断当前标签名称是否一致，不一致覆盖之并且删除原来的页签信息
			if (!entry.getKey().equals(temName)) {
				sheets.put(temName, ObjectUtils.clone(entry.getValue()));
				sheets.remove(entry.getKey());
			}
			JSONObject name = (JSONObject) sheets.get(temName);
			name.put("name", temName);
		}
		this.lockStyleCellB4Save(sheets);
		getSpreadModel().getBook().getSheet(0).setSheetName(temName);
		// 去除公式单元格报表公式，保存后端的spreadJson
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		template.setRptSpreadJson(rptjson);
		// The final builder works on a deserialized copy so building the report does not change
		// the live spread model.
		String serial = getSpreadModelSerial();
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);
		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy,
				template);
		builder.doBuildReport(true, false);
		template.setVarJson(this.getPageCache().get("mapposforeb"));
		template.setVarBase(this.getTemplateModel().getVarBase());
		// No effective date marks a new template, so it gets the model's begin date and status 0.
		if (template.getEffectiveDate() == null) {
			template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(this.getModelId()));
			template.setStatus("0");// 没有生效日期，说明新模板
		}
		// If leaf correction of account cells returns true, saving stops here with nothing
		// written.
		if (this.correctAcctCellLeaf(spreadCopy)) {
			return;
		}
		// A number must be unique within the model among other templates, excluding this id and
		// the WP template types.
		QFilter filter = new QFilter("model", "=", template.getModelId());
		filter = filter.and(new QFilter("number", "=", template.getNumber()))
				.and(new QFilter("id", "!=", template.getId()));
		filter = filter.and("templatetype", "not in", TemplateTypeEnum.getWPTypes());

		String templateentity = "eb_templateentity_bg";
		String appnum = this.getView().getFormShowParameter().getAppId();
		if (ApplicationTypeEnum.BGMD.getAppnum().equals(appnum)) {
			templateentity = "eb_templateentity_bg";
			filter.and("id", "!=", template.getId());
		}
		boolean exists = QueryServiceHelper.exists(templateentity, new QFilter[] { filter });
		if (exists) {
			this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为%1的模板!", "MultiViewTemplateProcess_34", "epm-eb-budget", template.getNumber()));
		} else {
			this.ScanSpreadMemberFill2TemplateModel(this.getSpreadModel(), spreadCopy, template);
			template.setData(getSpreadModelSerial());
			template.setTemplateType(findTemplateType(spreadCopy).getType());
			// Saving by dimension stores the built copy as report data; otherwise the snapshot
			// taken before building is stored.
			if(template.isSaveByDim()) {
				// 按维度保存序列化到RptData
				template.setRptData(getSpreadModelSerial(spreadCopy));
			}else {
				template.setRptData(serial);
			}

			DynamicObject t = template.genDynamicObject();
			TemplateServiceHelper.cacheTemplateWholeModel(new TemplateModel[] { template });
			checkTemplateCatalogExist(t);
			try (TXHandle tx = TX.required("eb_template_save")) {// 使用事务
				try {
					long templateid = t.getLong("id");

					DataSet dataSet = DB.queryDataSet("getEBTemplateCreattime", DBRoute.of("epm"), "select fcreatetime from t_eb_ebtemplate where fid = ? ", new Object[]{templateid});
					// Defaults to now so a template with no stored row gets the current time; if
					// several rows came back, the last one read would win.
					Date fcreatetime = TimeServiceHelper.now();
					while (dataSet.hasNext()) {
						// 取原模板的创建时间
						Row next = dataSet.next();
						fcreatetime = next.getDate("fcreatetime");
					}


					// The existing row is deleted and a fresh one saved under the same id instead
					// of updated in place; the creation time was read first because this delete
					// loses it.
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
					// 按维度分配中保存了具体的维度成员取消选择范围，后台删除
					this.autoDispenseTemplateRecord(templateid);
					// eb模板重新设定
					template.setData(JsonSerializerUtil.toJson(this.getSpreadModel()));
					BusinessDataWriter.save(t.getDataEntityType(), new Object[] { template.genDynamicObject() });
					// 保留原创建人和创建时间
					DB.execute(DBRoute.of("epm"),"update t_eb_ebtemplate set fcreatorid = "+t.getLong("creator")+" ,fcreatetime = ? where fid = ?",new Object[]{fcreatetime,templateid});
					this.saveBopOfTemplate(templateid);
					this.afterSaveTemplate((Long) t.getPkValue());
					// 引用保存
					saveQuote((Long) t.getPkValue(), template);

					// 非按维度保存时，根据参数CM016执行默认分配
					if (!template.isSaveByDim()) {
						boolean flag = ConfigServiceHelper.getBoolParam(getModelId(), "CM016");
						if (flag) {
							// 执行默认分配
							this.defautDistribu();
						}
					}

				} catch (Throwable e1) {
					tx.markRollback();
					throw e1;
				}
			}
			// Cell states, the cache refresh and the success message run only after the
			// transaction block ends without an exception.
			SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(),false);
			this.saveOneIntoEbTemplate(t);
			this.getPageCache().remove("formulaedit");
			this.cacheTemplateModel();
			this.cacheSpreadModel();
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_36", "epm-eb-budget"));
			// The close flag is set when the user chose Yes in the close-time save prompt; the
			// window closes only after a save that got this far.
			if (this.isTrueFlagInCache("close_window")) {
				this.getView().close();
			}

		}
	}

}
