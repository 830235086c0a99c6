/*
 * Holds one tab's spreadsheet state: the layout JSON, a SpreadManager with the current cell data,
 * the original data serial, and the template model. Only cacheKey and templateId survive Java
 * serialization; the other fields are transient. They are rebuilt lazily from page-cache entries
 * stored under cacheKey plus a suffix, falling back to the template's report layout and data.
 * cache() writes the object and its spread entries, while lightCache writes only the object. A
 * deserialized instance needs setPageCache before any lazy getter runs.
 */
package kd.epm.eb.budget.formplugin.report.multi;

import java.io.Serializable;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;

public class ReportTabModel implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * cache() and the getters spell these suffixes out as literals, so changing a constant does
	 * not change the keys actually used.
	 */
	public static final String SPREAD_SERIAL = "_spreadserial";
	public static final String SPREAD_JSON = "_spreadjson";
	public static final String ORI_SPREAD_SERIAL = "_ori_spreadserial";
	public static final String REPORT_TAB_MODEL = "report_tab_model";

	private transient SpreadManager sm;
	private transient TemplateModel templateModel;
	private String cacheKey;
	private transient String spreadJson;
	private transient String initSpreadModelSerial;
	private transient IPageCache cache;
	private transient boolean isOverWriteOriginalData = false;
	private Object templateId;

	public ReportTabModel(String cacheKey, IPageCache cache) {
		this.cacheKey = cacheKey;
		this.cache = cache;
	}

	public String getCacheKey() {
		return this.cacheKey;
	}

	public void setPageCache(IPageCache cache) {
		this.cache = cache;
	}

	public void setSpreadModel(SpreadManager sm) {
		this.sm = sm;
	}

	public TemplateModel getTemplateModel() {
		if (this.templateModel == null) {
			// After deserialization the template model is null and is fetched again through the
			// global cache using the serialized templateId.
			this.templateModel = ModelDataProvider.getTemplateModel(this.templateId);
		}

		return this.templateModel;
	}

	public void setTemplateModel(TemplateModel templateModel) {
		this.templateModel = templateModel;
		this.templateId = templateModel.getId();
	}

	/**
	 * Unlike the two-argument overloads, this does not set isOverWriteOriginalData, so cache()
	 * will not persist this layout unless the flag is already true.
	 */
	public void setSpreadJson(String spreadJson) {
		this.spreadJson = spreadJson;
	}

	/**
	 * Marking the data as overwritten makes cache() persist both the layout and this original
	 * serial under their suffixed keys.
	 */
	public void setSpreadJson(String spreadJson, SpreadManager spread) {
		this.spreadJson = spreadJson;
		this.setInitSpreadModelSerial(JsonSerializerUtil.toJson(spread));
		this.isOverWriteOriginalData = true;
	}

	public void setSpreadJson(String spreadJson, String spread) {
		this.spreadJson = spreadJson;
		this.setInitSpreadModelSerial(spread);
		this.isOverWriteOriginalData = true;
	}

	public void initReportTabModel(String spreadJson, String spread, boolean isOverWriteOriginalData) {
		this.spreadJson = spreadJson;
		this.setInitSpreadModelSerial(spread);
		this.isOverWriteOriginalData = isOverWriteOriginalData;
		// The SpreadManager is built right away, so getSpreadModel skips the page-cache lookup for
		// this instance.
		this.sm = JsonSerializerUtil.toSpreadManager(spread);
	}

	public void setInitSpreadModelSerial(String initSpreadModelSerial) {
		this.initSpreadModelSerial = initSpreadModelSerial;
	}

	/**
	 * Lookup order: the current-data entry (_spreadserial), then the original serial, whose own
	 * chain is the _ori_spreadserial entry and then the template's getRptData.
	 */
	public SpreadManager getSpreadModel() {
		if (this.sm == null) {
			String spreadSerial = this.cache.get(this.getCacheKey() + "_spreadserial");
			if (spreadSerial != null) {
				this.sm = JsonSerializerUtil.toSpreadManager(spreadSerial);
			} else {
				this.sm = JsonSerializerUtil.toSpreadManager(this.getOriginalSpreadModelSerial());
			}
		}

		return this.sm;
	}

	private String getOriginalSpreadModelSerial() {
		if (this.initSpreadModelSerial == null) {
			this.initSpreadModelSerial = this.cache.get(this.getCacheKey() + "_ori_spreadserial");
			if (StringUtils.isEmpty(this.initSpreadModelSerial)) {
				// Falls back to getRptData only, without the getData fallback that
				// ModelDataProvider applies.
				this.initSpreadModelSerial = this.getTemplateModel().getRptData();
			}
		}

		return this.initSpreadModelSerial;
	}

	public String getSpreadJson() {
		if (this.spreadJson == null) {
			this.spreadJson = this.cache.get(this.getCacheKey() + "_spreadjson");
			if (StringUtils.isEmpty(this.spreadJson)) {
				this.spreadJson = this.getTemplateModel().getRptSpreadJson();
			}
		}

		return this.spreadJson;
	}

	/**
	 * Discards edited cell data by rebuilding from the original serial, but carries over the
	 * current manager's filter.
	 */
	public void reInitSpreadModel() {
		SpreadManager initSm = JsonSerializerUtil.toSpreadManager(this.getOriginalSpreadModelSerial());
		initSm.setFilter(this.getSpreadModel().getFilter());
		this.sm = initSm;
	}

	public void cache() {
		// Also stores this instance in the thread cache under "report_tab_model" plus the key, the
		// same prefix as REPORT_TAB_MODEL.
		ThreadCache.put("report_tab_model" + this.cacheKey, this);
		this.cache.put(this.getCacheKey(), ObjectSerialUtil.toByteSerialized(this));
		// The original serial and the layout are written only when the overwrite flag is set. The
		// current data is written whenever a manager exists.
		if (this.isOverWriteOriginalData) {
			if (this.initSpreadModelSerial != null) {
				this.cache.put(this.getCacheKey() + "_ori_spreadserial", this.initSpreadModelSerial);
			}

			if (this.spreadJson != null) {
				this.cache.put(this.getCacheKey() + "_spreadjson", this.spreadJson);
			}
		}

		if (this.sm != null) {
			this.cache.put(this.getCacheKey() + "_spreadserial", JsonSerializerUtil.toJson(this.sm));
		}

	}

	/**
	 * Writes only the serialized object. Because the transient fields are not kept, a later reload
	 * rebuilds them from whatever suffixed entries exist, or from the template.
	 */
	public void lightCache() {
		this.cache.put(this.getCacheKey(), ObjectSerialUtil.toByteSerialized(this));
	}
}
