/*
 * Grants and reads function permissions on models, stored as perm_userperm records keyed by model
 * (org) and user. addPermByModel loads or creates the user's record, appends only the missing
 * entity/permission-item rows, and saves it. getEffectiveByPermModel and getRoleModel first gather
 * the model ids the user holds permission on. They then keep only epm_model rows whose ReportType
 * fits the application. getRoleModel memoizes its answer in the per-request ThreadCache, and the
 * RPT case in both uses getRptAdminModelQFilter.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

public class BcmFunPermissionHelper {

	/**
	 * entityPermItemMap maps an entity type id to permission item ids. modelId and userId must
	 * parse as longs. The method returns true once the save call returns.
	 */
	public static boolean addPermByModel(String modelId, Map<String, List<String>> entityPermItemMap,
			String userId) {
		DynamicObject userPermObj;
		DynamicObject old[] = BusinessDataServiceHelper.load("perm_userperm", "id",
				new QFilter[] { new QFilter("org", "=", Long.parseLong(modelId)),
						new QFilter("user", "=", Long.parseLong(userId)) });
		// Reuses the first record found for this model and user; otherwise builds a new one in
		// memory, which is persisted by the save at the end.
		if (old == null || old.length <= 0) {
			userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
			userPermObj.set("org", Long.parseLong(modelId));
			userPermObj.set("user", Long.parseLong(userId));
		} else {
			Object id = old[0].get("id");
			userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
		}
		DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");

		Iterator<Entry<String, List<String>>> iterator = entityPermItemMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, List<String>> entry = iterator.next();
			// Works on a copy so that dropping already-granted items leaves the caller's list
			// untouched.
			List<String> pitems = new ArrayList<>(entry.getValue());
			for (DynamicObject dynamicObject : userPermEntry) {
				// Example: entity E with items [a, b] and an existing row E/a leaves only b to
				// add; the loop stops early once every item is found.
				if (entry.getKey().equals(dynamicObject.getString("entitytype.id")) && pitems.contains(dynamicObject.getString("permitem.id"))) {
					pitems.remove(dynamicObject.getString("permitem.id"));
					if(pitems.size() == 0) {
						break;
					}
				}
			}
			for (String permitemId : pitems) {
				// Each still-missing item becomes a new row of the entry's own type, with
				// controlmode "10".
				DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
				newRow.set("entitytype", entry.getKey());
				newRow.set("permitem", permitemId);
				newRow.set("controlmode", "10");
				userPermEntry.add(newRow);
			}
		}
		SaveServiceHelper.save(new DynamicObject[] { userPermObj });
		return true;
	}

	/**
	 * Collects the org ids of matching perm_userperm records read through the cache; repeated
	 * models collapse in the set, and no match gives an empty set.
	 */
	public static Set<Long> getAllHasPermModel(QFilter[] filters) {
		Set<Long> sets = new HashSet<>();
		Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("perm_userperm", "org", filters).values();
		if (dys.size() > 0) {
			for (DynamicObject dy : dys) {
				sets.add(dy.getLong("org_id"));
			}
		}
		return sets;
	}

	public static Set<Long> getEffectiveByPermModel(String entity,ApplicationTypeEnum application) {
		// Maps some list entities to the entity their permissions are stored against, for example
		// eb_tpl_treelist to eb_cslscheme.
		entity = getConnectPermEntity(entity);
		QFilter filter = new QFilter("user.id", "=", UserUtils.getUserId());
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
		// For the card entities the entity condition becomes always true, so any permission record
		// of the current user counts.
		if("eb_card_myvalue".equals(entity)||"report_card_myvalue".equals(entity)||"report_card_financialdata".equals(entity)) {
			filter2 = new QFilter("1", "=", 1);
		}
		QFilter[] permArr = {filter, filter2};
		Set<Long> set = getAllHasPermModel(permArr);
		QFilter filter1 = new QFilter("id", "in", set);
		// Rows with ReportType "-1" are excluded for applications the switch does not list.
		QFilter qcf = new QFilter("ReportType", "!=", "-1");
		switch(application) {
			case CM:
				qcf = new QFilter("ReportType", "=", "1");
				break;
			case RPT:
				qcf = getRptAdminModelQFilter();
				break;
			case EB:
				qcf = new QFilter("ReportType", "=", "4");
				break;
			case BGMD:
			case BGM:
				qcf = new QFilter("ReportType", "=", "7");
				break;
			case BGBD:
				qcf = new QFilter("ReportType", "=", "9");
				// BGBD accepts report types 9, 4 or 7.
				qcf.or("ReportType", "=", "4").or("ReportType", "=", "7");
				break;
		}
		DynamicObject[] dys = BusinessDataServiceHelper.load("epm_model", "id", new QFilter[] { filter1,qcf });
		// The set is reused for the result and keeps only models that pass both the id and the
		// report type filters.
		set.clear();
		for (DynamicObject dy : dys) {
			set.add(dy.getLong("id"));
		}
		return set;
	}

	public static Boolean existPublicModel() {
		QFilter filter = new QFilter("reporttype", "=", "5");
		return QueryServiceHelper.exists("epm_model", new QFilter[] { filter });
	}
	
	/**
	 * Per-request cache (the host's ThreadCache, cleared when a request ends) keyed by user, perType,
	 * application name, entityNum and permItemId.
	 */
	private static final String MODEL_ROLE_CACHE = "BcmFunPermissionHelper.modelRole";

	public static Set<Long> getRoleModel(long UserID, String perType, ApplicationTypeEnum application, String entityNum, String permItemId) {
		QFilter qcf = null;
		Map<String, Set<Long>> map = ThreadCache.get(MODEL_ROLE_CACHE, HashMap::new);
		// Null entityNum or permItemId become the text "null" in the key, so the three-argument
		// overload shares entries across calls with equal arguments.
		String cacheKey = UserID + "|" + perType + "|" + application.name + "|" + entityNum + "|" + permItemId;
		if(map.containsKey(cacheKey)) {
			return map.get(cacheKey);
		}
		
		HasPermDimObjResult perResult;
		Set<Long> publicModelIds = new HashSet<>();
		// Card entities and a null entityNum use the user-level lookup by perType; other entities
		// ask for the application-specific entity and permission item.
		if(entityNum != null && !"eb_card_myvalue".equals(entityNum) && !"report_card_myvalue".equals(entityNum) && !"report_card_financialdata".equals(entityNum)) {
			perResult = PermissionServiceHelper.getHasPermDimObjs(UserID, AppMetadataCache.getAppInfo(application.getAppnum()).getId(), entityNum, permItemId);
		}else {
			perResult = PermissionServiceHelper.getUserHasPermDimObjs(UserID, perType);
		}
		
		// Without all-object permission, the permitted object ids are narrowed by reporttype: RPT
		// accepts the RPT, CM and PUB indexes, BGBD accepts EB or BGMD, and any other application
		// accepts only its own index.
		if (!perResult.hasAllDimObjPerm()) {
			publicModelIds.addAll(perResult.getHasPermDimObjs());
			qcf = new QFilter("id", "in", publicModelIds);
			if (ApplicationTypeEnum.RPT == application) {
				qcf.and(new QFilter("reporttype", "in", new String[] { ApplicationTypeEnum.RPT.index, ApplicationTypeEnum.CM.index,ApplicationTypeEnum.PUB.index }));
			} else if (ApplicationTypeEnum.BGBD == application) {
				qcf.and(new QFilter("reporttype", "=", ApplicationTypeEnum.EB.index).or("reporttype", "=", ApplicationTypeEnum.BGMD.index));
			} else {
				qcf.and(new QFilter("reporttype", "=", application.index));
			}
			Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("epm_model", "id",
					new QFilter[] { qcf }).values();
			publicModelIds.clear();
			for (DynamicObject dy : dys) {
				publicModelIds.add(dy.getLong("id"));
			}
		} else {
			
			// Applications not listed filter by their own report type index.
			switch(application) {
				case CM:
					qcf = new QFilter("ReportType", "=", "1");
					break;
				case RPT:
					qcf = getRptAdminModelQFilter();
					break;
				case EB:
					qcf = new QFilter("ReportType", "=", "4");
					break;
				case BGMD:
				case BGM:
					qcf = new QFilter("ReportType", "=", "7");
					break;
				case BGBD:
					qcf = new QFilter("ReportType", "=", "4");
					qcf.or("ReportType", "=", "7");
					break;
				default:
					qcf = new QFilter("ReportType", "=", application.index);
					break;
			}
			// With all-object permission, every model of the matching report type is returned, not
			// only the permitted ids.
			DynamicObject[] dys = BusinessDataServiceHelper.load("epm_model", "id",new QFilter[] { qcf });
			if(dys != null) {
				for (DynamicObject dy : dys) {
					publicModelIds.add(dy.getLong("id"));
				}
			}
		}
		// Empty results are cached too, so a later call with the same key in this request runs no
		// queries.
		map.put(cacheKey, publicModelIds);
		return publicModelIds;
	}

	/**
	 * Passes null entity and item, which selects the user-level lookup by perType.
	 */
	public static Set<Long> getRoleModel(long UserID, String perType, ApplicationTypeEnum application) {
		return getRoleModel(UserID, perType, application,null,null);
	}

	/**
	 * Matches models whose ReportType equals the PUB, RPT or CM value returned by getOIndex.
	 */
	public static QFilter getRptAdminModelQFilter() {
		QFilter qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.PUB.getOIndex());
		qcf.or(new QFilter("ReportType", "=", ApplicationTypeEnum.RPT.getOIndex())).or(new QFilter("ReportType", "=", ApplicationTypeEnum.CM.getOIndex()));
		return qcf;
	}

	private static String getConnectPermEntity(String entity) {
		String newentity = entity;
		switch (entity) {
		case "eb_datacollectlog_list":
			newentity = "eb_datacollection";
			break;
		case "eb_tpl_treelist":
			newentity = "eb_cslscheme";
			break;
		case "eb_phasesubmitlist":
			newentity = "eb_phasesubmit";
			break;
		}
		// Entities the switch does not list are returned unchanged.
		return newentity;
	}
}
