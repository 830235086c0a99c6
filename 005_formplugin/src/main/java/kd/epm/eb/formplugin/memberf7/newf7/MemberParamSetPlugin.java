/*
 * Backs a settings form for member-selection F7 dialogs, serving one of two form ids that decide
 * the application, the model filter and the permitted models. The model and displayed-dimension
 * pickers both route through beforeF7Select, which narrows their lists by user permission, report
 * type and hidden system dimensions. setDefaultValue loads saved JSON into selecteddims,
 * longnamenumdisplay and perioduserdefine, turning showMessage off so that loading raises no
 * confirmation. Choosing dimensions raises a Yes/No warning whose non-Yes answer clears them,
 * unchecking period user-define is checked against the model's period service before and at save,
 * and afterSave drops the model's cached F7 parameters.
 */
package kd.epm.eb.formplugin.memberf7.newf7;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.controlParamsSetting.AbstractParamShowPlugin;
import kd.epm.eb.model.permission.MemberPermHelper;

public class MemberParamSetPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    /**
     * Form id of the EB-side settings form; together with BGM_FORMID it selects the branch in
     * initialize, setModelFilter and getPermModelList, matched case-insensitively.
     */
    public static final String EB_FORMID = "eb_f7_param";
    public static final String BGM_FORMID = "bgm_eb_f7_param";

    /**
     * Sets the form's app id from its form id; for the EB form the choice depends on whether any
     * BG-type model exists, recorded in the page cache as "newEbForm", and the key is removed
     * otherwise so a value from an earlier run does not linger.
     */
    @Override
    public void initialize() {
        super.initialize();
        String formId = this.getView().getFormShowParameter().getFormId();
        if (BGM_FORMID.equalsIgnoreCase(formId)) {
            this.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.BGM.getAppnum());
        } else if (EB_FORMID.equalsIgnoreCase(formId)) {
            boolean hasNewEb = hasNewEb();
            if (hasNewEb) {
                this.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.BG.getAppnum());
                getPageCache().put("newEbForm", "true");
            } else {
                this.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.EB.getAppnum());
                getPageCache().remove("newEbForm");
            }
        }
    }

    /**
     * Lazily filled by hasNewEb; null means not yet queried, so the query runs once per plugin
     * instance.
     */
    private Boolean isNewEb = null;

    public boolean hasNewEb() {
        if (this.isNewEb == null) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("reporttype", "=", ApplicationTypeEnum.BG.getIndex()));
            // Only existence matters, so at most one primary key of a BG-type epm_model is
            // fetched.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys("epm_model", builder.toArrays(), null, 1);
            isNewEb = pks.size() > 0;
        }
        return isNewEb;
    }

    /**
     * Both pickers use this plugin as their BeforeF7Select listener; each is skipped when
     * getControl returns null.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit dataEdit = (BasedataEdit) getControl("model");
        if (Objects.nonNull(dataEdit)) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        dataEdit = (BasedataEdit) getControl("selecteddims");
        if (Objects.nonNull(dataEdit)) {
            dataEdit.addBeforeF7SelectListener(this);
        }
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setLongNameNumDisplayEnable();
    }

    /**
     * Does nothing without a model id or cached model object; for an EB-built model both fields
     * are cleared, long-name display disabled and period user-define hidden, otherwise they are
     * shown and the combo is refilled.
     */
    private void setLongNameNumDisplayEnable() {
        Long modelId = getModelId();
        if (IDUtils.isEmptyLong(modelId)) {
            return;
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        if (modelCacheHelper.getModelobj() == null) {
            return;
        }
        if (modelCacheHelper.getModelobj().isModelByEB()) {
            this.getModel().setValue("longnamenumdisplay", null);
            this.getModel().setValue("perioduserdefine", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"longnamenumdisplay"});
            this.getView().setVisible(false, new String[]{"perioduserdefine"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"longnamenumdisplay"});
            this.getView().setVisible(true, new String[]{"perioduserdefine"});
            initLongNameNumDisplayCombo();
        }

    }

    /**
     * Rebuilds the long-name display choices from the current model's cached dimension list, one
     * item per kept dimension, labelled by name with the number as value.
     */
    private void initLongNameNumDisplayCombo() {
        Long modelId = getModelId();
        if (IDUtils.isNotEmptyLong(modelId)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();
            Set<String> defaultDimNumSet = Sets.newHashSet(SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Account.getNumber());
            // Keeps Entity and Account even though they are preset, plus every non-preset
            // dimension; for dimensions Entity (preset), Period (preset) and X (not preset) the
            // combo gets Entity and X.
            List<Dimension> userDefinedDimNums = dimensionList.stream().filter(d -> defaultDimNumSet.contains(d.getNumber()) || !d.isPreset()).collect(Collectors.toList());
            List<ComboItem> items = new ArrayList<>(16);
            ComboItem item = null;
            for (Dimension userDefinedDimNum : userDefinedDimNums) {
                item = new ComboItem(new LocaleString(userDefinedDimNum.getName()), userDefinedDimNum.getNumber());
                items.add(item);
            }
            ComboEdit control = (ComboEdit) getControl("longnamenumdisplay");
            control.setComboItems(items);
        }
    }

    /**
     * 设置默认值
     */
    protected void setDefaultValue() {
        // Turning showMessage off stops the selecteddims change below from opening the performance
        // confirmation; it is turned back on before the other fields are set.
        showMessage = false;
        String paramJson = getParamSettings();
        MemberParamsUtils.F7Params f7Params = MemberParamsUtils.parseF7Params(paramJson);
        if (f7Params == null || CollectionUtils.isEmpty(f7Params.getSelectedDims())) {
            this.getModel().setValue("selecteddims", null);
        } else {
            this.getModel().setValue("selecteddims", f7Params.getSelectedDims().toArray(new Object[0]));
        }

        showMessage = true;
        if (StringUtils.isNotEmpty(paramJson)) {
            // The two display fields are read straight from the raw JSON map, so an absent key
            // sets the field to null.
            Map paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
            this.getModel().setValue("longnamenumdisplay", paramMap.get("longnamenumdisplay"));
            this.getModel().setValue("perioduserdefine", paramMap.get("perioduserdefine"));
        } else {
            this.getModel().setValue("longnamenumdisplay", null);
            this.getModel().setValue("perioduserdefine", null);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if ("model".equals(key)) {
            setModelFilter(event);
        } else if ("selecteddims".equals(key)) {
            beforeF7Select_dims(event);
        }
    }

    private void setModelFilter(BeforeF7SelectEvent event) {
        List<QFilter> filters = event.getCustomQFilters();
        // Limits the model list to models the current user is allowed, then by report type per
        // form.
        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser();
        filters.add(new QFilter("id", "in", manageModelIds));

        String formId = this.getView().getFormShowParameter().getFormId();
        if (BGM_FORMID.equalsIgnoreCase(formId)) {
            // The BGM form lists only BGMD models, while the EB form lists both EB and BG models
            // whatever hasNewEb returns.
            filters.add(new QFilter("reporttype", "=", ApplicationTypeEnum.BGMD.getIndex()));
        } else if (EB_FORMID.equalsIgnoreCase(formId)) {
            filters.add(new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.EB.getIndex(),
                    ApplicationTypeEnum.BG.getIndex()}));
        }

        event.getFormShowParameter().setCustomParam("noNeedDefaultQFilter", "true");
    }

    /**
     * 展示维度过滤
     */
    protected void beforeF7Select_dims(BeforeF7SelectEvent event) {
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Starts from the control's own filters, or an empty list when it has none.
        List<QFilter> filters = ((BasedataEdit) event.getSource()).getQFilters();
        if (filters == null) {
            filters = new ArrayList<QFilter>();
        }
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        // The model filter is added even when no model is chosen, using whatever getModelId
        // returns.
        filters.add(new QFilter("model", "=", getModelId()));

        // Process and Scenario are hidden for every model type; EB models also hide DataType and
        // BG models also hide InternalCompany, other types hide only the first two.
        if (model != null) {
            ApplicationTypeEnum typeEnum = ApplicationTypeEnum.getEnumByIndex(model.getString("reportType"));
            Set<String> hideDims = new HashSet<>();
            hideDims.add(SysDimensionEnum.Process.getNumber());
            hideDims.add(SysDimensionEnum.Scenario.getNumber());
            if (ApplicationTypeEnum.EB == typeEnum) {
                hideDims.add(SysDimensionEnum.DataType.getNumber());
            } else if (ApplicationTypeEnum.BG == typeEnum) {
                hideDims.add(SysDimensionEnum.InternalCompany.getNumber());
            }
            filters.add(new QFilter("number", "not in", hideDims));
        }


        // Dimensions are listed ordered by dseq.
        showParameter.setListFilterParameter(new ListFilterParameter(filters, "dseq"));
    }

    @Override
    public Set<Long> getPermModelList() {
        String formId = this.getView().getFormShowParameter().getFormId();
        Set<Long> modelIds = new LinkedHashSet<>();
        if (BGM_FORMID.equalsIgnoreCase(formId)) {
            modelIds = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
        } else if (EB_FORMID.equalsIgnoreCase(formId)) {
            if (hasNewEb()) {
                modelIds.addAll(MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG));
            } else {
                modelIds.addAll(MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB));
            }
        }
        return modelIds;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();

        switch (propertyKey) {
            case "selecteddims":
                propertyChanged_selectedDims(e);
                break;
            case "model":
                // A new model re-decides whether the long-name and period fields apply and
                // refreshes the combo.
                setLongNameNumDisplayEnable();
                break;
            case "perioduserdefine":
                checkPeriodUserDefine(e);
                break;
            default:
                break;
        }

    }

    private void checkPeriodUserDefine(PropertyChangedArgs e) {
        // Reacts only when perioduserdefine is unchecked (new value FALSE); checking it needs no
        // validation.
        if (e == null || e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }
        if (Boolean.FALSE.equals(e.getChangeSet()[0].getNewValue())) {
            checkPeriodUserDefine(getView(), getView());
        }
    }


    /**
     * Static so it can run against any view; when the view's model has modified default periods it
     * forces perioduserdefine back to TRUE, refreshes it and, if parentView is given, shows an
     * error there. Returns whether such a modification exists, or false for a null view.
     */
    public static boolean checkPeriodUserDefine(IFormView view, IFormView parentView) {
        if (view == null) {
            return false;
        }
        Long modelid = getModelId(view);
        boolean hasdefine = BudgetPeriodService.getInstance().hasModifyDefault(modelid);
        if (hasdefine) {

            view.getModel().setValue("perioduserdefine", Boolean.TRUE);
            view.updateView("perioduserdefine");
            if (parentView != null) {
                parentView.showErrorNotification(ResManager.loadKDString("期间维度已经发生了变动，请重新进行设置。", "MemberParamSetPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
        }
        return hasdefine;
    }

    /**
     * Shared switch read by propertyChanged_selectedDims; setDefaultValue holds it false while
     * loading saved values.
     */
    private boolean showMessage = true;

    public void propertyChanged_selectedDims(PropertyChangedArgs e) {
        // Warns only for a non-empty DynamicObjectCollection set while showMessage is true;
        // clearing the field or any other value type passes silently.
        if (e.getChangeSet() == null || e.getChangeSet().length == 0 || e.getChangeSet()[0].getNewValue() == null) {
            return;
        }
        if (!showMessage) {
            return;
        }
        if (!((e.getChangeSet()[0].getNewValue()) instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection values = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
        if (values.isEmpty()) {
            return;
        }
        String message = ResManager.loadKDString("如果相关维度涉及到1万以上的明细成员显示，设置为F7展示明细后，将影响到F7的显示性能，请确认是否仍要继续设置？"
                , "MemberParamSetPlugin_0", "epm-eb-formplugin", new Object[0]);
        // The answer arrives in confirmCallBack under CONFIRM_CALLBACK_DIMS.
        this.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(CONFIRM_CALLBACK_DIMS, this));
    }

    private static final String CONFIRM_CALLBACK_DIMS = "dimChangeConfirm";

    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        // Yes keeps the selection for any callback; any other result on the dimension confirmation
        // clears selecteddims, which ends in the empty-value return in
        // propertyChanged_selectedDims, so no new prompt follows.
        if (MessageBoxResult.Yes == result) {
            return;
        }
        String callBackId = event.getCallBackId();
        if (CONFIRM_CALLBACK_DIMS.equals(callBackId)) {
            this.getModel().setValue("selecteddims", null);
        }

    }

    @Override
    protected boolean beforeSave() {
        boolean value = super.beforeSave();
        if (!value) {
            return value;
        }
        if (Boolean.FALSE.equals(this.getModel().getValue("perioduserdefine"))) {
            value = !checkPeriodUserDefine(getView(), getView());
        }
        return value;
    }

    @Override
    protected void afterSave(long modelId, long nodeId) {
        super.afterSave(modelId, nodeId);
        //清除缓存
        MemberParamsUtils.clearF7ParamsByCache(modelId);
        MemberParamsUtils.clearLongNameNumDisplayParamsByCache(modelId);

    }

}
