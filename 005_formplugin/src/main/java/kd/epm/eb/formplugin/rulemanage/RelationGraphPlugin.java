/*
 * Runs a form that hosts a front-end relation graph control. When new data is created, it reads a
 * JSON-encoded graph model from the show parameters and keeps the model's custom parameter map and
 * the analysis context in the page cache. It then sends the rest of the model to the control.
 * Named interaction events from the control come in through customEvent, are matched to a
 * RelationGraphInteractionTypeEnum constant and passed to RelationGraphService handlers. A
 * dimension-combination popup returns its selection through closedCallBack. Toolbar reset depends
 * on the map cached by afterCreateNewData: it clears the model's rule caches and reopens the graph
 * from the same model.
 */
package kd.epm.eb.formplugin.rulemanage;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphInteractionTypeEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.RuleService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class RelationGraphPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(RelationGraphPlugin.class);

    /**
     * Keys of form controls and toolbar items; customcontrolap is the key that getCustomControl
     * uses to find the graph control.
     */
    public static final String toolbarap = "toolbarap",//
            btn_exit = "btn_exit",//
            reset = "reset",// 重置
            customcontrolap = "customcontrolap"// 
                    ;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listening on the toolbar container is what routes clicks on its items, such as btn_exit
        // and reset, into itemClick.
        this.addItemClickListeners(toolbarap);
    }

    /**
     * 维度组合弹窗确认后回调
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionIdString = closedCallBackEvent.getActionId();
        switch (actionIdString) {
            case "btnok":{
                LambdaUtils.run(() -> {
                    String jsonString = ObjUtils.getString(closedCallBackEvent.getReturnData());
                    // Blank return data ends the callback without calling the service.
                    if (StringUtils.isBlank(jsonString)) return;
                    // The JSON return data is parsed into an entry pojo, which is passed with this
                    // plugin so the service can reach the view and its caches.
                    DynamicEntryEntityPojo dynamicEntryEntityPojo = JsonUtils.readValue(jsonString, DynamicEntryEntityPojo.class);
                    RelationGraphService.ruleSelectDimensionCombinationCallback(this, dynamicEntryEntityPojo);
                });
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKeyString = evt.getItemKey();
        switch (itemKeyString) {
            case btn_exit:{
                this.getView().close();
                break;
            }
            case reset:{
                // afterCreateNewData wrote this map as JSON under CUSTOM_PARAM_MAP; if it is
                // missing or empty, reset does nothing.
                Map<String, String> customParamMap = CacheUtils.get(this.getPageCache(), "CUSTOM_PARAM_MAP", new TypeReference<Map<String, String>>() {});
                if (MapUtils.isEmpty(customParamMap)) return;
                // The tracking pojo is stored inside the map as a JSON string keyed by its class
                // name, and reset only needs its model id from it.
                RelationGraphDataTrackingPojo relationGraphDataTrackingPojo = JsonUtils.readValue(customParamMap.get(RelationGraphDataTrackingPojo.class.getName()), RelationGraphDataTrackingPojo.class);
                // A missing pojo, or a null or zero model id, stops the reset before any cache is
                // touched.
                if (relationGraphDataTrackingPojo == null || !ObjUtils.notNullOrZero(relationGraphDataTrackingPojo.getModelIdLong())) return;
                // Cached rules for the whole model are dropped first; then every eb_businessmodel
                // row whose model field matches has its rule cache cleared by id, so the reopened
                // graph does not reuse old rule data.
                RuleService.getInstance().deleteRuleFromCacheByModel(relationGraphDataTrackingPojo.getModelIdLong());
                DynamicObject[] businessmodelDynamicObjectArray = BusinessDataServiceHelper.load("eb_businessmodel", "id", new QFilter("model", "=", relationGraphDataTrackingPojo.getModelIdLong()).toArray());
                if (ArrayUtils.isNotEmpty(businessmodelDynamicObjectArray)) for (DynamicObject businessmodelDynamicObject : businessmodelDynamicObjectArray) {
                    RuleCacheService.getInstance().clearCache(businessmodelDynamicObject.getLong("id"));
                }
                // 重新打开关系图
                Object relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
                RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);
                RelationGraphUtils.openRelationGraph(this.getView(), relationGraphModelPojo);
                this.getView().close();
                break;
            }
            default:{
                break;
            }
        }
        
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        boolean debugBoolean = false;
        if (debugBoolean) {
            RuleJsUtils.invokeCustom(this.getCustomControl(), "eval", JsonUtils.getWithoutNullJsonString(RelationGraphUtils.testRelationGraphModelPojo(this)), null);
            return;
        }
        // The model must arrive as a String custom parameter keyed by the model pojo's class name;
        // null or any other type raises a business exception.
        Object relationGraphModelPojoJsonStringObject = this.getView().getFormShowParameter().getCustomParam(RelationGraphModelPojo.class.getName());
        if (!(relationGraphModelPojoJsonStringObject instanceof String)) throw new KDBizException(ResManager.loadKDString("请选择传入关系图模型对象。", "RelationGraphPlugin_3", "epm-eb-formplugin", new Object[0]));
        // AnalysisContext is optional; a null value is cached as an empty string.
        Object analysisContext = this.getView().getFormShowParameter().getCustomParam("AnalysisContext");
        RelationGraphModelPojo relationGraphModelPojo = JsonUtils.readValue((String) relationGraphModelPojoJsonStringObject, RelationGraphModelPojo.class);
        Map<String, String> customParamMap = relationGraphModelPojo.getCustomParamMap();
        // 自定义参数map 只需要第一次缓存，不需要前端进行处理
        relationGraphModelPojo.setCustomParamMap(null);
        this.getPageCache().put("CUSTOM_PARAM_MAP", JsonUtils.getJsonString(customParamMap));
        this.getPageCache().put("ANALYSIS_CONTEXT", analysisContext == null ? StringUtils.EMPTY : analysisContext.toString());
        // The control's updateModelPojo method receives the model serialized without null fields.
        RuleJsUtils.invokeCustom(this.getCustomControl(), "updateModelPojo", JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
    }

    /**
     * 处理前端关系图交互事件
     * @param customEventArgs
     */
    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        super.customEvent(customEventArgs);

        String eventNameString = customEventArgs.getEventName();
        // Events with a blank name are ignored.
        if (StringUtils.isBlank(eventNameString)) return;

        // The event name is looked up by exact enum constant name.
        RelationGraphInteractionTypeEnum relationGraphInteractionTypeEnum = EnumUtils.getEnum(RelationGraphInteractionTypeEnum.class, eventNameString);
        switch (relationGraphInteractionTypeEnum) {
            // These six node actions share one handler, which gets the custom control and the enum
            // constant so it can tell the actions apart.
            case NODE_PREVIOUS_EXPANDE://向上展开
            case NODE_LATER_EXPANDE://向下展开
            case NODE_REMOVE_CURRENT://移除当前
            case NODE_HIDE_NO_RELATED_NODES://隐藏无关联节点
            case NODE_EXPAND_ALL_RELATED_NODES://展开所有关联节点
            case NODE_DELETE_CURRENT_NODE:{// 删除当前节点
                RelationGraphService.actionMethod(this.getCustomControl(), customEventArgs, relationGraphInteractionTypeEnum);
                break;
            }
            // Unlike the node actions, this handler gets the view instead of the control.
            case NODE_JUMP_TO_BIZ_RULE:{// 跳转业务规则
                RelationGraphService.bizRuleActionMethod(this.getView(), customEventArgs);
                break;
            }
            // The handlers from here down get the whole plugin rather than only the view or the
            // control.
            case CLICK_CELL:{// 单元格点击事件
                RelationGraphService.clickCellActionMethod(this, customEventArgs);
                break;
            }
            case DATA_TRACKING_JUMP_TO_REPORT_NUMBER:{// 数据追踪 跳转报表编号
                RelationGraphService.dataTrackingJumpToReportNumberActionMethod(this, customEventArgs);
                break;
            }
            case RULE_SELECT_DIMENSION_COMBINATION:{// 数据追踪的维度组合弹窗
                RelationGraphService.ruleSelectDimensionCombinationActionMethod(this, customEventArgs);
                break;
            }
            case MATCH_REPORT: {
                RelationGraphService.matchReportActionMethod(this, customEventArgs);
                break;
            }
            default:
                break;
        }
    }

    public CustomControl getCustomControl() {
        // The cast expects the control registered under customcontrolap to be a CustomControl.
        return (CustomControl) this.getView().getControl(customcontrolap);
    }

}
