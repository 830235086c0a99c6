/*
 * Builds and runs an export form for budget reports. The report list comes from the form's
 * "template" parameter, a JSON list of maps that give each report's template.id, entity.id and
 * report.id. On creation it fills the report grid and the header fields, then works out one
 * page-dimension member per dimension for each report and keeps the result in the page cache.
 * Clicking a report row shows that report's page members in a second grid. Picking a member
 * through the F7 dialog writes it back to the cache. The export button passes the template list
 * and the cached choices to BGReportExportController, and a callback then shows the download or
 * the error.
 */
package kd.epm.eb.budget.formplugin.report.export;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * @Description excel导出
 */
public class BgExportDataPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Grid of reports to export; each row holds templatenumber, org and report, filled in
     * template-list order by initBasicInfo.
     */
    private static final String REPORT_ENTITY = "report_entity";

    /**
     * Grid of page dimensions for the currently clicked report; its rows are rebuilt on every
     * report row click.
     */
    private static final String PAGEDIM_ENTITY = "pagedim_entity";
    /**
     * Page-cache key for a Base64 map of report id to dimension number to the member ids allowed
     * for that dimension.
     */
    private static final String DIM_MEMBER_SELECTRANGE_ID = "dimmebselectrangeid";
    /**
     * Page-cache key for a Base64 map of report id to dimension number to chosen member number;
     * the export reads it from here.
     */
    private static final String ALL_TEMPLATE_PAGEMEMBER = "alltemplatepagemember";
    /**
     * Page-cache key for a JSON map of report id to org name, written by cacheReportEntityName.
     */
    private static final String REPORT_ENTITYNAME = "reportEntityName";

    /**
     * One controller instance shared by all plugin instances; it performs the actual export in
     * batchExport.
     */
    private static final BGReportExportController bgReportExportController = BGReportExportController.getInstance();
    private static final Log log = LogFactory.getLog(BgExportDataPlugin.class);

    /**
     * Report id mapped to entity.id, entity.number and entity.name, parsed lazily from the
     * template parameter by getOrgInfoMap and then reused.
     */
    private Map<Long, Map<String,Object>> orgInfoMap = new HashMap<>(16);


    @Override
    public void registerListener(EventObject e) {
        // Registers a click listener on the page member field so that click() can open the member
        // F7.
        this.addClickListeners(new String[]{"pagedimmember"});
        super.registerListener(e);

        // Clicks on report rows are routed to entryRowClick, which refreshes the page dimension
        // grid.
        EntryGrid entryGrid = this.getControl(REPORT_ENTITY);
        entryGrid.addRowClickListener(this);

        // Toolbar button clicks go to itemClick, which handles export and download.
        addItemClickListeners("toolbarap");
    }

    /**
     * 新建后的加载过程
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Must run first: the two cache steps below read the report rows and the header year,
        // period, currency, version and scene that this step sets.
        initBasicInfo();

        // true means defaults are computed for every report, not just for the row being edited.
        cachePageMemberInfo(true);

        cacheReportEntityName();


    }

    /**
     * 缓存报表和组织名称
     */
    private void cacheReportEntityName() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(REPORT_ENTITY);
        // Keyed by report id, so a report that appears twice keeps the org name of its last row.
        Map<Long,String> reportEntity = new HashMap<>(entryEntity.size());
        for(DynamicObject dynamicObject : entryEntity){
            reportEntity.put(dynamicObject.getLong("report"),dynamicObject.getString("org.name"));
        }

        this.getPageCache().put(REPORT_ENTITYNAME, SerializationUtils.toJsonString(reportEntity));
    }

    /**
     * 为每个报表默认设置页面维度的成员，主要是对页面维度成员进行缓存 ALL_TEMPLATE_PAGEMEMBER
     */
    private void cachePageMemberInfo(boolean isDefault) {

        // true rebuilds the defaults for all reports; false replaces only the selected report's
        // map with what the page dimension grid now shows.
        if (isDefault){
            Map<Long, Map<String, String>> reportPageMemberMap = new HashMap<>(16);
            // 所有报表对应的页面维度entry
            Map<Long, DynamicObjectCollection> allTemplatePageMember = this.getAllTemplatePageMember();
            // 页面维度默认成员
            Map<String, Long> defaultDimensionMemberMap = this.getDefaultDimensionMemberMap();
            // The model cache is looked up by model id; getModelId gives 0 when no model parameter
            // was passed.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(REPORT_ENTITY);
            for (DynamicObject dynamicObject : entryEntity) {
                // 获取默认页面维度成员
                long templateId = dynamicObject.getLong("templatenumber_id");
                // A template that the load did not return gives null here, and the report is
                // skipped; it then has no cache entry and shows an empty page grid when clicked.
                DynamicObjectCollection dynamicObjectCollection = allTemplatePageMember.get(templateId);
                if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
                    continue;
                }
                long reportId = dynamicObject.getLong("report");
                // Allowed member ids for each dimension of this report, read from the range cache
                // or computed and stored there.
                Map<String, List<Long>> dimSelectMemberIdsMap = this.getDimSelectMemberIdsMap(reportId, dynamicObjectCollection, modelCacheHelper);

                Map<String, String> dimMemberNumberMap = new HashMap<>(16);
                for (DynamicObject dimMember : dynamicObjectCollection) {
                    DynamicObject pagedimension = dimMember.getDynamicObject("pagedimension");
                    String dimNumber = pagedimension.getString("number");
                    // 首选自定义默认维度成员
                    Long defaultMemberId = defaultDimensionMemberMap.get(dimNumber);
                    // Only Year, Period, Currency, Version and Scenario have a header default; any
                    // other dimension is looked up with a null id.
                    Member member = modelCacheHelper.getMember(dimNumber, defaultMemberId);
                    // 如果默认的成员不在范围内，则不使用默认成员
                    List<Long> selectMemberIds = dimSelectMemberIdsMap.get(dimNumber);
                    // An empty range means no restriction, so the header default stands. Example:
                    // Year range [101, 102] with header year 103 drops the default, and the first
                    // id in range, 101, is used instead.
                    if (CollectionUtils.isNotEmpty(selectMemberIds) && !selectMemberIds.contains(defaultMemberId)) {
                        log.info("cachePageMemberInfo clear:{}",dimMember);
                        member = null;
                    }

                    if (member != null) {
                        dimMemberNumberMap.put(dimNumber, member.getNumber());
                    } else {
                        // 默认成员不可用，则选范围内第一个
                        if (CollectionUtils.isNotEmpty(selectMemberIds)) {
                            // 审计跟踪默认为"实体数据"
                            if (SysDimensionEnum.AuditTrail.getNumber().equals(dimNumber)) {
                                DynamicObject auditTrialDefaultMember = getAuditTrialDefaultMember();
                                if (auditTrialDefaultMember != null && selectMemberIds.contains(auditTrialDefaultMember.getLong("id"))) {
                                    dimMemberNumberMap.put(dimNumber, auditTrialDefaultMember.getString("number"));
                                    continue;
                                }
                            }
                            member = modelCacheHelper.getMember(dimNumber, selectMemberIds.get(0));
                            // A null number means no member; setPageDimEntryEntity later shows
                            // such a row with blank member fields.
                            dimMemberNumberMap.put(dimNumber, member == null ? null : member.getNumber());
                        } else {
                            dimMemberNumberMap.put(dimNumber, null);
                        }
                    }
                }
                reportPageMemberMap.put(reportId, dimMemberNumberMap);
                // Written after each report with the full map built so far, so the last write
                // holds every processed report.
                this.getPageCache().put(ALL_TEMPLATE_PAGEMEMBER, SerializationUtils.serializeToBase64(reportPageMemberMap));
            }
        }else{
            // Rows shown in the page dimension grid belong to the selected report; their dimension
            // number to member number pairs replace that report's whole map.
            DynamicObjectCollection entryRowEntity = this.getModel().getEntryEntity(PAGEDIM_ENTITY);
            Map<String, String> updatePageDimMap = new HashMap<>();
            for (DynamicObject object : entryRowEntity) {
                updatePageDimMap.put(object.getString("pagedimension.number"), object.getString("pagedimmembernumber"));
            }

            EntryGrid entryGrid = this.getControl(REPORT_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();

            // 所有页面维度
            Map<Long, Map<String, String>> allPageDimMemberMap = this.getAllPageDimMemberMap();

            // Uses the first selected report row, the same report whose page dimensions fill the
            // grid.
            DynamicObject tempDyn = this.getModel().getEntryRowEntity(REPORT_ENTITY, selectRows[0]);

            long reportId = tempDyn.getLong("report");
             allPageDimMemberMap.put(reportId, updatePageDimMap);
             // Stores a copy that was read from the cache, changed, and serialized again; only the
             // selected report's entry differs.
             this.getView().getPageCache().put(ALL_TEMPLATE_PAGEMEMBER, SerializationUtils.serializeToBase64(allPageDimMemberMap));

        }

    }


    /**
     * Returns the cached ranges for the report if any exist. Otherwise it builds a list of member
     * ids per page dimension from the template entries, adds it to the cache, and returns it.
     */
    private Map<String, List<Long>> getDimSelectMemberIdsMap(Long reportId, DynamicObjectCollection dyn, IModelCacheHelper modelCacheHelper) {
        Map<Long, Map<String, List<Long>>> dimSelectMemberIdsMap = new HashMap<>(16);
        String allDimSelectMeberIdsStr = this.getPageCache().get(DIM_MEMBER_SELECTRANGE_ID);
        if (StringUtils.isNotEmpty(allDimSelectMeberIdsStr)) {
            // The cached map is deserialized as a new copy, so the new report has to be put into
            // it and the whole map written back below.
            dimSelectMemberIdsMap = (Map<Long, Map<String, List<Long>>>) SerializationUtils.deSerializeFromBase64(allDimSelectMeberIdsStr);
            if (dimSelectMemberIdsMap.containsKey(reportId)) {
                return dimSelectMemberIdsMap.get(reportId);
            }
        }
        //当前报表没有维度的范围成员
        Map<String, List<Long>> dimMemberMap = new HashMap<>(16);
        for (DynamicObject dimMember : dyn) {
            DynamicObject pagedimension = dimMember.getDynamicObject("pagedimension");
            String dimNumber = pagedimension.getString("number");
            // If a dimension appears in several template entries, their id lists are joined into
            // one.
            List<Long> ids = dimMemberMap.get(dimNumber);
            //如果是实体维这边先通过获取当前报表对应的实体，获取对应的所有实体下级，最后再和上面的拼接
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                Map<Long, Map<String, Object>> orgInfoMap = getOrgInfoMap();
                Map<String, Object> map = orgInfoMap.get(reportId);
                // getOrgInfoMap always puts the entity.id key, so this test depends on the report
                // id being found in that map.
                if (map.containsKey("entity.id")) {
                    Long entityId = IDUtils.toLong(map.get("entity.id"));
                    Member member = modelCacheHelper.getMember(dimNumber, entityId);
                    // The member's number plus a range code gives the list of members; here the
                    // range is ALL.
                    List<Member> dimMembers = modelCacheHelper.getMember(dimNumber, member.getNumber(), RangeEnum.ALL.getIndex());
                    List<Long> collect = dimMembers.stream().map(Member::getId).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(ids)) {
                        ids.addAll(collect);
                        dimMemberMap.put(dimNumber, ids);
                    } else {
                        dimMemberMap.put(dimNumber, collect);
                    }
                }
            } else {
                // Other dimensions use the template's page member and its membbound range code to
                // list the allowed members.
                Member pagememberid = modelCacheHelper.getMember(dimNumber, dimMember.getLong("pagemembid"));
                List<Member> membbound = modelCacheHelper.getMember(dimNumber, pagememberid.getNumber(), dimMember.getInt("membbound"));
                List<Long> collect = membbound.stream().map(Member::getId).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(ids)) {
                    ids.addAll(collect);
                    dimMemberMap.put(dimNumber, ids);
                } else {
                    dimMemberMap.put(dimNumber, collect);
                }
            }
        }
        // The result is stored for this report so that later calls and
        // getDimMemberSelectIdByReportId read it from the cache.
        dimSelectMemberIdsMap.put(reportId, dimMemberMap);
        this.getPageCache().put(DIM_MEMBER_SELECTRANGE_ID, SerializationUtils.serializeToBase64(dimSelectMemberIdsMap));

        return dimSelectMemberIdsMap.get(reportId);
    }

    /**
     * 获取默认的页面维度成员，取自题头选择的年、期间、币种、版本和场景。
     */
    private Map<String, Long> getDefaultDimensionMemberMap() {
        // Keys are system dimension numbers and values are the member ids selected in the header
        // by initBasicInfo.
        Map<String, Long> defalutDimensionMemberMap = new HashMap<>(5);
        DynamicObject fyear = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject version = (DynamicObject) this.getModel().getValue("version");
        DynamicObject scene = (DynamicObject) this.getModel().getValue("scene");

        // getLong("id") is called on each header object, so all five header fields are expected to
        // hold a value.
        defalutDimensionMemberMap.put(SysDimensionEnum.Year.getNumber(), fyear.getLong("id"));
        defalutDimensionMemberMap.put(SysDimensionEnum.Period.getNumber(), period.getLong("id"));
        defalutDimensionMemberMap.put(SysDimensionEnum.Currency.getNumber(), currency.getLong("id"));
        defalutDimensionMemberMap.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        defalutDimensionMemberMap.put(SysDimensionEnum.Scenario.getNumber(), scene.getLong("id"));

        return defalutDimensionMemberMap;
    }

    /**
     * Fills the map only while it is empty; if the template list is empty, it is parsed again on
     * every call.
     */
    public Map<Long, Map<String, Object>> getOrgInfoMap() {
        if(orgInfoMap.size() == 0){
            Object template = this.getView().getFormShowParameter().getCustomParam("template");
            // The template parameter is a JSON string that holds a list of maps.
            List<Map<String, Object>> tempList = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) template, List.class);
            for (Map<String, Object> map : tempList) {
                Map<String,Object> temp = new HashMap<>(3);
                temp.put("entity.id",map.get("entity.id"));
                temp.put("entity.number",map.get("entity.number"));
                temp.put("entity.name",map.get("entity.name"));
                // Keyed by report id, so a report listed twice keeps the entity of its last entry.
                orgInfoMap.put(IDUtils.toLong(map.get("report.id")),temp);
            }
        }
        return orgInfoMap;
    }

    /**
     * 获取全部报表页面维度成员
     */
    private Map<Long, DynamicObjectCollection> getAllTemplatePageMember() {
        // Returns template id mapped to its page member entry rows; templates not found in the
        // load are missing from the result.
        Map<Long, DynamicObjectCollection> result = new HashMap<>(16);
        Object template = this.getView().getFormShowParameter().getCustomParam("template");
        List<Map<String, Object>> tempList = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) template, List.class);
        // 全部模版
        Set<Long> templateIds = new HashSet<>(16);
        for (Map<String, Object> map : tempList) {
            templateIds.add(IDUtils.toLong(map.get("template.id")));
        }
        QFilter qFilter = new QFilter("id", "in", templateIds);
        // Loads only the id and the page member fields listed by getSimpleModelSeleter.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_templateentity_bg", getSimpleModelSeleter(), qFilter.toArray());
        if (load == null || load.length == 0) {
            return result;
        }
        for (DynamicObject dynamicObject : load) {
            result.put(dynamicObject.getLong("id"), dynamicObject.getDynamicObjectCollection("pagemembentry"));
        }
        return result;
    }

    /**
     * Field list for loading templates: the id plus the sequence, member, dimension and range of
     * each page member row; the string ends with a comma.
     */
    public String getSimpleModelSeleter() {
        StringBuilder select = new StringBuilder();
        select.append("id,");
        //页面维度
        select.append("pagemembentry.seq,");//页面维度 seq
        select.append("pagemembentry.pagemembid,");//页面维度 页面维度成员
        select.append("pagemembentry.pagedimension,");//页面维度
        select.append("pagemembentry.membbound,");//页面维度范围

        return select.toString();
    }

    /**
     * 获取默认的审计跟踪成员
     */
    protected DynamicObject getAuditTrialDefaultMember() {
        // Finds the audit trail member numbered EntityInput in the current model, using the cached
        // single-row load.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", this.getModelId());
        qf.add("number", "=", "EntityInput");
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_audittrialmembertree", "id,number,name,dimension", qf.toArray());
        return dyna;
    }


    private void initBasicInfo() {
        // Both grids are cleared so that the rows rebuilt from the parameters are the only rows.
        this.getModel().deleteEntryData(REPORT_ENTITY);

        this.getModel().deleteEntryData(PAGEDIM_ENTITY);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        Object templateData = customParams.get("template");
        // Without a template parameter the form cannot be built, so it stops with the "select a
        // report to export" message.
        if (templateData == null) {
            throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgExportDataplugin_0", "epm-eb-budget", new Object[0]));
        }

        List<Map<String, Object>> tempList = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) templateData, List.class);

        // Creates one row per template entry; index i below matches the list order.
        this.getModel().batchCreateNewEntryRow(REPORT_ENTITY, tempList.size());

        int i = 0;
        for (Map<String, Object> map : tempList) {
            // Reference fields are set by id: template, entity and report.
            this.getModel().setValue("templatenumber", map.get("template.id"), i);
            this.getModel().setValue("org", map.get("entity.id"), i); //实体
            this.getModel().setValue("report", map.get("report.id"), i);  //报表
            i++;
        }
        // Header values are set between beginInit and endInit, the model's initialization mode,
        // rather than as ordinary edits.
        this.getModel().beginInit();
        this.getModel().setValue("model", customParams.get("model")); // 模型
        this.getModel().setValue("year", customParams.get("fyear")); //年
        this.getModel().setValue("period", customParams.get("period")); //期间
        this.getModel().setValue("currency", customParams.get("currency")); // 币种
        this.getModel().setValue("version", customParams.get("version")); // 版本
        this.getModel().setValue("scene", customParams.get("scene")); // 场景
        this.getModel().endInit();

        // Refreshes the report grid so the rows created above are displayed.
        this.getView().updateView(REPORT_ENTITY);

        // 设置分录默认选中行
        EntryGrid entryGrid = this.getControl(REPORT_ENTITY);
        // Marks a default selected row in the report grid.
        entryGrid.selectRows(1);

    }

    /**
     * 获取模型id
     */
    private Long getModelId() {
        // Returns 0 when no model parameter was passed; otherwise the parameter converted to a
        // Long.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object modelObj = customParams.get("model");
        if (modelObj == null) {
            return 0L;
        }
        return IDUtils.toLong(modelObj);
    }

    /**
     * 报表分录点击
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The row index is passed on; -1 leaves the page dimension grid empty.
        int row = evt.getRow();
        this.setPageDimEntryEntity(row);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The key of the clicked control decides the action; only the page member field is
        // handled.
        String opkey = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(opkey, "pagedimmember")) {
            openPageDimMemberF7();
        }

    }

    /**
     * 页面维度成员弹出F7
     */
    private void openPageDimMemberF7() {
        // The page member F7 needs a selected row in both grids: the dimension row and the report
        // row, each read at index 0.
        EntryGrid entryGrid = this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        EntryGrid reportGrid = this.getControl(REPORT_ENTITY);
        int[] reportSelectRows = reportGrid.getSelectRows();

        // 获取维度
        DynamicObject pageDimension = (DynamicObject) this.getModel().getValue("pagedimension", selectRows[0]);
        String dimNumber = pageDimension.getString("number");

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(REPORT_ENTITY, reportSelectRows[0]);
        long reportId = entryRowEntity.getLong("report");
        // 维度成员范围
        List<QFilter> filters = this.getCurrentDimFilters(reportId, dimNumber);
        Long modelId = this.getModelId();

        // Single-select F7 over the chosen dimension of the model; selected rows come back as
        // ListSelectedRow objects.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(0L);
        f7Param.addCustomFilter(filters);
        // The action id PAGEDIM_ENTITY routes the dialog result to dealPageDimCloseCallBack in
        // closedCallBack.
        NewF7Utils.openF7(this.getView(), f7Param,new CloseCallBack(this, PAGEDIM_ENTITY));

    }

    /**
     * f7弹框回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A dialog closed without a result changes nothing.
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            case PAGEDIM_ENTITY:
                this.dealPageDimCloseCallBack(returnData);
                //更新缓存
                this.cachePageMemberInfo(false);
                break;
            case "exportCloseCallBack":
                // Export result from the controller's dialog, opened by batchExport with this
                // action id.
                this.exportCloseCallBack(returnData);
                break;

        }

    }


    private void dealPageDimCloseCallBack(Object returnData) {
        // Single-select F7, so only the first returned row is used.
        ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
        String dimMemberNumber = listSelectedRow.getNumber();
        String name = listSelectedRow.getName();

        EntryGrid entryGrid = this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // The name is shown in the grid; the number is what cachePageMemberInfo(false) stores and
        // the export uses.
        this.getModel().setValue("pagedimmember", name, selectRows[0]);
        this.getModel().setValue("pagedimmembernumber", dimMemberNumber, selectRows[0]);

    }

    /**
     * 页面维度打开过滤
     */
    private List<QFilter> getCurrentDimFilters(Long reportId, String dimNumber) {
        // 过滤条件
        List<QFilter> filters = new ArrayList<>(10);

        // 当前报表页面维度成员范围
        Map<String, List<Long>> dimSelectMemberIds = getDimMemberSelectIdByReportId(reportId);
        // No cached range for this dimension leaves the list without an id filter, so any member
        // can be chosen.
        List<Long> selectMemberIds = dimSelectMemberIds.get(dimNumber);

        if (CollectionUtils.isNotEmpty(selectMemberIds)) {
            // Restricts the F7 to member ids in the cached range.
            filters.add(new QFilter("id", "in", selectMemberIds));
        }
        // 实体，只允许选择本身及其下级
        if ("Entity".equals(dimNumber)) {
             // For Entity the range filter is discarded and replaced with the org parameter's long
             // number or anything under it. Example: long number A!B allows A!B itself or anything
             // matching A!B!%.
             filters.clear();
             filters.add((new QFilter("longnumber", "like", getOrgLongNumber() + "!" + "%")).or(new QFilter("longnumber", "=", getOrgLongNumber())));
        }
        return filters;
    }

    private String getOrgLongNumber() {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // The org parameter is a JSON map whose id is looked up as an Entity member.
        Map<String, Object> orgMap = (Map<String, Object>) SerializationUtils.fromJsonString((String) customParams.get("org"), Map.class);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Member member = modelCacheHelper.getMember("Entity", IDUtils.toLong(orgMap.get("id")));
        if (member != null) {
            return member.getLongNumber();
        }
        // null when the org is not an Entity member in the model cache.
        return null;

    }

    /**
     * 获取当前维度的范围成员集合
     */
    private Map<String, List<Long>> getDimMemberSelectIdByReportId(Long reportId) {
        // Reads the range cache without filling it; it returns an empty map when the report has no
        // cached range.
        Map<Long, Map<String, List<Long>>> dimSelectMemberIdsMap = new HashMap<>(16);
        String allDimSelectMeberIdsStr = this.getPageCache().get(DIM_MEMBER_SELECTRANGE_ID);
        if (StringUtils.isNotEmpty(allDimSelectMeberIdsStr)) {
            dimSelectMemberIdsMap = (Map<Long, Map<String, List<Long>>>) SerializationUtils.deSerializeFromBase64(allDimSelectMeberIdsStr);
            if (dimSelectMemberIdsMap.containsKey(reportId)) {
                return dimSelectMemberIdsMap.get(reportId);
            }
        }
        return new HashMap<>(16);
    }


    /**
     * 根据选中的报表行填充页面维度分录
     */
    private void setPageDimEntryEntity(int row) {

        // Cleared before the checks below, so -1 or a report without page members leaves the grid
        // empty.
        this.getModel().deleteEntryData(PAGEDIM_ENTITY);

        if (row == -1) {
            return;
        }

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(REPORT_ENTITY, row);
        long reportId = entryRowEntity.getLong("report");

        // This report's dimension number to member number map, from the page member cache.
        Map<String, String> dimMemberNumberMap = this.getPageDimMemberMap(reportId);
        // 没有页面维度成员时不填充
        if (dimMemberNumberMap == null || dimMemberNumberMap.size() == 0) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

        // 先创建出entry的行数
        int[] entryRows = this.getModel().batchCreateNewEntryRow(PAGEDIM_ENTITY, dimMemberNumberMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {

            String key = entry.getKey();
            String value = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(key);
            // The member is found by dimension number and member number; no match gives null.
            Member member = modelCacheHelper.getMember(key, value);

            // The dimension reference is set by its id from the model cache.
            this.getModel().setValue("pagedimension", dimension.getId(), entryRows[i]);

            if (member != null) {
                this.getModel().setValue("pagedimmember", member.getName(), entryRows[i]);
                this.getModel().setValue("pagedimmembernumber", member.getNumber(), entryRows[i]);
            } else {
                //成员不存在时清空该行的成员信息
                log.info("clear member info:{}", dimension.getNumber());
                this.getModel().setValue("pagedimmember", null, entryRows[i]);
                this.getModel().setValue("pagedimmembernumber", null, entryRows[i]);
            }
            // The member field can be edited except for Period, Version, Year and Currency;
            // Scenario and the other dimensions stay editable.
            this.getView().setEnable(this.isPageDimMemberEnable(key), entryRows[i], new String[]{"pagedimmember"});
            i++;
        }
        return;

    }

    /**
     * 只有特殊维度不支持编辑
     */
    private boolean isPageDimMemberEnable(String dimNumber) {
        // true unless the number is one of the four locked system dimensions.
        return !dimNumber.equals(SysDimensionEnum.Period.getNumber())
                && !dimNumber.equals(SysDimensionEnum.Version.getNumber())
                && !dimNumber.equals(SysDimensionEnum.Year.getNumber())
                && !dimNumber.equals(SysDimensionEnum.Currency.getNumber());
    }

    /**
     * 获取所有页面维度成员Map，缓存中没有时返回空的Map
     */
    private Map<Long, Map<String, String>> getAllPageDimMemberMap() {
        // Nothing is cached before afterCreateNewData runs, so an empty map is returned then.
        String allPageDimMemberMapCache = this.getView().getPageCache().get(ALL_TEMPLATE_PAGEMEMBER);
        if (allPageDimMemberMapCache != null) {
            // Each call deserializes a new copy, so changes to the result stay out of the cache
            // until written back.
            return (Map<Long, Map<String, String>>) SerializationUtils.deSerializeFromBase64(allPageDimMemberMapCache);
        } else {
            return new HashMap<>();
        }
    }

    /**
     * 获取页面维度成员
     */
    private Map<String, String> getPageDimMemberMap(Long templateId) {
        // Callers pass a report id, which is the key the cache uses; an unknown id gives null.
        Map<String, String> dimMemberNumberMap = this.getAllPageDimMemberMap().get(templateId);
        return dimMemberNumberMap;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 导出数据
        if ("btn_export".equals(itemKey)) {
            // Export parses the template parameter again and does not use the grid rows.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

            Object templateData = customParams.get("template");
            if (templateData == null) {
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgExportDataplugin_0", "epm-eb-budget", new Object[0]));
            }

            List<Map<String, Object>> tempList = (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) templateData, List.class);

            // Page member choices per report; reports with no cache entry have no map here.
            Map<Long, Map<String, String>> allPageDimMemberMap = this.getAllPageDimMemberMap();

            // Passes the current view and a callback with action id exportCloseCallBack to the
            // controller.
            this.batchExport(tempList, allPageDimMemberMap);

            // 添加操作日志
            String opName = ResManager.loadKDString("数据导出", "BgExportDataplugin_3", "epm-eb-budget", new Object[0]);
            String opDescription = ResManager.loadKDString("导出提交", "BgExportDataplugin_4", "epm-eb-budget", new Object[0]); // 操作说明
            // Logged only when batchExport returns without throwing.
            OperationLogUtil.log(
                    this.getView().getFormShowParameter().getAppId(),
                    this.getView().getFormShowParameter().getFormId(),
                    opName,
                    opDescription);
            // 下载结果
        } else if ("btn_download".equals(itemKey)) {
            // Opens the export file list, where earlier exports can be downloaded.
            this.openDownloadPage();
        }

    }

    /**
     * 在列表页面展示导出结果
     */
    private void openDownloadPage() {
        // 打开下载页面
        ListShowParameter showParameter = new ListShowParameter();
        // Export file list opened in a 960 by 580 modal window, with multi-select on and lookup
        // off.
        showParameter.setBillFormId("eb_exportfilelist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setMultiSelect(true);
        showParameter.setShowTitle(true);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("creater", UserUtils.getUserId());
        //创建人、模型
        List<QFilter> filters = Lists.newArrayList(new QFilter("model", "=", this.getModelId()));
        filters.add(new QFilter("creater", "=", UserUtils.getUserId()));

        showParameter.getListFilterParameter().setQFilters(filters);
        this.getView().showForm(showParameter);
    }

    /**
     * 批量导出，失败时将导出文件状态置为导出失败
     */
    private void batchExport(List<Map<String, Object>> tempList, Map<Long, Map<String, String>> allPageDimMemberMap) {
        // Any failure marks the export file named in the page cache as failed, when one exists,
        // and is rethrown as a KDBizException.
        try {
            CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");
            bgReportExportController.exportData(tempList, allPageDimMemberMap, this.getView(), closeCallBack);
        } catch (Exception e) {
            //处理异常
            String exportFileId = this.getPageCache().get("exportfileid");
            // The exportfileid cache entry is read here; without it no record is updated.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                //更新状态
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                if (dynamicObject != null) {
                    dynamicObject.set("status", ExportFileStatusEnum.EXPORT_FAIL.getIndex());
                    SaveServiceHelper.update(dynamicObject);
                }
            }

            log.error(this.getClass().getName());
            log.error(e);
            if (e instanceof KDBizException) {
                // The message of a business exception is kept as it is; other exceptions are
                // turned into text by ThrowableHelper.
                throw new KDBizException(e.getMessage());
            }
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }


    /**
     * 导出处理完弹框回调
     */
    private void exportCloseCallBack(Object returnData) {

        // Data is nested: a map with a taskinfo JSON string, whose data field is another JSON
        // string holding errorMessage and exportFileId.
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        // Any empty level stops processing silently.
        if (returnMap == null || returnMap.size() <= 0) {
            return;
        }
        String taskinfo = (String) returnMap.get("taskinfo");
        Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils.fromJsonString(taskinfo, HashMap.class);
        if (taskInfo == null || taskInfo.size() <= 0) {
            return;
        }
        String data = (String) taskInfo.get("data");
        Map<String, String> exportTaskInfo = (Map<String, String>) SerializationUtils.fromJsonString(data, HashMap.class);

        if (exportTaskInfo == null || exportTaskInfo.size() <= 0) {
            return;
        }
        String errorMessage = exportTaskInfo.get("errorMessage");
        String exportFileId = exportTaskInfo.get("exportFileId");
        // An error message takes precedence over a file id and is shown as an error notification.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)) {
            getView().showErrorNotification(errorMessage);
        } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
            // A download starts only when the file record exists and has a url.
            if (dynamicObject != null && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                // Tells the client to download the file url and shows a success message.
                getView().getService(IClientViewProxy.class).addAction("download", dynamicObject.getString("url"));
                getView().showSuccessNotification(ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10", "epm-eb-formplugin", new Object[0]));
                //更新下载次数
                int download = dynamicObject.getInt("downloadcount") + 1;
                dynamicObject.set("downloadcount", download);
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            }

        }


    }
}
