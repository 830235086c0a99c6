package kd.epm.eb.formplugin.rulebatch;
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.orm.EbBusinessmodel;
import kd.epm.eb.common.orm.EbDataset;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.rule.edit.FormulaMembPojo;
import kd.epm.eb.common.rule.edit.FormulaPojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * List plugin behind the batch rule page. It takes back the results of the function editor and the
 * member picker, and acts on the confirm boxes for changing the belonging dimension, the left
 * dataset or leaving the page.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    /**
     * 处理函数编辑器回传
     * @param event 基础组件的编辑器回传事件
     */
    public void dealFunctionEditBack(ClosedCallBackEvent event) {
        // A null return means the editor was closed without data. Otherwise the payload is a
        // Base64-serialized IRuleFunction.
        String backData = (String) event.getReturnData();
        if(backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            // The edit path caches a single formula under formulaPojoJsonString. The new path
            // caches a one-element list under formulaPojoListJsonString.
            this.getPageCache().put("formulaPojoJsonString", JsonUtils.getJsonString(functionFormulaPojo));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                    "functionChangeUpdate");
        }
    }

    /**
     * 处理新建函数编辑器回传
     * @param event 基础组件的编辑器回传事件
     */
    public void dealFunctionNewBack(ClosedCallBackEvent event) {
        String backData = (String) event.getReturnData();
        if(backData != null) {
            IRuleFunction ruleFunction = (IRuleFunction) SerializationUtils.deSerializeFromBase64(backData);
            FormulaPojo functionFormulaPojo = RuleJsUtils.ruleFunctionToFunctionFormulaPojo(getIModelCacheHelper(), ruleFunction);
            // Wrapped in a list because this key holds a list of formulas, even though only one
            // function is created.
            this.getPageCache().put("formulaPojoListJsonString", JsonUtils.getJsonString(Collections.singletonList(functionFormulaPojo)));
            RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                    "frontCallEndUpdateFormulaOrFunction");
        }
    }

    /**
     * 选择成员
     * @param event 基础组件回传事件
     */
    public void selectMember(ClosedCallBackEvent event) {
        // A null return means nothing came back from the picker, so no update is made.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)(event.getReturnData());
        if(returnData != null) {
            dealSelectMemberReturnData(returnData);
        }
    }

    /**
     * 处理选择成员回传的数据
     * @param returnData 选择成员列表返回的数据
     */
    public void dealSelectMemberReturnData(ListSelectedRowCollection returnData) {
        // A null or empty selection is treated as clearing the member.
        ListSelectedRow listSelectedRow = returnData == null || returnData.size() < 1 ? null : (ListSelectedRow) returnData.get(0);
        ModelPojo modelPojo = JsonUtils.readValue(this.getPageCache().get("modelPojo"), ModelPojo.class);
        String dimensionNumberString = getPageCache().get("dimensionNumberString");
        RuleManageRowPojo ruleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
        // Nothing is selected and the dimension is the same as on the focused row, so there is
        // nothing to update.
        if(listSelectedRow == null && dimensionNumberString.equals(ruleManageRowPojo.getDimensionNumberString())) {
            return;
        }
        FormulaMembPojo formulaMembPojo = new FormulaMembPojo();
        formulaMembPojo.setDimNumber(dimensionNumberString);
        // Fills in the dimension name. A blank dimension number or an unknown dimension leaves the
        // name unset, and the member is still saved.
        LambdaUtils.run(() -> {
            if (StringUtils.isBlank(formulaMembPojo.getDimNumber())) {
                return;
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(
                    ObjUtils.getLong(ruleManageRowPojo.getModelIdLongString()));
            Dimension dimension = modelCacheHelper.getDimension(formulaMembPojo.getDimNumber());
            if (dimension == null) {
                return;
            }
            formulaMembPojo.setDimensionNameString(dimension.getName());
        });
        if(listSelectedRow != null) {
            formulaMembPojo.setMemberIdString(listSelectedRow.getPrimaryKeyValue().toString());
            String numberString = listSelectedRow.getNumber();
            formulaMembPojo.setNumberString(numberString);
            String name = listSelectedRow.getName();
            formulaMembPojo.setNameString(name);
            // Numbers starting with "@" are flagged as variables, e.g. "@Var1" is a variable and
            // "Var1" is not.
            formulaMembPojo.setVariable(StringUtils.isNotBlank(numberString) && numberString.startsWith("@"));
            setDimMember(name, numberString);
        } else {
            setDimMember(null, null);
        }
        // Written before the control call, so the cache holds the new member when saveModelPojo
        // runs entryEntityRowChangeUpdate.
        this.getPageCache().put("formulaMembPojoJsonString", JsonUtils.getJsonString(formulaMembPojo));
        RuleJsUtils.invokeCustom(getCustomControl(), "saveModelPojo", null,
                "entryEntityRowChangeUpdate");
    }

    /**
     * Writes the display text and the member number into the current row of dimmembentity.
     */
    public void setDimMember(final String name, final String number) {
        String nameNum = RuleUtils.formatNameAndNum(name, number);
        int  rowIndex = this.getModel().getEntryCurrentRowIndex("dimmembentity");
        this.getModel().setValue("dimmember",nameNum,rowIndex);
        // When there is no formatted text, the number is cleared as well, whatever number was
        // passed in.
        if (nameNum == null){
            this.getModel().setValue("dimmembernum",null,rowIndex);
        }else{
            this.getModel().setValue("dimmembernum",number,rowIndex);
        }
    }

    @Override
    public void search(SearchEnterEvent event){
        // Lower-cased and trimmed, so "  Cash " searches the same as "cash".
        String key = event.getText().toLowerCase().trim();
        TreeSearchUtil.searchMember(key, this.getView(), this.getPageCache(),
                new TreeSearchUtil.TreeSearchParam("accounttree", "accounttree_cache"));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Keeps the selected tab key in the cached page context, so later handlers can read it.
        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
        ruleBatchPageContextPojo.setTabKeyString(tabSelectEvent.getTabKey());
        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Callback ids other than the three handled here are ignored.
        String callBackIdString = event.getCallBackId();
        switch (callBackIdString) {
            case "belongdimension": {
                LambdaUtils.run(() -> {
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                    // Any result other than Yes reverts the dropdown to its previous value.
                    if(MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        rollbackBelongDimension(getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                    List<EbDataset> ebDatasetList = getEbDatasetList(modelCacheHelper, ruleBatchPlanPojo.getModelIdLong(), ruleBatchPageContextPojo.getDimensionNumberString());
                    // A dimension that is in no dataset cannot be used. The field is rolled back
                    // before the error is shown.
                    if(CollectionUtils.isEmpty(ebDatasetList)) {
                        String dimensionNumberString = ruleBatchPageContextPojo.getDimensionNumberString();
                        Dimension dimension = modelCacheHelper.getDimension(dimensionNumberString);
                        rollbackBelongDimension(getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                        this.getView().showErrorNotification(
                                ResManager.loadResFormat("%1维度不存在于任何一个数据集，请检查。", "RuleBatchPlugin_51", "epm-eb-formplugin",
                                        dimension.getName()));
                        return;
                    }
                    // The lock name is built from RuleManagePlugin3's class name plus the model
                    // id. Batch edits and that plugin therefore contend for one lock per model.
                    String mutex = RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong();
                    LockUtils.lockWithTxHandle(mutex, () -> {
                        ModelPojo modelPojo = JsonUtils.readValue(this.getPageCache().get("customEventArgs"), ModelPojo.class);
                        // The first row is treated as the focused row. Its id is copied onto the
                        // fresh empty row, so the front end still sees the same row identity after
                        // the reset.
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));
                        // A new belonging dimension invalidates the plan. The created flag,
                        // template, rows and selection are cleared, and the stored batch relations
                        // are deleted below.
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);
                        // The current dataset is kept only if it still appears among the datasets
                        // holding the new dimension; otherwise it is cleared. A null or zero
                        // dataset id is left alone.
                        LambdaUtils.run(() -> {
                            if(ObjUtils.nullOrZero(ruleBatchPlanPojo.getDatasetIdLong())) {
                                return;
                            }
                            EbDataset ebDataset = LambdaUtils.getTarget(ebDatasetList,
                                    item -> ruleBatchPlanPojo.getDatasetIdLong().equals(item.getIdLong()));
                            if(ebDataset != null) {
                                return;
                            }
                            ruleBatchPlanPojo.setDatasetIdLong(null);
                        });
                        RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                        initDimMemberTree(ruleBatchPlanPojo, emptyRuleManageRowPojo, this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                        // After the reset the execute range always starts again at LEAF.
                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                        initBaseInfoByBelongDimension(this.getModel(), this.getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        // An empty div is pushed to the batch control, which clears whatever it
                        // was showing.
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
                    });
                });
                break;
            }
            case "leftdataset": {
                LambdaUtils.run(() -> {
                    RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(this.getPageCache(), RuleBatchPageContextPojo.class);
                    if(MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        rollbackDeftDataset(getPageCache(), this.getModel(), ruleBatchPageContextPojo);
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(this.getPageCache(), RuleBatchPlanPojo.class);
                    String mutex = RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong();
                    LockUtils.lockWithTxHandle(mutex, () -> {
                        String customEventArgsString = this.getPageCache().get("customEventArgs");
                        ModelPojo modelPojo = JsonUtils.readValue(customEventArgsString, ModelPojo.class);
                        RuleManageRowPojo templateRuleManageRowPojo = RuleUtils.getFocusRuleManageRowPojo(modelPojo);
                        String leftdatasetNumberString = ruleBatchPageContextPojo.getLeftdatasetNumberString();
                        // The dataset is looked up by number within the plan's model. Its business
                        // model is then read to fill the bizmodel field and the template row.
                        EbDataset ebDataset = OrmBuilder.clazz(EbDataset.class)
                                .field("fid", "fbizmodelid")
                                .whereEqual("fmodel", ruleBatchPlanPojo.getModelIdLong())
                                .whereEqual("fnumber", leftdatasetNumberString)
                                .getTarget();
                        EbBusinessmodel ebBusinessmodel = OrmBuilder.clazz(EbBusinessmodel.class)
                                .field("fid", "fname")
                                .whereEqual("fid", ebDataset.getBizmodelidLong())
                                .getTarget();
                        this.getModel().setValue("bizmodel", ebBusinessmodel.getNameString());
                        templateRuleManageRowPojo.setBusinessModelIdLongString(ObjUtils.getString(ebBusinessmodel.getIdLong()));
                        templateRuleManageRowPojo.setBusinessModelNameString(ebBusinessmodel.getNameString());
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(templateRuleManageRowPojo);
                        ruleBatchPlanPojo.setDatasetIdLong(ebDataset.getIdLong());
                        ruleBatchPlanPojo.setBusinessModelIdLong(ebBusinessmodel.getIdLong());
                        RuleManageRowPojo focusRuleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                        RuleManageRowPojo emptyRuleManageRowPojo = RuleBatchJsUtils.getEmptyRuleManageRowPojo(ruleBatchPlanPojo, ruleBatchPageContextPojo.getDimensionNumberString());
                        emptyRuleManageRowPojo.setIdString(focusRuleManageRowPojo.getIdString());
                        modelPojo.setRuleManageRowPojoList(Lists.newArrayList(emptyRuleManageRowPojo));
                        ruleBatchPlanPojo.setCreatedBoolean(false);
                        ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                        ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                        ruleBatchPlanPojo.setSelectRowIdStringList(null);
                        RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                        // Unlike the belonging-dimension case, the member tree is built from the
                        // template row, which now carries the business model.
                        initDimMemberTree(ruleBatchPlanPojo, templateRuleManageRowPojo, this.getView(), ruleBatchPageContextPojo.getFromNewEbFormBoolean());
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                        ruleBatchPageContextPojo.setExecuterangeString(LeafFeature.LEAF.name());
                        initBaseInfoByBelongDimension(this.getModel(), this.getView(), modelCacheHelper, ruleBatchPlanPojo, ruleBatchPageContextPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPlanPojo);
                        CacheUtils.put(this.getPageCache(), ruleBatchPageContextPojo);
                        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", modelPojo, null);
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                        RuleJsUtils.invokeCustom(this.getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
                    });
                });
                break;
            }
            case "barexit": {
                LambdaUtils.run(() -> {
                    if(MessageBoxResult.Yes.getValue() != event.getResult().getValue()) {
                        return;
                    }
                    // The page closes only on Yes.
                    this.getView().close();
                });
                break;
            }
        }
    }

    /**
     * Restores the belonging dimension the user declined, in both the model field and the cached
     * page context. Without this the next comparison would start from the rejected value.
     */
    public static void rollbackBelongDimension(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        // The marker is cached before setValue, so it is already present when the reverted value
        // is written back into the field.
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("belongdimension", ruleBatchPageContextPojo.getOldDimensionNumberString());
        ruleBatchPageContextPojo.setDimensionNumberString(ruleBatchPageContextPojo.getOldDimensionNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * Same rollback pattern as the belonging dimension, applied to the left dataset.
     */
    public static void rollbackDeftDataset(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("leftdataset", ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        ruleBatchPageContextPojo.setLeftdatasetNumberString(ruleBatchPageContextPojo.getOldLeftdatasetNumberString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

    /**
     * Same rollback pattern as the belonging dimension, applied to the execute range.
     */
    public static void rollbackExecuterange(IPageCache pageCache, IDataModel dataModel, RuleBatchPageContextPojo ruleBatchPageContextPojo) {
        CacheUtils.put(pageCache, "no_operation_property_changed", "no_operation_property_changed");
        dataModel.setValue("executerange", ruleBatchPageContextPojo.getOldExecuterangeString());
        ruleBatchPageContextPojo.setExecuterangeString(ruleBatchPageContextPojo.getOldExecuterangeString());
        CacheUtils.put(pageCache, ruleBatchPageContextPojo);
    }

}
