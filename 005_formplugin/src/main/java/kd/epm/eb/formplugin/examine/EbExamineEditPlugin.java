/*
 * Drives the edit form for one examine rule. It fills the form from the serialized base info
 * passed by the opener. It renders the rule's examine groups and per-dimension member ranges as
 * HTML for one custom control, and keeps the formula text in a second custom control whose member
 * slots are described by a map in the page cache. Saving takes two steps: a toolbar click asks the
 * formula control for its text, the reply arrives in customEvent, and dealNewTextCommand
 * validates, converts and stores the formula before clicking the save or add-new button.
 * Page-cache keys such as examineModelPojo, formulaInfo_cache, maindimension, businessmodel and
 * datachange carry state between requests.
 */
package kd.epm.eb.formplugin.examine;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.pageinteraction.model.Element;
import kd.epm.eb.common.pojo.examine.ExamineFormulaInfo;
import kd.epm.eb.common.pojo.examine.ExamineModelPojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Label;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.examine.bo.ExamineBaseInfo;
import kd.epm.eb.common.examine.domain.ExamineGroup;
import kd.epm.eb.common.pojo.examine.ExamineRangePojo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.qinganalysis.model.DimensionItem;
import com.google.common.collect.Lists;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.form.IFormView;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.ElementPojo;
import kd.epm.eb.common.pojo.EvalPojo;
import kd.epm.eb.common.pojo.EventPojo;
import kd.epm.eb.common.pojo.StylePojo;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EventUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.HashMap;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import java.util.Collection;
import java.util.Iterator;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.business.examinev2.ExamineUtils;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.examine.domain.ExamineDto;
import java.util.Arrays;
import java.util.Collections;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import com.fasterxml.jackson.databind.JsonNode;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FloatingDirection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import java.util.LinkedHashSet;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;

/**
 * @description 钩稽关系编辑页面
 *
 * 校验关系表单插件
 *
 * 规则公式定义插件
 *
 * @Description 校验方案维护
 */
// Handles the examine edit page: filling in the base info when a new record is created,
// building the dimension and range lists, and resolving the main dimension number.
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    /**
     * Same text as the page-cache key that getDimRangeInfo and updateDimRangeCache spell out as a
     * literal; the cached value is a base64-serialized DynamicInfoCollection of range dimensions
     * with their members.
     */
    private static final String dimrange_cache = "dimrange_cache";
    /**
     * Same text as the page-cache key holding the base64-serialized map from formula slot keys to
     * ExamineFormulaInfo; getFormulaInfo and updataFormulaInfoCache use the same literal.
     */
    public static final String formulaInfo_cache = "formulaInfo_cache";
    public static final String formulaInfo_template_cache = "formulaInfo_template_cache";
    /**
     * Six-character marker that dealFormulaStr writes in place of each complete {"key"} slot;
     * changeObject2StrB4Save then collapses every marker to markStr2 with a regex that escapes the
     * dollar signs.
     */
    private static final String markStr = "$$pp$$";
    /**
     * One-character slot placeholder: reduceFormulaModel2DBStr replaces each occurrence, in order,
     * with the next slot's member list, and checkFormulaFormat rejects it when another placeholder
     * or a digit follows directly.
     */
    private static final Character markStr2 = '?';
    /**
     * Key of the custom control holding the formula text; commands such as getNewText, updateText
     * and rebuildText are sent to it as JSON objects with operate and data fields.
     */
    private static final String customControlKey = "examineformultext";
    /**
     * preTag and endTag wrap the key and label pairs that showAllFormula sends, giving text of the
     * form {"k1","label1","k2","label2"}.
     */
    private static final String preTag = "{\"";
    private static final String endTag = "\"}";
    /**
     * Prefix of formula slot keys; newChangeFormulaStr2Map builds each key as this prefix plus the
     * current time in milliseconds plus a running count.
     */
    public static final String formultKeyPre = "formult";
    /**
     * Prefix of the range text controls; addDimClickListener and initDBStrToInfoModel number them
     * dimtext0, dimtext1 and so on, in range-entry order.
     */
    private static final String dimShowKeyPre = "dimtext";
    protected static final String CLICK_NODE_PAGE_PARAM = "clickNodePageParam";
    private static final String FORMULA_DIM_EDIT = "formuladimedit";
    private static final String RANGET_DIM_EDIT = "bardimedit";
    private static final String DIMENSION_LIST_KEY = "dimensionlist";
    private static final String BUSINESS_MODEL_KEY = "businessmodel";
    private static final String BIZ_MODEL_DIMS = "bizmodelDims";
    private static final String MODEL_KEY = "model";
    private static final String EXAMINE_GROUP_CLOSECALLBACK = "examineGroupCloseCallBack";
    private static final String EXAMINE_GROUP_LIST_CLOSE_CALL_BACK = "examineGroupListCloseCallBack";
	/**
	 * Name of the custom parameter sent with value 1 when an examine group is opened for viewing
	 * from the rendered group list.
	 */
	private static final String LOCK_SIGN = "needLockMemberScope";

    /**
     * Suppresses the confirmation that propertyChanged raises for maindimension. confirmCallBack
     * sets it before writing the previous value back, so that restoring the value does not ask
     * again; the membEdit custom event sets it as well.
     */
    private boolean notChange;

    /**
     * Dimension numbers treated as public, shared system dimensions.
     * Static field, so the set is shared by every instance of this plugin in the JVM rather than
     * held per form; it is only read here, as the "in" filter when building the dimension list.
     * 可选公共维度列表
     */
    private static Set<String> publicDimNumbers = new HashSet<>();

    static {
        // Seven system dimensions: entity, budget period, version, currency, data type, change
        // type and audit trail; initDimensionList offers those that no formula slot already uses.
        publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
        publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
        publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
    }


    /**
     * Fills the maindimension combo from the business model's dimensions, leaving out budget
     * period, currency and internal company. Each item value is the dimension id and number joined
     * by a hyphen, so id 101 with number Account gives 101-Account, which is the form
     * getMainDimensionNumber splits. maindimensionidLong may be null, in which case only the
     * fallbacks choose the value.
     */
    private void initDimList(Long maindimensionidLong, Long modelId) {
        // The cache helper comes from the passed model id, while the dimension list is taken for
        // the business model that getBizModelId reads from the page cache or the opener's base
        // info.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());

        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
            comboItemList.add(comboItem);
            // Matching is by id, so a stored main dimension that is not among the items, such as
            // currency which is filtered out above, falls through to the account or first-item
            // choice.
            if (maindimensionidLong != null && maindimensionidLong.equals(dimension.getId())) {
                maindimensionComboItem = comboItem;
            }
            if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                accountComboItem = comboItem;
            }
        }

        ComboEdit comboEdit = (ComboEdit) this.getControl("maindimension");
        comboEdit.setComboItems(comboItemList);

        //默认选择配置的主维度，没有则选择科目
        if (maindimensionComboItem != null) {
            this.getModel().setValue("maindimension", maindimensionComboItem.getValue());
        } else if (accountComboItem != null) {
            this.getModel().setValue("maindimension", accountComboItem.getValue());
        } else if (comboItemList.size() > 0) {
            this.getModel().setValue("maindimension", comboItemList.get(0).getValue());
        }
    }

    /**
     * After the base setup, binds the registered page's control mapping to this view when a
     * DynamicPage exists, and hides the advconap1 container while a new record is being added.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (this.getPage(this.getView()) != null) {
            this.getPage(this.getView()).bindCtrlMapping(this.getView());
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {//新增
            this.getView().setVisible(false, "advconap1");
        }
    }

    /**
     * Controls whose key matches an element sign of the registered page are resolved through that
     * element and given this plugin as click listener; the element's control must be a TextEdit
     * for the cast to hold. Other keys keep the platform's default control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(this.getView()) != null) {
            Element c = this.getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                TextEdit nus = (TextEdit) c.getControl(this.getView());
                nus.addClickListener(this);
                e.setControl(nus);
            }
        }
    }

    /**
     * Wires listeners: ebtemplates gets the F7 hook handled by beforeF7Select, toolbars and a few
     * panels get item clicks routed to itemClick, and the search, label, float and close controls
     * get plain clicks routed to click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getControl("ebtemplates");
        edit.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap2", "baseinfo", "adddimmension", "addgroup", "advcontoolbarap21");
        this.addClickListeners(FORMULA_DIM_EDIT, "searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2"
                , "shownumber", "showname", "float", "close");
        // Range text controls are registered from whatever dimrange_cache holds at this moment, so
        // their count follows the range entries cached by an earlier request.
        this.addDimClickListener();
    }

    /**
     * Gives the form a clone of the original main entity type, so changes made through this form's
     * entity type affect the copy only; a failed clone is rethrown as an unchecked exception.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


    /**
     * Adding new and copying first pass doCheckPermission; its KDBizException stops the click
     * here, before itemClick runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        switch (evt.getItemKey()) {
            case "baraddnew":
            case "copy":
                doCheckPermission("47156aff000000ac");
                break;
            default:
                break;
        }
    }

    /**
     * Passes silently when no model id is known. Otherwise the user needs the given permission
     * item on eb_examinelist, or root permission on the model; the add-permission error is thrown
     * only when both are missing.
     */
    private void doCheckPermission(String key) {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        // A result of 0 from checkItemPermission is treated as lacking the item permission; any
        // other value lets the click through without the root check.
        int is = checkItemPermission(userId, modelId, this.getBizAppId(), "eb_examinelist", key);
        if (is == 0) {
            //无权限
            if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的新增权限。",
                        "",
                        "epm-eb-formplugin"));
            }
        }
    }

    /**
     * Save and add-new do not act at once: after their checks they record the pending operation in
     * the page cache and ask the formula control for its text. The answer returns as the
     * getNewText custom event and dealNewTextCommand finishes the work. Every other item acts
     * directly.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String operation = null;
        switch (itemKey) {
            case "barsave": {
                //校验名称
                Object name = this.getView().getModel().getValue("name");
                if (name == null || StringUtils.isBlank(name.toString())) {
                    throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin", new Object[0]));
                }
                // Save needs at least one examine group in the pojo that invokeCustom last cached;
                // an empty group set throws before the formula is requested.
                String examineModelPojoString = this.getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
                if (CollectionUtils.isEmpty(examineModelPojo.getExamineGroupExamineRangePojoList())) {
                    throw new KDBizException(ResManager.loadResFormat("勾稽分组不能为空。", "EbExamineEditPlugin_63", "epm-eb-formplugin", new Object[0]));
                }
                operation = "beforeSave";
                break;
            }
            case "baraddnew": {
                //校验名称
                Object name = this.getView().getModel().getValue("name");
                if (name == null || StringUtils.isBlank(name.toString())) {
                    throw new KDBizException(ResManager.loadResFormat("名称不能为空", "EbExamineEditPlugin_41", "epm-eb-formplugin", new Object[0]));
                }
                operation = "beforeAddNew";
                break;
            }
            // Copies the current record by its id through the examine service and shows a success
            // notice; the id is parsed as a long, so the record needs one.
            case "copy":
                //复制勾稽关系
                Object id = this.getModel().getValue("id");
                HashSet<Long> ids = new HashSet<>(16);
                ids.add(Long.parseLong(id.toString()));
                ExamineServiceImpl.getInstance().copyExamine(ids, this.getModelId());
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin"));
                break;
            // Show-type codes used throughout: 1 shows names, 2 shows numbers, 3 shows
            // name:number; both the group and range HTML and the formula labels are rebuilt.
            case "btn_showname":
                this.showCheckRangeScopeAndFormula("1");
                break;
            case "btn_shownumber":
                this.showCheckRangeScopeAndFormula("2");
                break;
            case "btn_shownameandnumber":
                this.showCheckRangeScopeAndFormula("3");
                break;
            // Closes without asking only when neither the model nor the datachange flag reports a
            // change. The flag exists because group, range and dimension edits alter only the
            // cached pojo, not a model field, so getDataChanged alone would miss them.
            case "barclose":
                String datachange = this.getPageCache().get("datachange");
                if (!this.getModel().getDataChanged() && !"true".equals(datachange)) {
                    this.getView().close();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "EbParamSettingPlugin_31", "epm-eb-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("barclose", this));
                }
                break;
            case "paramsetting":
                this.showParamSettingF7();
                break;
            case "baseinfo":
                //勾稽基本信息
                this.showExamineBaseInfo();
                break;
            case "addgroup":
                //添加分组
                this.showExamineGroupListF7();
                break;
            case "adddimmension":
                //维度列表
                this.showDimmensionF7();
                break;
            default:
                break;
        }

        // The timestamp makes each request payload differ from the last one; the front end answers
        // with the current formula text as the getNewText event.
        if (operation != null) {
            CustomControl custom = this.getView().getControl(customControlKey);
            // dealNewTextCommand reads this key to decide whether the returning text belongs to a
            // save or an add-new, and to derive the button it finally clicks.
            this.getPageCache().put("currentOperation", operation);
            JSONObject data = new JSONObject();
            data.put("operate", "getNewText");
            data.put("data", TimeServiceHelper.getTimeStamp());
            custom.setData(data);
        }
    }

    /**
     * Opens the parameter form modally with the current tolerance method, tolerance value and
     * remark colour; its result returns through closedCallBack under examineParamSetting as a
     * base64-serialized map.
     */
    private void showParamSettingF7() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("failoverval", this.getModel().getValue("failoverval"));
        formShowParameter.setCustomParam("failoverway", this.getModel().getValue("failoverway"));
        formShowParameter.setCustomParam("remarkcolor", this.getModel().getValue("remarkcolor"));
        formShowParameter.setCustomParam("isViewStatus", this.isViewStatus());
        formShowParameter.setFormId("examine_param_setting");
        formShowParameter.setCaption(ResManager.loadKDString("勾稽参数设置", "EbExamineEditPlugin_53", "epm-eb-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "examineParamSetting"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * The platform's own change prompt is switched off; unsaved changes are handled by the
     * barclose item together with the datachange flag.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //关闭不提示保存修改内容。
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Stores the chosen show type, renders the groups and ranges again from the cached pojo with
     * that type, then relabels the formula slots with the same type.
     */
    private void showCheckRangeScopeAndFormula(String showType) {
        this.getPageCache().put("showType", showType);
        //勾稽范围
        String json = this.getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        examineModelPojo.setShowType(showType);
        this.invokeCustom(examineModelPojo, this.getView());
        //勾稽公式
        this.showAllFormula(showType);
    }

    /**
     * Relabels every formula slot in the formula control. Each label is the main dimension text,
     * then the slot's member on that dimension, joined by '|'. With show type 3, a main dimension
     * named N and numbered Account and a member M numbered 1001 give N:Account|M:1001. No slots
     * means nothing is sent; no main dimension shows a tip and sends nothing.
     */
    private void showAllFormula(String showType) {
        Map<String, ExamineFormulaInfo> formultInfo = getFormulaInfo();
        if (formultInfo.isEmpty()) {
            return;
        }
        CustomControl customControl = this.getView().getControl(customControlKey);
        JSONObject data = new JSONObject();
        data.put("operate", "updateText");
        StringBuilder sb = new StringBuilder();
        sb.append(preTag);
        for (Map.Entry<String, ExamineFormulaInfo> entry : formultInfo.entrySet()) {
            StringBuilder showVal = new StringBuilder();
            Object maindimension = this.getView().getModel().getValue("maindimension");
            if (maindimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin"));
                return;
            }
            // The combo value has the form id-number, so split[0] is the dimension id looked up in
            // the model cache.
            String[] split = maindimension.toString().split("-");
            IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(Long.parseLong(split[0])));
            if ("1".equals(showType)) {
                showVal.append(dimension.getName());
            } else if ("2".equals(showType)) {
                showVal.append(dimension.getNumber());
            } else {
                showVal.append(dimension.getName()).append(":").append(dimension.getNumber());
            }
            showVal.append('|');

            // Only the first member on the main dimension is shown; a slot without one keeps just
            // the dimension part of its label.
            for (DynamicInfoCollection.InfoObject o : entry.getValue().getDynamicInfoCollection().getValues()) {
                if (!dimension.getNumber().equals((String) o.getValueByPropName("dimNum"))) {
                    continue;
                }
                if ("1".equals(showType)) {
                    showVal.append((String) o.getValueByPropName("name"));
                } else if ("2".equals(showType)) {
                    showVal.append((String) o.getValueByPropName("number"));
                } else {
                    showVal.append((String) o.getValueByPropName("name")).append(":").append((String) o.getValueByPropName("number"));
                }
                showVal.append('|');
                break;
            }
            // Drops the trailing '|' appended after the last part of the label.
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            sb.append(entry.getKey());
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\",\"");
        }
        // Removes the separator left after the last pair, three characters long, before the
        // closing tag is appended.
        sb = new StringBuilder(sb.substring(0, sb.length() - "\",\"".length()));
        sb.append(endTag);
        data.put("data", sb.toString());
        customControl.setData(data);
    }

    /**
     * Handles the answers to the dimension-change prompt raised in propertyChanged and the
     * unsaved-change prompt raised by barclose.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "changeDimenson": {
                int value = evt.getResult().getValue();
                // Declined: the page cache still holds the previous main dimension, so it is
                // written back to the field; notChange is set first so that this write does not
                // raise the prompt again.
                if (value == MessageBoxResult.No.getValue()) {
                    //不执行
                    String cacheMaindimension = this.getPageCache().get("maindimension");
                    String maindimension = (String) this.getModel().getValue("maindimension");
                    if (!cacheMaindimension.equals(maindimension)) {
                        notChange = true;
                        this.getModel().setValue("maindimension", cacheMaindimension);
                    }
                } else {
                    //执行
                    this.getPageCache().remove("maindimension");
                    this.invokeCustom(this.initExamineModelPojo(), this.getView());
                    CustomControl custom = this.getView().getControl(customControlKey);
                    JSONObject data = new JSONObject();
                    data.put("operate", "rebuildText");
                    data.put("data", TimeServiceHelper.getTimeStamp());
                    custom.setData(data);
                    Tab tab = this.getView().getControl("tabap2");
                    if (tab != null) {
                        tab.activeTab("formlasetting");
                    }
					 // 通知公式配置页面主维度已变化
                    CommandParam com1 = new CommandParam("eb_examine", "eb_examine_formula_config", "mainDimensionChange", new Object[] { getMainDimensionNumber()});
                    sendMsg(this.getView(), com1);
                }
                break;
            }
			 case "barclose": {
                 if (MessageBoxResult.Yes.getValue() == evt.getResult().getValue()) {
                    this.getView().close();
                 }
                 break;
             }
            default:
                break;
        }

    }


    /**
     * Sets up a new record from the examineBaseInfo custom parameter: model id, base info, cleared
     * formula and range caches, empty formula text, public dimensions, the main-dimension combo,
     * the embedded formula page and default field values, and finally the default group and range
     * display.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        // A base info without a group falls back to the groupId page-cache entry, which
        // afterLoadData writes when a saved record is opened.
        String groupId = examineBaseInfo.getGroup();
        if (groupId == null) {
            groupId = this.getPageCache().get("groupId");
        }
        Long modelId = this.getModelId();
        if (modelId == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在", "BizModelSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
        }
        this.getModel().setValue("model", modelId);

        this.getView().setVisible(false, "spreadap");
        this.getView().setVisible(false, "flexpanelap1");
        this.initExamineBaseInfo(examineBaseInfo);
        // Both caches are cleared so that no formula slots or range entries from an earlier state
        // carry over to the new record.
        this.updataFormulaInfoCache(null);
        this.updateDimRangeCache(null);
        CustomControl customControl = (CustomControl) (Object) this.getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildText");
        data.put("data", "");
        customControl.setData(data);
        // Runs after the formula cache is cleared, so every public dimension of the model is
        // offered in dimensionlist.
        this.initDimensionList(modelId);
        //填维度
        IModelCacheHelper helper = this.getIModelCacheHelper();
        // getMainDimensionNumber prefers the dimension cached by initExamineBaseInfo and falls
        // back to Account when neither cache nor field holds a value.
        Dimension dimension = helper.getDimension(getMainDimensionNumber());
        this.initDimList(dimension.getId(), Long.valueOf(modelId.toString()));
        this.showExamineFormulaSetting(OperationStatus.ADDNEW, null);
        this.getView().setVisible(true, "ebtemplates");
        this.getModel().setValue("number", "");
        this.getModel().setValue("group", groupId);
        this.getModel().setValue("mutigroup", new Object[]{groupId});
        this.getModel().setValue("remarkcolor", "red");

        // Called after the default values are written, so those writes do not count as user
        // changes when barclose checks getDataChanged.
        this.getModel().setDataChanged(false);
        this.cacheUserdefinedDims();
        // Built after mutigroup is set above, because the default pojo reads its groups from that
        // field.
        ExamineModelPojo examineModelPojo = initExamineModelPojo();
        invokeCustom(examineModelPojo, this.getView());
    }

    /**
     * Copies base info into the model fields and the summary labels. The main dimension is written
     * only when non-blank, and is also put in the page cache, where getMainDimensionNumber looks
     * first.
     */
    private void initExamineBaseInfo(ExamineBaseInfo examineBaseInfo) {
        this.getModel().setValue("number", examineBaseInfo.getNumber());
        Label shownumber = (Label) this.getControl("shownumber");
        shownumber.setText(examineBaseInfo.getNumber());

        this.getModel().setValue("name", examineBaseInfo.getName());
        Label showname = (Label) this.getControl("showname");
        showname.setText(examineBaseInfo.getName());

        Label showdim = (Label) this.getControl("showdim");
        if (StringUtils.isNotBlank(examineBaseInfo.getMainDimension())) {
            this.getModel().setValue("maindimension", examineBaseInfo.getMainDimension());
            this.getPageCache().put("maindimension", examineBaseInfo.getMainDimension());
            IModelCacheHelper helper = this.getIModelCacheHelper();
            Dimension dimension = helper.getDimension(getMainDimensionNumber());
            if (dimension != null) {
                showdim.setText(dimension.getName());
            }

        }
        Label showstatus = (Label) this.getControl("showstatus");
        // Status is compared as the string true; any other value, including null, shows the
        // disabled label.
        if ("true".equals(examineBaseInfo.getStatus())) {
            showstatus.setText(ResManager.loadKDString("启用", "ApproveTypeListPlugin_14", "epm-eb-formplugin"));
        } else {
            showstatus.setText(ResManager.loadKDString("禁用", "ApproveTypeListPlugin_15", "epm-eb-formplugin"));
        }
        Label showexplain = (Label) this.getControl("showexplain");
        showexplain.setText(examineBaseInfo.getExplain());

        this.getModel().setValue("checkinfluence", examineBaseInfo.getCheckInfluence());
        this.getModel().setValue("ebtemplates", examineBaseInfo.getEbtemplates());
        this.getModel().setValue("explain", examineBaseInfo.getExplain());
        this.getModel().setValue("status", examineBaseInfo.getStatus());

    }

    /**
     * Chooses the dimension source in order: a given dataset id, then a non-null and non-zero
     * business model id, then every dimension of the model. Each dimension becomes a DimensionItem
     * carrying the fixed panel key flexpanelap13.
     */
    private List<DimensionItem> getAllDims(Long dataSetId, Long bizModel) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        List<Dimension> dimensionList;
        if (dataSetId != null) {
            dimensionList = modelCacheHelper.getDimensionList(dataSetId);
        } else if (bizModel != null && bizModel != 0L) {

            dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModel);
        } else {
            dimensionList = modelCacheHelper.getDimensionList();
        }

        List<DimensionItem> dimensionItems = dimensionList.stream().map(d -> new DimensionItem(d.getId(), d.getName(), d.getNumber(), d.getMemberModel(), d.getSeq(), "flexpanelap13"))
                .collect(Collectors.toList());


        return dimensionItems;

    }

    /**
     * Default ranges for a fresh rule: Metric limited to its Money member when Metric is not the
     * main dimension, and Account with an empty member list when Account is not. With Account as
     * main dimension, for example, the list holds only the Metric entry. Groups are loaded by the
     * ids in the mutigroup field.
     */
    private ExamineModelPojo initExamineModelPojo() {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor("red");
        examineModelPojo.setShowType("1");
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>();
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);

        String mainDimensionNumber = getMainDimensionNumber();
        if (!(SysDimensionEnum.Metric.getNumber().equals(mainDimensionNumber))) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Metric.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Metric.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                memberConditionList.add(LambdaUtils.get(() -> {
                    MemberCondition memberCondition = new MemberCondition();
                    Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), "Money");
                    // If the model has no Money member, the condition keeps its unset fields but
                    // is still added to the Metric entry.
                    if (member != null) {
                        memberCondition.setId(member.getId().toString());
                        memberCondition.setName(member.getName());
                        memberCondition.setNumber(member.getNumber());
                        memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                    }
                    return memberCondition;
                }));
                return examineRangePojo;
            }));
        }
        if (!(SysDimensionEnum.Account.getNumber().equals(mainDimensionNumber))) {
            examineDimensionExamineRangePojoList.add(LambdaUtils.get(() -> {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                examineRangePojo.setNameString(SysDimensionEnum.Account.getChineseName());
                examineRangePojo.setNumberString(SysDimensionEnum.Account.getNumber());
                List<MemberCondition> memberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(memberConditionList);
                return examineRangePojo;
            }));
        }
        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
        // Each mutigroup row carries its group under fbasedataid; collecting into a set removes
        // duplicate ids.
        Set<Long> ids = rows.stream().map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(this.getModelId(), ids);
        examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
        return examineModelPojo;
    }

    /**
     * Prefers the page cache over the combo field and writes any value it finds back to the cache.
     * For 101-Account the result is Account; a value without a hyphen, or no value at all, yields
     * Account.
     */
    private String getMainDimensionNumber() {
        String maindimension = getPageCache().get("maindimension");
        if (StringUtils.isBlank(maindimension)) {
            maindimension = (String) this.getModel().getValue("maindimension");
        }
        if (!StringUtils.isBlank(maindimension)) {
            this.getPageCache().put("maindimension", maindimension);
            String[] parts = maindimension.split("-");
            if (parts != null && parts.length > 1) {
                return parts[1];
            }
        }
        return SysDimensionEnum.Account.getNumber();
    }

    /**
     * Builds the HTML for the examine groups and dimension ranges, caches the model
     * and pushes the result to the front-end custom control.
     */
    public void invokeCustom(ExamineModelPojo examineModelPojo, IFormView formView) {

        // Read once before the lambdas, so every part of the HTML compares against the same main
        // dimension number.
        final String mainDimensionNumber = getMainDimensionNumber();
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

        // Lambdas cannot assign a local variable, so the warning is held in a reference; later
        // writes replace earlier ones and at most one tip is shown.
        AtomicReference<String> msg = new AtomicReference<>("");

        // First tree: a root div with two rows, one for examine groups and one for dimension
        // ranges. Every element records its parent and is appended to one flat list, which
        // ElementUtils.getString turns into the HTML string.
        final String htmlString = LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            final ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setUniqueKeyString("ORIGIN_STRING");

                StylePojo stylePojo = new StylePojo();
                elementPojo.setStylePojo(stylePojo);

                stylePojo.setWidthString("100%");

                // View status greys the whole content and turns off pointer events, so none of the
                // click handlers below can fire.
                if (isViewStatus()) {
                    stylePojo.setOpacityString("0.6");
                    stylePojo.setPointerEventsString("none");
                }

                stylePojo.setBackgroundColorString("white");

                stylePojo.setWhiteSpaceString("nowrap");

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            final ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("20px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");

                stylePojo.setWhiteSpaceString("normal");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadKDString("勾稽分组", "EbExamineEditPlugin_37", "epm-eb-formplugin", new Object[0]));

                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");

                stylePojo.setMarginRightString("10px");
                stylePojo.setDisplayString("inline");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(elementPojo1Sub1);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            final ElementPojo elementPojo1Sub2 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setLineHeightString("20px");
                stylePojo.setLeftString("10px");
                stylePojo.setWidthString("100%");

                stylePojo.setWhiteSpaceString("normal");

                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //组
            for (ExamineGroup examineGroup : examineModelPojo.getExamineGroupExamineRangePojoList()) {

                // Per group: a container holding the clickable group name, the group's dimensions
                // and members between braces, a delete icon and a spacer.
                final ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    StylePojo stylePojo = new StylePojo();

                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                final ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    String groupName;
                    // Same show-type codes as elsewhere: 1 name, 2 number, any other value
                    // name:number.
                    if ("1".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getName();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        groupName = examineGroup.getNumber();
                    } else {
                        groupName = examineGroup.getName() + ":" + examineGroup.getNumber();
                    }

                    elementPojo.setValueString(groupName);

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");

                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    Map<String, String> attributeMap = new LinkedHashMap<>(16);

                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();


                        List<String> evalStringList = new ArrayList<>(16);
                        // The group travels as base64 JSON, so its quotes cannot break the
                        // single-quoted argument of the generated script; customEvent decodes it
                        // under clickExamineGroup.
                        evalStringList.add(StrUtils.format(
                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineGroup', '{}'));",
                            "clickExamineGroup", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineGroup))));

                        evalPojo.setEvalStringList(evalStringList);

                        eventPojo.setEvalPojo(evalPojo);

                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });

                    elementPojo.setAttributeMap(attributeMap);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("{");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                for (Map.Entry<String, List<MemberCondition>> entry : examineGroup.getDimMemberRangeInfo().entrySet()) {
                    //判断是否勾稽关系维度
                    if (entry.getKey().equals(mainDimensionNumber)) {
                        // Only a warning: the group still renders with the main dimension in it,
                        // and the message is shown once the HTML is built.
                        msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员",
                                        "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }

                    // Dimension label followed by an opening parenthesis, for example Entity( with
                    // show type 2; the matching closing element comes after the members.
                    final ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                        // The group's dimension key is looked up in the model cache; the label
                        // needs that dimension to exist there.
                        Dimension dimension = modelCacheHelper.getDimension(entry.getKey());

                        String dimName = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            dimName = dimension.getNumber();
                        } else {
                            dimName = dimension.getName() + ":" + dimension.getNumber();
                        }

                        elementPojo.setValueString(dimName + "(");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    for (MemberCondition memberCondition : entry.getValue()) {
                        final ElementPojo elementPojo1Sub1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                            final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                            String name = "";
                            if ("1".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getName();
                            } else if ("2".equals(examineModelPojo.getShowType())) {
                                name = memberCondition.getNumber();
                            } else {
                                name = memberCondition.getName() + ":" + memberCondition.getNumber();
                            }

                            // Each member reads label, then the range name; the range is stored as
                            // a numeric string and parsed to find its RangeEnum.
                            elementPojo.setValueString(name + "," +
                                    RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange())).getName());

                            StylePojo stylePojo = new StylePojo();
                            stylePojo.setDisplayString("inline");
                            elementPojo.setStylePojo(stylePojo);

                            elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                            elementPojoList.add(elementPojo);
                            return elementPojo;
                        });
                    }

                    LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                        elementPojo.setValueString(")");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("}");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                // Red close icon whose click raises delExamineGroup with the group id; customEvent
                // then drops that group from the cached pojo and renders again.
                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.create("i");

                    List<String> classStringList = new ArrayList<>(16);
                    classStringList.add("el-icon-circle-close");
                    elementPojo.setClassStringList(classStringList);

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setColorString("red");
                    elementPojo.setStylePojo(stylePojo);

                    Map<String, String> attributeMap = new LinkedHashMap<>(16);

                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();


                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(StrUtils.format(
                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'id', '{}'));",
                            "delExamineGroup", examineGroup.getId()));

                        evalPojo.setEvalStringList(evalStringList);

                        eventPojo.setEvalPojo(evalPojo);

                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });

                    elementPojo.setAttributeMap(attributeMap);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();
                    // A non-breaking-space element separates consecutive groups on the same row.
                    elementPojo.setValueString("&nbsp");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });
            }


            LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setValueString(ResManager.loadKDString("维度范围", "EbExamineEditPlugin_39",
                    "epm-eb-formplugin", new Object[0]));

                StylePojo stylePojo = new StylePojo();
                stylePojo.setDisplayString("inline");
                stylePojo.setMarginRightString("10px");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(elementPojo1Sub2);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            final ElementPojo elementPojo2 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                StylePojo stylePojo = new StylePojo();
                stylePojo.setColorString("#5582F3");
                stylePojo.setDisplayString("inline");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(elementPojo1Sub2);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            //维度范围
            for (ExamineRangePojo examineRangePojo : examineModelPojo.getExamineDimensionExamineRangePojoList()) {
                //判断是否勾稽关系维度
                if (examineRangePojo.getNumberString().equals(mainDimensionNumber)) {
                    // The range may not use the main dimension; this records the warning, but the
                    // entry is still rendered.
                    msg.set(ResManager.loadKDString("“勾稽关系维度”不允许在检查范围中设置请在勾稽公式中设置,在勾稽公式设置中，表达式左右都必须设置指定勾稽关系维度成员",
                                    "EbExamineEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                }

                final ElementPojo elementPojo1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    StylePojo stylePojo = new StylePojo();
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub2);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                final ElementPojo elementPojo1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    String dimName = "";
                    if ("1".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNameString();
                    } else if ("2".equals(examineModelPojo.getShowType())) {
                        dimName = examineRangePojo.getNumberString();
                    } else {
                        dimName = examineRangePojo.getNameString() + ":" + examineRangePojo.getNumberString();
                    }

                    elementPojo.setValueString(dimName);

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setCursorString("pointer");
                    stylePojo.setColorString("#5582F3");
                    stylePojo.setDisplayString("inline");

                    elementPojo.setStylePojo(stylePojo);
                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    Map<String, String> attributeMap = new LinkedHashMap<>(16);

                    LambdaUtils.run(() -> {
                        EventPojo eventPojo = new EventPojo();
                        eventPojo.setPageIdString(formView.getPageId());
                        eventPojo.setCustomControlKeyString("customcontrolap");
                        eventPojo.setPreventDefaultBoolean(true);
                        eventPojo.setMethodNameString("windowFrontMethodProxy");

                        EvalPojo evalPojo = new EvalPojo();


                        List<String> evalStringList = new ArrayList<>(16);
                        evalStringList.add(StrUtils.format(
                            "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'examineRangePojo', '{}'));",
                            "clickExamineRangePojo", StrUtils.getBase64EncodeString(JsonUtils.getJsonString(examineRangePojo))));

                        evalPojo.setEvalStringList(evalStringList);

                        eventPojo.setEvalPojo(evalPojo);

                        attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                    });

                    elementPojo.setAttributeMap(attributeMap);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("{");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                for (MemberCondition memberCondition : examineRangePojo.getExamineRangeMemberConditionList()) {
                    final ElementPojo elementPojo1Sub1Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                        String name = "";
                        if ("1".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getName();
                        } else if ("2".equals(examineModelPojo.getShowType())) {
                            name = memberCondition.getNumber();
                        } else {
                            name = memberCondition.getName() + ":" + memberCondition.getNumber();
                        }

                        // The comma separates the member label from the range name, which the next
                        // element shows.
                        elementPojo.setValueString(name + ",");

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                    final ElementPojo elementPojo1Sub1Sub1Sub1Sub2 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.createDivElementPojo();


                        RangeEnum rangeByVal = RangeEnum.getRangeByVal(Integer.parseInt(memberCondition.getRange()));
                        elementPojo.setValueString(rangeByVal.getName());

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setDisplayString("inline");
                        elementPojo.setStylePojo(stylePojo);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });


                    final ElementPojo elementPojo2Sub1Sub1Sub1 = LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.create("i");

                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);

                        Map<String, String> attributeMap = new LinkedHashMap<>(16);

                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxy");

                            EvalPojo evalPojo = new EvalPojo();


                            List<String> evalStringList = new ArrayList<>(16);
                            // delMember carries the dimension number and member id; customEvent
                            // removes every condition with that id from the matching range entry.
                            evalStringList.add(StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}', 'memberId', '{}'));",
                                "delMember", examineRangePojo.getNumberString(), memberCondition.getId()));

                            evalPojo.setEvalStringList(evalStringList);

                            eventPojo.setEvalPojo(evalPojo);

                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });

                        elementPojo.setAttributeMap(attributeMap);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });

                }

                LambdaUtils.get(() -> {
                    final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                    elementPojo.setValueString("}");

                    StylePojo stylePojo = new StylePojo();
                    stylePojo.setDisplayString("inline");
                    elementPojo.setStylePojo(stylePojo);

                    elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);

                    elementPojoList.add(elementPojo);
                    return elementPojo;
                });

                //判断是否内置维度，如果不是内置维度可以删除
                if (!SysDimensionEnum.Metric.getNumber().equals(examineRangePojo.getNumberString()) && !SysDimensionEnum.Account.getNumber().equals(examineRangePojo.getNumberString())) {
                    // Metric and Account entries get no dimension delete icon, so both stay in the
                    // range list; other dimensions can be removed with delDimension.
                    LambdaUtils.get(() -> {
                        final ElementPojo elementPojo = ElementUtils.create("i");

                        List<String> classStringList = new ArrayList<>(16);
                        classStringList.add("el-icon-circle-close");
                        elementPojo.setClassStringList(classStringList);

                        StylePojo stylePojo = new StylePojo();
                        stylePojo.setColorString("red");
                        elementPojo.setStylePojo(stylePojo);

                        Map<String, String> attributeMap = new LinkedHashMap<>(16);

                        LambdaUtils.run(() -> {
                            EventPojo eventPojo = new EventPojo();
                            eventPojo.setPageIdString(formView.getPageId());
                            eventPojo.setCustomControlKeyString("customcontrolap");
                            eventPojo.setPreventDefaultBoolean(true);
                            eventPojo.setMethodNameString("windowFrontMethodProxy");

                            EvalPojo evalPojo = new EvalPojo();


                            List<String> evalStringList = new ArrayList<>(16);
                            evalStringList.add(StrUtils.format(
                                "vm.$options.methods.invoke(vm.CommonUtils.getMap(vm.CommonUtils.EVENT_NAME_STRING, '{}', 'dimNumber', '{}'));",
                                "delDimension", examineRangePojo.getNumberString()));

                            evalPojo.setEvalStringList(evalStringList);

                            eventPojo.setEvalPojo(evalPojo);

                            attributeMap.put("onclick", EventUtils.getEventFunctionString(eventPojo));
                        });

                        elementPojo.setAttributeMap(attributeMap);

                        elementPojo.setParentElementPojo(elementPojo1Sub1Sub1);
                        elementPojoList.add(elementPojo);
                        return elementPojo;
                    });
                }
            }

            return ElementUtils.getString(elementPojoList, false);
        });

        final String htmlString1 = LambdaUtils.get(() -> {

            List<ElementPojo> elementPojoList = new ArrayList<>(16);

            final ElementPojo zeroElementPojo = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.createDivElementPojo();

                elementPojo.setClassStringList(Lists.newArrayList("block"));

                elementPojoList.add(elementPojo);
                return elementPojo;
            });

            final ElementPojo elementPojo1Sub1 = LambdaUtils.get(() -> {
                final ElementPojo elementPojo = ElementUtils.create("el-color-picker");

                Map<String, String> attributeMap = new LinkedHashMap<>();
                attributeMap.put("v-model", "commonComponentModelPojo.prefabricatedValueString");

                elementPojo.setAttributeMap(attributeMap);

                StylePojo stylePojo = new StylePojo();
                stylePojo.setWidthString("40px");
                stylePojo.setHeightString("20px");
                elementPojo.setStylePojo(stylePojo);

                elementPojo.setParentElementPojo(zeroElementPojo);

                elementPojoList.add(elementPojo);
                return elementPojo;
            });


            return ElementUtils.getString(elementPojoList, false);
        });

        // At most one tip is shown, holding the last main-dimension warning recorded while
        // building the HTML.
        if (StringUtils.isNotEmpty(msg.toString())) {
            this.getView().showTipNotification(msg.toString());
        }

        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        commonComponentModelPojo.setVueHtmlString(htmlString);

        StylePojo rootStylePojo = new StylePojo();
        commonComponentModelPojo.setRootStylePojo(rootStylePojo);

        // The only place examineModelPojo is written to the page cache; save checks, the delete
        // handlers, F7 callbacks and the dimension picker all read back what was rendered last.
        getPageCache().put("examineModelPojo", JsonUtils.getJsonString(examineModelPojo));

        // Sends the HTML to customcontrolap under updateModelPojo, with null fields left out of
        // the JSON.
        RuleJsUtils.invokeCustom((CustomControl) this.getView().getControl("customcontrolap"),
            "updateModelPojo",
            JsonUtils.getWithoutNullJsonString(commonComponentModelPojo),
            null);
    }

	/**
     * 将业务模型下数据集维度的编码-名称进行缓存
     */
    private void cacheUserdefinedDims() {
        // Dataset dimension numbers are lowercased as map keys; a number appearing in several
        // datasets keeps the name from the last row read.
        Map<String,String> numberNameMap = new HashMap<>(16);
        QFilter qf = new QFilter("businessmodel","=",this.getBizModelId());
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset","entryentity.datasetdim.number,entryentity.datasetdim.name",
                qf.toArray());
        if(datasets!=null){
            for (DynamicObject dataset : datasets) {
                String num = dataset.getString("entryentity.datasetdim.number");
                if(StringUtils.isNotBlank(num)){
                    numberNameMap.put(num.toLowerCase(),dataset.getString("entryentity.datasetdim.name"));
                }
            }
        }
        // Stored base64-serialized under bizmodelDims, so later requests can read the
        // number-to-name map without querying again.
        this.getPageCache().put("bizmodelDims",SerializationUtils.serializeToBase64(numberNameMap));
    }

    /**
     * Fills dimensionlist with the model's public dimensions that no cached formula slot already
     * uses. A slot on Entity, for example, leaves Entity out and offers the other six.
     */
    private void initDimensionList(Object modelId){
        Set<Object> hadDimNums = new HashSet<>(16);
        Map<String,ExamineFormulaInfo> examineFormulaInfoMap = getFormulaInfo();
        examineFormulaInfoMap.values().forEach(formulaInfo -> hadDimNums.addAll(formulaInfo.getDynamicInfoCollection().getAllValOfOneProp("dimNum")));
        QFilter qf = new QFilter("number","in",publicDimNumbers).and("model","=",modelId);
        qf.and("number","not in",hadDimNums);
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension","id",qf.toArray());
        if(dims!=null){
            Object[] dimIds = new Object[dims.size()];
            for(int i =0;i<dims.size();i++){
                dimIds[i] = dims.get(i).getLong("id");
            }
            getModel().setValue("dimensionlist",dimIds);
        }
    }

    /**
     * Loads the dimension ids stored for this rule's primary key in t_eb_examine_dimgrop; the
     * field keeps its current value when no rows are found.
     */
    private void initPublicDimensionList(){
        Long examineId = ConvertUtils.toLong(((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());
        String sql ="select fbasedataid from t_eb_examine_dimgrop where fid="+examineId;
        try(DataSet ds = DB.queryDataSet("",DBRoute.of("epm"),sql,null)){
            List<Object> dimsIds = new ArrayList<>(16);
            while(ds!=null&&ds.hasNext()){
                Row row = ds.next();
                dimsIds.add(row.getLong("fbasedataid"));
            }
            if(!dimsIds.isEmpty()){
                getModel().setValue("dimensionlist",dimsIds.toArray(new Object[0]));
            }
        }
       
    }

    /**
     * Reacts to three fields: a new tolerance method clears the tolerance value and swaps its
     * allowed range; a new main dimension asks for confirmation, answered in confirmCallBack under
     * changeDimenson; new templates tell the formula page to reload them.
     */
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propKey = e.getProperty().getName();
		// Only the first entry of the change set is read as the new value.
		Object newVal = e.getChangeSet()[0].getNewValue();
		//校验方式
		switch (propKey){
			case "failoverway":
				//重置容差值
				getModel().setValue("failoverval",null);
                updateFailoverVal(newVal);
				break;
			case "maindimension":
				//切换主维度需要给出提示
				if(notChange){
					return;
				}
				this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u7ef4\u5ea6\u4f1a\u6e05\u7a7a\u5f53\u524d\u7684\u516c\u5f0f\u53ca\u7ef4\u5ea6\u8303\u56f4\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "EbExamineEditPlugin_32", "epm-eb-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener(
						"changeDimenson", this));
				
				break;
            case "ebtemplates":
                CommandParam com = new CommandParam("eb_examine", "eb_examine_formula_config","initTemplate");
                sendMsg(this.getView(), com);
                break;
            default:
		}
	}

	private void updateFailoverVal(Object newVal){
        // Rebuilds the failoverval control metadata at run time: mandatory, ten decimal places,
        // zero shown, and an allowed range chosen by the method.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey("failoverval");
        fieldAp.setName(new LocaleString(ResManager.loadKDString("\u5bb9\u5dee\u503c", "EbExamineEditPlugin_0", "epm-eb-formplugin")));
        DecimalField field = new DecimalField();
        field.setKey("failoverval");
        fieldAp.setField(field);
        field.setMustInput(true);
        field.setScale(10);
        field.setZeroShow(true);
        // Method "A" allows an absolute tolerance from 0 to 9999999; every other method is limited
        // to [0,1]. A null value also gets the [0,1] range.
        if("A".equals(newVal)){
            field.setDataScope("[0,9999999]");
        }else{
            field.setDataScope("[0,1]");
        }
        this.getView().updateControlMetadata(fieldAp.getKey(), fieldAp.createControl());
    }

	/**
	 * After a save: logs an add or an edit, clears the datachange flag and the model's examine
	 * cache, then records which members and period variables the rule references. After the new
	 * operation, the base-info form is opened instead.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		 FormOperate formOperate = (FormOperate)args.getSource();
	        String opType = formOperate.getType();
	        if("save".equals(opType)){
	        	OperationStatus status = this.getView().getFormShowParameter().getStatus();
	    		
	    		// The form's open status decides the log text: a form opened for adding logs an
	    		// add, any other status an edit.
	    		if (OperationStatus.ADDNEW.equals(status)) {
	    			writeLog(ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u65b0\u589e", "ExamineListPlugin_50", "epm-eb-formplugin"),
	    					ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u65b0\u589e\u6210\u529f", "ExamineListPlugin_51", "epm-eb-formplugin"));
	    		} else {
	    			writeLog(ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u4fee\u6539", "ExamineListPlugin_50", "epm-eb-formplugin"),
	    					ResManager.loadKDString("\u52fe\u7a3d\u5173\u7cfb\u4fee\u6539\u6210\u529f", "ExamineListPlugin_51", "epm-eb-formplugin"));
	    		}
	    		
	            this.getPageCache().put("datachange","false");

	    		ExamineServiceImpl.getInstance().clearExamineCache(getModelId());
                // 保存完成之后，发起勾稽引用机制保存
                getNumberViewMap();

                    Long modelId = this.getModelId();

                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
                    // 维度
                    Map<String, Dimension> dimensionMap = modelCacheHelper.getDimensionMap();

                    List<MemberQuoteDao> quotes = Lists.newLinkedList();
                    MemberQuoteDao dao = null;
                    // The saved rule's id is the resource every reference below points at.
                    Long resourceId = (Long) getModel().getValue("id");
                    // 先查维度范围的引用数据
                    String rangeStrs = (String) this.getModel().getValue("rangediminfo");
                    if (StringUtils.isNotBlank(rangeStrs)) {
                        Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangeStrs,
                                new TypeReference<Map<String, List<MemberCondition>>>() {
                                }, new Feature[]{});

                        for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                            String dimensionNumber = dimMemberConditionEntry.getKey();
                            Dimension dimension = dimensionMap.get(dimensionNumber);

                            List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                            if (CollectionUtils.isNotEmpty(dimMemberCondition)){
                                for (MemberCondition memberCondition : dimMemberCondition) {
                                    String memberNumber = memberCondition.getNumber();
                                    // Variable numbers are resolved through eb_periodvariable in
                                    // this model and dimension and stored as VARIABLE references;
                                    // other numbers must be members of the dimension. Numbers
                                    // matching neither are left out.
                                    if(TemplateVarCommonUtil.checkIsVar(memberNumber, dimensionNumber)) {
                                        // 查出来存入
                                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id",new QFilter("model","=",modelId).and("dimension.id","=",dimension.getId()).and("number","=",memberNumber).toArray());
                                        if(dynamicObject != null){
                                            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                                    dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                                        }
                                    } else {
                                        Member member = dimension.getMember(memberNumber);
                                        if (null != member) {
                                            quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                                    member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Formula slot members are collected the same way; entries whose dimension
                    // number is not in the model's dimension map are skipped.
                    for (ExamineFormulaInfo examineFormulaInfo : getFormulaInfo().values()) {
                        for (DynamicInfoCollection.InfoObject tempList : examineFormulaInfo.getDynamicInfoCollection().getValues()) {
                            String dimensionNumber = (String) tempList.getValueByPropName("dimNum");
                            String memberNumber = (String) tempList.getValueByPropName("number");
                            Dimension dimension = dimensionMap.get(dimensionNumber);
                            if (dimension == null) {
                                continue;
                            }

                            if(TemplateVarCommonUtil.checkIsVar(memberNumber, dimension.getNumber())){
                                // 查出来存入
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable","id",new QFilter("model","=",modelId).and("dimension.id","=",dimension.getId()).and("number","=",memberNumber).toArray());
                                if(dynamicObject != null){
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                            dynamicObject.getLong("id"), MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }else {
                                Member member = dimension.getMember(memberNumber);
                                if (null != member) {
                                    quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(),
                                            member.getId(), MemberQuoteResourceEnum.Examine, resourceId));
                                }
                            }
                        }
                    }
                    // All references go to MemberQuoteService in one call, and only when some were
                    // found.
                    if (!quotes.isEmpty()) {
                        DispatchServiceHelper.invokeBizService("epm", "eb",
                                "MemberQuoteService", "save", new Object[] { quotes });
                    }

            } else if ("new".equals(opType)) {
		    showExamineBaseInfo();
        }
	}

	/**
	 * Maps each dimension number to its view id from the business model's view entries, joined
	 * through t_eb_dimension.
	 */
	private Map<String,Long> getNumberViewMap(){
        Map<String,Long> numberViewMap = new HashMap<>(16);
        String sql="select t2.fnumber,t1.fviewid" +
                "  from t_eb_viewentry t1 " +
                " left join t_eb_dimension t2 on t1.fdimensionid=t2.fid " +
                " where t1.fid="+this.getBizModelId();
        try(DataSet ds =DB.queryDataSet("",DBRoute.of("epm"),sql)){
            if(ds!=null){
                while(ds.hasNext()){
                    Row row = ds.next();
                    numberViewMap.put(row.getString("fnumber"),row.getLong("fviewid"));
                }
            }
        }
        return numberViewMap;
    }

    /**
     * Before Save runs, checks the saved range: every Account member must come from one dataset.
     * Members in datasets 10 and 10 pass; a third member in dataset 11 throws.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if(args.getSource() instanceof Save){
            Long modelId = this.getModelId();

            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();

            String rangeStrs = (String) this.getModel().getValue("rangediminfo");
            if (StringUtils.isNotBlank(rangeStrs)) {
                Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangeStrs,
                        new TypeReference<Map<String, List<MemberCondition>>>() {
                        }, new Feature[]{});

                for (Map.Entry<String, List<MemberCondition>> dimMemberConditionEntry : parseDimRangeMap.entrySet()) {
                    String dimensionNumber = dimMemberConditionEntry.getKey();

                    List<MemberCondition> dimMemberCondition = dimMemberConditionEntry.getValue();
                    // Reset for each dimension entry, so only members within the Account entry are
                    // compared with each other.
                    Long datasetIdLong = null;
                    if (CollectionUtils.isNotEmpty(dimMemberCondition)){
                        for (MemberCondition memberCondition : dimMemberCondition) {
                            // 科目维度的所有成员必须属于同一个数据集
                            if(SysDimensionEnum.Account.getNumber().equals(dimensionNumber)){
                                // The member is looked up by number in the model cache and must
                                // exist there for its dataset to be read.
                                Member accountMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(),memberCondition.getNumber());
                                Long itemDatasetIdLong = accountMember.getDatasetId() ;
                                if (datasetIdLong == null) {
                                    datasetIdLong = itemDatasetIdLong;
                                } else if (!datasetIdLong.equals(itemDatasetIdLong)) {
                                    throw new KDBizException(ResManager.loadKDString("\u68c0\u67e5\u8303\u56f4\u4e2d\u2018\u79d1\u76ee\u2019\u7684\u6240\u6709\u6210\u5458\u9700\u8981\u540c\u5c5e\u4e8e\u4e00\u4e2a\u6570\u636e\u96c6\uff0c\u8bf7\u68c0\u67e5", "EbExamineEditPlugin_54", "epm-eb-formplugin"));
                               }
                           }
                            String memberNumber = memberCondition.getNumber();
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查公式的格式的合法性，（防止把引号删除了之类的行为），并把公式和检查范围写入模型
     *
     * @param number
     * @param formulaStr
     */
    private void changeObject2StrB4Save(String number, String formulaStr) {
        // Works on a deserialized copy from the page cache; the pruned map is written back further
        // down.
        Map<String, ExamineFormulaInfo> formulaMembInfo = this.getFormulaInfo();
        // 把formulaStr里面没有的从formulaMembInfo里面移出去
        Iterator<Map.Entry<String, ExamineFormulaInfo>> ite = formulaMembInfo.entrySet().iterator();
        // Slots whose key no longer appears in the text were deleted in the editor and are dropped
        // from the map.
        while (ite.hasNext()) {
            Map.Entry<String, ExamineFormulaInfo> next = ite.next();
            if (!formulaStr.contains(next.getKey())) {
                ite.remove();
            }
        }
        List<ExamineFormulaInfo> formulaMembs = new ArrayList<>(16);
        // dealFormulaStr turns each complete slot into the marker and fills formulaMembs in text
        // order, which is the order reduceFormulaModel2DBStr later consumes them.
        formulaStr = dealFormulaStr(formulaStr, formulaMembInfo, formulaMembs);
        // Collapses each marker to one character so the format check and the later rebuild can
        // find slots character by character.
        formulaStr = formulaStr.replaceAll("\\$\\$pp\\$\\$", markStr2.toString());

        Set<String> memberShowKeys = formulaMembInfo.keySet();
        Iterator<String> iterator = memberShowKeys.iterator();
        List<Integer> errorIndex = new ArrayList<Integer>(16);
        int i = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!formulaMembInfo.containsKey(key)) {
                errorIndex.add(i);
                iterator.remove();
            }
            i++;
        }
        if (!errorIndex.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            char[] chars = formulaStr.toCharArray();
            i = 0;
            for (int j = 0; j < formulaStr.length(); j++) {
                if (chars[j] == markStr2 && errorIndex.contains(i++)) {
                } else {
                    sb.append(chars[j]);
                }
            }
            formulaStr = sb.toString();
        }
        // Rejects misplaced operators and placeholders before anything is written to the model.
        String errorInfo = checkFormulaFormat(formulaStr);
        if (StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        if (StringUtils.isNotBlank(errorInfo)) {
            throw new KDBizException(errorInfo);
        }
        // 缓存公式成员配置
        this.updataFormulaInfoCache(formulaMembInfo);
        // 先保存检查范围
        IDataModel dataModel = this.getModel();
        // Validates ranges against the formula slots and serializes them; it may throw after the
        // formula cache has already been updated.
        String rangeDimStr = newReduceDimRange2DBStr(formulaMembInfo);
        dataModel.setValue("rangediminfo", rangeDimStr);
        // 每个公式成员都必须包含勾稽关系维度
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembs) {
            // Each slot must name a member of the main dimension; the first slot without one
            // aborts the save.
            DynamicInfoCollection.InfoObject dimNum = examineFormulaInfo.getDynamicInfoCollection().getInfoByOneProp("dimNum", this.getMainDimensionNumber());
            if (null == dimNum) {
                String warn = ResManager.loadKDString("\u516c\u5f0f\u5fc5\u987b\u8bbe\u7f6e\u52fe\u7a3d\u5173\u7cfb\u7ef4\u5ea6\u6210\u5458\uff0c\u8bf7\u68c0\u67e5", "EbExamineEditPlugin_51", "epm-eb-formplugin", new Object[0]);
                throw new KDBizException(warn);
            }
        }
        // 把占位符转换成带引号的成员串，便于后续解析
        String finalFormulaStr = reduceFormulaModel2DBStr(formulaStr, formulaMembs);
        IExpress express = null;
        try {
            // Any parse failure is logged and reported as the generic format error.
            express = ExamineUtils.parse(finalFormulaStr);

        } catch (Exception e) {
            log.error("examine:" + e);
            errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
            throw new KDBizException(errorInfo);
        }
        // Runs the parsed expression once against the model with the rule number before the
        // formula is stored.
        ExamineUtils.tryOnceMockCheck(number, express, getModelId());
        // 保存DB
        dataModel.setValue("formula", finalFormulaStr);
        String currId = dataModel.getValue("id").toString();
        String status = dataModel.getValue("status").toString();//开启状态为true
        // Overlap with other rules is checked only for enabled rules; status is compared as the
        // string true.
        if ("true".equals(status)) {
            checkExamineRange(finalFormulaStr, rangeDimStr, currId);
        }
    }

    /**
     * Rejects a rule that duplicates another: same formula string and overlapping ranges. Ranges
     * overlap unless some shared dimension has non-empty member sets on both sides with no member
     * in common. With formula F on both, this rule's Entity {E1, E2} against the other's {E2}
     * throws; against {E3} it passes. No shared dimension means no duplicate.
     */
    private void checkExamineRange(String finalFormulaStr, String rangeDimStr, String id) {
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromRedis(getModelId());
        // rangeDimStr 当前的dim：范围信息
        Map<String, Set<String>> rangeDimInfo = ExamineUtils.parseDimRangeStrToMap(rangeDimStr, getModelId(), getBizModelId());
        // Rules of the model come from the examine service; a null list skips the check entirely.
        if (examineDtos != null)
                    for (ExamineDto examineDto : examineDtos) {
                        // 跳过当前规则本身，只比较公式相同的其他规则
                        if (!examineDto.getId().toString().equals(id) && examineDto.getFormulaStr().equals(finalFormulaStr)) {
                            // 如果这两个公式相同，则再检查范围是否重复
                            Collection<String> examineAuditPojoNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(rangeDimInfo.keySet(), examineDto.getScopes().keySet());
                            if (org.apache.commons.collections4.CollectionUtils.isEmpty(examineAuditPojoNumberStringIntersectionSet)) {
                                // 两个范围没有共同的维度，不视为重复
                            } else {
                                boolean existEmptyMemberNumberStringIntersectionSet = false;
                                for (String ruleAuditPojoNumberString : examineAuditPojoNumberStringIntersectionSet) {
                                    Set<String> memberNumberStringSet = rangeDimInfo.get(ruleAuditPojoNumberString);
                                    Set<String> previousMemberNumberStringSet = examineDto.getScopes().get(ruleAuditPojoNumberString);
                                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringSet) || org.apache.commons.collections4.CollectionUtils.isEmpty(previousMemberNumberStringSet)) {
                                        // 任一方在该维度上没有成员，视为该维度重叠
                                        continue;
                                    }
                                    // 避免直接修改原map
                                    Collection<String> memberNumberStringIntersectionSet = org.apache.commons.collections4.CollectionUtils.intersection(memberNumberStringSet, previousMemberNumberStringSet);
                                    if (org.apache.commons.collections4.CollectionUtils.isEmpty(memberNumberStringIntersectionSet)) {
                                        existEmptyMemberNumberStringIntersectionSet = true;
                                        break;
                                    }
                                }
                                // Every shared dimension overlapped, so the error names this
                                // rule's number and the other rule's number.
                                if (!existEmptyMemberNumberStringIntersectionSet) {
                                    throw new KDBizException(ResManager.loadResFormat("%1\u4e0e%2\u52fe\u7a3d\u5173\u7cfb\u7684\u9002\u7528\u8303\u56f4\u91cd\u590d\uff0c\u8bf7\u68c0\u67e5", "RuleErrorInfo_32", "epm-eb-formplugin",
                                            getModel().getValue("number"), examineDto.getNumber()));
                                }
                            }
                        }
                    }
    }

    /**
     * 把占位符转换为"维度|成员,..."串，从而使用后台工程的自带解析函数
     *
     * @param formulaStr
     * @param formulaMembs
     * @return
     */
    private String reduceFormulaModel2DBStr(String formulaStr, List<ExamineFormulaInfo> formulaMembs) {
        int count = 0;
        StringBuilder sb = new StringBuilder();
        char[] chars = formulaStr.toCharArray();
        String membNum = null;
        String dimNum = null;
        for (int j = 0; j < formulaStr.length(); j++) {
            if (chars[j] == markStr2) {
                // The number of placeholders must not exceed the size of formulaMembs, which
                // dealFormulaStr filled one entry per known slot.
                ExamineFormulaInfo memberInfo = formulaMembs.get(count++);
                sb.append('\"');
                if (memberInfo.getTemplateId() != null) {
                    sb.append("Template").append('|').append(memberInfo.getTemplateId()).append('#');
                }
                for (DynamicInfoCollection.InfoObject dimMemb : memberInfo.getDynamicInfoCollection().getValues()) {
                    membNum = (String) dimMemb.getValueByPropName("number");
                    dimNum = (String) dimMemb.getValueByPropName("dimNum");
                    sb.append(dimNum);
                    sb.append('|');
                    sb.append(membNum);
                    sb.append(',');
                }
                // The last comma written becomes the closing quote.
                sb.setCharAt(sb.length() - 1, '\"');
            } else {
                sb.append(chars[j]);
            }

        }
        return sb.toString();
    }

    /**
     * Validates the ranges against the formula slots and returns them as JSON for the rangediminfo
     * field; it also writes the chosen groups to group and mutigroup. Returns an empty string when
     * no pojo has been cached.
     */
    private String newReduceDimRange2DBStr(Map<String, ExamineFormulaInfo> formulaMembInfo) {
        // 范围成员组等信息
        String json = this.getPageCache().get("examineModelPojo");
        if (StringUtils.isBlank(json)) {
            return "";
        }
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
        // 处理结构转化，便于DB保存（反向转化）
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        Set<ExamineGroup> examineGroupExamineRangePojoList = examineModelPojo.getExamineGroupExamineRangePojoList();
        // 转换group
        Set<String> examineGroupRangeDims = new HashSet<>(16);
        Set<Long> groupIds = new HashSet<>(16);
        // group ends up with the id of the last group iterated; mutigroup gets all group ids.
        examineGroupExamineRangePojoList.stream().forEach(x -> {
            examineGroupRangeDims.addAll(x.getDimMemberRangeMap().keySet());
            this.getModel().setValue("group", x.getId());
            groupIds.add(x.getId());
            getModel().setValue("group", x.getId());
        });
        this.getModel().setValue("mutigroup", groupIds.toArray());
        IModelCacheHelper modelCacheHelper = this.getIModelCacheHelper();
        // 公式中用到的维度
        Set<String> formulaDims = new HashSet<>(16);
        // Collects every dimension used by any slot, for the cross-slot check below.
        formulaMembInfo.values().stream().forEach(x -> {
            x.getDynamicInfoCollection().getValues().stream().forEach(infoObject -> {
                formulaDims.add(infoObject.getValueByPropName("dimNum"));
            });
        });
        // Only range entries with at least one member count as set.
        Set<String> examineRangeDims = examineDimensionExamineRangePojoList.stream().filter(examineRangePojo -> {
            return examineRangePojo.getExamineRangeMemberConditionList() != null && !examineRangePojo.getExamineRangeMemberConditionList().isEmpty();
        }).map(examineRangePojo -> {
            return examineRangePojo.getNumberString();
        }).collect(Collectors.toSet());

        // Checks slot by slot against the dimensions of the slot's dataset, which
        // newChangeFormulaStr2Map derived from its account.
        for (ExamineFormulaInfo examineFormulaInfo : formulaMembInfo.values()) {
            Set<String> currDataSetDims = getAllDims(examineFormulaInfo.getDynamicInfoCollection().getDatasetId(), null).stream().map(x -> {
                return x.getNumber();
            }).collect(Collectors.toSet());

            Set<String> currFormulaDimNums = examineFormulaInfo.getDynamicInfoCollection().getValues().stream().map(infoObject -> {
                return (String) infoObject.getValueByPropName("dimNum");
            }).collect(Collectors.toSet());
            for (String dimNum : currDataSetDims) {
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (null == dimension) {
                    throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u4e0d\u5b58\u5728:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                }
                // A slot whose dataset includes the main dimension must name a member on it.
                if (dimNum.equals(this.getMainDimensionNumber()) && !currFormulaDimNums.contains(dimNum)) {
                    throw new KDBizException(ResManager.loadResFormat("\u8868\u8fbe\u5f0f\u5de6\u53f3\u90fd\u5fc5\u987b\u8bbe\u7f6e\u6307\u5b9a\u52fe\u7a3d\u5173\u7cfb\u7ef4\u5ea6\u6210\u5458\u3010%1(%2)\u3011\u3002", "EbExamineEditPlugin_64", "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                }
                // A dimension used by another slot but missing from this one must be covered by a
                // range entry or a group. Slot one names Entity E1, slot two does not, and neither
                // the range nor a group sets Entity: the save fails naming Entity.
                if (!currFormulaDimNums.contains(dimNum) && formulaDims.contains(dimNum)
                        && !examineRangeDims.contains(dimNum) && !examineGroupRangeDims.contains(dimNum)) {
                    throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\uff1a\u3010%1(%2)\u3011 \u9700\u5728\u516c\u5f0f\u6210\u5458\u6216\u68c0\u67e5\u8303\u56f4\u4e2d\u8bbe\u7f6e\u3002",
                            "EbExamineEditPlugin_34", "epm-eb-formplugin", dimension.getName(), dimension.getNumber()));
                }
            }
            // For a slot with a dataset, every non-preset dataset dimension must be set in the
            // slot or the range list; groups do not count here. The error names the slot's account
            // and the missing dimension.
            if (examineFormulaInfo.getDynamicInfoCollection().getDatasetId() != 0L) {
                // 获取到所有非系统预制维度
                Set<String> noDefineDims = modelCacheHelper.getDimensionList(examineFormulaInfo.getDynamicInfoCollection().getDatasetId()).stream().filter
                        (x -> {
                            return !x.isPreset();
                        }).map(x -> {
                    return x.getNumber();
                }).collect(Collectors.toSet());
                for (String dimNum : noDefineDims) {
                    if (!currFormulaDimNums.contains(dimNum) && !examineRangeDims.contains(dimNum)) {
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), examineFormulaInfo.getDynamicInfoCollection().getAccountId());
                        if (null == member) {
                            throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b58\u5728:%1", "RuleManageQueryOp_7", "epm-eb-formplugin", examineFormulaInfo.getDynamicInfoCollection().getAccountId()));
                        }
                        Dimension dimension = modelCacheHelper.getDimension(dimNum);
                        if (null == dimension) {
                            throw new KDBizException(ResManager.loadResFormat("\u7ef4\u5ea6\u4e0d\u5b58\u5728:%1", "RuleManageQueryOp_6", "epm-eb-formplugin", dimNum));
                        }
                        throw new KDBizException(ResManager.loadResFormat("\u79d1\u76ee\u3010%1(%2)\u3011\u5bf9\u5e94\u7684\u3010%3(%4)\u3011\u7ef4\u5ea6\u672a\u6307\u5b9a\u6210\u5458\u53d6\u503c\uff0c\u8bf7\u68c0\u67e5\u8bbe\u7f6e", "EbExamineEditPlugin_36", "epm-eb-formplugin",
                                member.getName(), member.getNumber(), dimension.getName(), dimension.getNumber()));
                    }
                }
            }
        }
        // With a main dimension other than Account, the range list must hold Account with at least
        // one member.
        if (!SysDimensionEnum.Account.getNumber().equals(this.getMainDimensionNumber())) {
            ExamineRangePojo examineRangePojo = examineDimensionExamineRangePojoList.stream().filter(x -> {
                return SysDimensionEnum.Account.getNumber().equals(x.getNumberString());
            }).findFirst().orElse(null);
            if (examineRangePojo == null || examineRangePojo.getExamineRangeMemberConditionList() == null || examineRangePojo.getExamineRangeMemberConditionList().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("\u52fe\u7a3d\u7ef4\u5ea6\u975e\u79d1\u76ee\u7ef4\u5ea6\u65f6\uff0c\u68c0\u67e5\u8303\u56f4\u4e2d\u79d1\u76ee\u7ef4\u5ea6\u6210\u5458\u5fc5\u987b\u8bbe\u7f6e\u3002", "EbExamineEditPlugin_35", "epm-eb-formplugin", new Object[0]));
            }
        }
        // dims
        Map<String, List<MemberCondition>> dimInfoMap = new HashMap<>(examineDimensionExamineRangePojoList.size());
        // 收集设置了范围成员的维度
        for (ExamineRangePojo dim : examineDimensionExamineRangePojoList) {
            String dimNum = dim.getNumberString();
            List<MemberCondition> memberConditionList = dim.getExamineRangeMemberConditionList();
            // Entries without members are left out of the saved JSON.
            if (CollectionUtils.isNotEmpty(memberConditionList)) {
                dimInfoMap.put(dimNum, memberConditionList);
            }
        }
        // Saved as a map from dimension number to member conditions, the shape afterDoOperation,
        // beforeDoOperation and initDimRange parse back.
        return SerializationUtils.toJsonString(dimInfoMap);
    }

    /**
     * 自定义语法检查，检查公式的格式的合法性，（防止把引号删除了之类的行为）
     *
     * @param formulaStr
     * @return 错误信息，合法时为null
     */
    private String checkFormulaFormat(String formulaStr) {
        // Scans the placeholder formula once and returns the generic format message at the first
        // fault, or null. ?+? and ?>=? pass; +?, --?, ?*+?, ?+--?, ?? and ?1 fail. Input is never
        // empty here, because dealFormulaStr already rejected a blank formula.
        String errorInfo = null;
        char[] chars = formulaStr.toCharArray();
        int length = formulaStr.length();
        StringBuilder sb = new StringBuilder();
        // 首位为+或以--开头，则该公式有误
        if (chars[0] == '+') {
            return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        // A single leading minus is allowed as a sign; two in a row are rejected.
        if (chars[0] == '-' && length > 1 && chars[1] == '-') {
            return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
        }
        int operatorCount = 0;
        for (int j = 0; j < length; j++) {
            switch (chars[j]) {
                // 这里有三种情况，一种是<>，一种是<=，一种是<
                case '<':
                    operatorCount++;
                    // Two-character comparisons <> and <= advance past their second character, so
                    // that character is not examined on its own.
                    if (j + 1 < length && (chars[j + 1] == '>' || chars[j + 1] == '=')) {
                        // 组合运算符<>或<=，一并跳过
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                // 等号
                case '=':
                    operatorCount++;
                    break;
                // 大于符号，还有一种是大于等于
                case '>':
                    operatorCount++;
                    if (j + 1 < length && chars[j + 1] == '=') {
                        // 组合运算符>=，一并跳过
                        sb.append(chars[j]);
                        j++;
                    }
                    break;
                // Arithmetic operators may be followed by one minus, read as a sign, but not by a
                // plus or by two minuses.
                case '+':
                case '-':
                case '*':
                case '/':
                    // 判断下一位是否还是运算符
                    // 边界判断，防止数组越界
                    if (j + 1 < length && chars[j + 1] == '+') {
                        // 如果下一位还是+，肯定是不合法的，则出错
                        return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    // 边界判断，防止数组越界
                    if (j + 1 < length && chars[j + 1] == '-') {
                        // 如果下一位还是-，则继续往下一位查看
                        // 边界判断，防止数组越界
                        if (j + 2 < length && chars[j + 2] == '-') {
                            // 如果下下位是-，肯定是不合法的，则出错
                            return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                        }
                    }
                    break;
                // A placeholder followed directly by another placeholder or a digit lacks an
                // operator between them.
                case '?':
                    // 边界判断，防止数组越界
                    if (j + 1 < length && (chars[j + 1] == markStr2 || (chars[j + 1] <= '9' && chars[j + 1] >= '0'))) {
                        // 占位符后紧跟占位符或数字，格式有误
                        return errorInfo = ResManager.loadKDString("\u516c\u5f0f\u683c\u5f0f\u4e0d\u6b63\u786e\uff0c\u8bf7\u4ed4\u7ec6\u68c0\u67e5\u3002", "EbExamineEditPlugin_22", "epm-eb-formplugin", new Object[0]);
                    }
                    break;
                default:
                    break;
            }
            sb.append(chars[j]);
        }
        return errorInfo;
    }

    /**
     * Returns an empty string when name and number are unique among examine rules whose group
     * belongs to this model, excluding the current record; otherwise the labels of the clashing
     * fields followed by the already-exists text.
     */
    private String verifyNameAndNumber() {
		IDataModel dataModel = this.getModel();
		String name = (String) dataModel.getValue("name");
		String number = (String) dataModel.getValue("number");
		StringBuilder errorInfo = new StringBuilder();

        long modelId = getModelId();
        QFilter qModel = new QFilter("group.model", "=", modelId);
        QFilter qName = new QFilter("name", "=", name);
        QFilter qNumber = new QFilter("number", "=", number);

        Object id = dataModel.getValue("id");
		if (id != null) {
			qModel.and("id", "!=", id);
		}
		if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qName})) {
			errorInfo.append(ResManager.loadKDString("“名称” ", "EbExamineEditPlugin_10", "epm-eb-formplugin"));
		}
		if (QueryServiceHelper.exists("eb_examine", new QFilter[]{qModel, qNumber})) {
			errorInfo.append(ResManager.loadKDString("“编码” ", "EbExamineEditPlugin_11", "epm-eb-formplugin"));
		}
		if (errorInfo.length() != 0) {
			errorInfo.append(ResManager.loadKDString("已存在。", "EbExamineEditPlugin_12", "epm-eb-formplugin"));
		}
		return errorInfo.toString();
	}

    /**
     * 校验公式字符串：收集公式中引用的成员，将成员标记替换为占位符，并检查是否存在无效字符
     * @param formulaStr 公式字符串
     * @param formulaMembInfo 成员标记与成员信息的映射
     * @param formulaMembs 收集到的公式成员
     * @return 替换成员标记后的公式字符串
     */
    private String dealFormulaStr(String formulaStr,Map<String, ExamineFormulaInfo> formulaMembInfo,List<ExamineFormulaInfo> formulaMembs) {
        // {"formult1"}+{"formult2"}>=0 becomes $$pp$$+$$pp$$>=0, and the infos for both keys are
        // added to formulaMembs in that order.
        char[] formulaChar = formulaStr.toCharArray();
        char p1 = '{';
        char p2 = '\"';
        char e1 = '\"';
        char e2 = '}';
        StringBuilder newStr = new StringBuilder();
        StringBuilder memberKeyChar = new StringBuilder();
        int strLength = formulaStr.length();
        for (int i = 0; i < strLength; i++) {
            // A slot starts at a brace followed by a double quote and ends at a double quote
            // followed by a brace.
            if (formulaChar[i] == p1 && i+1<strLength && formulaChar[i+1] == p2) {
                boolean matched = false;
                for (int j = i+2; j < strLength; j++) {
                    if (formulaChar[j] == e1 && j+1<strLength && formulaChar[j+1] == e2) {
                        i = j+1;
                        matched = true;
                        break;
                    }
                    else if (formulaChar[j] == p1 && j+1<strLength && formulaChar[j+1] == p2) {
                        // A new opening appears before any close: the scan resumes at that brace,
                        // because the outer loop's increment lands on index j.
                        i = j-1;
                        break;
                    }
                    memberKeyChar.append(formulaChar[j]);
                }
                // Infos are added for known keys whether or not the slot closed; unknown keys add
                // nothing.
                if (formulaMembInfo.get(memberKeyChar.toString()) != null) {
                    formulaMembs.add(formulaMembInfo.get(memberKeyChar.toString()));
                }
                if (matched) {
                    // 以$$pp$$标记，后尝试消除各种数字&计算符号后，尝试用该符号消除，是否还有多余文本字符
                    newStr.append("$$pp$$");
                } else {
                    // An unclosed slot is copied back as text, so the invalid-character check
                    // below reports it.
                    newStr.append(p1);
                    newStr.append(p2);
                    newStr.append(memberKeyChar);
                }
                memberKeyChar.setLength(0);
            } else {
                newStr.append(formulaChar[i]);
            }
        }
        // 无数据
        if (StringUtils.isBlank(newStr.toString())) {
            throw new KDBizException(ResManager.loadKDString("请先编辑公式", "EbExamineEditPlugin_3", "epm-eb-formplugin"));
        }
        // 无效的字符提示
        String finalStr = newStr.toString()
                .replaceAll("\\$\\$pp\\$\\$", "")
                .replaceAll("\'([^\']*)\'", "")
                .replaceAll("[\\+\\-\\*\\/\\(\\)\\.=><0-9]", "")
                .replaceAll("@NOTNULL", "")
                .replaceAll("IF", "")
                .replaceAll("OR", "")
                .replaceAll("AND", "")
                .replaceAll(",", "")
                .trim();
        // Whatever survives removal of markers, single-quoted literals, digits, operators,
        // parentheses, dots, @NOTNULL, IF, OR, AND and commas is reported; $$pp$$>0ABC, for
        // example, leaves ABC.
        if (!finalStr.equals("")) {
            throw new KDBizException(ResManager.loadResFormat("公式存在无效字符：%1", "EbExamineEditPlugin_4", "epm-eb-formplugin", finalStr));
        }

        return newStr.toString();
    }

    /**
     * 获取缓存的范围数据
     * @return 范围数据
     */
    private DynamicInfoCollection getDimRangeInfo() {
        // With nothing cached, returns an empty collection with fields id, number, lowNumber, name
        // and members.
        DynamicInfoCollection dimInfo = null;
        String str = this.getPageCache().get("dimrange_cache");
        if (str != null) {
            dimInfo = (DynamicInfoCollection) SerializationUtils.deSerializeFromBase64(str);
        }
        if (dimInfo == null) {
            dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"), new String[]{"id", "number", "lowNumber", "name", "members"});
        }
        return dimInfo;
    }

    /**
     * Stores the collection base64-serialized; null removes the entry, which getDimRangeInfo then
     * reads as an empty collection.
     */
    private void updateDimRangeCache(DynamicInfoCollection dimInfo) {
        if (dimInfo != null) {
            this.getPageCache().put("dimrange_cache", SerializationUtils.serializeToBase64(dimInfo));
        } else {
            this.getPageCache().remove("dimrange_cache");
        }
    }

    /**
     * Registers click listeners for one text control per cached range entry; three entries give
     * dimtext0, dimtext1 and dimtext2, the keys initDBStrToInfoModel assigns.
     */
    private void addDimClickListener() {
        final DynamicInfoCollection dimInfo = this.getDimRangeInfo();
        if (dimInfo == null || dimInfo.isEmpty()) {
            return;
        }
        int dimCount = dimInfo.getValues().size();
        String[] dimKeys = new String[dimCount];
        for (int i = 0; i < dimCount; i++) {
            dimKeys[i] = "dimtext" + i;
        }
        this.addClickListeners(dimKeys);
    }

    /**
     * Label clicks open the base-info form; close hides the formula panel and shows advconap11;
     * float moves the formula page into a floating window.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        //弹出口径表单
        if ("showname".equals(key) || "shownumber".equals(key)) {
            showExamineBaseInfo();
            return;
        }
        //点击关闭按钮
        else if ("close".equals(key)) {
            this.getView().setVisible(false, new String[]{"flexpanelap19"});
            this.getView().setVisible(true, new String[]{"advconap11"});
            return;
        }
        else if ("float".equals(key)) {
            floatExamineFormulaSetting();
            return;
        }
    }

    /**
     * Starts from the base info the opener passed and overlays the current field values, so the
     * modal shows what the user has edited so far. Its result comes back under addExamineBaseInfo
     * and is applied by initExamineBaseInfo.
     */
    private void showExamineBaseInfo() {
        //弹出口径表单填写数据
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        examineBaseInfo.setGroup(this.getPageCache().get("groupId"));
        //口径表单的原始数据，界面上的表单修改可以更新到捕获的表单内容
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        // Concatenation turns a null status into the text null.
        examineBaseInfo.setStatus(this.getModel().getValue("status") + "");
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        //是否产生内部交易
        examineBaseInfo.setCheckInfluence((String) this.getModel().getValue("checkinfluence"));
        //主维度
        examineBaseInfo.setMainDimension((String) this.getModel().getValue("maindimension"));
        //绑定模板
        examineBaseInfo.setEbtemplates((MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates"));
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> paramsMap = new HashMap(16);
        showParameter.setStatus(OperationStatus.EDIT);
        paramsMap.put("examineBaseInfo", ObjectSerialUtil.toByteSerialized(examineBaseInfo));
        paramsMap.put("isViewStatus", isViewStatus());
        showParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "ExamineListPlugin_47", "epm-eb-formplugin"));

        showParameter.setFormId("eb_examine_base_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(paramsMap);
        //设置回调参数
        CloseCallBack closeCallBack = new CloseCallBack(this, "addExamineBaseInfo");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * Reads the business model id from the page cache, falling back once to the opener's base info
     * and caching the value for later calls.
     */
    private Long getBizModelId() {
        String bizModel = this.getPageCache().get("businessmodel");
        if (StringUtils.isEmpty(bizModel)) {
            String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
            //反序列化弹出表单里面的参数
            ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
            Long bizModelId = examineBaseInfo.getBizModelId();
            // 预先缓存业务模型id
            this.getPageCache().put("businessmodel", String.valueOf(bizModelId));
            return bizModelId;
        }
        return Long.parseLong(bizModel);
    }

    /**
     * Opens the member picker for one range dimension. The callback action id is the given key;
     * the dimension number is cached under dimNumber so clickExamineRangeCallBack knows which
     * entry to fill.
     */
    private void showMulTiF7(String key, String number, long rootid, ExamineRangePojo examineRangePojo) {
        long modelId = this.getModelId();
        // Caches the model id under the same key getModelId reads.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        List<QFilter> qFilters = Collections.singletonList(new QFilter("model", "=", modelId));
        long bizModelId = getBizModelId();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        // Internal company shares the entity view: its number is swapped for Entity when searching
        // the business model's view entries.
        String tempNumber = SysDimensionEnum.InternalCompany.getNumber().equalsIgnoreCase(number) ?
                SysDimensionEnum.Entity.getNumber() : number;
        List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream()
                //兼容内部公司
                .filter(p -> tempNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number")))
                .map(p -> p.getLong("view_id")).collect(Collectors.toList());
        Set<Long> ids = null;
        List<MemberCondition> membersRange;
        //未传入勾稽范围时，从页面缓存读取已选成员
        if (examineRangePojo == null) {
            // 内部交易记录类型，缓存key 不一致，特殊处理
            String cacheKey = number.equals(DimTypesEnum.INTERCOMPANY.getNumber())? number:key;
            List<Map<String, String>> membColl = SerializationUtils.fromJsonString(this.getPageCache().get(cacheKey), List.class);
            membersRange = new ArrayList<>(membColl.size());
            for (Map<String, String> map : membColl) {
                MemberCondition memberCondition = new MemberCondition(map.get("number"), map.get("name"), "", map.get("scope"));
                if (TemplateVarCommonUtil.checkIsVar(map.get("number"), number)) {
                    memberCondition.setVariable(true);
                }
                membersRange.add(memberCondition);
            }
        } else {
            membersRange = examineRangePojo.getExamineRangeMemberConditionList();
            if (membersRange != null) {
                // Ids are collected before the loop below blanks them; the metric picker uses them
                // as its preselection.
                ids = membersRange.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toSet());
            }

        }
        // 清除id 避免带着展示
        if (CollectionUtils.isNotEmpty(membersRange)) {
            for (MemberCondition memberCondition : membersRange) {
                // Ids are blanked on the conditions handed to the picker; in the pojo case they
                // belong to the object decoded from the event, not to the cached JSON.
                memberCondition.setId("");
            }
        }
        // The first matching view is used; with none, view id 0 is passed.
        Long viewid = 0L;
        if (views != null && views.size() > 0) {
            viewid = views.get(0);
        }
        this.getPageCache().put("dimNumber", number);

        // Metric: single-select picker of leaf members, excluding text, date and enum data types,
        // preselecting the current ids.
        if (SysDimensionEnum.Metric.getNumber().equals(number)) {
            MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId,
                    SysDimensionEnum.Metric.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(bizModel.getLong("id"));
            f7Param.setOnlySelLeaf(true);
            List<String> notNumber = Arrays.asList(MetricDataTypeEnum.TEXT.getIndex(),
                    MetricDataTypeEnum.DATE.getIndex(),MetricDataTypeEnum.ENUM.getIndex());
            f7Param.addCustomFilter(new QFilter("datatype", "not in", notNumber));

            if (ids != null && !ids.isEmpty()) {
                f7Param.setSelectIds(ids);
            }
            NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
        } else if (SysDimensionEnum.Entity.getNumber().equals(number)) {
            RangeF7Param param = new RangeF7Param();
            param.setBizModelId(bizModelId);
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            param.setSign(number);
            param.setOpenProperty(true);
            param.setQueryDecompose(true);
            param.setNeedPermCheck(true);
            param.setIsNeedVar("isNeedVar");
            param.setCon_list(membersRange);
            FormShowParameter formShowParameter = new FormShowParameter();
            param.setShowParameter(formShowParameter);
            CustomF7utils.openCustomF7Range(this.getModelId(),SysDimensionEnum.Entity.getNumber(), viewid, this.getView(), param);
        } else {
            // Other dimensions: range picker without view switching; Account is offered without
            // variables, every other dimension with them.
            RangeF7Param param = new RangeF7Param();
            param.setEnableView(false);
            param.setCloseCallBack(closeCallBack);
            param.setNeedPermCheck(true);
            param.setBizModelId(bizModelId);
            param.setCon_list(membersRange);
            if (!SysDimensionEnum.Account.getNumber().equals(number)) {
                param.setIsNeedVar("isNeedVar");
            }
            CustomF7utils.openCustomF7Range(this.getModelId(),number, viewid, this.getView(), param);
        }
    }

    /**
     * Returns false; the value is passed to child forms and used by the HTML builder as the view
     * flag.
     */
    private boolean isViewStatus() {
        return false;
    }

    /**
     * Loads a saved rule into the form: group defaults, base info, bound templates, the
     * main-dimension combo, the formula page, range and formula caches, public dimensions and
     * tolerance metadata, and finally the group and range display.
     */
    @Override
    public void afterLoadData(EventObject e) {
        String gropId = this.getModel().getDataEntity().getString("group.id");
        //打开的时候多组织默认赋值为集团
        DynamicObjectCollection mutigroup = this.getModel().getDataEntity().getDynamicObjectCollection("mutigroup");
            // A rule without multi-group rows gets its single group.id as the only row.
            if (mutigroup == null || mutigroup.isEmpty()) {
                this.getModel().setValue("mutigroup", new Object[]{gropId});
        }

        //弹出口径表单填写数据，在实体初始化的时候将该数据进行捕获
        String examineBaseInfoString = (String) this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
        ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
        examineBaseInfo.setGroup(gropId);
        //口径表单的原始数据，界面上的表单修改可以更新到捕获的表单内容
        examineBaseInfo.setExplain((String) this.getModel().getValue("explain"));
        examineBaseInfo.setStatus(this.getModel().getValue("status") + "");
        examineBaseInfo.setNumber((String) this.getModel().getValue("number"));
        examineBaseInfo.setName((String) this.getModel().getValue("name"));
        //是否产生内部交易
        examineBaseInfo.setCheckInfluence((String) this.getModel().getValue("checkinfluence"));
        //主维度
        examineBaseInfo.setMainDimension((String) this.getModel().getValue("maindimension"));
        //绑定模板
        MulBasedataDynamicObjectCollection ebtemplates = (MulBasedataDynamicObjectCollection) this.getModel().getValue("ebtemplates");
		// A rule whose bound templates are all gone, or with any row whose template is missing,
		// cannot be opened.
		if (CollectionUtils.isEmpty(ebtemplates)) {
			throw new KDBizException(ResManager.loadKDString("该勾稽关系绑定的模板已被删除。", "EbExamineEditPlugin_58", "epm-eb-formplugin"));
		} else {
			if (ebtemplates.stream().anyMatch(x -> x.getDynamicObject("fbasedataid") == null)) {
				throw new KDBizException(ResManager.loadKDString("该勾稽关系绑定的模板已被删除。", "EbExamineEditPlugin_58", "epm-eb-formplugin"));
			}
		}
        examineBaseInfo.setEbtemplates(ebtemplates);
        //初始化表单界面内容
        this.initExamineBaseInfo(examineBaseInfo);
        //主界面不显示按钮，当点击按钮后显示口径内容面板
        this.getView().setVisible(false, new String[]{"flexpanelap1"});
        // Cached so afterCreateNewData and showExamineBaseInfo can read the group later.
        this.getPageCache().put("groupId", gropId);


        long modelId = examineBaseInfo.getModelId();

        //初始化主维度数据
       Dimension dimension = getIModelCacheHelper().getDimension(this.getMainDimensionNumber());
        // initExamineBaseInfo has already cached the stored main dimension, so the lookup above
        // uses it before the combo exists.
        this.initDimList(dimension.getId(), modelId);
        //初始化公式编辑面板
        this.showExamineFormulaSetting(OperationStatus.ADDNEW, null);

        // Rebuilds the range cache and the formula slots from the saved rangediminfo and formula
        // strings.
        this.initDBStrToInfoModel();

        // 加载公共维度列表
        this.initPublicDimensionList();

        this.getView().getFormShowParameter().getStatus();
        // Reset after all loaded values are written, so loading does not count as a change.
        this.getModel().setDataChanged(false);
        //记录用户设置的维度所处的位置
        this.cacheUserdefinedDims();
        // 缓存默认值
        this.updateFailoverVal(this.getModel().getValue("failoverway"));
        //缓存范围设置
        initDimRange();

    }

    /**
     * Rebuilds the render pojo from the saved record: groups from mutigroup rows, ranges from the
     * rangediminfo JSON with names from the model cache. Rendering it through invokeCustom
     * replaces the cached examineModelPojo.
     */
    private void initDimRange() {
        ExamineModelPojo examineModelPojo = new ExamineModelPojo();
        examineModelPojo.setRemarkColor((String) getModel().getValue("remarkcolor"));
        examineModelPojo.setShowType("1");

        DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("mutigroup");
        if (rows == null) {
            throw new KDBizException(ResManager.loadKDString("勾稽分组不存在", "EbExamineEditPlugin_63", "epm-eb-formplugin"));
        }

        // Rows whose group was deleted have a null fbasedataid and are skipped.
        Set<Long> ids = rows.stream().filter(x -> x.getDynamicObject("fbasedataid") != null).map(x -> x.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
        examineModelPojo.setExamineGroupExamineRangePojoList(ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), ids));

        String rangediminfo = (String) getModel().getValue("rangediminfo");
        Map<String, List<MemberCondition>> parseDimRangeMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(rangediminfo, new TypeReference<Map<String, List<MemberCondition>>>() {
        });

        List<ExamineRangePojo> examineDimensionExamineRangePojoList = new ArrayList<>(parseDimRangeMap.size());
        examineModelPojo.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList);
        IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
        for (Map.Entry<String, List<MemberCondition>> entry : parseDimRangeMap.entrySet()) {
            ExamineRangePojo examineRangePojo = new ExamineRangePojo();
            examineDimensionExamineRangePojoList.add(examineRangePojo);
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            if (dimension == null) {
                continue;
            }
            examineRangePojo.setIdString(dimension.getId().toString());
            examineRangePojo.setNameString(dimension.getName());
            examineRangePojo.setNumberString(dimension.getNumber());
            examineRangePojo.setExamineRangeMemberConditionList(parseDimRangeMap.get(dimension.getNumber()));
        }

        invokeCustom(examineModelPojo, getView());
    }

    /**
     * Restores page caches from the saved strings. The range JSON becomes dimrange_cache, each
     * dimension tagged with a dimtextN key in map order and its members' ids and names refreshed;
     * then the formula string is parsed into slots.
     */
    private void initDBStrToInfoModel() {
        IDataModel dataModel = this.getModel();
        String dimRangeStr = (String) dataModel.getValue("rangediminfo");
        String formulaStr = (String) dataModel.getValue("formula");
        if (!StringUtils.isBlank(dimRangeStr)) {
            DynamicInfoCollection dimInfo = new DynamicInfoCollection(ResManager.loadKDString("适用范围", "EbExamineEditPlugin_21", "epm-eb-formplugin"), "id", "number", "lowNumber", "name", "showCtrlKey", "members");
            Map<String, List<MemberCondition>> dimMembNumMap = kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil.parseObject(dimRangeStr, new TypeReference<Map<String, List<MemberCondition>>>() {
            });
            DynamicInfoCollection dimMembInfos = null;
            int count = 0;
            String dimNum, showKey;
            List<MemberCondition> membList = null;
            for (Map.Entry<String, List<MemberCondition>> entry : dimMembNumMap.entrySet()) {
                dimNum = entry.getKey();
                membList = entry.getValue();
                dimMembInfos = new DynamicInfoCollection(ResManager.loadKDString("维度成员信息", "EbExamineEditPlugin_16", "epm-eb-formplugin"), "id", "number", "name", "pid", "scope");
                showKey = "dimtext" + count++;
                for (MemberCondition memb : membList) {
                    dimMembInfos.addInfo(memb.getId(), memb.getNumber(), memb.getName(),
                            "", memb.getRange());
                }
                dimInfo.addInfo(null, dimNum, dimNum.toLowerCase(), null, showKey, dimMembInfos);
            }
            Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfoByMemberCondition(dimMembNumMap, getModelId());
            for (DynamicInfoCollection.InfoObject dim : dimInfo.getValues()) {
                dimNum = (String) dim.getValueByPropName("number");
                DynamicInfoCollection membFullInfo = dimMembFullInfo.get(dimNum);
                DynamicInfoCollection membersInfo = (DynamicInfoCollection) dim.getValueByPropName("members");
                DynamicInfoCollection.InfoObject fullMemb = null;
                for (DynamicInfoCollection.InfoObject memb : membersInfo.getValues()) {
                    String membNum = (String) memb.getValueByPropName("number");
                    // Period variables take name and id from eb_periodvariable; ordinary members
                    // take them from the member lookup by number.
                    if (TemplateVarCommonUtil.checkIsVar(membNum, dimNum)) {
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_periodvariable", "id,name", new QFilter("model", "=", getModelId()).and("number", "=", membNum).toArray());
                        memb.setValueByPropName("name", dynamicObject.getString("name"));
                        memb.setValueByPropName("id", dynamicObject.getString("id"));
                    } else {
                        fullMemb = membFullInfo.getInfoByOneProp("number", membNum);
                        memb.setValueByPropName("name", fullMemb.getValueByPropName("name"));
                        memb.setValueByPropName("id", fullMemb.getValueByPropName("id"));
                    }
                }
            }
            updateDimRangeCache(dimInfo);
        }
        newChangeFormulaStr2Map(formulaStr);
    }

    /**
     * Splits the saved formula into slot infos and display text. The helper returns the formula
     * with each member part replaced by a placeholder beginning with '#'; the loop swaps each for
     * {"key","label"}, skipping characters up to the next 'K'. Keys are formult, the time and a
     * running count, so they differ within one call.
     */
    @SuppressWarnings("unused")
    private void newChangeFormulaStr2Map(String formulaStr) {
        List<String> membInfoStrList = new ArrayList<String>(10);
        formulaStr = ExamineServiceHelper.findMembInfoStr(membInfoStrList, formulaStr);
        List<ExamineFormulaInfo> examineFormulaInfos = new ArrayList<ExamineFormulaInfo>(10);
        Map<String, Set<String>> dimMapMembNums = ExamineServiceHelper.mapDimMembNums(examineFormulaInfos, membInfoStrList);
        Map<Long, String> templateInfoMap = ExamineServiceImpl.getInstance().getTemplateInfoMap(getModelId());
        Map<String, DynamicInfoCollection> dimMembFullInfo = ExamineServiceHelper.qureyDimMembInfo(dimMapMembNums, getModelId());
        char[] newChars = formulaStr.toCharArray();
        int count = 0;
        String showKey = null;
        ExamineFormulaInfo formMember = null;
        Map<String, ExamineFormulaInfo> memberMap = new LinkedHashMap<String, ExamineFormulaInfo>();
        StringBuilder showVal = new StringBuilder();
        DynamicInfoCollection.InfoObject dimMembInfo = null;
        StringBuilder sb = new StringBuilder();
        Boolean isParam = true;
        for (int i = 0; i < formulaStr.length(); i++) {
            if (newChars[i] == '#') {
                isParam = false;
                // Placeholders are consumed in order, matching the list filled by mapDimMembNums.
                formMember = examineFormulaInfos.get(count++);
                showKey = "formult" + System.currentTimeMillis() + count;
                memberMap.put(showKey, formMember);
                if (formMember.getTemplateId() != null) {
                    String templateName = templateInfoMap.get(formMember.getTemplateId());
                    formMember.setTemplateName(templateName);
                    // A label is the optional template name, then the main dimension's name and
                    // the slot's member name, joined by '|': template T, dimension N and member M
                    // give T|N|M.
                    showVal.append(templateName).append('|');
                }
                for (DynamicInfoCollection.InfoObject memb : formMember.getDynamicInfoCollection().getValues()) {
                    String dimN = (String) memb.getValueByPropName("dimNum");
                    // dataset entries have no member to look up and are left out of names and the
                    // label.
                    if ("dataset".equalsIgnoreCase(dimN)) {
                        continue;
                    }
                    String membN = (String) memb.getValueByPropName("number");
                    dimMembInfo = dimMembFullInfo.get(dimN).getInfoByOneProp("number", membN);
                    String name = (String) dimMembInfo.getValueByPropName("name");
                    String id = (String) dimMembInfo.getValueByPropName("id");
                    memb.setValueByPropName("name", name);
                    memb.setValueByPropName("id", id);
                    if (dimN.equals(getMainDimensionNumber())) {
                        Dimension dimension = getIModelCacheHelper().getDimension(dimN);
                        showVal.append(dimension.getName());
                        showVal.append('|');
                        showVal.append(name).append('|');
                    }
                }
                sb.append("{").append('"').append(showKey).append('"').append(",").append('"')
                        .append(showVal.substring(0, showVal.length() - 1)).append('"').append("}");
                showVal.setLength(0);
                // Skips the four characters after '#'; copying resumes after the closing 'K'.
                i += 4;
            } else if (!isParam && newChars[i] == 'K') {
                isParam = true;
            } else if (isParam) {
                sb.append(newChars[i]);
            }
        }

        // For slots with an Account member, records the account id and its dataset id, which
        // newReduceDimRange2DBStr needs for its dataset checks.
        if (dimMembFullInfo.get("Account") != null) {
            QFilter qf = new QFilter("id", "in", Convert.toLongArray(dimMembFullInfo.get("Account").getAllValOfOneProp("id")));
            DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,dataset.id", qf.toArray());
            for (ExamineFormulaInfo val : memberMap.values()) {
                for (DynamicObject account : accounts) {
                    long accountId = account.getLong("id");
                    Object valOfOnePropByAnotherProp = val.getDynamicInfoCollection().getValOfOnePropByAnotherProp("id", "dimNum", "Account");
                    Long currAccountId = valOfOnePropByAnotherProp == null ? 0L : Long.parseLong(valOfOnePropByAnotherProp.toString());
                    if (accountId == currAccountId) {
                        val.getDynamicInfoCollection().setAccountId(accountId);
                        val.getDynamicInfoCollection().setDatasetId(account.getLong("dataset.id"));
                        break;
                    }
                }
            }
        }
        // The slot map replaces the formula cache and the rebuilt text replaces the formula
        // control's content.
        updataFormulaInfoCache(memberMap);
        CustomControl control = this.getControl("examineformultext");
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildText");
        data.put("data", sb.toString());
        if (this.isViewStatus()) {
            data.put("isView", "true");
        }
        control.setData(data);
    }

    /**
     * Dispatches events raised by the two custom controls: clicks on groups and ranges, formula
     * editor actions, the formula text reply, and delete requests. Delete handlers edit the cached
     * pojo, render it again and set datachange.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        e.getEventArgs();

        JsonNode jsonNode = null;
        String json = null;
        switch (actionName) {
            case "clickExamineRangePojo":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                // The entry arrives base64-encoded under its class name and is decoded before the
                // picker opens.
                ExamineRangePojo examineRangePojo = JsonUtils.readValue(StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(ExamineRangePojo.class)).textValue()), ExamineRangePojo.class);
                showMulTiF7("clickExamineRange", examineRangePojo.getNumberString(), 0, examineRangePojo);
                break;
            case "clickExamineGroup":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                ExamineGroup examineGroup = JsonUtils.readValue(StrUtils.getBase64unEncodeString(jsonNode.get(FrontUtils.getNameString(ExamineGroup.class)).textValue()), ExamineGroup.class);
                showExamineGroupEditF7(examineGroup);
                break;
            case "f(x)":
                showExamineFormulaSetting(OperationStatus.ADDNEW, e);
                break;
            case "isTemplate":
                showExamineFormulaSetting(OperationStatus.ADDNEW, e);
                break;
            case "isDim":
                showExamineFormulaSetting(OperationStatus.ADDNEW, e);
                break;
            case "membEdit":
                // Editing an existing slot sets notChange, so a later main-dimension change skips
                // the prompt.
                this.notChange = true;
                showExamineFormulaSetting(OperationStatus.EDIT, e);
                break;
            case "getNewText":
                String newFormulaStr = String.valueOf(e.getEventArgs());
                // Newlines, invisible control characters and spaces are removed before parsing, so
                // key lookups and the character scans see only formula content.
                newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                dealNewTextCommand(newFormulaStr);
                break;
            case "refreshCache":
                String formulaStr = String.valueOf(e.getEventArgs());
                formulaStr = formulaStr.replaceAll("\n", "").replaceAll("\\p{C}", "").replaceAll(" ", "");
                updateFormulaCacheFromHtml(formulaStr);
                break;
            case "delMember":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                String dimNumber = jsonNode.get("dimNumber").textValue();
                String memberId = jsonNode.get("memberId").textValue();
                json = getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
                for (ExamineRangePojo examineRangePojo1 : examineDimensionExamineRangePojoList) {
                    if (examineRangePojo1.getNumberString().equals(dimNumber)) {
                        List<MemberCondition> examineRangeMemberConditionList = examineRangePojo1.getExamineRangeMemberConditionList();
                        // Filters out every condition with that id and keeps the other members of
                        // the dimension.
                        examineRangeMemberConditionList = examineRangeMemberConditionList.stream().filter(x -> !x.getId().equals(memberId)).collect(Collectors.toList());
                        examineRangePojo1.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                    }
                }
                invokeCustom(examineModelPojo, getView());

                getPageCache().put("datachange", "true");
                break;
            case "delExamineGroup":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                String id = jsonNode.get("id").textValue();
                json = getPageCache().get("examineModelPojo");
                ExamineModelPojo delExamineGroupModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
                // Compares ids as strings, because the front end sends the id as text.
                Set<ExamineGroup> examineGroups = delExamineGroupModelPojo.getExamineGroupExamineRangePojoList().stream().filter(x -> !x.getId().toString().equals(id)).collect(Collectors.toSet());
                delExamineGroupModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                invokeCustom(delExamineGroupModelPojo, getView());
                getPageCache().put("datachange", "true");
                break;
            case "addDimension":
                showDimmensionF7();
                break;
            case "delDimension":
                jsonNode = JsonUtils.readTree(e.getEventArgs());
                String dimNumber1 = jsonNode.get("dimNumber").textValue();
                json = getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo2 = JsonUtils.readValue(json, ExamineModelPojo.class);
                List<ExamineRangePojo> examineDimensionExamineRangePojoList2 = examineModelPojo2.getExamineDimensionExamineRangePojoList();
                examineDimensionExamineRangePojoList2 = examineDimensionExamineRangePojoList2.stream().filter(x -> !x.getNumberString().equals(dimNumber1)).collect(Collectors.toList());
                examineModelPojo2.setExamineDimensionExamineRangePojoList(examineDimensionExamineRangePojoList2);
                invokeCustom(examineModelPojo2, getView());
                getPageCache().put("datachange", "true");
                break;
            case "addExamineGroup":
                showExamineGroupListF7();
                break;
            default:
                break;
        }
    }

	/**F7弹出并设置目标维度*/
	private void showDimmensionF7() {
		// Offers the business model's dimensions that are not the main dimension, not in the range
		// list and not in any group's range. With Account, Entity and Product, main dimension
		// Account and Entity in a group, only Product is listed.
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("epm_dimension", true);
		QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
		Set<String> addDims = getAllDims(null, getBizModelId()).stream()
				.map(x-> x.getNumber()).collect(Collectors.toSet());
		//移除已选为主维度的维度
		Object maindimension = getModel().getValue("maindimension");
		if(maindimension!=null){
			String[] s = maindimension.toString().split("-");
			if(s!=null && s.length>1){
				addDims.remove(s[1]);
			}
		}

		String json1 = getPageCache().get("examineModelPojo");
		ExamineModelPojo examineModelPojo1 = JsonUtils.readValue(json1, ExamineModelPojo.class);
		List<ExamineRangePojo> examineDimensionExamineRangePojoList1 = examineModelPojo1.getExamineDimensionExamineRangePojoList();
		if(examineDimensionExamineRangePojoList1!=null && !examineDimensionExamineRangePojoList1.isEmpty()){
			addDims.removeAll(examineDimensionExamineRangePojoList1.stream().map(x-> x.getNumberString())
					.collect(Collectors.toSet()));
		}
		Set<ExamineGroup> examineGroups1 = examineModelPojo1.getExamineGroupExamineRangePojoList();
		if(examineGroups1!=null && !examineGroups1.isEmpty()){
			for(ExamineGroup examineGroup1:examineGroups1){
				if(examineGroup1.getDimMemberRangeMap()!=null){
					addDims.removeAll(examineGroup1.getDimMemberRangeMap().keySet());
				}
			}
		}

		qfBuilder.add(new QFilter("number", "in",addDims));
		showParameter.setCloseCallBack(new CloseCallBack(this, "addDimension"));//设置关闭回调
		showParameter.getListFilterParameter().getQFilters().addAll(qfBuilder.toList());
		this.getView().showForm(showParameter);
	}

	/**弹出定义公式*/
	private void showExamineFormulaSetting(OperationStatus operationStatus, CustomEventArgs e){
		// Shows the panel and embeds the formula page into flexpanelap24. The open type is
		// isTemplate without an event and the event name otherwise; in edit mode the slot key
		// being edited is cached and passed on.
		getView().setVisible(true, new String[]{"flexpanelap19"});
		String openType = "isTemplate";
		if(e!=null){
			openType = e.getEventName();
		}
		//关闭的时候不用回调
		FormShowParameter formShowParameter = new FormShowParameter();
		String currentMemberKey = "";
		if(e!=null && operationStatus.equals(OperationStatus.EDIT)){
			JSONObject param= JSONObject.parseObject(e.getEventArgs());
			currentMemberKey= param.getString("currentKey");
			getPageCache().put("currentmemberkey", currentMemberKey);
			formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);
		}
		getPageCache().put("openType", openType);

		String floatPageId=getPageCache().get("floatPageId");//关闭原有的浮动窗
		if(StringUtils.isNotEmpty(floatPageId)){
			IFormView floatView = getView().getView(floatPageId);
			if(floatView!=null){
				floatView.close();
			}
		}

		// If a page for this slot key is already open, it receives a command named by the open
		// type carrying the main dimension, instead of a second page.
		if(this.hasMutexPageOpen(currentMemberKey)){
			CommandParam com = new CommandParam("eb_examine", "eb_examine_formula_config", openType, new Object[] {getMainDimensionNumber()});
			this.sendMsg(this.getView(), com);
			return;
		}
		// Page ids are this page's id, an underscore and the slot key, the form hasMutexPageOpen
		// looks for.
		String pageId = this.getView().getPageId() + "_" + currentMemberKey;
		this.cachePageId(this.getPageCache(), "eb_examine_formula_config", pageId);

		formShowParameter.setCustomParam("openType", openType);
		formShowParameter.setCustomParam("isViewStatus", isViewStatus());
		formShowParameter.setCustomParam("mainDimensionNumber", getMainDimensionNumber());
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("bizModelId",getBizModelId());
		formShowParameter.setFormId("eb_examine_formula_config");
		formShowParameter.setCaption(ResManager.loadKDString("勾稽公式设置","EbExamineEditPlugin_53","epm-eb-formplugin"));
		StyleCss css = new StyleCss();
		css.setWidth("100%"); // 宽
		css.setHeight("100%"); // 高
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.getOpenStyle().setTargetKey("flexpanelap24");
		formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);//宿主容器模式 打开当前页面的子页面
		formShowParameter.setParentPageId(getView().getPageId());//父页面id
		formShowParameter.setPageId(pageId);
		// Kept as JSON so floatExamineFormulaSetting can open the floating page with the same
		// status.
		getPageCache().put("operationStatus", SerializationUtils.toJsonString(operationStatus));
		formShowParameter.setStatus(operationStatus);
		getView().showForm(formShowParameter);
	}

	//弹出浮动页面
	private void floatExamineFormulaSetting() {
		// Moves the formula page into a floating window for the slot last edited. Its page id ends
		// with float so it differs from the embedded page, and its closing shows the embedded
		// panel again.
		getView().setVisible(false, new String[]{"flexpanelap19"});
		FormShowParameter formShowParameter = new FormShowParameter();
		String currentMemberKey = getPageCache().get("currentmemberkey");
		formShowParameter.setCustomParam("currentmemberkey", currentMemberKey);

		if (this.hasMutexPageOpen(currentMemberKey+"float")) { //判断是否有相同页面已经打开了
			return;
		}
		String pageId = this.getView().getPageId() + "_" + currentMemberKey + "float";
		this.cachePageId(this.getPageCache(), "eb_examine_formula_config", pageId); //缓存页面id

		// Recorded so showExamineFormulaSetting can close this floating page before opening
		// another.
		getPageCache().put("floatPageId", pageId);
		String openType = getPageCache().get("openType");
		formShowParameter.setCustomParam("openType", openType);
		formShowParameter.setCustomParam("isViewStatus", isViewStatus());
		formShowParameter.setCustomParam("mainDimensionNumber", getMainDimensionNumber());
		formShowParameter.setCustomParam("model", getModelId());
		formShowParameter.setCustomParam("bizModelId",getBizModelId());
		formShowParameter.setFormId("eb_examine_formula_config");
		formShowParameter.setCaption(ResManager.loadKDString("勾稽公式设置","EbExamineEditPlugin_53","epm-eb-formplugin"));
		StyleCss css = new StyleCss();
		css.setWidth("80%"); // 宽
		css.setHeight("60%"); // 高
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomCenter);   /* 底部居中弹出*/
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		formShowParameter.getOpenStyle().setNoSwitchFocus(false);
		formShowParameter.setParentPageId(getView().getPageId()); //父页面id
		formShowParameter.setPageId(pageId);
		String operationStatusString= getPageCache().get("operationStatus");
		OperationStatus operationStatus=SerializationUtils.fromJsonString(operationStatusString, OperationStatus.class);
		formShowParameter.setStatus(operationStatus);
		// The close callback "floatClosed" is attached before the page is shown.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "floatClosed"));
		getView().showForm(formShowParameter);
	}

	//判断相同pageId页面是否已经打开了
	private boolean hasMutexPageOpen(String formId) {
		// Looks for a view whose id is this page's id, an underscore and the given text.
		String pageId = this.getView().getPageId();
		return this.getView().getView(pageId + "_" + formId) != null;
	}

	/**
	 * 显示勾稽关系分组F7
	 */
	private void showExamineGroupListF7(){
		// Opens the group picker with the ids already chosen as JSON; the selection comes back
		// under examineGroupListCloseCallBack and replaces the pojo's group set.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory_f7");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", getBizModelId());
		String json = getPageCache().get("examineModelPojo");
		ExamineModelPojo examineModelPojo = JsonUtils.readValue(json, ExamineModelPojo.class);
		Set<Long> ids =  examineModelPojo.getExamineGroupExamineRangePojoList().stream().map(x-> x.getId()).collect(Collectors.toSet());
		paramsMap.put("currentids", JsonUtils.getJsonString(ids));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupListCloseCallBack"));
		showParameter.setCaption(ResManager.loadKDString("勾稽关系分组","ExamineListPlugin_40","epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 查看勾稽关系分组
	 */
	private void showExamineGroupEditF7(ExamineGroup examineGroup){
		// Opens the group form read-only, passing the group as a serialized tree node so that form
		// starts on it.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_examinecategory");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> paramsMap = new HashMap<>(16);
		paramsMap.put("model", getModelId());
		paramsMap.put("businessmodel", examineGroup.getBizModelId());
		TreeNode clickNode=new TreeNode();
		clickNode.setId(examineGroup.getId().toString());
		clickNode.setParentid(examineGroup.getParentId().toString());
		HashMap<String, Object> map= new LinkedHashMap<>(16);
		map.put("name",examineGroup.getName());
		clickNode.setData(map);
		paramsMap.put("clickNodePageParam",ObjectSerialUtil.toByteSerialized(clickNode));
		showParameter.setCustomParams(paramsMap);
		showParameter.setCloseCallBack(new CloseCallBack(this, "examineGroupCloseCallBack"));
		paramsMap.put("needLockMemberScope", "1");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCaption(ResManager.loadKDString("勾稽关系分组","ExamineListPlugin_11","epm-eb-formplugin"));
		this.getView().showForm(showParameter);
	}

	/**
	 * 从html内容中更新公式缓存
	 */
	private Map<String, ExamineFormulaInfo> updateFormulaCacheFromHtml(String newFormulaStr) {
		// Drops slots whose key no longer appears in the text and stores the rest; used when the
		// editor asks for a cache refresh.
		Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
		Iterator<Map.Entry<String, ExamineFormulaInfo>> it = formulaInfo.entrySet().iterator();
		String showKey =null;
		while (it.hasNext()) {
			showKey = it.next().getKey();
			if (newFormulaStr.indexOf(showKey) == -1)
				it.remove();
		}
		updataFormulaInfoCache(formulaInfo);
		return formulaInfo;
	}

	/**
	 * 设置新的公式命令 刷新
	 * @param newFormulaStr
	 */
	private void dealNewTextCommand(String newFormulaStr) {
		// Finishes a save or add-new once the formula text arrives. It checks the main dimension
		// and a member on it, generates the number when blank or a copy, checks name and number,
		// converts the formula, then clicks btnsave or btnaddnew. Any tip or exception stops
		// before the click.
		String operation = getPageCache().get("currentOperation");
		switch (operation) {
			// 统一处理新增和保存操作
			case "beforeSave":
			case "beforeAddNew":
				String number = (String) getModel().getValue("number");
				// 先验证主维度
				String mainDimensionNumber = getMainDimensionNumber();
				if (StringUtils.isBlank(mainDimensionNumber)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0",
							"epm-eb-formplugin"));
					return;
				}
				// 再验证公式中是否有主维度成员
				String memberNumber = "";
				Map<String, ExamineFormulaInfo> formulaInfo = getFormulaInfo();
				// Takes the first slot member on the main dimension; it seeds the generated
				// number.
				for (ExamineFormulaInfo dynamicInfoCollection : formulaInfo.values()) {
					DynamicInfoCollection.InfoObject infoObject = dynamicInfoCollection.getDynamicInfoCollection().getInfoByOneProp("dimNum",
							mainDimensionNumber);
					if (infoObject != null) {
						memberNumber = (String) infoObject.getValueByPropName("number");
						break;
					}
				}
				if (StringUtils.isBlank(memberNumber)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("公式中缺少勾稽关系维度成员，请仔细检查。", "EbExamineEditPlugin_55", "epm-eb-formplugin"));
					return;
				}
				// Numbers are generated from mainDimension:member, for example Account:1001.
				if (StringUtils.isBlank(number)) {
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");// 使用obj构建
					dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
					dynamicObject.set("modelid", getModelId());
					String newNumber = this.getNewNumber(dynamicObject);// 在这里设置显示的编码
					this.getModel().setValue("number", newNumber);
					Label shownumber = (Label) this.getControl("shownumber");
					shownumber.setText(newNumber);
				} else if( number.contains("copy")){
					DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_examine_number_agc");// 使用obj构建
					dynamicObject.set("number", mainDimensionNumber + ":" + memberNumber);
					dynamicObject.set("modelid", getModelId());
					String newNumber = this.getNewNumber(dynamicObject);// 在这里设置显示的编码
					this.getModel().setValue("number", newNumber);
					Label shownumber = (Label) this.getControl("shownumber");
					shownumber.setText(newNumber);
				}
				// 名称编码的唯一性验证
				String errorInfo = this.verifyNameAndNumber();
				if (StringUtils.isNotEmpty(errorInfo)) {
					this.getView().showTipNotification(errorInfo);
					break;
				}
				// 保存前改变公式存储结构
				this.changeObject2StrB4Save(number, newFormulaStr);
				// 触发对应的按钮
				String controlKey = operation.toLowerCase().replaceAll("before", "btn");
				Button btnSave = (Button)this.getControl(controlKey);
				btnSave.click();
				break;
		}
	}

	/**
	 * Asks the code rule for eb_examine_number_agc, strips leading zeros and appends the result to
	 * the seed: seed Account:1001 with code 00012 gives Account:1001_12. A number already used in
	 * the model asks again, recursively.
	 */
	private String getNewNumber(DynamicObject dynamicObject) {
		String number = CodeRuleServiceUtils.getNumber("eb_examine_number_agc", dynamicObject);
		if (number == null) {
			throw new KDBizException(
					ResManager.loadKDString("平台编码生成器获取编码失败，请重试", "EbExamineEditPlugin_52", "epm-eb-formplugin"));
		}
		number = dynamicObject.get("number") + "_" + number.replaceAll("^(0+)", "");
		if (QueryServiceHelper.exists("eb_examine", new QFilter("number", "=", number)
				.and("model", "=", getModelId()).toArray())) {
			return getNewNumber(dynamicObject);
		}
		return number;

	}

	/**
	 * 更新公式缓存
	 */
	private void updataFormulaInfoCache(Map<String, ExamineFormulaInfo> info) {
		// Null removes the cache entry; getFormulaInfo then returns an empty map.
		if (info == null)
			getPageCache().remove("formulaInfo_cache");
		else
			getPageCache().put("formulaInfo_cache", SerializationUtils.serializeToBase64(info));
	}

	/**
	 * Each call returns a freshly deserialized map, so callers must store changes through
	 * updataFormulaInfoCache; with nothing cached an empty insertion-ordered map is returned.
	 */
	private Map<String, ExamineFormulaInfo> getFormulaInfo() {
		Map<String, ExamineFormulaInfo> fromulaInfo = null;
		String infoStr = getPageCache().get("formulaInfo_cache");
		if (infoStr != null) {
			fromulaInfo = (Map<String, ExamineFormulaInfo>)SerializationUtils.deSerializeFromBase64(infoStr);
		}
		if (fromulaInfo == null) {
			fromulaInfo = new LinkedHashMap<>();
		}
		return fromulaInfo;
	}

    /**
     * Routes child-form results by action id. Exact ids are checked first, then ids containing
     * orgSelect, clickExamineRange or addDimension; any other id is treated as a field key set
     * from a list selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();

        if (key.equals("examineGroupListCloseCallBack")) {
            Set<Long> returnData = (Set) closedCallBackEvent.getReturnData();
            // A null or empty selection leaves the groups as they are.
            if (returnData != null && returnData.size() > 0) {
                String examineModelPojoString = getPageCache().get("examineModelPojo");
                ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
                Set<ExamineGroup> examineGroups = ExamineServiceImpl.getInstance().listExamineGroupByIds(getModelId(), returnData).stream().collect(Collectors.toSet());
                examineModelPojo.setExamineGroupExamineRangePojoList(examineGroups);
                invokeCustom(examineModelPojo, getView());
            }

        } else if (key.contains("orgSelect")) {
            fillDataToOrgEntry(closedCallBackEvent, key);

        } else if (key.contains("clickExamineRange")) {
            clickExamineRangeCallBack(closedCallBackEvent);

        } else if (key.contains("addDimension")) {
            addDimensionCallBack(closedCallBackEvent);
            // datachange is set even when nothing was picked.
            getPageCache().put("datachange", "true");

        } else if ("examineParamSetting".equals(key)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(returnData);
                getModel().setValue("failoverway", dataMap.get("failoverway"));
                getModel().setValue("failoverval", dataMap.get("failoverval"));
                getModel().setValue("remarkcolor", dataMap.get("remarkcolor"));
            }

        } else if ("addExamineBaseInfo".equals(key)) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isNotBlank(returnData)) {
                ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo) SerializationUtils.deSerializeFromBase64(returnData);
                initExamineBaseInfo(examineBaseInfo);
            }

        }else if ("floatClosed".equals(key)){
            getView().setVisible(true, "flexpanelap19");
        }else {
            // The action id names a field: each selected row's primary key is written to it in
            // turn, so the last row wins.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData != null && returnData.size() > 0) {
                for (ListSelectedRow listSelectedRow : returnData) {
                    getModel().setValue(key, listSelectedRow.getPrimaryKeyValue());
                }
                getPageCache().put("datachange", "true");
            }
        }
    }

    /**
     * Appends an empty range entry per selected dimension; ids unknown to the model cache are
     * skipped.
     */
    private void addDimensionCallBack(ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {
            String examineModelPojoString = getPageCache().get("examineModelPojo");
            ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            for (ListSelectedRow selectedRow : returnData) {
                ExamineRangePojo examineRangePojo = new ExamineRangePojo();
                Dimension dimension = modelCacheHelper.getDimension(Long.parseLong(selectedRow.getPrimaryKeyValue().toString()));
                if (dimension == null) {//有可能是模型中没有该维度，但是在基础资料中有
                    continue;
                }
                examineRangePojo.setNameString(dimension.getName());
                examineRangePojo.setNumberString(dimension.getNumber());
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>();
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                examineDimensionExamineRangePojoList.add(examineRangePojo);
            }
            invokeCustom(examineModelPojo, getView());
        }
    }

    private void clickExamineRangeCallBack(ClosedCallBackEvent evt) {
        // Fills the range entry of the dimension cached by showMulTiF7, routing by the picker type
        // that dimension used.
        String dimNumber = getPageCache().get("dimNumber");

        // 维度对应视图
        long bizModelId = getBizModelId();
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
        List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream().filter(p -> dimNumber.equalsIgnoreCase(p.getDynamicObject("dimension").getString("number"))).map(p -> p.getLong("view_id")).collect(Collectors.toList());
        Long viewid = 0L;
        if (views.size() > 0) {
            viewid = views.get(0);
        }

        String examineModelPojoString = getPageCache().get("examineModelPojo");
        ExamineModelPojo examineModelPojo = JsonUtils.readValue(examineModelPojoString, ExamineModelPojo.class);
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {//指标
            closeCallBackMetricSel(examineModelPojo, evt);

        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {//组织
            closeCallBackOrgSel(examineModelPojo, evt);

        } else {//核算维度
            closeCallBackOtherDimSel(dimNumber, examineModelPojo, evt);
        }

    }

    /**
     * Turns an organization selection into display text and range cache members. Property rows
     * expand to the entity members under the entity view carrying that property value; other rows
     * use their member id. Each pair becomes id_scope in an insertion-ordered set, which drops
     * repeats.
     */
    private void fillDataToOrgEntry(ClosedCallBackEvent evt, String key) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData != null && returnData.size() > 0) {

            // 实体维度对应视图
            long bizModelId = getBizModelId();
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, "eb_businessmodel");
            List<Long> views = bizModel.getDynamicObjectCollection("viewentry").stream().filter(p -> SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(p.getDynamicObject("dimension").getString("number"))).map(p -> p.getLong("view_id")).collect(Collectors.toList());
            Long viewid = 0L;
            if (views.size() > 0) {
                viewid = views.get(0);
            }

            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Dimension dimension = orCreate.getDimension(SysDimensionEnum.Entity.getNumber());
            Set<String> valueSet = new LinkedHashSet<>(16);
            for (DynamicObject returnDatum : returnData) {
                String scope = returnDatum.getString("scope");
                if (RangeF7PropertyCataEnum.Property.getIndex().equals(returnDatum.getString("type"))) {
                    MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
                    long relationId = returnDatum.getLong("mid");
                    List<Member> members = memberPropCache.getMembersByPropValues(dimension.getId(), relationId);
                    if (CollectionUtils.isNotEmpty(members)) {
                        for (Member member : members) {
                            // 获取视图下的组织
                            Member dimensionMember = dimension.getMember(viewid, member.getNumber());
                            if (dimensionMember == null) {
                                continue;
                            }
                            valueSet.add(dimensionMember.getId() + "_" + scope);
                        }


                    }
                } else {
                    valueSet.add(returnDatum.getString("memberid") + "_" + scope);
                }
            }

            DynamicInfoCollection memberInfo = new DynamicInfoCollection(ResManager.loadKDString("范围维度成员", "EbExamineEditPlugin_1", "epm-eb-formplugin", new Object[0]), new String[]{"id", "number", "name", "pid", "scope"});
            StringBuilder sb = new StringBuilder();
            // The value 123_1 splits into member id 123 and scope 1; anything not in exactly two
            // parts is skipped.
            for (String s : valueSet) {
                String[] split = s.split("_");
                if (split.length != 2) {
                    continue;
                }
                String id = split[0];
                int scope = Integer.parseInt(split[1]);
                String pid = "";
                Member member = dimension.getMember(Long.parseLong(id));

                String number = member.getNumber();
                String name = member.getName();
                memberInfo.addInfo(new Object[]{id, number, name, pid, scope});

                // ONLY scope shows just the name; other scopes add the connector and the range
                // name.
                if (RangeEnum.ONLY.getIndex() == scope) {
                    sb.append(name).append(',');
                } else {
                    sb.append(name).append(ResManager.loadKDString("的", "EbExamineEditPlugin_13", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                }
            }

            if (sb.length() > 0) {
                sb.setLength(sb.length() - 1);
            }
            // The part of the action id before the first underscore is both the text field written
            // and the showCtrlKey matched in the range cache.
            getModel().setValue(key.split("_")[0], sb.toString());

            DynamicInfoCollection dimInfo = getDimRangeInfo();
            DynamicInfoCollection.InfoObject dim = dimInfo.getInfoByOneProp("showCtrlKey", key.split("_")[0]);
            if (dim != null) {
                // An empty selection stores null members for that range entry.
                if (memberInfo.isEmpty()) {
                    memberInfo = null;
                }
                dim.setValueByPropName("members", memberInfo);
                updateDimRangeCache(dimInfo);
            }
        }
    }

    //打包 addText 参数
    public static Object packAddText(String key, String text) {
        // Builds an addText command for the formula control; key k1 and text T give data
        // {"k1","T"}.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"");
        sb.append(key);
        sb.append("\",\"");
        sb.append(text);
        sb.append("\"}");

        JSONObject data = new JSONObject();
        data.put("operate", "addText");
        data.put("data", sb.toString());
        return data;
    }

    @Override
    public Long getModelId() {
        // Reads KEY_MODEL_ID from the page cache, falling back once to the opener's base info and
        // caching the value.
        Long modelId = 0L;
        String modelIdString = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelIdString)) {
            String examineBaseInfoString = (String)this.getView().getFormShowParameter().getCustomParam("examineBaseInfo");
            ExamineBaseInfo examineBaseInfo = (ExamineBaseInfo)ObjectSerialUtil.deSerializedBytes(examineBaseInfoString);
            modelId = examineBaseInfo.getModelId();
            getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        } else {
            return Long.parseLong(modelIdString);
        }
        return modelId;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
    }

    /**
     * Replaces the member list of the matching range entry with the picked rows; an empty pick
     * returns at once and nothing is rendered.
     */
    private void closeCallBackOtherDimSel(String dimNumber, ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        if (returnData == null || returnData.size() == 0) {
            return;
        }
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        //遍历点击的那一行选择范围成员
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(dimNumber)) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            for (DynamicObject dynamicObject : returnData) {
                MemberCondition memberCondition = new MemberCondition();
                examineRangeMemberConditionList.add(memberCondition);
                String number = dynamicObject.getString("number");
                memberCondition.setId(dynamicObject.getString("mid"));
                memberCondition.setNumber(number);
                memberCondition.setName(dynamicObject.getString("name"));
                memberCondition.setRange(dynamicObject.getString("scope"));
                // Flags period variables so the saved condition records them.
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(number, dimNumber));
            }
        }
        invokeCustom(examineModelPojo, getView());
    }

    private void closeCallBackOrgSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
        // Same as other dimensions, with the long number kept and property rows marked; an empty
        // pick renders nothing.
        if (returnData != null && returnData.size() != 0) {
            List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
            //遍历点击的那一行选择范围成员
            for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
                if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Entity.getNumber())) {
                    continue;
                }
                List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(returnData.size());
                examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
                for (DynamicObject dynamicObject : returnData) {
                    MemberCondition memberCondition = new MemberCondition();
                    examineRangeMemberConditionList.add(memberCondition);
                    memberCondition.setId(dynamicObject.getString("mid"));
                    memberCondition.setNumber(dynamicObject.getString("number"));
                    memberCondition.setName(dynamicObject.getString("name"));
                    memberCondition.setRange(dynamicObject.getString("scope"));
                    memberCondition.setLongnumber(dynamicObject.getString("longnumber"));
                    String type = dynamicObject.getString("type");
                    // Rows of the property type are marked as property conditions.
                    memberCondition.setProp(RangeF7PropertyCataEnum.Property.getIndex().equals(type));
                    memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(dynamicObject.getString("number"), SysDimensionEnum.Entity.getNumber()));
                }
            }
            invokeCustom(examineModelPojo, getView());
        }
    }

    private void closeCallBackMetricSel(ExamineModelPojo examineModelPojo, ClosedCallBackEvent evt) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        // Only the first selected row is used; the Metric entry becomes that single member with
        // ONLY scope.
        ListSelectedRow listSelectedRow = returnData.get(0);
        List<ExamineRangePojo> examineDimensionExamineRangePojoList = examineModelPojo.getExamineDimensionExamineRangePojoList();
        for (ExamineRangePojo examineRangePojo : examineDimensionExamineRangePojoList) {
            if (!examineRangePojo.getNumberString().equals(SysDimensionEnum.Metric.getNumber())) {
                continue;
            }
            List<MemberCondition> examineRangeMemberConditionList = new ArrayList<>(1);
            examineRangePojo.setExamineRangeMemberConditionList(examineRangeMemberConditionList);
            Map<String, Object> dataMap = listSelectedRow.getDataMap();
            Long memberidLong = Convert.toLong(dataMap.get("memberid"));
            Member member = getIModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), memberidLong);
            // If the metric is not in the model cache, the entry is left with no members.
            if (member != null) {
                MemberCondition memberCondition = new MemberCondition();
                memberCondition.setId(String.valueOf(dataMap.get("memberid")));
                memberCondition.setNumber(String.valueOf(dataMap.get("number")));
                memberCondition.setName(String.valueOf(dataMap.get("name")));
                memberCondition.setRange(String.valueOf(RangeEnum.ONLY.getIndex()));
                memberCondition.setVariable(TemplateVarCommonUtil.checkIsVar(String.valueOf(dataMap.get("number")), SysDimensionEnum.Metric.getNumber()));
                examineRangeMemberConditionList.add(memberCondition);
            }
        }
        invokeCustom(examineModelPojo, getView());
    }
}
