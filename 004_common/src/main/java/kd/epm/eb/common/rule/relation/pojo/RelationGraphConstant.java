/*
 * Gathers fixed string keys used by the relation graph features, including a button key for
 * recalculation, so that callers share one spelling.
 */
package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphConstant {
	public final static String			eb_relation_graph				= "eb_relation_graph";
	
	public final static String			relation_graph					= "relation_graph";
	
	public final static String			relation_data_tracking			= "relation_data_tracking";
	
	//重算应用界面上按钮标识
	public final static String			recalculate						= "recalculate";
	
	public final static String			errorlog						= "errorlog";
	
	public final static String			reportSchemePojo				= "reportSchemePojo";
}
