/*
 * Backs a form that grants users and user groups permissions on dimension members of a model, one
 * dimension or dimension combination at a time. The page cache keeps the "last" model, business
 * control range, dimension string and focused user, and a flag for unsaved edits. Changing the
 * model, dimension or user goes through dealConditionChange, which offers to save pending edits.
 * callConditionHandle then applies the change, and checkAndInitMembEntry reloads the member entry
 * from the stored record. Member rows hold column groups membernumN, membernameN, memberidN and
 * ismemberN for indices 0 to 5, filled by single-member F8, multi-dimension batch selection or
 * loaded records. Saving runs a chain of checkers before persisting, and export fills an xlsx
 * template; protected hooks that do nothing here, with manager-form defaults, let subclasses
 * change behaviour.
 */
package kd.epm.eb.formplugin.perm;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberF7Utils;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermConditionType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.DimMembPermDetailRecord;
import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermCopyFormParam;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;
import kd.epm.eb.common.permission.pojo.ShowConfirmInfo;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.permission.pojo.UserInfoOnPage;
import kd.epm.eb.common.permission.policyUtils.BaseConditionCheck;
import kd.epm.eb.common.permission.policyUtils.DataChangedCheck;
import kd.epm.eb.common.permission.policyUtils.IMembPermSaveCheck;
import kd.epm.eb.common.permission.policyUtils.ModifiedCheck;
import kd.epm.eb.common.permission.policyUtils.MustInputCheck;
import kd.epm.eb.common.permission.policyUtils.NoManagerCheck;
import kd.epm.eb.common.permission.policyUtils.RowContainsCheck;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMembResult;
import kd.epm.eb.common.pojo.MultiDim.MultiDimMemberVal;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 维度成员数据权限公共页面
 *
 */
public class DimMembPermBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, HyperLinkClickListener, SelectRowsEventListener { // 维度成员权限

    // 成员分录
    protected static final String membentryentity = "memberentry";
    // 维度分录
    private static final String dimentryentity = "dimentryentity";
    // 用户分录
    protected static final String userentry = "userentry";
    // 缓存上次选择过的模型
    protected static final String lastModelCache = "lastModelCache";
    // 缓存上次选择过的用户/用户组
    protected static final String lastUserCache = "lastUserCache";

    // 缓存上次选择的维度
    protected static final String lastDimCache = "lastDimCache";
    // 上次选择的BCR key
    protected static final String lastBCRCache = "lastBCRCache";
    // 业务模型
    private static final String bizCtrlRange_key = "bizctrlrange";
    // 维度下拉选择框
    private static final String dimListKey = "dimensioncombo";
    // 模型
    private static final String modelKey = "model";
    // 和成员相关的成员维度返回
    protected static final String BatMemberSet_back = "BatMemberSet_back";

    /**
     * Guard flag for propertyChanged: null means respond, any non-null value suppresses handling.
     * setNoNeedResponseChange sets it around programmatic setValue calls so they do not re-enter
     * the condition-change flow.
     */
    private String dealPropChanged = null;
    private static final Log log = LogFactory.getLog(DimMembPermBasePlugin.class);
    /**
     * Shared singleton helpers: fileImportUtils addresses sheet rows and cells during export,
     * dimPermImportUtil builds member keys, permission maps and sheet names.
     */
    private final FileImportUtils fileImportUtils = FileImportUtils.getInstance();
    private final DimPermImportUtil dimPermImportUtil = DimPermImportUtil.getInstance();


    @Override
    public void initialize() {
        super.initialize();
        // Selecting a different row in the user entry must reach selectRowsChange, which turns it
        // into a user condition change; without this listener the member entry would not reload.
        EntryGrid entryGrid = this.getControl(userentry);
        entryGrid.addSelectRowsListener(this);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbar_main", "advcontoolbarap", "advcontoolbarap1");
        this.addClickListeners("selectmember", "delmember", "");

        // Lets beforeF7Select restrict which models the model field offers.
        this.addF7SelectListener(this, modelKey);
        addMemberCellClickListener();
    }

    private void addMemberCellClickListener() {
        // One click listener per member-number column in the current dimension combination. With
        // "Entity,Account" selected this registers membernum0 and membernum1, and click routes
        // them to doSelMember. The count comes from the combo value at registration time.
        List<String> currentDimNums = this.getCurrentDimNums();
        String[] keys = new String[currentDimNums.size()];
        for (int i = 0; i < currentDimNums.size(); i++) {
            keys[i] = "membernum" + i;
        }
        if (keys.length > 0) {
            this.addClickListeners(keys);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New data is seeded from the opener's parameters or from the user's remembered selection.
        this.initUserSelect();

    }

    private void initUserSelect() {
        // Custom parameters passed by the opening form take priority over the remembered
        // selection; the remembered values fill in only when a parameter is empty.
        String _modelId = (String) this.getFormCustomParam("modelId");
        String _bizModelId = (String) this.getFormCustomParam("bizModelId");
        String _dimNumStr = (String) this.getFormCustomParam("dimNumStr");
        String _userId = (String) this.getFormCustomParam("userId");
        UserSelectModel selectModel = UserSelectUtil.getUserSelect4PermForm(getView(), modelKey, !isManageForm(), false);
        Long model = notEmpty(_modelId) ? Long.valueOf(_modelId) : selectModel.getModel();
        Long bizModelId = notEmpty(_bizModelId) ? Long.valueOf(_bizModelId) : selectModel.getBizModelId();

        // Order matters: dealModelChange clears both entries and rebuilds the dimension list, so
        // the model must be applied before the business control range, the dimension and the user.
        // callConditionHandle is used directly, so no save prompt appears and the member entry is
        // not yet loaded.
        if (notEmpty(model)) {
            this.getModel().setValue(modelKey, model);
            this.callConditionHandle(PermConditionType.MODEL);
        }
        // The business control range is applied only when needCheckBCR says this form and model
        // use one.
        if (needCheckBCR() && notEmpty(bizModelId)) {
            this.getModel().setValue(bizCtrlRange_key, bizModelId);
            this.callConditionHandle(PermConditionType.BIZCTRLRANGE);
        }
        if (notEmpty(_dimNumStr)) {
            this.getModel().setValue(dimListKey, _dimNumStr);
            this.callConditionHandle(PermConditionType.DIMENSION);
        }

        // A user id parameter is shown as if picked from the user list. The looked-up record
        // decides whether it goes in as a user or a user group row. When the entry was empty,
        // showBackUsers selects it and triggers the user change that loads the member rows.
        if (notEmpty(_userId)) {
            List<UserInfo> userInfos = UserUtils.getUserInfo(Collections.singletonList(Long.valueOf(_userId)), false);
            if (userInfos.size() > 0) {
                UserInfo userInfo = userInfos.get(0);
                ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
                ListSelectedRow row = new ListSelectedRow();
                row.setNumber(userInfo.getNumber());
                row.setName(userInfo.getName());
                row.setPrimaryKeyValue(userInfo.getId());
                selectedRows.add(row);
                this.showBackUsers(userInfo.isUserGroup() ? "bos_usergroup" : "bos_user",
                        selectedRows);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only member-number cells open the member selector; other click sources fall through to
        // the base class.
        if (notEmpty(key) && key.startsWith("membernum")) {
            doSelMember(key);
        }
    }

    private void doSelMember(String propKey) {
        // The column index comes from the key's last digit. The current row's member id for that
        // column is passed later as the preselected node.
        int seq = this.getMemberSeqByKey(propKey);
        IDataModel dataModel = this.getModel();
        int rowIndex = dataModel.getEntryCurrentRowIndex(membentryentity);
        Long memberId = (Long) dataModel.getValue("memberid" + seq, rowIndex);
        Long modelId = this.getModelId();
        List<String> currentDimNums = this.getCurrentDimNums();

        String currentDimNum = currentDimNums.get(seq);
        // Stops with a tip when any dimension in the current combination no longer exists in the
        // model cache.
        if (!this.checkDimExist(modelId, currentDimNums)) {
            return;
        }
        Set<Long> memberFilter = this.getMemberFilter(currentDimNum, rowIndex);

        // The callback id carries the column index, for example "dimMembSelect1", so
        // closedCallBack can write the chosen member into the right column.
        CloseCallBack closeCallBack = new CloseCallBack(this, "dimMembSelect" + seq);
        Long busModelId = this.getBizCtrlRangeId();

        MemberF7Parameter f7Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId, currentDimNum), ListSelectedRow.class.getName());
        // Business-model specific settings apply only when a control range is set. With the
        // default getBizCtrlRangeId of 0 this block is skipped.
        if (IDUtils.isNotNull(busModelId)) {
            f7Param.setBusModelId(busModelId);
            if (SysDimensionEnum.Account.getNumber().equals(currentDimNum)) {
                // Collects the ids of the other dimensions in the combination, excluding the one
                // being edited, to choose the data sets whose accounts may be offered.
                Set<Long> allDimIdSet = new HashSet<>(currentDimNums.size());
                IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

                currentDimNums.forEach(dimNum -> {
                    Dimension dim = modelCacheHelper.getDimension(dimNum);
                    if (dim != null && !currentDimNum.equals(dim.getDimNum())) {
                        allDimIdSet.add(dim.getId());
                    }
                });
                //过滤通过其他维度的成员过滤账户
                List<Long> filterDataSetIds = DatasetServiceHelper.getDatasetByDimFilter(busModelId, allDimIdSet);
                f7Param.setDatasetIds(filterDataSetIds);
            }
        }
        // Permission verification is off because the person granting permissions chooses among all
        // members. Analysis members are offered only on non-manage forms.
        f7Param.setVerifyPermission(false);
        f7Param.setShowAnalyseMember(!this.isManageForm());

        // getMemberFilter returns null here, so the selectable range is unrestricted unless a
        // subclass supplies ids.
        if (memberFilter != null) {
            f7Param.setSelectRangeIds(memberFilter);
            CommonServiceHelper.handleLogBySign(log, "memberFilter", () -> SerializationUtils.toJsonString(memberFilter), "DimMembPermBasePlugin", "memberFilter");
        }
        // Exactly one member per cell, the root may be chosen, and the tree is shown whole.
        f7Param.setCanSelectRoot(true);
        f7Param.setMultiSelect(false);
        f7Param.setCutTree(false);

        f7Param.setSelectId(memberId);
        // The dimension view is resolved from the business control range, so the tree matches the
        // view that business model uses for this dimension.
        f7Param.setViewId(DatasetServiceHelper.getViewIdByBusModelIdOfDim(busModelId, currentDimNum));
        f7Param.setShowCustomProperty(true);
        // 锁定选择范围
        f7Param.setLockRangeSelect(true);

        NewF7Utils.openF8(this.getView(), f7Param, closeCallBack);
    }

    private int getMemberSeqByKey(String propKey) {
        // Reads only the final character as a digit: "membernum3" gives 3 and "dimMembSelect2"
        // gives 2, while an empty or null key gives 0. This covers the single-digit column indices
        // 0 to 5.
        int seq = 0;
        if (notEmpty(propKey)) {
            char c = propKey.charAt(propKey.length() - 1);
            seq = c - '0';
        }
        return seq;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Adding a member row is cancelled unless a dimension is chosen and the focused user still
        // exists in the user entry.
        if ("newentry".equals(operateKey)) {
            if (!this.checkBaseInfoB4AddRow()) {
                args.setCancel(true);
            }
        }
    }

    private void handDelPermRecord() {

        EntryGrid entryGrid = this.getControl(membentryentity);
        int[] selectRows = entryGrid.getSelectRows();
        // Deletion happens only after the YesNo confirm; confirmCallBack routes "DelPermRecord"
        // with Yes to delPermRecordRow.
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择要移除的行",
                    "DimMembPermBasePlugin_11", "epm-eb-formplugin"));
        } else {
            this.getView().showConfirm(ResManager.loadResFormat("是否删除选中的%1行?",
                    "DimMembPermBasePlugin_12", "epm-eb-formplugin", selectRows.length), MessageBoxOptions.YesNo, new ConfirmCallBackListener("DelPermRecord", this));
        }
    }

    private void delPermRecordRow() {
        EntryGrid entryGrid = this.getControl(membentryentity);
        int[] selectRows = entryGrid.getSelectRows();
        // The removed rows' member combinations are recorded first, because row indexes and values
        // are gone once deleteEntryRows runs. The page is then flagged as changed so leaving or
        // switching conditions prompts to save.
        this.cacheDeledRowInfo(selectRows);
        this.getModel().deleteEntryRows(membentryentity, selectRows);
        this.markRecordChanged(true);
    }

    /**
     * 缓存删除行成员信息
     */
    private void cacheDeledRowInfo(int[] rowIndexs) {
        // Nothing is recorded when the current user has root permission on the last loaded model.
        // Otherwise each complete row becomes a key such as "101,202," for member ids 101 and 202,
        // and rows with any empty member column are skipped. The keys merge into the "DelRowsInfo"
        // set, which afterSave resets to empty.
        if (ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), this.getLastModelId())) {
            return;
        }
        DynamicObjectCollection membs = this.getModel().getEntryEntity(membentryentity);
        StringBuilder sb = new StringBuilder();
        Set<String> membIdsStr = new HashSet<>(16);
        for (int index : rowIndexs) {
            List<String> dimNums = this.getCurrentDimNums();
            DynamicObject row = membs.get(index);
            // 只缓存成员填写完整的行
            boolean complete = true;
            for (int dimIdx = 0; dimIdx < dimNums.size(); dimIdx++) {
                Long memberId = row.getLong("memberid" + dimIdx);
                if (this.isEmpty(memberId)) {
                    complete = false;
                    break;
                }
                sb.append(memberId).append(',');
            }
            if (complete) {
                membIdsStr.add(sb.toString());
            }
            // The builder is reused across rows, so it must be cleared before the next row's ids
            // are appended.
            sb.setLength(0);
        }
        if (membIdsStr.size() > 0) {
            Set<String> delRowsInfo = this.getOrCacheDelRows(null);
            // The cache is rewritten only when at least one new key was added.
            if (delRowsInfo.addAll(membIdsStr)) {
                this.getOrCacheDelRows(delRowsInfo);
            }
        }
    }

    protected Set<String> getOrCacheDelRows(Set<String> deledRowMemberIds) {
        // Acts as getter and setter. A null argument reads the Base64-serialized set, or a new
        // empty set when nothing is cached; a non-null argument is stored and returned as is.
        if (deledRowMemberIds == null) {
            String cacheStr = this.getPageCache().get("DelRowsInfo");
            if (notEmpty(cacheStr)) {
                deledRowMemberIds = (Set<String>) SerializationUtils.deSerializeFromBase64(cacheStr);
            } else {
                deledRowMemberIds = new HashSet<>(16);
            }
        } else {
            this.getPageCache().put("DelRowsInfo", SerializationUtils.serializeToBase64(deledRowMemberIds));
        }
        return deledRowMemberIds;
    }


    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        e.getProperty();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Skipped while a programmatic change is in progress; see setNoNeedResponseChange.
        if (!this.needResponseChange()) {
            return;
        }
        String propName = e.getProperty().getName();
        // Model and dimension changes go through dealConditionChange so pending edits can be saved
        // first. A member-number edit is handled on its own row, and the dealPropChanged hook runs
        // after any change that is not suppressed.
        if (modelKey.equals(propName)) {
            this.dealConditionChange(PermConditionType.MODEL);
        } else if (propName.equals(dimListKey)) {
            this.dealConditionChange(PermConditionType.DIMENSION);
        } else if (propName.startsWith("membernum")) {
            // Only the first change entry is examined; a member-number edit concerns a single row.
            this.dealMemberChange(e.getChangeSet()[0], propName);
        }
        dealPropChanged(e);
    }

    protected void dealMemberChange(ChangeData changeData, String propKey) {
        Object newValue = changeData.getNewValue();
        // Only clearing a member number is handled here; a typed non-empty value is not resolved
        // to a member. Clearing caches the row's old combination while its memberid columns are
        // still filled, then clears that column's name and id.
        if (this.isEmpty(newValue)) {
            int rowIndex = changeData.getRowIndex();
            // The column index is the key's numeric suffix, for example "membernum2" gives 2.
            int membSeq = Integer.parseInt(propKey.replace("membernum", ""));
            this.cacheDeledRowInfo(new int[]{rowIndex});
            this.getModel().setValue("membername" + membSeq, null, rowIndex);
            this.getModel().setValue("memberid" + membSeq, null, rowIndex);
            this.markRecordChanged(true);
        }
    }

    /**
     * Subclass hook called after every property change that is not suppressed; it does nothing
     * here.
     */
    protected void dealPropChanged(PropertyChangedArgs e) {
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String proName = beforeF7SelectEvent.getProperty().getName();
        // Only the model field is filtered; other F7 fields keep their default lists.
        if (modelKey.equals(proName)) {
            filterModelList(beforeF7SelectEvent);
        }
    }

    /**
     * 过滤可选的体系
     *
     */
    private void filterModelList(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Adds two filters to the model F7: one built from the current application, and one
        // limiting ids to getFilterModelIds. The "noNeedDefaultQFilter" custom parameter is passed
        // to the list form alongside them.
        IFormView view = this.getView();
        List<QFilter> modelQFilters = new ArrayList<>();
        QFilter qApp = ModelUtil.getModelQfilterByApp(view);
        Set<Long> filterModelIds = getFilterModelIds();
        QFilter qIds = new QFilter("id", "in", filterModelIds);
        modelQFilters.add(qApp);
        modelQFilters.add(qIds);

        beforeF7SelectEvent.getCustomQFilters().addAll(modelQFilters);
        beforeF7SelectEvent.getFormShowParameter().getCustomParams().put("noNeedDefaultQFilter", "true");

    }

    /**
     * Overridable source of the selectable model ids.
     */
    protected Set<Long> getFilterModelIds() {
        return ModelUtil.getModelIds(this.getView(), true);
    }

    protected Set<Long> getBCRIdsOnGivePerm(Long modelId) {
        // Looks up, for the given model, the business control ranges on which the person from
        // getUserId holds the permission-granting right.
        Long personId = this.getUserId();
        Set<Long> bcrIdOnGivePerm = MembPermRecordUtil.getBCRIdsOnGivePerm(modelId, personId);
        return bcrIdOnGivePerm;
    }

    private void addUserAndGroupFilter(String userType, ListShowParameter listShowParameter) {
        // Builds an exclusion list for the user or group picker. It holds ids already in the entry
        // with the same type, the current user when picking users, and every manager of the last
        // loaded model.
        DynamicObjectCollection us = this.getModel().getEntryEntity(userentry);
        List<Long> selectedIds = new ArrayList<>(16);
        if (us == null || us.isEmpty()) {
        } else {
            us.forEach(u -> {
                if (u == null) {
                    return;
                }
                if (userType.equals(u.getString("etype"))) {
                    selectedIds.add(this.getUserIdOnEntryRow(u));
                }
            });
        }

        if ("bos_user".equals(userType)) {
            selectedIds.add(UserUtils.getUserId());
        }
        // 排除体系管理员
        Set<Long> managers = ModelServiceHelper.getManagersByModel(this.getLastModelId(), true, true);
        selectedIds.addAll(managers);

        if (!selectedIds.isEmpty()) {
            // The "not in" filter is added only when the exclusion list is non-empty.
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", selectedIds));
        }
    }

    public void selectRowsChange(SelectRowsEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        // Only selection changes in the user entry count as a user condition change, and they go
        // through the save prompt.
        if (entryKey.equals(userentry)) {
            this.dealConditionChange(PermConditionType.USERCHAHNGE);
        }
    }

    protected boolean selectedAllCondition() {
        Long modelId = this.getModelId();

        // The cached user id is resolved against the rows currently on the page. A non-empty
        // cached id with no matching row means the user or group was removed, so the tip is shown.
        Long lastUserId = this.getLastUserId();
        UserInfoOnPage currentTargetPersonId = this.getLastUserInfo();
        List<String> currentDimNums = this.getCurrentDimNums();
        if (notEmpty(lastUserId) && this.isEmpty(currentTargetPersonId)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。",
                    "DimMembPermBasePlugin_13", "epm-eb-formplugin"));
        }

        // Loading requires a chosen model (non-zero), a focused user that still resolves and at
        // least one dimension number.
        return modelId != 0L
                && currentTargetPersonId != null
                && notEmpty(currentDimNums);

    }

    @Override
    public Long getModelId() {
        // Uses 0 as the "no model" value; many callers compare the result with 0L rather than
        // testing for null.
        Long modelId = (Long) this.getValue(modelKey, "id");
        if (this.isEmpty(modelId)) {
            modelId = 0L;
        }
        return modelId;
    }


    protected void dealUserChange() {
        //保存上次查看的用户信息
        cacheCurrentUser();
    }

    protected void cacheCurrentUser() {
        // Stores the focused row's user id, or 0 when no row has focus.
        Pair<Long, Integer> userRowInfo = getNowFocusUser();
        getOrCacheLastFocusUser(userRowInfo.p1);
    }

    protected Pair<Long, Integer> getNowFocusUser() {
        // Returns the focused row's user id and row index, or (0, -1) when the grid has no focus
        // row.
        EntryGrid entryGrid = this.getControl(userentry);
        int focusRow = entryGrid.getEntryState().getFocusRow();
        if (focusRow < 0) {
            return new Pair<>(0L, -1);
        }
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(userentry, focusRow);
        return new Pair<>(getUserIdOnEntryRow(entryRowEntity), focusRow);
    }

    protected Long getUserIdOnEntryRow(DynamicObject entryRowEntity) {
        // Reads the id of the user or group referenced by the row's eusers field; a null row gives
        // 0.
        if (entryRowEntity == null) {
            return 0L;
        }
        return entryRowEntity.getLong("eusers.id");
    }

    private void initPermRecorEntry() {
        // Loads the stored permission record for the last conditions and fills the member entry.
        // Detail arrays are sorted by the seq of their first element. The Nth element of an array
        // belongs to the Nth dimension of the combination and is either a member or a custom
        // property value.
        UserInfoOnPage userInfo = this.getLastUserInfo();
        DimMembPermRecord permRecord = getPermRecord(userInfo);
        if (permRecord != null && !permRecord.getAllDetailRecords().isEmpty()) {
            // Subclass hook to drop detail records before they are shown.
            this.filterMembPermRecord(permRecord, userInfo);
            Map<Integer, DimMembPermDetailRecord[]> permDetailRecords = permRecord.getAllDetailRecords();

            List<String> dimNums = this.getCurrentDimNums();
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
            IDataModel dataModel = this.getModel();

            List<DimMembPermType> permTypeList = this.getPermTypeList();
            List<DimMembPermDetailRecord[]> permRecords = permDetailRecords.values().stream()
                    .sorted(Comparator.comparing(record -> record[0].getSeq()))
                    .collect(Collectors.toList());
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(membentryentity);
            // index tracks the position of the next row to be kept. A failed row is always the
            // last one appended, so it sits exactly at index. Example: with three records where
            // the second has a deleted member, row 0 stays (index becomes 1), the second row is
            // added at 1 and removed at 1, and the third lands at 1.
            int index = 0;
            boolean error;
            for (DimMembPermDetailRecord[] detailRecord : permRecords) {
                DynamicObject row = entryEntity.addNew();
                error = false;
                int memberSeq = 0;
                for (DimMembPermDetailRecord membRecord : detailRecord) {
                    if (membRecord.isMember()) {
                        // A member missing from the model cache or a property value missing from
                        // the property cache marks the whole row as invalid. The row is then
                        // dropped rather than shown partly filled.
                        Member member = modelCacheHelper.getMember(dimNums.get(memberSeq), membRecord.getMemberId());
                        if (member != null) {
                            row.set("membernum" + memberSeq, member.getNumber());
                            row.set("membername" + memberSeq, member.getName());
                            row.set("memberid" + memberSeq, member.getId());
                            row.set("ismember" + memberSeq, true);
                        } else {
                            error = true;
                            break;
                        }
                    } else {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(membRecord.getMemberId());
                        if (propertyValue != null) {
                            row.set("membernum" + memberSeq, propertyValue.getNumber());
                            row.set("membername" + memberSeq, propertyValue.getName());
                            row.set("memberid" + memberSeq, propertyValue.getId());
                            row.set("ismember" + memberSeq, false);
                        } else {
                            error = true;
                            break;
                        }
                    }
                    memberSeq++;
                }

                if (error) {
                    entryEntity.remove(index);
                } else {
                    // All details of one combination share a permission byte, read from the first
                    // element. Each permission type from getPermTypeList sets its checkbox from
                    // its own bit test.
                    byte permVal = detailRecord[0].getPermVal();
                    for (DimMembPermType permType : permTypeList) {
                        if (permType.hasPerm(permVal)) {
                            row.set(permType.getBoxKey(), true);
                        } else {
                            row.set(permType.getBoxKey(), false);
                        }
                    }
                    index++;
                }
            }
            // Rows were added directly to the collection, so the model cache and the grid must be
            // refreshed explicitly.
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView(membentryentity);
        }

        // Records the load time even when no record exists. ModifiedCheck and exportExcel compare
        // stored modify times against it to detect changes made elsewhere after loading.
        this.getOrCachePermInitTime(TimeServiceHelper.now());
    }

    /**
     * 由子类重写 进一步过滤
     */
    protected void filterMembPermRecord(DimMembPermRecord permRecord, UserInfoOnPage userInfo) {
        //do nothing;
    }

    protected void markRecordChanged(boolean changed) {
        // The key's presence is the dirty flag; hasRecordChanged only tests for it.
        if (changed) {
            this.getPageCache().put("recordChanged", "true");
        } else {
            this.getPageCache().remove("recordChanged");
        }
    }

    protected boolean hasRecordChanged() {
        return this.getPageCache().get("recordChanged") != null;
    }

    private UserInfoOnPage getLastUserInfo() {
        // Maps the cached focus user id back to its current row and returns id, number, name,
        // group flag and row index. rollbackCondition uses the row index to reselect the user.
        // Null means no row holds that id.
        Long lastFocusUser = this.getLastUserId();
        UserInfoOnPage userInfo = null;
        if (lastFocusUser != null) {
            DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
            DynamicObject user;
            int index = 0;
            for (DynamicObject row : entryRows) {
                user = row.getDynamicObject("eusers");
                if (user != null && lastFocusUser.equals(user.getLong("id"))) {
                    String userType = row.getString("etype");
                    boolean isUserGroup = "bos_usergroup".equals(userType);
                    userInfo = new UserInfoOnPage(user.getLong("id"),
                            user.getString("number"),
                            user.getString("name"),
                            isUserGroup,
                            index);
                    break;
                }
                index++;
            }
        }
        return userInfo;
    }

    protected DimMembPermRecord getPermRecord(UserInfo userInfo) {
        // Uses the conditions the page last loaded with, not the possibly edited field values, so
        // the record matches what the entry shows. The manage form reads the MANAGER permission
        // group, other forms the DATA group.
        Long modelId = this.getLastModelId();
        List<String> dimNums = this.getLastDimNums();
        if (!this.checkDimExist(modelId, dimNums)) {
            return null;
        }
        Long bizCtrlRangeId = this.getLastBCRId();
        boolean isManagerForm = this.isManageForm();
        DimMembPermRecord permRecord = MembPermRecordUtil.getMainPermRecord(modelId,
                bizCtrlRangeId, dimNums, userInfo.getId(),
                isManagerForm ? PermGroupEnum.MANAGER : PermGroupEnum.DATA);

        return permRecord;
    }


    private boolean checkDimExist(Long modelId, Collection<String> dimNums) {
        // An empty dimension list gives a tip with a blank name and false. Otherwise the first
        // dimension missing from the model cache stops the check with a tip naming it.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        if (this.isEmpty(dimNums)) {
            this.getView().showTipNotification(ResManager.loadKDString("维度%s不存在",
                    "DimMembPermBasePlugin_42", "epm-eb-formplugin", ""));
            return false;
        }


        for (String dimNum : dimNums) {
            if (modelCacheHelper.getDimension(dimNum) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("维度%s不存在",
                        "DimMembPermBasePlugin_42", "epm-eb-formplugin", dimNum));
                return false;
            }
        }

        return true;
    }

    protected List<String> getCurrentDimNums() {
        return this.getDimNums(this.getCurrentDimNum());
    }

    protected List<String> getLastDimNums() {
        return this.getDimNums(this.getLastDimNum());
    }

    protected List<String> getDimNums(String dimNumStr) {
        // Splits the comma-joined combo value, for example "Entity,Account" into ["Entity",
        // "Account"]. Null or empty input gives an empty list, which callers treat as "no
        // dimension selected".
        List<String> dimNums = new ArrayList<>(16);
        if (notEmpty(dimNumStr)) {
            for (String dimNum : dimNumStr.split(",")) {
                dimNums.add(dimNum);
            }
        }
        return dimNums;
    }

    protected String getCurrentDimNum() {
        return (String) this.getValue(dimListKey, null);
    }

    public boolean currentModelIsBGMD() {
        // A model id of 0 is never treated as BGMD.
        Long currentModelId = this.getCurrentModelId();
        return !currentModelId.equals(0L) && ModelServiceHelper.isBGMDModel(currentModelId);
    }

    /**
     * 是否需要处理业务模型
     */
    protected boolean needCheckBCR() {
        // Manage forms never use business control ranges. Other forms use them for BGMD models and
        // on forms flagged as new EB.
        return !this.isManageForm() && (this.currentModelIsBGMD() || this.isNewEbForm());
    }

    protected Set<String> updateDimList(boolean setDefault) {
        // Rebuilds the dimension combo from getDimListToShow. With setDefault and at least one
        // dimension it selects the first and applies the DIMENSION change directly, with no save
        // prompt; otherwise it clears the selection. The number-to-name map is cached for
        // addSaveOpLog.
        List<BasedataPojo> dimListToShow = this.getDimListToShow();
        Set<String> dimNums = new HashSet<>(16);
        ComboEdit comboEdit = this.getControl(dimListKey);
        List<ComboItem> items = new ArrayList<>(dimListToShow.size());
        Map<String, String> dimInfoMap = new HashMap<>(16);
        for (BasedataPojo dimensionInfo : dimListToShow) {
            items.add(new ComboItem(new LocaleString(dimensionInfo.getName()),
                    dimensionInfo.getNumber()));
            dimNums.add(dimensionInfo.getNumber());
            dimInfoMap.put(dimensionInfo.getNumber(), dimensionInfo.getName());
        }

        comboEdit.setComboItems(items);
        if (setDefault && dimListToShow.size() > 0) {
            this.selectDim(dimListToShow.get(0).getNumber());
            this.handleConditionChanged(PermConditionType.DIMENSION);
        } else {
            this.selectDim(null);
        }
        this.getOrCacheObj(dimInfoMap, null, "dimInfoMap", true, HashMap.class, false);
        return dimNums;
    }

    public Map<String, String> getDimInfoMap() {
        return (Map<String, String>) this.getOrCacheObjWithDef(null, null, "dimInfoMap", true, HashMap.class, false);

    }

    protected void selectDim(String dimNum) {
        // Suppresses propertyChanged so setting the combo in code does not start another condition
        // change. A null dimension is cached as "" because the condition cache cannot store null.
        this.setNoNeedResponseChange(true);
        this.getModel().setValue(dimListKey, dimNum);
        this.setNoNeedResponseChange(false);
        this.getOrCacheLastDimNum(dimNum == null ? "" : dimNum);
    }

    protected void dealModelChange() {
        // Order matters: both entries are cleared before the new model is cached, and the user and
        // range caches are reset to 0 so no stale focus survives. The new EB flag is updated
        // before the dimension list is rebuilt, because getDimListToShow reads isNewEbForm.
        this.cleanUserEntry();
        this.cleanMembEntry();
        this.getOrCacheLastModel(this.getModelId());
        //转换模型后 需要重置上次记录的focus
        this.getOrCacheLastFocusUser(0L);
        this.getOrCacheLastBCRId(0L);
        this.update4NewEb();
        this.updateDimList(true);
        // Remembers the new model and range as the user's selection for the next time the form
        // opens.
        UserSelectUtil.saveUserSelectWhenBizModelChange(this.getView(), this.getLastModelId(), this.getLastBCRId());
    }

    protected void update4NewEb() {
        Long modelId = this.getModelId();
        // Flags the form as new EB when the model is one; needCheckBCR and getDimListToShow read
        // this flag.
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        this.markNewEbForm(newEbModel);
    }

    protected Long getLastUserId() {
        // Each getLast... accessor reads its cached condition by passing null; getOrCache...
        // writes when given a value.
        return this.getOrCacheLastFocusUser(null);
    }

    protected Long getLastModelId() {
        return this.getOrCacheLastModel(null);
    }

    protected String getLastDimNum() {
        return this.getOrCacheLastDimNum(null);
    }

    protected Long getLastBCRId() {
        return this.getOrCacheLastBCRId(null);
    }

    protected Long getOrCacheLastBCRId(Long bizCtrlRangeId) {
        return getOrSetLastCondition(lastBCRCache, bizCtrlRangeId, 0L);
    }

    protected Long getOrCacheLastFocusUser(Long userId) {
        return this.getOrSetLastCondition(lastUserCache, userId, 0L);
    }

    protected Long getOrCacheLastModel(Long modelId) {
        return this.getOrSetLastCondition(lastModelCache, modelId, 0L);
    }

    protected String getOrCacheLastDimNum(String dimNumber) {
        return this.getOrSetLastCondition(lastDimCache, dimNumber, "");
    }

    protected void cleanUserEntry() {
        this.getModel().deleteEntryData(userentry);
    }

    protected void cleanMembEntry() {
        this.getModel().deleteEntryData(membentryentity);
    }

    protected void checkAndInitMembEntry() {
        // Clears the member entry, reloads it only when model, user and dimension are all set, and
        // always clears the dirty flag, because the entry now matches stored data or is empty.
        this.cleanMembEntry();
        if (this.selectedAllCondition()) {
            this.initPermRecorEntry();
        }
        this.markRecordChanged(false);
    }

    protected List<BasedataPojo> getDimListToShow() {
        List<BasedataPojo> dimList = new ArrayList<>(16);
        Long modelId = this.getModelId();
        // Returns an empty list when no model is chosen.
        if (!modelId.equals(0L)) {
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Long bizCtrlRangeId = this.getBizCtrlRangeId();
            List<Dimension> dimensionList;
            // Non-manage forms on non-EB models list only the dimensions of the chosen business
            // model; all other cases list every dimension of the model.
            if (!this.isManageForm() && !modelCacheHelper.getModelobj().isModelByEB()) {
                dimensionList = modelCacheHelper.getDimensionListByBusModel(bizCtrlRangeId);
            } else {
                dimensionList = modelCacheHelper.getDimensionList();
            }
            boolean isNewEb = isNewEbForm();
            for (Dimension dim : dimensionList) {
                String dimNum = dim.getNumber();
                // Process and Scenario are never offered, and InternalCompany is also left out on
                // new EB forms.
                if (SysDimensionEnum.Process.getNumber().equals(dimNum)
                        || SysDimensionEnum.Scenario.getNumber().equals(dimNum)
                        || (isNewEb && SysDimensionEnum.InternalCompany.getNumber().equals(dimNum))) {
                    continue;
                }
                BasedataPojo dimensionInfo = new BasedataPojo(dim.getId(),
                        dim.getName(),
                        dimNum);
                dimList.add(dimensionInfo);
            }
        }
        return dimList;
    }

    protected void setNoNeedResponseChange(boolean noNeed) {
        // Callers pair true before a programmatic setValue with false right after it.
        if (noNeed) {
            dealPropChanged = "false";
        } else {
            dealPropChanged = null;
        }
    }

    protected boolean needResponseChange() {
        return this.dealPropChanged == null;
    }

    protected List<DimMembPermType> getPermTypeList() {
        // Empty by default: no permission checkbox is written on load and MustInputCheck receives
        // no types; subclasses return their permission columns.
        return new ArrayList<>(16);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Routes toolbar items; "selectmember" is accepted but does nothing.
        switch (itemKey) {
            case "baritem_save":
                this.handleSaveData(null);
                break;
            case "adduser":
                this.showUserOrGroupForm("bos_user", "addBaseUser");
                break;
            case "addusergroup":
                this.showUserOrGroupForm("bos_usergroup", "addBaseUserGroup");
                break;
            case "deluser":
                this.dealDelUser();
                break;
            case "btn_showpermsearch":
                this.showMembPermSearchForm();
                break;
            case "btn_permcopy":
                this.showPermCopy();
                break;
            case "delmember":
                this.handDelPermRecord();
                break;
            case "import":
                this.showImportForm();

                break;
            case "export":
                this.exportExcel();
                break;
            case "btn_reflesh":
                // A refresh reloads the member entry from storage, after offering to save pending
                // edits.
                this.dealConditionChange(PermConditionType.REFLESH);
                break;
            case "selectmember":

                break;
            case "btn_batsetmemb":
                this.dealAddDimMemb();
                break;
            case "updatetest":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eb_membpermsearch");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);

                break;
            case "baritem_close":

                this.handleClose();
                break;
        }
    }


    private void handleClose() {
        // Asks before closing only when there are unsaved edits and the focused user still
        // resolves. The answer returns to confirmCallBack under "close".
        if (this.hasRecordChanged() && this.canSave()) {
            this.getView().showConfirm(ResManager.loadKDString("权限值已发生修改，是否继续退出？",
                    "DimMembPermBasePlugin_15", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("close", this));
        } else {
            this.getView().close();
        }
    }

    private void updateOldPerm() {

    }

    // 获取旧权限记录中的所有模型id
    private List<Long> getAllModelIdOnOldPerm() {
        // Reads each distinct model id from t_eb_dataperm; try-with-resources closes the data set
        // when the loop ends.
        List<Long> modelIds = new LinkedList<>();
        try (DataSet dataSet = DB.queryDataSet("getAllModelIdOnOldPerm", BgBaseConstant.epm,
                "select distinct  fmodel  from t_eb_dataperm")) {
            for (Row row : dataSet) {
                modelIds.add(row.getLong("fmodel"));
            }
        }
        return modelIds;
    }

    private void dealDelUser() {
        EntryGrid userEntity = this.getControl(userentry);
        int[] rowIndexs = userEntity.getEntryState().getSelectedRows();
        // Removal goes through dealConditionChange so pending member edits can be saved first;
        // dealRemoveUserRow performs it.
        if (rowIndexs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要删除的行",
                    "EbDataPermPlugin_1", "epm-eb-formplugin"));
        } else {
            this.dealConditionChange(PermConditionType.UESRDEL);
        }
    }

    /**
     * 批量添加维度成员行
     */
    private void dealAddDimMemb() {
        // Opens the multi-dimension member selector for the current combination. The result comes
        // back under BatMemberSet_back and fillBackBatMember appends the rows.
        if (!this.checkBaseInfoB4AddRow()) {
            return;
        }
        List<String> currentDimNums = this.getCurrentDimNums();
        Long modelId = this.getModelId();
        Long bizModelId = this.getBizCtrlRangeId();
        Map<String, Object> formParams = new HashMap<>(16);
        addBatMemberFilter(formParams, modelId, bizModelId, currentDimNums);
        MemberF7Utils.openMultiDimMemberF7(currentDimNums, this.getModelId(), this.getBizCtrlRangeId(), !this.isManageForm(),
                this.getView(), formParams, new CloseCallBack(this, BatMemberSet_back));
    }

    /**
     * Subclass hook to put extra selector parameters into formParams; it does nothing here.
     */
    protected void addBatMemberFilter(Map<String, Object> formParams, Long modelId, Long bizModelId, List<String> currentDimNums) {
        //nothing;
    }

    private boolean checkBaseInfoB4AddRow() {
        // Checks run in order: dimension chosen, a user cached, and that user still present in the
        // entry; the first failure shows its tip.
        List<String> currentDimNums = this.getCurrentDimNums();
        if (isEmpty(currentDimNums)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度/维度组合",
                    "DimMembPermBasePlugin_16", "epm-eb-formplugin"));
            return false;
        }
        Long lastUserId = this.getLastUserId();
        if (isEmpty(lastUserId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择用户/用户组", "DimMembPermBasePlugin_17", "epm-eb-formplugin"));
            return false;
        }
        UserInfoOnPage lastUserInfo = this.getLastUserInfo();
        if (lastUserInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。",
                    "DimMembPermBasePlugin_13", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    protected Set<Long> getMemberFilter(String currentDimNum, int rowIndex) {
        // Null means no range restriction for the member selector.
        return null;
    }

    private void showPermCopy() {
        // Copying needs a chosen model, root permission on that model, a focused source user and
        // that user still present in the entry. The copy form receives a JSON-serialized
        // PermCopyFormParam and reports back under "permCopy".
        Long modelId = this.getModelId();
        Long targetPersonId = this.getLastUserId();
        if (isEmpty(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "DimMembPermBasePlugin_18", "epm-eb-formplugin"));
            return;
        }
        if (!ModelServiceHelper.isUserHasRootPermByModel(UserUtils.getUserId(), modelId)) { // 【权限安全】非体系管理员不可进行此操作
            this.getView().showTipNotification(ResManager.loadKDString("非体系管理员，不可进行权限复制",
                    "DimMembPermBasePlugin_19", "epm-eb-formplugin"));
            return;
        }
        if (isEmpty(targetPersonId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源用户/用户组",
                    "DimMembPermBasePlugin_20", "epm-eb-formplugin"));
            return;
        }

        UserInfoOnPage lastUserInfo = this.getLastUserInfo();
        if (lastUserInfo == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选择的用户/用户组信息已过时，请检查是否已被删除。",
                    "DimMembPermBasePlugin_13", "epm-eb-formplugin"));
            return;
        }

        PermGroupEnum permGroupEnum = isManageForm() ? PermGroupEnum.MANAGER : PermGroupEnum.DATA;

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimensionpermcopy");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadResFormat("维度成员%1权限复制",
                "DimMembPermBasePlugin_21", "epm-eb-formplugin", permGroupEnum.getName()));
        PermCopyFormParam formParam = new PermCopyFormParam();
        formParam.setPermGroup(permGroupEnum);
        formParam.setModelId(modelId);
        formParam.setSourceUserId(targetPersonId);
        // The EB model flag comes from isOldEbModel for the chosen model.
        formParam.setEbModel(ModelServiceHelper.isOldEbModel(modelId));
        formShowParameter.setCustomParam("sourceInfo", SerializationUtils.toJsonString(formParam));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "permCopy"));
        this.getView().showForm(formShowParameter);
    }

    private void showMembPermSearchForm() {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        Map<String, Object> paramMap = new HashMap<>(16);
        String formType = this.getFormType();
        paramMap.put("formType", formType);
        EntryGrid entryGrid = this.getControl(userentry);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
        // Each selected user row overwrites userType and userId, so with several rows selected the
        // last one's values are sent.
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryRows.get(selectRow);
            DynamicObject user = dynamicObject.getDynamicObject("eusers");
            if (user != null) {
                String userType = dynamicObject.getString("etype");
                paramMap.put("userType", userType);
                paramMap.put("userId", user.getLong("id"));
            }
        }
        paramMap.put("model", this.getModelId());
        paramMap.put("bizModel", this.getBizCtrlRangeId());
        Object dimensioncombo = this.getModel().getValue(dimListKey);
        if (dimensioncombo != null) {
            paramMap.put("dimension", String.valueOf(dimensioncombo));
        }

        String caption = ResManager.loadKDString("维度管理权限查询", "DimMembPermBasePlugin_3",
                "epm-eb-formplugin");
        // The caption depends on getFormType; "member" gives the member-data title, any other
        // value the dimension-management title.
        if ("member".equals(formType)) {
            caption = ResManager.loadKDString("成员数据权限查询", "DimMembPermBasePlugin_4",
                    "epm-eb-formplugin");
        }
        reportShowParameter.setCaption(caption);
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_userpermreport");
        reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(reportShowParameter);
    }

    private void showUserOrGroupForm(String entityType, String callBackKey) {
        // The picker opens only when a model is chosen. It excludes users already listed, and the
        // result returns under the given callback key to closedCallBack.
        if (!this.checkModel()) {
            return;
        }
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        addUserAndGroupFilter(entityType, listShowParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(listShowParameter);
    }

    protected boolean checkModel() {
        Long modelId = this.getModelId();
        if (modelId.longValue() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系",
                    "EbDataPermPlugin_3", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }

    public Long getCurrentModelId() {
        return this.getModelId();
    }

    protected <T> T getOrSetLastCondition(String key, T contition, T defaultVal) {
        // Generic cache accessor for the "last" conditions. Null reads the Base64 value, or
        // defaultVal when nothing is cached; non-null writes and returns it. Example: after
        // getOrCacheLastModel(100L), getOrCacheLastModel(null) returns 100, and before any write
        // it returns 0. Since null cannot be written, callers store 0 or "" for "none".
        if (contition == null) {
            String cacheStr = this.getPageCache().get(key);
            if (!isEmptyStr(cacheStr)) {
                contition = (T) SerializationUtils.deSerializeFromBase64(cacheStr);
            } else {
                contition = defaultVal;
            }
        } else {
            this.getPageCache().put(key, SerializationUtils.serializeToBase64(contition));
        }
        return contition;
    }

    protected Long getBizCtrlRangeId() {
        // No business control range by default; subclasses with a range field return its id.
        return 0L;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        // A null return value means the child form closed without data, so nothing is done.
        if (backData == null) {
            return;
        }
        switch (actionKey) {
            case "addBaseUser":
                this.showBackUsers("bos_user", backData);
                break;
            case "addBaseUserGroup":
                this.showBackUsers("bos_usergroup", backData);
                break;
            case "permCopy":
                this.afterCopyPerm(backData);
                break;
            case "dataImport":
                this.showDataImportTips(backData);
                break;
            case BatMemberSet_back:
                this.fillBackBatMember((MultiDimMembResult) backData);
                break;
            default:
                // Member selections return as "dimMembSelect" plus the column index, which
                // getMemberSeqByKey turns back into that index.
                if (notEmpty(actionKey) && actionKey.startsWith("dimMembSelect")) {
                    this.addDimMember(backData, this.getMemberSeqByKey(actionKey));
                }
                break;
        }
    }

    /**
     * 权限导入成功后提示更新导入成功
     * 默认刷新页面
     *
     * @param backData
     */
    private void showDataImportTips(Object backData) {
        // The child returns text; an exact match with the localized success text gives a success
        // notice, and any other text is shown as a tip. The entry is then refreshed, behind the
        // save prompt when edits are pending.
        String msg = ResManager.loadKDString("导入成功。", "DimMembPermBasePlugin_10", "epm-eb-formplugin");
        if (StringUtils.equals(msg, String.valueOf(backData))) {
            this.getView().showSuccessNotification(msg);
        } else {
            this.getView().showTipNotification(String.valueOf(backData));
        }
        this.dealConditionChange(PermConditionType.REFLESH);

    }

    private void addDimMember(Object backData, int memberSeq) {
        // An empty selection changes nothing. Otherwise the combination the row would have is
        // built: the new member at memberSeq and the row's existing ids elsewhere. Empty columns
        // become 0 and turn off the duplicate check.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        IDataModel dataModel = this.getModel();
        int backRowCount = selectedRows.size();
        if (backRowCount == 0) {
            return;
        }
        ListSelectedRow selRow = selectedRows.get(0);
        boolean selAllOnRow = true;
        List<String> currentDimNums = this.getCurrentDimNums();
        List<Long> currentRowMemberIds = new ArrayList<>(currentDimNums.size());
        int currentRowIndex = dataModel.getEntryCurrentRowIndex(membentryentity);
        int dimSize = currentDimNums.size();
        DynamicObjectCollection existRows = dataModel.getEntryEntity(membentryentity);
        DynamicObject currentRowObj = existRows.get(currentRowIndex);
        Long membId;
        for (int i = 0; i < dimSize; i++) {
            membId = memberSeq == i ? (Long) selRow.getPrimaryKeyValue() : currentRowObj.getLong("memberid" + i);
            if (notEmpty(membId)) {
                currentRowMemberIds.add(membId);
            } else {
                currentRowMemberIds.add(0L);
                selAllOnRow = false;
            }
        }
        /* 对于已经选择的成员，规避重复成员 */
        if (selAllOnRow) {
            int rowIndex = -1;
            Long rowMembId, cMembId;
            for (DynamicObject rowObj : existRows) {
                rowIndex++;
                boolean repetitive = true;
                for (int i = 0; i < dimSize; i++) {
                    rowMembId = rowObj.getLong("memberid" + i);
                    cMembId = currentRowMemberIds.get(i);
                    if (isEmpty(rowMembId) || !rowMembId.equals(cMembId)) {
                        repetitive = false;
                        break;
                    }
                }

                if (repetitive) {
                    this.getView().showTipNotification(ResManager.loadResFormat("与第%1的配置重复",
                            "DimMembPermBasePlugin_26", "epm-eb-formplugin", (rowIndex + 1)));
                    return;
                }
            }

            /* 缓存原行用于删除权限值 */

            this.cacheDeledRowInfo(new int[]{currentRowIndex});
        }
        /* 写入新值 */
        boolean isMember = RangeF7PropertyCataEnum.Member.getIndex().equals(selRow.getDataMap().get("type"));
        dataModel.setValue("membernum" + memberSeq, selRow.getNumber(), currentRowIndex);
        dataModel.setValue("memberid" + memberSeq, selRow.getPrimaryKeyValue(), currentRowIndex);
        dataModel.setValue("membername" + memberSeq, selRow.getName(), currentRowIndex);
        dataModel.setValue("ismember" + memberSeq, isMember, currentRowIndex);
        this.afterAddMember(currentRowObj, currentRowIndex, dimSize);
        this.markRecordChanged(true);
    }

    /**
     * Subclass hook after a member is written into a row; it does nothing here.
     */
    protected void afterAddMember(DynamicObject currentRowObj, int rowIndex, int dimSize) {

    }

    protected boolean checkRowHasRealMember(DynamicObject rowObj, int dimSize) {
        // True when any member column (ismember set) resolves, in the view that the current
        // business control range uses for its dimension, to a member that is not an analysis
        // member. Property columns are ignored, and the loop is bounded by both dimSize and the
        // current dimension count.
        boolean hasRealMember = false;
        List<String> currentDimNums = this.getCurrentDimNums();
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();

        Map<String, Long> viewIdMap = modelCacheHelper.getViewsByBusModelIncludeBase(getBizCtrlRangeId());

        for (int i = 0; i < dimSize && i < currentDimNums.size(); i++) {
            if (rowObj.getBoolean("ismember" + i)) {
                String dimNum = currentDimNums.get(i);
                Long viewId = viewIdMap.get(dimNum);
                Long memberId = rowObj.getLong("memberid" + i);
                Member member = modelCacheHelper.getMember(dimNum, viewId, memberId);
                if (member != null && !member.isAnalyzeMember()) {
                    hasRealMember = true;
                    break;
                }
            }
        }
        return hasRealMember;
    }

    /**
     * f7添加用户/用户组后 往entry加
     *
     * @param backData
     */

    private void showBackUsers(String userType, Object backData) {
        // Appends the picked users or groups after the existing rows. A single row with no type is
        // treated as a blank placeholder and removed first.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        List<Object> selectIds = new ArrayList<>(selectedRows.size());
        List<String> userNumbers = new ArrayList<>(selectedRows.size());

        selectedRows.forEach(row -> {
            selectIds.add(row.getPrimaryKeyValue());
            userNumbers.add(row.getNumber());
        });

        IDataModel dataModel = this.getModel();
        DynamicObjectCollection userRows = dataModel.getEntryEntity(userentry);
        int counts = userRows.size();
        // 删除空白行
        if (counts == 1 && userRows.get(0).getString("etype") == null) {
            dataModel.deleteEntryData(userentry);
            counts = 0;
        }
        dataModel.batchCreateNewEntryRow(userentry, selectIds.size());
        // New rows run from the old count onward. Example: with 2 existing rows and 3 picks, rows
        // 2, 3 and 4 are filled from picks 0, 1 and 2.
        for (int i = counts; i < counts + selectIds.size(); i++) {
            this.getModel().setValue("etype", userType, i);
            this.getModel().setValue("eusers", selectIds.get(i - counts), i);
            this.getModel().setValue("eusersnum", userNumbers.get(i - counts), i);
        }

        // Only when the entry was empty before does the first row get selected and a user change
        // dispatched; otherwise the current focus is kept.
        if (counts <= 0 && selectIds.size() > 0) {
            EntryGrid userEntry = this.getControl(userentry);
            userEntry.selectRows(0, true);
            this.dealConditionChange(PermConditionType.USERCHAHNGE);
        }
    }

    //复制权限成功
    private void afterCopyPerm(Object backData) {
        // Any non-empty return from the copy form counts as success.
        if (notEmpty(backData)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("权限复制成功",
                    "EbDataPermPlugin_30", "epm-eb-formplugin"));
        }

    }

    public String getFormType() {
        // Default form type and manage flag describe the dimension management form;
        // member-permission subclasses override both.
        return "manager";
    }

    protected boolean isManageForm() {
        return true;
    }

    /**
     * 保存数据
     */
    public PermSaveArgs handleSaveData(String callBackKey) {
        // Fills the args from the last loaded conditions and runs the checkers; it saves and calls
        // afterSave only when no checker cancelled. The args are returned so callers such as
        // handleOverWriteToSave and dealConditionChangeCallBack can tell whether the save
        // happened.
        PermSaveArgs permSaveArgs = new PermSaveArgs();

        permSaveArgs.setCallBackKey(callBackKey);

        this.selectBaseCondition(permSaveArgs);
        checkBeforeSave(permSaveArgs);

        if (!permSaveArgs.isCancel()) {
            this.savePerm(permSaveArgs);
            afterSave(permSaveArgs);
        }
        return permSaveArgs;
    }

    protected void checkBeforeSave(PermSaveArgs args) {
        // The first failing checker cancels the save and ends the loop. Its first error message is
        // shown, or else its first confirm message with the checker's callback key. The
        // dealCallBackAfterCheck hook runs when the checker named an action.
        List<IMembPermSaveCheck> checktorList = getChecktorList();
        for (IMembPermSaveCheck checktor : checktorList) {
            if (!checktor.check(args, this.getView(), this.getModel())) {
                args.setCancel(true);
                if (args.getCheckErrorMsg().size() > 0) {
                    this.getView().showTipNotification(args.getCheckErrorMsg().get(0));
                } else if (args.getConfirmMsg().size() > 0) {
                    ShowConfirmInfo showConfirmInfo = args.getConfirmMsg().get(0);
                    this.getView().showConfirm(showConfirmInfo.getMessage(),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(showConfirmInfo.getCallBackKey(), this));
                }
                if (args.getCallBackActionKey() != null) {
                    dealCallBackAfterCheck(args.getCallBackActionKey());
                }
                break;
            }
        }
    }

    /**
     * Subclass hook for an action key set by a failing checker; it does nothing here.
     */
    protected void dealCallBackAfterCheck(String actionKey) {
    }

    protected void selectBaseCondition(PermSaveArgs args) {
        // Everything comes from the cached "last" conditions, so the save targets the model,
        // range, dimensions and user the entry was loaded for, even if the fields were edited
        // since.
        Long bizCtrlRangeId = this.getLastBCRId();
        Long modelId = this.getLastModelId();
        Long targetPersonId = this.getLastUserId();

        args.setModelId(modelId);
        args.setDimNums(this.getLastDimNums());
        args.setDimValStr(this.getLastDimNum());
        args.setTargetUserId(targetPersonId);
        args.setBizCtrlRangeId(bizCtrlRangeId);
        args.setCurrentUserId(UserUtils.getUserId());
        args.setManagerForm(this.isManageForm());
    }

    protected List<IMembPermSaveCheck> getChecktorList() {
        // Checkers run in this order. ModifiedCheck receives the cached load time and
        // MustInputCheck the form's permission types.
        List<IMembPermSaveCheck> checkList = new ArrayList<>();
        checkList.add(new BaseConditionCheck());
        checkList.add(new NoManagerCheck());
        checkList.add(new DataChangedCheck(this.hasRecordChanged()));
        checkList.add(new ModifiedCheck(this.getOrCachePermInitTime(null)));
        checkList.add(new MustInputCheck(this.getPermTypeList()));
        checkList.add(new RowContainsCheck());
        return checkList;
    }

    private Date getOrCachePermInitTime(Date initTime) {
        // Stores the time as epoch milliseconds text. Reading with nothing cached returns the
        // current time without storing it.
        if (initTime == null) {
            String cacheStr = this.getPageCache().get("permInitTime");
            if (isEmptyStr(cacheStr)) {
                initTime = TimeServiceHelper.now();
            } else {
                initTime = new Date(Long.parseLong(cacheStr));
            }
        } else {
            this.getPageCache().put("permInitTime", String.valueOf(initTime.getTime()));
        }
        return initTime;
    }

    private void savePerm(PermSaveArgs args) {
        // Nothing is saved when the focused user no longer resolves to a row.
        UserInfoOnPage currentUserInfo = this.getLastUserInfo();
        if (currentUserInfo == null) {
            return;
        }
        DimMembPermRecord toSavePermRecrod = args.getToSavePermRecrod();
        // fillOldRecord is a subclass hook that can adjust the record to save before it is
        // persisted for the focused user or group.
        this.fillOldRecord(args, toSavePermRecrod, currentUserInfo);
        Set<Long> refBizCtrlRangeIds = args.getRefBizCtrlRangeIds();
        Set<Long> refMainRecoredIds = args.getRefMainRecordIds();
        MembPermRecordUtil.savePermRecord(refMainRecoredIds, refBizCtrlRangeIds,
                currentUserInfo.getId(), currentUserInfo.isUserGroup()
                , toSavePermRecrod);

    }

    protected void fillOldRecord(PermSaveArgs args, DimMembPermRecord toSavePermRecrod, UserInfoOnPage currentUserInfo) {
        //do nothing
    }

    protected void afterSave(PermSaveArgs args) {
        // The success notice and operation log appear only when no checker left an error. The
        // dirty flag, load time and deleted-row set are reset either way.
        if (args.getCheckErrorMsg().isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "EbDataPermPlugin_9", "epm-eb-formplugin"));
            this.addSaveOpLog(args);
        }
        this.markRecordChanged(false);
        this.getOrCachePermInitTime(TimeServiceHelper.now());
        this.getOrCacheDelRows(new HashSet<>(16));
    }

    protected void addSaveOpLog(PermSaveArgs args) {
        // Builds the operation log text from the target user or group, model number, business
        // model number, dimension or combination name and permission kind. An unknown user falls
        // back to its id as number and name. Any exception is only logged, so logging never fails
        // the save.
        try {
            UserInfo userInfo = UserUtils.getUserOrGroupInfo(args.getTargetUserId());
            if (userInfo == null) {
                userInfo = new UserInfo(args.getTargetUserId(), args.getTargetUserId().toString(), args.getTargetUserId().toString(), false);
            }
            String userName = userInfo.getNumber();
            String userType = !userInfo.isUserGroup() ? ResManager.loadKDString("用户", "DimMembPermBasePlugin_35", "epm-eb-formplugin") : ResManager.loadKDString("用户组", "DimMembPermBasePlugin_36", "epm-eb-formplugin");
            Model model = ModelCacheContext.getOrCreate(args.getModelId()).getModelobj();
            String modelNum = model.getNumber();
            boolean isManager = this.isManageForm();
            String bizModelNumber;
            // The business model number appears only on non-manage forms for models that are
            // neither EB nor new EB.
            if (!isManager && !model.isModelByEB() && !model.isModelByNewEB()) {
                bizModelNumber = (String) CommonServiceHelper.getValueFromDB("eb_businessmodel", "number", "id", new Object[]{args.getBizCtrlRangeId()});
                bizModelNumber = ResManager.loadKDString("、业务模型“%s”", "DimMembPermBasePlugin_38", "epm-eb-formplugin", bizModelNumber);
            } else {
                bizModelNumber = "";
            }

            String permType = !isManager ? ResManager.loadKDString("成员数据权限", "DimMembPermBasePlugin_33", "epm-eb-formplugin") : ResManager.loadKDString("维度管理权限", "DimMembPermBasePlugin_34", "epm-eb-formplugin");
            // The dimension name is looked up by the full combo string in the map cached by
            // updateDimList.
            String dimName = this.getDimInfoMap().get(args.getDimValStr());
            String dimType = args.getDimNums().size() > 1 ? ResManager.loadKDString("维度组合", "DimMembPermBasePlugin_39", "epm-eb-formplugin") : ResManager.loadKDString("维度", "DimMembPermBasePlugin_37", "epm-eb-formplugin");
            writeLog(ResManager.loadKDString("保存", "DimMembPermBasePlugin_31", "epm-eb-formplugin"),
                    ResManager.loadResFormat("对%1“%2”进行体系“%3”%4、%5“%6”的%7编辑操作", "DimMembPermBasePlugin_32",
                            "epm-eb-formplugin", userType, userName, modelNum, bizModelNumber, dimType, dimName, permType));
        } catch (Exception e) {
            log.error(e);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackKey = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        boolean yes = messageBoxClosedEvent.getResult() == MessageBoxResult.Yes;
        // Condition-change prompts are handled for both answers: Yes saves and then applies, No
        // applies without saving.
        if (callBackKey.startsWith("saveForConditionChanged_")) {
            dealConditionChangeCallBack(callBackKey, result);
            //删除成员权限行
        } else if ("DelPermRecord".equals(callBackKey) && yes) {
            this.delPermRecordRow();
            //还存在版本过旧的记录，是否继续保存
        } else if (callBackKey.startsWith("overwriteToSave_")) {
            // The overwrite prompt's answer is also handled for both Yes and No.
            this.handleOverWriteToSave(yes, callBackKey);
            //退出 判断是否有数据未保存
        } else if ("close".equals(callBackKey) && yes) {
            this.getView().close();
            //弹窗
        } else if ("showImportForm".equals(callBackKey)) {
            // Yes saves the pending edits; No reloads the entry from storage, dropping them.
            if (yes) {
                this.handleSaveData(null);
            } else {
                this.handleConditionChanged(PermConditionType.REFLESH);
            }
        }
    }

    private void handleOverWriteToSave(boolean isContinue, String callBackKey) {
        // The key suffix names the condition to apply after the save, for example
        // "overwriteToSave_" followed by a condition name.
        callBackKey = callBackKey.replace("overwriteToSave_", "");
        if (isContinue) {
            // The load time is moved to now so the modification check passes this once. If the
            // save is still cancelled, the earlier time is restored and the condition change is
            // abandoned.
            Date permInitTime = this.getOrCachePermInitTime(null);
            this.getOrCachePermInitTime(TimeServiceHelper.now());
            PermSaveArgs saveArgs = this.handleSaveData(null);
            if (saveArgs.isCancel()) {
                this.getOrCachePermInitTime(permInitTime);
                return;
            }
        }
        PermConditionType conditionType = PermConditionType.getConditionType(callBackKey);
        if (conditionType != null) {
            this.handleConditionChanged(conditionType);
        }
    }

    private void dealConditionChangeCallBack(String callBackKey, MessageBoxResult result) {
        // Yes attempts the save and turns any exception into cancelled args with an error notice.
        // Cancelled args roll the widget back to the last condition. No leaves the args null, so
        // the change is applied and the reload discards the edits.
        String conditionKey = callBackKey.replace("saveForConditionChanged_", "");
        PermConditionType conditionType = PermConditionType.getConditionType(conditionKey);
        if (conditionType != null) {
            PermSaveArgs permSaveArgs = null;
            if (result == MessageBoxResult.Yes) {
                try {
                    permSaveArgs = this.handleSaveData(conditionKey);
                } catch (Exception e) {
                    log.error(e);
                    permSaveArgs = new PermSaveArgs();
                    permSaveArgs.setCancel(true);
                    this.getView().showErrorNotification(ResManager.loadResFormat("保存失败：%1",
                            "DimMembPermBasePlugin_27", "epm-eb-formplugin", e.getMessage()));
                }
            }

            if (permSaveArgs != null && permSaveArgs.isCancel()) {
                rollbackCondition(conditionType);
            } else {
                this.handleConditionChanged(conditionType);
            }
        }
    }

    protected void rollbackCondition(PermConditionType conditionType) {
        // Puts the model field, user row focus or dimension combo back to its last cached value
        // with change handling suppressed. Other condition types need no rollback.
        this.setNoNeedResponseChange(true);
        switch (conditionType) {
            case MODEL -> {
                Long lastModelId = this.getLastModelId();
                this.getModel().setValue(modelKey, lastModelId);
            }
            case USERCHAHNGE -> {
                UserInfoOnPage lastUserInfo = this.getLastUserInfo();
                if (lastUserInfo != null) {
                    EntryGrid entryGrid = this.getControl(userentry);
                    entryGrid.selectRows(lastUserInfo.getRowIndex());
                }
            }
            case DIMENSION -> this.getModel().setValue(dimListKey, this.getLastDimNum());
        }
        this.setNoNeedResponseChange(false);
    }

    protected void dealConditionChange(PermConditionType conditionType) {
        // Central gate for condition changes: with unsaved edits and a resolvable user it asks to
        // save, using a callback key such as "saveForConditionChanged_" plus the condition.
        // Otherwise it applies the change right away.
        boolean peamChanged = this.hasRecordChanged();
        if (peamChanged && this.canSave()) {
            this.getView().showConfirm(ResManager.loadKDString("权限值已发生修改，是否保存？",
                    "DimMembPermBasePlugin_22", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("saveForConditionChanged_" + conditionType, this));
        } else {
            this.handleConditionChanged(conditionType);
        }
    }

    /**
     * 是否存在可以保存的数据
     */
    protected boolean canSave() {
        // Saving is possible only while the focused user still maps to a row in the user entry.
        UserInfoOnPage lastUserInfo = this.getLastUserInfo();
        return lastUserInfo != null;
    }

    protected void handleConditionChanged(PermConditionType conditionType) {
        // Applies the change, then reloads the member entry. For REFLESH the first step does
        // nothing, so only the reload happens.
        this.callConditionHandle(conditionType);
        this.checkAndInitMembEntry();
    }

    /**
     * 处理条件变化
     *
     * @param conditionType
     */
    protected void callConditionHandle(PermConditionType conditionType) {
        // Applies the condition's side effects; condition types without a case, such as REFLESH,
        // do nothing here.
        switch (conditionType) {
            case MODEL -> this.dealModelChange();
            case USERCHAHNGE -> this.dealUserChange();
            case UESRDEL -> this.dealRemoveUserRow();
            case DIMENSION -> this.dealDimensionChange();
        }

    }

    private void dealRemoveUserRow() {
        EntryGrid entryGrid = this.getControl(userentry);
        // Deletes the focused row and, when it was not the first, focuses the row above it.
        // Example: focus on row 2 deletes it and selects row 1. The now-focused user, or 0 when
        // none, is then cached.
        int selectRow = entryGrid.getEntryState().getFocusRow();
        this.getModel().deleteEntryRow(userentry, selectRow);
        if (selectRow > 0) {
            entryGrid.selectRows(selectRow - 1);
        }
        this.cacheCurrentUser();
    }

    protected void dealDimensionChange() {
        // Caches the new dimension string ("" for null), then relabels and shows the member
        // columns for each dimension and hides the rest up to index 5.
        String currentDimNum = this.getCurrentDimNum();
        if (currentDimNum == null) {
            currentDimNum = "";
        }
        this.getOrCacheLastDimNum(currentDimNum);
        List<String> toHideCols = new ArrayList<>(16);
        List<String> toShowCols = new ArrayList<>(16);
        String[] dimNums = isEmpty(currentDimNum) ? new String[0] : currentDimNum.split(",");
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        EntryGrid entryGrid = this.getControl(membentryentity);

        for (int i = 0; i < dimNums.length; i++) {
            Dimension dimension = modelCacheHelper.getDimension(dimNums[i]);
            // When a dimension no longer exists, the combo is cleared without triggering change
            // handling, the cache is set to "", and every member column is hidden.
            if (dimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("维度%s不存在",
                        "DimMembPermBasePlugin_42", "epm-eb-formplugin", dimNums[i]));
                dimNums = new String[0];
                toShowCols.clear();
                this.setNoNeedResponseChange(true);
                this.getModel().setValue(dimListKey, null);
                this.setNoNeedResponseChange(false);
                this.getOrCacheLastDimNum("");
                break;
            }
            // Headers become the dimension's name plus a localized code or name suffix.
            entryGrid.setColumnProperty("membernum" + i, "header",
                    new LocaleString(ResManager.loadResFormat("%1编码",
                            "DimMembPermBasePlugin_28",
                            "epm-eb-formplugin", dimension.getName())));
            entryGrid.setColumnProperty("membername" + i, "header",
                    new LocaleString(ResManager.loadResFormat("%1名称",
                            "DimMembPermBasePlugin_29",
                            "epm-eb-formplugin", dimension.getName())));
            toShowCols.add("membernum" + i);
            toShowCols.add("membername" + i);
        }
        // Example: "Entity,Account" shows columns 0 and 1 and hides the number and name columns
        // for indices 2 to 5.
        for (int i = dimNums.length; i < 6; i++) {
            toHideCols.add("membernum" + i);
            toHideCols.add("membername" + i);
        }
        if (toHideCols.size() > 0) {
            this.getView().setVisible(false, toHideCols.toArray(new String[1]));
        }
        if (toShowCols.size() > 0) {
            this.getView().setVisible(true, toShowCols.toArray(new String[1]));
        }
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }

    private void showImportForm() {
        // With unsaved edits the user is asked to save first, and confirmCallBack handles the
        // answer under "showImportForm".
        boolean peamChanged = this.hasRecordChanged();
        if (peamChanged && this.canSave()) {
            this.getView().showConfirm(ResManager.loadKDString("权限值已发生修改，是否保存？",
                    "DimMembPermBasePlugin_22", "epm-eb-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("showImportForm", this));
        } else {
            this.doShowImportForm();
        }
    }

    private void doShowImportForm() {
        // The import form needs a chosen model. Commas in the dimension value become '#', for
        // example "Entity,Account" becomes "Entity#Account". Selected users are passed as a
        // Base64-serialized UserInfo list. Caption and, for "member", the business model id depend
        // on getFormType, and the result returns under "dataImport".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_dimperm_import");
        Map<String, Object> paramMap = new HashMap<>(16);
        Long modelId = this.getModelId();
        if (modelId.longValue() != 0L) {
            paramMap.put("model", this.getModelId());
            String formType = this.getFormType();
            paramMap.put("formType", formType);
            Object dimensioncombo = this.getModel().getValue(dimListKey);
            if (dimensioncombo != null) {
                paramMap.put("dimensions", String.valueOf(dimensioncombo).replace(",", "#"));
            }
            EntryGrid entryGrid = this.getControl(userentry);
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
            List<UserInfo> userInfoList = new ArrayList<>(entryRows.size());
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryRows.get(selectRow);
                DynamicObject user = dynamicObject.getDynamicObject("eusers");
                if (user != null) {
                    String userType = dynamicObject.getString("etype");
                    boolean isUserGroup = "bos_usergroup".equals(userType);
                    UserInfo userInfo = new UserInfo(user.getLong("id"), user.getString("number"),
                            user.getString("name"), isUserGroup);
                    userInfoList.add(userInfo);
                }
            }
            if (!userInfoList.isEmpty()) {
                paramMap.put("userInfoList", SerializationUtils.serializeToBase64(userInfoList));
            }

            String caption = null;
            if ("manage".equals(formType)) {
                caption = ResManager.loadKDString("维度管理权限引入", "DimMembPermBasePlugin_1", "epm-eb-formplugin");
            } else if ("member".equals(formType)) {
                DynamicObject bizModel = (DynamicObject) this.getModel().getValue(bizCtrlRange_key);
                if (bizModel != null) {
                    paramMap.put("bizModel", bizModel.getLong("id"));
                }
                caption = ResManager.loadKDString("成员数据权限引入", "DimMembPermBasePlugin_2", "epm-eb-formplugin");
            }
            formShowParameter.setCaption(caption);
            formShowParameter.setCustomParams(paramMap);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "dataImport"));
            this.getView().showForm(formShowParameter);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DimMembPermBasePlugin_18", "epm-eb-formplugin"));
        }
    }

    public void exportExcel() {
        // Nothing is exported when the member entry is empty.
        EntryGrid entryGrid = this.getControl(membentryentity);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(membentryentity);
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前无可导出的数据", "DimMembPermBasePlugin_5", "epm-eb-formplugin"));
            return;
        }

        // Keys are member-combination strings, so rows with identical combinations collapse into
        // one entry; insertion order is kept.
        Map<String, Map<String, Boolean>> dataMap = new LinkedHashMap<>(entryEntity.size());

        // 检查权限是否已被修改
        Date permInitTime = getOrCachePermInitTime(null);
        Set<Long> refBCRIds = Sets.newHashSet(getBizCtrlRangeId());
        PermGroupEnum permGroupEnum = PermGroupEnum.DATA;
        if ("manage".equals(this.getFormType())) {
            permGroupEnum = PermGroupEnum.MANAGER;
        }
        Map<Long, DimMembPermRecord> brCsPermRecordNoDetail = MembPermRecordUtil.getBRCsPermRecordNoDetail(getModelId(), refBCRIds, getDimNums(getCurrentDimNum()), getUserId(), permGroupEnum);

        if (brCsPermRecordNoDetail.size() > 0) {
            for (DimMembPermRecord permRecord : brCsPermRecordNoDetail.values()) {
                if (permRecord.getModifytime().after(permInitTime)) {
                    this.getView().showTipNotification(ResManager.loadKDString("权限已发生更改，请刷新页面", "", ""));
                    return;
                }
            }
        }

        Object dimensioncombo = this.getModel().getValue(dimListKey);
        String dimensionStr = String.valueOf(dimensioncombo).replace(",", "#");
        // Only selected member rows are exported when any are selected; otherwise all rows are.
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                String memberStr = dimPermImportUtil.getMemberStr(dynamicObject, dimensionStr);
                Map<String, Boolean> permMap = dimPermImportUtil.getPermMap(dynamicObject, dimensionStr, getFormType());
                dataMap.put(memberStr, permMap);
            }
        } else {
            for (DynamicObject dynamicObject : entryEntity) {
                String memberStr = dimPermImportUtil.getMemberStr(dynamicObject, dimensionStr);
                Map<String, Boolean> permMap = dimPermImportUtil.getPermMap(dynamicObject, dimensionStr, getFormType());
                dataMap.put(memberStr, permMap);
            }
        }
        XSSFWorkbook sheets = fillPermInfo(dataMap, dimensionStr);
        // A missing template gives a null workbook, and then nothing is downloaded.
        if (sheets != null) {
            try {
                downloadExportFile(xssToInputSteam(sheets));
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }


    /**
     * 填充权限信息
     *
     * @param dataMap
     * @return
     */
    private XSSFWorkbook fillPermInfo(Map<String, Map<String, Boolean>> dataMap, String dimensionStr) {
        // Loads the classpath template for the form type, "manage" or member data. Sheet names are
        // adjusted to the type and dimension string before rows are filled, and a missing resource
        // yields null.
        String formType = this.getFormType();
        String path = "dimperm/memberdata_template.xlsx";
        if ("manage".equals(formType)) {
            path = "dimperm/dimensionmanage_template.xlsx";
        }

        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(path)) {
            if (inputStream != null) {
                XSSFWorkbook sheets = new XSSFWorkbook(inputStream);
                dimPermImportUtil.transSheetName(sheets, formType, dimensionStr);

                return doFillPermInfo(sheets, dataMap, dimensionStr);
            }

        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        return null;
    }

    private XSSFWorkbook doFillPermInfo(XSSFWorkbook sheets, Map<String, Map<String, Boolean>> dataMap, String dimensionStr) {
        XSSFSheet sheetAt = sheets.getSheetAt(0);
        XSSFRow modelRow = fileImportUtils.getRow(sheetAt, 0);
        // Row 0 carries the model's number and name in cells 1 and 2.
        fileImportUtils.getCell(modelRow, 1).setCellValue((String) this.getValue(modelKey, "shownumber"));
        fileImportUtils.getCell(modelRow, 2).setCellValue(((OrmLocaleValue) this.getValue(modelKey, "name")).getLocaleValue());
        String formType = this.getFormType();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(this.getModelId());
        List<String> dimensionNumbers, dimensionNames;
        StringBuilder groupDimensionName = new StringBuilder();

        // A '#'-joined string is a combination. Its display name is the permission control group
        // whose dimension numbers, joined with '#', equal the string exactly; otherwise it stays
        // empty.
        if (dimensionStr.contains("#")) {
            String[] split = dimensionStr.split("#");
            dimensionNumbers = new ArrayList<>(split.length);
            dimensionNames = new ArrayList<>(split.length);

            List<PermDimGroup> permControlDimGroup = DimMembPermUtil.getPermControlDimGroup(this.getModelId());

            permControlDimGroup.forEach(permDimGroup -> {
                String numStr = permDimGroup.getDimGroup().stream().map(BasedataPojo::getNumber).collect(Collectors.joining("#"));
                if (numStr.equals(dimensionStr)) {
                    groupDimensionName.append(permDimGroup.getName());
                }
            });
            for (String s : split) {
                dimensionNumbers.add(modelCacheHelper.getDimension(s).getNumber());
                dimensionNames.add(modelCacheHelper.getDimension(s).getName());
            }
        } else {
            dimensionNumbers = Collections.singletonList(modelCacheHelper.getDimension(dimensionStr).getNumber());
            dimensionNames = Collections.singletonList(modelCacheHelper.getDimension(dimensionStr).getName());
        }

        // Member-data sheets also show the business model in row 1, or hide that row on non-BGMD
        // models, and show the dimension numbers joined by '#' in row 2. Row 2's name is the group
        // name, or the dimension names joined by '+'.
        if ("member".equals(formType)) {
            XSSFRow bizModelRow = fileImportUtils.getRow(sheetAt, 1);
            XSSFRow dimensionRow = fileImportUtils.getRow(sheetAt, 2);
            if (this.currentModelIsBGMD()) {
                fileImportUtils.getCell(bizModelRow, 1).setCellValue((String) this.getValue(bizCtrlRange_key, "number"));
                fileImportUtils.getCell(bizModelRow, 2).setCellValue(((OrmLocaleValue) this.getValue(bizCtrlRange_key, "name")).getLocaleValue());
            } else {
                bizModelRow.setZeroHeight(true);
            }
            fileImportUtils.getCell(dimensionRow, 1).setCellValue(String.join("#", dimensionNumbers));
            fileImportUtils.getCell(dimensionRow, 2).setCellValue(StringUtils.isEmpty(groupDimensionName) ? String.join("+", dimensionNames) : groupDimensionName.toString());
        }

        EntryGrid entryGrid = this.getControl(userentry);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entryRows = getModel().getEntryEntity(userentry);
        // Data rows start at sheet row 5 and are written only for selected user rows, one sheet
        // row per pair of selected user and exported permission row.
        int index = 5;
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                DynamicObject entryRow = entryRows.get(selectRow);
                for (Map.Entry<String, Map<String, Boolean>> mapEntry : dataMap.entrySet()) {
                    XSSFRow row = fileImportUtils.getRow(sheetAt, index);
                    fileImportUtils.getCell(row, 0).setCellValue("");
                    String userType = entryRow.getString("etype");
                    boolean isUserGroup = "bos_usergroup".equals(userType);
                    String type = isUserGroup ? ResManager.loadKDString("用户组", "DimMembPermBasePlugin_6", "epm-eb-formplugin") : ResManager.loadKDString("用户", "DimMembPermBasePlugin_7", "epm-eb-formplugin");
                    fileImportUtils.getCell(row, 0).setCellValue(type);
                    fileImportUtils.getCell(row, 1).setCellValue(entryRow.getString("eusers.number"));
                    fileImportUtils.getCell(row, 2).setCellValue(entryRow.getString("eusers.name"));
                    String key = mapEntry.getKey();
                    Map<String, Boolean> value = mapEntry.getValue();
                    // The key holds one part per dimension, separated by '_', each in the form
                    // "id!type". A type equal to the Member index is looked up as a member;
                    // otherwise it is a custom property value, written as
                    // "propertyNumber!valueNumber".
                    String[] membOrPropIds = key.split("_");
                    for (int i = 0; i < dimensionNumbers.size(); i++) {
                        // Each dimension takes four columns starting at 3 + 4i: dimension number,
                        // dimension name, member number, member name. With two dimensions these
                        // are columns 3 to 6 and 7 to 10.
                        fileImportUtils.getCell(row, 3 + 4 * i).setCellValue(dimensionNumbers.get(i));
                        fileImportUtils.getCell(row, 4 + 4 * i).setCellValue(dimensionNames.get(i));
                        String membOrPropId = membOrPropIds[i];
                        String[] split = membOrPropId.split("!");
                        if (RangeF7PropertyCataEnum.Member.getIndex().equals(split[1])) {
                            Member member = modelCacheHelper.getMember(dimensionNumbers.get(i), IDUtils.toLong(split[0]));
                            fileImportUtils.getCell(row, 5 + 4 * i).setCellValue(member.getNumber());
                            fileImportUtils.getCell(row, 6 + 4 * i).setCellValue(member.getName());
                        } else {
                            CustomPropertyValue propertyValue = propCache.getPropertyValue(IDUtils.toLong(split[0]));
                            fileImportUtils.getCell(row, 5 + 4 * i).setCellValue(propertyValue.getProp().getNumber() + "!" + propertyValue.getNumber());
                            fileImportUtils.getCell(row, 6 + 4 * i).setCellValue(propertyValue.getName());
                        }
                        sheetAt.setColumnWidth(3 + 4 * i, 3500);
                        sheetAt.setColumnWidth(4 + 4 * i, 3500);
                        sheetAt.setColumnWidth(5 + 4 * i, 6500);
                        sheetAt.setColumnWidth(6 + 4 * i, 6500);
                    }

                    if ("manage".equals(formType)) {
                        fileImportUtils.getCell(row, 7).setCellValue(dimPermImportUtil.translateToString(value.get("manage")));
                    } else if ("member".equals(formType)) {
                        // For member data the four flags follow the dimension columns, in the
                        // order extends, read, write and give. With two dimensions they sit in
                        // columns 11 to 14.
                        fileImportUtils.getCell(row, 3 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("extends")));
                        fileImportUtils.getCell(row, 4 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("read")));
                        fileImportUtils.getCell(row, 5 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("write")));
                        fileImportUtils.getCell(row, 6 + 4 * dimensionNumbers.size()).setCellValue(dimPermImportUtil.translateToString(value.get("give")));
                        sheetAt.setColumnWidth(3 + 4 * dimensionNumbers.size(), 2500);
                        sheetAt.setColumnWidth(4 + 4 * dimensionNumbers.size(), 2500);
                        sheetAt.setColumnWidth(5 + 4 * dimensionNumbers.size(), 2500);
                        sheetAt.setColumnWidth(6 + 4 * dimensionNumbers.size(), 2500);

                    }
                    index++;
                }
            }
        }


        return sheets;
    }


    /**
     * XSSFWorkbook转InputStream
     *
     * @param sheets XSSFWorkbook实例
     * @return InputStream
     */
    private InputStream xssToInputSteam(XSSFWorkbook sheets) throws IOException {
        // The whole workbook is written to memory and exposed as a byte stream for the temp file
        // cache.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        sheets.write(bos);
        byte[] bytes = bos.toByteArray();
        return new ByteArrayInputStream(bytes);
    }


    /**
     * 下载导出的文件
     *
     * @param inputStream
     */
    private void downloadExportFile(InputStream inputStream) {
        // The file name depends on getFormType. The stream is stored in the temp file cache and
        // the client is told to download it when a URL comes back. The stream is closed
        // afterwards, and close failures are rethrown as system errors.
        String formType = this.getFormType();
        String fileName = "";

        if ("manage".equals(formType)) {
            fileName = ResManager.loadKDString("维度管理权限导出信息.xlsx", "DimMembPermBasePlugin_8", "epm-eb-formplugin");
        } else if ("member".equals(formType)) {
            fileName = ResManager.loadKDString("成员数据权限导出信息.xlsx", "DimMembPermBasePlugin_9", "epm-eb-formplugin");
        }
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = tempFileCache.saveAsUrl(fileName, inputStream, 10000);
        if (StringUtils.isNotEmpty(url)) {
            final IClientViewProxy view = this.getView().getService(IClientViewProxy.class);
            view.addAction("download", url);
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        }
    }

    public void fillBackBatMember(MultiDimMembResult result) {
        // Appends the combinations returned by the batch selector, up to 10000 rows in total, and
        // stops at once when the entry already holds that many.
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(this.getModelId());
        List<String> dimNums = result.getDimNums();
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(membentryentity);
        Count rowCount = new Count(entryRows.size());
        if (rowCount.getCount() >= 10000) {
            this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1,已跳过多余的维度组合",
                    "DimMembPermBasePlugin_30", "epm-eb-formplugin", 10000));
            return;
        }
        int dimSize = dimNums.size();
        Set<String> rowMemberIdsStr = new HashSet<>(entryRows.size());
        List<String> membIdColKeys = new ArrayList<>(dimSize);
        for (int i = 0; i < dimSize; i++) {
            membIdColKeys.add("memberid" + i);
        }
        StringBuilder sb = new StringBuilder();
        /* 获取添加之前的行中的memberIds */
        entryRows.forEach(row -> {
            for (String dimColKey : membIdColKeys) {
                sb.append(row.getLong(dimColKey)).append(',');
            }
            rowMemberIdsStr.add(sb.toString());
            sb.setLength(0);
        });
        boolean hasRep = false;
        // index is the position of the row being added. A group with a missing member or property
        // value is appended and then removed at that position, and the loop moves to the next
        // group.
        int index = entryRows.size();
        int oldSize = rowCount.getCount();
        outer:
        for (List<MultiDimMemberVal> memberGroup : result.getMemberRows()) {
            sb.setLength(0);
            for (MultiDimMemberVal memberVal : memberGroup) {
                sb.append(memberVal.getMemberId()).append(',');
            }
            // Example: with an existing key "11,22,", a returned group [11, 22] is skipped and
            // later reported, while [11, 33] is appended.
            if (rowMemberIdsStr.contains(sb.toString())) {
                hasRep = true;
                continue;
            }
            DynamicObject newRow = entryRows.addNew();
            boolean hasRealMember = false;
            for (int i = 0; i < dimSize; i++) {
                MultiDimMemberVal memberVal = memberGroup.get(i);
                if (memberVal.isMember()) {
                    Member member = modelCacheHelper.getMember(dimNums.get(i), Long.valueOf(memberVal.getMemberId()));
                    if (member == null) {
                        entryRows.remove(index);
                        continue outer;
                    }
                    newRow.set("ismember" + i, true);
                    newRow.set("membernum" + i, member.getNumber());
                    newRow.set("membername" + i, member.getName());
                    newRow.set("memberid" + i, member.getId());
                    // The row counts as having a real member when any member column is not an
                    // analysis member; the hook receives this flag.
                    if (!member.isAnalyzeMember()) {
                        hasRealMember = true;
                    }
                } else {
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(Long.valueOf(memberVal.getMemberId()));
                    if (propertyValue == null) {
                        entryRows.remove(index);
                        continue outer;
                    }
                    newRow.set("ismember" + i, false);
                    newRow.set("membernum" + i, propertyValue.getNumber());
                    newRow.set("membername" + i, propertyValue.getName());
                    newRow.set("memberid" + i, propertyValue.getId());
                }
            }
            this.onFillBackMemberRow(newRow, hasRealMember);
            rowCount.addOne();
            index++;
            // Reaching 10000 rows stops the loop and shows the limit tip.
            if (rowCount.getCount() >= 10000) {
                break;
            }
        }
        if (hasRep) {
            this.getView().showTipNotification(ResManager.loadKDString("维度组合存在重复选择记录，已经跳过",
                    "MultiDimMemberF7Plugin_10", "epm-eb-formplugin"));
        }
        if (rowCount.getCount() >= 10000) {
            this.getView().showTipNotification(ResManager.loadResFormat("最大维度组合数为%1,已跳过多余的维度组合",
                    "DimMembPermBasePlugin_30", "epm-eb-formplugin", 10000));
        }

        // The model cache, grid and dirty flag are updated only when at least one row was actually
        // added.
        if (rowCount.getCount() > oldSize) {
            this.getModel().updateEntryCache(entryRows);
            this.getView().updateView(membentryentity);
            this.markRecordChanged(true);
        }

    }

    /**
     * Subclass hook for each appended row, told whether it holds a non-analysis member; it does
     * nothing here.
     */
    protected void onFillBackMemberRow(DynamicObject newRow, boolean hasRealMember) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // When a focused user is cached at bind time, the first user row is selected so the grid
        // shows a selection.
        Long lastUserId = this.getLastUserId();
        if (notEmpty(lastUserId)) {
            EntryGrid userEntry = this.getControl(userentry);
            userEntry.selectRows(0, true);
        }
    }
}
