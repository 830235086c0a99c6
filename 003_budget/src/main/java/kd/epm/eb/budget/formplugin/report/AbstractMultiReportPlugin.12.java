package kd.epm.eb.budget.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.floatreport.FloatLogicImpl;
import kd.epm.eb.budget.formplugin.report.multi.ReportModelTypeEnum;
import kd.epm.eb.budget.formplugin.report.multi.ReportTabInfo;
import kd.epm.eb.budget.formplugin.report.postman.AbstractReportPostman;
import kd.epm.eb.budget.formplugin.report.record.MultiRecordImpl;
import kd.epm.eb.budget.formplugin.spread.SpreadClientInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadEasyInvoker;
import kd.epm.eb.budget.formplugin.spread.SpreadUtils;
import kd.epm.eb.business.ebreport.SubmitCommonUtil;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.Recorder;
import kd.epm.eb.common.ebcommon.common.enums.CurrencyEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.EbAttachmentStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.OrgCurrencyServiceHelper;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;

/**
 * 多页签处理
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {

    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>();

    private String filterDimensinInfo = null;

    private JSONObject defaultDimInfo;

    private boolean isForConvert = false;

    /**
     * Returns true if the BOP member of the change-type dimension appears in the viewpoint, then
     * the page, then any data cell of the effective sheet. The cell scan stops at the first match
     * because the predicate returns the recorded flag.
     */
    private boolean isExistBeginPeriodOfChangeType() {
        boolean isExist = getSpreadModel().getFilter().getViewPointDomain().getAllMembers().stream().anyMatch(m -> m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        isExist = isExist || getSpreadModel().getFilter().getPageDomain().getAllMembers().stream().anyMatch(m -> m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        // A Recorder carries the result out of the lambda, since a plain local used there must be
        // effectively final.
        Recorder<Boolean> r = new Recorder<>(false);
        if (isExist) {
            return isExist;
        } else {
            // This sheet scan runs only when neither filter domain holds BOP.
            getEffectiveSheet().iteratorCellsByPredicateBreak(cell -> {
                r.setRecord(cell.isMdDataDomain() && cell.getMemberFromUserObject().stream().anyMatch(m -> m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP")));
                return r.getRecord();
            });
            return r.getRecord();
        }
    }

    private void updateCellValIsNotChangedState() {
        SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
        this.cacheSpreadModel();
    }

    /**
     * Client sheet data is copied into the spread model first, so the save run later by the
     * invokeSaveEvent callback stores what the user sees. The loading mask stays up until that
     * callback.
     */
    protected void syncDataAndSave() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.syncSpreadJsData2SpreadModel(this.getSpreadModel());
        this.invokeCallBack("invokeSaveEvent");
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_79", "epm-eb-budget", new Object[0])));
    }

    public void invokeSaveEvent() {
        // Dynamic templates first clear, on the client, the cells that have no member, and only
        // then save.
        if (TemplateTypeEnum.DYNA.getType() == this.getTemplateModel().getTemplateType()) {
            List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(this.getSpreadModel());
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        this.actionSave();

    }

    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return this.saveReportRecord(spreadJson, record, true);
    }

    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        // Returns null when no report record is referenced, so callers must handle a null result.
        if (!this.willBeReferenceReportRecord()) {
            return null;
        } else {
            Map<String, Long> filterMap = this.commonFilterMap();
            record = record == null ? this.queryReportRecord(filterMap) : record;
            boolean isExists = true;
            if (record == null) {
                isExists = false;
            }

            // A record passed in or found by query may hold only the selected columns. An existing
            // one is therefore reloaded in full by id, and a missing one is created new.
            record = record == null ? ORM.create().newDynamicObject("eb_reportentity") : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "eb_reportentity");
            if (isExists) {
                // Existing creator and create time are written back as they were. Only new records
                // get them, in fillValue2Record.
                record.set("creator", record.get("creator"));
                record.set("createtime", record.get("createtime"));
            } else {
                this.setRefreshListFlag();
            }

            // This must be read before fillValue2Record overwrites spreadjson. It tells whether
            // the stored record had no spread JSON yet.
            boolean needUpdate = StringUtils.isEmpty(record.getString("spreadjson"));
            this.fillValue2Record(record, filterMap, isExists, spreadJson);
            // For the EC currency member, the record takes the entity's own currency for the
            // current year and period. Both ids must be present, or the toString call fails.
            Object currency = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId(IDUtils.toLong(orgId), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                record.set("currency", currencyDynaObj.getLong("id"));
            }

            record.set("reporttype", MultiRecordImpl.getReportType(this.getSpreadModel()));
            Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
            this.setModified(false);
            // Tab list info is refreshed only for a new record, a record that had no spread JSON,
            // or an auto-calculating template.
            if (!isExists || needUpdate || this.getTemplateModel().isAutoCalculate()) {
                this.getCurrentReportTabInfo().setReportListModifier(this.getUserId());
                this.getCurrentReportTabInfo().setReportListModifytime(this.getCurrentSysTime());
                this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
                this.getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
                this.getCurrentReportTabInfo().setReportId(record.getString("id"));
                this.cacherReportTabManager();
            }

            this.setReportStausBar(this.getReportStatus());
            this.getCurrentTabModel().setSpreadJson(spreadJson, this.getSpreadModel());
            this.cacheCurrentTabModel();
            return result;
        }
    }

    protected String getReportStatus() {
        // Maps the cached status index to its name. Returns an empty string when nothing is cached
        // or the index is unknown.
        String reportStatus = this.getPageCache().get("report_status_cache");
        if (reportStatus != null) {
            EbAttachmentStatusEnum statusEnum = EbAttachmentStatusEnum.getNameByIndex(reportStatus);
            if (statusEnum != null) {
                return statusEnum.getName();
            }
        }

        return "";
    }

    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
        filterMap.keySet().forEach((e) -> {
            // The entity key stores the base member id, not the tree member id.
            if ("epm_entitymembertree".equals(e)) {
                record.set(this.getPropertyName(e), this.getEntityBaseMemberId(this.getFilterVal(e, filterMap)));
            } else if ("eb_cslreportprocess".equals(this.getView().getEntityId())) {
                String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
                if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                    JSONObject dims = JSONObject.parseObject(this.filterDimensinInfo);
                    Object o = dims.get(e);
                    if (o != null) {
                        JSONObject temp = (JSONObject) o;
                        record.set(this.getPropertyName(e), temp.getLong("id"));
                    } else {
                        record.set(this.getPropertyName(e), this.getFilterVal(e, filterMap));
                    }
                } else {
                    record.set(this.getPropertyName(e), this.getFilterVal(e, filterMap));
                }
            } else {
                record.set(this.getPropertyName(e), this.getFilterVal(e, filterMap));
            }

        });
        // The selected tab's entity is applied after the loop, so it replaces any entity set from
        // filterMap.
        this.handleEntityFilter(filterMap).ifPresent((e) -> {
            record.set(this.getPropertyName("epm_entitymembertree"), this.getEntityBaseMemberId(e.getValue()));
        });
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", this.getUserId());
        record.set("modifytime", this.getCurrentSysTime());
        record.set("template", this.getTemplateId());
        record.set("model", this.getModelId());
        record.set("spreadjson", spreadJson);
        // the spread model is stored without its filter, which is restored afterwards
        FilterView filterView = this.getSpreadModel().getFilter();
        this.getSpreadModel().setFilter((FilterView) null);
        record.set("data", JsonSerializerUtil.toJson(this.getSpreadModel()));
        this.getSpreadModel().setFilter(filterView);
        if (!isExists) {
            record.set("creator", this.getUserId());
            record.set("createtime", this.getCurrentSysTime());
        }

    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        return this.queryReportRecord(filterMap, (String) null, Boolean.valueOf(false));
    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select, Boolean parentSubmit) {
        // With no selected tab, this returns null, just as when no record matches.
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
            return null;
        }
        QFBuilder qf = new QFBuilder();
        filterMap.forEach((key, value) -> {
            if ("epm_entitymembertree".equals(key)) {
                Object filterVal = this.getFilterVal(key, filterMap);
                // For parent submit, the raw filterMap value is used instead of the form's current
                // entity.
                if (parentSubmit) {
                    filterVal = value;
                }
                qf.add(this.getPropertyName(key), "=", this.getEntityBaseMemberId(filterVal));
            } else if ("eb_cslreportprocess".equals(this.getView().getEntityId())) {
                String commonFilterDimensionInfo = this.getCommonFilterDimensionInfo();
                if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
                    JSONObject dims = JSONObject.parseObject(this.filterDimensinInfo);
                    Object o = dims.get(key);
                    if (o != null) {
                        JSONObject temp = (JSONObject) o;
                        qf.add(this.getPropertyName(key), "=", value);
                    } else {
                        qf.add(this.getPropertyName(key), "=", this.getFilterVal(key, filterMap));
                    }
                } else {
                    qf.add(this.getPropertyName(key), "=", this.getFilterVal(key, filterMap));
                }
            } else {
                qf.add(this.getPropertyName(key), "=", this.getFilterVal(key, filterMap));
            }

        });
        // The tab's own entity is added as an extra equality condition.
        this.handleEntityFilter(filterMap).ifPresent((e) -> {
            qf.add(this.getPropertyName("epm_entitymembertree"), "=", this.getEntityBaseMemberId(e.getValue()));
        });
        qf.add("template.number", "=", this.getCurrentTabModel().getTemplateModel().getNumber());
        qf.add("model", "=", this.getModelId());
        qf.add(MultiRecordImpl.getReportTypeFilter(this.getSpreadModel()));
        // When select is empty, the default columns are the ones saveReportRecord and
        // fillValue2Record rely on.
        return QueryServiceHelper.queryOne("eb_reportentity", StringUtils.isEmpty(select) ? "id,creator,createtime,reportstatus,template,spreadjson" : select, qf.toArray());
    }

    /**
     * Maps each common filter dimension to the field named by filtField, for example "number" or
     * "id". The selected tab's entity, if present, overrides the entity value.
     */
    protected Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>();
        Supplier<String> filtFieldSupplier = () -> filtField;
        filterMap.entrySet().forEach((e) -> {
            commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()), this.getDimNumberFromDynamic(e.getKey(), filtFieldSupplier));
        });
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("epm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(filtFieldSupplier.get()));
        }

        return commonParam;
    }

    /**
     * Same as above, but keyed by dimension number.
     */
    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>();
        Supplier<String> filtFieldSupplier = () -> filtField;
        filterMap.entrySet().forEach((e) -> {
            commonParam.put(this.getDimTypesEnumByPropKey(e.getKey()).getNumber(), this.getDimNumberFromDynamic(e.getKey(), filtFieldSupplier));
        });
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("epm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(filtFieldSupplier.get()));
        }

        return commonParam;
    }

    /**
     * Lookup order: the field on the loaded form object, then a query by the form's "_id" value,
     * and last the default dimension info JSON. The JSON is used only when the form has no "_id"
     * property.
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        Object val = this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey) && this.getModel().getDataEntity().getDynamicObject(ctrlKey) != null ? this.getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;
        if (val == null) {
            if (this.getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = this.queryDynamic(ctrlKey, this.getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                }
            } else {
                val = this.getDefaultDimInfoProp(ctrlKey, s);
            }
        }

        return val;
    }

    /**
     * Returns null when there is no dimension info or no entry for ctrlKey. An entry without the
     * requested field is completed by querying the entity named ctrlKey by the entry's id.
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            if (entry.getKey().equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                if (item.get(s.get()) == null) {
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne(ctrlKey, s.get(), new QFilter[]{new QFilter("id", "=", IDUtils.toLong(item.get("id")))});
                    return dynamicObject == null ? null : dynamicObject.get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

    private JSONObject getDefaultDimJsonObject() {
        // Parsed once and then kept. Empty dimension info leaves it null, so it is tried again on
        // the next call.
        if (this.defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if (StringUtils.isNotEmpty(filterDimensinInfo)) {
                this.defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return this.defaultDimInfo;
    }

    /**
     * Keys not listed here map to null.
     */
    private DimTypesEnum getDimTypesEnumByPropKey(String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "epm_entitymembertree":
                type = DimTypesEnum.ENTITY;
                break;
            case "epm_yearmembertree":
                type = DimTypesEnum.YEAR;
                break;
            case "epm_periodmembertree":
                type = DimTypesEnum.PERIOD;
                break;
            case "epm_scenemembertree":
                type = DimTypesEnum.SCENARIO;
                break;
            case "epm_currencymembertree":
                type = DimTypesEnum.CURRENCY;
                break;
            case "epm_versionmembertree":
                type = DimTypesEnum.VERSION;
        }

        return type;
    }

    /**
     * Empty when the selected tab carries no entity filter. Otherwise it filters on that tab
     * entity's id.
     */
    protected Optional<QFilter> handleEntityFilter(Map<String, Long> filterMap) {
        QFilter entityFilter = null;
        if (this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("epm_entitymembertree")) {
            Map<String, Object> map = this.getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("epm_entitymembertree");
            entityFilter = new QFilter(this.getPropertyName("epm_entitymembertree"), "=", map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }

    protected Object getFilterVal(String key, Map<String, Long> filterMap) {
        // Currency is resolved separately. In convert mode the raw filterMap value is used. For
        // EC, the entity's currency id is used when the form has a currency property.
        if ("epm_currencymembertree".equals(key)) {
            if (this.isForConvert) {
                return filterMap.get(key);
            }
            Object currency = this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId(IDUtils.toLong(orgId), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return this.getModel().getDataEntityType().getProperties().containsKey(key) ? Long.valueOf(currencyDynaObj.getLong("id")) : filterMap.get(key);
            }
        }
        // Prefers the form's "_id" value when the form defines the property. Otherwise it uses
        // filterMap.
        return this.getModel().getDataEntityType().getProperties().containsKey(key) ? this.getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }

    private Map<String, QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = this.commonFilterMap();
        Map<String, QFilter> filters = Maps.newHashMapWithExpectedSize(filterMap.size());
        filterMap.entrySet().forEach((e) -> {
            filters.put(e.getKey(), new QFilter(this.getPropertyName(e.getKey()), "=", this.getFilterVal(e.getKey(), filterMap)));
        });
        return filters;
    }

    /**
     * Maps a member tree key to its eb_reportentity property. Keys not listed here give null.
     */
    protected String getPropertyName(String key) {
        String propName = null;
        switch (key) {
            case "epm_entitymembertree":
                propName = "entity";
                break;
            case "epm_yearmembertree":
                propName = "fyear";
                break;
            case "epm_periodmembertree":
                propName = "period";
                break;
            case "epm_scenemembertree":
                propName = "scene";
                break;
            case "epm_currencymembertree":
                propName = "currency";
                break;
            case "epm_versionmembertree":
                propName = "version";
        }

        return propName;
    }

    protected Map<String, Long> commonFilterMap() {
        // Built from the common dimension info together with the selected tab's page view filter
        // cache.
        return SubmitCommonUtil.getInstance().commonFilterMap(this.getCommonFilterDimensionInfo(), this.getReportTabInfoManager().getCurrSelectReportTabInfo().getPageViewFilterCache());
    }

    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        // Adds one tab per pair, named after the sort object found for that pair.
        Map<Object, DynamicObject> names = this.collectSortNameByIds(postman);
        // Holds at most one key: the first tab that was actually added.
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach((e) -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e), names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), this.getLoadReportModelType());
            // When tabs are not sorted by entity, the entity is kept as a tab filter instead.
            if (!postman.isSortByEntity()) {
                tabInfo.putFilter("epm_entitymembertree", this.convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
            }

            boolean hasAdd = this.getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if (hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }

        });
        // The tab manager is cached before the tab control is rebuilt, so the rebuild reads the
        // new tabs.
        this.cacherReportTabManager();
        if (!newTabSelKey.isEmpty()) {
            this.contructReportTab();
            Tab reporttab = (Tab) this.getControl("reporttab");
            reporttab.activeTab((String) newTabSelKey.get(0));
        }

        // When every pair's tab already existed, the first pair's tab is activated instead, unless
        // the report is in style-show mode.
        if (!this.isReportStyleShow() && newTabSelKey.isEmpty()) {
            Tab reporttab = (Tab) this.getControl("reporttab");
            reporttab.activeTab(postman.getTabKey((Pair) postman.getPairs().get(0)));
        }

        // A single tab is marked selected and cached, so later calls to getCurrSelectReportTabInfo
        // find it.
        if (this.getReportTabInfoManager().getTabCount() == 1) {
            this.getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            this.cacheCurrentTabModel();
            this.cacherReportTabManager();
        }

    }

    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

}
