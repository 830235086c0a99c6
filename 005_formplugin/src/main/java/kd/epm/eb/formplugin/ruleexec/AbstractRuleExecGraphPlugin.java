/*
 * Base class for the rule execution graph pages, which draw the graph in the "customcontrolap"
 * custom control. The cell handler parses the event JSON and reads the clicked cell from the field
 * named by FrontUtils.getNameString for the cell pojo class. It then looks up the matching CELL
 * tracking item in the RuleExecContext stored in the page cache. The item's info HTML and focus
 * ids go back to the control as a partial_updates call.
 */
package kd.epm.eb.formplugin.ruleexec;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.relation.graph.RelationGraphModelPojo;
import kd.epm.eb.common.rule.relation.graph.data.RelationGraphNodeDataCellPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingItemPojo;
import kd.epm.eb.common.rule.relation.pojo.RelationGraphDataTrackingTypeEnum;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.FrontUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.RuleJsUtils;

public abstract class AbstractRuleExecGraphPlugin extends AbstractListPlugin implements RuleExecConstant
{
	/**
	 * Looks the control up by the shared "customcontrolap" key from RuleExecConstant.
	 */
	public CustomControl getCustomControl()
	{
		return this.getView().getControl(customcontrolap);
	}
	
	public void ruleExecClickCellActionMethod(CustomEventArgs customEventArgs)
    {
    	JsonNode jsonNode=JsonUtils.readTree(customEventArgs.getEventArgs());
    	RelationGraphNodeDataCellPojo relationGraphNodeDataCellPojo=JsonUtils.readValue(jsonNode.get(FrontUtils.getNameString(RelationGraphNodeDataCellPojo.class)),RelationGraphNodeDataCellPojo.class);
    	// Precondition: a RuleExecContext must already be in the page cache with its tracking item
    	// list filled.
    	RuleExecContext ruleExecContext=CacheUtils.get(getPageCache(),RuleExecContext.class);
    	List<RelationGraphDataTrackingItemPojo> relationGraphDataTrackingItemPojoList=ruleExecContext.getRelationGraphDataTrackingItemPojoList();
    	RelationGraphDataTrackingItemPojo relationGraphDataTrackingItemPojo=LambdaUtils.getTarget
    	(
    		relationGraphDataTrackingItemPojoList,
    		item->
    		{
    			// An item matches only when it is of CELL type and its current cell id equals the
    			// clicked cell's id, so node-level items are never chosen here.
    			return RelationGraphDataTrackingTypeEnum.CELL.name().equals(item.getTypeString())&&
    				   relationGraphNodeDataCellPojo.getIdString().equals(item.getCurrentCellIdString());
    		}
    	);
    	RelationGraphModelPojo relationGraphModelPojo=new RelationGraphModelPojo();
    	relationGraphModelPojo.setInfoHtmlString(relationGraphDataTrackingItemPojo.getInfoHtmlString());
    	relationGraphModelPojo.setFocusNodeIdString(relationGraphDataTrackingItemPojo.getCurrentNodeIdString());
    	relationGraphModelPojo.setFocusCellIdString(relationGraphDataTrackingItemPojo.getCurrentCellIdString());
    	// Fields left null in the model are dropped from the JSON, so the message carries only the
    	// info HTML and focus ids set above.
    	RuleJsUtils.invokeCustom(getCustomControl(),partial_updates,JsonUtils.getWithoutNullJsonString(relationGraphModelPojo), null);
    }
}
