/*
 * Approval parameter page built on the base parameter plugin. The nodeid parameter picks the
 * application: node 12 means BGM and anything else means BG. That choice sets the form's app id,
 * hides the adjustment controls for BG and decides which application's permitted models are
 * offered. setDefaultValue builds the non-leaf adjustment dimension options from the model's
 * dimensions and then loads the saved approval switches, falling back to fixed defaults when
 * nothing is stored.
 */
package kd.epm.eb.formplugin.controlParamsSetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 审批参数设置
 */
public class BgmApproveParamPlugin extends AbstractParamShowPlugin implements BeforeF7SelectListener {

    private static final String APPROVE_EDIT = "approveedit";  // 允许在审批状态下修改
    private static final String APPROVE_EDIT_NOLEAFCELL="approveeditnoleafcell";//审批通过的上级要素允许调整
    private static final String SHRINK="shrink";
    private static final String SHOW_LIST="showlist";
    private static final String REJECT_OPINION="rejectopinion";//驳回是否填写驳回原因
    private static final String REJECT_REPORT="rejectonreport";//驳回至上报人


    @Override
    public void initialize() {
        super.initialize();
        String curAppId = getCurAppId();
        // The app id is set during initialize, before data is bound; newEbForm marks the BG case
        // in the page cache.
        getView().getFormShowParameter().setAppId(curAppId);
        if (ApplicationTypeEnum.BG.getAppnum().equals(curAppId)) {
            getPageCache().put("newEbForm", "true");
        } else {
            getPageCache().remove("newEbForm");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // In BG the adjustment panel and its fields are hidden.
        if (ApplicationTypeEnum.BG.getAppnum().equals(getCurAppId())) {
            getView().setVisible(false,
                    "adjustpanelap", "adjust", APPROVE_EDIT, "adjustnotleaf");
        }
    }

    private String getCurAppId() {
        String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeid");
        // Example: nodeid "12" gives BGM; any other value, including a missing one, gives BG.
        if ("12".equals(nodeId)) {
            return ApplicationTypeEnum.BGM.getAppnum();
        }
        return ApplicationTypeEnum.BG.getAppnum();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit  dataEdit = (BasedataEdit) this.getControl(MODEL);
        // Only the model selector gets this plugin as its F7 listener, so beforeF7Select handles
        // only MODEL.
        if (dataEdit!=null)dataEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        switch (key) {
            case MODEL:
                List<QFilter> filters = new ArrayList<>();
                PluginUtils.setModelByManager(beforeF7SelectEvent, filters,getView());
                break;
        }
    }


    @Override
    protected void setDefaultValue() {
        // Any failure, such as a missing combo control or unreadable stored JSON, is rethrown as
        // KDBizException carrying only the message.
        try {
            Long modelId = getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionList = modelCacheHelper.getDimensionList();


            ComboEdit comboEdit1 = (ComboEdit)this.getControl("adjustnotleaf");
            List<ComboItem> itemList = new ArrayList<>(10);
            // 非调整维度：体系预置维度中除组织、科目、期间、审计线索外的维度
            for (Dimension dimension : dimensionList) {
                String dimensionNumber = dimension.getNumber();
                // Example: preset Entity or Account is kept, a preset dimension outside these four
                // is skipped, and any non-preset dimension is kept.
                if (!SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) && !SysDimensionEnum.Account.getNumber().equals(dimensionNumber) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimensionNumber) && !SysDimensionEnum.AuditTrail.getNumber().equals(dimensionNumber) && dimension.isPreset()) {
                    continue;
                }
                ComboItem item = new ComboItem(new LocaleString(dimension.getName()), dimensionNumber);
                itemList.add(item);
            }

            // Options are replaced on every call, because the dimension list depends on the
            // current model.
            comboEdit1.setComboItems(itemList);
            String paramJson = getParamSettings();
            Map<String, Object> paramMap = null;
            if (StringUtils.isNotEmpty(paramJson)) {
                paramMap = SerializationUtils.fromJsonString(paramJson, Map.class);
                // For keys missing from the stored JSON, adjustleaf defaults to true and
                // approveedit to "0", while adjust and adjustnotleaf take null.
                Boolean adjust = (Boolean)paramMap.get("adjust");
                this.getModel().setValue("adjust", adjust);
                this.getModel().setValue("adjustleaf", paramMap.getOrDefault("adjustleaf", Boolean.valueOf(true)));
                String adjustnotleaf = (String)paramMap.get("adjustnotleaf");
                this.getModel().setValue("adjustnotleaf", adjustnotleaf);
                this.getModel().setValue("approveedit", paramMap.getOrDefault("approveedit", "0"));
            } else {
                this.getModel().setValue("adjust", false);
                this.getModel().setValue("adjustnotleaf", "");
                this.getModel().setValue("approveedit", "0");
                this.getModel().setValue("adjustleaf", true);
                // adjustnotleaf is written twice in this branch, so its final value is null.
                this.getModel().setValue("adjustnotleaf", null);
            }

            // These literal keys equal the constants declared above.
            this.setDefaultValue(paramMap, "approveeditnoleafcell");
            this.setDefaultValue(paramMap, "shrink");
            this.setDefaultValue(paramMap, "showlist");
            this.setDefaultValue(paramMap, "rejectopinion");
            this.setDefaultValue(paramMap, "rejectonreport");
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Sets a boolean field to false when no parameters are stored. Otherwise it copies the stored
     * value, which is null when the key was never saved; a stored value that is not a Boolean
     * throws ClassCastException.
     */
    private void setDefaultValue(Map<String, Object> paramMap, String fieldKey) {
        if (paramMap == null) {
            this.getModel().setValue(fieldKey, false);
        } else {
            Boolean fieldValue = (Boolean)paramMap.get(fieldKey);
            this.getModel().setValue(fieldKey, fieldValue);
        }
    }

    @Override
    public Set<Long> getPermModelList() {
        // Unlike the base class, permitted models come from BGMD for node 12 and from BG
        // otherwise.
        return MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGM.getAppnum().equals(getCurAppId()) ? ApplicationTypeEnum.BGMD : ApplicationTypeEnum.BG);
    }
}
