/*
 * Drives the modal edit form for a decompose scheme: it narrows and opens the base-data and member
 * pickers, keeps the budget-period ids and their display names in step, validates the record
 * before saving, and hands the saved id back to the caller. The model (体系) id comes from the
 * parent view's page cache, with the form's custom parameter as a fallback, and most queries and
 * picker filters are scoped by it. Clicking the budget-period text opens a multi-select picker
 * whose close callback rewrites both the hidden id list and the visible name list, while
 * afterLoadData rebuilds the names from the stored ids. Once any decompose task references the
 * scheme, the fields that define it are disabled.
 */
package kd.epm.eb.formplugin.decompose.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 分解方案编辑
 */
public class DecomposeSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * Only this form id is switched to modal display in loadCustomControlMetas; the same string
     * names the entity searched for duplicate numbers.
     */
    private static final String FORM_ID = "eb_decompose_scheme";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String MODEL = "model";
    private static final String SAVE = "save";
    private static final String ENTITYVIEW = "entityview";

    // 预算期控件
    public static final String BUDGETPERIOD_TEXT = "budgetperiodtext";
    /**
     * Hidden field holding the chosen budget-period member ids as one comma-separated string;
     * BUDGETPERIOD_TEXT shows the matching names.
     */
    public static final String BUDGETPERIOD = "budgetperiod";
    // 审计跟踪
    public static final String AUDITTAIL = "audittrail";

    public static final String CURRENCY = "currency";

    /**
     * Keys that get this plugin as before-F7 listener in initialize; each control must be a
     * BasedataEdit, since addBeforeF7SelectListeners casts to it.
     */
    public static final String[] btnString = {
            BIZ_MODEL, AUDITTAIL, "version", "datatype", CURRENCY,ENTITYVIEW
    };

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter showParameter = (FormShowParameter) args.getSource();
        String formId = showParameter.getFormId();
        // Other forms that use this plugin keep their own open style.
        if (FORM_ID.equals(formId)) {
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
        }
        super.loadCustomControlMetas(args);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BUDGETPERIOD_TEXT);
        addItemClickListeners("decompose_add", "decompose_edit");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Without a parent view there is no page cache to take the model id from, so none of the
        // save checks below run.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (SAVE.equals(operateKey)) {
            // Save needs the model id cached by the parent, which is written into model_id so the
            // record belongs to that model; without it the save is cancelled.
            if (pageCache != null && !StringUtils.isBlank(pageCache.get("KEY_MODEL_ID"))) {
                String modelId = pageCache.get("KEY_MODEL_ID");
                getModel().getDataEntity().set("model_id", modelId);
            } else {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "BusinessModelListPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            // The checks below run one after another without returning, so one save attempt can
            // show several tips, and any one of them cancels the operation.
            Long id = (Long) this.getModel().getValue("id");
            String number = (String) this.getModel().getValue("number");
            if (checkNumberRepeat(id, number)) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadResFormat("%1:'编码'重复不可用。", "DecomposeSchemePlugin_0", "epm-eb-formplugin", number));
            }
            // checkInput shows its own tip, so only the cancel is set here.
            if (checkInput(number)) {
                args.setCancel(true);
            }
            String name = (String) this.getModel().getValue("name");
            if (kd.epm.eb.common.utils.StringUtils.isEmpty(name)) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("请按要求填写分解方案名称。", "DecomposeSchemePlugin_14", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    private boolean checkInput(String number) {
        // The whole number must match, so "A_01" passes while "A-01", an empty string or any space
        // or non-Latin letter fails.
        String regEx = "[A-Za-z0-9_]+";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            StringBuilder errorInfo = new StringBuilder();
            errorInfo.append(number).append(" : ").append(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符", "EbSchemeGroupPlugin_0", "epm-eb-formplugin"));
            getView().showTipNotification(errorInfo.toString());
            return true;
        }
        return false;
    }

    /**
     * 检测编码重复
     *
     * @param id     方案id
     * @param number 编码
     * @return 是否重复
     */
    private Boolean checkNumberRepeat(Long id, String number) {
        // Duplicates are searched only within the current model; the self-exclusion filter is
        // added only for a saved record (id neither null nor 0), so re-saving keeps its own
        // number.
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("number", QCP.equals, number);
        qFilter.and(new QFilter("model", QCP.equals, modelId));
        if (id != null && id != 0) {
            qFilter = qFilter.and(new QFilter("id", QCP.not_equals, id));
        }
        return QueryServiceHelper.exists("eb_decompose_scheme", qFilter.toArray());
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addBeforeF7SelectListeners(btnString);
    }

    private void addBeforeF7SelectListeners(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Every system dimension is tested against the control key in lower case, and the last number
     * contained in the key wins; null when none matches.
     */
    private String getCurrentDimNum(String ctrlKey) {
        String dimNum = null;
        for (SysDimensionEnum dimensionEnum : SysDimensionEnum.values()) {
            if (ctrlKey.contains(dimensionEnum.getNumber().toLowerCase(Locale.ENGLISH))) {
                dimNum = dimensionEnum.getNumber();
            }
        }
        return dimNum;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 属性
        IDataEntityProperty property = beforeF7SelectEvent.getProperty();
        // Without a property there is nothing to narrow.
        if (property == null) {
            return;
        }
        String propertyKey = property.getName();
        ListShowParameter showP = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Filters are appended to the picker's own QFilter list, so they apply to the list that is
        // about to open.
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        // 体系id
        Long modelId = getModelId();
        // Business models are limited to the current model.
        if (BIZ_MODEL.equals(propertyKey)) {
            qs.add(new QFilter(MODEL, QCP.equals, modelId));
        } else if (ENTITYVIEW.equals(propertyKey)) {
            // Looks up this model's Entity dimension; if the model has none, no extra filter is
            // added for the entity view.
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id",
                    new QFilter[]{
                            new QFilter(MODEL, QCP.equals, modelId),
                            new QFilter("number", QCP.equals, SysDimensionEnum.Entity.getNumber()),
                    });
            if (dimension != null) {
                qs.add(new QFilter("dimension", QCP.equals, dimension.getLong("id")));

                Long businessModelId = getbizModelId();
                // The view depends on the chosen business model, so opening this picker first
                // aborts with an error tip; 0 is what getbizModelId returns when the field is
                // empty.
                if (businessModelId == 0) {
                    throw new KDBizException(ResManager.loadKDString("先选择业务模型。", "DecomposeSchemePlugin_15", "epm-eb-formplugin", new Object[0]));
                }
                QFilter qFilter = new QFilter("id", QCP.equals, businessModelId);
                qFilter.and(new QFilter("viewentry.dimension", QCP.equals, dimension.getLong("id")));
                // Reads the view the business model assigns to the Entity dimension; the picker
                // then offers that view plus any view whose base view it is.
                DynamicObject businessModel = QueryServiceHelper.queryOne("eb_businessmodel", "viewentry.view",
                        qFilter.toArray());
                if (businessModel != null) {
                    long viewId = businessModel.getLong("viewentry.view");
                    qs.add(new QFilter("id",QCP.equals,viewId).or(new QFilter("baseview",QCP.equals,viewId)));
                }
            }
        } else {
            // The remaining keys in btnString (audittrail, currency, datatype, version) open a
            // single-select member picker for the dimension from getDimNumber, scoped by the
            // business model and with the root not selectable.
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                    NewF7Utils.getDimension(modelId, getDimNumber(propertyKey)),
                    ListSelectedRow.class.getName());
            // 业务模型id
            f7Param.setBusModelId(getbizModelId());
            f7Param.setCanSelectRoot(false);
            if (AUDITTAIL.equals(propertyKey)) {
                // 排除用途为40的成员
                QFilter filter = new QFilter("use", QCP.not_equals, "40");
                f7Param.addCustomFilter(filter);
            } else if (CURRENCY.equals(propertyKey)) {
                // 禁选EC和PC
                QFilter filter = new QFilter("number", QCP.not_equals, "EC");
                filter.and("number", QCP.not_equals, "PC");
                f7Param.addCustomFilter(filter);
            } else {
                // 只能选叶子节点
                f7Param.setOnlySelLeaf(true);
            }
            NewF7Utils.openF7(beforeF7SelectEvent, f7Param);

        }
    }

    /**
     * 根据属性key获取维度编码
     *
     * @param propertyKey 属性key
     * @return 维度编码
     */
    private String getDimNumber(String propertyKey) {
        // Only the four member-dimension keys are mapped; any other key yields null.
        String dimNumber = null;
        switch (propertyKey) {
            case AUDITTAIL:
                dimNumber = SysDimensionEnum.AuditTrail.getNumber();
                break;
            case CURRENCY:
                dimNumber = SysDimensionEnum.Currency.getNumber();
                break;
            case "datatype":
                dimNumber = SysDimensionEnum.DataType.getNumber();
                break;
            case "version":
                dimNumber = SysDimensionEnum.Version.getNumber();
                break;
        }
        return dimNumber;
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only the budget-period text is registered for clicks in registerListener.
        if (BUDGETPERIOD_TEXT.equals(key)) {
            this.switchBudgetperiod(key);
        }
    }

    private void switchBudgetperiod(String key) {
        Long modelId = getModelId();
        // Multi-select picker on BudgetPeriod; the control key becomes the CloseCallBack action
        // id, which closedCallBack matches to route the result.
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.BudgetPeriod.getNumber()),
                ListSelectedRow.class.getName());
        f7Param.setCanSelectRoot(false);
        String value = (String) getModel().getValue(BUDGETPERIOD);
        // Preselects the ids already stored, e.g. "101,205" becomes the ordered set {101, 205}; an
        // empty value opens with nothing selected.
        if (!kd.epm.eb.common.utils.StringUtils.isEmpty(value)) {
            String[] split = value.split(",");
            Set<Long> selectIds = new LinkedHashSet<>(split.length);
            for (String s : split) {
                selectIds.add(IDUtils.toLong(s));
            }
            if (!CollectionUtils.isEmpty(selectIds)){
                f7Param.setSelectIds(selectIds);
            }
        }
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, key));
    }

    @Override
    public String getCurrentDimNumber(String key) {
        return getCurrentDimNum(key);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // With no return data both fields stay unchanged.
        if (returnData != null) {
            if (BUDGETPERIOD_TEXT.equals(actionId)) {
                handleBudgetperiod(returnData);
            } else if (AUDITTAIL.equals(actionId)) {
                // Only the first selected row is written to the audit trail field.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                getModel().setValue(AUDITTAIL, rows.get(0).getPrimaryKeyValue());
            }
        }
    }

    /**
     * 处理获取预算期
     * @param returnData 回调
     */
    private void handleBudgetperiod(Object returnData) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
        if (rows != null) {
            // Primary keys are collected as Long for the in-query below.
            Long[] ids = new Long[rows.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }
            // 展示数据准备
            Set<Long> periodIds = new HashSet<>(16);
            Set<String> periodNames = new HashSet<>(16);
            QFilter qFilter = new QFilter("id", QCP.in, ids);
            // Ordering by level and then number processes upper levels before lower ones, so a
            // selected parent is met before its selected children.
            DynamicObjectCollection query = QueryServiceHelper.query("epm_bperiodmembertree", "id,parent,name,number,isleaf,level", new QFilter[]{qFilter}, "level,number asc");
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            for (DynamicObject dynamicObject : query) {
                Long id = dynamicObject.getLong("id");
                String name = dynamicObject.getString("name");
                Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), id);
                List<Member> parents = modelCacheHelper.getParents(member, false);
                // The first row is always kept. After that a member is kept if its cached parents
                // share no id with the kept ids, or share no name with the kept names; e.g.
                // picking parent P and its child C keeps only P, since C's parents include P in
                // both sets.
                if (!CollectionUtils.isEmpty(periodIds)) {
                    List<Long> collect = parents.stream().map(BaseCache::getId).collect(Collectors.toList());
                    List<String> names = parents.stream().map(BaseCache::getName).collect(Collectors.toList());
                    if (Collections.disjoint(periodIds, collect)) {
                        periodIds.add(id);
                        periodNames.add(name);
                    }
                    if (Collections.disjoint(periodNames, names)) {
                        periodIds.add(id);
                        periodNames.add(name);
                    }
                } else {
                    periodIds.add(id);
                    periodNames.add(name);
                }
            }
            // Ids are sorted as numbers and names as text, each on its own, so the n-th name need
            // not belong to the n-th id, and two members with the same name show only once.
            List<Long> collect = periodIds.stream().sorted().collect(Collectors.toList());
            List<String> names = periodNames.stream().sorted().collect(Collectors.toList());
            getModel().setValue(BUDGETPERIOD_TEXT, String.join(",", names));
            List<String> periodList = new ArrayList<>(10);
            for (Long periodId : collect) {
                periodList.add(String.valueOf(periodId));
            }
            // Stored as e.g. "101,205" and read back by switchBudgetperiod and afterLoadData.
            getModel().setValue(BUDGETPERIOD, String.join(",", periodList));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long id = (Long) this.getModel().getValue("id");
        // Once any decompose task points at this scheme, the fields that define it can no longer
        // be edited.
        QFilter qFilter = new QFilter("scheme", QCP.equals, id);
        if (QueryServiceHelper.exists("eb_decompose_task", qFilter.toArray()))
            this.getView().setEnable(false, "bizmodel", "datatype", "version", "audittrail", "budgetperiodtext", "currency");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Rebuilds the display text from the stored ids through the model cache; ids the cache
        // does not know are skipped, so the text can list fewer names than ids.
        if (IDUtils.isNotNull(getModelId())) {
            String budgerperiod = (String) this.getModel().getValue(BUDGETPERIOD);
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(budgerperiod)) {
                String[] split = budgerperiod.split(",");
                List<String> budgerperiodNames = new ArrayList<>(10);
                for (String s : split) {
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), Long.valueOf(s));
                    if (member != null) {
                        budgerperiodNames.add(member.getName());
                    }
                }
                getModel().setValue("budgetperiodtext", String.join(",", budgerperiodNames));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (SAVE.equals(key)) {
            // Success needs both validation and the operation to pass; then the first saved
            // primary key goes back to the parent and the form closes.
            boolean
                    issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (issuccess) {
                this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
                this.getView().close();
            } else {
                List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
                // The general message is shown only when there are no detailed error or validation
                // entries.
                if (errorInfos == null || errorInfos.isEmpty()) {
                    this.getView().showTipNotification(e.getOperationResult().getMessage());
                }
            }
        }
    }



    /**
     * 获取业务模型
     * @return 业务模型id
     */
    private Long getbizModelId() {
        // An empty business model yields 0, which beforeF7Select treats as not chosen.
        DynamicObject bizmodel = (DynamicObject) getModel().getValue(BIZ_MODEL);
        return bizmodel == null ? 0L : bizmodel.getLong("id");
    }

    /**
     * 获取体系id
     * @return 体系id
     */
    @Override
    public Long getModelId() {
        // 体系id
        Long modelId = 0L;
        // Resolution order: KEY_MODEL_ID from the parent's page cache, or from this view's own
        // cache when there is no parent, then the custom param "modelId", and 0 when neither is
        // set.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            parentView = this.getView();
        }
        IPageCache pageCache = parentView.getPageCache();
        if (pageCache != null && StringUtils.isNotBlank(pageCache.get("KEY_MODEL_ID"))) {
            modelId = Long.parseLong(pageCache.get("KEY_MODEL_ID"));
        } else {
            Long tempModelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
            if (tempModelId != null)
                modelId = tempModelId;
        }
        return modelId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name =  e.getProperty().getName();
        if (BIZ_MODEL.equals(name)) {
            // A new business model resets the entity view to the Entity-dimension view the model
            // cache gives for it, base views included; with no Entity entry the field is set to
            // null.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());

            Map<String, Long> viewsByBusModel = modelCacheHelper
                    .getViewsByBusModelIncludeBase(
                            this.getbizModelId());
            Long view = viewsByBusModel.get(SysDimensionEnum.Entity.getNumber());
            this.getModel().setValue(ENTITYVIEW,view);
        }
    }

    /**
     * 已保存的方案关闭窗口前不提示
     * @param e 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        Object idObj =  this.getModel().getValue("id");
        // Only a record whose id is a Long accepted by IDUtils.isNotNull skips the unsaved-changes
        // prompt; new schemes still get it.
        if (idObj instanceof Long && IDUtils.isNotNull((Long)idObj)){
            e.setCheckDataChange(false);
        }
        super.beforeClosed(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The decompose_add and decompose_edit items registered above get no extra handling here;
        // the base class decides.
        super.beforeItemClick(evt);
    }
}
