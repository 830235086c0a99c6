/*
 * List page of rule execution instances, ordered newest id first. A hyperlink on a row opens that
 * instance's detail list. The toolbar can open the relation graph for one selected instance, open
 * the rule error log, or recalculate the selected instances. Recalculation rebuilds each
 * instance's scope and organization from the stored record, queries the leaf cells of that scope
 * and runs the rule chain again as a repeat calculation, then refreshes the list.
 */
package kd.epm.eb.formplugin.bizRuleGroup2;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RelationGraphService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

public class RuleInstanceListPlugin extends AbstractListPlugin  {

    /**
     * Sets only the sort order, largest id first; no filter condition is added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("id desc");
    }

    /**
     * Cancels the default link behaviour and opens the detail list in a new main tab instead. The
     * detail list is filtered to rows whose logId equals the focused instance id and receives that
     * id and the instance's model id as custom parameters.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        args.setCancel(Boolean.TRUE);
        kd.bos.list.BillList billList = getView().getControl("billlistap");
        Object focusRowPkId = billList.getFocusRowPkId();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusRowPkId,"eb_rule_instance");
        String model = dynamicObject.getString("model.id");
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("eb_rule_instance_detail");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setCustomParam("logId",focusRowPkId);
        lsp.setCustomParam("model",model);
        List<QFilter> filters= Collections.singletonList(new QFilter("logId", "=", focusRowPkId));
        lsp.getListFilterParameter().setQFilters(filters);
        lsp.setCloseCallBack(new CloseCallBack(this,"log_close"));
        getView().showForm(lsp);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    /**
     * Turns off the base class model check for this list.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString){
            case "relation_graph":
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                // Needs exactly one selected row; with none or several it shows a tip and does
                // nothing.
                if (CollectionUtils.isEmpty(listSelectedRowCollection) || listSelectedRowCollection.size() != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。","RelationGraphPlugin_2", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                Long ruleInstanceIdLong = ObjUtils.getLong(listSelectedRowCollection.get(0).getPrimaryKeyValue());
                RelationGraphService.openRelationGraphByRuleInstanceIdLong(this.getView(), ruleInstanceIdLong);
                break;
            case "errorlog":
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("eb_rule_error_log");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Error log list opens in a new tab, sorted by createtime newest first.
                lsp.getListFilterParameter().setOrderBy("createtime desc");
                lsp.setCloseCallBack(new CloseCallBack(this,"error_log_close"));
                getView().showForm(lsp);
                break;
            case "recalculate":
                billList = this.getControl("billlistap");
                listSelectedRowCollection = billList.getSelectedRows();
                // Unlike the graph item, any number of selected rows is accepted here.
                if (CollectionUtils.isEmpty(listSelectedRowCollection)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条规则执行实例。","RelationGraphPlugin_2", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Set<Long> ids = listSelectedRowCollection.stream().map(x -> ObjUtils.getLong(x.getPrimaryKeyValue())).collect(Collectors.toSet());
                // Reads only the fields needed to rebuild each run: scope JSON, dataset, model,
                // template and organization text.
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_rule_instance", "templatescope,bizmodel,model,template,curentorg",new QFilter("id", "in", ids).toArray());
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String json = dynamicObject.getString("templatescope");
                    // A missing scope aborts the whole loop with an error. Instances handled in
                    // earlier iterations have already been recalculated by then.
                    if (StringUtils.isEmpty(json)){
                        throw new KDBizException(ResManager.loadKDString("当前场景无规则执行范围，无法重新计算。", "RuleInstanceListPlugin_8", "epm-eb-formplugin", new Object[0]));
                    }
                    Long modelId = dynamicObject.getLong("model");
                    Long datasetId = dynamicObject.getLong("bizmodel");
                    Long templateId = dynamicObject.getLong("template");
                    IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                    String currentOrg = dynamicObject.getString("curentorg");
                    // Only the part before the first "-" is looked up as an Entity member number.
                    // Example: "ORG01-Head office" looks up "ORG01". The member's id is then
                    // passed to RuleTemplateInfo.
                    String[] split = currentOrg.split("-");
                    Member member = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), split[0]);
                    if (Objects.isNull(member)){
                        throw new KDBizException(ResManager.loadKDString("当前组织不存在。", "RuleInstanceListPlugin_5", "epm-eb-formplugin", new Object[0]));
                    }
                    // The scope JSON maps a key to a set of strings. Example: {"X":["a","b"]}
                    // becomes X → {a, b}. The same map drives both the leaf cell query and the
                    // template info.
                    Map<String, Set<String>> tempScope = JsonUtils.readValue(json, new TypeReference<Map<String, Set<String>>>() {
                    });
                    List<BGCell> leafCells = OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId,datasetId,tempScope));
                    // Runs the rule chain over the queried leaf cells with the repeat calculation
                    // type, one instance per iteration.
                    RuleExecutionService.getInstance().executeRuleChain(new RuleTemplateInfo(modelId, templateId, member.getId(), tempScope), datasetId, modelId, leafCells, RuleExecuteTypeEnum.REPEAT_CALC.getType());
                }
                // Refresh, the operation log entry and the success message are reached only when
                // every selected instance has been recalculated without an exception.
                billList.refresh();
                writeLog(ResManager.loadKDString("重新执行", "AbstractMultiReportPlugin_77", "epm-eb-budget",new Object[0]),ResManager.loadKDString("重新执行成功", "AbstractMultiReportPlugin_85", "epm-eb-budget",new Object[0]));
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。","RuleInstanceListPlugin_7", "epm-eb-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }
}
