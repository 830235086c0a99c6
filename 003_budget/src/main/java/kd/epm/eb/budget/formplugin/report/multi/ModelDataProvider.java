/*
 * Builds the ReportTabModel for one report tab by choosing where its sheet layout (spreadJson) and
 * computed cell data (spreadSerial) come from: a saved eb_reportentity row, the template's own
 * report fields, or an org-specific template record. The template model is loaded first because
 * every branch reads from it. It comes through a global immutable-model cache whose loader checks
 * the app cache and then loads eb_templateentity_bg. The nested IDataProvider and its two
 * implementations wrap single-record loads. ReportCacheService calls query4Cache whenever a tab's
 * model is missing from the page cache or must be rebuilt.
 */
package kd.epm.eb.budget.formplugin.report.multi;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.budget.formplugin.template.multiview.TempFormulaUtil;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.ebBusiness.serviceHelper.AppCacheServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.MyTemplateUtil;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

public class ModelDataProvider {
	private static final Log log = LogFactory.getLog(ModelDataProvider.class);
	
	/**
	 * The boolean passed to initReportTabModel is true only when the layout and data came from the
	 * report entity or the org template record. ReportTabModel.cache uses it to decide whether the
	 * original data and layout are written to the page cache.
	 */
	public ReportTabModel query4Cache(ReportTabInfo tab,IPageCache cache) {
		ReportTabModel item = new ReportTabModel(tab.getTabKey(),cache);
		
		TemplateModel template = getTemplateModel(tab.getTemplateId());
//		spreadJson:表样，spreadSerial：报表实体中存入的计算后数据
		String spreadSerial = null,spreadJson = null;
		boolean isFromTemplateModel = false;
		// The org id is the first '|' segment of the tab key, e.g. "100|200|..." gives "100". It
		// is parsed with Long.parseLong only when the template is not saved by dimension, and a
		// non-numeric segment then throws NumberFormatException.
		String orgid = tab.getTabKey().split("\\|")[0];
		// Only REPORT tabs on a non-dynamic template read the report entity. TEMPLATE and
		// REALTEMPLATE tabs, and dynamic templates, take the else branch.
		if (ReportModelTypeEnum.REPORT==tab.getModelType()
				&& !template.getTemplateType().equals(TemplateTypeEnum.DYNA.getType())) {
			log.info(" current report id is :{}",tab.getReportId());
			try(DataSet ds = QueryServiceHelper.queryDataSet("", "eb_reportentity","spreadjson,data"
					,new QFilter("id", "=", tab.getReportId()).toArray(), null)) {
				// Only the first row is read. With no row, spreadJson stays null and the template
				// fallback below runs.
				if (ds.hasNext()) {
					Row row = ds.next();
					spreadJson = row.getString("spreadjson");
					spreadSerial = row.getString("data");
				}
			}
			// 还要从template里面取
			if (StringUtils.isEmpty(spreadJson)) {
				spreadJson = template.getRptSpreadJson();
				// Report data is preferred, and getData is used only when getRptData is empty.
				spreadSerial = StringUtils.isNotEmpty(template.getRptData()) ? template.getRptData() : template.getData();
				isFromTemplateModel = true;
				// For templates not saved by dimension, an org-specific record, when one exists,
				// replaces both layout and data. Its layout is passed through removeAccFormula
				// against a SpreadManager built from that record's data.
				if (!template.isSaveByDim()) {
					DynamicObject org = MyTemplateUtil.getOrgTemplate(template, Long.parseLong(orgid));
					if (org != null) {
						spreadJson = org.getString("spreadjson");
						spreadSerial = org.getString("data");
						SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
						spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
						isFromTemplateModel = false;
					}
				}
			}
		} else {
			isFromTemplateModel = true;
			spreadJson = template.getRptSpreadJson();
			spreadSerial = StringUtils.isNotEmpty(template.getRptData()) ? template.getRptData() : template.getData();
			if (!template.isSaveByDim()) {
				DynamicObject org = MyTemplateUtil.getOrgTemplate(template, Long.parseLong(orgid));
				if (org != null) {
					spreadJson = org.getString("spreadjson");
					spreadSerial = org.getString("data");
					SpreadManager sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
					spreadJson = TempFormulaUtil.removeAccFormula(sm, spreadJson);
					isFromTemplateModel = false;
				}
			}
		}
		
		item.initReportTabModel(spreadJson,spreadSerial,!isFromTemplateModel);
		item.setTemplateModel(template);
		
		
		boolean fgl = false;
		// getSpreadModel returns the manager built in initReportTabModel when it is non-null; only
		// otherwise does it go to the page cache.
		SpreadUtils.updateCellOnUnchangeState(item.getSpreadModel().getBook(), fgl);
		return item;
	}
	
	/**
	 * Uses the same app-cache key (the template id string) as getTemplateModel, so an entry
	 * written by either is read by both. This one builds a model with loadDynaObj2Model, whereas
	 * getTemplateModel uses genImmutableModel.
	 */
	public TemplateModel initTemplateModel(Object tempId) {
		String tempIdStr = tempId.toString();
		String templateSerial = AppCacheServiceHelper.get(tempIdStr, String.class);
		DynamicObject templateDy = null;
		TemplateModel template = new TemplateModel();
		if (StringUtils.isEmpty(templateSerial)) {
			templateDy = new TemplateDataProvider().query(tempId);
			template.loadDynaObj2Model(templateDy);
			AppCacheServiceHelper.put(tempIdStr, ObjectSerialUtil.toByteSerialized(template));
		} else {
			template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
		}
		return template;
	}
	
	/**
	 * Two cache levels: the global immutable-model cache is asked first, with the lambda as its
	 * loader. The lambda reads the serialized model from the app cache, or loads the template
	 * record, builds the model and stores its serialized form back in the app cache.
	 */
	public static TemplateModel getTemplateModel(Object templateId) {
		String templateIdStr = templateId.toString();
		TemplateModel template = GlobalCacheServiceHelper.
				getImmutableTemplateModelOn(templateIdStr, () ->{
					String templateSerial = AppCacheServiceHelper.get(templateIdStr, String.class);
					DynamicObject templateDy = null;
					TemplateModel templateRef = null;
					if (StringUtils.isEmpty(templateSerial)) {
						templateDy = new TemplateDataProvider().query(templateId);
						templateRef = TemplateModel.genImmutableModel(templateDy);
						AppCacheServiceHelper.put(templateIdStr, ObjectSerialUtil.toByteSerialized(templateRef));
					} else {
						templateRef = (TemplateModel) ObjectSerialUtil.deSerializedBytes(templateSerial);
					}
					return templateRef;
		});
		return template;
	}
	
	/**
	 * Returns a plain queryOne row holding only spreadjson and data for the report entity with the
	 * given id.
	 */
	static class ReportDataProvider implements IDataProvider {
		@Override
		public DynamicObject query(Object pk) {
			return toPlainQuery("eb_reportentity","spreadjson,data",new QFilter[] {new QFilter("id","=",pk)});
		}
		
	}
	
	/**
	 * Loads the full template entity with loadSingle, which loadDynaObj2Model and
	 * genImmutableModel then turn into a TemplateModel.
	 */
	static class TemplateDataProvider implements IDataProvider{
		@Override
		public DynamicObject query(Object pk) {
			return queryModel("eb_templateentity_bg", pk);
		}
		
	}
	
	interface IDataProvider{
		DynamicObject query(Object pk);
		
		/**
		 * Field-limited query returning one plain row that matches the filters.
		 */
		default DynamicObject toPlainQuery(String entityName,String selectFields,QFilter[] filters ) {
			return QueryServiceHelper.queryOne(entityName,selectFields,filters);
		}
		
		/**
		 * Full entity load by primary key, used where all template fields are needed.
		 */
		default DynamicObject queryModel(String entityName,Object pk) {
			return BusinessDataServiceHelper.loadSingle(pk, entityName);
		}
	}
}
