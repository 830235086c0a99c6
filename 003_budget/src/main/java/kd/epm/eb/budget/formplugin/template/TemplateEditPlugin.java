/*
 * Drives the budget template edit dialog. It fills the form from the template model or sets up a
 * new one, filters and lets the user pick the catalog and period fields, and validates the number
 * and periods before the confirm operation. After a successful confirm it writes the form back
 * into the template model, can save a renamed copy with fresh ids, and returns the model to the
 * parent view. The page cache holds the flags shared between events: the non-financial flag and
 * the "ischange" guard that stops the description check from re-entering itself.
 */
package kd.epm.eb.budget.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.template.util.TemplateCopyUpdateUtils;
import kd.epm.eb.budget.formplugin.util.TemplateDimSettingUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.bg.AppUtil;
import kd.epm.eb.common.ebcommon.common.enums.TemplateUsageEnum;
import kd.epm.eb.common.ebcommon.common.util.GlobalIdUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateCatalogTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.template.model.TemplateCatalog;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.util.GZIPUtils;

import org.apache.commons.lang3.ObjectUtils;

public class TemplateEditPlugin extends AbstractTemplateBasePlugin {
	/**
	 * One key used for two things: reading the form's custom parameter and storing its value in
	 * the page cache for later events.
	 */
	private static final String nofinancial = "isnofinancial";

	/**
	 * Loaded lazily by getModelCache for the current model id and then reused for the life of this
	 * plugin instance.
	 */
	private IModelCacheHelper modelCache;

	@Override
	public void initialize() {
		super.initialize();
		this.addItemClickListeners(new String[] {"toolbarap"});

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// F7 hooks are only wired when the "weave" parameter is absent, which is the same
		// condition under which beforeDoOperation validates the period fields.
		if (this.isWeave()) {
			BasedataEdit cataLog = this.getControl("templatecatalog");
			BasedataEdit beginYear = this.getControl("beginyear");
			BasedataEdit beginMonth = this.getControl("beginmonth");
			BasedataEdit endYear = this.getControl("endyear");
			BasedataEdit endMonth = this.getControl("endmonth");
			cataLog.addBeforeF7SelectListener(this);
			beginYear.addBeforeF7SelectListener(this);
			beginMonth.addBeforeF7SelectListener(this);
			endYear.addBeforeF7SelectListener(this);
			endMonth.addBeforeF7SelectListener(this);
		}

	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("templatecatalog".equals(key)) {
			BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
			// A click on the F7 button opens the custom catalog dialog instead of the standard
			// list, so the default selection is cancelled. Any other lookup, such as typed input,
			// still uses the standard list, limited to catalogs of the current model.
			if (source.isF7Click()) {
				this.catalogedit();
				beforeF7SelectEvent.setCancel(true);
			} else {
				QFilter qf = new QFilter("model", "=", getModelId());
				ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				param.getListFilterParameter().setFilter(qf);
			}
		}else if("beginyear".equals(key) || "beginmonth".equals(key) || "endyear".equals(key) || "endmonth".equals(key)){
			// Period lookups offer only leaf members of the current model, so a begin or end
			// period can't be a summary node.
			QFilter qf = new QFilter("model", "=", getModelId());
			QFilter qf2 = new QFilter("isleaf", "=", true);
			ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			param.getListFilterParameter().setFilter(qf.and(qf2));
		}

	}

	protected void catalogedit() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCaption(ResManager.loadKDString("预算模板分类", "TemplateEditPlugin_6", "epm-eb-budget", new Object[0]));
		showParameter.setFormId("eb_templatemove");
		showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
		showParameter.setCustomParam("cataLogType", TemplateCatalogTypeEnum.getTemplateCalcog().recombine());
		showParameter.setCustomParam("listPageID", this.getView().getPageId());
		showParameter.setCustomParam("justforedit", "true");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "catalogedit" is what closedCallBack matches to take the chosen catalog id
		// back from the dialog.
		CloseCallBack closeCallBack = new CloseCallBack(this, "catalogedit");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

	private void hideparams() {
		// The raw parameter, which may be null, is cached so afterDoOperation can tell whether to
		// run its extra duplicate-number check. Only "yes" also hides the usage and read-only
		// fields.
		String isnofinancial = (String) getView().getFormShowParameter().getCustomParam(TemplateEditPlugin.nofinancial);
		this.getPageCache().put(TemplateEditPlugin.nofinancial, isnofinancial);
		if ("yes".equals(isnofinancial)) {
			this.getView().setVisible(false, new String[]{"usage", "isonlyread"});
			this.getPageCache().put(TemplateEditPlugin.nofinancial, "yes");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if ("usage".equals(e.getProperty().getName())) {
			String usage = (String) e.getChangeSet()[0].getNewValue();
			// A query-only template is forced to read-only and the switch is locked. Any other
			// usage unlocks it and resets it to false, so a previous forced true does not linger.
			if (TemplateUsageEnum.FORQUERY.getValue().equals(usage)) {
				this.setValueOnModel("isonlyread", true);
				getView().setEnable(false, new String[]{"isonlyread"});
			} else {
				getView().setEnable(true, new String[]{"isonlyread"});
				this.setValueOnModel("isonlyread", false);
			}
		}
		if ("isshowdescription".equals(e.getProperty().getName())) {
			// "ischange" is set to "false" only while showTips resets this field itself, so that
			// change doesn't start the check again. Null means the guard has never been set.
			if (this.getPageCache().get("ischange") == null || this.getPageCache().get("ischange").equals("true")) {
				this.isEmptyDescription();
			}
		}
		if ("issavebydim".equals(e.getProperty().getName())) {
			// Only an existing template that already has area range entries asks for confirmation.
			// On Cancel, confirmCallBack sets the flag back to true.
			if (!isAddNewStatus() && e.getChangeSet()[0].getNewValue() != null
					&& "false".equals(e.getChangeSet()[0].getNewValue().toString())) {
				if (this.getTemplateModel().getAreaRangeEntries().size() > 0) {
					this.getView().showConfirm(ResManager.loadKDString("将会清除已选择的维度成员等信息，确定不按维度存储数据？", "TemplateEditPlugin_0", "epm-eb-budget", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("issavebydim", this));
				}
			}
			// Turning off save-by-dimension always switches on auto-calculation, for new templates
			// as well.
			if (e.getChangeSet()[0].getNewValue() != null
					&& "false".equals(e.getChangeSet()[0].getNewValue().toString())) {
				getModel().setValue("isautocalculate", true);
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		if ("issavebydim".equals(key)) {
			// Only an explicit Cancel restores the value. OK keeps the false that the user chose.
			if (e.getResult().equals(MessageBoxResult.Cancel)) {
				this.getModel().setValue("issavebydim", true);
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The sequence is the model's highest stored sequence plus one, so a new template is
		// placed after the existing ones.
		String modelID = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
		if (modelID != null) {
			this.getModel().setValue("model", modelID);
			int seq = this.getCurrMaxSequence(modelID);
			this.getModel().setValue("sequence", seq);
		}
		// Visibility is set before the fields are filled or initialised, and the number lock below
		// reads the template number only after fillBackWebPage or iniatialTemplate has run.
		this.checkTypeAndhide();
		this.hideparams();
		if (this.isAddNewStatus()) {
			this.iniatialTemplate();
		} else {
			this.fillBackWebPage();
		}
		QFBuilder qf = new QFBuilder("model", "=", getModelId());
		qf.and("number", "=", getTemplateModel().getNumber());
		Object existOtherVersion = this.getView().getFormShowParameter().getCustomParam("exist");
		Boolean iscopy  = this.isCopy();
		// The number can be edited for a new template, when the caller passes "exist" as true, or
		// for a copy. Otherwise it stays locked.
		boolean canEditNumber = isAddNewStatus() || (existOtherVersion != null && (boolean) existOtherVersion) || iscopy;
		getView().setEnable(canEditNumber, new String[]{"number"});
		if(this.getFormCustomParam("fromWorkPaper") != null){
			this.getView().setVisible(false, new String[]{"usage","dataunit","isonlyread", "issavebydim"});
		}

		// A copy gets a unique default name and number, and its data unit can't be changed.
		if (iscopy) {
			this.setDefaultNameAndNumber();
			getView().setEnable(false, new String[]{"dataunit"});
		}
		//如果是只查模板，则是否只读不可编辑
		if (TemplateUsageEnum.FORQUERY.getValue().equals(this.getModel().getValue("usage"))) {
			getView().setEnable(false, new String[]{"isonlyread"});
		}

		if(isEPM()){
			this.getView().setVisible(false,new String[]{"flexpanelap10",
					"issavebydim"});
		}else {
			this.getView().setVisible(false,new String[]{"flexpanelap10"});
		}
	}

	private Boolean isCopy() {
		// Only the presence of "iscopy" counts, not its value.
		return this.getView().getFormShowParameter().getCustomParam("iscopy") != null;
	}

	private void setDefaultNameAndNumber() {
		// Collects every existing name and number in the model, so the copy's defaults can be
		// checked against all templates, not just the source.
		Set<String> numberSet = new HashSet(16);
		Set<String> nameSet = new HashSet(16);
		QFilter modelQfilter = new QFilter("model", "=", this.getModelId());
		try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_templateentity_bg", "name, number", new QFilter[]{modelQfilter}, (String)null)) {
			while(allData.hasNext()) {
				Row row = allData.next();
				numberSet.add(row.getString("number"));
				nameSet.add(row.getString("name"));
			}
		}

		TemplateModel templateModel = this.getTemplateModel();
		// A name over 56 characters is cut to 55 before "copy" is appended. For example, a
		// 60-character name becomes 59 characters, and getCopyName then shortens it again if it is
		// already taken.
		String name = templateModel.getName().length() > 56 ? templateModel.getName().substring(0, 55) + "copy" : templateModel.getName() + "copy";
		this.setValue("name", this.getCopyName(name, nameSet, 1));
		String number = templateModel.getNumber().length() > 56 ? templateModel.getNumber().substring(0, 55) + "copy" : templateModel.getNumber() + "copy";
		this.setValue("number", this.getCopyName(number, numberSet, 1));
	}

	// Appends or replaces a trailing counter until the name is not yet taken
	private String getCopyName(String name, Set<String> nameset, int i) {
		// Each taken candidate is changed and checked again with i+1. Over 56 characters, it is
		// cut to 39 characters plus "copy" plus i. Otherwise a trailing digit is replaced by i, or
		// i is appended. Example: with "Plancopy" and "Plancopy1" taken, "Plancopy" becomes
		// "Plancopy1", then "Plancopy2", which is returned.
		if (nameset.contains(name)) {
			if (name.length() > 56) {
				name = name.substring(0, 39);
				name = name + "copy" + i;
			} else {
				char ss = name.charAt(name.length() - 1);

				try {
					Integer.parseInt(String.valueOf(ss));
					name = name.substring(0, name.length() - 1) + i;
				} catch (NumberFormatException e) {
					name = name + i;
				}
			}

			return this.getCopyName(name, nameset, i + 1);
		} else {
			return name;
		}
	}


	private void iniatialTemplate() {

		TemplateModel template = this.getTemplateModel();
		// The "catalog" parameter is a JSON object. Only its "id" is read, and the name comes from
		// the catalog entity loaded for that id, which is set on both the template and the form's
		// data entity.
		if (StringUtils.isNotEmpty((String) getFormCustomParam("catalog"))) {
			JSONObject obj = JSONObject.parseObject((String) getFormCustomParam("catalog"));
			TemplateCatalog catalog = new TemplateCatalog();
			DynamicObject dyna =
					BusinessDataServiceHelper.loadSingle(Long.valueOf(obj.getLongValue("id")), catalog.getDataEntityNumber());
			catalog.setId(obj.getLongValue("id"));
			catalog.setName(dyna.getString("name"));
			template.setTemplateCatalog(catalog);
			this.getModel().getDataEntity().set("templatecatalog",dyna);
		}
		template.setIsOldTemplate(false);
		// Templates for which isRPT holds never store data by dimension, in the model as well as
		// on the form.
		if(isRPT()){
			template.setSaveByDim(false);
			this.setValueOnModel("issavebydim",false);
		}
		TemplateCopyUpdateUtils.setDefaultBeginTime(getModelCache(), getModel(), this.isCopy());
		// The serialized model is stored again under KEY_TEMPLATE_MODEL after the catalog,
		// old-template and save-by-dimension changes above.
		this.getPageCache().put(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		String appnum = this.getView().getFormShowParameter().getAppId();
		// These checks run only for the confirm operation in an EPM app id. Other apps or
		// operations pass through unchanged.
		if (AppUtil.isEpmAppId(appnum) && "confirm".equals(operateKey)) {
			QFilter filter = new QFilter("model", "=", this.getModelId());
			filter = filter.and(new QFilter("number", "=", this.getModel().getValue("number")));
			long templateid = this.getTemplateModel().getId();
			// A new template has id 0 and so must not match any row. A saved one is meant to be
			// excluded from the search, so it doesn't clash with its own number.
			if (templateid != 0L) {
				filter.and(new QFilter("id", "!=", templateid));
			}

			if (QueryServiceHelper.exists("eb_templateentity_bg", new QFilter[]{filter})) {
				this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为‘%1’的模板!", "TemplateEditPlugin_2", "epm-eb-budget", new Object[]{this.getModel().getValue("number")}));
				args.setCancel(true);
			}

			if (this.isWeave()) {
				DynamicObject beginyear = (DynamicObject) this.getModel().getValue("beginyear");
				DynamicObject beginmonth = (DynamicObject) this.getModel().getValue("beginmonth");
				if (beginyear == null || beginmonth == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请输入开始期间。", "TemplateEditPlugin_4", "epm-eb-budget", new Object[0]));
					args.setCancel(true);
					return;
				}

				// The period strings are "year number/month number", and the end check below
				// compares them as text. The order is therefore only correct when the numbers sort
				// the same way as strings.
				String begintime = beginyear.getString("number") + "/" + beginmonth.getString("number");
				this.getTemplateModel().setBeginTime(begintime);
				DynamicObject endyear = (DynamicObject) this.getModel().getValue("endyear");
				DynamicObject endmonth = (DynamicObject) this.getModel().getValue("endmonth");
				String endtime;
				if (endyear != null && endmonth != null) {
					endtime = endyear.getString("number") + "/" + endmonth.getString("number");
					if (endtime.compareTo(begintime) < 0) {
						this.getView().showTipNotification(ResManager.loadKDString("结束期间必须大于等于开始期间。", "TemplateEditPlugin_5", "epm-eb-budget", new Object[0]));
						args.setCancel(true);
						return;
					}
					this.getTemplateModel().setEndTime(endtime);
				} else if (isCopy()) {
					this.getTemplateModel().setEndTime("");
				}
				// Both models are cached only after the period values are set, so the operation
				// sees the updated begin and end times.
				this.cacheTemplateModel();
				this.cacheSpreadModel();
			}
		}
	}

	private void copyTemplate() {
		TemplateModel templateModel = this.getTemplateModel();
		String name = (String) this.getModel().getValue("name");
		// Names and numbers over 50 characters stop the copy with a business exception, before
		// anything is changed or saved.
		if (name.length() > 50) {
			throw new KDBizException(ResManager.loadKDString("模板名称超长。", "TemplateListPlugin_35", "epm-eb-budget", new Object[0]));
		} else {
			templateModel.setName(name);
			String number = (String) this.getModel().getValue("number");
			if (number.length() > 50) {
				throw new KDBizException(ResManager.loadKDString("模板编码超长。", "TemplateListPlugin_36", "epm-eb-budget", new Object[0]));
			} else {
				templateModel.setNumber(number);
				templateModel.setIsOnlyRead((Boolean) this.getModel().getValue("isonlyread"));
				templateModel.setUsage((String) this.getModel().getValue("usage"));
				this.setSpreadJsonCopyName(templateModel);
				// The template and every area range, page dimension, view point and page property
				// entry get new global ids, so the saved copy shares no ids with its source.
				templateModel.setId(GlobalIdUtil.genGlobalLongId());
				templateModel.getAreaRangeEntries().forEach((p) -> {
					p.setId(GlobalIdUtil.genGlobalLongId());
				});
				templateModel.getPageDimensionEntries().forEach((p) -> {
					p.setId(GlobalIdUtil.genGlobalLongId());
				});
				templateModel.getViewPointDimensionEntries().forEach((p) -> {
					p.setId(GlobalIdUtil.genGlobalLongId());
				});
				templateModel.getPagePropEntries().forEach((p) -> {
					p.setId(GlobalIdUtil.genGlobalLongId());
				});
				// Creator and modifier are both the current user, with one shared timestamp, so
				// the create and modify times are equal.
				Date time = new Date();
				templateModel.setCreatorId(UserUtils.getUserId());
				templateModel.setCreateTime(time);
				templateModel.setModifierId(UserUtils.getUserId());
				templateModel.setModifyTime(time);
				DynamicObject t = templateModel.genDynamicObject();
				// The copy is saved as status "0", version "1.0", version status "1", with a newly
				// generated group id.
				t.set("status", "0");
				t.set("versionnumber", "1.0");
				t.set("versionstatus", "1");
				t.set("group", GlobalIdUtil.genGlobalLongId());
				SaveServiceHelper.save(t.getDynamicObjectType(), new DynamicObject[]{t});
			}
		}
	}

	// Renames the sheets of the "base64"-prefixed, gzipped spread json to the template name
	private void setSpreadJsonCopyName(TemplateModel model) {
		// The first six characters are the "base64" prefix. The rest is Base64-decoded and
		// gunzipped, and the result is parsed with OrderedField so the sheets keep their order.
		String ssjson = new  String(GZIPUtils.uncompress(Base64.getDecoder().decode(model.getSpreadJson().substring(6))));
        JSONObject object = JSONObject.parseObject(ssjson, new Feature[]{Feature.OrderedField});
        JSONObject sheets = (JSONObject)object.get("sheets");
        String temName = model.getName();
        // Sheet values are copied into a list before the map is cleared, because clearing would
        // empty a live view. Example: three sheets with the template name "Plan" become "Plan",
        // "Plan2" and "Plan3".
        Iterator keyIterator = new ArrayList<>(sheets.values()).iterator();
        sheets.clear();
        int index = 0;

        while(keyIterator.hasNext()) {
            index++;
            // The first sheet takes the template name and later sheets add their position, so
            // every sheet keeps its own key.
            String k = index == 1 ? temName : temName + index;
            sheets.put(k, ObjectUtils.clone(keyIterator.next()));
            JSONObject name = (JSONObject)sheets.get(k);
            name.put("name", k);
        }

        // Rebuilt in reverse order: JSON, then gzip, then Base64, and finally the "base64" prefix
        // again.
        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
        String bbs = new String(bb);
        model.setSpreadJson("base64" + bbs);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String objectId = eventArgs.getOperateKey();
		if ("confirm".equals(objectId)) {
			if (eventArgs.getOperationResult().isSuccess()) {
				String isnofinancial = this.getPageCache().get(TemplateEditPlugin.nofinancial);
				// The template model is filled from the form before the checks, so the duplicate
				// check and the copy use the values just confirmed.
				TemplateModel templatemodel = this.fillBackTemplateModelAndReturn();
				// For non-financial forms, finding the same number in the model (excluding this
				// id) shows a tip and returns, leaving the dialog open without returning data.
				if ("yes".equals(isnofinancial)) {
					QFilter filter = new QFilter("model", "=", templatemodel.getModelId());
					filter = filter.and(new QFilter("number", "=", templatemodel.getNumber()));
					filter.and(new QFilter("id", "<>", templatemodel.getId()));
					if (QueryServiceHelper.exists("eb_templateentity_bg", new QFilter[]{filter})) {
						this.getView().showTipNotification(ResManager.loadResFormat("同一体系下已经存在编码为‘%1’的模板!", "TemplateEditPlugin_2", "epm-eb-budget", new Object[]{templatemodel.getNumber()}));
						return;
					}
				}

				// A copy is saved here as a separate record with new ids. The filled template is
				// still returned to the parent afterwards.
				if (isCopy()) {
					this.copyTemplate();
				}

				this.returnDataToParent(templatemodel);
				this.getView().close();
			} else {
				eventArgs.getOperationResult().getAllErrorOrValidateInfo();
			}

		}
	}

	private void fillBackWebPage() {
		TemplateModel template = this.getTemplateModel();
		this.setValueOnModel("description", template.getDescription());
		RichTextEditor rap = this.getControl("richtexteditorap");
		// The editor text is read back from the form model after the description is set on it, not
		// directly from the template.
		rap.setText(String.valueOf(this.getModel().getValue("description")));
		this.setValueOnModel("dataunit", template.getDataUnit());
		this.setValueOnModel("name", template.getName());
		this.setValueOnModel("number", template.getNumber());
		this.setValueOnModel("isshowdescription", template.getIsShowDescription());
		this.setValueOnModel("usage", template.getUsage());
		this.setValueOnModel("isonlyread", template.getIsOnlyRead());
		this.fillBeginTimeAndEndTime(this.isCopy());
		// A template catalog is turned into a catalog entity object holding only id, number and
		// name. A null catalog leaves the field null.
		this.setValueOnModel("templateCatalog", defaultIfNull(Objects::isNull,template.getTemplateCatalog(),v->{
			TemplateCatalog cata = (TemplateCatalog) v;
			DynamicObject d = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog_bg"));
			d.set("id", cata.getId());
			d.set("number", cata.getNumber());
			d.set("name", cata.getName());
			return d;
		}));
	}


	private void fillBeginTimeAndEndTime(Boolean isCopy) {
		// Stores the model in the inherited template field, then has TemplateCopyUpdateUtils set
		// the form's period fields from its begin and end times, passing whether this is a copy.
		template = this.getTemplateModel();
		IModelCacheHelper modelCache = this.getModelCache();
		String beginTime = template.getBeginTime();
		String endTime = template.getEndTime();
		TemplateCopyUpdateUtils.doFillBeginEndTime(isCopy, modelCache, beginTime, endTime, this.getModel());
	}

	private void checkTypeAndhide() {
		// Weave forms hide the description panel and switch. All other forms hide flexpanelap5
		// instead.
		if (this.isWeave()) {
			this.getView().setVisible(false, new String[]{"flexpanelap7", "isshowdescription"});
		} else {
			this.getView().setVisible(false, new String[]{"flexpanelap5"});
		}
	}

	private boolean isWeave() {
		// True when the "weave" parameter is absent, so its value is never read.
		return this.getFormCustomParam("weave") == null;
	}

	private TemplateModel fillBackTemplateModelAndReturn() {
		TemplateModel template = this.getTemplateModel();
		Predicate<Object> p = Objects::isNull;
		// Only a new template takes creation org, time, user, version fields and model id, and
		// only it gets default dimension settings through initViewAndPage. Data unit is written
		// back in both cases.
		if (this.isAddNewStatus()) {
			template.setCreateOrgId(this.getOrgId());
			template.setCreateTime(this.getCurrentSysTime());
			template.setCreatorId(this.getUserId());
			template.setVersionNumber((BigDecimal) this.getValueOnModel("versionNumber"));
			template.setVersionStatus((String) this.getValueOnModel("versionStatus"));
			template.setModelId(this.getModelId());
			fillBackCommonPart(p, template);
			this.initViewAndPage(template);
		}else{
			fillBackCommonPart(p, template);
		}
		template.setDataUnit((String) this.getValueOnModel("dataunit"));
		return template;
	}

	private void initViewAndPage(TemplateModel template) {
		boolean fromWP = this.getFormCustomParam("fromWorkPaper") != null;
		// Defaults are set first and then written into the template. Both calls are told whether
		// the form was opened from a work paper.
		TemplateDimSettingUtil.setDefaultValue(this, template, getView(), fromWP);
		TemplateDimSettingUtil.fillBack2TemplateModel(this,template,fromWP);
	}

	private void fillBackCommonPart(Predicate<Object> p, TemplateModel template) {
		RichTextEditor rap = this.getControl("richtexteditorap");
		template.setUsage((String) this.getValueOnModel("usage"));
		template.setName((String) this.getValueOnModel("name"));
		template.setNumber((String) this.getValueOnModel("number"));
		// A null editor text keeps the stored description, while an empty string still replaces
		// it.
		if (rap.getText() != null) {
			template.setDescription(rap.getText());
		}

		template.setIsShowDescription((Boolean) this.getModel().getValue("isshowdescription"));
		template.setIsOnlyRead((Boolean) this.getValueOnModel("isonlyread"));
		// The catalog is rebuilt from the form's entity with only id and name. If the field is
		// empty, the template catalog becomes null.
		template.setTemplateCatalog(defaultIfNull(p,this.getValueOnModel("templateCatalog"),value->{
			TemplateCatalog catalog = new TemplateCatalog();
			DynamicObject v = (DynamicObject) value;
			catalog.setId(v.getLong("id"));
			catalog.setName(v.getString("name"));
			return catalog;
		}));
	}


	private <R> R defaultIfNull(Predicate<Object> p,Object obj,Function<Object,R> f){
		// Returns null when the predicate holds, otherwise the mapped value. With Objects::isNull,
		// as at both call sites, f is only called on a non-null value.
		if(p.test(obj)){
			return null;
		}
		return f.apply(obj);
	}

	public void isEmptyDescription() {
		RichTextEditor rap = this.getControl("richtexteditorap");
		TemplateModel template = this.getTemplateModel();
		// The text counts as empty after removing "<br>", "<p>" and "</p>" and trimming. For
		// example, "<p><br></p>" is empty. The tip is shown when the editor is empty or null and
		// the stored description is null or empty. If the stored description has text, only a
		// non-null empty editor triggers it.
		if (template.getDescription() == null) {
			if (rap.getText() == null) {
				this.showTips();
			} else if (StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
				this.showTips();
			}
		} else if ("".equals(template.getDescription().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
			if (rap.getText() == null) {
				this.showTips();
			} else {
				String text = rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim();
				if (StringUtils.isEmpty(text)) {
					this.showTips();
				}
			}
		} else if (rap.getText() != null && StringUtils.isEmpty(rap.getText().replaceAll("<br>", "").replaceAll("<p>", "").replaceAll("</p>", "").trim())) {
			this.showTips();
		}
	}

	public void showTips() {
		this.getView().showTipNotification(ResManager.loadKDString("编制说明为空,不能设置为自动显示", "TemplateEditPlugin_3", "epm-eb-budget", new Object[0]));
		// The guard is lowered only around the reset, so propertyChanged skips the description
		// check for this change, and is then raised again.
		this.getPageCache().put("ischange", "false");
		this.getModel().setValue("isshowdescription", false);
		this.getPageCache().put("ischange", "true");
	}

	public int getCurrMaxSequence(String modelId) {
		QFilter model = new QFilter("model", "=", IDUtils.toLong(modelId));
		QFilter[] filters = new QFilter[]{model};
		// Rows are sorted by sequence descending, so the first row holds the maximum. A blank
		// value counts as 0. Examples: a maximum of 7 gives 8, and no rows gives 1.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "eb_templateentity_bg", "sequence", filters, "sequence desc");
		if (dcs != null && dcs.size() > 0) {
			DynamicObject dyMaxSeq = dcs.iterator().next();
			String strSeq = dyMaxSeq.getString("sequence");
			int maxSeq = strSeq.trim().isEmpty() ? 0 : Integer.parseInt(strSeq);
			return maxSeq + 1;
		} else {
			return 1;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();
		if ("catalogedit".equals(key)) {
			// Closing the dialog without a result changes nothing.
			if (evt.getReturnData() == null) {
				return;
			}
			String newId = (String) evt.getReturnData();
			TemplateCatalog catalog = new TemplateCatalog();
			// The returned id is used to load the catalog. It is then set on the template, cached,
			// placed on the data entity and the field is refreshed, so the form and model stay in
			// step.
			DynamicObject dyna = BusinessDataServiceHelper.loadSingle(newId, catalog.getDataEntityNumber());
			catalog.setId(dyna.getLong("id"));
			catalog.setName(dyna.getString("name"));
			template = this.getTemplateModel();
			template.setTemplateCatalog(catalog);
			this.cacheTemplateModel();
			this.getModel().getDataEntity().set("templatecatalog",dyna);
			this.getView().updateView("templatecatalog");
		}

	}

	public IModelCacheHelper getModelCache() {
		// Created on first use for the current model id. Later calls return the same helper even
		// if the model id changes.
		if (modelCache == null) {
			modelCache = ModelCacheContext.getOrCreate(getModelId());
		}
		return modelCache;
	}
}
