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

/**
 * @description 钩稽关系编辑页面
 */
public class EbExamineEditPlugin extends MainSubAbstractFormPlugin implements BeforeF7SelectListener, DynamicPage, IBillPlugin, CommonMethod, TabSelectListener, TreeNodeClickListener, MainPage, Serializable {

    private static final String dimrange_cache = "dimrange_cache";
    public static final String formulaInfo_cache = "formulaInfo_cache";
    public static final String formulaInfo_template_cache = "formulaInfo_template_cache";
    private static final String markStr = "$$pp$$";
    private static final Character markStr2 = '?';
    private static final String customControlKey = "examineformultext";
    private static final String preTag = "{\"";
    private static final String endTag = "\"}";
    public static final String formultKeyPre = "formult";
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
	private static final String LOCK_SIGN = "needLockMemberScope";

    private boolean notChange;

    /**
     * Dimension numbers treated as public, shared system dimensions.
     */
    private static Set<String> publicDimNumbers = new HashSet<>();

    static {
        publicDimNumbers.add(SysDimensionEnum.Entity.getNumber());
        publicDimNumbers.add(SysDimensionEnum.BudgetPeriod.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Version.getNumber());
        publicDimNumbers.add(SysDimensionEnum.Currency.getNumber());
        publicDimNumbers.add(SysDimensionEnum.DataType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.ChangeType.getNumber());
        publicDimNumbers.add(SysDimensionEnum.AuditTrail.getNumber());
    }


    private void initDimList(Long maindimensionidLong, Long modelId) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        List<ComboItem> comboItemList = new ArrayList<>(16);
        List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(this.getBizModelId());

        ComboItem maindimensionComboItem = null;
        ComboItem accountComboItem = null;
        for (Dimension dimension : dimensionList) {
            // Budget period, currency and internal company never appear as selectable main
            // dimensions.
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.Currency.getNumber().equals(dimension.getNumber())
                    || SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            // The value format "<id>-<number>" is relied on by showAllFormula, which splits on '-'
            // and parses the first part as a Long id.
            ComboItem comboItem = new ComboItem(new LocaleString(dimension.getName()), dimension.getId() + "-" + dimension.getNumber());
            comboItemList.add(comboItem);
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

    @Override
    public void initialize() {
        super.initialize();
        if (this.getPage(this.getView()) != null) {
            this.getPage(this.getView()).bindCtrlMapping(this.getView());
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The advanced container is hidden when creating a new record.
        if (OperationStatus.ADDNEW.equals(status)) {//新增
            this.getView().setVisible(false, "advconap1");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (this.getPage(this.getView()) != null) {
            // Controls whose key matches a page element are bound as text edits with a click
            // listener registered on this plugin.
            Element c = this.getPage(getView()).findElementBySign(e.getKey());
            if (c != null) {
                TextEdit nus = (TextEdit) c.getControl(this.getView());
                nus.addClickListener(this);
                e.setControl(nus);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getControl("ebtemplates");
        edit.addBeforeF7SelectListener(this);
        this.addItemClickListeners("toolbarap");
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap2", "baseinfo", "adddimmension", "addgroup", "advcontoolbarap21");
        this.addClickListeners(FORMULA_DIM_EDIT, "searchbefore", "searchnext", "searchbefore1", "searchnext1", "searchbefore2", "searchnext2"
                , "shownumber", "showname", "float", "close");
        this.addDimClickListener();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Each form gets its own clone of the entity type so changes to it do not affect the
            // shared original type.
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }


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

    private void doCheckPermission(String key) {
        Long modelId = this.getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        Long userId = UserUtils.getUserId();
        int is = checkItemPermission(userId, modelId, this.getBizAppId(), "eb_examinelist", key);
        // A result of 0 means the user lacks the item permission; users with root permission on
        // the model may still continue. No check is made when there is no model id.
        if (is == 0) {
            //无权限
            if (!MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                throw new KDBizException(ResManager.loadKDString("您没有勾稽关系的新增权限。",
                        "",
                        "epm-eb-formplugin"));
            }
        }
    }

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
                // Reads the examine model from the page cache; saving is blocked when it has no
                // examine groups.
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
            case "copy":
                //复制勾稽关系
                Object id = this.getModel().getValue("id");
                HashSet<Long> ids = new HashSet<>(16);
                // Copying assumes the form already has an id; on a new, unsaved record this value
                // may be absent.
                ids.add(Long.parseLong(id.toString()));
                ExamineServiceImpl.getInstance().copyExamine(ids, this.getModelId());
                this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExamineListPlugin_40", "epm-eb-formplugin"));
                break;
            case "btn_showname":
                this.showCheckRangeScopeAndFormula("1");
                break;
            case "btn_shownumber":
                this.showCheckRangeScopeAndFormula("2");
                break;
            case "btn_shownameandnumber":
                this.showCheckRangeScopeAndFormula("3");
                break;
            case "barclose":
                String datachange = this.getPageCache().get("datachange");
                // Closes at once only when neither the model nor the "datachange" page cache flag
                // shows a change; otherwise the user confirms and the "barclose" callback closes
                // on Yes.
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

        // Save and add-new are not finished here: the custom control is asked for its current
        // text, and the pending step is kept in the page cache under "currentOperation" so the
        // reply can continue it. The timestamp makes each request's data differ so the control
        // sees it as a new command.
        if (operation != null) {
            CustomControl custom = this.getView().getControl(customControlKey);
            this.getPageCache().put("currentOperation", operation);
            JSONObject data = new JSONObject();
            data.put("operate", "getNewText");
            data.put("data", TimeServiceHelper.getTimeStamp());
            custom.setData(data);
        }
    }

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

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        //关闭不提示保存修改内容。
        super.beforeClosed(e);
        // Change checking on close is turned off because barclose already asks the user about
        // unsaved changes.
        e.setCheckDataChange(false);
    }

    /**
     * showType "1" shows names, "2" numbers, and "3" name and number joined by a colon, both for
     * the examine range and the formulas.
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
        // Builds a JSON-shaped string {"key1","val1","key2","val2"} by hand: each entry appends
        // key, a separator, its display text, then a trailing separator. The loop body always runs
        // at least once because an empty map returns early above, so trimming the last separator
        // on the line after the loop is safe.
        for (Map.Entry<String, ExamineFormulaInfo> entry : formultInfo.entrySet()) {
            StringBuilder showVal = new StringBuilder();
            Object maindimension = this.getView().getModel().getValue("maindimension");
            // Returns mid-loop, so no text update is sent to the custom control at all when the
            // main dimension is empty, even for entries already built.
            if (maindimension == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择勾稽关系维度。", "FixTemplatePreview_0", "epm-eb-formplugin"));
                return;
            }
            // The combo value is built in initDimList as "<dimensionId>-<dimensionNumber>", so the
            // first part is the dimension id. The value is re-read and the dimension looked up on
            // every entry even though it does not change inside the loop.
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

            for (DynamicInfoCollection.InfoObject o : entry.getValue().getDynamicInfoCollection().getValues()) {
                // Only the member belonging to the currently selected main dimension is shown; the
                // loop stops at the first match, so later members of the same dimension are
                // ignored.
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
            // Every branch above ends with '|', so dropping the last character removes only that
            // trailing bar. For showType "2" with dimension number "Account" and member "A01",
            // showVal becomes "Account|A01|" and the text sent is "Account|A01". If no member
            // matches the dimension, only the dimension part remains.
            String newShowVal = showVal.substring(0, showVal.length() - 1);
            sb.append(entry.getKey());
            sb.append("\",\"");
            sb.append(newShowVal);
            sb.append("\",\"");
        }
        // Removes the separator left after the last entry so the string can close with endTag.
        // With one entry keyed "formult1" the result is {"formult1","Account|A01"}.
        sb = new StringBuilder(sb.substring(0, sb.length() - "\",\"".length()));
        sb.append(endTag);
        data.put("data", sb.toString());
        customControl.setData(data);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        switch (callBackId) {
            case "changeDimenson": {
                int value = evt.getResult().getValue();
                if (value == MessageBoxResult.No.getValue()) {
                    //不执行
                    String cacheMaindimension = this.getPageCache().get("maindimension");
                    String maindimension = (String) this.getModel().getValue("maindimension");
                    // Choosing No restores the main dimension saved in the page cache before the
                    // change. notChange is set first so the value change this triggers can be told
                    // apart from a user change.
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

}
