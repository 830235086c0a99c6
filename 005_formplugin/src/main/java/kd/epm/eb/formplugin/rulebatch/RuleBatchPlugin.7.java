package kd.epm.eb.formplugin.rulebatch;

import com.google.common.collect.Lists;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleManagePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.EnumUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import org.apache.commons.lang3.StringUtils;

public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod,
        BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {



    /**
     * 获取维度成员表格当前行的维度编码
     */
    public String getEntryEntityCurrentDimensionNumber() {
        // This assumes the dimension member grid has a current row.
        int currentDimRowInt = getModel().getEntryCurrentRowIndex("dimmembentity");
        DynamicObject dynamicObject = getModel().getEntryRowEntity("dimmembentity", currentDimRowInt);
        return dynamicObject.getString("dimensionnum");
    }



    /**
     * 构建规则维度表格
     */
    public void buildTable(RuleBatchPlanPojo ruleBatchPlanPojo, RuleManageRowPojo ruleManageRowPojo) {
        // Marks the rule read-only, so the preview built from it at the end is not editable.
        ruleManageRowPojo.setReadOnlyBoolean(true);
        ruleBatchPlanPojo.setHeadRuleBatchPlanRowPojo(RuleBatchUtils.getHeadRuleBatchPlanRowPojo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
        RuleBatchPlanRowPojo ruleBatchPlanRowPojo = new RuleBatchPlanRowPojo();
        // The row id and the rule id are two separate global ids.
        ruleBatchPlanRowPojo.setIdString(ObjUtils.getString(GlobalIdUtil.genGlobalLongId()));
        ruleBatchPlanRowPojo.setRuleIdLong(GlobalIdUtil.genGlobalLongId());
        ruleBatchPlanRowPojo.setNumberString(RuleUtils.getAutoIncrementRuleNumberString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));

        // The new row is the only row and the only selected row.
        ruleBatchPlanPojo.setSelectRowIdStringList(Lists.newArrayList(ruleBatchPlanRowPojo.getIdString()));
        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(Lists.newArrayList(ruleBatchPlanRowPojo));
        // The table markup is built only after the head row and the single row are set, so it
        // contains both.
        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
        ruleBatchPlanPojo.setCreatedBoolean(true);
        clearDimmembentity();
        // The plan is cached only after the created flag is set and the entry grid is cleared.
        CacheUtils.put(getPageCache(),ruleBatchPlanPojo);
        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(),
                "updateModelPojo",
                JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
        RuleJsUtils.invokeCustom(getCustomControl(),
                "updateModelPojo", RuleBatchUtils.getModelPojo(ruleManageRowPojo));
    }

    /**
     * 更改显示类型
     */
    public void showtypeFunction(CustomEventArgs customEventArgs){
        String eventArgsString = customEventArgs.getEventArgs();
        // Blank event arguments mean there is no model to update, so nothing is sent.
        if (StringUtils.isBlank(eventArgsString)){
            return;
        }
        RuleBatchPageContextPojo ruleBatchPageContextPojo = (RuleBatchPageContextPojo)CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
        // The target display type comes from the cached page context, not from the event
        // arguments; an unrecognised name leaves the preview unchanged.
        ShowTypeEnum targetShowTypeEnum = (ShowTypeEnum) EnumUtils.getEnum(ShowTypeEnum.class,ruleBatchPageContextPojo.getShowTypeEnumNameString());
        if (targetShowTypeEnum == null){
            return;
        }
        // The event arguments carry the preview's current model, which is sent back with only the
        // display type changed.
        ModelPojo modelPojo = (ModelPojo) JsonUtils.readValue(eventArgsString, ModelPojo.class);

        // A model without rule settings gets an empty one, so the display type can always be set.
        RuleManagePojo ruleManagePojo = modelPojo.getRuleManagePojo();
        if (ruleManagePojo == null){
            ruleManagePojo = new RuleManagePojo();
            modelPojo.setRuleManagePojo(ruleManagePojo);
        }
        ruleManagePojo.setShowtypeString(targetShowTypeEnum.name());
        RuleJsUtils.invokeCustom(getCustomControl(),
                "updateModelPojo",
                modelPojo, null);
    }

    /**
     * 获取规则预览自定义控件
     */
    public CustomControl getCustomControl() {
        return (CustomControl) this.getView().getControl("examineformultext");
    }

    /**
     * 获取批量规则表格自定义控件
     */
    public CustomControl getRuleBatchCustomControl() {
        return (CustomControl) this.getView().getControl("rulebatch_customcontrolap");
    }


    @Override
    public Long getModelId() {
        // This assumes the page context has already been cached for this page.
        return ((RuleBatchPageContextPojo)CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class)).getModelIdLong();
    }

    /**
     * 清空维度树维度表格
     */
    public void clearDimmembentity() {
        Tab tab = this.getControl("tabap");
        tab.activeTab("tabpageap");
        getModel().deleteEntryData("dimmembentity");
    }
}
