/*
 * Drives the edit form of a budget adjustment bill. The header holds the model, business model,
 * year, version, currency, data and change types and a multi-selected period list. The grid
 * "entryentity" shows one row per dimension combination, with up to 19 period column groups
 * (period, balance, budget, adjust, final, explanation). Stored data lives in "adjdetailentity",
 * one record per grid row and period, tagged with an "row:period" order sign. backFillData folds
 * those records into grid rows after load or copy, and changeDataB4SaveData unfolds the grid back
 * into them before save, export or import. Shared state sits in the page cache: period info,
 * custom dimension info, completed row indexes, an event-response flag and per-period adjust
 * amounts. Subclasses supply budget lookup, custom dimension info, F7 visibility, row error text
 * and adjustment checks.
 */
package kd.epm.eb.formplugin.bgadjust;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.bgadjust.impexp.AdjustImpExpUtil;
import kd.epm.eb.formplugin.bgadjust.utils.AdjustUtil;
import kd.epm.eb.formplugin.billimpexp.star.BillExportStart;
import kd.epm.eb.formplugin.billimpexp.util.BillImpExpStarFactory;
import kd.epm.eb.formplugin.custominterface.EpmCustomInterface;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 预算调整单编辑公共插件
 */
public abstract class BaseEbAdjustBillEditPlugin extends AbstractBasePlugin implements  BeforeF7SelectListener,  CellClickListener {

    protected static final Log log = LogFactory.getLog(BaseEbAdjustBillEditPlugin.class);

    /**
     * Sentinel returned by checkRowDimsRepetitive when the row's account id resolves to no cached
     * member. It is kept apart from -1 (no duplicate) and from real row indexes, which are 0 or
     * greater; checkRowDimSame uses it to pick the "account member empty" tip over the duplicate
     * tip.
     */
    private static final int ACCOUNT_MEMBER_NULL = -2;
    private static final String BTN_SUBMIT = "btn_submit";

    private static final String PROJECT_IMPORT = "projectimport";

    private static final String PROJECT_EXPORT = "projectexport";

    /**
     * Persisted detail entry holding one record per grid row per selected period.
     * changeDataB4SaveData rebuilds it, and addEmptyData and backFillData read it, pairing records
     * with grid rows through the ordersign field.
     */
    protected static final String ADJ_DETAIL_ENTITY = "adjdetailentity";

    protected static final String ENTRY_ENTITY = "entryentity";

    private static final String ENTRY_IMPORT = "btn_import";

    private static final String ENTRY_EXPORT = "btn_export";

    /**
     * Page cache key for the serialized period info (id, number, name, order). adjustPeriodGroup
     * writes it each time the columns are rebuilt, and getCachePeriodInfo reads it for budget
     * lookup, new rows and styling.
     */
    private static final String PERIODS_INFO_CACHE = "periodsInfoCache";

    /**
     * Page cache key for the serialized custom dimension info, whose "controlkey" values (for
     * example "adjcustomdim3") name grid fields. Duplicate checks, dimension lookups and the
     * collect dialog read it; when it is absent, checkRowDimsRepetitive and getCurrMembers return
     * early.
     */
    protected static final String CUSTOM_DIMS_INFO_CACHE ="customDimsInfoCache";

    /**
     * Page cache key whose value "false" makes needResponseTheChanged report false, so
     * changeFinalData and changeAdjustData skip their paired recalculation while code writes
     * amounts itself.
     */
    protected static final String NEED_RESPONSE_THE_CHANGED_CACHE ="needResponseTheChangedCache";

    /**
     * Set by afterDeleteRow. It forces the next changeDataB4SaveData to rebuild the detail entry,
     * because deleting rows marks no surviving row as business-changed. changeDataB4SaveData
     * removes it once the rebuild is done.
     */
    private static final String ROW_NUM_CHANGE_CACHE = "rowNumChangedCache";

    /**
     * Dimension key suffixes shared by both entries. With "adj" in front they name grid fields
     * ("adjEntity"); bare, they name detail record fields. The default is the 53-key list (Entity,
     * Account, Metric, customdim1-50). afterCopyData, beforeDoOperation, afterLoadData and
     * updateEntryShowAfterImport reset it from the model's report type, so folding and unfolding
     * always use the same key set.
     */
    protected List<String> entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account", "Metric"
            , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6",
            "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12",
            "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18",
            "customdim19", "customdim20", "customdim21", "customdim22", "customdim23", "customdim24", "customdim25",
            "customdim26", "customdim27", "customdim28", "customdim29", "customdim30", "customdim31", "customdim32",
            "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39",
            "customdim40", "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46",
            "customdim47", "customdim48", "customdim49", "customdim50"));

    /**
     * Detail field names copied into grid fields named "adj" + key + period order by backFillData.
     * The first entry is the period field itself, which is "period" for the EB report type and
     * "budgetperiod" otherwise.
     */
    protected String[] periodGroupKeys = new String[]{"period", "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain"};

    /**
     * Detail field that receives the period object when addEmptyData creates the missing period
     * records. It is switched together with periodGroupKeys.
     */
    protected String periodKey= "period";

    /**
     * Number of period column groups the grid provides, from "adjperiodgroup1" to
     * "adjperiodgroup19". budgetPeriodChange rejects a selection larger than this, and the clear,
     * validation and visibility loops run over slots 1 to 19.
     */
    private static final int PERIOD_GROUP_COUNTS = 19;

    /**
     * Detail field that links a record to its grid cell as "row:period". For example, "3:2" means
     * grid row index 3 and period order 2. It is written by changeDataB4SaveData and addEmptyData
     * and split by backFillData and addEmptyData.
     */
    private static final String ORDER_SIGN_KEY = "ordersign";

    private static final String ADJUST_CHECK = "adjustcheck";

    private static final String SUBMIT_BAR = "submit";

    protected static final String IS_SHOW_BUDGET_BALANCE = "isShowBudgetBalance";

    /**
     * Nesting counter driven by setNeedUpdateView. Each suspend adds one and each resume subtracts
     * one, and needUpdateView is true only at zero.
     */
    protected int needUpdateViewCount = 0;

    /**
     * Nesting counter used by checkRowDimSame to ignore the property change it causes itself when
     * it writes the old value back. Zero means changes are handled.
     */
    private int needChangePropertyCount = 0;

    /**
     * Delegates to AdjustUtil.isEB with the view and model id. The result decides the head period
     * field ("multperiod" or "budgetperiods"), the row period field, whether custom dimensions
     * depend on the account's dataset, and whether a business model filter applies.
     */
    public boolean isExpenseBudget() {
        boolean isExpense = AdjustUtil.isEB(getView(), getModelId());
        return isExpense;
    }

    /**
     * Called at the end of the create, copy, bind and load paths, after the grid and period
     * columns are in place, so a subclass can show or hide F7 fields based on the final data.
     */
    public abstract void setF7Visible() ;


    /**
     * The key lists must be reset before backFillData folds the copied detail records, because
     * folding reads fields by these keys. The sequence then runs as follows: reset header
     * defaults, rebuild the period columns without clearing, fold the detail, recompute budgets,
     * set final = budget + adjust, restyle the reason cells and seed the adjust cache.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // EB report type models use the 8-key list and "period" fields; all other models use the
        // 53-key list and "budgetperiod" fields. The same branch is repeated in each lifecycle
        // entry point that depends on these fields.
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject)(this.getModel().getValue("model"))).getString("reporttype"))){
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
            this.periodGroupKeys = new String[]{"period","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "period";
        }else {
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account", "Metric"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6",
                    "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12",
                    "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18",
                    "customdim19", "customdim20", "customdim21", "customdim22", "customdim23", "customdim24", "customdim25",
                    "customdim26", "customdim27", "customdim28", "customdim29", "customdim30", "customdim31", "customdim32",
                    "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39",
                    "customdim40", "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46",
                    "customdim47", "customdim48", "customdim49", "customdim50"));
            this.periodGroupKeys = new String[]{"budgetperiod","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "budgetperiod";
        }
        setDefaultData();
        // Applier info (company, department, position) is re-derived only when a different user
        // copies the bill. setDefaultData has already set the applier to the current user, so the
        // copied organisation data would otherwise belong to the source applier.
        String sourceApplier = (String) this.getView().getFormShowParameter().getCustomParam("applier");
        if (!this.getUserId().equals(IDUtils.toLong(sourceApplier))){
            updateUserInfoObject();
        }
        updateUserInfoShow();
        // false keeps the period references the copied rows already carry. Only the headers, the
        // balance column visibility and the period info cache are refreshed.
        adjustPeriodGroup(false);
        backFillData(false);
        // -1 asks changeBudgetData to recompute every completed row. It must run after
        // adjustPeriodGroup, which fills the period info cache it needs.
        changeBudgetData(-1);
        setFinalData();
        checkAllAdjDataStyle();
        setF7Visible();
        // Leaves the response flag off after the copy's own writes. afterBindData switches it back
        // on once the form is bound.
        setResponseTheChanged(false);
        setWorkFlowVisible();
        cachePeriodAdjustDataMap();
    }

    /**
     * Seeds the page cache "periodAdjustCache" from the grid. For each period order (1-based,
     * matching the field suffixes) and each row, non-zero adjust amounts are stored under the
     * period's base data id. backAdjustData can then put the amounts back under the right period
     * after the user reorders or reselects periods.
     */
    private void cachePeriodAdjustDataMap() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(getPeriodNameForHead());
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_ENTITY);
        // j runs over the selected periods only. Slots beyond the selection hold no period and are
        // not cached.
        for (int j = 1; j <= dynamicObjectCollection.size(); j++) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject rowObject = entryEntity.get(i);
                BigDecimal bigDecimal = rowObject.getBigDecimal("adjadjustdata" + j);
                if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                    cachePeriodAdjustRowMap(j, i, bigDecimal);
                }
            }
        }
    }

    /**
     * Recomputes every final amount as budget plus adjust. For example, budget 100 and adjust -30
     * give 70. Each write raises a property change whose changeAdjustData step derives adjust =
     * final − budget, which gives back the same adjust value. With no periods selected there are
     * no columns and it returns at once.
     */
    private void setFinalData(){
        IDataModel model = this.getModel();
        int periodSize = ((DynamicObjectCollection)model.getValue(getPeriodNameForHead())).size();
        if (periodSize == 0){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 1; i <= periodSize; i++){
            for (int j = 0; j < entryEntity.size(); j++){
                BigDecimal budgetData = (BigDecimal)model.getValue("adjbudgetdata" + i,j);
                BigDecimal adjustData =(BigDecimal)model.getValue("adjadjustdata" + i, j);
                model.setValue("adjfinaldata" + i, budgetData.add(adjustData),j);
            }
        }
    }

    /**
     * Prepares a new bill in this order: apply the model and business model from the show
     * parameters with default data and change type members, then the header defaults, user info,
     * and the year, currency and periods of the user's latest bill. It finishes with the adjust
     * rule, F7 visibility, custom dimension info and the workflow panel.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        addModel();
        setDefaultData();
        updateUserInfoObject();
        updateUserInfoShow();
        setUserSelect();
        setAdjustRuleMember(getModelId());
        setF7Visible();
        buildCustomDimInfo();
        setWorkFlowVisible();
    }

    private void setWorkFlowVisible(){
        String billStatus = (String) this.getModel().getValue("billstatus");
        SplitContainer splitcontainerap = (SplitContainer) this.getControl("splitcontainerap");
        switch (billStatus){
            case "A":
            case "H":
            case "I":
                splitcontainerap.hidePanel(SplitDirection.right,true);
                break;
            case "B":
            case "C":
            case "D":
            case "E":
                splitcontainerap.hidePanel(SplitDirection.right,false);
                break;
            default:
                break;
        }
    }

    /**
     * Reads "model" from the show parameters as a Long and "bizmodel" as given. Each is written
     * only when present, but the default data type and change type hooks run even when the model
     * id is null.
     */
    private void addModel() {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId != null ) {
            this.getModel().setValue("model", modelId);
        }
        Object bizModelId =  this.getView().getFormShowParameter().getCustomParam("bizmodel");
        if (bizModelId != null){
            this.getModel().setValue("bizmodel", bizModelId);
        }
        setDefDataTypeMember(modelId);
        setDefChangeTypeMember(modelId);
    }

    public void setAdjustRuleMember(Long modelId){}

    /**
     * Resets the header to a fresh bill: the current user as applier, an empty bill number, status
     * "A" and the current time. It also stores whether the budget balance column should show as
     * "true" or "false" in the page cache, which adjustPeriodGroup reads for each period slot.
     */
    public void setDefaultData() {
        Long userId = UserUtils.getUserId();
        IDataModel dataModel = this.getModel();
        dataModel.setValue("applier", userId);
        dataModel.setValue("billno", null );
        dataModel.setValue("billstatus", "A");
        dataModel.setValue("applydate", TimeServiceHelper.now());
        // Expense budget forms and BG models share one setting for the balance column; all other
        // models pass false.
        boolean isEbParam = this.isExpenseBudget() || AdjustUtil.isBGModel(this.getModelId());
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(this.getModelId(), this.getFormType(), isEbParam);
        this.getPageCache().put(BaseEbAdjustBillEditPlugin.IS_SHOW_BUDGET_BALANCE, isShowBudgetBalance ? "true" : "false");
    }

    public abstract void setDefDataTypeMember(Long modelId);

    public abstract void setDefChangeTypeMember(Long modelId);

    /**
     * Recomputes the completed row cache and applies the status-based locking while responses are
     * switched off. It then turns responses on, so that later user edits recalculate final and
     * adjust amounts.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setResponseTheChanged(false);
        checkRowsCompleted(ENTRY_ENTITY);
        changeItemStatusByFormType();

        setResponseTheChanged(true);
        setF7Visible();
        buildCustomDimInfo();
        setWorkFlowVisible();
    }

    //分录行中为空的自定义维度填充为对应维度的 None 成员
    public void setEntryEntityNewAddUserDefinedDimNoneMember(){
        IFormView formView = this.getView();
        DynamicInfoCollection customDimInfo = getCustomDimsInfoCache();
        if(!customDimInfo.isEmpty()){
            IDataModel dataModel = this.getModel();
            boolean updateEntryEntity = false;
            int rowCounts = this.getModel().getEntryRowCount(ENTRY_ENTITY);
            DynamicObjectCollection entryEntity  = this.getModel().getEntryEntity(ENTRY_ENTITY);
            IModelCacheHelper modelCacheHelper = getModelCache(this.getModelId());
            DynamicObjectCollection adjustRuleInfo = getAdjustRuleInfo();
            for (DynamicInfoCollection.InfoObject info : customDimInfo.getValues()){
                String controlKey = (String)info.getValueByPropName("controlkey");
                String id = (String)info.getValueByPropName("id");
                String defMemberId = (String)info.getValueByPropName("defMemberId");
                for (int i = 0; i < rowCounts; i++){
                    DynamicObject rowObj = entryEntity.get(i);
                    // Rows without an account are skipped, because the dataset that decides which
                    // custom dimensions apply comes from the account.
                    Long adjAccountId = rowObj.getLong("adjaccount.id");
                    if(IDUtils.isNull(adjAccountId)){
                        continue;
                    }
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), adjAccountId);
                    Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                    List<Dimension> dimensions = modelCacheHelper.getDimensionList(datasetId);
                    List<String> ids = new ArrayList<>();
                    // Collects the ids of the dataset's non-preset dimensions as strings, because
                    // the "id" property in the custom dimension info is stored as a String and is
                    // compared with contains.
                    for (Dimension dimension : dimensions){
                        if (!dimension.isPreset()){
                            ids.add(String.valueOf(dimension.getId()));
                        }
                    }
                    if(ids.contains(id)){
                        String controlKeyValue = rowObj.getString(controlKey);
                        if(StringUtils.isEmpty(controlKeyValue) && judgeNeedPresetDefined(controlKey, i, adjustRuleInfo)){
                            dataModel.setValue(controlKey, IDUtils.toLong(defMemberId), i);
                            updateEntryEntity = true;
                        }
                    }
                }
            }
            if(updateEntryEntity){
                formView.updateView(ENTRY_ENTITY);
                String billStatus = (String) this.getModel().getValue("billstatus");
                if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus))
                    this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     * Hook for subclasses. The null returned here is passed unchanged to judgeNeedPresetDefined.
     */
    public DynamicObjectCollection getAdjustRuleInfo(){return null;}

    /**
     * Hook for subclasses. Returning true lets every empty applicable custom dimension cell
     * receive its default member.
     */
    public boolean judgeNeedPresetDefined(String propName, int row, DynamicObjectCollection adjustRuleInfo){return true;}


    /**
     * 根据单据状态控制元素锁定/隐藏
     */
    public void changeItemStatusByFormType() {
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!AdjustBillStateEnum.SAVE.getShortNumber().equals(billStatus) && !AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)) {
            this.getView().setEnable(false, ENTRY_ENTITY, "baseinfoap", "accessoryap");
            this.getView().setEnable(false, "bnt_save", BTN_SUBMIT, "btn_audit", PROJECT_IMPORT);
            this.getView().setVisible(false, "adjustcheck");
            this.getView().setEnable(false, "btn_addrow", "btn_delrow", "btn_copy", ENTRY_IMPORT);
        }
        if (AdjustBillStateEnum.SUBMIT.getShortNumber().equals(billStatus)) {
            this.getView().setEnable(true, "btn_audit");
        }
        if (isExpenseBudget()) {
            this.getView().setVisible(false, "adjmetric", "changetype");
        }
    }

    /**
     * Falls back to the adjust bill type number when "billtype" is not set yet. Import, export and
     * validation branch on this value, comparing it with "2" or with the adjpst number.
     */
    protected String getFormType() {
        String formType = (String) this.getModel().getValue("billtype");
        if (formType == null) {
            formType = EbAdjBillTypeEnum.adjust.getNumber();
        }
        return formType;
    }

    /**
     * Registers cell clicks on the grid, item clicks on both toolbars, the before-F7 hook on every
     * listed field, and a click listener on "switchdept". The F7 list covers all 50 custom
     * dimension fields plus the header and row dimension fields, so one beforeF7Select override
     * serves them all.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY);
        entry.addCellClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("advcontoolbarap");
        this.addF7SelectListeners(new String[]{"adjcustomdim1", "adjcustomdim2", "adjcustomdim3", "adjcustomdim4", "adjcustomdim5", "adjcustomdim6",
                "adjcustomdim7", "adjcustomdim8", "adjcustomdim9", "adjcustomdim10", "adjcustomdim11", "adjcustomdim12",
                "adjcustomdim13", "adjcustomdim14", "adjcustomdim15", "adjcustomdim16", "adjcustomdim17", "adjcustomdim18",
                "adjcustomdim19", "adjcustomdim20", "adjcustomdim21", "adjcustomdim22", "adjcustomdim23", "adjcustomdim24", "adjcustomdim25",
                "adjcustomdim26", "adjcustomdim27", "adjcustomdim28", "adjcustomdim29", "adjcustomdim30", "adjcustomdim31", "adjcustomdim32",
                "adjcustomdim33", "adjcustomdim34", "adjcustomdim35", "adjcustomdim36", "adjcustomdim37", "adjcustomdim38", "adjcustomdim39",
                "adjcustomdim40", "adjcustomdim41", "adjcustomdim42", "adjcustomdim43", "adjcustomdim44", "adjcustomdim45", "adjcustomdim46",
                "adjcustomdim47", "adjcustomdim48", "adjcustomdim49", "adjcustomdim50",
                "model", "multperiod", "ChangeType", "Year", "Currency", "Version", "DataType",
                "adjAccount", "adjEntity", "adjMetric", "budgetperiods", "bizmodel", "adjustrule"});
        this.addClickListeners("switchdept");
    }

    /**
     * Keys with no control on the current form are skipped, so the shared key list can name fields
     * that only some bill forms have.
     */
    private void addF7SelectListeners(String... f7Keys) {
        for (String f7Key : f7Keys) {
            BasedataEdit f7 = (BasedataEdit) this.getControl(f7Key);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Only the first entry of the change set is read, for its old value, new value and row. After
     * the per-field cascade, a second dispatch runs on the field name: budget or adjust fields
     * recompute the final amount, final fields recompute the adjust amount, and every other field
     * goes through the member permission check.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propKey = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newData = e.getChangeSet()[0].getNewValue();
        int rowNum = e.getChangeSet()[0].getRowIndex();
        switch (propKey) {
            // Stores the previous rule id (or null) under "oldRuleId" before asking for
            // confirmation. The confirmation reply arrives through the "adjustrule" callback id,
            // and the old id is what lets that step restore the previous rule.
            case "adjustrule": {
                if (oldValue != null) {
                    long oldRuleId = ((DynamicObject) oldValue).getLong("id");
                    getPageCache().put("oldRuleId", String.valueOf(oldRuleId));
                } else {
                    getPageCache().put("oldRuleId", null);
                }
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("adjustrule", this);
                this.getView().showConfirm(ResManager.loadKDString("切换调整规则会将分录行的维度数据清空，是否继续？", "BaseEbAdjustBillEditPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
                break;
            }
            // A year change re-picks the control version only when periods are already chosen. The
            // clear and recompute steps run only while responses are enabled, so code that fills
            // these fields with responses off does not wipe the budget amounts.
            case "version":
            case "year":
            case "currency": {
                DynamicObjectCollection multperiod = (DynamicObjectCollection) this.getModel().getValue("multperiod");
                if ("year".equals(propKey) && multperiod.size() > 0){
                    selectControlVersions();
                }
                if (!needResponseTheChanged()) {
                    return;
                }
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            }
            // "needUpdateAdjustCache" is set so that the adjust amounts rewritten while the
            // columns are rebuilt do not overwrite the per-period cache. backAdjustData then
            // restores the amounts from that cache by period id, and the flag is removed at the
            // end.
            case "multperiod":
                if (this.getModel().getValue("year") != null) {
                    selectControlVersions();
                }
                //期间重排期间不记录调整数缓存
                this.getPageCache().put("needUpdateAdjustCache", "false");
                adjustPeriodGroup(true);
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                checkDimPerm();
                backAdjustData();
                this.getPageCache().remove("needUpdateAdjustCache");
                break;
            // A cleared selection arrives as null and is ignored. Otherwise the same cache guard
            // as for "multperiod" wraps the rebuild done by budgetPeriodChange.
            case "budgetperiods":
                if (this.getModel().getValue("budgetperiods") == null) {
                    return;
                }
                this.getPageCache().put("needUpdateAdjustCache", "false");
                budgetPeriodChange();
                checkDimPerm();
                this.getPageCache().remove("needUpdateAdjustCache");
                break;
            // The duplicate check runs first. If it writes the old account back, the metric and
            // custom dimension hook still sees the row index, but the row already holds the
            // restored value.
            case "adjaccount":
                checkRowDimSame(e, propKey, rowNum);
                checkMetricAndCustomDimAfterSetAccount(e,rowNum);
                break;

            case "adjentity":
            case "adjmetric":
            case "adjcustomdim1":
            case "adjcustomdim2":
            case "adjcustomdim3":
            case "adjcustomdim4":
            case "adjcustomdim5":
            case "adjcustomdim6":
            case "adjcustomdim7":
            case "adjcustomdim8":
            case "adjcustomdim9":
            case "adjcustomdim10":
            case "adjcustomdim11":
            case "adjcustomdim12":
            case "adjcustomdim13":
            case "adjcustomdim14":
            case "adjcustomdim15":
            case "adjcustomdim16":
            case "adjcustomdim17":
            case "adjcustomdim18":
            case "adjcustomdim19":
            case "adjcustomdim20":
            case "adjcustomdim21":
            case "adjcustomdim22":
            case "adjcustomdim23":
            case "adjcustomdim24":
            case "adjcustomdim25":
            case "adjcustomdim26":
            case "adjcustomdim27":
            case "adjcustomdim28":
            case "adjcustomdim29":
            case "adjcustomdim30":
            case "adjcustomdim31":
            case "adjcustomdim32":
            case "adjcustomdim33":
            case "adjcustomdim34":
            case "adjcustomdim35":
            case "adjcustomdim36":
            case "adjcustomdim37":
            case "adjcustomdim38":
            case "adjcustomdim39":
            case "adjcustomdim40":
            case "adjcustomdim41":
            case "adjcustomdim42":
            case "adjcustomdim43":
            case "adjcustomdim44":
            case "adjcustomdim45":
            case "adjcustomdim46":
            case "adjcustomdim47":
            case "adjcustomdim48":
            case "adjcustomdim49":
            case "adjcustomdim50":
                // Only the entity field runs the subclass account check before the duplicate
                // check. All the other row dimensions go straight to checkRowDimSame.
                if ("adjentity".equals(propKey)){
                    checkAccountAfterSetEntity(e,propKey,rowNum);
                }
                checkRowDimSame(e, propKey, rowNum);
                break;
            case "adjgroupnum":
                if (newData != null) {
                    String newGropNum = String.valueOf(newData);
                    // Letters and digits are stripped; whatever is left triggers the message and
                    // clears the value.
                    newGropNum = newGropNum.replaceAll("[a-zA-Z0-9]+", "");
                    // For example, "G01" leaves "" and is kept, while "G-01" leaves "-", so the
                    // tip is shown and the cell in that row is set back to null.
                    if (StringUtils.isNotEmpty(newGropNum)) {
                        getView().showTipNotification( ResManager.loadKDString("调剂组号只能包含数值和字母", "BaseEbAdjustBillEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                        getModel().setValue(propKey, null, rowNum);
                    }
                }
                break;
            // The business model change asks for confirmation only when a previous value existed.
            // The first selection is accepted without a prompt.
            case "bizmodel":
                bizModelChange(oldValue);
                break;
            // Data type and change type are part of every budget lookup, so all budget amounts are
            // cleared and recomputed for all rows.
            case "datatype":
            case "changetype":
                clearAdjDataWhenDimChanged(-1);
                changeBudgetData(-1);
                break;
            default:
                break;
        }
        // The match is on substrings. "adjbudgetdata3" and "adjadjustdata3" contain "budgetdata"
        // and "adjustdata", while "adjfinaldata3" contains neither and reaches the second branch.
        // Head fields such as "year" fall through to the permission check, which ignores fields
        // whose dimension is not permission-controlled.
        if (propKey.contains("budgetdata") || propKey.contains("adjustdata")){
            changeFinalData(propKey, rowNum);
        }else if (propKey.contains("adjfinaldata")) {
            changeAdjustData(propKey, rowNum);
        }else{
            checkGroupMemberPerm(propKey,rowNum);
        }
    }

    /**
     * Works out whether the current user may write the dimension combination affected by propKey.
     * It lists the permission-controlled dimensions in model order (or in the business model's
     * order for other model kinds), then either re-checks every row when a head dimension changed
     * or checks the single changed row. A combination that fails disables that row's adjust and
     * final cells for period slots 1 to 20 and shows the member numbers in a tip.
     */
    private void checkGroupMemberPerm(String propKey,int rowNum){
        // The header adjust reason is no dimension, so changing it never affects permissions.
        if ("adjustreason".equals(propKey)){
            return;
        }
        Long modelId = getModelId();
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = this.getModelCache(modelId).getDimensionList();
        } else {
            dimensionList = this.getModelCache(modelId).getDimensionListByBusModel(this.getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }
        // A null or empty propKey, as passed by afterAddRow for copied rows, skips this filter and
        // always checks the row.
        if (StringUtils.isNotEmpty(propKey)){
            String currentDimNumber = getCurrentDimNumber(propKey);
            if (!permControlDim.contains(currentDimNumber)){
                return;
            }
        }
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, getBizModelId(), permControlDim, userId, DimMembPermType.WRITE);
        boolean isHeadDimension = "changetype".equals(propKey) || "datatype".equals(propKey) || "version".equals(propKey);
        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            // A controlled dimension counts as row-level when it is Entity, Account, a custom
            // dimension, or Metric for models that are not EB or BG. If any such dimension is
            // controlled, a head change must be checked row by row, because the verdict depends on
            // each row's members.
            if(SysDimensionEnum.Entity.getNumber().equals(dimNum) || SysDimensionEnum.Account.getNumber().equals(dimNum) || SysDimensionEnum.getEnumByNumber(dimNum) == null || (!ModelUtil.isEbOrBgModel(modelId) && SysDimensionEnum.Metric.getNumber().equals(dimNum))) {
                includeDetail = true;
                break;
            }
        }
        if (isHeadDimension){
            if (includeDetail){
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                for(int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
                    StringBuilder stringBuilder = new StringBuilder();
                    for (String dim : permControlDim) {
                        if (SysDimensionEnum.DataType.getNumber().equals(dim) || SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.Version.getNumber().equals(dim)){
                            // Head dimensions are read from header fields named by the lowercased
                            // dimension number, for example "datatype". A missing value leaves
                            // that dimension out of the checked map.
                            Object value = this.getModel().getValue(dim.toLowerCase());
                            if (value != null){
                                MemberItem memberItem = new MemberItem(true, ((DynamicObject) value).getLong("id"));
                                memberItemMap.put(dim,memberItem);
                                stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                            }
                            continue;
                        }
                        DynamicObject object = null;
                        if (SysDimensionEnum.getEnumByNumber(dim) == null){
                            // A custom dimension's field index is its position among the model's
                            // non-preset dimensions plus one. For example, the second non-preset
                            // dimension maps to "adjcustomdim2".
                            int index = definedDim.indexOf(dim) + 1;
                            object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                        }else if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Account.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim)){
                            object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                        }
                        if (object != null){
                            MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                            memberItemMap.put(dim,memberItem);
                            stringBuilder.append(object.getString("number")).append(",");
                        }
                    }
                    boolean check = permChecker.check(memberItemMap);
                    // Slots 1 to 20 are toggled, so a row whose permission is restored again has
                    // every adjust and final cell enabled.
                    for (int j = 1; j<21; j++){
                        getView().setEnable(check, i, "adjadjustdata" + j, "adjfinaldata" + j);
                    }
                    if (!check){
                        getView().showTipNotification(ResManager.loadResFormat( "维度组合%1无权，对应数据已锁定。", "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", stringBuilder.substring(0,stringBuilder.length() - 1)));
                    }
                }
            }else {
                //仅仅是表头的字段
                Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
                StringBuilder stringBuilder = new StringBuilder();
                for (String dim : permControlDim) {
                    if (SysDimensionEnum.DataType.getNumber().equals(dim) || SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.Version.getNumber().equals(dim)){
                        Object value = this.getModel().getValue(dim.toLowerCase());
                        if (value != null){
                            MemberItem memberItem = new MemberItem(true, ((DynamicObject) value).getLong("id"));
                            memberItemMap.put(dim,memberItem);
                            stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                        }
                    }
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                boolean check = permChecker.check(memberItemMap);
                for(int i = 0; i < entryEntity.size(); i++) {
                    for (int j = 1; j < 21; j++) {
                        getView().setEnable(check, i, "adjadjustdata" + j, "adjfinaldata" + j);
                    }
                }
                if (!check){
                    getView().showTipNotification(ResManager.loadResFormat( "维度组合%1无权，对应数据已锁定。", "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", stringBuilder.substring(0,stringBuilder.length() - 1)));
                }
            }
        }else {
            // Row branch: propKey is a row field, so only the changed row is checked. Header
            // members for DataType, ChangeType and Version are still added, because the permission
            // applies to the whole combination.
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowNum);
            Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
            StringBuilder stringBuilder = new StringBuilder();
            for (String dim : permControlDim) {
                if (SysDimensionEnum.DataType.getNumber().equals(dim) || SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.Version.getNumber().equals(dim)){
                    Object value = this.getModel().getValue(dim.toLowerCase());
                    if (value != null){
                        MemberItem memberItem = new MemberItem(true, ((DynamicObject) value).getLong("id"));
                        memberItemMap.put(dim,memberItem);
                        stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                    }
                    continue;
                }
                DynamicObject object = null;
                if (SysDimensionEnum.getEnumByNumber(dim) == null){
                    int index = definedDim.indexOf(dim) + 1;
                    object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                }else if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Account.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim)){
                    object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                }
                if (object != null){
                    MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                    memberItemMap.put(dim,memberItem);
                    stringBuilder.append(object.getString("number")).append(",");
                }
            }
            boolean check = permChecker.check(memberItemMap);
            for (int j = 1; j<21; j++){
                getView().setEnable(check, rowNum, "adjadjustdata" + j, "adjfinaldata" + j);
            }
            if (!check){
                getView().showTipNotification(ResManager.loadResFormat( "维度组合%1无权，对应数据已锁定。", "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", stringBuilder.substring(0,stringBuilder.length() - 1)));
            }
        }
    }

    /**
     * Hook that runs after the account of a row changes and the duplicate check has run. It does
     * nothing here.
     */
    public void checkMetricAndCustomDimAfterSetAccount(PropertyChangedArgs e, int rowNum){

    }

    /**
     * Hook that runs before the duplicate check when a row's entity changes. It does nothing here.
     */
    public void checkAccountAfterSetEntity(PropertyChangedArgs e, String propKey, int rowNum) {
    }

    /**
     * Reacts to a new budget period selection. More than 19 periods shows a tip and clears the
     * selection, and clearing it raises a change that the "budgetperiods" case ignores. Otherwise
     * it re-picks the control version, rebuilds and clears the period columns, recomputes budgets,
     * rebuilds custom dimension info and restores the cached adjust amounts by period id.
     */
    public void budgetPeriodChange() {
        DynamicObjectCollection budgetPeriods = (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        if (budgetPeriods.size() > PERIOD_GROUP_COUNTS) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择20个以内的期间。", "BaseEbAdjustBillEditPlugin_4", "epm-eb-formplugin", new Object[0]));
            this.getModel().setValue("budgetperiods","");
            return;
        }
        selectControlVersions();
        adjustPeriodGroup(true);
        clearAdjDataWhenDimChanged(-1);
        changeBudgetData(-1);
        buildCustomDimInfo();
        backAdjustData();
    }

    /**
     * Writes the cached adjust amounts back into the rebuilt columns. Each column j looks up the
     * map by the base data id of the j-th selected period, then by row index. For example, if row
     * 0 held 50 for period P at order 1 and P is now at order 2, adjadjustdata2 of row 0 becomes
     * 50. Periods with no cached data, and rows missing from a period's map, get null.
     */
    private void backAdjustData() {
        String periodAdjustCache = getPageCache().get("periodAdjustCache");
        if (StringUtils.isEmpty(periodAdjustCache)){
            return;
        }
        Map<Long, Map<Integer, BigDecimal>> periodAdjustMap = (Map<Long, Map<Integer, BigDecimal>>)SerializationUtils.deSerializeFromBase64(periodAdjustCache);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_ENTITY);
        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity().getDynamicObjectCollection(getPeriodNameForHead());
        for (int j = 1; j <= dynamicObjectCollection.size(); j++) {
            DynamicObject object = dynamicObjectCollection.get(j - 1);
            Map<Integer, BigDecimal> rowData = periodAdjustMap.get(object.getLong("fbasedataid_id"));
            for (int i = 0; i < entryEntity.size(); i++) {
                if (MapUtils.isNotEmpty(rowData)) {
                    BigDecimal bigDecimal = rowData.get(i);
                    model.setValue("adjadjustdata" + j, bigDecimal, i);
                }else {
                    model.setValue("adjadjustdata" + j, null, i);
                }
            }
        }

    }

    /**
     * Stores the old business model id under "oldBizModel" and asks the user to confirm. The
     * "bizModelChange" callback id carries the answer back. Nothing happens when the field had no
     * value before.
     */
    private void bizModelChange(Object oldValue) {
        if (null != oldValue) {
            this.getPageCache().put("oldBizModel", ((DynamicObject) oldValue).getString("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bizModelChange",this);
            this.getView().showConfirm(ResManager.loadKDString("切换业务模型会将分录行的维度数据清空，是否继续？", "BaseEbAdjustBillEditPlugin_29", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBackListener);
        }
    }

    /**
     * Rejects a dimension change that makes the row duplicate another completed row, or whose
     * account has no cached member. The counter suspends handling while the old value is written
     * back, so that write is not checked again. For example, if row 2 turns out equal to row 0,
     * checkRowDimsRepetitive returns 0 and the tip names row 1.
     */
    private void checkRowDimSame(PropertyChangedArgs e, String propKey, int rowNum) {
        if (!needChangeProperty()) return;

        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int resultRow = checkRowDimsRepetitive(rowNum);
        if (resultRow != -1) {
            //回写旧值会再次触发属性变更，期间暂停响应
            setNeedChangeProperty(false);
            this.getModel().setValue(propKey, oldValue, rowNum);
            setNeedChangeProperty(true);
            if(resultRow == ACCOUNT_MEMBER_NULL)
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行科目成员不能为空。"
                        , "BaseEbAdjustBillEditPlugin_new_02", "epm-eb-formplugin", rowNum + 1));
            else
                this.getView().showTipNotification(ResManager.loadResFormat("第%1行已存在相同的维度组合。", "BaseEbAdjustBillEditPlugin_new_01", "epm-eb-formplugin", resultRow + 1));
        } else {
            // In non-expense forms the set of custom dimensions depends on the account's dataset.
            // The custom dimension info is rebuilt only when the new account lies in another
            // dataset.
            if (("adjaccount").equals(propKey) && !isExpenseBudget() && !isSameDataSet(oldValue,newValue)) {
                buildCustomDimInfo();
            }
            // A valid change invalidates only this row's budget amounts, so the clear and the
            // recompute are limited to rowNum.
            clearAdjDataWhenDimChanged(rowNum);
            changeBudgetData(rowNum);
        }
    }

    /**
     * Compares the dataset ids of two account values, each given as an id or as a DynamicObject. A
     * value that is neither, or that resolves to no cached member, counts as dataset 0, so two
     * unresolved values compare as equal.
     */
    protected boolean isSameDataSet(Object oldValue, Object newValue){
        IModelCacheHelper modelCacheHelper = getModelCache(this.getModelId());
        long oldDataSet = 0L;
        if(oldValue instanceof Long){
            Long accountId = (Long)oldValue;
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
            if(accountMember != null){
                oldDataSet = accountMember.getDatasetId();
            }
        }else if(oldValue instanceof DynamicObject){
            Long accountId = ((DynamicObject)oldValue).getLong("id");
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
            if(accountMember!=null){
                oldDataSet = accountMember.getDatasetId();
            }
        }
        long newDataSet = 0L;
        if(newValue instanceof Long){
            Long accountId = (Long)newValue;
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
            if(accountMember != null){
                newDataSet = accountMember.getDatasetId();
            }
        }else if(newValue instanceof DynamicObject){
            Long accountId = ((DynamicObject)newValue).getLong("id");
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
            if(accountMember!=null){
                newDataSet = accountMember.getDatasetId();
            }
        }
        return oldDataSet == newDataSet;
    }

    /**
     * Keeps final = budget + adjust when the user edits the final amount. The period order is the
     * digits of the key, so "adjfinaldata12" gives "12". For example, final 150 and budget 100
     * write adjust 50. The response flag is off during the write so the resulting adjust change
     * does not recompute the final amount again, within the limits of needResponseTheChanged.
     */
    private void changeAdjustData(String propKey, int rowNum) {
        if (!needResponseTheChanged()){
            return;
        }
        IDataModel dataModel = this.getModel();
        String periodOrder = propKey.replaceAll("[^0-9]", "");
        BigDecimal finalData = (BigDecimal) dataModel.getValue("adjfinaldata" + periodOrder, rowNum);
        BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + periodOrder, rowNum);
        this.setResponseTheChanged(false);
        dataModel.setValue("adjadjustdata" + periodOrder, finalData.subtract(budgetData), rowNum);
        this.setResponseTheChanged(true);
    }

    /**
     * Clears budget balance and budget amounts while the bill is in status "A" (the status
     * setDefaultData assigns). -1 clears all rows; any other value clears just that row. Slot j is
     * cleared only when its period field, read without a row index, holds a value. Afterwards the
     * reason cells of the cleared columns are restyled and responses are switched on, whatever
     * they were before.
     */
    private void clearAdjDataWhenDimChanged(int rowNum) {
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!"A".equals(billStatus)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        int beginRowNum = 0;
        int endRowNum = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (rowNum != -1) {
            beginRowNum = rowNum;
            endRowNum = rowNum + 1;
        }
        Map<Integer, List<String>> position = new HashMap<>(16);
        List<String> colNums = new ArrayList<>(16);
        boolean done = false;
        for (int i = beginRowNum; i < endRowNum; i++) {
            for (int j = 1; j <= PERIOD_GROUP_COUNTS; j++) {
                if (dataModel.getValue(isExpenseBudget() ? "adjperiod" + j : "adjbudgetperiod" + j) != null) {
                    dataModel.setValue("adjbudgetbalance" + j, null, i);
                    dataModel.setValue("adjbudgetdata" + j, null, i);
                    // The column list is filled while the first row is scanned and then shared by
                    // every row's entry in the position map.
                    if (!done) {
                        colNums.add(String.valueOf(j));
                    }
                }
            }
            position.put(i, colNums);
            done = true;
        }
        checkReasonAndSetStyle(position);
        setResponseTheChanged(true);
    }

    /**
     * Recomputes budget amounts through changeBudgetDataForRow once every precondition holds.
     * billHeadOver returns false in this class, so the work only runs where a subclass overrides
     * it. The other preconditions are: at least one row, cached periods, completed rows, and a
     * status other than PASS or DISCARD.
     */
    public void changeBudgetData(int rowNum) {
        if (!billHeadOver()) {
            return;
        }
        this.checkRowsCompleted(ENTRY_ENTITY);
        IDataModel dataModel = this.getModel();
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if(rowCount==0){
            return;
        }
        DynamicObject firstRow = dataModel.getEntryRowEntity(ENTRY_ENTITY, 0);
        if (firstRow == null) {
            return;
        }
        DynamicInfoCollection periodInfos = this.getCachePeriodInfo();
        List<Object> periodNums = periodInfos.getAllValOfOneProp("number");
        if (periodNums.isEmpty()) {
            return;
        }
        Set<Integer> completedRowNums = this.getCompletedRowNum();
        if(completedRowNums.isEmpty()){
            return;
        }

        //已通过或已废弃的单据不重算预算数
        String billStatus = (String) dataModel.getValue("billstatus");
        if (AdjustBillStateEnum.PASS.getShortNumber().equals(billStatus) || AdjustBillStateEnum.DISCARD.getShortNumber().equals(billStatus)) {
            return;
        }

        // A specific row is recomputed only if it is complete. An incomplete row empties the set,
        // and an empty set passed to changeBudgetDataForRow leaves every row untouched.
        if (rowNum != -1) {
            if (completedRowNums.contains(rowNum)) {
                completedRowNums.clear();
                completedRowNums.add(rowNum);
            } else {
                completedRowNums.clear();
            }
        }
        changeBudgetDataForRow(periodNums, completedRowNums);
    }

    public abstract void changeBudgetDataForRow(List<Object> periodNums, Set<Integer> completedRowNums);

    /**
     * Adds a filter and a set of member numbers for each header key. A multi-select collection
     * adds an "in" filter on the ids and stores its numbers under the fixed name "BudgetPeriod". A
     * single F7 value adds an "=" filter and stores its number under the key itself. Keys holding
     * anything else, including null, add nothing.
     */
    public void setHeadDimNumbers(List<String> headDimKeys, Map<String, Set<String>> allDimMembNums, QFBuilder qfBuilder) {
        for (String key : headDimKeys) {
            if (getModel().getValue(key) instanceof DynamicObjectCollection) {
                DynamicObjectCollection budgetPeriods = (DynamicObjectCollection) getModel().getValue(key);
                Set<String> membNums = new HashSet<>(16);
                Set<Long> ids = new HashSet<>(budgetPeriods.size());
                for (DynamicObject bperiod : budgetPeriods) {
                    bperiod = (DynamicObject) bperiod.get("fbasedataid");
                    membNums.add(bperiod.getString("number"));
                    ids.add(bperiod.getLong("id"));
                }
                qfBuilder.add(key, "in", ids);
                allDimMembNums.put("BudgetPeriod", membNums);
            } else if(getModel().getValue(key) instanceof DynamicObject){
                DynamicObject F7Val = (DynamicObject) getModel().getValue(key);
                qfBuilder.add(key, "=", F7Val.getLong("id"));
                Set<String> membNums = new HashSet<>(16);
                membNums.add(F7Val.getString("number"));
                allDimMembNums.put(key, membNums);
            }
        }
    }

    /**
     * Recomputes final = budget + adjust for one cell and records the adjust amount in the
     * per-period cache. An empty adjust cell counts as zero, so budget 200 with no adjust gives
     * final 200 and caches 0. Only an edited adjust cell is restyled, because the reason highlight
     * depends on it.
     */
    private void changeFinalData(String propKey, int rowNum) {
        if (!needResponseTheChanged()){
            return;
        }
        String periodOrder = propKey.replaceAll("[^0-9]", "");
        if (propKey.contains("adjadjustdata")) {
            Map<Integer, List<String>> position = new HashMap<>(16);
            position.put(rowNum, Collections.singletonList(periodOrder));
            this.checkReasonAndSetStyle(position);
        }
        IDataModel dataModel = this.getModel();
        BigDecimal budgetData = (BigDecimal) dataModel.getValue("adjbudgetdata" + periodOrder, rowNum);
        BigDecimal adjustData = dataModel.getValue("adjadjustdata" + periodOrder, rowNum) == null ? BigDecimal.ZERO : (BigDecimal) dataModel.getValue("adjadjustdata" + periodOrder, rowNum);
        setResponseTheChanged(false);
        dataModel.setValue("adjfinaldata" + periodOrder, budgetData.add(adjustData), rowNum);
        setResponseTheChanged(true);
        this.cachePeriodAdjustRowMap(Integer.parseInt(periodOrder),rowNum, adjustData);
    }

    /**
     * Stores one row's adjust amount under the base data id of the period at this order (1-based,
     * so order 3 uses the third selected period). The whole map is read from the page cache,
     * changed and written back. Any non-empty "needUpdateAdjustCache" value, including "false",
     * turns the call into a no-op.
     */
    private void cachePeriodAdjustRowMap(Integer periodOrder,int rowNum, BigDecimal adjustData) {
        String needUpdateAdjustCache = getPageCache().get("needUpdateAdjustCache");
        if (StringUtils.isNotEmpty(needUpdateAdjustCache)) {
            return;
        }
        String periodAdjustCache = getPageCache().get("periodAdjustCache");
        Map<Long, Map<Integer, BigDecimal>> periodAdjustCacheMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(periodAdjustCache)) {
            periodAdjustCacheMap = (Map<Long, Map<Integer, BigDecimal>>) SerializationUtils.deSerializeFromBase64(periodAdjustCache);
        }
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity().getDynamicObjectCollection(getPeriodNameForHead());
        DynamicObject object = dynamicObjectCollection.get(periodOrder - 1);
        Map<Integer, BigDecimal> rowData = periodAdjustCacheMap.computeIfAbsent(object.getLong("fbasedataid_id"), v -> new HashMap<>(16));
        rowData.put(rowNum, adjustData);
        getPageCache().put("periodAdjustCache", SerializationUtils.serializeToBase64(periodAdjustCacheMap));
    }

    /**
     * 检查单据中各行明细是否填写原因，设置cellstyle字体颜色
     */
    private void checkReasonAndSetStyle(Map<Integer, List<String>> reasonPosition) {
        if (reasonPosition == null) {
            return;
        }
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>(16);
        IDataModel dataModel = this.getModel();
        reasonPosition.forEach((rowIndex, colNums) -> {
            DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            colNums.forEach(rolNum -> {
                //调整数为0时清除原因并恢复单元格颜色
                BigDecimal adjustData = rowObj.getBigDecimal("adjadjustdata" + rolNum);
                String reason = rowObj.getString("adjadjexplain" + rolNum);
                if (StringUtils.isNotEmpty(reason)) {
                    if (adjustData.compareTo(BigDecimal.ZERO) == 0) {
                        rowObj.set("adjadjexplain" + rolNum, null);
                        cellStyles.add(getAdjustDataStyle(rowIndex, rolNum, true));
                    } else {
                        cellStyles.add(getAdjustDataStyle(rowIndex, rolNum, false));
                    }
                }
            });
        });
        if (!cellStyles.isEmpty()) {
            entry.setCellStyle(cellStyles);
        }
    }

    /**
     * 检查某行维度组合是否与其他行重复
     * 返回重复的行号，无重复返回-1，科目成员不存在返回-2
     */
    private int checkRowDimsRepetitive(int rowNum) {
        IModelCacheHelper modelCacheHelper = getModelCache(this.getModelId());
        IDataModel dataModel = this.getModel();
        DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, rowNum);
        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        if(customDimStr == null){
            return -1;
        }
        DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        List<Object> customControlKey;
        if (isExpenseBudget()) {
            customControlKey = customDims.getAllValOfOneProp("controlkey");
        } else {
            //根据科目成员信息获取对应的自定义维度信息
            Long accountId = rowObj.getLong("adjaccount.id");
            if(IDUtils.isNull(accountId)){
                return -1;
            }
            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
            if(accountMember == null){
                return ACCOUNT_MEMBER_NULL;
            }
            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());

            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, getModelId(), datasetId);
            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
        }
        boolean rowCompleted = true;
        for (String key : this.entryEntityKeys) {
            // A custom dimension key that does not apply to this row is skipped. The row is still
            // complete even though that field is empty.
            if (key.contains("custom") && !customControlKey.contains("adj" + key)) {
                continue;
            }
            if (rowObj.get("adj" + key) == null) {
                rowCompleted = false;
                break;
            }
        }
        if (rowCompleted) {
            final Set<Integer> completedRowNums = this.getCompletedRowNum();
            // Iteration follows the cached set's order, and the first matching row is returned.
            for (int num : completedRowNums) {
                if (num == rowNum) {
                    continue;
                }
                boolean isSame = true;
                DynamicObject anotherRow = dataModel.getEntryRowEntity(ENTRY_ENTITY, num);
                for (String key : this.entryEntityKeys) {
                    key = "adj" + key;
                    if (!customControlKey.contains(key) && key.contains("custom")) {
                        continue;
                    }
                    // Compares member ids as strings. Both rows are complete in every applicable
                    // field, so the ids are present.
                    String valOne = rowObj.getString(key + ".id");
                    String valTwo = anotherRow.getString(key + ".id");
                    if (!valOne.equals(valTwo)) {
                        isSame = false;
                        break;
                    }
                }
                if (isSame) {
                    return num;
                }
            }
            updateCompletedRowNum(false,false,rowNum);
        }
        return -1;
    }

    /**
     * With delOrAdd true, removes the given row from the cached set, and with isDelRow also moves
     * every higher index down by one. For example, deleting row 2 from {0,2,5} gives {0,4}. With
     * delOrAdd false, the cached set is replaced by exactly the given rows.
     */
    public void updateCompletedRowNum(boolean delOrAdd, boolean isDelRow, Integer... rowNumProps) {
        Set<Integer> rowNums = new HashSet<>(16);
        if(delOrAdd){
            rowNums = this.getCompletedRowNum();
            rowNums.remove(rowNumProps[0]);
            if(isDelRow){
                Set<Integer> newNums = new HashSet<>(16);
                for(Iterator<Integer> iterator = rowNums.iterator(); iterator.hasNext();){
                    Integer rowNum = iterator.next();
                    if(rowNum > rowNumProps[0]){
                       iterator.remove();
                       newNums.add(rowNum-1);
                    }
                }
                if(newNums.size() != 0){
                    rowNums.addAll(newNums);
                }
            }
        }else{
            rowNums.addAll(Arrays.asList(rowNumProps));
        }
        this.getPageCache().put("CompletedRowNum", SerializationUtils.serializeToBase64(rowNums));
    }

    /**
     * Returns a newly deserialized set on each call. Callers such as changeBudgetData can clear or
     * change it without touching the cache. A missing or null cache entry gives an empty set.
     */
    public Set<Integer> getCompletedRowNum() {
        String cacheStr = this.getPageCache().get("CompletedRowNum");
        Set<Integer> rowNums;
        if (cacheStr == null) {
            rowNums = new HashSet<>(16);
        } else {
            rowNums = (Set<Integer>) SerializationUtils.deSerializeFromBase64(cacheStr);
        }
        return rowNums;
    }

    /**
     * Handles the toolbar actions. Project import and export open the collect dialog. The adjust
     * check runs the mandatory-field check first and shows its messages instead of checking
     * adjustments. Entry import and export need at least one selected period.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String actionKey = evt.getItemKey();
        switch (actionKey) {
            case PROJECT_IMPORT:
                openAdjustCollect(null, PROJECT_IMPORT);
                break;
            case PROJECT_EXPORT:
                openAdjustCollect(null, PROJECT_EXPORT);
                break;
            case ADJUST_CHECK:
                List<String> checkInfos = this.checkMustInput();
                if (checkInfos != null) {
                    String errorMsg = String.join("\n", checkInfos);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                this.checkAdjustment(ADJUST_CHECK);
                break;
            case ENTRY_IMPORT:
                if(verifyPeriod()){
                    entryImport();
                }
                break;
            case ENTRY_EXPORT:
                if(verifyPeriod()){
                    entryExport();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tip and returns false when no period is selected in the head period field of the
     * current form kind.
     */
    public boolean verifyPeriod(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object value = dataEntity.get(getPeriodNameForHead());
        if(value == null || ((DynamicObjectCollection)value).size() ==0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择期间后再进行操作", "BaseEbAdjustBillEditPlugin_30", "epm-eb-formplugin", new Object[0]));
            return false;
        }else{
            return true;
        }
    }

    /**
     * Opens the generic import page for the grid. The entity key, display name and handler class
     * depend on the model kind (BG, BGM or special BGRP app versus the rest) and on whether the
     * bill type is "2". BG-side imports also pass the business model and the adjust rule id. The
     * page returns to the "importEntryEntity" callback.
     */
    private void entryImport(){
        CloseCallBack callBack = new CloseCallBack(this,"importEntryEntity");
        Map<String, Object> paramMap = new HashMap<>(16);
        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(this.getView());
        String entityKey;
        String entityName;
        if (AdjustUtil.isBGModel(this.getModelId()) || AdjustUtil.isBGMModel(this.getModelId()) || specialBGRPApp) {
            //单据编码
            entityKey = "bgm_adjustbill";
            //单据名字
            entityName = ResManager.loadKDString("全面预算调整单", "AdjustBillListPlugin_28", "epm-eb-formplugin", new Object[0]);
            boolean isBGRPBgModel = specialBGRPApp && NewEbAppUtil.isNewEbModel(getModelId());
            // Within the BG-side branch, BG models and new-EB models of the special BGRP app keep
            // the expense-budget display name, but the BG entity key.
            if (AdjustUtil.isBGModel(this.getModelId()) || isBGRPBgModel) {
                entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin", new Object[0]);
            }
            //调剂单
            if ("2".equals(getFormType())) {
                entityKey = "bgm_adjpstbill";
                //单据名字
                entityName = ResManager.loadKDString("全面预算调剂单", "AdjustBillListPlugin_29", "epm-eb-formplugin", new Object[0]);
                if (AdjustUtil.isBGModel(this.getModelId()) || isBGRPBgModel) {
                    entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin", new Object[0]);
                }
            }
            paramMap.put("bizmodel", getBizModelId());
            //处理器
            paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryImportHandler");
            //调整规则
            Object adjustrule = this.getModel().getDataEntity().get("adjustrule");
            if (adjustrule != null) {
                paramMap.put("adjustrule", ((DynamicObject) adjustrule).getLong("id"));
            }
        } else {
            //单据编码
            entityKey = "eb_adjustbill";
            //单据名字
            entityName = ResManager.loadKDString("费用预算调整单", "AdjustBillListPlugin_26", "epm-eb-formplugin", new Object[0]);
            //调剂单
            if ("2".equals(getFormType())) {
                entityKey = "eb_adjpstbill";
                entityName = ResManager.loadKDString("费用预算调剂单", "AdjustBillListPlugin_27", "epm-eb-formplugin", new Object[0]);
            }
            //处理器
            paramMap.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustEntryImportHandler");
        }

        paramMap.put("model", getModelId());
        paramMap.put("bizModel", getBizModelId());
        paramMap.put("billtype", getFormType());
        paramMap.put("importCategory", "adjustEntryEntity");
        paramMap.put("entityKey", entityKey);
        BillImpExpUtils.openImportPage(this.getView(), entityKey, entityName, paramMap, callBack);
    }

    /**
     * Exports the grid through the export start chosen for the bill key. The "exportEntry" flag
     * makes changeDataB4SaveData rebuild the detail entry even if nothing changed, so the export
     * reads current data. An empty grid shows a tip and exports nothing.
     */
    private void entryExport() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            getView().showTipNotification(ResManager.loadKDString("无可引出数据", "BaseEbAdjustBillEditPlugin_31", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put("exportEntry","true");
        changeDataB4SaveData();
        Map<String, Object> params = new HashMap<>(16);
        String billKey;
        boolean specialBGRPApp = NewEbAppUtil.isSpecialBGRPApp(this.getView());
        params.put("model", getModelId());
        if (AdjustUtil.isBGModel(this.getModelId()) || AdjustUtil.isBGMModel(this.getModelId()) || specialBGRPApp) {
            //单据编码
            billKey = "bgm_adjustbill";
            if ("2".equals(getFormType())){
                billKey = "bgm_adjpstbill";
            }
            params.put("bizmodel", getBizModelId());
            params.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.OverallBudgetAdjustEntryExportHandler");
        } else {
            //单据编码
            billKey = "eb_adjustbill";
            if ("2".equals(getFormType())) {
                billKey = "eb_adjpstbill";
            }
            //处理器
            params.put("IMPORTHANDLERCLASSNAME", "kd.epm.eb.formplugin.bgadjust.impexp.ExpenseBudgetAdjustEntryExportHandler");
        }

        params.put("specialBGRPApp", String.valueOf(specialBGRPApp));
        params.put("billtype", getFormType());
        params.put("dataModel", dataModel);
        params.put("exportCategory", "adjustEntryEntity");
        BillExportStart entryExportStart = BillImpExpStarFactory.getExportStart(billKey, params);
        entryExportStart.exportData(this.getView(), params);
    }

    /**
     * Opens the user and department list as a modal form. The department is passed only together
     * with a user, and the position only together with both. The chosen values come back through
     * the "switchdept" callback.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("switchdept".equals(key)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId("eb_userdeptlist");
            Object user = this.getModel().getValue("applier");
            Object dept = this.getModel().getValue("department");
            String position = (String)this.getModel().getValue("position");
            if(user instanceof DynamicObject){
                formShowParameter.setCustomParam("user",((DynamicObject) user).getString("id"));
                if(dept instanceof DynamicObject){
                    formShowParameter.setCustomParam("dept.id",((DynamicObject) dept).getString("id"));
                    if(position != null){
                        formShowParameter.setCustomParam("position", position);
                    }
                }
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "switchdept"));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Key lists are refreshed first, because the checks and changeDataB4SaveData read them. Save
     * and submit then run in this order: header and amount checks, write-permission check on every
     * row, removal of empty rows, unfolding into the detail entry, and a check that the stored
     * bill can still be edited. Submit also runs the mandatory-field and adjustment checks, the
     * organisation permission check, bill numbering and the fill step of
     * AdjustUtil.fillEntityBailOrg. Any exception inside the submit block is logged and cancels
     * the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject)(this.getModel().getValue("model"))).getString("reporttype"))){
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
            this.periodGroupKeys = new String[]{"period","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "period";
        }else {
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account", "Metric"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6",
                    "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12",
                    "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18",
                    "customdim19", "customdim20", "customdim21", "customdim22", "customdim23", "customdim24", "customdim25",
                    "customdim26", "customdim27", "customdim28", "customdim29", "customdim30", "customdim31", "customdim32",
                    "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39",
                    "customdim40", "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46",
                    "customdim47", "customdim48", "customdim49", "customdim50"));
            this.periodGroupKeys = new String[]{"budgetperiod","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "budgetperiod";
        }
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType) || SUBMIT_BAR.equals(opType)) {
            // beforeCheck cancels the operation and shows its own message, so only a return is
            // needed here.
            if (!this.beforeCheck(args)) {
                return;
            }
            List<String> errors = checkDimPerm();
            if (CollectionUtils.isNotEmpty(errors)) {
                args.setCancel(true);
                this.getView().showErrorNotification(String.join("\n", errors));
                return;
            }
            this.clearEmptyRow();
            this.changeDataB4SaveData();
            // Compares against the stored record rather than the form. A bill whose stored status
            // has left SAVE and NOPASS meanwhile is not overwritten.
            if (this.checkBillIsCommited()) {
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("当前单据非暂存或审核不通过状态，请退出并刷新列表", "BaseEbAdjustBillEditPlugin_8", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String billStatus = (String) this.getModel().getValue("billstatus");
            // A rejected (NOPASS) bill is switched back to SAVE before it is saved again. On
            // submit, the record is also saved right away with that status.
            if(AdjustBillStateEnum.NOPASS.getShortNumber().equals(billStatus)){
                this.getModel().setValue("billstatus", AdjustBillStateEnum.SAVE.getShortNumber());
                if (SUBMIT_BAR.equals(opType)) {
                    DynamicObject dataEntity = this.getModel().getDataEntity();
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }
            }
            if (SUBMIT_BAR.equals(opType)) {
                List<String> checkInfos = this.checkMustInput();
                if (checkInfos != null) {
                    args.setCancel(true);
                    String errorMsg = String.join("\n", checkInfos);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }
                try {
                    boolean hasError = this.checkAdjustment(SUBMIT_BAR);
                    if (hasError) {
                        args.setCancel(true);
                        return;
                    }else{
                        // isCheckModel returns false only when a form plugin implementing
                        // EpmCustomInterface reports isCheckOrg as true. In that case the user
                        // needs permission on the bill's company.
                        if (!this.isCheckModel()) {
                            Object company = this.getModel().getValue("company");
                            long id = 0L;
                            if (company != null) {
                                id = ((DynamicObject) company).getLong("id");
                            }
                            String entityNumber = ((BaseView)this.getView()).getFormId();
                            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
                            int i = PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "DIM_ORG", id, getBizAppId(), entityNumber, "47156aff000000ac");
                            // A result of 0 means no permission. The exception is caught by the
                            // surrounding catch, which shows the message and cancels the submit.
                            if (i == 0){
                                String permDesc=  ResManager.loadKDString("新增","EBPermission_7","epm-eb-common", new Object[0]);
                                throw new KDBizException(ResManager.loadResFormat("无“%1”的“%2”权限，请联系管理员。", "EBPermission_1", "epm-eb-common", met.getDisplayName(),permDesc));
                            }
                        }
                        DynamicObject dataEntity = this.getModel().getDataEntity();
                        String billno = dataEntity.getString("billno");
                        // A bill submitted without a prior save has no number yet, so one is taken
                        // from the code rule service.
                        if(StringUtils.isEmpty(billno)){
                            //直接保存提交需要生成单据编码
                            final ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
                            String billNumber = service.getNumber(this.getView().getEntityId(), dataEntity, null);
                            dataEntity.set("billno", billNumber);
                        }
                        AdjustUtil.fillEntityBailOrg(getModelId(), dataEntity);
                    }
                } catch (Exception ex) {
                    log.error("checkAdjustment error: ",ex);
                    this.getView().showErrorNotification(ex.getMessage());
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Requires a model, and a business model when the model is not EB. It then limits the integer
     * part of every final amount to 13 characters. For example, "12345678901234.50" has a 14-digit
     * integer part and is rejected with the 1-based row number. Every failure cancels the
     * operation and returns false.
     */
    private boolean beforeCheck(BeforeDoOperationEventArgs args) {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "BaseEbAdjustBillEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }

        if (!BizModel.isEBByModel(model)) {
            DynamicObject busModel = (DynamicObject) this.getModel().getValue("bizmodel");
            if (busModel == null ) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "BaseEbAdjustBillEditPlugin_10", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return false;
            }
        }

        //校验调整后金额的整数位长度
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (!entryRows.isEmpty()) {
            int rowIndex = 1;
            for (DynamicObject row : entryRows) {
                for (int i = 1; i <= PERIOD_GROUP_COUNTS; i++) {
                    Object finalData = row.get("adjfinaldata" + i);
                    if(finalData != null) {
                        String finalDataStr = finalData.toString();
                        if (finalDataStr.contains(".")) { // 判断是否存在小数点
                            finalDataStr = finalDataStr.substring(0, finalDataStr.indexOf("."));
                        }
                        if (finalDataStr.length() > 13) {
                            this.getView().showTipNotification(ResManager.loadResFormat("第%1行调整后整数长度大于13位", "BaseEbAdjustBillEditPlugin_27", "epm-eb-formplugin", rowIndex));
                            args.setCancel(true);
                            return false;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return true;
    }

    /**
     * Opens the collect dialog for project import or export. Non-expense forms need a business
     * model first. The dialog gets the model, custom dimension info, page id and subclass
     * parameters, and its result returns through "entryWin". For export without explicit objects,
     * the current grid is passed only when every row has entity and account and, on expense forms,
     * all cached custom dimensions; otherwise it throws.
     */
    public void openAdjustCollect(DynamicObjectCollection dynamicObjects, String opType) {
        if (!isExpenseBudget() && 0 == getBizModelId()){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型", "BaseEbAdjustBillEditPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("custom", this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE));
        formShowParameter.setCustomParam("pageId", this.getView().getPageId());
        this.setFormShowParameter(formShowParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "entryWin"));
        if (opType.equals(PROJECT_EXPORT)) {
            if (dynamicObjects != null) {
                formShowParameter.setCustomParam("agjustList", SerializationUtils.serializeToBase64(dynamicObjects));
                formShowParameter.setCustomParam("ag", "1");
            } else {
                int count = 0;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                DynamicInfoCollection customDimsInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE));
                int size = customDimsInfo.getValues().size();
                for (DynamicObject dynamicObject : entryEntity) {
                    String adjentity = dynamicObject.getString("adjentity.id");
                    String adjaccount = dynamicObject.getString("adjaccount.id");
                    if (StringUtils.isEmpty(adjentity) || StringUtils.isEmpty(adjaccount)) {
                        count++;
                    }
                    // count grows for each missing required value. Any non-zero count, or an empty
                    // grid, stops the export.
                    if (size > 0) {
                        for (int i = 1; i <= size; i++) {
                            String objectString = dynamicObject.getString("adjcustomdim" + i + ".id");
                            if (isExpenseBudget() && StringUtils.isEmpty(objectString)) {
                                count++;
                            }
                        }
                    }
                }
                if (entryEntity.size() != 0 && count == 0) {
                    formShowParameter.setCustomParam("agjustList", SerializationUtils.serializeToBase64(entryEntity));
                    formShowParameter.setCustomParam("ag", "1");
                } else {
                    throw new KDBizException(ResManager.loadKDString("请先填写完整调整明细", "BaseEbAdjustBillEditPlugin_11", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        this.getView().showForm(formShowParameter);
    }

    public abstract void setFormShowParameter(FormShowParameter formShowParameter);

    /**
     * Copies year, currency and both period selections from the current user's latest bill (latest
     * applydate) with the same model and bill type. The periods are then set up as after a manual
     * change: pick the control version, rebuild and clear the columns, and recompute budgets. With
     * no earlier bill nothing changes.
     */
    private void setUserSelect() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", "=", getModelId()));
        qfBuilder.add(new QFilter("applier", "=", UserUtils.getUserId()));
        qfBuilder.add(new QFilter("billtype", "=", getFormType()));
        DynamicObject[] adjustBillArr = BusinessDataServiceHelper.load(!isExpenseBudget() ? "bgm_adjustbill" : "eb_adjustbill"
                , "id,model,year,currency,multperiod,applydate,budgetperiods", qfBuilder.toArray(), "applydate desc"
                , 1);
        if (adjustBillArr.length > 0) {
            DynamicObject dynamicObject = adjustBillArr[0];
            this.getModel().setValue("year", dynamicObject.get("year"));
            this.getModel().setValue("currency", dynamicObject.get("currency"));
            this.getModel().setValue("multperiod", dynamicObject.get("multperiod"));
            this.getModel().setValue("budgetperiods", dynamicObject.get("budgetperiods"));
            this.selectControlVersions();
            adjustPeriodGroup(true);
            clearAdjDataWhenDimChanged(-1);
            changeBudgetData(-1);
        }
    }

    /**
     * Picks the control version whose validity range overlaps the span of the selected periods. It
     * needs at least two period dates from getPeriodDateList and uses the earliest and latest.
     * Version times are cut to whole days by formatting and re-parsing as "yyyy/MM/dd". Only when
     * exactly one version overlaps is it applied. It is cleared instead when the user's write
     * permission set exists and excludes it; a null permission set counts as no restriction.
     */
    public void selectControlVersions() {
        List<Date> periodDateList = this.getPeriodDateList();
        if(periodDateList.size() < 2){
            return;
        }
        periodDateList = periodDateList.stream().sorted().collect(Collectors.toList());
        Date startDate = periodDateList.get(0);
        Date endDate = periodDateList.get(periodDateList.size() - 1);
        List<Long> versionList = new ArrayList<>();
        QFBuilder qfBuilder = new QFBuilder("model", "=", this.getModelId());
        if(!isExpenseBudget()) qfBuilder.add("bussmodel", "=", this.getBizModelId());
        DynamicObjectCollection controlVersions = QueryServiceHelper.query("eb_controlversion",
                "model,version,effectivetime,invalidtime", qfBuilder.toArray());
        for (DynamicObject versionObj : controlVersions) {
            try {
                Date effectiveTime = (Date)versionObj.get("effectivetime");
                Date effectiveDate = null;
                if(effectiveTime != null) {
                    effectiveDate = DateTimeUtils.parseDate(DateTimeUtils.format(effectiveTime, "yyyy/MM/dd"), "yyyy/MM/dd");
                }
                Date invalidTime = (Date)versionObj.get("invalidtime");
                Date invalidDate = null;
                if(invalidTime != null) {
                    invalidDate = DateTimeUtils.parseDate(DateTimeUtils.format(invalidTime, "yyyy/MM/dd"), "yyyy/MM/dd");
                }
                if(isDateCross(startDate, endDate, effectiveDate, invalidDate)){
                    versionList.add((Long) versionObj.get("version"));
                }
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        // Zero or several overlapping versions leave the current version unchanged.
        if (versionList.size() == 1) {
            Long bizModelId = isExpenseBudget() ? 0L : this.getBizModelId();
            Set<Long> writePermMembIds = DimMembPermHelper.getPermMembIds(
                    SysDimensionEnum.Version.getNumber(), this.getModelId(), bizModelId, DataPermTypeEnum.WRITE, true);
            if(writePermMembIds != null && !writePermMembIds.contains(versionList.get(0))){
                this.getModel().setValue("version", null);
            }else{
                this.getModel().setValue("version", versionList.get(0));
            }
            this.getView().updateView();
        }
    }

    public abstract List<Date> getPeriodDateList();

    //判断期间区间与版本的生效区间是否有交叉
    public boolean isDateCross(Date startDate, Date endDate, Date effectDate, Date invalidDate) {
        boolean flag = false;
        long startTime = startDate.getTime();
        long endTime = endDate.getTime();
        long effectTime = 0;
        if(effectDate != null) {
            effectTime = effectDate.getTime();
        }
        if (invalidDate != null) {
            long invalidTime = invalidDate.getTime();
            if (((startTime <= effectTime && effectTime <= endTime)
                    || (startTime <= invalidTime && invalidTime <= endTime))
                    || (effectTime <= startTime && startTime <= invalidTime)
                    || (effectTime <= endTime && endTime <= invalidTime)) {
                flag = true;
            }
        } else {
            if ((startTime <= effectTime && effectTime <= endTime)
                    || (effectTime <= startTime)) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * A new bill (id 0) is never treated as committed. Otherwise it is committed when no stored
     * record with this id has status SAVE or NOPASS.
     */
    private boolean checkBillIsCommited() {
        Long billId = (Long) this.getModel().getValue("id");
        if (!billId.equals(0L)) {
            QFBuilder qb = new QFBuilder("id", "=", billId);
            qb.add("billstatus", "in", new String[]{AdjustBillStateEnum.SAVE.getShortNumber(), AdjustBillStateEnum.NOPASS.getShortNumber()});
            return !QueryServiceHelper.exists("eb_adjustbill", qb.toArray());
        }
        return false;
    }

    /**
     * After a save or submit, the bill is marked unchanged and the controls are locked again from
     * the new status. Submit also refreshes the workflow panel, because the status it sets shows
     * the right-hand panel.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            this.getModel().setDataChanged(false);
            this.changeItemStatusByFormType();
        } else if (SUBMIT_BAR.equals(opType)) {
            this.getModel().setDataChanged(false);
            this.changeItemStatusByFormType();
            setWorkFlowVisible();
        }

    }

    /**
     * 检查单据中的必填项是否填写
     */
    public List<String> checkMustInput() {
        DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(ENTRY_ENTITY);
        int rowNum = 1;
        StringBuilder errorInfo = new StringBuilder();
        List<String> errorList = new ArrayList<>(16);
        if (entryRows.isEmpty()) {
            errorList.add(ResManager.loadKDString("明细分录不能为空", "BaseEbAdjustBillEditPlugin_12", "epm-eb-formplugin", new Object[0]));
            return errorList;
        }
        boolean needGroupNum = getFormType().equals(EbAdjBillTypeEnum.adjpst.getNumber());
        for (DynamicObject row : entryRows) {
            errorInfo.append(ResManager.loadKDString("第", "BaseEbAdjustBillEditPlugin_13", "epm-eb-formplugin", new Object[0])).append(rowNum).append(ResManager.loadKDString("行[", "BaseEbAdjustBillEditPlugin_14", "epm-eb-formplugin", new Object[0]));
            this.setErrorInfoForRowDim(row, errorInfo, customDims, rowNum - 1);
            boolean hasData = false;
            for (int i = 1; i <= PERIOD_GROUP_COUNTS; i++) {
                Object val = row.get("adjadjustdata" + i);
                if (val != null && BigDecimal.ZERO.compareTo((BigDecimal) val) != 0) {
                    hasData = true;
                    break;
                }
            }
            if (!hasData) {
                if (EbAdjBillTypeEnum.adjust.getNumber().equals(getFormType())) {
                    errorInfo.append(ResManager.loadKDString("调整数、", "BaseEbAdjustBillEditPlugin_15", "epm-eb-formplugin", new Object[0]));
                } else {
                    errorInfo.append(ResManager.loadKDString("调剂数、", "BaseEbAdjustBillEditPlugin_16", "epm-eb-formplugin", new Object[0]));
                }
            }
            if (needGroupNum) {
                Object val = row.get("adjgroupnum");
                if (val == null || "".equals(val)) {
                    errorInfo.append(ResManager.loadKDString("调剂组号、", "BaseEbAdjustBillEditPlugin_17", "epm-eb-formplugin", new Object[0]));
                }
            }
            // If the last character is still "[", nothing was appended and the row produces no
            // message. The builder is reset for the next row either way.
            if (errorInfo.charAt(errorInfo.length() - 1) != '[') {
                errorInfo.setCharAt(errorInfo.length() - 1, ']');
                errorInfo.append(ResManager.loadKDString("未填", "BaseEbAdjustBillEditPlugin_18", "epm-eb-formplugin", new Object[0]));
                errorList.add(errorInfo.toString());
            }
            rowNum++;
            errorInfo.setLength(0);
        }
        if (errorList.isEmpty()) {
            return null;
        } else {
            return errorList;
        }
    }

    /**
     * Appends the missing dimension names of one row, each followed by a one-character separator,
     * because checkMustInput turns the last character into "]".
     */
    public abstract void setErrorInfoForRowDim(DynamicObject row, StringBuilder errorInfo, DynamicInfoCollection customDims, int rowIndex);

    /**
     * 保存前，将单据体按期间展开写入调整明细分录
     */
    public void changeDataB4SaveData() {
        IDataModel dataModel = this.getModel();
        MainEntityType mainType = this.getModel().getDataEntityType();
        DynamicProperty prop = mainType.getProperty(ENTRY_ENTITY);
        DynamicObjectCollection dataRows = (DynamicObjectCollection) prop.getValueFast(dataModel.getDataEntity(true));
        List<String> propKeys = new ArrayList<>(this.entryEntityKeys);
        Collections.addAll(propKeys, "groupnum",  getPeriodNameForGroup(), "budgetbalance",
                "budgetdata", "adjustdata", "finaldata", "adjexplain", ORDER_SIGN_KEY);
        DynamicInfoCollection entryRowInfo = new DynamicInfoCollection(ResManager.loadKDString("将单据体转换为要存储的多行记录"
                , "BaseEbAdjustBillEditPlugin_19", "epm-eb-formplugin", new Object[0]), propKeys.toArray(new String[1]));
        int periodSize = ((DynamicObjectCollection) dataModel.getValue(getPeriodNameForHead())).size();
        int propCounts = entryRowInfo.getProps().size();
        int rowNum = 0;
        boolean isEntryChanged = false;
        for (DynamicObject row : dataRows) {
            if (row.getDataEntityState().isBizChanged()) {
                isEntryChanged = true;
            }
            // With no period selected, each row still yields one record carrying only its
            // dimension values. That record has no order sign, so backFillData places it by
            // position.
            if (periodSize == 0) {
                List<Object> infoVals = new ArrayList<>(propCounts);
                for (String key : this.entryEntityKeys) {
                    infoVals.add(row.get("adj" + key));
                }
                entryRowInfo.addInfo(infoVals.toArray());
            } else {
                for (int i = 1; i <= periodSize; i++) {
                    List<Object> infoVals = new ArrayList<>(propCounts);
                    for (String key : this.entryEntityKeys) {
                        infoVals.add(row.get("adj" + key));
                    }
                    // A slot with no period object produces no record, so its amounts are not
                    // stored.
                    DynamicObject period = row.getDynamicObject("adj" + getPeriodNameForGroup() + i);
                    infoVals.add(row.get("adjgroupnum"));
                    if(period != null){
                        infoVals.add(period);
                    }else{
                        continue;
                    }
                    infoVals.add(row.getBigDecimal("adjbudgetbalance" + i));
                    infoVals.add(row.getBigDecimal("adjbudgetdata" + i));
                    infoVals.add(row.getBigDecimal("adjadjustdata" + i));
                    infoVals.add(row.getBigDecimal("adjfinaldata" + i));
                    infoVals.add(row.getString("adjadjexplain" + i));
                    infoVals.add(rowNum + ":" + i);
                    entryRowInfo.addInfo(infoVals.toArray());
                }
            }
            // Each row is marked through setBizChanged(2, true), so the row counts as changed for
            // the bill's own save.
            row.getDataEntityState().setBizChanged(2, true);
            rowNum++;
        }
        // The detail entry is deleted and recreated in full, with the rows created in one batch
        // and filled field by field from the collected records.
        if (isEntryChanged || this.getPageCache().get(ROW_NUM_CHANGE_CACHE) != null ||this.isCopyNew() || this.getPageCache().get("exportEntry") != null) {
            dataModel.deleteEntryData(ADJ_DETAIL_ENTITY);
            if(entryRowInfo.getValues().size() > 0){
                dataModel.batchCreateNewEntryRow(ADJ_DETAIL_ENTITY, entryRowInfo.getValues().size());
                rowNum = 0;
                for(DynamicInfoCollection.InfoObject row : entryRowInfo.getValues()){
                    DynamicObject newRow = dataModel.getEntryRowEntity(ADJ_DETAIL_ENTITY, rowNum++);
                    for(String key : entryRowInfo.getProps()){
                        newRow.set(key,row.getValueByPropName(key));
                    }
                }
            }
            this.getPageCache().remove(ROW_NUM_CHANGE_CACHE);
            this.getPageCache().remove("exportEntry");
            this.getPageCache().remove("isCopyNew");
        }
    }

    //eb 期间字段为multperiod
    private String getPeriodNameForHead(){
        return isExpenseBudget() ? "multperiod" : "budgetperiods";
    }
    //eb 期间字段为period
    private String getPeriodNameForGroup(){
        return isExpenseBudget() ? "period" : "budgetperiod";
    }

    /**
     * Deletes grid rows that have no dimension value and a zero adjust and final amount in every
     * slot up to the size of "multperiod". All such indexes are collected first and deleted in one
     * call, so the indexes stay valid while scanning.
     */
    private void clearEmptyRow() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection rows = dataModel.getEntryEntity(ENTRY_ENTITY);
        if (!rows.isEmpty()) {
            int periodSize = ((DynamicObjectCollection) (dataModel.getValue("multperiod"))).size();
            List<Integer> delRowIndexs = new ArrayList<>(16);
            int rowNum = 0;
            for (DynamicObject row : rows) {
                boolean isEmpty = true;
                for (String key : this.entryEntityKeys) {
                    key = "adj" + key;
                    if (row.get(key) != null) {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    for (int i = 1; i <= periodSize; i++) {
                        if(row.getBigDecimal("adjadjustdata" + i).compareTo(BigDecimal.ZERO) != 0
                                || row.getBigDecimal("adjfinaldata" + i).compareTo(BigDecimal.ZERO) != 0){
                            isEmpty = false;
                            break;
                        }
                    }
                }
                if (isEmpty) {
                    delRowIndexs.add(rowNum);
                }
                rowNum++;
            }
            if (!delRowIndexs.isEmpty()) {
                int[] indexs = new int[delRowIndexs.size()];
                for (int i = 0; i < delRowIndexs.size(); i++) {
                    indexs[i] = delRowIndexs.get(i);
                }
                dataModel.deleteEntryRows(ENTRY_ENTITY, indexs);
            }
        }

    }

    /**
     * Hook that rebuilds the custom dimension info. Callers run it after the account, periods or
     * grid contents change. It does nothing here.
     */
    public void buildCustomDimInfo() {
    }

    /**
     * 调整十九个期间
     *
     * @param needClearData 调整期间时是否清空对应的字段数据
     */
    public void adjustPeriodGroup(boolean needClearData) {
        boolean isShowBudgetBalance = Boolean.parseBoolean(this.getPageCache().get(BaseEbAdjustBillEditPlugin.IS_SHOW_BUDGET_BALANCE));
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection periods = isExpenseBudget() ?
                (DynamicObjectCollection) this.getModel().getValue("multperiod")
                : (DynamicObjectCollection) this.getModel().getValue("budgetperiods");
        int rowCount = dataModel.getEntryRowCount(ENTRY_ENTITY);
        if (needClearData) {
            for (int j = 0; j < rowCount; j++) {
                DynamicObject row = dataModel.getEntryRowEntity(ENTRY_ENTITY, j);
                for (int i = 1; i <= PERIOD_GROUP_COUNTS; i++) {
                    row.set("adj" + getPeriodNameForGroup() + i, null);
                }
            }
        }
        EntryGrid grid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int num = 1;
        List<String> groupNums = new ArrayList<>(16);
        DynamicInfoCollection periodInfos = new DynamicInfoCollection(ResManager.loadKDString("多选期间信息-id,编码，名称，序号"
                , "BaseEbAdjustBillEditPlugin_20", "epm-eb-formplugin", new Object[0]), new String[]{"id", "number", "name", "order"});
        for (DynamicObject period : periods) {
            String name = period.getString("fbasedataid.name");
            String id = period.getString("fbasedataid.id");
            String number = period.getString("fbasedataid.number");
            periodInfos.addInfo(new Object[]{id, number, name, num});
            groupNums.add("adjperiodgroup" + num);
            // Period references are set straight on the row objects, so no property change events
            // run during the rebuild.
            if (needClearData) {
                for (int i = 0; i < rowCount; i++) {
                    DynamicObject row = dataModel.getEntryRowEntity(ENTRY_ENTITY, i);
                    row.set("adj" + getPeriodNameForGroup() + num, period.get("fbasedataid"));
                }
            }
            this.getView().setVisible(isShowBudgetBalance, new String[]{"adjbudgetbalance" + num});
            grid.setColumnProperty("adjperiodgroup" + num++, "header", new LocaleString(name));
        }
        this.getView().updateView(ENTRY_ENTITY);
        invokeControlMethod(groupNums);
        this.getPageCache().put(PERIODS_INFO_CACHE, SerializationUtils.serializeToBase64(periodInfos));
    }

    /**
     * Sends a "visible" call to the grid on the client, with one entry that shows the used groups
     * and, when fewer than 19 are used, one that hides the rest. For example, three periods show
     * "adjperiodgroup1" to 3 and hide 4 to 19.
     */
    private void invokeControlMethod(List<String> groupNums) {
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> args = new HashMap<>(16);
        Map<String, Object> argTrueVals = new HashMap<>(16);
        argTrueVals.put("vi", true);
        argTrueVals.put("k", groupNums.toArray());
        args.put("o", "s");
        if (groupNums.size() < PERIOD_GROUP_COUNTS) {
            Map<String, Object> argFalseVals = new HashMap<>(16);
            argFalseVals.put("vi", false);
            List<String> falseKeys = new ArrayList<>(PERIOD_GROUP_COUNTS - groupNums.size());
            for (int i = groupNums.size() + 1; i <= PERIOD_GROUP_COUNTS; i++) {
                falseKeys.add("adjperiodgroup" + i);
            }
            argFalseVals.put("k", falseKeys.toArray());
            args.put("v", new Object[]{argTrueVals, argFalseVals});
        } else {
            args.put("v", new Object[]{argTrueVals});
        }
        JSONObject jsonObj = new JSONObject(args);
        clientViewProxy.invokeControlMethod(ENTRY_ENTITY, "visible", new Object[]{new Object[]{jsonObj}});
    }

    /**
     * 获取缓存的期间信息
     *
     * @return
     */
    public DynamicInfoCollection getCachePeriodInfo() {
        DynamicInfoCollection periodInfos;
        String periodStr = this.getPageCache().get(PERIODS_INFO_CACHE);
        if (periodStr == null) {
            periodInfos = new DynamicInfoCollection(ResManager.loadKDString("多选期间信息-id,编码，名称，序号"
                    , "BaseEbAdjustBillEditPlugin_20", "epm-eb-formplugin", new Object[0]), new String[]{"id", "number", "name", "order"});
        } else {
            periodInfos = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(periodStr);
        }
        return periodInfos;
    }

    /**
     * 更新用户信息
     */
    public void updateUserInfoObject() {
        IDataModel dataModel = this.getModel();
        try {
            BasicInfoHelper.setFormInfo(dataModel, this.getView(), true);
        } catch (KDBizException ex) {
            this.getView().showTipNotification(ex.getMessage());
        }
    }

    /**
     * 显示用户信息
     */
    public void updateUserInfoShow() {
        IDataModel dataModel = this.getModel();
        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if (object == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取用户信息失败", "BaseEbAdjustBillEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Label label = (Label) this.getControl("appliertag");
        label.setText(object.getString("name"));
        label = (Label) this.getControl("userphone");
        label.setText(object.getString("phone"));
        Image pic = (Image) this.getControl("userpic");
        Long userId = object.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // Looks up the avatar path for the single user id. A missing entry gives a null URL for
        // the image.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));
        label = (Label) this.getControl("positiontag");
        label.setText((String) dataModel.getValue("position"));
        label = (Label) this.getControl("companytag");
        object = (DynamicObject) dataModel.getValue("company");
        if (object != null) {
            label.setText(object.getString("name"));
        }
        object = (DynamicObject) dataModel.getValue("department");
        label = (Label) this.getControl("departmenttag");
        if (object != null) {
            label.setText(object.getString("name"));
        }
    }

    /**
     * The order on open is: refresh the key lists and the balance flag, show user info, and
     * complete the detail records for missing periods (addEmptyData). After that it lays out the
     * period columns without clearing, runs the subclass hook, and folds the detail into the grid.
     * Last come the reason styles, F7 visibility and the adjust cache. addEmptyData must run
     * before backFillData so every grid row gets all its period slots.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject)(this.getModel().getValue("model"))).getString("reporttype"))){
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
            this.periodGroupKeys = new String[]{"period","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "period";
        }else {
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account", "Metric"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6",
                    "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12",
                    "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18",
                    "customdim19", "customdim20", "customdim21", "customdim22", "customdim23", "customdim24", "customdim25",
                    "customdim26", "customdim27", "customdim28", "customdim29", "customdim30", "customdim31", "customdim32",
                    "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39",
                    "customdim40", "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46",
                    "customdim47", "customdim48", "customdim49", "customdim50"));
            this.periodGroupKeys = new String[]{"budgetperiod","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "budgetperiod";
        }
        boolean isEbParam = this.isExpenseBudget() || AdjustUtil.isBGModel(this.getModelId());
        boolean isShowBudgetBalance = ControlParamsSettingUtil.isShowBudgetBalance(this.getModelId(), this.getFormType(), isEbParam);
        this.getPageCache().put(BaseEbAdjustBillEditPlugin.IS_SHOW_BUDGET_BALANCE, isShowBudgetBalance ? "true" : "false");
        this.updateUserInfoShow();
        this.addEmptyData();
        this.adjustPeriodGroup(false);
        this.updateDataAfterOpen();
        this.backFillData(false);
        this.checkAllAdjDataStyle();
        this.setF7Visible();
        cachePeriodAdjustDataMap();
    }

    /**
     * Restyles every cell from period 1 to the cached period count in every row, by passing one
     * shared column list for all rows.
     */
    private void checkAllAdjDataStyle() {
        int periodCount = this.getCachePeriodInfo().getValues().size();
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        Map<Integer, List<String>> position = new HashMap<>(16);
        List<String> colNums = new ArrayList<>(10);
        for (int i = 1; i <= periodCount; i++) {
            colNums.add(String.valueOf(i));
        }
        for (int i = 0; i < rowCount; i++) {
            position.put(i, colNums);
        }
        this.checkReasonAndSetStyle(position);
    }

    /**
     * Adds the detail records that are missing for some selected periods. Records are grouped by
     * the row part of their order sign, and the first record of each row serves as the template.
     * For example, with three periods and records "0:1" and "0:3", a record "0:2" is added with
     * the template's dimensions and group number and the second selected period, but no amounts.
     * Records without an order sign are ignored.
     */
    private void addEmptyData() {
        DynamicObject billEntity = this.getModel().getDataEntity();
        DynamicObjectCollection adjDetail = billEntity.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);
        Map<String, Set<Integer>> rowPeriodGroupCount = new HashMap<>(16);
        Map<String, DynamicObject> rowData4Copy = new HashMap<>(16);
        for (DynamicObject row : adjDetail) {
            String orderSign = row.getString(ORDER_SIGN_KEY);
            if (StringUtils.isNotEmpty(orderSign)) {
                String[] split = orderSign.split(":");
                String rowNum = split[0];
                String periodOrder = split[1];
                if (!rowData4Copy.containsKey(rowNum)) {
                    rowData4Copy.put(rowNum, row);
                }
                Set<Integer> countNum = rowPeriodGroupCount.computeIfAbsent(rowNum, key -> new HashSet<>(16));
                countNum.add(Integer.valueOf(periodOrder));
            }
        }
        List<DynamicObject> periodObjs = loadPeriodObjs();
        for (Map.Entry<String, Set<Integer>> groupCount : rowPeriodGroupCount.entrySet()) {
            String rowNum = groupCount.getKey();
            Set<Integer> countNum = groupCount.getValue();
            DynamicObject copySource = rowData4Copy.get(rowNum);
            // Rows that already have a record for every selected period are skipped.
            if (countNum.size() == periodObjs.size() || copySource == null) {
                continue;
            }
            for (int i = 1; i <= periodObjs.size(); i++) {
                if (countNum.contains(i)) {
                    continue;
                }
                DynamicObject newRow = adjDetail.addNew();
                for (String key : this.entryEntityKeys) {
                    newRow.set(key, copySource.get(key));
                }
                newRow.set("groupnum", copySource.get("groupnum"));
                newRow.set(ORDER_SIGN_KEY, rowNum + ":" + i);
                newRow.set(this.periodKey, periodObjs.get(i - 1));
            }
        }
    }

    /**
     * 反写数据
     */
    public void backFillData(boolean needQuery) {
        DynamicObject billEntity = this.getModel().getDataEntity();
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection adjDetail = billEntity.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);
        if (adjDetail.isEmpty()) {
            return;
        }
        List<String> keyList = new ArrayList<>(this.entryEntityKeys);
        Collections.addAll(keyList, "groupnum", "row",  "peroids");
        DynamicInfoCollection rowInfoObjects = new DynamicInfoCollection(ResManager.loadKDString("抽取行信息-组织，预算科目,度量,自定义维度1-8,分组编号,同行标志,期间列表"
                , "BaseEbAdjustBillEditPlugin_23", "epm-eb-formplugin", new Object[0]), keyList.toArray(new String[1]));
        int rowIndex = 0;
        Map<Object,DynamicObject> cacheDynamicObject = null;
        if(needQuery) {
            cacheDynamicObject = AdjustImpExpUtil.getCacheDynamicObject(adjDetail, this.entryEntityKeys);
        }
        for (DynamicObject row : adjDetail) {
            String orderSign = row.getString(ORDER_SIGN_KEY);
            String rowNum;
            String periodOrder = null;
            if (StringUtils.isNotEmpty(orderSign)) {
                String[] split = orderSign.split(":");
                rowNum = split[0];
                periodOrder = split[1];
            } else {
                rowNum = String.valueOf(rowIndex);
            }
            // Looks up the group by the row string of the order sign, so records of one grid row
            // join a single group even when they are not next to each other.
            DynamicInfoCollection.InfoObject info = rowInfoObjects.getInfoByOneProp("row", rowNum);
            if (info == null) {
                List<Object> entryCommonVals = new ArrayList<>(10);
                for (String key : this.entryEntityKeys) {
                    if(!needQuery) {
                        entryCommonVals.add(row.get(key));
                    }else{
                        Object object = row.get(key);
                        if(object instanceof DynamicObject){
                            Object id = ((DynamicObject) object).get("id");
                            if(cacheDynamicObject != null){
                                entryCommonVals.add(cacheDynamicObject.get(id));
                            }
                        }else {
                            entryCommonVals.add(object);
                        }

                    }
                }
                entryCommonVals.add(row.get("groupnum"));
                entryCommonVals.add(rowNum);
                if (StringUtils.isNotEmpty(orderSign)) {
                    DynamicInfoCollection periodInfos = new DynamicInfoCollection(ResManager.loadKDString("期间分组信息，期间、预算数、调整数、调整后、调整原因、顺序"
                            , "BaseEbAdjustBillEditPlugin_24", "epm-eb-formplugin", new Object[0]),
                            new String[]{getPeriodNameForGroup(), "budgetbalance", "budgetdata", "adjustdata", "finaldata", "adjexplain", ORDER_SIGN_KEY});
                    List<Object> periodGroupVals = new ArrayList<>(10);
                    for (String key : periodGroupKeys) {
                        periodGroupVals.add(row.get(key));
                    }
                    // The period order from the sign is stored as text and later appended to the
                    // field names. For example, order "3" with key "adjustdata" fills
                    // "adjadjustdata3".
                    periodGroupVals.add(periodOrder);
                    periodInfos.addInfo(periodGroupVals.toArray());
                    entryCommonVals.add(periodInfos);
                }
                rowInfoObjects.addInfo(entryCommonVals.toArray());
            } else {
                if (StringUtils.isNotEmpty(orderSign)) {
                    DynamicInfoCollection periodInfos = (DynamicInfoCollection) info.getValueByPropName("peroids");
                    List<Object> periodGroupVals = new ArrayList<>(10);
                    for (String key : periodGroupKeys) {
                        periodGroupVals.add(row.get(key));
                    }
                    periodGroupVals.add(periodOrder);
                    periodInfos.addInfo(periodGroupVals.toArray());
                }
            }
        }
        int entryRowCounts = rowInfoObjects.getValues().size();
        dataModel.deleteEntryData(ENTRY_ENTITY);
        dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, entryRowCounts);
        for (int rowNum = 0; rowNum < entryRowCounts; rowNum++) {
            DynamicInfoCollection.InfoObject row = rowInfoObjects.getInfoByOneProp("row", String.valueOf(rowNum));
            if (row != null) {
                DynamicObject rowObj = dataModel.getEntryRowEntity(ENTRY_ENTITY, rowNum);
                for (String key : this.entryEntityKeys) {
                    rowObj.set("adj" + key, row.getValueByPropName(key));
                }
                rowObj.set("adjgroupnum", row.getValueByPropName("groupnum"));
                DynamicInfoCollection periodGroups = (DynamicInfoCollection) row.getValueByPropName("peroids");
                if (periodGroups != null) {
                    for (DynamicInfoCollection.InfoObject group : periodGroups.getValues()) {
                        String order = (String) group.getValueByPropName(ORDER_SIGN_KEY);
                        for (String key : periodGroupKeys) {
                            rowObj.set("adj" + key + order, group.getValueByPropName(key));
                        }
                    }
                }
            }
        }
        // When the bill was opened for editing, the rebuild counts as unchanged data, so closing
        // without edits asks for nothing.
        this.getView().updateView(ENTRY_ENTITY);
        if (this.getView().getFormShowParameter().getStatusValue() == OperationStatus.EDIT.getValue()){
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Loads the selected periods' member objects from the cache of the period or budget period
     * tree entity, in the order they were selected. A missing id gives a null entry at its
     * position, so the list still lines up with the period order.
     */
    private List<DynamicObject> loadPeriodObjs() {
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection periods = (DynamicObjectCollection) dataModel.getValue(getPeriodNameForHead());
        List<Long> ids = new ArrayList<>(periods.size());
        periods.forEach((DynamicObject info) -> ids.add(info.getLong("fbasedataid.id")));
        String entityKey = isExpenseBudget() ? SysDimensionEnum.Period.getMemberTreemodel() : SysDimensionEnum.BudgetPeriod.getMemberTreemodel();
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache(ids.toArray(), entityKey);
        List<DynamicObject> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            result.add(objs.get(id));
        }
        return result;
    }


    public void updateDataAfterOpen() {
    }

    /**
     * Caches the indexes of rows that have a value in every applicable dimension field. Applicable
     * means Entity, Account, Metric (when in the key list) and the cached custom dimensions. For
     * the detail entry the "adj" prefix is removed, so "adjAccount" is read as "Account". If no
     * row is complete the cache entry is set to null; an empty entry leaves the cache as it was.
     */
    public void checkRowsCompleted(String entryEntity) {
        boolean needReplace = StringUtils.equals(ADJ_DETAIL_ENTITY, entryEntity);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        if (!rows.isEmpty()) {
            Set<Integer> rowNums = new HashSet<>(rows.getRowCount());
            DynamicInfoCollection customDims = this.getCustomDimsInfoCache();
            List<Object> customDimKeys = customDims.getAllValOfOneProp("controlkey");
            int rowNum = 0;
            for (DynamicObject row : rows) {
                boolean completed = true;
                for (String key : entryEntityKeys) {
                    key = "adj" + key;
                    if (key.contains("customdim") && !customDimKeys.contains(key)) {
                        continue;
                    }
                    if (needReplace) {
                        key = key.replace("adj", "");
                    }
                    if (row.get(key) == null) {
                        completed = false;
                        break;
                    }
                }
                if (completed) {
                    rowNums.add(rowNum);
                }
                rowNum++;
            }
            if (!rowNums.isEmpty()) {
                updateCompletedRowNum(false,false,rowNums.toArray(new Integer[1]));
            } else {
                this.getPageCache().put("CompletedRowNum", null);
            }
        }
    }

    /**
     * A cached "false" turns responses off. On non-expense forms, a true billHeadOver overrides
     * that and keeps responses on.
     */
    public boolean needResponseTheChanged() {
        boolean result = true;
        String responseTheChanged = this.getPageCache().get(NEED_RESPONSE_THE_CHANGED_CACHE);
        if("false".equals(responseTheChanged)){
            result = false;
        }
        return isExpenseBudget() ? result : result || billHeadOver();
    }

    /**
     * Stores the flag as the text "true" or "false" in the page cache. Only "false" has an effect
     * in needResponseTheChanged.
     */
    public void setResponseTheChanged(boolean need) {
        String responseTheChanged = String.valueOf(need);
        this.getPageCache().put(NEED_RESPONSE_THE_CHANGED_CACHE, responseTheChanged);
    }

    /**
     * Registered for every F7 field in registerListener. It does nothing here, so subclasses add
     * the filters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    /**
     * Runs the admin mode check on every button except close, then guards two buttons. Copy needs
     * at least one selected grid row. Submit needs the header adjust reason, tested on its
     * String.valueOf text.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(),this.getView(), Sets.newHashSet("btn_close"));

        String key = evt.getItemKey();
        // isCopy is reset on every item click, so afterAddRow treats a new row as a copy only when
        // the last clicked item was copy.
        isCopy = "btn_copy".equals(key) ? true : false;
        if(isCopy){
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的分录行。", "BgCenterSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }else if(BTN_SUBMIT.equals(key)){
            Object adjustreason = this.getModel().getValue("adjustreason");
            if(StringUtils.isEmpty(String.valueOf(adjustreason))){
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“调整原因”。", "BaseEbAdjustBillEditPlugin_28", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Set in beforeItemClick and read in afterAddRow to tell copied rows from blank ones.
     */
    protected boolean isCopy;
    /**
     * Handles only rows added to the grid, and only the first row of the event. A copied row (not
     * at index 0) is checked for duplicates and permission, and the adjust cache is reseeded.
     * Every new row then gets the cached periods written into its period slots, so its columns
     * line up with the header.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityKey = e.getEntryProp().getName();
        if (!entityKey.equals(ENTRY_ENTITY)) {
            return;
        }
        IDataModel dataModel = this.getModel();
        RowDataEntity newRow = e.getRowDataEntities()[0];
        int rowIndex = newRow.getRowIndex();
        if(rowIndex != 0 && isCopy){
            copyCheckSameRow(rowIndex);
            buildCustomDimInfo();
            checkGroupMemberPerm(null,rowIndex);
            cachePeriodAdjustDataMap();
        }
        //为新行填充各期间字段
        DynamicInfoCollection periods = this.getCachePeriodInfo();
        for (DynamicInfoCollection.InfoObject period : periods.getValues()) {
            String id = (String) period.getValueByPropName("id");
            // The order stored in the period info is the slot suffix, so period order 4 fills
            // "adjperiod4" or "adjbudgetperiod4".
            int order = (int) period.getValueByPropName("order");
            dataModel.setValue("adj"+getPeriodNameForGroup()+order, id, rowIndex);
        }
    }

    /**
     * Turns a copied duplicate row into a distinct one by clearing one of its fields, then names
     * the row it duplicated. That field is the last applicable custom dimension: all cached custom
     * dimensions on expense forms, those of the account's dataset otherwise. If there is none, it
     * clears the account on expense forms and the metric otherwise.
     */
    private void copyCheckSameRow(int rowIndex){
        IModelCacheHelper modelCacheHelper = getModelCache(this.getModelId());
        int resultRow = checkRowDimsRepetitive(rowIndex);
        if (resultRow != -1) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
            DynamicObject account = entryRowEntity.getDynamicObject("adjaccount");
            if (isExpenseBudget()){
                DynamicInfoCollection customDims = this.getCustomDimsInfo();
                List<Object> customDimCtlKeys = customDims.getAllValOfOneProp("controlkey");
                if (customDimCtlKeys != null && customDimCtlKeys.size() > 0){
                    this.getModel().setValue(((String)customDimCtlKeys.get(customDimCtlKeys.size() - 1)),  null, rowIndex);
                }else {
                    this.getModel().setValue("adjaccount", null, rowIndex);
                }
            }else {
                if (account != null){
                    Long accountId = account.getLong("id");
                    Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
                    Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                    DynamicInfoCollection rowCustomDims = AdjustHelper.getRowCustomDimInfo(getCustomDimsInfoCache(), getModelId(), datasetId);
                    List<Object> customDimCtlKeys = rowCustomDims.getAllValOfOneProp("controlkey");
                    if (customDimCtlKeys != null && customDimCtlKeys.size() > 0){
                        this.getModel().setValue(((String)customDimCtlKeys.get(customDimCtlKeys.size() - 1)),  null, rowIndex);
                    }else {
                        this.getModel().setValue("adjmetric", null, rowIndex);
                    }
                }
            }
            this.getView().showTipNotification(ResManager.loadResFormat("第%1行已存在相同的维度组合。", "BaseEbAdjustBillEditPlugin_new_01", "epm-eb-formplugin", resultRow + 1));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

        super.afterDeleteRow(e);
        // Each deleted index shifts the completed-row cache, the highest first, so the lower ones
        // still hold. The change flag forces the detail rebuild at the next save.
        int[] delRowNums = e.getRowIndexs().clone();
        Arrays.sort(delRowNums);
        // Going from the highest index down keeps the lower indexes valid. For example, deleting
        // {1,3} from the cache {0,2,4} first gives {0,2,3}, then {0,1,2}.
        for (int i = delRowNums.length - 1; i >= 0; i--) {
            this.updateCompletedRowNum(true,true,delRowNums[i]);
        }
        this.getPageCache().put(ROW_NUM_CHANGE_CACHE, "true");
    }

    /**
     * Builds the F7 filter for a dimension field. It limits to members of the current model below
     * level 1 that are leaves, and throws when no model is chosen. Custom fields also match the
     * dimension number from the cache. Entity excludes "RatePreset", version excludes actual
     * versions, year must match the "Year!AllYear!" path, and change type excludes four fixed
     * numbers plus, in BGMD models, every leaf under "ActualChanges".
     */
    public QFilter getDimQFilter(String ctrlKey) {
        long modelId = getModelId();
        if (modelId == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系", "BaseEbAdjustBillEditPlugin_25", "epm-eb-formplugin", new Object[0]));
        }
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("level", ">", 1);
        qf.and(new QFilter("isleaf", "=", true));
        String dimNum = getCurrentDimNum(ctrlKey);
        if (ctrlKey.contains("custom")) {
            qf.and(new QFilter("dimension.number", "=", dimNum));
        } else if ("adjentity".equals(ctrlKey)) {
            qf.and(new QFilter("number", "!=", "RatePreset"));
        } else if ("version".equals(ctrlKey)) {
            //预算调整中实际版本不允许引用
            qf.and("isactual", "!=", "1");
        } else if ("year".equals(ctrlKey)) {
            qf.and("longnumber", "like", "Year!AllYear!%");
        } else if ("changetype".equals(ctrlKey)) {
            //排除占用、执行、实际变动、数据集成等变动类型
            Set<String> noIn = new HashSet<>();
            noIn.add("Occupation");
            noIn.add("Execute");
            noIn.add("ActualChanges");
            noIn.add("DataIntegration");
            Member actualChangesMember = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
            if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                noIn.addAll(actualChangesLeafMemNumbers);
            }
            qf.and(new QFilter("number", "not in", noIn));
        }
        return qf;
    }

    /**
     * Same key-specific conditions as getDimQFilter, but without the model, level and leaf parts.
     * Change type leaves out the "DataIntegration" exclusion, and year or custom fields add
     * nothing, so the list can be empty.
     */
    public List<QFilter> getDimQFilters(String ctrlKey) {
        QFBuilder builder = new QFBuilder();
        long modelId = getModelId();
        if (!ctrlKey.contains("custom")) {
            if ("adjentity".equals(ctrlKey)) {
                builder.add("number", "!=", "RatePreset");
            } else if ("version".equals(ctrlKey)) {
                //预算调整中实际版本不允许引用
                builder.add("isactual", "!=", "1");
            } else if ("changetype".equals(ctrlKey)) {
                //排除占用、执行、实际变动等变动类型
                Set<String> noIn = new HashSet<>();
                noIn.add("Occupation");
                noIn.add("Execute");
                noIn.add("ActualChanges");
                Member actualChangesMember = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.ChangeType.getNumber(), "ActualChanges");
                if (ModelServiceHelper.isBGMDModel(modelId) && actualChangesMember != null) {
                    List<String> actualChangesLeafMemNumbers = actualChangesMember.getLeaf().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                    noIn.addAll(actualChangesLeafMemNumbers);
                }
                builder.add("number", "not in", noIn);
            }
        }
        return builder.toList();
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        return getCurrentDimNum(controlKey);
    }

    /**
     * Custom fields are resolved through the cached custom dimension info by their control key.
     * Other keys are scanned against every system dimension, and the last one whose lowercased
     * number appears in the key wins. For example, "adjentity" yields "Entity". Null is returned
     * when nothing matches.
     */
    protected String getCurrentDimNum(String ctrlKey) {
        String dimNum = null;
        if (ctrlKey.contains("custom")) {
            String customDimStr = getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
            DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
            dimNum = (String) customDims.getValOfOnePropByAnotherProp("number", "controlkey", ctrlKey);
        } else {
            for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
                if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase())) {
                    dimNum = dimensionEnum.getNumber();
                }
            }
        }
        return dimNum;
    }

    /**
     * Adds to each custom dimension the id and number of its default member. That member comes
     * from the custom member tree: marked membersource true, with a number ending in "None".
     * Dimensions without such a member keep no defMemberId.
     */
    public DynamicInfoCollection getCustomDimsInfoCache() {
        DynamicInfoCollection customDimInfo = this.getCustomDimsInfo();
        if(!customDimInfo.isEmpty()){
            List<Object> id = customDimInfo.getAllValOfOneProp("id");
            List<Long> dimensions = new ArrayList<>(id.size());
            id.forEach((e) -> dimensions.add(Convert.toLong(e, 0L)));
            QFBuilder qb = new QFBuilder("dimension", "in", dimensions);
            qb.add("membersource", "=", true);
            qb.add("number", "like", "%None");
            DynamicObjectCollection defMembers = QueryServiceHelper.query("epm_userdefinedmembertree", "id,dimension,number", qb.toArray());
            for(DynamicObject member : defMembers){
                String memberId = member.getString("id");
                String dimensionId = member.getString("dimension");
                DynamicInfoCollection.InfoObject infoOb = customDimInfo.getInfoByOneProp("id", dimensionId);
                infoOb.setValueByPropName("defMemberId", memberId);
                infoOb.setValueByPropName("defMemberNum", member.getString("number"));
            }
        }
        return customDimInfo;
    }

    public abstract DynamicInfoCollection getCustomDimsInfo();

    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    public Long getBizModelId() {
        DynamicObject bizModel = (DynamicObject) this.getModel().getValue("bizmodel");
        return bizModel == null ? 0L : bizModel.getLong("id");
    }

    /**
     * Memoised on the first getModelCache call. Later calls return the same helper whatever model
     * id they pass.
     */
    private IModelCacheHelper modelCacheHelper = null;

    protected IModelCacheHelper getModelCache(Long modelId) {
        if(modelCacheHelper == null){
            modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCacheHelper;
    }

    /**
     * Returns true when the adjustments fail the subclass checks. Submit then cancels, and the
     * adjust check button only shows the result.
     */
    public abstract boolean checkAdjustment(String opType);

    /**
     * Opens the reason dialog for an adjust cell. A zero adjust amount shows a tip instead. The
     * dialog is read-only unless the bill is in status "A", and gets the existing reason unless it
     * is the empty string. The text returns through the "adjexplain" callback and is applied to
     * the focused cell.
     */
    @Override
    public void cellDoubleClick(CellClickEvent event) {
        String fieldName = event.getFieldKey();
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (fieldName.contains("adjustdata")) {
            int rowNum = event.getRow();
            String order = fieldName.replaceAll("[^0-9]", "");
            BigDecimal adjustdata;
            adjustdata = (BigDecimal) this.getModel().getValue("adjadjustdata" + order, rowNum);
            if (adjustdata.compareTo(BigDecimal.ZERO) == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写调整数再来添加调整原因", "BaseEbAdjustBillEditPlugin_26", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String reason = (String) this.getModel().getValue("adjadjexplain" + order, rowNum);
            FormShowParameter formShow = new FormShowParameter();
            formShow.setFormId("eb_adjustreason_show");
            formShow.getOpenStyle().setShowType(ShowType.Modal);
            formShow.setCloseCallBack(new CloseCallBack(this, "adjexplain"));
            if (billStatus != null && !"A".equals(billStatus)) {
                formShow.setCustomParam("lock", "true");
            }
            if (!"".equals(reason)) {
                formShow.setCustomParam("reason", reason);
            }
            this.getView().showForm(formShow);
        }
    }

    /**
     * Applies the result of each dialog this form opens: reason text, collected rows from the
     * collect dialog, a new department choice, and the import result. After an import the adjust
     * cache is reseeded from the new grid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        switch (actionKey) {
            case "adjexplain":
                Object reason = closedCallBackEvent.getReturnData();
                if (reason != null) {
                    String reasonStr = String.valueOf(reason).trim();
                    this.changeRowAdjReason(reasonStr);
                }
                break;
            case "entryWin":
                // Only the "import" entry of the returned map is used, and it replaces the whole
                // grid through initEntityRow.
                Map<String, DynamicObjectCollection> entryWinMap = (Map<String, DynamicObjectCollection>) closedCallBackEvent.getReturnData();
                if (entryWinMap != null) {
                    for (Map.Entry<String, DynamicObjectCollection> entry : entryWinMap.entrySet()) {
                        if ("import".equals(entry.getKey())) {
                            this.initEntityRow(entry.getValue());
                        }
                    }
                }
                break;
            case "switchdept":
                String data = (String)closedCallBackEvent.getReturnData();
                if(data != null){
                    IDataModel dataModel = this.getModel();
                    // The department dialog returns its choice as JSON text, read into a string
                    // map and applied by BasicInfoHelper.
                    Map<String, String> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                    BasicInfoHelper.setFormInfo(dataModel, this.getView(), dataMap);
                }
                break;
            case "importEntryEntity":
                Object returnDataObj = closedCallBackEvent.getReturnData();
                updateEntryShowAfterImport(returnDataObj);
                cachePeriodAdjustDataMap();
                break;
            default:
                break;
        }
    }

    /**
     * Merges imported detail records into the bill and saves it straight away. The current grid is
     * unfolded first so the detail entry is current. Each imported record is then checked: its
     * period must be one of the selected periods, and its dimension combination must occur only
     * once in the file. New combinations are appended after a write-permission check. Existing
     * ones replace the stored record and keep its seq. Error messages are keyed by the record's
     * key plus 3.
     */
    protected void updateEntryShowAfterImport(Object returnDataObj) {
        if (ApplicationTypeEnum.EB.getIndex().equals(((DynamicObject)(this.getModel().getValue("model"))).getString("reporttype"))){
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6"));
            this.periodGroupKeys = new String[]{"period","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "period";
        }else {
            this.entryEntityKeys = new ArrayList<>(Arrays.asList( "Entity", "Account", "Metric"
                    , "customdim1", "customdim2", "customdim3", "customdim4", "customdim5", "customdim6",
                    "customdim7", "customdim8", "customdim9", "customdim10", "customdim11", "customdim12",
                    "customdim13", "customdim14", "customdim15", "customdim16", "customdim17", "customdim18",
                    "customdim19", "customdim20", "customdim21", "customdim22", "customdim23", "customdim24", "customdim25",
                    "customdim26", "customdim27", "customdim28", "customdim29", "customdim30", "customdim31", "customdim32",
                    "customdim33", "customdim34", "customdim35", "customdim36", "customdim37", "customdim38", "customdim39",
                    "customdim40", "customdim41", "customdim42", "customdim43", "customdim44", "customdim45", "customdim46",
                    "customdim47", "customdim48", "customdim49", "customdim50"));
            this.periodGroupKeys = new String[]{"budgetperiod","budgetbalance","budgetdata","adjustdata","finaldata","adjexplain"};
            this.periodKey = "budgetperiod";
        }
        if (returnDataObj == null) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object data = returnData.get("data");
        Object hasErrorStr = returnData.get("hasError");
        boolean hasError = Boolean.parseBoolean(hasErrorStr.toString());
        if (data == null) {
            return;
        }
        changeDataB4SaveData();
        Map<Integer, DynamicObject> detailObjMap = (Map<Integer, DynamicObject>) data;
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String periodsKey = "budgetperiods";
        // Period field names are chosen with AdjustUtil.isEBModel, while grid field names
        // elsewhere follow isExpenseBudget.
        String periodKey = "budgetperiod.id";
        if (AdjustUtil.isEBModel(this.getModelId())){
            periodKey = "period.id";
            periodsKey = "multperiod";
        }

        Set<Long> periodIds = getAllPeriodNumber(dataEntity, periodsKey);
        Map<String, Dimension> customDimMap = AdjustImpExpUtil.getCustomDimMap(this.getModelId(), getBizModelId());

        DynamicObjectCollection adjdetailentity = dataEntity.getDynamicObjectCollection(ADJ_DETAIL_ENTITY);
        Map<String, DynamicObject> customDimObjMap = new HashMap<>(adjdetailentity.size());
        // Indexes the existing detail records by their dimension combination string, so an
        // imported record with the same combination replaces the stored one.
        for (DynamicObject dynamicObject : adjdetailentity) {
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(dynamicObject, this.getModelId(), customDimMap);
            customDimObjMap.put(rowCustomDim, dynamicObject);
        }
        int seq = adjdetailentity.size();
        int beginSize = seq;
        Map<Integer, Set<String>> errorRow = new HashMap<>(detailObjMap.size());
        Map<String, List<Integer>> fileCustomDimMap = AdjustImpExpUtil.getRowCustomDimMap(detailObjMap, this.getModelId(), customDimMap);

        for (Map.Entry<Integer, DynamicObject> entry : detailObjMap.entrySet()) {
            DynamicObject value = entry.getValue();
            String rowCustomDim = AdjustImpExpUtil.getRowCustomDim(value, this.getModelId(), customDimMap);
            long periodId = value.getLong(periodKey);
            if (!periodIds.contains(periodId)) {
                String errorMsg = ResManager.loadKDString("只能选择单据体内所选期间", "BaseEbAdjustBillEditPlugin_32", "epm-eb-formplugin", new Object[0]);
                Set<String> errorMsgSet = new HashSet<>(1);
                errorMsgSet.add(errorMsg);
                errorRow.put(entry.getKey() + 3, errorMsgSet);
                continue;
            }
            List<Integer> integers = fileCustomDimMap.get(rowCustomDim);
            if (!customDimObjMap.containsKey(rowCustomDim)) {
                // A combination found more than once in the file is rejected for every record that
                // carries it.
                if (integers != null && integers.size() == 1){
                    if (this.checkImportMemberPerm(dataEntity, value, errorRow, Sets.newHashSet(), entry.getKey())) {
                        seq++;
                        value.set("seq", seq);
                        adjdetailentity.add(value);
                    }
                }else {
                    String errorMsg = ResManager.loadKDString("文件中存在相同维度组合数据", "BaseEbAdjustBillEditPlugin_33", "epm-eb-formplugin", new Object[0]);
                    Set<String> errorMsgSet = new HashSet<>(1);
                    errorMsgSet.add(errorMsg);
                    errorRow.put(entry.getKey() + 3, errorMsgSet);
                }
            } else {
                if (integers != null && integers.size() == 1){
                    DynamicObject dynamicObject = customDimObjMap.get(rowCustomDim);
                    // The old record is removed only once the permission check passes, so a rejected
                    // replacement keeps the existing data for that combination.
                    if (this.checkImportMemberPerm(dataEntity, value, errorRow, Sets.newHashSet(), entry.getKey())) {
                        adjdetailentity.remove(dynamicObject);
                        value.set("seq", dynamicObject.get("seq"));
                        adjdetailentity.add(value);
                    }
                }else {
                    String errorMsg = ResManager.loadKDString("单据分录中存在相同维度组合数据", "BaseEbAdjustBillEditPlugin_34", "epm-eb-formplugin", new Object[0]);
                    Set<String> errorMsgSet = new HashSet<>(1);
                    errorMsgSet.add(errorMsg);
                    errorRow.put(entry.getKey() + 3, errorMsgSet);
                }
            }
        }
        // Outcome: all records failed shows an error and the error file, then stops without
        // saving. Some failed shows a tip and the file, then goes on. No record failed but the
        // parser reported errors shows a tip and the full error file. Otherwise it shows success.
        if (errorRow.size() > 0 && seq == beginSize) {
            this.getView().showErrorNotification(ResManager.loadKDString("引入失败，失败原因请查看错误文件。", "BaseEbAdjustBillEditPlugin_35", "epm-eb-formplugin", new Object[0 ]));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, hasError);
            return;
        } else if (errorRow.size() > 0 && seq > beginSize) {
            this.getView().showTipNotification(ResManager.loadKDString("部分引入成功，失败原因请查看错误文件。", "BaseEbAdjustBillEditPlugin_37", "epm-eb-formplugin", new Object[0]));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, hasError);
        } else if (errorRow.size() == 0 && seq > beginSize && hasError) {
            this.getView().showTipNotification(ResManager.loadKDString("部分引入成功，失败原因请查看错误文件。", "BaseEbAdjustBillEditPlugin_39", "epm-eb-formplugin", new Object[0]));
            AdjustImpExpUtil.downErrorFile(this.getView(), returnData, errorRow, true);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "BaseEbAdjustBillEditPlugin_40", "epm-eb-formplugin", new Object[0]));
        }


        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection(getPeriodNameForHead());
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            return;
        }

        List<String> periodNums = dynamicObjectCollection.stream().map(dynamicObject1 -> dynamicObject1.getString("fbasedataid.number")).collect(Collectors.toList());

        // After the merge, the hidden detail fields are filled for the selected period numbers,
        // missing period records are added, and the detail is folded back into the grid with fully
        // loaded members. Budgets are then recomputed and the grid is unfolded again, so the saved
        // detail matches what the grid shows.
        AdjustImpExpUtil.setHiddenEntryData(adjdetailentity, this.getModelId(), customDimMap, getPeriodNameForGroup(), periodNums);
        this.addEmptyData();
        this.backFillData(true);
        this.buildCustomDimInfo();
        this.changeBudgetData(-1);
        this.changeDataB4SaveData();
        String billno = dataEntity.getString("billno");
        // A bill without an id or a number gets one from the code rule service. A number that
        // already exists on another bill aborts with an exception.
        if(IDUtils.isNull(dataEntity.getLong("id")) || StringUtils.isEmpty(billno)){
            //直接保存需要生成单据编码
            final ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");
            String billNumber = service.getNumber(this.getView().getEntityId(), dataEntity, null);
            boolean exists = QueryServiceHelper.exists(this.getView().getEntityId(), new QFilter[]{new QFilter("billno", "=", billNumber)});
            if(exists){
                throw new KDBizException(ResManager.loadKDString("配置工具获取单据编码异常，请联系管理员。", "BaseEbAdjustBillEditPlugin_41", "epm-eb-formplugin", new Object[0]));
            }
            getModel().setValue("billno", billNumber);
        }

        // Saved through SaveServiceHelper rather than the form's save operation, so the checks in
        // beforeDoOperation do not run here.
        SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        this.getModel().setDataChanged(false);
        this.getView().updateView("entryentity");
    }


    /**
     * 校验引入明细行的维度成员组合是否有写权限
     */
    protected boolean checkImportMemberPerm(DynamicObject dataEntity, DynamicObject detail, Map<Integer, Set<String>> errorRow, Set<String> errorMessages, Integer rowIndex) {
        Long modelId = getModelId();
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        Long userId = UserUtils.getUserId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<String> definedDim = new ArrayList<>(10);
        List<String> permControlDim = new ArrayList<>(10);
        List<Dimension> dimensionList;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = modelCacheHelper.getDimensionList();
        } else {
            dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }
        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, getBizModelId(), permControlDim, userId, DimMembPermType.WRITE);
        boolean includeDetail = false;
        for (String dimNum : permControlDim) {
            if(SysDimensionEnum.Entity.getNumber().equals(dimNum) || SysDimensionEnum.Account.getNumber().equals(dimNum) || SysDimensionEnum.getEnumByNumber(dimNum) == null || (!ModelUtil.isEbOrBgModel(modelId) && SysDimensionEnum.Metric.getNumber().equals(dimNum))) {
                includeDetail = true;
                break;
            }
        }
        if (includeDetail) {
            Set<String> headNeedCheck = Sets.newHashSet(SysDimensionEnum.Version.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber());
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder dimensionStr = new StringBuilder();
            Map<String, MemberItem> memberGroup = new HashMap<>(permControlDim.size());
            for (String dimNum : permControlDim) {
                DynamicObject dyObj = null;
                if (SysDimensionEnum.getEnumByNumber(dimNum) != null) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNum) || SysDimensionEnum.Account.getNumber().equals(dimNum) || SysDimensionEnum.Metric.getNumber().equals(dimNum)) {
                        dyObj = detail.getDynamicObject(dimNum.toLowerCase());
                    } else if (headNeedCheck.contains(dimNum)) {
                        dyObj = dataEntity.getDynamicObject(dimNum.toLowerCase());
                    }
                }else {
                    // Custom dimensions map to "customdimN" by their position among the non-preset
                    // dimensions plus one, as in the grid checks.
                    int index = definedDim.indexOf(dimNum) + 1;
                    dyObj = detail.getDynamicObject("customdim" + index);
                }
                if (dyObj != null) {
                    MemberItem memberItem = new MemberItem(true, dyObj.getLong("id"));
                    dimensionStr.append(dimNum).append(",");
                    stringBuilder.append(dyObj.getString("number")).append(",");

                    memberGroup.put(dimNum, memberItem);
                }
            }
            boolean check = permChecker.check(memberGroup);
            if (!check) {
                errorMessages.add(ResManager.loadResFormat("%1的成员编码【%2】中存在无权的成员", "BaseEbAdjustBillEditPlugin_42", "epm-eb-formplugin" , dimensionStr.substring(0, dimensionStr.length() - 1), stringBuilder.substring(0, stringBuilder.length() - 1)));
                errorRow.put(rowIndex + 3, errorMessages);
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the base data ids of the selected periods. Imported records are matched against
     * these ids.
     */
    protected Set<Long> getAllPeriodNumber(DynamicObject dataEntity, String periodsKey) {
        DynamicObjectCollection periods = dataEntity.getDynamicObjectCollection(periodsKey);
        Set<Long> periodIds = new HashSet<>(periods.size());
        for (DynamicObject period : periods) {
            periodIds.add(period.getLong("fbasedataid_id"));
        }
        return periodIds;
    }

    /**
     * Replaces the grid with the rows the collect dialog returned. The subclass fills them, using
     * the number of cached custom dimensions. Every new row is then marked complete. On
     * non-expense forms the custom dimension info is rebuilt, and budgets are recomputed row by
     * row.
     */
    public void initEntityRow(DynamicObjectCollection entryWin) {
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        String customList = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        int count = 0;
        if (StringUtils.isNotEmpty(customList)) {
            DynamicInfoCollection custom = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customList);
            count = custom.getValues().size();
        }
        setRowEntity(entryWin, count);
        this.getView().updateView(ENTRY_ENTITY);
        Set<Integer> rowNums = new HashSet<>(entryWin.size());
        for (int i = 0; i < entryWin.size(); i++) {
            rowNums.add(i);
        }
        this.getPageCache().put("CompletedRowNum", SerializationUtils.serializeToBase64(rowNums));
        if (!isExpenseBudget()) {
            buildCustomDimInfo();
        }
        for (int i = 0; i < entryWin.size(); i++) {
            changeBudgetData(i);
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 设置分录行信息
     *
     * @param entryWin
     */

    public abstract void setRowEntity(DynamicObjectCollection entryWin, int count);

    /**
     * Returns false here. A subclass returns true once the header is complete; that enables
     * changeBudgetData and, on non-expense forms, overrides the response flag.
     */
    public boolean billHeadOver() {
        return false;
    }

    /**
     * 修改分录行调整原因并改变格式
     *
     * @param reason 原因
     */
    public void changeRowAdjReason(String reason) {
        EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY);
        String fieldKey = entry.getEntryState().getFocusField();
        int row = entry.getEntryState().getFocusRow();
        String order = fieldKey.replaceAll("[^0-9]", "");
        this.getModel().setValue("adjadjexplain" + order, reason, row);
        List<CellStyle> list = new ArrayList<>(16);
        CellStyle cellStyle;
        if (StringUtils.isEmpty(reason)) {
            cellStyle = getAdjustDataStyle(row, order, true);
        } else {
            cellStyle = getAdjustDataStyle(row, order, false);
        }
        list.add(cellStyle);
        entry.setCellStyle(list);
    }

    /**
     * 获得调整数据样式
     *
     * @param row  行
     * @param order 期间顺序
     * @param isClean 是否清除样式
     * @return
     */
    public CellStyle getAdjustDataStyle(int row, String order, boolean isClean) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(row);
        cellStyle.setFieldKey("adjadjustdata" + order);
        if (isClean) {
            cellStyle.setForeColor("#000000");
        } else {
            cellStyle.setForeColor("#007fff");
        }
        return cellStyle;
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    public Long getAdjustRuleId(){
        DynamicObject adjustRule = (DynamicObject) getModel().getValue("adjustrule");
        return adjustRule == null ? 0L : adjustRule.getLong("id");
    }
    public String getBizModelKey() { return "dataset"; }

    /**
     * 根据维度值展示度量和自定义维度
     * @param accountId
     * @param rowNum
     */
    public void showMetricAndCustomDimValue(Long accountId, int rowNum) {
    }

    public abstract List<Map<String, String>> getDimList(Set<Integer> rowNums, boolean needDetail);

    private void copyBillDetailRow(int rowIndex){
    }

    /**
     * Call with false to suspend and true to resume. Suspends nest, so two suspends need two
     * resumes before needUpdateView returns true again.
     */
    protected void setNeedUpdateView(boolean needUpdate) {
        if(needUpdate){
            this.needUpdateViewCount--;
        }else{
            this.needUpdateViewCount++;
        }
    }

    protected boolean needUpdateView(){
        if(this.needUpdateViewCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same nesting as setNeedUpdateView. checkRowDimSame suspends handling around its own
     * write-back, so the restored value is not checked again.
     */
    protected void setNeedChangeProperty(boolean needChange) {
        if(needChange){
            this.needChangePropertyCount--;
        }else{
            this.needChangePropertyCount++;
        }
    }

    protected boolean needChangeProperty(){
        if(this.needChangePropertyCount == 0) {
            return true;
        }
        return false;
    }
    /**
     * Any value under "isCopyNew" counts as a fresh copy. changeDataB4SaveData removes it after
     * the first detail rebuild.
     */
    protected Boolean isCopyNew(){
        return this.getPageCache().get("isCopyNew") != null;
    }

    /**
     * Returns false without a view. Otherwise the first enabled plugin of the form that
     * instantiates as EpmCustomInterface decides, with the negation of its isCheckOrg. A missing
     * form config, no such plugin, or any failure while instantiating gives true, and true skips
     * the organisation permission check on submit.
     */
    @Override
    public boolean isCheckModel() {
        IFormView formView = this.getView();
        if (formView == null){
            return false;
        }
        String entityId = ((BaseView) formView).getFormId();
        FormConfig formConfig = FormMetadataCache.getFormConfig(entityId);
        if (formConfig != null) {
            List<Plugin> plugins = formConfig.getPlugins();
            try {
                for (Plugin plugin : plugins) {
                    String className = plugin.getClassName();
                    if (className != null && plugin.isEnabled()){
                        Object instance = TypesContainer.createInstance(className);
                        if (instance instanceof EpmCustomInterface){
                            EpmCustomInterface customInterface = (EpmCustomInterface) instance;
                            return !customInterface.isCheckOrg();
                        }
                    }
                }
            } catch (Exception e) {
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * 获取当前维度所对应已经选中的成员ID
     * @param dimensionStr 需要获取的维度参数
     * @return 参考维度成员ID
     */
    protected Map<String, Set<Long>> getCurrMembers(String dimensionStr){
        Map<String, Set<Long>> combMembers = new HashMap<>();
        String customDimStr = this.getPageCache().get(CUSTOM_DIMS_INFO_CACHE);
        if(customDimStr == null){
            return combMembers;
        }
        DynamicInfoCollection customDims = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(customDimStr);
        List<Object> customControlKey = new ArrayList<>(10);
        Set<String> refDimGroupNums = DimMembPermHelper.getRefDimGroupNums(this.getModelId(), dimensionStr);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<String> dimgroups = new ArrayList<>(refDimGroupNums.size());
        modelCacheHelper.getDimensionList().forEach(dimension -> {
            if(refDimGroupNums.contains(dimension.getNumber()))
                dimgroups.add(dimension.getNumber());
        });
        boolean isHeadDimension = SysDimensionEnum.DataType.getNumber().equals(dimensionStr) || SysDimensionEnum.Version.getNumber().equals(dimensionStr) || SysDimensionEnum.ChangeType.getNumber().equals(dimensionStr);
        for(String refDimGroupNum : dimgroups){
            if(SysDimensionEnum.DataType.getNumber().equals(refDimGroupNum) || SysDimensionEnum.Version.getNumber().equals(refDimGroupNum)
                    || SysDimensionEnum.ChangeType.getNumber().equals(refDimGroupNum)){
                putMemberId(combMembers,refDimGroupNum,(DynamicObject)this.getModel().getValue(refDimGroupNum.toLowerCase()));
            }else{
                if (isHeadDimension){
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                    if (entryEntity == null){
                        return null;
                    }
                    for(DynamicObject rowObj : entryEntity) {
                        if(SysDimensionEnum.Entity.getNumber().equals(refDimGroupNum) || SysDimensionEnum.Account.getNumber().equals(refDimGroupNum) || SysDimensionEnum.Metric.getNumber().equals(refDimGroupNum)) {
                            putMemberId(combMembers,refDimGroupNum,rowObj.getDynamicObject("adj" + refDimGroupNum.toLowerCase()));
                            continue;
                        }
                        // Starts from all cached custom dimensions and narrows to the account
                        // dataset's own when the row has an account.
                        customControlKey = customDims.getAllValOfOneProp("controlkey");
                        Long accountId = rowObj.getLong("adjaccount.id");
                        if(IDUtils.isNotNull(accountId)){
                            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
                            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, this.getModelId(), datasetId);
                            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
                        }
                        for (Object key : customControlKey) {
                            DynamicObject customDimObj = (DynamicObject)rowObj.get( String.valueOf(key));
                            if(customDimObj!=null){
                                String longnumber = customDimObj.getString("longnumber");
                                if (longnumber.contains(refDimGroupNum)){
                                    // Only members whose long number contains the group number are
                                    // kept, keyed by the first "!"-separated segment of that long
                                    // number.
                                    putMemberId(combMembers,longnumber.split("!")[0],customDimObj);
                                }
                            }
                        }
                    }
                }else{
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
                    if(rowIndex < 0){
                        //当前没有选中合法的分录行
                        return null;
                    }
                    DynamicObject rowObj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                    if(rowObj!=null){
                        if(SysDimensionEnum.Entity.getNumber().equals(refDimGroupNum) || SysDimensionEnum.Account.getNumber().equals(refDimGroupNum) || SysDimensionEnum.Metric.getNumber().equals(refDimGroupNum)) {
                            putMemberId(combMembers,refDimGroupNum,rowObj.getDynamicObject("adj" + refDimGroupNum.toLowerCase()));
                            continue;
                        }
                        customControlKey = customDims.getAllValOfOneProp("controlkey");
                        Long accountId = rowObj.getLong("adjaccount.id");
                        if(IDUtils.isNotNull(accountId)){
                            Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), accountId);
                            Long datasetId = IDUtils.toLong(accountMember.getDatasetId());
                            DynamicInfoCollection rowCustomDim = AdjustHelper.getRowCustomDimInfo(customDims, this.getModelId(), datasetId);
                            customControlKey = rowCustomDim.getAllValOfOneProp("controlkey");
                        }
                        for (Object key : customControlKey) {
                            DynamicObject customDimObj = (DynamicObject)rowObj.get( String.valueOf(key));
                            if(customDimObj!=null){
                                String longnumber = customDimObj.getString("longnumber");
                                if (longnumber.contains(refDimGroupNum)){
                                    putMemberId(combMembers,longnumber.split("!")[0],customDimObj);
                                }
                            }
                        }
                    }
                }
            }
        }
        return combMembers;
    }

    /**
     * Ignores a null map, dimension or member. Otherwise it adds the member id to that dimension's
     * set, creating the set on first use.
     */
    private void putMemberId(Map<String, Set<Long>> memberMap, String dimensionNumber, DynamicObject member){
        if(memberMap == null || dimensionNumber == null || member == null){
            return;
        }
        Set<Long> longs = memberMap.get(dimensionNumber);
        if(longs == null){
            longs = new HashSet<>(16);
        }
        longs.add(member.getLong("id"));
        memberMap.put(dimensionNumber, longs);
    }

    /**
     * Checks write permission for every grid row before save and after a period change. Header
     * members of DataType, ChangeType and Version are collected once. Each row copies them, adds
     * its own Entity, Account, Metric and custom members, and is checked. Adjust and final cells
     * of slots 1 to 20 are enabled or disabled by the result. Each denied row adds a message with
     * its 1-based number, and an empty list means every row passed.
     */
    private List<String> checkDimPerm() {
        Long modelId = getModelId();
        List<String> permControlDims = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        List<String> definedDim = new ArrayList<>(16);
        List<String> permControlDim = new ArrayList<>(16);
        List<Dimension> dimensionList;
        if (ModelUtil.isEbOrBgModel(modelId)) {
            dimensionList = this.getModelCache(modelId).getDimensionList();
        } else {
            dimensionList = this.getModelCache(modelId).getDimensionListByBusModel(this.getBizModelId());
        }
        for (Dimension dimension : dimensionList) {
            if (!dimension.isPreset()) {
                definedDim.add(dimension.getNumber());
            }
            if (permControlDims.contains(dimension.getNumber())){
                permControlDim.add(dimension.getNumber());
            }
        }
        Long userId = UserUtils.getUserId();

        DimMemberPermChecker permChecker = DimMembPermHelper.getPermChecker(modelId, getBizModelId(), permControlDim, userId, DimMembPermType.WRITE);
        Map<String, MemberItem> memberItemMap = new HashMap<>(permControlDim.size());
        StringBuilder stringBuilder = new StringBuilder();
        for (String dim : permControlDim) {
            if (SysDimensionEnum.DataType.getNumber().equals(dim) || SysDimensionEnum.ChangeType.getNumber().equals(dim) || SysDimensionEnum.Version.getNumber().equals(dim)){
                Object value = this.getModel().getValue(dim.toLowerCase());
                if (value != null){
                    MemberItem memberItem = new MemberItem(true, ((DynamicObject) value).getLong("id"));
                    memberItemMap.put(dim,memberItem);
                    stringBuilder.append(((DynamicObject) value).getString("number")).append(",");
                }
            }
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<String> errorMsg = new ArrayList<>(entryEntity.size());
        for(int row = 0; row < entryEntity.size(); row++) {
            DynamicObject dynamicObject = entryEntity.get(row);
            Map<String, MemberItem> entryMemberMap = new HashMap<>(permControlDim.size());
            entryMemberMap.putAll(memberItemMap);
            StringBuilder entryStringBuilder = new StringBuilder(stringBuilder);
            for (String dim : permControlDim) {
                DynamicObject object = null;
                if (SysDimensionEnum.getEnumByNumber(dim) == null) {
                    int index = definedDim.indexOf(dim) + 1;
                    object = dynamicObject.getDynamicObject("adjcustomdim" + index);
                } else if (SysDimensionEnum.Entity.getNumber().equals(dim) || SysDimensionEnum.Account.getNumber().equals(dim) || SysDimensionEnum.Metric.getNumber().equals(dim)) {
                    object = dynamicObject.getDynamicObject("adj" + dim.toLowerCase());
                }
                if (object != null) {
                    MemberItem memberItem = new MemberItem(true, object.getLong("id"));
                    entryMemberMap.put(dim, memberItem);
                    entryStringBuilder.append(object.getString("number")).append(",");
                }
            }
            boolean check = permChecker.check(entryMemberMap);
            for (int j = 1; j < 21; j++) {
                getView().setEnable(check, row, "adjadjustdata" + j, "adjfinaldata" + j);
            }
            if (!check){
                String error = ResManager.loadResFormat( "第%1分录维度组合%2无权。", "BaseEbAdjustBillEditPlugin_43", "epm-eb-formplugin", row + 1, entryStringBuilder.substring(0, entryStringBuilder.length() - 1));
                errorMsg.add(error);
            }
        }
        return errorMsg;
    }
}
