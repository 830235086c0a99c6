/*
 * Edits a mapping between the members of one dimension in a source model and one dimension in a
 * target model, stored as rows of source and target member numbers, names and a state. Selections
 * cascade: model limits the dimension F7, dimension limits the dimension-view F7, and changing any
 * of these clears the fields below it and the mapping grid. Clicking a member cell opens a member
 * picker, and its close callback writes the chosen name and number into the current row. Import
 * opens an upload form whose returned rows are merged into the grid, export writes the grid to an
 * Excel template, and save runs format, emptiness and duplicate checks first.
 */
package kd.epm.eb.formplugin.dataintegration.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.dataintegration.entity.ModelDimMemberMapObj;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * 体系间成员映射
 */
public class DimMemberMapperPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, CellClickListener {

    /**
     * Field keys of the source and target model selectors; the source model comes from the opener
     * and is not editable.
     */
    private final static String SRCMODEL_KEY    = "srcmodel";
    private final static String TARMODEL_KEY    = "tarmodel";

    /**
     * Dimension and dimension-view keys; a view is only asked for when the dimension needs one
     * (see setViewVisible).
     */
    private final static String SRCDIM_KEY      = "srcdim";
    private final static String SRCDIMVIEW_KEY  = "srcdimview";
    private final static String TARDIM_KEY      = "tardim";
    private final static String TARDIMVIEW_KEY  = "tardimview";

    /**
     * Entry grid holding one source-to-target member pair per row.
     */
    private final static String MEMBERMAPENTITY_KEY = "membermapentity";

    /**
     * Grid name columns; clicking either one opens the member picker for that side.
     */
    private final static String SRCMEMBERNAME_KEY = "srcmembername";
    private final static String TARMEMBERNAME_KEY = "tarmembername";

    private final static String NUMBER = "number";

    /**
     * Dimension numbers that the two dimension F7s exclude with a "not in" filter, so these
     * dimensions can never be mapped here.
     */
    private static List<String> enableDims = Arrays.asList("BudgetPeriod", "Version");

    @Override
    public void registerListener(EventObject e) {
        // The base listener goes first; then both toolbars route import and export through
        // itemClick.
        super.registerListener(e);
        this.addItemClickListeners("toolbarap", "advcontoolbarap1");
        // The source model key is not in this list, so only the target model, the dimensions and
        // the views get the F7 filtering from beforeF7Select.
        this.addF7SelectListener(TARMODEL_KEY,SRCDIM_KEY,SRCDIMVIEW_KEY,TARDIM_KEY,TARDIMVIEW_KEY);
        // Member cells are not edited directly; cellClick opens a picker instead.
        EntryGrid membermapentityGrid = this.getControl(MEMBERMAPENTITY_KEY);
        membermapentityGrid.addCellClickListener(this);
    }

    /**
     * Registers this plugin as the F7 listener on each key; a key with no BasedataEdit control is
     * skipped instead of failing.
     */
    private void addF7SelectListener(String... keys){
        for(String key : keys){
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            if(basedataEdit != null){
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // The opening form passes the current model as "modelId"; it becomes the fixed source
        // model of a new mapping.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        this.getModel().setValue(DimMemberMapperPlugin.SRCMODEL_KEY,modelId);
        this.getView().setEnable(false, DimMemberMapperPlugin.SRCMODEL_KEY);
    }

    @Override
    public void afterLoadData(EventObject e) {
        // Number, name and source model are locked on a loaded record, which is why checkNumber
        // only validates new records.
        getView().setEnable(false, NUMBER,"name",SRCMODEL_KEY);
        //如果已经被方案引用，不能修改体系和维度
        if (isBeQuoteByScheme()) {
            getView().setEnable(false, SRCDIM_KEY, SRCDIMVIEW_KEY, TARMODEL_KEY, TARDIM_KEY, TARDIMVIEW_KEY,"status");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        // Each case clears the fields that depend on the changed one, because stale dimensions,
        // views or member pairs would no longer belong to the new selection.
        String propName = e.getProperty().getName();
        switch (propName) {
            //源体系变化清空源维度
            case SRCMODEL_KEY :
                this.getModel().setValue(SRCDIM_KEY,null);
                break;
            //目标体系变化清空目标维度
            case TARMODEL_KEY :
                this.getModel().setValue(TARDIM_KEY,null);
                break;
            //变动源维度清空源维度视图与体系间成员映射字段
            case SRCDIM_KEY :
                this.getModel().setValue(SRCDIMVIEW_KEY,null);
                // Member pairs are only valid for one dimension, so all grid rows are dropped when
                // it changes.
                this.getModel().deleteEntryData(MEMBERMAPENTITY_KEY);
                //设置源维度视图是否可见
                setViewVisible(this.getModel().getDataEntity().getDynamicObject(SRCDIM_KEY),SRCDIMVIEW_KEY);
                break;
            //变动目标维度清空目标维度视图与体系间成员映射字段
            case TARDIM_KEY :
                this.getModel().setValue(TARDIMVIEW_KEY,null);
                this.getModel().deleteEntryData(MEMBERMAPENTITY_KEY);
                //设置目标维度视图是否可见
                setViewVisible(this.getModel().getDataEntity().getDynamicObject(TARDIM_KEY),TARDIMVIEW_KEY);
                break;
            //切换源维度视图或目标维度视图清空体系间成员映射字段
            case TARDIMVIEW_KEY :
            // A different view can hold a different member set, so the grid is emptied for both
            // views.
            case SRCDIMVIEW_KEY :
                this.getModel().deleteEntryData(MEMBERMAPENTITY_KEY);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first; only the import and export keys are handled here and other
        // items fall through.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_import":
                importExcel();
                break;
            case "btn_export":
                exportExcel();
                break;
            default:
        }
    }

    private void exportExcel(){
        // Reads the full data entity so every grid row is included in the export.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        BgExcelWriter excelWriter = BgExcelWriter.getInstance().readTemplateByClasspath("dataintegration/modelMembermap.xlsx");
        // The title row uses the error style centered; a fresh error style is then built for the
        // hint and header rows, so they do not take the centering.
        CellStyle style = POIUtils.getErrorStyle(excelWriter.getWorkbook());
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setAlignment(HorizontalAlignment.CENTER);
        // Writing starts at the top-left cell, and each createRow call below fills the next row in
        // order: title, hint, column headers, then one row per mapping.
        excelWriter.setStarPosition(0, 0);
        excelWriter.createRow(style, ResManager.loadKDString("体系间成员映射模板","DimMemberMapperPlugin_14",
                        "epm-eb-formplugin", new Object[0]));
        style = POIUtils.getErrorStyle(excelWriter.getWorkbook());
        excelWriter.createRow(style, ResManager.loadKDString("红色*必填","DimMemberMapperPlugin_15",
                "epm-eb-formplugin", new Object[0]));
        excelWriter.createRow(style, ResManager.loadKDString("*源成员编码","DimMemberMapperPlugin_16",
                "epm-eb-formplugin", new Object[0]),ResManager.loadKDString("*目标成员编码",
                "DimMemberMapperPlugin_17", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("*状态" ,"DimMemberMapperPlugin_18", "epm-eb-formplugin", new Object[0]));
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(MEMBERMAPENTITY_KEY)){
            String srcmembernumber = row.getString("srcmembernumber");
            String tarmembernumber = row.getString("tarmembernumber");
            // The state boolean is written as localized enabled or disabled text, not as true or
            // false.
            boolean state = row.getBoolean("state");
            excelWriter.createRow(srcmembernumber,tarmembernumber,
                    state ? ResManager.loadKDString("启用","OffsetRuleListPlugin_5", "epm-eb-formplugin", new Object[0])
                            : ResManager.loadKDString("禁用", "OffsetRuleListPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
        // The file name ends with the current date as yyyyMMdd plus ".xlsx", for example a suffix
        // of 20240131.xlsx for January 31, 2024.
        String fileName = ResManager.loadResFormat("体系间成员映射_%1","DimMemberMapperPlugin_new_01"
                ,"epm-eb-formplugin",DateFormatUtils.format(new Date(),"yyyyMMdd") + ".xlsx");
        String url = excelWriter.getDownloadUrl(fileName );
        // The client receives a download action for the generated file URL.
        this.getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    private void importExcel() {
        // Both dimensions must be chosen before import, because the upload form checks members
        // against them.
        DynamicObject srcdim = (DynamicObject) this.getModel().getValue(SRCDIM_KEY);
        if (srcdim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择源维度。", "DataIntegrationMapPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        DynamicObject tardim = (DynamicObject) this.getModel().getValue(TARDIM_KEY);
        if (tardim == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择目标维度。", "DataIntegrationMapPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String srcDimNumber = srcdim.getString(NUMBER);
        // A view id of 0 is passed when the dimension needs no view.
        Long srcViewId = 0L;
        Long srcModelId = 0L;
        SysDimensionEnum srcDimEnum = SysDimensionEnum.getEnumByNumber(srcDimNumber);
        // A view is required for Entity, InternalCompany and any dimension number not found in
        // SysDimensionEnum; this is the same rule setViewVisible uses.
        if (srcDimEnum == null || SysDimensionEnum.Entity == srcDimEnum || SysDimensionEnum.InternalCompany == srcDimEnum) {
            DynamicObject dimViewObj = (DynamicObject) this.getModel().getValue(SRCDIMVIEW_KEY);
            if (dimViewObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择源维度视图。", "DataIntegrationMapPlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
            srcViewId = dimViewObj.getLong("id");
        }
        String tarDimNumber = tardim.getString(NUMBER);
        Long tarViewId = 0L;
        Long tarModelId = 0L;
        SysDimensionEnum tarDimEnum = SysDimensionEnum.getEnumByNumber(tarDimNumber);
        if (tarDimEnum == null || SysDimensionEnum.Entity == tarDimEnum || SysDimensionEnum.InternalCompany == tarDimEnum) {
            DynamicObject dimViewObj = (DynamicObject) this.getModel().getValue(TARDIMVIEW_KEY);
            if (dimViewObj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标维度视图。", "DataIntegrationMapPlugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
            tarViewId = dimViewObj.getLong("id");
        }
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The target model is read without a null check; a target dimension can only be picked
        // after a target model (its F7 throws otherwise), and changing that model clears it.
        showParameter.setCustomParam("srcModel", this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY).getLong("id"));
        showParameter.setCustomParam("srcDimNumber", srcDimNumber);
        showParameter.setCustomParam("srcViewId", srcViewId);
        showParameter.setCustomParam("tarModel", this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY).getLong("id"));
        showParameter.setCustomParam("tarDimNumber", tarDimNumber);
        showParameter.setCustomParam("tarViewId", tarViewId);

        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        // The upload form gets DimMemberUploadPlugin, and its return data arrives in
        // closedCallBack under "import_close".
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataintegration.plugin.DimMemberUploadPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "import_close"));
        showParameter.setCaption(ResManager.loadKDString("成员映射引入", "DataIntegrationMapPlugin_17", "epm-eb-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        if(args.getSource() instanceof FormOperate){
            String operation = ((FormOperate) args.getSource()).getOperateKey();
            // The checks short-circuit in order (number, name, grid), so at most one tip is shown;
            // any failure cancels the save.
            if("save".equals(operation)){
                if(this.checkNumber() || this.checkName() || this.checkEntryEntity()) {
                    args.setCancel(true);
                    return;
                }
                //业务规则源维度成员与目标维度成员都需要唯一
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection membermapentity = dataEntity.getDynamicObjectCollection("membermapentity");
                // Number-to-name maps keep the first name per number; they are used only to show a
                // readable name in the duplicate message.
                Map<String,String> srcMemberMap = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("srcmembernumber"),
                        e -> e.getString("srcmembername"), (v1, v2) -> v1));
                Map<String,String> tarMemberMap = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("tarmembernumber"),
                        e -> e.getString("tarmembername"), (v1, v2) -> v1));
                // Counts rows per member number, e.g. rows A->X, A->Y and B->X give source counts
                // {A=2, B=1} and target counts {X=2, B... Y=1}.
                Map<String,Integer> srcMemberListMap = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("srcmembernumber"), e -> 1, Integer::sum));
                Map<String,Integer> tarMemberListMap = membermapentity.stream().collect(Collectors.toMap(e -> e.getString("tarmembernumber"), e -> 1, Integer::sum));
                // anyMatch is used only to walk the counts; the first number counted more than
                // once throws, which aborts the save with that member's name.
                srcMemberListMap.entrySet().stream().anyMatch(e -> {
                    if(e.getValue() > 1) {
                        throw new KDBizException(ResManager.loadResFormat("源维度成员存在重复元素:%1","DimMemberMapperPlugin_new_02","epm-eb-formplugin",srcMemberMap.get(e.getKey())));
                    }
                    return e.getValue() > 1;
                });
                // The same rule holds for target members, so a finished mapping is one-to-one in
                // both directions.
                tarMemberListMap.entrySet().stream().anyMatch(e -> {
                    if(e.getValue() > 1) {
                        throw new KDBizException(ResManager.loadResFormat("目标维度成员存在重复元素:%1","DimMemberMapperPlugin_new_03","epm-eb-formplugin",tarMemberMap.get(e.getKey())));
                    }
                    return e.getValue() > 1;
                });
            }
        }
    }

    private boolean checkName(){
        // Returns true after showing a tip, which beforeDoOperation treats as a reason to cancel.
        Object name = this.getModel().getValue("name");
        if(StringUtils.isEmpty(String.valueOf(name))){
            this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“名称”。","DimMemberMapperPlugin_new_04"
                    ,"epm-eb-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject ent){
        // After binding, view visibility matches the loaded dimensions, since propertyChanged does
        // not fire on load.
        super.afterBindData(ent);
        DynamicObject srcDim = this.getModel().getDataEntity().getDynamicObject(SRCDIM_KEY);
        DynamicObject tarDim = this.getModel().getDataEntity().getDynamicObject(TARDIM_KEY);
        //设置源与目标维度视图是否可见
        setViewVisible(srcDim,SRCDIMVIEW_KEY);
        setViewVisible(tarDim,TARDIMVIEW_KEY);
    }

    private void setViewVisible(DynamicObject dim,String dimviewKey){
        // The field is hidden first, so a missing dimension or one that needs no view leaves it
        // hidden.
        this.getView().setVisible(false,dimviewKey);
        if(dim == null) {
            return;
        }
        String dimNumber = dim.getString(NUMBER);
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(dimNumber);
        // Shown for Entity, InternalCompany and dimensions whose number is not a system dimension.
        if(dimEnum == null || SysDimensionEnum.Entity == dimEnum || SysDimensionEnum.InternalCompany == dimEnum){
            this.getView().setVisible(true,dimviewKey);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propKey = beforeF7SelectEvent.getProperty().getName();
        // The filters added below go into the list's own filter list, so they narrow what the F7
        // list shows.
        ListFilterParameter lfp = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
        List<QFilter> qFilters = lfp.getQFilters();
        switch (propKey) {
            // A source model never equals the chosen target model.
            case SRCMODEL_KEY: {
                    DynamicObject tarModel = this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY);
                    if(tarModel != null){
                        qFilters.add(new QFilter("id", "!=",tarModel.getLong("id")));
                    }
                    break;
                }
            case TARMODEL_KEY :
                    DynamicObject srcModel = this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY);
                    if(srcModel != null){
                        // Starts from the control's own filters, adds the model filter from the
                        // parent view, excludes the source model, then replaces the list filter
                        // parameter with the combined list.
                        List<QFilter> filters = (((BasedataEdit) beforeF7SelectEvent.getSource()).getQFilters());
                        if (filters == null) {
                            filters = new ArrayList<>(16);
                        }
                        // 有数据权限，则一定有模型权限点
                        filters.addAll(ModelUtil.getModelFilter(this.getView().getParentView()));
                        //剔除当前模型
                        filters.add(new QFilter("id", "!=",srcModel.getLong("id")));
                        // 上下文
                        ListShowParameter lsp = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        // 设置参数
                        lsp.setListFilterParameter(new ListFilterParameter(filters, null));
                    }
                    break;
            // Throwing stops the F7 from opening and tells the user to choose the source model
            // first.
            case SRCDIM_KEY:
                DynamicObject srcModel_ = this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY);
                DynamicObject tarModel_ = this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY);
                if(srcModel_ == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择源体系。","DimMemberMapperPlugin_2", "epm-eb-formplugin", new Object[0]));
                }
                // Only dimensions of the source model, minus the dimension numbers in enableDims.
                qFilters.add(new QFilter("model", "=",srcModel_.getLong("id")));
                qFilters.add(new QFilter(NUMBER,"not in",enableDims));
                if(tarModel_ != null){
                    qFilters.add(new QFilter("model", "!=",tarModel_.getLong("id")));
                }
                break;
            case TARDIM_KEY :
                DynamicObject srcModel__ = this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY);
                DynamicObject tarModel__ = this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY);
                // The target side requires a target model, in the same way as the source side.
                if(tarModel__ == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择目标体系。","DimMemberMapperPlugin_3", "epm-eb-formplugin", new Object[0]));
                }
                qFilters.add(new QFilter("model", "=",tarModel__.getLong("id")));
                qFilters.add(new QFilter(NUMBER,"not in",enableDims));
                if(srcModel__ != null){
                    qFilters.add(new QFilter("model", "!=",srcModel__.getLong("id")));
                }
                break;
            // Views are limited to the chosen model and dimension; the dimension must be set
            // first.
            case SRCDIMVIEW_KEY :
                DynamicObject srcModel___ = this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY);
                DynamicObject srcdim = this.getModel().getDataEntity().getDynamicObject(SRCDIM_KEY);
                if(srcdim == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择源维度。","DimMemberMapperPlugin_4", "epm-eb-formplugin", new Object[0]));
                }
                qFilters.add(new QFilter("model", "=",srcModel___.getLong("id")));
                qFilters.add(new QFilter("dimension", "=",srcdim.getLong("id")));
                break;
            case TARDIMVIEW_KEY:
                DynamicObject tarModel___ = this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY);
                DynamicObject tardim = this.getModel().getDataEntity().getDynamicObject(TARDIM_KEY);
                if(tardim == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择目标维度。","DimMemberMapperPlugin_5", "epm-eb-formplugin", new Object[0]));
                }
                qFilters.add(new QFilter("model", "=",tarModel___.getLong("id")));
                qFilters.add(new QFilter("dimension", "=",tardim.getLong("id")));
                break;
        }
    }

    @Override
    public void cellClick(CellClickEvent ent) {
        // Row -1 is not a data row, so clicks that report it are ignored.
        String fieldKey = ent.getFieldKey();
        int row = ent.getRow();
        if (row == -1) {
            return;
        }
        switch (fieldKey) {
            case SRCMEMBERNAME_KEY:
                DynamicObject srcDim_ = this.getModel().getDataEntity().getDynamicObject(SRCDIM_KEY);
                DynamicObject tardim_ = this.getModel().getDataEntity().getDynamicObject(TARDIM_KEY);
                // Both dimensions must be set before either member column can be picked.
                if(srcDim_ == null || tardim_ == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择源维度和目标维度。","DimMemberMapperPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
                DynamicObject srcDimView = this.getModel().getDataEntity().getDynamicObject(SRCDIMVIEW_KEY);
                DynamicObject srcModel___ = this.getModel().getDataEntity().getDynamicObject(SRCMODEL_KEY);
                SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumber(srcDim_.getString(NUMBER));
                // Here a view is required for Entity or non-system dimensions; the picker then
                // limits members by that view.
                if((dimEnum == null || SysDimensionEnum.Entity == dimEnum)
                        && srcDimView == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择源维度视图。","DimMemberMapperPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
                // The source side opens the picker on the source model, dimension and view.
                showDimMemberSelectPage(srcModel___,srcDim_,srcDimView,SRCMEMBERNAME_KEY);
                break;
            case TARMEMBERNAME_KEY:
                DynamicObject srcDim__ = this.getModel().getDataEntity().getDynamicObject(SRCDIM_KEY);
                DynamicObject tardim__ = this.getModel().getDataEntity().getDynamicObject(TARDIM_KEY);
                if(srcDim__ == null || tardim__ == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择源维度和目标维度。","DimMemberMapperPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
                DynamicObject tarModel___ = this.getModel().getDataEntity().getDynamicObject(TARMODEL_KEY);
                DynamicObject tarDimView = this.getModel().getDataEntity().getDynamicObject(TARDIMVIEW_KEY);
                SysDimensionEnum dimEnum_ = SysDimensionEnum.getEnumByNumber(tardim__.getString(NUMBER));
                // The same rule for the target side, checked against the target dimension.
                if((dimEnum_ == null || SysDimensionEnum.Entity == dimEnum_)
                        && tarDimView == null){
                    throw new KDBizException(ResManager.loadKDString("请先选择目标源维度视图。","DimMemberMapperPlugin_8", "epm-eb-formplugin", new Object[0]));
                }
                // The target side opens the picker on the target model, dimension and view.
                showDimMemberSelectPage(tarModel___,tardim__,tarDimView,TARMEMBERNAME_KEY);
                break;
            default:
                break;
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    private void showDimMemberSelectPage(DynamicObject bizModel, DynamicObject dim, DynamicObject dimView, String fieldKey) {
        // The action id carries the field key after "!", and closedCallBack splits on it to know
        // which side to fill.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimMemberSelect!"
                + fieldKey);
        // A view id of 0 is used when no view is given.
        long viewId = 0;
        if (dimView != null) {
            viewId = dimView.getLong("id");
        }
        List<QFilter> qFilters = new ArrayList<>(16);
        //业务合并中不选择合并专用变动类型
        long modelId = bizModel.getLong("id");
        // The model cache is used both for the change-type exclusion and to find the member
        // already in the row.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
        //如果是业务合并模板，并且当前维度是变动类型，不选择变动类型下的基础变动类型
        if (ModelServiceHelper.isBGMDModel(modelId) && changeTypeNumber.equals(dim.getString(NUMBER))) {
            Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, "EBChanges");
            if (ebChangesMember != null) {
                List<String> allMembers = ebChangesMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                qFilters.add(new QFilter(NUMBER, "not in", allMembers));
            }
        }
        // Keys starting with "tar" select only leaf members, so target rows can only point at
        // leaves while source rows may use any member.
        boolean isonleaf = fieldKey.startsWith("tar");
        IDataModel dataModel = this.getModel();
        Long selectId = 0L;
        // The row is read from the grid's current row, which the cell click has just set.
        int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERMAPENTITY_KEY);
        // Looks up the number already in the row so the picker opens with that member selected; an
        // unknown or empty number leaves the id at 0.
        if (SRCMEMBERNAME_KEY.equals(fieldKey)) {
            String srcmembernumber = (String) dataModel.getValue("srcmembernumber", rowIndex);
            Member member = modelCacheHelper.getMember(dim.getString(NUMBER), srcmembernumber);
            if (member != null) {
                selectId = member.getId();
            }
        } else if (TARMEMBERNAME_KEY.equals(fieldKey)) {
            String tarmembernumber = (String) dataModel.getValue("tarmembernumber", rowIndex);
            Member member = modelCacheHelper.getMember(dim.getString(NUMBER), tarmembernumber);
            if (member != null) {
                selectId = member.getId();
            }
        }
        //弹出成员选择框
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dim.getString(NUMBER)),
                ListSelectedRow.class.getName());
        f7Param.setViewId(viewId);
        f7Param.setSelectId(selectId);
        f7Param.setOnlySelLeaf(isonleaf);//目标成员只能选择叶子成员
        f7Param.addCustomFilter(qFilters);
        // The root cannot be picked, permissions are not checked, and the tree is not cut.
        f7Param.setCanSelectRoot(false);
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);
        NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent ent) {
        super.closedCallBack(ent);
        String actionId = ent.getActionId();
        // Member picker results are handled first; import results come under "import_close".
        if (actionId.startsWith("dimMemberSelect")) {
            ListSelectedRowCollection backData = (ListSelectedRowCollection) ent
                    .getReturnData();
            // Null return data means the picker closed without a result, so the row is left as it
            // was.
            if(backData == null) {
                return;
            }
            String fieldKey = actionId.split("!")[1];
            IDataModel dataModel = this.getModel();
            // Values go to the current grid row, taken again at close time.
            int rowIndex = this.getModel().getEntryCurrentRowIndex(MEMBERMAPENTITY_KEY);
            //选择源成员，设置名称及编码
            if (SRCMEMBERNAME_KEY.equals(fieldKey)) {
                // An empty selection clears both name and number, so the row can be reset;
                // otherwise the first selected row is used.
                if(backData.isEmpty()){
                    dataModel.setValue("srcmembername",null,rowIndex);
                    dataModel.setValue("srcmembernumber",null,rowIndex);
                }else{
                    dataModel.setValue("srcmembername",backData.get(0).getName(),rowIndex);
                    dataModel.setValue("srcmembernumber",backData.get(0).getNumber(),rowIndex);
                }
                //选择目标成员，设置名称及编码
            } else if (TARMEMBERNAME_KEY.equals(fieldKey)) {
                if(backData.isEmpty()){
                    dataModel.setValue("tarmembername",null,rowIndex);
                    dataModel.setValue("tarmembernumber",null,rowIndex);
                }else{
                    dataModel.setValue("tarmembername",backData.get(0).getName(),rowIndex);
                    dataModel.setValue("tarmembernumber",backData.get(0).getNumber(),rowIndex);
                }
            }
        } else if("import_close".equals(actionId)) {
            // The upload form returns mapping objects; an empty or null list changes nothing.
            List<ModelDimMemberMapObj> mapObjList = (List<ModelDimMemberMapObj>) ent.getReturnData();
            if(CollectionUtils.isNotEmpty(mapObjList)){
                refreshDataEntity(mapObjList);
            }
        }
    }

    /**
     * Merges imported pairs into the grid: a row whose source and target numbers both match an
     * imported object is overwritten by it, and imported objects left unmatched are appended as
     * new rows.
     */
    private void refreshDataEntity(List<ModelDimMemberMapObj> mapObjList){
        IDataModel dataModel= getModel();
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObjectCollection oldDataList = dataEntity.getDynamicObjectCollection(MEMBERMAPENTITY_KEY);
        for(int i = 0; i< oldDataList.size(); i++){
            DynamicObject row = oldDataList.get(i);
            String srcmembernumber = row.getString("srcmembernumber");
            String tarmembernumber = row.getString("tarmembernumber");
            // Each imported object can match at most one row: it is removed from the list when
            // used, and the loop breaks after the first match. The caller's list is changed by
            // this.
            Iterator<ModelDimMemberMapObj> ite = mapObjList.iterator();
            while (ite.hasNext()){
                ModelDimMemberMapObj obj = ite.next();
                if (obj.getSrcmembernumber().equals(srcmembernumber)
                        && obj.getTarmembernumber().equals(tarmembernumber)){
                    dataModel.setValue("srcmembername", obj.getSrcmembername(), i);
                    dataModel.setValue("srcmembernumber", obj.getSrcmembernumber(), i);
                    dataModel.setValue("tarmembername", obj.getTarmembername(), i);
                    dataModel.setValue("tarmembernumber", obj.getTarmembernumber(), i);
                    dataModel.setValue("state",obj.getState(),i);
                    ite.remove();
                    break;
                }
            }
        }
        // Only unmatched objects remain. Example: grid A->X, import A->X (disabled) and B->Y: row
        // A->X takes the disabled state and one new row B->Y is added.
        for(ModelDimMemberMapObj obj : mapObjList){
            int newRowIndex = getModel().createNewEntryRow(MEMBERMAPENTITY_KEY);
            dataModel.setValue("srcmembername", obj.getSrcmembername(), newRowIndex);
            dataModel.setValue("srcmembernumber", obj.getSrcmembernumber(), newRowIndex);
            dataModel.setValue("tarmembername", obj.getTarmembername(), newRowIndex);
            dataModel.setValue("tarmembernumber", obj.getTarmembernumber(), newRowIndex);
            dataModel.setValue("state",obj.getState(),newRowIndex);
        }
    }

    private boolean checkEntryEntity(){
        // True means a tip was shown and the save should stop.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DimMemberMapperPlugin.MEMBERMAPENTITY_KEY);
        if(entryEntity.size() == 0){
            this.getView().showTipNotification(ResManager.loadKDString("成员映射关系不能为空","DimMemberMapperPlugin_9"
                    ,"epm-eb-formplugin", new Object[0]));
            return Boolean.TRUE;
        }
        // A row fails if either name is empty; the number columns are not checked here.
        List<DynamicObject> collect = entryEntity.stream()
                .filter(e -> StringUtils.isEmpty(e.getString(DimMemberMapperPlugin.SRCMEMBERNAME_KEY))
                        || StringUtils.isEmpty(e.getString(DimMemberMapperPlugin.TARMEMBERNAME_KEY))).collect(Collectors.toList());
        if(collect.size() > 0){
            this.getView().showTipNotification(ResManager
                    .loadKDString("成员映射关系中源维度成员、目标维度成员不能为空","DimMemberMapperPlugin_10","epm-eb-formplugin",new Object[0]));
            return Boolean.TRUE;
        }
        return  Boolean.FALSE;
    }

    /**
     * 当前映射是否已被方案引用
     */
    private boolean isBeQuoteByScheme() {
        // 当前映射id
        long id = (long)this.getModel().getValue("id");
        // 过滤条件
        QFilter qFilter = new QFilter("dimmapentity.membermap", "=",id );
        // 查询
        return QueryServiceHelper.exists("eb_modelupload", new QFilter[] { qFilter });
    }

    private boolean checkNumber(){
        // Only new records are validated, since the number is locked after the first save.
        if (!isAddNew()) {
            return Boolean.FALSE;
        }
        //检查编码
        Object numberValue = this.getModel().getValue(NUMBER);
        // A null number becomes "", which is then passed to the format check.
        String number = numberValue == null ? "" : numberValue.toString();
        if(!CheckStringsUtil.checkNumber(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾","DimMemberMapperPlugin_11","epm-eb-formplugin",new Object[0]));
            return  Boolean.TRUE;
        }
        // Numbers must be unique among eb_dim_membermap records of the same source model, not
        // across all models.
        QFilter qFilter = new QFilter(NUMBER,"=",number);
        qFilter.and(SRCMODEL_KEY,"=",((DynamicObject)this.getModel().getValue(SRCMODEL_KEY)).getLong("id"));
        if(QueryServiceHelper.exists("eb_dim_membermap",new QFilter[]{qFilter})){
            this.getView().showTipNotification(ResManager.loadKDString("该编码在该源体系已经存在","DimMemberMapperPlugin_12","epm-eb-formplugin", new Object[0]));
            return  Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    // 新增状态
    private boolean isAddNew() {
        // An id of 0 means the record has not been saved yet.
        long id = (long)this.getModel().getValue("id");
        return id == 0l;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt){
        // After a successful save the form locks the same fields as afterLoadData, so later saves
        // skip the number check.
        super.afterDoOperation(evt);
        OperationResult operationResult = evt.getOperationResult();
        String operateKey = evt.getOperateKey();
        if("save".equals(operateKey) && operationResult.isSuccess()){
            getView().setEnable(false, NUMBER,"name",SRCMODEL_KEY);
        }
    }

}
