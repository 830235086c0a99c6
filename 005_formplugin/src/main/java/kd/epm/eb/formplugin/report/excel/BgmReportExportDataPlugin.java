/*
 * Drives a report-export dialog: it loads the selected report processes into one grid and shows
 * the page-dimension members of whichever report row is clicked in a second grid. It keeps
 * file-name and sheet-name formats and, on export, builds one ReportExportDataRequest per report
 * row for ReportExportDataController. The page cache is the shared state: "allPageDimMemberMap"
 * holds a Base64-serialized map from report process id to dimension number to member number, and
 * "filename"/"sheetname" hold the name formats. afterCreateNewData must seed those name caches
 * before anything reads them, because getFileNameFormat throws when a key is missing. Child forms
 * (naming rules, member F7, add-report) return through closedCallBack, dispatched by action id.
 */
package kd.epm.eb.formplugin.report.excel;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userremember.entity.UserRememberEntity;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.dimension.dimensionrelation.RelationMember;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.JoinerTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.excel.controller.ExportReportListUserRememberController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportHelper;
import kd.epm.eb.spread.report.excel.constant.ReportExportTypeEnum;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;
import kd.epm.eb.spread.report.excel.util.FileUtil;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Also acts as the row-click listener of the report process grid (registered in registerListener),
 * so clicking a report rebuilds the page-dimension grid for that report.
 */
public class BgmReportExportDataPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Static controller instance shared by every open dialog; it performs the actual export and
     * returns the success or failure tips shown to the user.
     */
    private static final ReportExportDataController reportExportDataController = ReportExportDataController.getInstance();
    // 用户记忆
    private static final ExportReportListUserRememberController userRememberController = ExportReportListUserRememberController.getInstance();

    /**
     * Entry key of the report grid; each row holds a reportprocess reference plus read-only name,
     * number and entity name columns.
     */
    private static final String REPORTPROCESS_ENTITY = "reportprocess_entity";
    /**
     * Entry key of the page-dimension grid; its rows always describe one report, the one last
     * clicked, and are rebuilt by setPageDimEntryEntity.
     */
    private static final String PAGEDIM_ENTITY = "pagedim_entity";

    // 选择的维度成员信息
    public static final String DIM_SELECTMEMBER_IDS = "allDimSelectMemberIds";

    /**
     * Used for the errors swallowed while restoring remembered name formats.
     */
    private static final Log logger = LogFactory.getLog(BgmReportExportDataPlugin.class);
    /**
     * Watch logger that records the class name and the exception when an export fails.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);


    /**
     * The order matters: initPageData sets the model, data type, version and period fields that
     * later steps read. The default name formats are cached before setUserRememberValue, so
     * remembered formats overwrite the defaults rather than the reverse.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //页面初始化
        initPageData();
        //报表维度信息默认名称格式
        setDefaultNameFormatInfo();
        //设置用户记忆的值
        setUserRememberValue();
        //设置组件显隐性
        setVisible();

        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object showDownloadPage = customParams.get("showDownloadPage");
        // In download-only mode the export button and two panels are disabled and the download
        // list opens at once by calling itemClick directly; initPageData loads no report rows in
        // this mode.
        if(showDownloadPage != null && "true".equals(showDownloadPage.toString())){
            getView().setEnable(false, "btn_export", "flexpanelap5", "flexpanelap4");
            itemClick(new ItemClickEvent(this, "btn_download", null));
        }

        Object addItems = customParams.get("addItems");
        // Callers that pass no addItems parameter get a fixed report list: the add and delete
        // buttons are hidden.
        if(addItems == null){
            getView().setVisible(false, "btn_add", "btn_del");
        }
    }

    /**
     * Shows the export-data options for data export and the isexportdata option for template
     * export; a null export type hides both groups.
     */
    private void setVisible() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        //仅导出数据时显示这几项
        getView().setVisible(ReportExportTypeEnum.EXPORT_DATA == exportTypeEnum,
                "isdividecell", "isincludepagedim", "membershowtype", "byorgexport");
        //仅导出模板时显示
        getView().setVisible(ReportExportTypeEnum.EXPORT_TEMPLATE == exportTypeEnum, "isexportdata");

        //有方案ID时才显示按组织导出
        getView().setVisible(getSchemeId() != null, "byorgexport");
    }

    /**
     * For data export the member display combo is rebuilt from MemberDisplayTypeEnum, so its item
     * values are the enum indexes that createReportExportDataRequestList later compares against.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //导出数据
        if (ReportExportTypeEnum.EXPORT_DATA == getExportTypeEnum()){
            ReportHelper.setLongNameNumDisVisible(getModelId(), getView());

            ComboEdit membershowtype = (ComboEdit) this.getControl("membershowtype");
            List<ComboItem> comboItems = new ArrayList<>(16);

            //获取长名称显示参数
            List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(getModelId());
            // An empty or null parameter list means long-name display is unavailable for this
            // model.
            boolean longNameNumVisible = !CollectionUtils.isEmpty(longNameNumDisplayParams);
            for (MemberDisplayTypeEnum value : MemberDisplayTypeEnum.values()) {
                //过滤长名称
                if (!longNameNumVisible){
                    // Items with index 6, 7 or 8 are dropped when no long-name display parameters
                    // exist; every other enum value becomes a combo item in enum order.
                    if(value.getIndex() == 6 || value.getIndex() == 7 || value.getIndex() == 8){
                        continue;
                    }
                }
                ComboItem comboItem = new ComboItem(new LocaleString(value.getDisplayName().loadKDString()), value.getIndex() + "");
                comboItems.add(comboItem);
            }
            membershowtype.setComboItems(comboItems);

            // Defaults the combo to the first remaining item, parsing its string value back to an
            // int.
            this.getModel().setValue("membershowtype", Integer.parseInt(comboItems.get(0).getValue()));
            this.getView().updateView("membershowtype");
        }
    }

    /**
     * 初始化页面数据
     */
    private void initPageData(){
        getModel().deleteEntryData(REPORTPROCESS_ENTITY);
        getModel().deleteEntryData(PAGEDIM_ENTITY);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object model = customParams.get("model");
        Object period = customParams.get("period");
        Object dataType = customParams.get("dataType");
        Object version = customParams.get("version");
        Object showDownloadPage = customParams.get("showDownloadPage");
        if(showDownloadPage == null){
            Object reportProcessIdSetStr = customParams.get("reportProcessIdSet");
            if(reportProcessIdSetStr == null){
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
            }
            List<Long> reportProcessIdSet = SerializationUtils.fromJsonString(reportProcessIdSetStr.toString(), ArrayList.class);
            if(CollectionUtils.isEmpty(reportProcessIdSet)){
                throw new KDBizException(ResManager.loadKDString("请选择要导出的报表。", "BgmReportExportDataPlugin_1", "epm-eb-formplugin"));
            }
            getModel().beginInit();
            // Creates exactly as many rows as ids passed, then fills them in the order
            // getReportProcess returns the records.
            getModel().batchCreateNewEntryRow(REPORTPROCESS_ENTITY,reportProcessIdSet.size());
            DynamicObjectCollection reportProcess = getReportProcess(reportProcessIdSet);
            int i = 0;
            for (DynamicObject obj : reportProcess) {
                // The reportprocess reference is set first; the name and number columns are
                // separate fields shown beside it.
                getModel().setValue("reportprocess", obj.getLong("id"), i);

                getModel().setValue("reportname", obj.getString("template.name"), i);
                getModel().setValue("reportnumber", obj.getString("template.number"), i);
                getModel().setValue("entityname", obj.getString("entity.name"), i);

                i++;
            }
        }

        // These header values come straight from the caller; getModelId,
        // getDefaultDimensionNumberIdMap and getDimMemberNumberMap all read them back later.
        getModel().setValue("model", model);
        getModel().setValue("datatype", dataType);
        getModel().setValue("version", version);
        getModel().setValue("period", period);

        getModel().endInit();
        getView().updateView(REPORTPROCESS_ENTITY);

        // Locks the three display columns so users can only pick reports through the add dialog,
        // not edit their labels.
        getView().setEnable(false, -1, "reportname", "reportnumber", "entityname");

        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.selectRows(1);
    }

    /**
     * Queries eb_reportprocess for the given ids and reorders the result to match the input list,
     * since the query result order is not tied to it. Example: input [30, 10] with a query
     * returning 10 then 30 gives 30 then 10. Ids with no record are skipped, and an id listed
     * twice is added twice.
     */
    private DynamicObjectCollection getReportProcess(List<Long> reportProcessIdSet){
        QFilter filter=new QFilter("id","in",reportProcessIdSet);
        DynamicObjectCollection eb_templateentity = QueryServiceHelper.query("eb_reportprocess",
                "id,template.name,template.number,entity.name",
                new QFilter[]{filter});

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (Long idSet : reportProcessIdSet) {
            for (DynamicObject object : eb_templateentity) {
                // The id is normalized to Long so equals compares values rather than mixing
                // numeric wrapper types.
                Long id = IDUtils.toLong(object.get("id"));
                if(id.equals(idSet)){
                    dynamicObjects.add(object);
                    break;
                }
            }
        }

        return dynamicObjects;
    }

    /**
     * 设置默认名称格式信息
     */
    private void setDefaultNameFormatInfo(){
        Map<String, Object> fileNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> fileFiledMembers = new ArrayList<>(10);
        fileFiledMembers.add(new BgmReportExportFileRulePlugin.FiledMember("fixvalue", ResManager.loadKDString("固定值", "BgmReportExportDataPlugin_2", "epm-eb-formplugin"), true));
        fileNameFormatInfo.put("selectedFiled", fileFiledMembers);
        fileNameFormatInfo.put("joiner", JoinerTypeEnum.NO.getIndex());
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("模板导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin"));
        }else{
            fileNameFormatInfo.put("fixvalue", ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin"));
        }
        Label fileName = this.getControl("filename");
        // The label shows the fixed value directly, because the default file-name format has just
        // that one field.
        fileName.setText((String) fileNameFormatInfo.get("fixvalue"));
        this.getView().getView("filename");

        Map<String, Object> sheetNameFormatInfo = new HashMap<>(4);
        List<BgmReportExportFileRulePlugin.FiledMember> filedMembers = new ArrayList<>(10);
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("report.name", ResManager.loadKDString("报表名称", "BgmReportExportDataPlugin_4", "epm-eb-formplugin"), true));
        filedMembers.add(new BgmReportExportFileRulePlugin.FiledMember("entity.name", ResManager.loadKDString("组织名称", "BgmReportExportDataPlugin_5", "epm-eb-formplugin"), true));
        sheetNameFormatInfo.put("selectedFiled", filedMembers);
        sheetNameFormatInfo.put("joiner", JoinerTypeEnum.UNDER_LINE.getIndex());
        sheetNameFormatInfo.put("fixvalue", "");
        // These cache entries are what openFileNameRulePage, handleUserRemember and getName read;
        // getFileNameFormat throws if they are absent.
        cacheFileNameFormat("filename", fileNameFormatInfo);
        cacheFileNameFormat("sheetname", sheetNameFormatInfo);
    }

    /**
     * 设置用户记忆的值
     */
    private void setUserRememberValue() {
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            return;
        }

        UserRememberEntity userRemember = userRememberController.getIsDivideCell("bgm_reportexport");
        if (userRemember != null){
            this.getModel().setValue("isdividecell", userRemember.getValue());
        }
        UserRememberEntity isIncludePageDim = userRememberController.getIsIncludePageDim("bgm_reportexport");
        if (isIncludePageDim != null){
            this.getModel().setValue("isincludepagedim", isIncludePageDim.getValue());
        }
        //名称格式
        UserRememberEntity fileNameRemember = userRememberController.getFileNameRemember("bgm_reportexport");
        UserRememberEntity sheetNameRemember = userRememberController.getSheetNameRemember("bgm_reportexport");
        if (fileNameRemember != null){
            String value = fileNameRemember.getValue();
            if (StringUtils.isNotBlank(value)){
                try {
                    Map<String, Object> fileNameInfo =  (Map<String, Object>)SerializationUtils.deSerializeFromBase64(value);
                    // namesource tells dealNameClosedCallBack which label and cache key to update;
                    // the map is re-serialized because that method expects the same Base64 string
                    // a naming dialog would return.
                    fileNameInfo.put("namesource", "filename");
                    dealNameClosedCallBack(SerializationUtils.serializeToBase64(fileNameInfo));
                }catch (Exception e){
                    // A remembered value that cannot be deserialized is only logged, so the
                    // default format cached just before stays in effect.
                    logger.error(e.getMessage());
                }
            }
        }

        if (sheetNameRemember != null){
            String value = sheetNameRemember.getValue();
            if (StringUtils.isNotBlank(value)){
                try {
                    Map<String, Object> sheetNameInfo =  (Map<String, Object>)SerializationUtils.deSerializeFromBase64(value);
                    sheetNameInfo.put("namesource", "sheetname");
                    dealNameClosedCallBack(SerializationUtils.serializeToBase64(sheetNameInfo));
                }catch (Exception e){
                    logger.error(e.getMessage());
                }
            }
        }
    }

    /**
     * 获取默认的维度-成员映射
     */
    private Map<String, Long> getDefaultDimensionNumberIdMap(){
        Map<String, Long> result = new HashMap<>(16);
        DynamicObject datatype = (DynamicObject) this.getModel().getValue("datatype");
        DynamicObject version = (DynamicObject) this.getModel().getValue("version");
        result.put(SysDimensionEnum.DataType.getNumber(), datatype.getLong("id"));
        result.put(SysDimensionEnum.Version.getNumber(), version.getLong("id"));
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        // The three controls answer click events: pagedimmember opens the member F7, while
        // filename and sheetname open the naming-rule dialog.
        this.addClickListeners("pagedimmember", "filename", "sheetname");
        super.registerListener(e);

        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        entryGrid.addRowClickListener(this);

        addItemClickListeners("toolbarap");
        addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if(StringUtils.equals("btn_export", itemKey)){
            // Cancels the export when beforeExportCheck reports incomplete page dimensions, so
            // itemClick never runs for it.
            evt.setCancel(beforeExportCheck());
        }
    }

    /**
     * 后台导出前检验
     */
    private boolean beforeExportCheck(){
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        for (Map.Entry<Long, Map<String, String>> entry : allPageDimMemberMap.entrySet()) {
            Long templateId = entry.getKey();
            Map<String, String> pageDimMemberMap = entry.getValue();
            if (pageDimMemberMap.containsValue("") || pageDimMemberMap.containsValue(null)) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请将页面维信息填写完整。", "BgmReportExportDataPlugin_6", "epm-eb-formplugin"));
                return true;
            }
        }
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String clickKey = evt.getItemKey();
        if(StringUtils.equals("btn_export", clickKey)){
            // The remember values are saved before exporting, so they persist even if the export
            // then throws.
            handleUserRemember();
            exportReportData();
        }else if("btn_download".equals(clickKey)){
            openDownloadPage();
        }else if("btn_add".equals(clickKey)){
            // 打开添加报表页面
            DynamicObjectCollection entity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
            // Collects the process ids already in the grid so the add dialog offers only the
            // remaining ones.
            List<Long> reportProcessIds = entity.stream().map(e -> e.getDynamicObject("reportprocess").getLong("id")).collect(Collectors.toList());

            List<Long> allProcessIds = new ArrayList<>(16);
            String allReportProcessJson  = (String) getView().getFormShowParameter().getCustomParam("allReportProcessId");
            if(StringUtils.isNotEmpty(allReportProcessJson)){
                allProcessIds = SerializationUtils.fromJsonString(allReportProcessJson, ArrayList.class);
            }
            // Example: allReportProcessId [1, 2, 3] with grid rows for [2] passes [1, 3] to the
            // add dialog.
            allProcessIds.removeAll(reportProcessIds);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bgm_addexportreport");
            // The picked reports come back under the "addReport" action and are appended by
            // addReportToEntity.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "addReport"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("allReportProcessId", SerializationUtils.toJsonString(allProcessIds));
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            formShowParameter.setCustomParam("schemeId", customParams.get("schemeId"));
            formShowParameter.setCustomParam("sourceType", customParams.get("sourceType"));
            formShowParameter.setCustomParam("pageType", "add");
            getView().showForm(formShowParameter);
        }
    }

    /**
     * Deleting report rows clears the page-dimension grid, because its rows belonged to the report
     * that was selected. The cached page-dimension map keeps its entries.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if(!REPORTPROCESS_ENTITY.equals(name)){
            return;
        }
        getModel().deleteEntryData(PAGEDIM_ENTITY);
    }

    /**
     * Opens the eb_exportfilelist list as a 960 by 580 modal, filtered to this model and to files
     * created by the current user.
     */
    private void openDownloadPage(){
        ListShowParameter showParameter = new ListShowParameter();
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
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("creater", getUserId());

        ArrayList<QFilter> filters = Lists.newArrayList(new QFilter("model","=",getModelId()));
        filters.add(new QFilter("creater","=",getUserId()));
        showParameter.getListFilterParameter().setQFilters(filters);
        getView().showForm(showParameter);
    }

    /**
     * Routes label clicks. The key of the naming label doubles as the cache key and the callback
     * id for the naming-rule dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if(StringUtils.equals(opkey, "pagedimmember")){
            openPageDimMemberF7();
        }else if(StringUtils.equals(opkey, "filename") ||
                StringUtils.equals("sheetname", opkey)){
            openFileNameRulePage(opkey);
        }
    }

    /**
     * 打开文件名称规则页面
     */
    private void openFileNameRulePage(String closedCallBackId){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgm_filesheetnamerule");
        if ("sheetname".equals(closedCallBackId)){
           formShowParameter.setCaption(ResManager.loadKDString("报表导出sheet页命名规则","BgmReportExportDataPlugin_7", "epm-eb-formplugin"));
        }
        formShowParameter.addCustPlugin("kd.epm.eb.formplugin.report.excel.BgmReportExportFileRulePlugin");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, closedCallBackId));
        //数据来源
        formShowParameter.setCustomParam("source", closedCallBackId);

        Map<String, Object> fileNameFormat = getFileNameFormat(closedCallBackId);
        formShowParameter.setCustomParam("selectedFiledStr", SerializationUtils.serializeToBase64(fileNameFormat.get("selectedFiled")));
        formShowParameter.setCustomParam("joiner", fileNameFormat.get("joiner"));
        formShowParameter.setCustomParam("fixvalue", fileNameFormat.get("fixvalue"));

        getView().showForm(formShowParameter);
    }

    /**
     * 打开页面维成员F7
     */
    private void openPageDimMemberF7(){
        EntryGrid entryGrid = this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        EntryGrid reportProcessGrid = this.getControl(REPORTPROCESS_ENTITY);
        int[] reportProcessSelectRows = reportProcessGrid.getSelectRows();

        DynamicObject pageDimension = (DynamicObject) this.getModel().getValue("pagedimension", selectRows[0]);
        String dimNumber = pageDimension.getString("number");
        DynamicObject reportprocess = (DynamicObject)this.getModel().getValue("reportprocess",reportProcessSelectRows[0]);
        long templateId = reportprocess.getLong("template_id");
        long reportProcssId = reportprocess.getLong("id");
        // 根据模板ID查询其关联的业务模型
        DynamicObject templateEntity = BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity", "dataset");
        if(templateEntity == null){
            throw new KDBizException(ResManager.loadKDString("获取预算模板模板业务模型失败。", "BgmReportExportDataPlugin_8", "epm-eb-formplugin"));
        }
        long datasetId = templateEntity.getLong("dataset.id");
        List<QFilter> filters = getCurrentDimFilters(reportProcssId, templateId, dimNumber);

        // F7参数类设置
        Long modelId = this.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        IModelCacheHelper iModelCacheHelper = getIModelCacheHelper();
        f7Param.setBusModelId(iModelCacheHelper.getBusModelByDataSet(datasetId));
        // Only the Account dimension also restricts the F7 by dataset.
        if(dimNumber.equals("Account")){
            f7Param.setDatasetId(datasetId);
        }
        f7Param.addCustomFilter(filters);

        // Pre-selects the member already cached for this report and dimension, if that member
        // number still resolves in the model cache.
        Map<String, String> pageDimMemberMap = getPageDimMemberMap(reportProcssId);
        if(pageDimMemberMap != null && pageDimMemberMap.get(dimNumber) != null){
            Member member = iModelCacheHelper.getMember(dimNumber, pageDimMemberMap.get(dimNumber));
            if(member != null){
                f7Param.setSelectIds(Collections.singleton(member.getId()));
            }
        }

        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, PAGEDIM_ENTITY));
    }

    /**
     * 获取选中报表当前维度的过滤条件
     */
    private List<QFilter> getCurrentDimFilters(Long reportProcssId, Long templateId, String dimNumber){
        List<QFilter> filters = new ArrayList<>(10);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        ITemplateModel templateModel  = getTemplateModel(templateId);
        Map<String, List<Member>> dimSelectMembers = getDimSelectMembersMap(modelCacheHelper, templateModel, templateId);
        List<Member> selectMembers = dimSelectMembers.get(dimNumber);

        // 根据选中的组织ID获取 单前维度的过滤条件
        if("Entity".equals(dimNumber)){
            EntryGrid reportProcessGrid = this.getControl(REPORTPROCESS_ENTITY);
            DynamicObject reportProcess = (DynamicObject)this.getModel().getValue("reportprocess",reportProcessGrid.getSelectRows()[0]);
            long orgId = reportProcess.getLong("entity.id");
            Member member = modelCacheHelper.getMember("Entity", orgId);
            // getAllMembers of the report's organization member replaces the template selection,
            // tying Entity choices to that organization's subtree.
            selectMembers = member.getAllMembers();
        }

        // 缓存templateId
        getView().getPageCache().put("templateId", String.valueOf(templateId));
        Map<String, List<String>> dimRelationMap = ReportHelper.getDimRelationMap(this.getView(), reportProcssId);
        // Relation filtering applies only when this report's relation map lists the dimension.
        if(!dimRelationMap.isEmpty() && dimRelationMap.containsKey(dimNumber)){
            Map<String, Map<RelationMember, Set<RelationMember>>> relationMemberMap = ReportHelper.getDimMemRelationMap(this.getView(), reportProcssId);
            Set<Long> memberIdSet = null;
            // With no member relations at all, the id set is empty, so only non-leaf members
            // survive the filter below.
            if(relationMemberMap.isEmpty()){
                // 关联关系为空的话，维度成员数据为空
                memberIdSet = new HashSet<>(16);
            }else{
                // Only dimensions that appear before this one in the grid count as chosen for
                // relation lookups; see getPageDimMemberMapBeforeDim.
                Map<String, String> pageDimMemberMap = getPageDimMemberMapBeforeDim(dimNumber);
                // 根据单前维度和页面维度维成员集合信息，获取其关联维度集合
                List<String> relationDimList = DimensionRelationUtils.getRelationDimListByDimInDimNumberList(dimNumber, pageDimMemberMap.keySet(), dimRelationMap);
                if(!relationDimList.isEmpty()){
                    for (String dim : relationDimList) {
                        String tarMember = pageDimMemberMap.get(dim);
                        Set<RelationMember> memberSetByRelationDim
                                = DimensionRelationUtils.getMemberSetByRelationDim(getModelId(), dimNumber, dim, tarMember, relationMemberMap);
                        Set<Long> relatedMemberIds = memberSetByRelationDim.stream().map(RelationMember::getId).collect(Collectors.toSet());
                        // The first related set becomes the working set and later sets intersect
                        // it in place. Example: {1, 2, 3} from one dimension and {2, 3, 5} from
                        // the next leave {2, 3}. The loop stops as soon as the set is empty, since
                        // nothing can be added back.
                        if(memberIdSet == null){
                            memberIdSet = relatedMemberIds;
                        }else {
                            memberIdSet.retainAll(relatedMemberIds);
                        }
                        if(memberIdSet.isEmpty()){
                            break;
                        }
                    }
                }else{
                    // 获取维度是主维度时的 所有成员信息
                    Map<RelationMember, Set<RelationMember>> relationMemberSetMap = relationMemberMap.get(dimNumber);
                    if(relationMemberSetMap != null){
                        memberIdSet = relationMemberSetMap.keySet().stream().map(RelationMember::getId).collect(Collectors.toSet());
                    }else{
                        memberIdSet = new HashSet<>(16);
                    }
                }
            }
            // 只保留关联成员及非叶子成员
            Set<Long> finalMemberIdSet = memberIdSet;
            // The set is copied to an effectively final local so the lambda can capture it.
            selectMembers = selectMembers.stream().filter(e -> finalMemberIdSet.contains(e.getId()) || !e.isLeaf())
                    .collect(Collectors.toList());
        }

        Set<Long> selectMemberIds = selectMembers.stream().map(BaseCache::getId).collect(Collectors.toSet());
        // The result is a single id-in filter; an empty id set yields a filter that matches
        // nothing.
        filters.add(new QFilter("id", "in", selectMemberIds));
        return filters;
    }

    /**
     * Delegates to ReportExportHelper, passing the process type and process id from the custom
     * parameters.
     */
    private Map<String, List<Member>> getDimSelectMembersMap(IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId) {
        return getExportHelper().getDimSelectMembersMap(getView(), getModelId(), getProcessType(), getProcessId(), modelCacheHelper, templateModel, templateId);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Clears the per-report relation caches on close so they do not outlive the dialog.
        super.beforeClosed(e);
        // 移除维度关联关系缓存
        removeRelationCache();
    }

    /**
     * For every report row, removes both the dimension relation and the member relation cache
     * entries keyed by its process id.
     */
    private void removeRelationCache(){
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        for(DynamicObject object : entryRowEntity){
            Long reportProcssId = object.getLong("reportprocess.id");
            ReportHelper.removeDimRelationCache(getView().getPageCache(), reportProcssId);
            ReportHelper.removeDimMemRelationCache(getView().getPageCache(), reportProcssId);
        }
    }

    /**
     * 移除单行的缓存数据
     */
    private void removeRelationCache(int row){
        DynamicObject object = getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        Long reportProcssId = object.getLong("reportprocess.id");
        ReportHelper.removeDimRelationCache(getView().getPageCache(), reportProcssId);
        ReportHelper.removeDimMemRelationCache(getView().getPageCache(), reportProcssId);
    }

    /**
     * Selecting a report row reloads the page-dimension grid for that row.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // 设置页面维实体信息
        setPageDimEntryEntity(row);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return means the child form closed without a result, so nothing is changed.
        if (returnData == null){
            return;
        }
        switch (actionId){
            //文件命名规则
            case "filename":
            case "sheetname":
                dealNameClosedCallBack(returnData);
                break;
            case PAGEDIM_ENTITY:
                // The chosen member is written into the grid first, then the whole grid is saved
                // as the selected report's cache entry. Without the second step the choice would
                // be lost on the next row click, because setPageDimEntryEntity rebuilds the grid
                // from the cache.
                dealPageDimCloseCallBack(returnData);

                // 页面维设置完成后，将其放入缓存中
                cachePageDimMemberMapAfterF7();
                break;
            case "addReport":
                addReportToEntity(returnData);
                break;
            case "exportCloseCallBack":
                break;
            default:
                break;
        }
    }

    private void handleExportCloseCallBack(Map<String, Object> returnData){
    }

    /**
     * Appends one report row for each entry of the JSON list returned by the add dialog. In each
     * inner list, index 0 is the report process id, 1 the number, 2 the name and 3 the entity
     * name.
     */
    private void addReportToEntity(Object returnDataJson){
        if(returnDataJson == null){
            return;
        }
        List<List<Object>> returnData = SerializationUtils.fromJsonString(returnDataJson.toString(), ArrayList.class);
        for (List<Object> obj : returnData) {
            int i = getModel().createNewEntryRow(REPORTPROCESS_ENTITY);
            getModel().setValue("reportprocess", obj.get(0), i);

            getModel().setValue("reportname", obj.get(2), i);
            getModel().setValue("reportnumber", obj.get(1), i);
            getModel().setValue("entityname", obj.get(3), i);
        }
    }

    /**
     * 缓存再页面维F7后所选的成员信息
     */
    private void cachePageDimMemberMapAfterF7(){
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        Map<String, String> updatePageDimMap = new HashMap<>();
        for(DynamicObject object : entryRowEntity){
            updatePageDimMap.put(object.getString("pagedimension.number"),
                    object.getString("pagedimmembernumber"));
        }
        EntryGrid entryGrid = this.getControl(REPORTPROCESS_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        DynamicObject reportProcess = (DynamicObject)this.getModel().getValue("reportprocess", selectRows[0]);
        Long reportProcessId = reportProcess.getLong("id");
        allPageDimMemberMap.put(reportProcessId, updatePageDimMap);
        getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
    }

    /**
     * Created on first use and reused for the life of this plugin instance.
     */
    private ReportExportHelper exportHelper = null;
    private ReportExportHelper getExportHelper(){
        if(exportHelper == null){
            exportHelper = ReportExportHelper.getInstance();
        }
        return exportHelper;
    }
    /**
     * 获取维度与成员的映射关系
     * @param row 所选中的单行数据
     * @return 维度与成员的映射关系
     */
    private Map<String, String> getDimMemberNumberMap(Map<Long, Map<String, String>> allPageDimMemberMap, DynamicObject row){
        // 默认维度与成员的映射关系
        Map<String, Long> defaultDimensionNumberIdMap = getDefaultDimensionNumberIdMap();
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        Long templateId = row.getLong("reportprocess.template.id");
        Long reportprocessId = row.getLong("reportprocess.id");
        String orgNumber = row.getString("reportprocess.entity.number");
        return getExportHelper().getDimMemberNumberMap(getView(), allPageDimMemberMap, defaultDimensionNumberIdMap,
                getModelId(), period.getLong("id"), getProcessType(), getProcessId(),
                reportprocessId, templateId, orgNumber);
    }

    /**
     * 页面维信息没有缓存时进行缓存
     */
    private void cachePageDimMemberMap(int row){
        DynamicObject object = getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        Long reportProcssId = object.getLong("reportprocess.id");
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        Map<String, String> dimMemberNumberMap = allPageDimMemberMap.get(reportProcssId);
        if(dimMemberNumberMap == null){
            allPageDimMemberMap.put(reportProcssId, getDimMemberNumberMap(allPageDimMemberMap, object));
            getView().getPageCache().put("allPageDimMemberMap", SerializationUtils.serializeToBase64(allPageDimMemberMap));
        }
    }

    /**
     * 获取当前值之前的页面维信息
     */
    public Map<String, String> getPageDimMemberMapBeforeDim(String dimNumber){
        DynamicObjectCollection entryRowEntity = getModel().getEntryEntity(PAGEDIM_ENTITY);
        Map<String, String> pageDimMemberMap = new HashMap<>(entryRowEntity.size());
        for(DynamicObject object : entryRowEntity){
            String dim = object.getString("pagedimension.number");
            if(StringUtils.equals(dimNumber, dim)){
                break;
            }
            pageDimMemberMap.put(dim, object.getString("pagedimmembernumber"));
        }
        return pageDimMemberMap;
    }

    /**
     * Each call deserializes a new map from the page cache, or returns an empty HashMap when
     * nothing is cached. Changes to the result persist only if they are serialized back under
     * "allPageDimMemberMap".
     */
    private Map<Long, Map<String, String>> getAllPageDimMemberMap(){
        String allPageDimMemberMapCache = getView().getPageCache().get("allPageDimMemberMap");
        if(allPageDimMemberMapCache != null){
            return (Map<Long, Map<String, String>>)SerializationUtils.deSerializeFromBase64(allPageDimMemberMapCache);
        }
        return new HashMap<>();
    }

    /**
     * Returns null when the report has no cached entry yet.
     */
    private Map<String, String> getPageDimMemberMap(Long processId){
        return getAllPageDimMemberMap().get(processId);
    }

    /**
     * The F7 is single-select, so only the first returned row is used; its name and number go into
     * the selected page-dimension row.
     */
    private void dealPageDimCloseCallBack(Object returnData){
        ListSelectedRow listSelectedRow = ((ListSelectedRowCollection)returnData).get(0);

        String dimMemberNumber = listSelectedRow.getNumber();
        String name = listSelectedRow.getName();
        EntryGrid entryGrid = this.getControl(PAGEDIM_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        this.getModel().setValue("pagedimmember", name, selectRows[0]);
        this.getModel().setValue("pagedimmembernumber", dimMemberNumber, selectRows[0]);
    }

    /**
     * Applies a naming result, a Base64-serialized map with selectedFiled, joiner, fixvalue and
     * namesource. It updates the label named by namesource and caches the map under the same key.
     * Field numbers are rewritten from "org" to "entity" (for example org.name becomes
     * entity.name) so getName's entity branches match. The rewrite changes the FiledMember objects
     * inside the map, so the cached map carries the new numbers.
     */
    private void dealNameClosedCallBack(Object returnData){
        Map<String, Object> nameFormatInfo = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) returnData);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormatInfo.get("selectedFiled");
        String joiner = (String) nameFormatInfo.get("joiner");
        String fixvalue = (String) nameFormatInfo.get("fixvalue");
        String namesource = (String) nameFormatInfo.get("namesource");
        List<String> selectedFiledNames = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            if ("fixvalue".equals(filedMember.getFiledNumber())) {
                // The fixed-value field shows its text rather than its field name.
                selectedFiledNames.add(fixvalue);
            } else {
                if(filedMember.getFiledNumber() != null){
                    String replace = filedMember.getFiledNumber().replace("org", "entity");
                    filedMember.setFiledNumber(replace);
                }
                selectedFiledNames.add(filedMember.getFiledName());
            }
        }
        Label nameLabel = (Label) getControl(namesource);
        // With no selected fields the label keeps its old text, but the empty format is still
        // cached below.
        if (selectedFiledNames.size() > 0) {
            nameLabel.setText(StringUtils.join(selectedFiledNames, JoinerTypeEnum.getSignByIndex(joiner)));
        }

        cacheFileNameFormat(namesource, nameFormatInfo);
    }

    /**
     * 缓存文件名称信息
     * @param nameSource 数据来源
     * @param nameFormatInfo {selectedFiled:[][]} {joiner:1} 连接符
     */
    private void cacheFileNameFormat(String nameSource, Map<String, Object> nameFormatInfo){
        getView().getPageCache().put(nameSource, SerializationUtils.serializeToBase64(nameFormatInfo));
    }
    /**
     * Throws a business exception when the format was never cached, so callers need
     * setDefaultNameFormatInfo to have run first.
     */
    private Map<String, Object> getFileNameFormat(String nameSource){
        String nameFormatInfo = getView().getPageCache().get(nameSource);
        if(nameFormatInfo == null){
            throw new KDBizException(ResManager.loadKDString("获取名称格式信息失败", "BgmReportExportDataPlugin_9", "epm-eb-formplugin"));
        }
        return (Map<String, Object>)SerializationUtils.deSerializeFromBase64(nameFormatInfo);
    }

    @Override
    public Long getModelId() {
        return ((DynamicObject)this.getModel().getValue("model")).getLong("id");
    }

    /**
     * 设置页面维实体数据
     */
    private void setPageDimEntryEntity(int row){
        getModel().deleteEntryData(PAGEDIM_ENTITY);
        if(row == -1){
            return;
        }
        // 缓存页面维成员信息
        cachePageDimMemberMap(row);
        // 设置单行的页面维信息
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(REPORTPROCESS_ENTITY, row);
        long reportProcessId = entryRowEntity.getLong("reportprocess.id");
        Map<String, String> dimMemberNumberMap = getPageDimMemberMap(reportProcessId);
        if(dimMemberNumberMap == null || dimMemberNumberMap.size() == 0){
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        int[] entryRows = getModel().batchCreateNewEntryRow(PAGEDIM_ENTITY, dimMemberNumberMap.size());
        int i = 0;
        for (Map.Entry<String, String> entry : dimMemberNumberMap.entrySet()) {
            String key =  entry.getKey();
            String value = entry.getValue();
            Dimension dimension = modelCacheHelper.getDimension(key);
            Member member = modelCacheHelper.getMember(key, value);
            this.getModel().setValue("pagedimension", dimension.getId(), entryRows[i]);
            // A member number that no longer resolves leaves the member columns blank, while the
            // dimension itself is still shown.
            if(member != null){
                this.getModel().setValue("pagedimmember", member.getName(), entryRows[i]);
                this.getModel().setValue("pagedimmembernumber", member.getNumber(), entryRows[i]);
            }
            // The row counter advances here, after the current row's enable state is set.
            this.getView().setEnable(isPageDimMemberEnable(key), entryRows[i++], "pagedimmember");
        }
    }

    /**
     * 处理用户记忆
     */
    private void handleUserRemember(){
        ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
        if(exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
            return;
        }
        //是否拆分相同单元格
        userRememberController.saveIsDivideCell(isDivideCell(), "bgm_reportexport");
        //是否页面维
        userRememberController.saveIsIncludePageDim(isIncludePageDim(), "bgm_reportexport");
        Map<String, Object> filename = getFileNameFormat("filename");
        Map<String, Object> sheetname = getFileNameFormat("sheetname");
        userRememberController.saveFileNameRemember(SerializationUtils.serializeToBase64(filename), "bgm_reportexport");
        userRememberController.saveSheetNameRemember(SerializationUtils.serializeToBase64(sheetname), "bgm_reportexport");
    }

    /**
     * 是否包含页面维
     */
    private boolean isIncludePageDim(){
        Object checkbox_includepagedim = this.getModel().getValue("isincludepagedim");
        if(checkbox_includepagedim != null){
            return Boolean.parseBoolean(checkbox_includepagedim.toString());
        }
        return false;
    }

    /**
     * 是否启用单元格拆分
     * @return 是启用单元格拆分
     */
    private boolean isDivideCell() {
        Object isDivideCell = this.getModel().getValue("isdividecell");
        if(isDivideCell != null){
            return Boolean.parseBoolean(isDivideCell.toString());
        }
        return false;
    }

    /**
     * 数据类型和版本维度不启用 F7
     * @return false不启用F7
     */
    private boolean isPageDimMemberEnable(String dimNumber){
        return !dimNumber.equals(SysDimensionEnum.DataType.getNumber())
                && !dimNumber.equals(SysDimensionEnum.Version.getNumber());
    }

    /**
     * 导出报表数据
     */
    private void exportReportData(){
        try {
            List<ReportExportDataRequest> reportExportDataRequestList = createReportExportDataRequestList();
            CloseCallBack closeCallBack = new CloseCallBack(this, "exportCloseCallBack");

            Map<String, String> returnTipsMap = reportExportDataController.exportReportData(reportExportDataRequestList, getView(), closeCallBack);
            if(returnTipsMap != null){
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                if(StringUtils.isNotBlank(success)){
                    getView().showSuccessNotification(success);
                }else if(StringUtils.isNotBlank(failed)){
                    getView().showTipNotification(failed);
                }
                return;
            }
        }catch (Exception exception){
            String exportFileId = this.getPageCache().get("exportfileid");
            if(StringUtils.isNotEmpty(exportFileId)){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId, "eb_exportfilelist");
                if(dynamicObject != null){
                    dynamicObject.set("status", "2");
                    SaveServiceHelper.update(dynamicObject);
                }
            }

            log.error(this.getClass().getName());
            log.error(exception);
            if(exception instanceof KDBizException) {
                throw new KDBizException(exception.getMessage());
            }else{
                throw new KDBizException(ThrowableHelper.toString(exception));
            }
        }
    }

    //报表流程ID与任务流程ID的映射
    private Map<Long, Long> getTaskProcessIdMap(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object taskProcessIdMap = formShowParameter.getCustomParam("taskProcessIdMap");
        if(taskProcessIdMap == null){
            return null;
        }
        return (Map<Long, Long>)SerializationUtils.deSerializeFromBase64(taskProcessIdMap.toString());
    }

    private boolean isExportData(){
        return (boolean)getModel().getValue("isexportdata");
    }

    /**
     * Returns the scheme id only when the custom parameter is already a Long; any other type
     * counts as no scheme.
     */
    private Long getSchemeId(){
        Object schemeId = getView().getFormShowParameter().getCustomParam("schemeId");
        if(schemeId instanceof Long){
            return Long.valueOf(schemeId.toString());
        }
        return null;
    }

    private Long getDatasetId(){
        Object dataSetId = getView().getFormShowParameter().getCustomParam("dataSetId");
        if(dataSetId instanceof Long){
            return Long.valueOf(dataSetId.toString());
        }
        return null;
    }

    /**
     * 构建导出请求列表
     */
    private List<ReportExportDataRequest> createReportExportDataRequestList() {
        Map<Long, Long> taskProcessIdMap = getTaskProcessIdMap();
        Object membershowtype = this.getModel().getValue("membershowtype");

        List<ReportExportDataRequest> reportExportDataRequests = new ArrayList<>(16);
        Map<Long, Map<String, String>> allPageDimMemberMap = getAllPageDimMemberMap();
        int rowIndex;
        DynamicObjectCollection entity = getModel().getEntryEntity(REPORTPROCESS_ENTITY);
        rowIndex = 0;
        ProcessTypeEnum processType = getProcessType();
        for (DynamicObject object : entity) {
            long templateId = object.getLong("reportprocess.template.id");
            long reportProcessId = object.getLong("reportprocess.id");
            long taskProcessId = 0;
            if(taskProcessIdMap != null){
                taskProcessId = taskProcessIdMap.get(reportProcessId);
            }else{
                // Without a task map, every report uses the processId custom parameter.
                taskProcessId = getProcessId();
            }
            long entityId = object.getLong("reportprocess.entity.id");
            Map<String, String> pageDimMemberMap = allPageDimMemberMap.get(reportProcessId);

            if (pageDimMemberMap == null){
                pageDimMemberMap = getDimMemberNumberMap(allPageDimMemberMap, object);
            }

            ReportExportDataRequest reportExportDataRequest = new ReportExportDataRequest(templateId, entityId, getOrgViewId(),
                    reportProcessId, taskProcessId, processType, getModelId(),
                    isDivideCell(), isIncludePageDim(), pageDimMemberMap, getName(rowIndex, "filename"),
                    getName(rowIndex, "sheetname"), getExportTypeEnum(), isExportData());
            reportExportDataRequest.setFormId(getBizEntityNumber());
            // 移除单行的缓存数据
            removeRelationCache(rowIndex);

            //成员显示方式
            if (membershowtype == null){
                // With no display type chosen, member names are shown.
                reportExportDataRequest.setShowDimName(true);
            } else {
                String memberShowTypeStr = membershowtype.toString();
                // The combo value is the enum index as text, as set in afterBindData, so each
                // branch compares the text of one index and sets exactly one display flag; an
                // unmatched value sets none.
                if(StringUtils.equals(MemberDisplayTypeEnum.NAME.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimName(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.NUMBER.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimNumber(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimNameNumber(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimSimNameNumber(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.SIMPLENAME.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowSimName(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.LONGNUMBER.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimLongNumber(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.LONGNAME.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimLongName(true);
                }else if(StringUtils.equals(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() + "", memberShowTypeStr)){
                    reportExportDataRequest.setShowDimLongNameNumber(true);
                }
            }
            reportExportDataRequest.setUserId(getUserId());
            reportExportDataRequests.add(reportExportDataRequest);

            // 场景或者报表传递过来的过滤信息
            reportExportDataRequest.setFilterMemberList(getFilter());
            rowIndex++;
        }
        return reportExportDataRequests;
    }

    /**
     * 获取场景传递的过滤条件
     */
    private List<Map<String, List<MemberCondition>>> getFilter(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String filterInfo = (String)formShowParameter.getCustomParam("filterInfo");
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(filterInfo)){
            return (List<Map<String, List<MemberCondition>>>) ObjectSerialUtil.deSerializedBytes(filterInfo);
        }else{
            return null;
        }
    }

    /**
     * 获取导出类型
     */
    private ReportExportTypeEnum getExportTypeEnum(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object exportType = formShowParameter.getCustomParam("exportType");
        if(exportType == null){
            return null;
        }
        return StringUtils.equals(exportType.toString(), ReportExportTypeEnum.EXPORT_DATA.toString()) ?
                ReportExportTypeEnum.EXPORT_DATA :
                ReportExportTypeEnum.EXPORT_TEMPLATE;
    }

    private Long getProcessId(){
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("processId"));
    }

    /**
     * 获取方案类型
     */
    private ProcessTypeEnum getProcessType(){
        return (ProcessTypeEnum)SerializationUtils.deSerializeFromBase64((String)this.getView().getFormShowParameter().getCustomParam("processtype"));
    }

    /**
     * 获取组织视图ID
     */
    private long getOrgViewId(){
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("orgViewId"));
    }

    /**
     * 获取导出文件命名或sheet页名称
     * @param rowIndex 实体行
     * @param nameSource 命名来源
     * @return 名称
     */
    private String getName(int rowIndex, String nameSource){
        Map<String, Object> nameFormat  = getFileNameFormat(nameSource);
        List<BgmReportExportFileRulePlugin.FiledMember> selectedFiled = (List<BgmReportExportFileRulePlugin.FiledMember>) nameFormat.get("selectedFiled");
        String joiner = (String) nameFormat.get("joiner");
        String fixValue = (String) nameFormat.get("fixvalue");

        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject reportProcess = (DynamicObject)this.getModel().getValue("reportprocess", rowIndex);
        String reportNumber = (String)this.getModel().getValue("reportnumber", rowIndex);
        String reportName = (String)this.getModel().getValue("reportname", rowIndex);
        String orgNumber = reportProcess.getString("entity.number");
        String orgName = reportProcess.getString("entity.name");
        List<String> names = new ArrayList<>(10);
        for (BgmReportExportFileRulePlugin.FiledMember filedMember : selectedFiled) {
            String filedNumber = filedMember.getFiledNumber();
            String filedName;
            // 固定值
            if("fixvalue".equals(filedNumber)){
                filedName = fixValue;
            }else if("report.number".equals(filedNumber)){
                filedName = reportNumber;
            }else if("report.name".equals(filedNumber)){
                filedName = reportName;
            }else if("entity.number".equals(filedNumber)){
                filedName = orgNumber;
            }else if("entity.name".equals(filedNumber)){
                filedName = orgName;
            }else{
                // 其它字段从数据实体取值
                filedName = dataEntity.getString(filedNumber);
            }
            names.add(filedName);
        }
        if("filename".equals(nameSource) && names.size() == 0){
            ReportExportTypeEnum exportTypeEnum = getExportTypeEnum();
            if (exportTypeEnum == ReportExportTypeEnum.EXPORT_TEMPLATE){
                return ResManager.loadKDString("模板导出", "BgmReportExportDataPlugin_3", "epm-eb-formplugin");
            }
            return ResManager.loadKDString("报表导出", "BgmReportExportDataPlugin_11", "epm-eb-formplugin");
        }
        String wholeName = StringUtils.join(names, JoinerTypeEnum.getSignByIndex(joiner));
        // sheet页名称不能大于31个字符或者有特殊字符
        if("sheetname".equals(nameSource)){
            wholeName = FileUtil.filterSpecialCharacter(wholeName, "-");
            if(wholeName.length() > 31){
                wholeName = wholeName.substring(0, 31);
            }
        }

        return wholeName;
    }

    /**
     * Delegates to ReportExportHelper to get the template model used when building the member
     * filters.
     */
    private ITemplateModel getTemplateModel(Long templateId){
        return getExportHelper().getTemplateModel(templateId);
    }
}
