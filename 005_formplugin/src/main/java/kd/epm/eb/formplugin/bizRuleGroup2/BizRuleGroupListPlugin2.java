/*
 * Handles the toolbar, hyperlink, dialog-close and button events of a business rule list page,
 * building on BizRuleGroupList2, which supplies the model ids, refresh and tree-cache helpers used
 * here. Most toolbar actions read the primary keys of the rows selected in the "billlistap" list
 * and reject batch rules through RuleBatchUtils.checkRuleBatchRule. They then open a rule page or
 * call a RuleUtils operation. Changing actions such as upgrade, cancel release and delete run
 * under a lock whose key is the RuleManagePlugin3 class name followed by the model id, the same
 * key that force_unlock clears. Deletion takes two steps: itemClick validates and asks for
 * confirmation, and confirmCallBack reads and checks the selection again before deleting. Child
 * pages opened with a CloseCallBack report back through closedCallBack, which refreshes the tree
 * and list according to the action id and any returned JSON.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.orm.EbBizrulesetStatusEnum;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.LockUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojo;
import kd.epm.eb.formplugin.rulebatch.OpenRuleBatchPojoTypeEnum;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListPageContextPojo;
import kd.epm.eb.formplugin.rulebatch.RuleBatchListUtils;
import kd.epm.eb.formplugin.rulebatch.RuleBatchUtils;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;
import kd.epm.eb.formplugin.rulemanage.RuleReleaseUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BizRuleGroupListPlugin2 extends BizRuleGroupList2 implements RuleGroupListPlugin2Constant {

    private static Log log = LogFactory.getLog(BizRuleGroupListPlugin2.class);

    @Override
    public void initialize() {
    	// These are assigned before super.initialize() runs, so the inherited initialization
    	// already finds formPlugin and dataModel set.
    	formPlugin = this;
    	dataModel = this.getModel();
        super.initialize();
        FilterContainer fc = this.getControl("filtercontainerule");
        // The filter container is optional on the form; without it no search listener is
        // registered and the list is filtered only by what the base class applies.
        if(fc != null){
        	fc.getContext();
        	fc.setBillFormId("eb_bizruleset");
            // On each search, the regular and fast filters are merged into one list, serialized to
            // Base64 in the page cache under "searchFilters", and the list is refreshed
            // afterwards.
            fc.addSearchClickListener((SearchClickEvent event)->{
            	FilterParameter filterParameter = event.getFilterParameter();
                List<QFilter> qFilters = filterParameter.getQFilters();
                List<QFilter> fastQFilters = event.getFastQFilters();
                // Fast filters are appended to the list returned by getQFilters, so the cached
                // value holds both kinds of condition in one list.
                qFilters.addAll(fastQFilters);
                
                this.getPageCache().put("searchFilters", SerializationUtils.serializeToBase64(qFilters));

                this.refreshBillList();

            });
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The list control is fetched once and captured by the lambdas below, which read its
        // current selection when they run.
        BillList billList = this.getControl("billlistap");
        this.getPageCache().get("KEY_MODEL_ID");
        switch (key) {
            case "bar_add":
                LambdaUtils.run(() -> {
                    // NEW mode carries only the model and business model ids and no rule ids.
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
                    openRulePojo.setModelIdLong(this.getModelId());
                    openRulePojo.setBusinessModelIdLong(this.getBizModelId());
                    RuleUtils.openRule(this.getView(),openRulePojo);
                });
                break;
            case "bar_edit":
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // A null or empty selection shows a tip and stops before any rule id is
                    // collected.
                    if (listSelectedRowCollection == null || listSelectedRowCollection.size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u4e1a\u52a1\u89c4\u5219", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // Primary keys become Long values in selection order;
                    // RuleBatchUtils.checkRuleBatchRule then vets the whole list before the editor
                    // opens.
                    List<Long> ruleIdLongList = listSelectedRowCollection.stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // 判断选择的规则是否是批量规则
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                    
                    // EDIT mode passes only the rule ids and type, without the model ids that NEW
                    // and COPY set.
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setRuleIdLongList(ruleIdLongList);
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.EDIT.name());
                    RuleUtils.openRule(this.getView(), openRulePojo);
                });
                break;
            case "bar_delete":
                LambdaUtils.run(() -> {
                    if (billList.getSelectedRows() == null || billList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5220\u9664\u7684\u4e1a\u52a1\u89c4\u5219\u3002", "BizRuleGroupListPlugin2_4", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // 判断选择的是否是批量规则
                    Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                    
                    // Only rules of the selected ids whose status is ENABLE are loaded, and only
                    // their number field. Any hit blocks deletion.
                    List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber")
                            .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                            .whereIn("fid", ruleIdLongSet).toRowList();
                    if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                        // Numbers are joined with commas for the message; for example, two enabled
                        // rules numbered R1 and R2 give "R1,R2".
                        String cententString = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                        throw new KDBizException(ResManager.loadResFormat("%1\u53d1\u5e03\u72b6\u6001\u7684\u89c4\u5219\u65e0\u6cd5\u76f4\u63a5\u5220\u9664", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin", new Object[]{cententString}));
                    }
                    // Builds a reference check for the selected rules as MemberTypeEnum.RULE under
                    // the current model. If anything references them, the detail from
                    // check.getMsg() is shown and the flow stops before confirmation.
                    CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), 0L, ruleIdLongSet, MemberTypeEnum.RULE);
                    QuoteCheckResult check = QuoteRegDataCheck.get().checkQuoteResult(checkQuote);
                    if (check.isHasQuote()) {
                        this.getView().showMessage(ResManager.loadKDString("\u89c4\u5219\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u53ef\u5220\u9664", "DimDeleteAction_0", "epm-eb-formplugin", new Object[0]), check.getMsg(), MessageTypes.Default);
                        return;
                    }

                    // Nothing is deleted here; the confirm answer arrives in confirmCallBack under
                    // the id "deletebizrule_comfirm", where the real deletion happens.
                    this.getView().showConfirm(ResManager.loadKDString("\u786e\u8ba4\u662f\u5426\u5220\u9664\uff1f",
                            "BizRuleGroupListPlugin2_5",
                            "epm-eb-formplugin",
                            new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletebizrule_comfirm", this));
                });
                break;
            case "bar_refresh":
                // Refresh resets the filter first, then clears the rule cache of the current
                // business model.
                resetFilter();
                RuleCacheService.getInstance().clearCache(this.getBizModelId());
                break;
            case "bar_updaterule":
                // 升级规则依赖
                LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), this::updateRules);
                // The log entry is written after the locked call returns.
                writeLog(ResManager.loadKDString("\u5347\u7ea7\u89c4\u5219\u4f9d\u8d56", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("\u5347\u7ea7\u89c4\u5219\u4f9d\u8d56\u6210\u529f", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin", new Object[0]));
                break;
            case "bar_updateold":
                LockUtils.lock(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                    // Any failure from the three steps is captured rather than thrown at once.
                    // Because they share one try block, a failure in updateOld skips fixErrorData
                    // and createMemberReference.
                    Throwable throwable = null;
                    try {

                        updateOld();
                        // 修复脏数据
                        RuleUtils.fixErrorData(this.getModelId());
                        // 结束后再保存一遍规则引用关系
                        RuleUtils.createMemberReference(this.getModelId());
                    } catch (Throwable e) {
                        throwable = e;
                    }

                    // The captured failure is rethrown, wrapped in IllegalArgumentException, only
                    // when checkExistErrorBoolean returns false. When it returns true, or nothing
                    // failed, the block ends normally and the log below is written.
                    if (!RuleUtils.checkExistErrorBoolean(this.getModelId(), this.getView()) && throwable != null) {
                        throw new IllegalArgumentException(throwable);
                    }
                });
                writeLog(ResManager.loadKDString("\u5347\u7ea7\u65e7\u89c4\u5219", "BizRuleGroupListPlugin2_47", "epm-eb-formplugin", new Object[0]),
                        ResManager.loadKDString("\u5347\u7ea7\u65e7\u89c4\u5219\u6210\u529f", "BizRuleGroupListPlugin2_48", "epm-eb-formplugin", new Object[0]));
                break;
            case "bar_graphlog":
                showGraphLog();
                break;
            case "bar_executecase2":
                // 执行规则
                executeCase();
                break;
            case "bar_executecaseold":
                // 旧方法执行规则
                executeCaseOld();
                break;
            case "bar_executeinstance":
                // 执行实例日志
                showInstanLog();
                break;
            case "relation_graph":
                // 关联图
                LambdaUtils.run(() -> {
                    ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                    // Exactly one row must be selected; isEmpty also covers a null collection, and
                    // two or more rows get the same tip.
                    if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u4e1a\u52a1\u89c4\u5219\u3002", "RelationGraphPlugin_1", "epm-eb-formplugin", new Object[0]));
                    } else {
                        RelationGraphService.openRelationGraphByRuleIdLong(this.getView(), ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue()));
                    }
                });
                break;
            case "force_unlock":
                // 强制解锁
                LockUtils.forceUnlock(RuleManagePlugin3.class.getName() + this.getModelId());
                break;
            case "variable_set":
                // 变量设置
                showVariableSetFrom();
                break;
            case "check_ruleenlarge":
                // 检查规则合理性 规则膨胀
                RuleUtils.checkRuleEnlarge(this.getView(), this.getModelId());
                break;
            case "btn_release":
                // 发布
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u4e1a\u52a1\u89c4\u5219", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // 判断选择的是否是批量规则
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongList); 
                    // 打开发布界面
                    RuleReleaseUtils.openRuleReleasePlugin(this.getView(), ruleIdLongList,
                            new CloseCallBack(this, "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING"));
                });
                break;
            case "btn_cancel_release":
                // 取消发布
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u4e1a\u52a1\u89c4\u5219", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // The selection is read inside the locked, transaction-wrapped block, so the
                    // batch check, cancellation, log, tip and refresh all follow from one lock
                    // acquisition.
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                        List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                        // 判断选择的是否是批量规则
                        RuleBatchUtils.checkRuleBatchRule(ruleIdLongList);
                        // 取消发布
                        RuleUtils.cancelRelease(ruleIdLongList);
                        writeLog(ResManager.loadKDString("\u53d6\u6d88\u53d1\u5e03", "RuleReleasePlugin_15", "epm-eb-formplugin", new Object[0]),
                                ResManager.loadKDString("\u53d6\u6d88\u53d1\u5e03\u6210\u529f", "RuleReleasePlugin_16", "epm-eb-formplugin", new Object[0]));
                        // 提示
                        this.getView().showTipNotification(ResManager.loadKDString("\u53d6\u6d88\u53d1\u5e03\u6210\u529f", "RuleManagePlugin3_23", "epm-eb-formplugin", new Object[0]));
                        // 刷新
                        this.refreshAll();
                    });
                });
                break;
            case "btn_copy_rule":
                // 复制规则
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u4e1a\u52a1\u89c4\u5219", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // 判断选择的是否是批量规则
                    RuleBatchUtils.checkRuleBatchRule(ruleIdLongList); 
                    
                    // COPY mode sends the source rule ids together with the model and business
                    // model ids.
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.COPY.name());
                    openRulePojo.setRuleIdLongList(ruleIdLongList);
                    openRulePojo.setModelIdLong(this.getModelId());
                    openRulePojo.setBusinessModelIdLong(this.getBizModelId());
                    RuleUtils.openRule(this.getView(), openRulePojo);
                });
                break;
            case "remove_mutex":
                // 清除互斥
                LambdaUtils.run(() -> {
                    BillList ruleBillList = this.getControl("billlistap");
                    if (ruleBillList.getSelectedRows() == null || ruleBillList.getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u4e1a\u52a1\u89c4\u5219", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    // Unlike edit, copy, release and delete, this path runs no batch-rule check
                    // and takes no lock before clearing mutexes for the selected rules.
                    List<Long> ruleIdLongList = ruleBillList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toList());
                    // 清除所选规则的互斥
                    RuleUtils.removeRuleMutexPojoList(this.getModelId(), ruleIdLongList);
                    this.getView().showSuccessNotification(ResManager.loadKDString("\u6e05\u9664\u6210\u529f", "RuleManagePlugin3_38", "epm-eb-formplugin", new Object[0]));
                });
                break;
            case "rule_batch":
                // 批量数据规则
                LambdaUtils.run(() -> {
                    RuleBatchListPageContextPojo ruleBatchListPageContextPojo = new RuleBatchListPageContextPojo();
                    ruleBatchListPageContextPojo.setModelIdLong(this.getModelId());
                    // The close callback id "rule_batch" has no case in closedCallBack, so closing
                    // the batch list falls to its default branch, which clears the tree cache and
                    // refreshes everything.
                    RuleBatchListUtils.open(this.getView(), ruleBatchListPageContextPojo, new CloseCallBack(this, "rule_batch"));
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        // Dispatches on the callback id set when the confirm box was shown; other ids are left to
        // the superclass.
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "deletebizrule_comfirm":
                // Only the Yes result proceeds; any other answer leaves the rules untouched.
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                    LockUtils.lockWithTxHandle(RuleManagePlugin3.class.getName() + this.getModelId(), () -> {
                        BillList billList = this.getControl("billlistap");
                        // The selection is read again here instead of being carried over from
                        // itemClick, and the empty-selection and batch-rule checks are repeated
                        // inside the lock.
                        Set<Long> ruleIdLongSet = billList.getSelectedRows().stream().map(item -> ObjUtils.getLong(item.getPrimaryKeyValue())).collect(Collectors.toSet());
                        if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u81f3\u5c11\u4e00\u6761\u4e1a\u52a1\u89c4\u5219", "BizRuleGroupListPlugin2_43", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        // 判断选择的是否是批量规则
                        RuleBatchUtils.checkRuleBatchRule(ruleIdLongSet);
                         
                        // The enabled-status check is repeated under the lock, so a rule enabled
                        // between the prompt and the answer still blocks the whole deletion with a
                        // KDBizException.
                        List<EbBizruleset> ebBizrulesetList = OrmBuilder.clazz(EbBizruleset.class).field("fnumber")
                                .whereEqual("fstatus", EbBizrulesetStatusEnum.ENABLE.getDbStatusString())
                                .whereIn("fid", ruleIdLongSet).toRowList();
                        if (CollectionUtils.isNotEmpty(ebBizrulesetList)) {
                            String cententString = ebBizrulesetList.stream().map(item -> item.getNumberString()).collect(Collectors.joining(","));
                            throw new KDBizException(ResManager.loadResFormat("%1\u53d1\u5e03\u72b6\u6001\u7684\u89c4\u5219\u65e0\u6cd5\u76f4\u63a5\u5220\u9664", "BizRuleGroupListPlugin2_45", "epm-eb-formplugin", new Object[]{cententString}));
                        }
                        // 删除
                        RuleUtils.deleteRule(this.getModelId(), ruleIdLongSet);
                        writeLog(ResManager.loadKDString("\u5220\u9664", "BizRuleGroupListPlugin2_31", "epm-eb-formplugin", new Object[0]),
                                ResManager.loadKDString("\u5220\u9664\u4e1a\u52a1\u89c4\u5219\u6210\u529f", "BizRuleGroupListPlugin2_32", "epm-eb-formplugin", new Object[0]));
                        // 刷新
                        this.refreshAll();
                        this.getView().showSuccessNotification(ResManager.loadKDString("\u5220\u9664\u6210\u529f", "RuleManagePlugin2_101", "epm-eb-formplugin",
                                new Object[0]));
                        // 删除引用关系
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRule.getType(), ruleIdLongSet});
                        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.BizRuleList.getType(), ruleIdLongSet});
                        // 删除规则缓存（规则分组缓存）
                        RuleCacheService.getInstance().clearCache(this.getBizModelId());
                    });
                }
                break;
            case "refresh_comfirm":
                // Refreshes the tree and list when the confirm box with this id closes, whatever
                // button was pressed.
                this.refreshAll();
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Dispatches on the clicked field name; "rule_number" and "number" share one branch.
        super.hyperLinkClick(hyperLinkClickEvent);
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            case "rule_number":
            case "number":
                // 取id
                LambdaUtils.run(() -> {
                    BillList list = (BillList) hyperLinkClickEvent.getSource();
                    // The rule ids come from the superclass helper applied to the list that raised
                    // the event. Only the map's keys are used, and no type string is set on this
                    // OpenRulePojo.
                    Map<Long, String> ruleMap = super.getSelectRuleIdAndName(list);
                    
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setModelIdLong(this.getModelId());
                    openRulePojo.setRuleIdLongList(new ArrayList<>(ruleMap.keySet()));
                    RuleUtils.openRule(this.getView(), openRulePojo);
                });
                break;
            case "rulebatch_number":
                // 打开批量数据规则
                LambdaUtils.run(() -> {
                    BillList tempBillList = (BillList) hyperLinkClickEvent.getSource();
                    // The focused row's key identifies the rule whose batch rule is opened,
                    // independent of the checked rows.
                    Long primaryKeyLong = ObjUtils.getLong(tempBillList.getFocusRowPkId());
                    EbBizruleset ebBizruleset = OrmBuilder.clazz(EbBizruleset.class).field("frulebatch", "fmodel").whereEqual("fid", primaryKeyLong).getTarget();
                    // A rule that no longer exists is answered by refreshing the page instead of
                    // opening anything.
                    if (ebBizruleset == null) {
                        this.refreshAll();
                        return;
                    }
                    
                    OpenRuleBatchPojo openRuleBatchPojo = new OpenRuleBatchPojo();
                    // The batch page is opened with the model and batch rule ids read from the
                    // rule record, not with the page's current model id.
                    openRuleBatchPojo.setModelIdLong(ebBizruleset.getModelLong());
                    openRuleBatchPojo.setRuleBatchIdLong(ebBizruleset.getRulebatchLong());
                    openRuleBatchPojo.setTypeString(OpenRuleBatchPojoTypeEnum.OPEN.name());
                    RuleBatchUtils.open(this.getView(), openRuleBatchPojo);
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Dispatches on the action id given to the CloseCallBack that opened the child page; ids
        // without their own case reach the default branch.
        switch (actionId) {
            case "eb_bizruleset":
                // 刷新树（及分组等信息）
                this.refreshAll();
                break;
            case "bizmodelclick":
                // Returned data that is not a row collection, or an empty one, leaves the current
                // business model unchanged.
                if (evt.getReturnData() instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
                    if (returnData.size() > 0) {
                        // The first returned row's key is used; Long.parseLong below throws
                        // NumberFormatException if that key is not numeric.
                        String bizModelId = returnData.get(0).getPrimaryKeyValue().toString();
                        // The order matters: the new business model is stored in the model field,
                        // in the user's saved selection and in the page cache before labels are
                        // updated, the tree cache is cleared and the page is reloaded.
                        this.getModel().setValue("bizmodel", bizModelId);
                        // 记录业务模型
                        UserSelectUtils.saveUserSelectBusinessModelId(this.getView(), this.getModelId(), Long.parseLong(bizModelId));
                        // 写入缓存
                        this.setBizModelCache(bizModelId);
                        // 更新业务模型信息
                        this.updateBizModelLabels();
                        // 清除树缓存
                        this.clearTreeCache();
                        // 重新加载树及数据
                        this.refreshAll();
                        // 重置页面上下文缓存
                        BizRuleGroupListContext bizRuleGroupListContext = new BizRuleGroupListContext();
                        CacheUtils.put(this.getPageCache(), bizRuleGroupListContext);
                    }
                }
                break;
            case "RULE_RELEASE_PLUGIN_CLOSE_CALL_BACK_ACTION_ID_STRING":
                // 发布界面关闭后按返回的操作类型处理
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(evt.getReturnData());
                    // A blank return, a failed parse or a missing type string ends the branch
                    // without any refresh.
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    switch (returnDataToParentPojo.getTypeString()) {
                        // 发布
                        case "btn_release":
                        LambdaUtils.run(() -> {
                            clearTreeCache();
                            refreshAll();
                        });
                        break;
                        // 发布并执行
                        case "btn_release_and_execute":
                        // Release and execute first refreshes the tree, then parses paramString as
                        // an ExecuteRuleCasePojo and opens the execution page with no close
                        // callback.
                        LambdaUtils.run(() -> {
                            // 刷新树
                            clearTreeCache();
                            refreshAll();
                            // 执行
                            ExecuteRuleCasePojo executeRuleCasePojo = JsonUtils.readValue(returnDataToParentPojo.getParamString(), ExecuteRuleCasePojo.class);
                            ExecuteRuleCaseUtils.open(this.getView(), executeRuleCasePojo, null);
                        });
                        break;
                        default:
                        break;
                    }
                });
                break;
            case "btn_batch_modify":
                // 批量修改
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(evt.getReturnData());
                    if (StringUtils.isBlank(jsonString)) {
                        return;
                    }
                    ReturnDataToParentPojo returnDataToParentPojo = JsonUtils.readValue(jsonString, ReturnDataToParentPojo.class);
                    if (returnDataToParentPojo == null || StringUtils.isBlank(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    // Only the type string "btnok" counts as a confirmed batch modification; any
                    // other value closes silently.
                    if (!"btnok".equals(returnDataToParentPojo.getTypeString())) {
                        return;
                    }
                    LambdaUtils.run(() -> {
                        this.getView().showSuccessNotification(ResManager.loadKDString("\u6279\u91cf\u4fee\u6539\u6210\u529f", "RuleBatchModifyPlugin_8", "epm-eb-formplugin", new Object[0]));
                        // 刷新树
                        clearTreeCache();
                        refreshAll();
                    });
                });
                break;
            default:
                // Any action id not matched above, such as "rule_batch", clears the tree cache and
                // reloads the page.
                clearTreeCache();
                refreshAll();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // The control key is lowercased before matching, so keys differing only in case reach the
        // same branch.
        switch (c.getKey().toLowerCase()) {
            case "bizmodelselect":
                showBizModelForm();
                break;
            case "searchbeforedepend":
                // The dependency-tree search gets the control name built from "bizrulecatalog" and
                // "depend"; LEFT searches backward and RIGHT searches forward.
                TreeSearchUtil.TreeSearchParam treeSearchParam1 = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.LEFT);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam1);
                break;
            case "searchnextdepend":
                TreeSearchUtil.TreeSearchParam treeSearchParam2 = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "depend"), TreeSearchUtil.SearchBtnStatus.RIGHT);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam2);
                break;
            case "searchbeforedata":
                // 查找上一个数据
                TreeSearchUtil.TreeSearchParam treeSearchParam3 = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "data"),
                        "treelistdata1",
                        "data",
                        TreeSearchUtil.SearchBtnStatus.LEFT);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam3);
                break;
            case "searchnextdata":
                // 查找下一个数据
                TreeSearchUtil.TreeSearchParam treeSearchParam4 = new TreeSearchUtil.TreeSearchParam(getControlNameString("bizrulecatalog", "data"),
                        "treelistdata1",
                        "data",
                        TreeSearchUtil.SearchBtnStatus.RIGHT);
                TreeSearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), treeSearchParam4);
                break;
            default:
                break;
        }
    }

}
