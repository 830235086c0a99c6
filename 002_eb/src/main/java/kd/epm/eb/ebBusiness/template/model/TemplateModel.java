/*
 * Holds a budget template as a keyed property map and fills it from a platform DynamicObject. The
 * constructor seeds four empty entry lists and some defaults. The public load methods hand off to
 * one of two transferDynaObj2Model variants, which copy scalar fields through the pexist check and
 * defaultIfNotExist and then append child entries. The simple variants skip audit, content and
 * area-range fields, and the map-taking variant hands page and view-point rows to caller-owned
 * maps and collections instead of building entry objects. Area lookups scan the loaded area
 * ranges, and every keyed write goes through the overridden put, which lower-cases keys and
 * refuses changes once a model is marked immutable.
 */
package kd.epm.eb.ebBusiness.template.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.common.ebcommon.common.util.SpreadAreaUtil;

public class TemplateModel extends DynaEntityObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the four entry lists up front so the add methods and both loaders can append to them
	 * without null checks.
	 */
	public TemplateModel() {
		put("pagemembentry", new ArrayList<PageDimensionEntry>());
		put("pagepropentry", new ArrayList<PageDimPropEntry>());
		put("viewpointmembentry", new ArrayList<ViewPointDimensionEntry>());
		put("areapositionentry", new ArrayList<AreaRangeEntry>());
		setDataEntityNumber("eb_templateentity_bg");
		// setIsFinTemplate is final, so this constructor call cannot reach a subclass override.
		// The flag stays true until a full load reads the stored value.
		setIsFinTemplate(true);
	}
	
	public void setVarBase(String varbase) {
		put("varbaseforeb", varbase);
	}
	
	public String getVarBase() {
		return (String) get("varbaseforeb");
	}
	
	public void setVarJson(String varJson) {
		put("varjsonforeb", varJson);
	}
	
	public String getVarJson() {
		return (String) get("varjsonforeb");
	}
	
	
	
	public boolean isOldTemplate() {
        boolean isTrue=Boolean.TRUE;
		// Passes true as the default, so a model whose loader never stored this flag reports an
		// old template.
		return get("isOldTemplate", isTrue);
	}
	
	public void setIsOldTemplate(boolean isOldTemplate) {
		put("isOldTemplate", isOldTemplate);
	}
	
	public boolean isSaveByDim() {
        boolean isTrue=Boolean.TRUE;
		return get("issavebydim", isTrue);
	}
	
	public void setSaveByDim(boolean issavebydim) {
		put("issavebydim", issavebydim);
	}
	
	public boolean isAutoCalculate() {
        boolean isFalse=Boolean.FALSE;
        // Unlike the neighbouring flags, auto calculation defaults to false when no value was
        // stored.
        return get("isautocalculate", isFalse);
	}
	
	public void setAutoCalculate(boolean isautocalculate) {
		put("isautocalculate", isautocalculate);
	}
	
	public boolean isAllowaddic() {
        boolean isTrue=Boolean.TRUE;
		return get("isallowaddic", isTrue);
	}
	
	public void setAllowaddic(boolean isallowaddic) {
		put("isallowaddic", isallowaddic);
	}
	
	public String getAccountreclass() {
		// Falls back to "1" both when the key is missing and when it holds an empty string.
		// Because the loaders store whatever accountreclass text the row has, an empty column
		// still reads back as "1".
		if(StringUtils.isEmpty(get("accountreclass","1"))){
			return "1";
		}else{
			return get("accountreclass", "1");
		}
	}
	
	public void setAccountreclass(String accountreclass) {
		put("accountreclass", accountreclass);
	}

	public void setDataUnit(String unit) {
		put("dataunit", unit);
	}

	public String getDataUnit() {
		return (String) get("dataunit");
	}
	
	public List<PageDimPropEntry> getPagePropEntries(){
		return ((List<PageDimPropEntry>) get("pagepropentry"));
	}
	
	public void addPagePropEntries(PageDimPropEntry e) {
		getPagePropEntries().add(e);
	}
	
	public void setGroup(long group) {
		put("group", group);
	}
	
	public long getGroup() {
		// The group is created lazily. A simple load never stores it, so the first call generates
		// a global id, stores it, and later calls return that id. The full load stores 0L when the
		// column is absent, so a fully loaded model, including an immutable one, never reaches the
		// setGroup that put would reject.
		if (null == get("group"))
			setGroup(DBServiceHelper.genGlobalLongId());
		return (Long)get("group");
	}
	
	public void setDescription(String description) {
		put("description", description);
	}
	
	public String getDescription() {
		return (String)get("description");
	}
	
	public void setVersionDescription(String versiondescription) {
		put("versiondescription", versiondescription);
	}

	public String getVersionDescription() {
		return (String) get("versiondescription");
	}
	
	public void setIsShowDescription(boolean isshowdescription) {
		put("isshowdescription", isshowdescription);
	}
	
	public boolean getIsShowDescription() {
		// The cast unboxes the stored value, so this needs a value to have been set first. The
		// full load stores false when the column is absent, but the simple loads never set it.
		return (boolean)get("isshowdescription");
	}

	public void addPageDimensionEntris(PageDimensionEntry entry){
		getPageDimensionEntries().add(entry);
	}
	
	public List<PageDimensionEntry> getPageDimensionEntries(){
		return ((List<PageDimensionEntry>) get("pagemembentry"));
	}
	
	public void addViewPointDimensionEntries(ViewPointDimensionEntry entry){
		getViewPointDimensionEntries().add(entry);
	}
	
	public List<ViewPointDimensionEntry> getViewPointDimensionEntries(){
		return ((List<ViewPointDimensionEntry>) get("viewpointmembentry"));
	}
	
	public void addAreaRangeEntries(AreaRangeEntry entry) {
		getAreaRangeEntries().add(entry);
	}
	
	public List<AreaRangeEntry> getAreaRangeEntries(){
		return ((List<AreaRangeEntry>) get("areapositionentry"));
	}

	public void setModelId(long modelId) {
		put("model", modelId);
	}
	
	public long getModelId() {
		// Both loaders store 0L when the model reference is absent, so this unboxing cast works
		// after any load.
		return (long)get("model");
	}
	
	public void setVersionNumber(BigDecimal versionNumber) {
		put("versionNumber",versionNumber);
	}
	
	public BigDecimal getVersionNumber() {
		return (BigDecimal) get("versionNumber");
	}

	public void setVersionStatus(String status) {
		put("versionStatus",status);
	}
	
	public String getVersionStatus() {
		return (String) get("versionStatus");
	}
	
	public void setUsage(String usage) {
		put("usage",usage);
	}
	
	public String getUsage() {
		return (String)get("usage");
	}
	
	public void setIsOnlyRead(boolean isOnlyRead) {
		put("isOnlyRead", isOnlyRead);
	}
	
	public boolean getIsOnlyRead() {
		// Like getIsShowDescription, this relies on the full load, which defaults the flag to
		// false; simple loads leave it unset.
		return (boolean)get("isOnlyRead");
	}
	
	public String getSpreadJson() {
		return (String)get("spreadJson");
	}
	
	public void setSpreadJson(String spreadJson) {
		put("spreadJson", spreadJson);
	}
	
	public String getData() {
		return (String)get("data");
	}
	
	public void setData(String data) {
		put("data", data);
	}
	
	public String getRptData() {
	    return (String)get("rptdata");
    }
	
	public void setRptData(String rptdata) {
	    put("rptdata", rptdata);
    }
	
	public String getRptSpreadJson() {
        return (String)get("rptspreadjson");
    }
	
	public void setRptSpreadJson(String spreadJson) {
        put("rptspreadjson", spreadJson);
    }
	
	
	
	public Integer getTemplateType() {
		// Returns a boxed Integer. Both loaders store 0 when the templatetype text is empty, so
		// only a model that was never loaded returns null here.
		return (Integer)get("templatetype");
	}
	
	public void setTemplateType(int templatetype) {
		put("templatetype", templatetype);
	}
	
	public Date getCreateTime() {
		return (Date) get("createTime");
	}
	
	public void setCreateTime(Date createTime) {
		put("createTime", createTime);
	}
	
	public Date getModifyTime() {
		return (Date) get("modifytime");
	}
	
	public void setModifyTime(Date modifyTime) {
		put("modifytime",modifyTime);
	}
	
	public long getCreatorId() {
		// Only the full load fills the creator, modifier and create-org ids, with 0L when absent,
		// so these unboxing getters need that load or an explicit set first.
		return (long)get("creator");
	}
	
	public void setCreatorId(long creatorId) {
		put("creator", creatorId);
	}
	
	public long getModifierId() {
		return (long)get("modifier");
	}
	
	public void setModifierId(long modifierId) {
		put("modifier", modifierId);
	}
	
	public long getCreateOrgId() {
		return (long)get("createorg");
	}
	
	public void setCreateOrgId(long createOrgId) {
		put("createorg", createOrgId);
	}
	
	/**
	 * 获取模板目录
	 * @return
	 */
	public TemplateCatalog getTemplateCatalog() {
		return (TemplateCatalog) get("templatecatalog");
	}
	
	/**
	 * 设置模板目录
	 * @param catalog
	 */
	public void setTemplateCatalog(TemplateCatalog catalog) {
		put("templatecatalog", catalog);
	}
	
	/**
	 * 是否为财务模板
	 * @return
	 */
	public boolean isFinTemplate() {
		// Never null, because the constructor always stores true and the full load replaces it
		// with the stored flag or true.
		return (boolean) get("isfintemplate");
	}
	
	/**
	 * 设置是否是财务模板
	 * @param isfintemplate
	 */
	public final void setIsFinTemplate(boolean isfintemplate) {
		
		put("isfintemplate", isfintemplate);
	}
	
	/**
	 * 生效状态
	 */
	public enum TplStatus {
		ENABLE("1"),DISABLE("0");
		private String statuValue;
		TplStatus(String statuValue){
			this.statuValue = statuValue;
		}
		public String getStatuValue() {
			return statuValue;
		}
		
		public static TplStatus getStatus(String statuValue) {
			// Only the exact text "1" maps to ENABLE. Null, "0" and any other value map to
			// DISABLE.
			if("1".equals(statuValue)) return ENABLE;
			return DISABLE;
		}
		
	}
	
	public TplStatus getStatus() {
		// A model whose status was never loaded has a null value here and reports DISABLE.
		return TplStatus.getStatus((String) get("status"));
	}
	
	/**
	 * 设置生效状态
	 * @param statuValue
	 */
	public void setStatus(String statuValue) {
		put("status", statuValue);
	}

	/**
	 * 获取生效日期
	 * @return
	 */
	public Date getEffectiveDate() {
		return (Date) get("effectivedate");
	}
	
	/**
	 * 设置生效日期
	 * @param effectivedate
	 */
	public void setEffectiveDate(Date effectivedate) {
		put("effectivedate", effectivedate);
	}

	/**
	 * 获取失效日期
	 * @return
	 */
	public Date getExpiringDate() {
		return (Date) get("expiringdate");
	}
	
	/**
	 * 设置失效日期
	 * @param expiringDate
	 */
	public void setExpiringDate(Date expiringDate) {
		put("expiringdate", expiringDate);
	}
	
	public String getBeginTime() {
		return (String) get("begintime");
	}
	
	public void setBeginTime(String begintime) {
		put("begintime", begintime);
	}
	
	public String getEndTime() {
		return (String) get("endtime");
	}
	
	public void setEndTime(String endtime) {
		put("endtime", endtime);
	}

	@Override
	public boolean isIncludeField(Object key) {
		// Adds the version, usage and four entry-list keys to the keys the parent class already
		// treats as fields.
		return super.isIncludeField(key) || "usage".equals(key) || "versionnumber".equals(key)
				|| "versionstatus".equals(key) || "pagemembentry".equals(key) || "pagepropentry".equals(key)
				|| "viewpointmembentry".equals(key) || "areapositionentry".equals(key);
	}

	public void loadDynaObj2Model(DynamicObject dyna) {
	    // The full load copies every field, including the area ranges.
	    transferDynaObj2Model(dyna, false);
	}
	
	public void loadDynaObj2SimpleModel(DynamicObject dyna) {
	    // Skips the audit, content and area-range fields. It suits rows read with
	    // getSimpleModelSeleter.
	    transferDynaObj2Model(dyna, true);
	}
	
	public void loadDynaObj2SimpleModel(DynamicObject dyna, Map<Long,Long> pageEntryMap, DynamicObjectCollection dyPageEntryCol,  Map<Long,Long> viewPointEntryMap, DynamicObjectCollection dyViewPointEntryCol) {
	    // Batch form of the simple load. Page and view-point rows go into the caller's maps and
	    // collections, which must not be null.
	    transferDynaObj2Model(dyna, true, pageEntryMap, dyPageEntryCol, viewPointEntryMap, dyViewPointEntryCol);
	}
	    
	private void transferDynaObj2Model(DynamicObject dyna, boolean excludeAreaRange) {
		boolean isTrue=Boolean.TRUE;
        boolean isFalse=Boolean.FALSE;
		// A property counts as present only if the row's entity type declares it and its value is
		// non-null. This keeps partial selections, such as the simple selector, from failing on
		// columns that were not read.
		Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;

		setId(dyna.getLong("id"));
		setName(dyna.getString("name"));
		setNumber(dyna.getString("number"));
		setModelId(
				defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));

		// These reads are not guarded by pexist, so the row must expose these columns; the simple
		// selector includes them.
		setIsOldTemplate(dyna.getBoolean("isoldtemplate"));
		setSaveByDim(dyna.getBoolean("issavebydim"));
		setAllowaddic(dyna.getBoolean("isallowaddic"));
		setAutoCalculate(dyna.getBoolean("isautocalculate"));
		setAccountreclass(dyna.getString("accountreclass"));
		// Absent values become empty strings rather than null for these four text fields.
		setVarBase(pexist.test("varbaseforeb") ? dyna.getString("varbaseforeb") : "");
		setVarJson(pexist.test("varjsonforeb") ? dyna.getString("varjsonforeb") : "");
		setBeginTime(pexist.test("begintime") ? dyna.getString("begintime") : "");
		setEndTime(pexist.test("endtime") ? dyna.getString("endtime") : "");
		
		// Only the catalog id and name are copied into a fresh TemplateCatalog. When the reference
		// is absent, the catalog is null.
		setTemplateCatalog(
				defaultIfNotExist(pexist, "templatecatalog", null, () -> {
			TemplateCatalog catalog = new TemplateCatalog();
			DynamicObject v = dyna.getDynamicObject("templatecatalog");
			catalog.setId(v.getLong("id"));
			catalog.setName(v.getString("name"));
			return catalog;
		}));
		
		// An empty templatetype becomes 0; for example "" stores 0, while "2" is read through
		// getInt and stores 2.
		if(StringUtils.isEmpty(dyna.getString("templatetype"))){
			setTemplateType(0);
		}else{
			setTemplateType(dyna.getInt("templatetype"));
		}
		
		// Everything in this block is skipped for simple loads, so those models keep null or unset
		// audit, content, version and status values.
		if (!excludeAreaRange) {
			setCreateOrgId(
					defaultIfNotExist(pexist, "createorg", 0L, () -> dyna.getDynamicObject("createorg").getLong("id")));
			setCreateTime(defaultIfNotExist(pexist, "createTime", null, () -> dyna.getDate("createTime")));
			setCreatorId(
					defaultIfNotExist(pexist, "creator", 0L, () -> dyna.getDynamicObject("creator").getLong("id")));
			setData(defaultIfNotExist(pexist, "data", null, () -> dyna.getString("data")));
			setRptData(defaultIfNotExist(pexist, "rptdata", null, () -> dyna.getString("rptdata")));
			setSpreadJson(defaultIfNotExist(pexist, "spreadjson", null, () -> dyna.getString("spreadjson")));
			setRptSpreadJson(defaultIfNotExist(pexist, "rptspreadjson", null, () -> dyna.getString("rptspreadjson")));
			setDescription(defaultIfNotExist(pexist, "description", null, () -> dyna.getString("description")));
			setGroup(defaultIfNotExist(pexist, "group", 0L, () -> dyna.getLong("group")));
			setIsOnlyRead(defaultIfNotExist(pexist, "isonlyread", isFalse, () -> dyna.getBoolean("isonlyread")));
			setIsShowDescription(
					defaultIfNotExist(pexist, "isshowdescription", isFalse, () -> dyna.getBoolean("isshowdescription")));
			setIsFinTemplate(defaultIfNotExist(pexist, "isfintemplate", isTrue, () -> dyna.getBoolean("isfintemplate")));
			setModifierId(
					defaultIfNotExist(pexist, "modifier", 0L, () -> dyna.getDynamicObject("modifier").getLong("id")));
			setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> dyna.getDate("modifytime")));
			setUsage(defaultIfNotExist(pexist, "usage", null, () -> dyna.getString("usage")));
			setVersionNumber(defaultIfNotExist(pexist, "versionnumber", null, () -> dyna.getBigDecimal("versionnumber")));
			setVersionStatus(defaultIfNotExist(pexist, "versionstatus", null, () -> dyna.getString("versionstatus")));
			setStatus(defaultIfNotExist(pexist, "status", null, () -> dyna.getString("status")));
			setEffectiveDate(defaultIfNotExist(pexist, "effectivedate", null, () -> dyna.getDate("effectivedate")));
			setExpiringDate(defaultIfNotExist(pexist, "expiringdate", null, () -> dyna.getDate("expiringdate")));
			// Stored through put directly; this has the same effect as setVersionDescription.
			put("versiondescription",
					defaultIfNotExist(pexist, "versiondescription", null, () -> dyna.getString("versiondescription")));
		}
		
		
		DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
		// Each entry type builds its list from the child rows and receives a supplier returning
		// this model as the owner. The results are appended, so loading twice into one model
		// duplicates entries.
		getPageDimensionEntries().addAll(new PageDimensionEntry(this).loadDynaObject(entries, () -> this));

		entries = dyna.getDynamicObjectCollection("viewpointmembentry");
		getViewPointDimensionEntries().addAll(new ViewPointDimensionEntry(this).loadDynaObject(entries, () -> this));
		
		// Area ranges are loaded only for full loads, so area lookups on a simple model find
		// nothing.
		if (!excludeAreaRange) {
			entries = dyna.getDynamicObjectCollection("areapositionentry");
			getAreaRangeEntries().addAll(new AreaRangeEntry(this).loadDynaObject(entries, () -> this));
		}

		entries = dyna.getDynamicObjectCollection("pagepropentry");
		getPagePropEntries().addAll(new PageDimPropEntry(this).loadDynaObject(entries, () -> this));
	
	}
	
	/**
	 * Matches the other variant for scalar fields, except that it leaves varbase, varjson,
	 * begintime and endtime unset. Page and view-point rows are not turned into entry objects
	 * here.
	 */
	private void transferDynaObj2Model(DynamicObject dyna, boolean excludeAreaRange, Map<Long,Long> pageEntryMap, DynamicObjectCollection dyPageEntryCol,  Map<Long,Long> viewPointEntryMap, DynamicObjectCollection dyViewPointEntryCol) {
        boolean isTrue=Boolean.TRUE;
        boolean isFalse=Boolean.FALSE;
        Predicate<String> pexist = prop -> dyna.getDataEntityType().getProperties().containsKey(prop) && dyna.get(prop) != null;

        setId(dyna.getLong("id"));
        setName(dyna.getString("name"));
        setNumber(dyna.getString("number"));
        setModelId(
                defaultIfNotExist(pexist, "model", 0L, () -> dyna.getDynamicObject("model").getLong("id")));

        setIsOldTemplate(dyna.getBoolean("isoldtemplate"));
        setSaveByDim(dyna.getBoolean("issavebydim"));
        setAllowaddic(dyna.getBoolean("isallowaddic"));
        setAutoCalculate(dyna.getBoolean("isautocalculate"));
        setAccountreclass(dyna.getString("accountreclass"));

        setTemplateCatalog(
                defaultIfNotExist(pexist, "templatecatalog", null, () -> {
            TemplateCatalog catalog = new TemplateCatalog();
            DynamicObject v = dyna.getDynamicObject("templatecatalog");
            catalog.setId(v.getLong("id"));
            catalog.setName(v.getString("name"));
            return catalog;
        }));
        
        if(StringUtils.isEmpty(dyna.getString("templatetype"))){
            setTemplateType(0);
        }else{
            setTemplateType(dyna.getInt("templatetype"));
        }
        
        if (!excludeAreaRange) {
            setCreateOrgId(
                    defaultIfNotExist(pexist, "createorg", 0L, () -> dyna.getDynamicObject("createorg").getLong("id")));
            setCreateTime(defaultIfNotExist(pexist, "createTime", null, () -> dyna.getDate("createTime")));
            setCreatorId(
                    defaultIfNotExist(pexist, "creator", 0L, () -> dyna.getDynamicObject("creator").getLong("id")));
            setData(defaultIfNotExist(pexist, "data", null, () -> dyna.getString("data")));
            setRptData(defaultIfNotExist(pexist, "rptdata", null, () -> dyna.getString("rptdata")));
            setSpreadJson(defaultIfNotExist(pexist, "spreadjson", null, () -> dyna.getString("spreadjson")));
            setRptSpreadJson(defaultIfNotExist(pexist, "rptspreadjson", null, () -> dyna.getString("rptspreadjson")));
            setDescription(defaultIfNotExist(pexist, "description", null, () -> dyna.getString("description")));
            setGroup(defaultIfNotExist(pexist, "group", 0L, () -> dyna.getLong("group")));
            setIsOnlyRead(defaultIfNotExist(pexist, "isonlyread", isFalse, () -> dyna.getBoolean("isonlyread")));
            setIsShowDescription(
                    defaultIfNotExist(pexist, "isshowdescription", isFalse, () -> dyna.getBoolean("isshowdescription")));
            setIsFinTemplate(defaultIfNotExist(pexist, "isfintemplate", isTrue, () -> dyna.getBoolean("isfintemplate")));
            setModifierId(
                    defaultIfNotExist(pexist, "modifier", 0L, () -> dyna.getDynamicObject("modifier").getLong("id")));
            setModifyTime(defaultIfNotExist(pexist, "modifytime", null, () -> dyna.getDate("modifytime")));
            setUsage(defaultIfNotExist(pexist, "usage", null, () -> dyna.getString("usage")));
            setVersionNumber(defaultIfNotExist(pexist, "versionnumber", null, () -> dyna.getBigDecimal("versionnumber")));
            setVersionStatus(defaultIfNotExist(pexist, "versionstatus", null, () -> dyna.getString("versionstatus")));
            setStatus(defaultIfNotExist(pexist, "status", null, () -> dyna.getString("status")));
            setEffectiveDate(defaultIfNotExist(pexist, "effectivedate", null, () -> dyna.getDate("effectivedate")));
            setExpiringDate(defaultIfNotExist(pexist, "expiringdate", null, () -> dyna.getDate("expiringdate")));
            put("versiondescription",
                    defaultIfNotExist(pexist, "versiondescription", null, () -> dyna.getString("versiondescription")));
        }
        
        
        DynamicObjectCollection entries = dyna.getDynamicObjectCollection("pagemembentry");
        // Maps each page entry id to the id of the template that owns it. The first template to
        // record an id keeps it: if template 10 maps entry 5 and template 20 meets entry 5 later,
        // the map still gives 10.
        for (DynamicObject pageEntry : entries) {
            if (pageEntryMap.containsKey(pageEntry.getLong("id"))) {
                continue;
            }
            pageEntryMap.put(pageEntry.getLong("id"), dyna.getLong("id"));
        }
        // Every row is appended to the shared collection, including rows whose id was already in
        // the map, so the collection can hold more rows than the map has keys.
        dyPageEntryCol.addAll(entries);

        entries = dyna.getDynamicObjectCollection("viewpointmembentry");
        // Same first-wins mapping as the page entries, keyed by view-point entry id.
        for (DynamicObject viewPointEntry : entries) {
            if (viewPointEntryMap.containsKey(viewPointEntry.getLong("id"))) {
                continue;
            }
            viewPointEntryMap.put(viewPointEntry.getLong("id"), dyna.getLong("id"));
        }
        dyViewPointEntryCol.addAll(entries);
        
        if (!excludeAreaRange) {
            entries = dyna.getDynamicObjectCollection("areapositionentry");
            // Area and page-property entries are still built as objects on this model, as in the
            // other variant.
            getAreaRangeEntries().addAll(new AreaRangeEntry(this).loadDynaObject(entries, () -> this));
        }

        entries = dyna.getDynamicObjectCollection("pagepropentry");
        getPagePropEntries().addAll(new PageDimPropEntry(this).loadDynaObject(entries, () -> this));
    }
	
	/**
	 * The supplier runs only when the property is present. Reads such as
	 * getDynamicObject("model").getLong("id") therefore never run against a missing reference, and
	 * the default is returned instead.
	 */
	private <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) { 
		if (!p.test(prop)) {
			return defaultValue;
		}
		return supplier.get();
	}
	
	/**
	 * Returns the first range in list order that contains the area, or null if none does or no
	 * ranges were loaded.
	 */
	public AreaRangeEntry findAreaByArea(String area) {
		AreaRangeEntry result = null;
		for(AreaRangeEntry range : getAreaRangeEntries()) {
			if(SpreadAreaUtil.isInArea(area, range.getAreaRange())) {
				result = range;
				break;
			}
		}
		return result;
	}
	
	public AreaRangeEntry findAreaByArea(String area, String originalStartPosition) {
		AreaRangeEntry result = null;
		for(AreaRangeEntry range : getAreaRangeEntries()) {
			// Also requires the range text to begin with originalStartPosition; for example, a
			// range stored as "B2:D9" qualifies for the start position "B2".
			if(SpreadAreaUtil.isInArea(area, range.getAreaRange()) && range.getAreaRange().startsWith(originalStartPosition)) {
				result = range;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Collects every overlapping range in list order into a new list, which is empty when nothing
	 * overlaps.
	 */
	public List<AreaRangeEntry> findOverlapAreaByAreas(String area) {
		List<AreaRangeEntry> areaRangeEntries = new ArrayList<>();
		for(AreaRangeEntry range : getAreaRangeEntries()) {
			if(ExcelUtils.isOverlap(area, range.getAreaRange())) {
				areaRangeEntries.add(range);
			}
		}
		return areaRangeEntries;
	}

	/**
	 * 仅取必要字段，以进行后续筛选过滤
	 * @return
	 */
	public static String getSimpleModelSeleter() {
		// The selected columns cover the fields the simple loads read without a guard, plus the
		// page, view-point and page-property entry columns. Area ranges and audit fields are left
		// out, and the simple loads skip them as well.
		StringBuilder select = new StringBuilder();
		select.append("id, name,number,templatecatalog,model.id,model.number,createtime,templatetype,isoldtemplate,usage,issavebydim,")
		.append("isautocalculate,isallowaddic,accountreclass,")
		.append("pagemembentry.seq,pagemembentry.pagemembid,pagemembentry.pagedimension,pagemembentry.membbound,")
		.append("viewpointmembentry.seq,viewpointmembentry.viewmembid,viewpointmembentry.viewdimension,")
		.append("pagepropentry.seq,pagepropentry.pagepropdim,pagepropentry.property,pagepropentry.membprop,pagepropentry.propbound");
		return select.toString();
	}
	
	/**
	 * Checked by put. It starts false so the constructor and the loader can still write.
	 */
	private boolean isImmutableModel = false;
	
	public static TemplateModel genImmutableModel(DynamicObject dyna) {
		TemplateModel template = new TemplateModel();
		template.loadDynaObj2Model(dyna);
		// The flag is set only after loading, because the loader writes through put. From then on
		// every setter throws, though only put is guarded.
		template.isImmutableModel = true;
		return template;
	}
	
	@Override
	public final Object put(String key, Object value) {
		if (isImmutableModel)
			throw new UnsupportedOperationException();
		// Keys are stored in lower case, so "versionNumber" and "createTime" end up as
		// "versionnumber" and "createtime", the forms isIncludeField tests.
		return super.put(key.toLowerCase(), value);
	}
}
