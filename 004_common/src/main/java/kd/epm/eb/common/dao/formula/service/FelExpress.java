/*
 * Contract for a parsed formula: its identity, status, model and cube, the two sides of its
 * expression, and member filters for each dimension built against a model.
 */
package kd.epm.eb.common.dao.formula.service;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Model;

public interface FelExpress {

	String getId();
	String getName();
	Boolean getStatus();
	Long getModel();
	String getModelCube();
	String getExpression();
	String getExpressLeft();
	boolean isTemplateExecute();
	Map<String,Set<String>> getDimensionFilter(Model model, Map<String,Set<String>> templateMembers);


}
