package kd.epm.eb.formplugin.rulebatch;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.pojo.CommonComponentModelPojo;
import kd.epm.eb.common.pojo.DynamicEditPojo;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.RuleReleaseChangePojo;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.rule.edit.RuleBatchCellPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.rule.edit.RuleManageRowPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.ElementUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.base.WorkbookUtils;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Handles closing callbacks of the dialogs opened from the rule batch page. Plan state lives in
 * the page cache as RuleBatchPlanPojo, with release bookkeeping in RuleBatchPageContextPojo.
 */
public class RuleBatchPlugin extends AbstractListPlugin implements RowClickEventListener, CommonMethod, BeforeF7SelectListener, SearchEnterListener, TreeNodeClickListener, TabSelectListener {



    /**
     * Dispatches on the action id of the closed dialog. Each branch reads the cached plan, changes
     * it, writes it back, then pushes a rebuilt table to the batch control.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base handler runs first, before any batch-specific handling.
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        // The action id must not be null; a switch on a null String throws NullPointerException.
        switch (actionIdString) {
            case "selectMember":
                selectMember(closedCallBackEvent);
                break;
            case "rangeDimForRuleRow": {
                LambdaUtils.run(() -> {
                    // A null or empty selection means the dialog was closed without picking, so
                    // nothing changes.
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                        return;
                    }
                    new RuleBatchRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);

                });
                break;
            }
            // The action itself reads the return data of the closed dialog.
            case "backRangeDimMember": {//返回接收规则范围成员
                new RuleBatchRangeJsAction(this, null).backRangeDimMember(closedCallBackEvent);
                break;
            }
            case "functionNew":
                dealFunctionNewBack(closedCallBackEvent);
                break;
            case "functionEdit":
                dealFunctionEditBack(closedCallBackEvent);
                break;
            case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    LambdaUtils.run(() -> {
                        String paramString = returnDataToParentPojo.getParamString();
                        if (StringUtils.isBlank(paramString)) {
                            return;
                        }
                        RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                        RuleBatchPageContextPojo ruleBatchPageContextPojo = CacheUtils.get(getPageCache(), RuleBatchPageContextPojo.class);
                        ExecuteRuleCasePojo executeRuleCasePojo = null;
                        List<RuleReleaseChangePojo> ruleReleaseChangePojoList = null;
                        // btn_release carries the change list directly, while
                        // btn_release_and_execute wraps it in an execute-case object. Any other
                        // type leaves the list null and the release is ignored.
                        if ("btn_release".equals(returnDataToParentPojo.getTypeString())) {
                            ruleReleaseChangePojoList = JsonUtils.readValue(paramString, new TypeReference<List<RuleReleaseChangePojo>>() {
                            });
                        } else if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
                            executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
                            ruleReleaseChangePojoList = executeRuleCasePojo.getRuleReleaseChangePojoList();
                        }
                        if (ruleReleaseChangePojoList == null || CollectionUtils.isEmpty(ruleReleaseChangePojoList) || ruleBatchPageContextPojo == null) {
                            return;
                        }
                        // Only rules recorded in the page context as released from this page are
                        // considered. Without that record nothing is updated.
                        List<Long> releaseRuleIdLongList = ruleBatchPageContextPojo.getReleaseRuleIdLongList();
                        if (releaseRuleIdLongList == null) {
                            return;
                        }
                        //释放也可能只是释放了批量规则以外的其他规则，需要过滤
                        List<Long> releasedRuleIdLongList = ruleReleaseChangePojoList
                                .stream()
                                .filter(item -> item != null && item.getInputRuleIdLong() != null && releaseRuleIdLongList.contains(item.getInputRuleIdLong()))
                                .map(item -> item.getInputRuleIdLong())
                                .collect(Collectors.toList());
                        if (CollectionUtils.isEmpty(releasedRuleIdLongList)) {
                            return;
                        }
                        // The plan's release list is replaced by only the rules released from this
                        // page. Example: page context [1, 2, 3] and change entries for rules [2,
                        // 5] give [2].
                        ruleBatchPlanPojo.setReleaseRuleIdLongList(releasedRuleIdLongList);
                        //已发布的批量规则更新生成规则关联关系
                        LambdaUtils.run(() -> {
                            List<RuleBatchPlanRowPojo> needReleaseRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                                    .getRuleBatchPlanRowPojoList()
                                    .stream()
                                    .filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
                                    .collect(Collectors.toList());
                            // Relations are updated only for rows whose generated rule was just
                            // released.
                            RuleBatchUtils.updateRuleBatchRelation(ruleBatchPlanPojo.getIdLong(), needReleaseRuleBatchPlanRowPojoList);
                        });
                        List<RuleBatchPlanRowPojo> filterRuleBatchPlanRowPojoList = ruleBatchPlanPojo
                                .getRuleBatchPlanRowPojoList()
                                .stream()
                                .filter(item -> releasedRuleIdLongList.contains(item.getRuleIdLong()))
                                .collect(Collectors.toList());
                        // Released rows are marked enabled so the rebuilt table shows them as
                        // active.
                        for (RuleBatchPlanRowPojo ruleBatchPlanRowPojo : filterRuleBatchPlanRowPojoList) {
                            ruleBatchPlanRowPojo.setEnableBoolean(true);
                        }
                        CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                        // Once rules are released, the scope fields and the table rebuild and
                        // template re-edit buttons are locked.
                        getView().setEnable(false, "belongdimension", "leftdataset", "executerange");
                        getView().setEnable(false, "build_table", "re_edit_rule_template");
                        clearDimmembentity();
                        CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                        commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                        // The template's common scope is disabled once and the template control is
                        // refreshed only then. The filtered release list is non-empty here, so the
                        // flag becomes true.
                        if (!Boolean.TRUE.equals(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getDisableCommonScopeBoolean())) {
                            ruleBatchPlanPojo.getTemplateRuleManageRowPojo().setDisableCommonScopeBoolean(CollectionUtils.isNotEmpty(ruleBatchPlanPojo.getReleaseRuleIdLongList()));
                            ModelPojo modelPojo = new ModelPojo();
                            modelPojo.setFocusIdString(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString());
                            // The focused rule row is cached before the template model is pushed
                            // to the control.
                            BgmdMainSubControlHelper.getInstance().cacheFocusBizRuleRowInfo(ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getIdString(), ruleBatchPlanPojo.getTemplateRuleManageRowPojo().getNumberString()
                                    , getPageCache());
                            modelPojo.setRuleManageRowPojoList(Lists.newArrayList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo()));
                            RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo, null);
                        }
                        RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                        // executeRuleCasePojo is set on this path, because it was parsed in the
                        // matching branch above. This view closes after the execute-case page
                        // opens.
                        if ("btn_release_and_execute".equals(returnDataToParentPojo.getTypeString())) {
                            //打开执行规则用例界面
                            ExecuteRuleCaseUtils.open(getView(), executeRuleCasePojo, null);
                            getView().close();
                        }
                    });
                });
                break;
            }
            // Adding an individual dimension is handled the same way as a range dimension for a
            // rule row.
            case "add_individual_dimension": {
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                        return;
                    }
                    new RuleBatchRangeJsAction(this, null).rangeDimForRuleRow(listSelectedRowCollection);
                });
                break;
            }
            case "edit_rule_batch_cell": {
                LambdaUtils.run(() -> {
                    RuleBatchCellPojo ruleBatchCellPojo = CacheUtils.get(getPageCache(), RuleBatchCellPojo.class);
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    //取消勾选已选全部
                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                    //取消勾选一些行
                    ruleBatchPlanPojo.setSelectRowIdStringList(null);
                    // The row is found by the cached cell's row id. The cell cache must refer to a
                    // row still in the plan.
                    RuleBatchPlanRowPojo ruleBatchPlanRowPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getRuleBatchPlanRowPojoList(), item -> ruleBatchCellPojo.getRowIdString().equals(item.getIdString()));
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
                    modelCacheHelper.getViewsByBusModel(ruleBatchPlanPojo.getBusinessModelIdLong());
                    LambdaUtils.run(() -> {
                        if (StringUtils.equalsAny(ruleBatchCellPojo.getTypeString(), "rule_batch_rule_info_name", "rule_batch_rule_info_status", "rule_batch_rule_info_note")) {
                            String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                            if (StringUtils.isBlank(jsonString)) {
                                return;
                            }
                            ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                            if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                                return;
                            }

                            // The dialog returns the edited cell inside the edit object's param
                            // string. The field to set is chosen by that returned cell's type, and
                            // the message string is the new value.
                            DynamicEditPojo dynamicEditPojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), DynamicEditPojo.class);
                            RuleBatchCellPojo currentRuleBatchCellPojo = JsonUtils.readValue(dynamicEditPojo.getParamString(), RuleBatchCellPojo.class);
                            if ("rule_batch_rule_info_name".equals(currentRuleBatchCellPojo.getTypeString())) {
                                ruleBatchPlanRowPojo.setNameString(dynamicEditPojo.getMessageString());
                                return;
                            }
                            if ("rule_batch_rule_info_status".equals(currentRuleBatchCellPojo.getTypeString())) {
                                ruleBatchPlanRowPojo.setStatusString(dynamicEditPojo.getMessageString());
                                return;
                            }
                            if ("rule_batch_rule_info_note".equals(currentRuleBatchCellPojo.getTypeString())) {
                                ruleBatchPlanRowPojo.setNoteString(dynamicEditPojo.getMessageString());
                                return;
                            }
                            return;
                        }

                        if ("rule_batch_rule_left_scope".equals(ruleBatchCellPojo.getTypeString())) {
                            // A null return means the member dialog was closed without choosing;
                            // the left scope stays as it was.
                            if (closedCallBackEvent.getReturnData() == null) {
                                return;
                            }
                            // The left formula and its scope list are created on first use.
                            RuleBatchPlanFormulaPojo leftRuleBatchPlanFormulaPojo = ruleBatchPlanRowPojo.getLeftRuleBatchPlanFormulaPojo();
                            if (leftRuleBatchPlanFormulaPojo == null) {
                                leftRuleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
                                ruleBatchPlanRowPojo.setLeftRuleBatchPlanFormulaPojo(leftRuleBatchPlanFormulaPojo);
                            }

                            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = leftRuleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                            if (ruleBatchPlanScopePojoList == null) {
                                ruleBatchPlanScopePojoList = new ArrayList<>(16);
                                leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                            }
                            String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                            //过滤掉原来同维度的单元范围
                            ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream().filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString())).collect(Collectors.toList());
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                            ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                            ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
                            // Members are resolved from the raw return data for this dimension
                            // within the plan's model and business model.
                            ruleBatchPlanScopePojo.setMemberPojoList(RuleBatchUtils.getMemberPojoList(closedCallBackEvent.getReturnData(), ruleBatchCellPojo.getDimensionNumberString(), ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getBusinessModelIdLong()));
                            leftRuleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                            return;
                        }

                        if ("rule_batch_rule_right_scope".equals(ruleBatchCellPojo.getTypeString())) {
                            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                            if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
                                return;
                            }
                            // Only the first selected member is used; the right scope always holds
                            // exactly one member.
                            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);

                            List<RuleBatchPlanFormulaPojo> rightRuleBatchPlanFormulaPojoList = ruleBatchPlanRowPojo.getRightRuleBatchPlanFormulaPojoList();
                            // The row's right formula list is created on first use.
                            if (rightRuleBatchPlanFormulaPojoList == null) {
                                rightRuleBatchPlanFormulaPojoList = new ArrayList<>(16);
                                ruleBatchPlanRowPojo.setRightRuleBatchPlanFormulaPojoList(rightRuleBatchPlanFormulaPojoList);
                            }
                            // The formula is matched by the cell's unique key against the formula
                            // uuid. When the row has no entry yet, one is built from the head
                            // row's formula with the same uuid, so the head row must hold that
                            // uuid.
                            RuleBatchPlanFormulaPojo ruleBatchPlanFormulaPojo = LambdaUtils.getTarget(rightRuleBatchPlanFormulaPojoList, item -> ruleBatchCellPojo.getUniqueKeyString().equals(item.getFormulaPojo().getUuidString()));
                            if (ruleBatchPlanFormulaPojo == null) {
                                ruleBatchPlanFormulaPojo = new RuleBatchPlanFormulaPojo();
                                RuleBatchPlanFormulaPojo headRuleBatchPlanFormulaPojo = LambdaUtils.getTarget(ruleBatchPlanPojo.getHeadRuleBatchPlanRowPojo().getRightRuleBatchPlanFormulaPojoList(), item -> ruleBatchCellPojo.getUniqueKeyString().equals(item.getFormulaPojo().getUuidString()));
                                ruleBatchPlanFormulaPojo.setFormulaPojo(headRuleBatchPlanFormulaPojo.getFormulaPojo());
                                rightRuleBatchPlanFormulaPojoList.add(ruleBatchPlanFormulaPojo);
                            }
                            List<RuleBatchPlanScopePojo> ruleBatchPlanScopePojoList = ruleBatchPlanFormulaPojo.getRuleBatchPlanScopePojoList();
                            if (ruleBatchPlanScopePojoList == null) {
                                ruleBatchPlanScopePojoList = new ArrayList<>(16);
                                ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                            }
                            String dimensionNumberString = ruleBatchCellPojo.getDimensionNumberString();
                            //过滤掉原来同维度的单元范围
                            ruleBatchPlanScopePojoList = ruleBatchPlanScopePojoList.stream().filter(item -> !dimensionNumberString.equals(item.getDimensionNumberString())).collect(Collectors.toList());
                            RuleBatchPlanScopePojo ruleBatchPlanScopePojo = new RuleBatchPlanScopePojo();
                            ruleBatchPlanScopePojoList.add(ruleBatchPlanScopePojo);
                            ruleBatchPlanScopePojo.setDimensionNumberString(dimensionNumberString);
                            MemberPojo memberPojo = new MemberPojo();
                            memberPojo.setMemberIdLong(ObjUtils.getLong(listSelectedRow.getPrimaryKeyValue()));
                            memberPojo.setMemberNameString(listSelectedRow.getName());
                            memberPojo.setMemberNumberString(listSelectedRow.getNumber());
                            // A member number starting with "@" is flagged as a variable; blank
                            // numbers are not.
                            memberPojo.setVariableBoolean(StringUtils.isNotBlank(memberPojo.getMemberNumberString()) && memberPojo.getMemberNumberString().startsWith("@"));
                            ruleBatchPlanScopePojo.setMemberPojoList(Lists.newArrayList(memberPojo));
                            ruleBatchPlanFormulaPojo.setRuleBatchPlanScopePojoList(ruleBatchPlanScopePojoList);
                        }
                    });
                    // A return inside the lambda above ends only that lambda. After any of those
                    // early returns, the cache write and the table refresh below still run.
                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));
                });
                break;
            }

            case "btn_rule_batch_import": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    switch (returnDataToParentPojo.getTypeString()) {
                        case "btnok": {
                            LambdaUtils.run(() -> {
                                try {
                                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                                    String paramString = returnDataToParentPojo.getParamString();
                                    ImportPojo importPojo = JsonUtils.readValue(paramString, ImportPojo.class);
                                    Pair<Boolean, List<RuleBatchPlanRowPojo>> needCreateNewRuleBatchPlanRowPojoListPair = RuleBatchUtils.getNeedCreateNewRuleBatchPlanRowPojoListPair(getView(), importPojo, ruleBatchPlanPojo);
                                    // A left value other than true means the import was rejected.
                                    // The plan is left untouched and no notice is shown here.
                                    if (!Boolean.TRUE.equals(needCreateNewRuleBatchPlanRowPojoListPair.getLeft())) {
                                        return;
                                    }
                                    List<RuleBatchPlanRowPojo> importPojoRuleBatchPlanRowPojoList = needCreateNewRuleBatchPlanRowPojoListPair.getRight();

                                    if (CollectionUtils.isNotEmpty(importPojoRuleBatchPlanRowPojoList)) {
                                        // The import can be the first set of rows, so an empty
                                        // list is created before appending.
                                        if (ruleBatchPlanPojo.getRuleBatchPlanRowPojoList() == null) {
                                            ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(new ArrayList<>(importPojoRuleBatchPlanRowPojoList.size()));
                                        }
                                        // One generated number per imported row, assigned by
                                        // index. Example: 3 imported rows take the 3 generated
                                        // numbers in order.
                                        List<String> autoIncrementRuleNumberStringList = RuleUtils.getAutoIncrementRuleNumberStringList(ruleBatchPlanPojo.getTemplateRuleManageRowPojo(), importPojoRuleBatchPlanRowPojoList.size());
                                        LambdaUtils.forEach(importPojoRuleBatchPlanRowPojoList, (indexInteger, item) -> item.setNumberString(autoIncrementRuleNumberStringList.get(indexInteger)));
                                        ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().addAll(importPojoRuleBatchPlanRowPojoList);
                                    }
                                    // This runs after the new rows are appended. If the check
                                    // throws, the page cache is never written, so it keeps its
                                    // earlier plan.
                                    RuleBatchUtils.checkRuleBatchMaxCellAmountLong(ruleBatchPlanPojo);
                                    //新导入行，取消勾选已选全部
                                    ruleBatchPlanPojo.setSelectAllBoolean(false);
                                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(RuleBatchUtils.getTableElementPojo(ruleBatchPlanPojo), false));
                                    getView().showSuccessNotification(ResManager.loadKDString("引入成功", "RuleBatchPlugin_39", "epm-eb-formplugin"));
                                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo));

                                } catch (KDBizException kdBizException) {
                                    throw kdBizException;
                                } catch (Throwable throwable) {
                                    getView().showErrorNotification(ResManager.loadKDString("导入文件有误，请查看报错信息。", "ImportPlugin_4", "epm-eb-formplugin"));
                                }
                            });
                            break;
                        }
                        case "download_template": {
                            LambdaUtils.run(() -> {
                                RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                                // The template sheet is built from the cached plan's current
                                // layout.
                                XSSFWorkbook xssfWorkbook = WorkbookUtils.getXssfWorkbook(RuleBatchUtils.getSheetPojo(ruleBatchPlanPojo, false));
                                // The data string from StrUtils.getDataString fills the %1
                                // placeholder of the file name.
                                WriteExcelUtil.downFile(getView(), xssfWorkbook, ResManager.loadResFormat("批量规则模板_%1.xlsx", "RuleBatchPlugin_12", "epm-eb-formplugin", StrUtils.getDataString()));
                            });
                            break;
                        }
                        default:
                            break;
                    }
                });
                break;
            }
            case "re_edit_rule_template": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    switch (returnDataToParentPojo.getTypeString()) {
                        case "btnok": {
                            LambdaUtils.run(() -> {
                                RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);

                                // The lock key is RuleManagePlugin3's class name plus the model
                                // id. Anything holding the same key for this model is excluded
                                // while relations are deleted and the plan is reset.
                                LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + ruleBatchPlanPojo.getModelIdLong(), () -> {
                                    //重新编辑会删除原有模板生成的单元，故这里重新编辑点确定后需要删除模板编辑状态模板生成的所有单元
                                    RuleBatchUtils.deleteRuleBatchRelationByRuleBatch(ruleBatchPlanPojo.getModelIdLong(), ruleBatchPlanPojo.getIdLong());
                                    // The page cache entry customEventArgs holds the template
                                    // model. Its first rule row is made editable again.
                                    ModelPojo modelPojo = JsonUtils.readValue(getPageCache().get("customEventArgs"), ModelPojo.class);
                                    RuleManageRowPojo ruleManageRowPojo = modelPojo.getRuleManageRowPojoList().get(0);
                                    ruleManageRowPojo.setReadOnlyBoolean(false);
                                    RuleJsUtils.invokeCustom(getCustomControl(), "updateModelPojo", modelPojo);
                                    CommonComponentModelPojo commonComponentModelPojo = new CommonComponentModelPojo();
                                    commonComponentModelPojo.setVueHtmlString(ElementUtils.getString(ElementUtils.createDivElementPojo(), false));
                                    // The plan returns to its not-built state: no template, no
                                    // rows and no selection. The batch table is replaced by an
                                    // empty div.
                                    ruleBatchPlanPojo.setCreatedBoolean(false);
                                    ruleBatchPlanPojo.setTemplateRuleManageRowPojo(null);
                                    ruleBatchPlanPojo.setRuleBatchPlanRowPojoList(null);
                                    ruleBatchPlanPojo.setSelectRowIdStringList(null);
                                    CacheUtils.put(getPageCache(), ruleBatchPlanPojo);
                                    // Member entity selections are cleared here and after a
                                    // release, so stale members are not reused.
                                    clearDimmembentity();
                                    RuleJsUtils.invokeCustom(getRuleBatchCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(commonComponentModelPojo), null);
                                });
                            });
                            break;
                        }
                        default:
                            break;
                    }
                });
                break;
            }


            case "build_table_confirm": {
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    // Only a confirm builds the table; any other button type is ignored.
                    if (!"btnok".equals(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    RuleBatchPlanPojo ruleBatchPlanPojo = CacheUtils.get(getPageCache(), RuleBatchPlanPojo.class);
                    // The table is built from the template row held in the cached plan.
                    buildTable(ruleBatchPlanPojo, ruleBatchPlanPojo.getTemplateRuleManageRowPojo());
                });

                break;
            }
            default:
                break;
        }
    }

}
