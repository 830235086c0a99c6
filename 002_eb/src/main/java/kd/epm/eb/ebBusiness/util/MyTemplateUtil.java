/*
 * Looks up report templates for an organisation. getTemplateIdsByDistribution turns the template
 * ids assigned to an org into strings. getOrgTemplate loads the org-specific copies of one
 * template for the org and its parent chain, and returns the copy of the first org in that chain
 * that has one.
 */
package kd.epm.eb.ebBusiness.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;

public class MyTemplateUtil {

	public static Set<String> getTemplateIdsByDistribution(String modelId, String orgId) {
		
		Set<Long> entitys = QueryMemberDetailsHelper.getTemplateByOrg(orgId, modelId);
		Set<String> templateIds = new HashSet<>(entitys.size());
		for (Long entity : entitys) {
			templateIds.add(String.valueOf(entity));
		}
		return templateIds;
	}
	
	public static DynamicObject getOrgTemplate(TemplateModel tmp, long orgId) {
		
		
		List<String> orgparent = IntergrationUtil.getOrgParentNodeList(String.valueOf(tmp.getModelId()), String.valueOf(orgId));
		
		// Rows are matched by template number and by org, for every org in the chain from
		// IntergrationUtil.
		QFilter filter = new QFilter("template.number", "=", tmp.getNumber()).and("org", "in", orgparent);
		DynamicObject[] docs = BusinessDataServiceHelper.load("eb_orgrpttemplate","spreadjson,data,org.id",
				new QFilter[]{filter},null);
		
		if (docs != null && docs.length >0) {
			Map<String, DynamicObject> orgspread = new HashMap<>();
			for(DynamicObject obj : docs) {
				String orgid = obj.getString("org.id");
				// If one org has several rows, only the first row loaded is kept.
				if (!orgspread.containsKey(orgid)) {
					orgspread.put(orgid, obj);
				}
			}
			// The order of orgparent decides priority: with the list [A, B, C] and rows for B and
			// C, B's row is returned.
			for(String orgid : orgparent) {
				if (orgspread.containsKey(orgid)) {
					return orgspread.get(orgid);
				}
			}
			
		}
		
		// Null means no org in the chain has a copy of this template.
		return  null;
	}
	

}
