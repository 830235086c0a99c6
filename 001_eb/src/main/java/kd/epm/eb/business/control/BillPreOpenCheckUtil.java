/*
 * Guards the opening of a bill. The applier checks compare the current user's id with the applier,
 * or else the creator, on the loaded bill. checkViewPerm finds a business app that gives the
 * current user view rights on the bill. It reads the form's metadata and its enabled forms that
 * point to it through masterid, then gathers candidate app keys per form number from form
 * metadata, runtime menus and MenuCache list menus. For each form it loads the bill to read its
 * org, then tries license, function permission and the "view" data rule per app. The first app
 * passing all three is returned; otherwise a KDBizException explains why.
 */
package kd.epm.eb.business.control;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ais.model.form.MenuModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

public class BillPreOpenCheckUtil {
    /**
     * Eagerly created shared instance; the class keeps no instance state, so every caller shares
     * the same stateless helper.
     */
    private static final BillPreOpenCheckUtil instance=new BillPreOpenCheckUtil();
    public static BillPreOpenCheckUtil getInstance(){return instance;}

    private static final Log log = LogFactory.getLog(BillPreOpenCheckUtil.class);

    /**
     * 单据打开前，检查申请人是否是本人
     * @param billType 单据类型，比如：eb_budgetcheck
     * @param billId 单据id
     */
    public void checkApplier(String billType,Long billId) {
        // getApplierId returns 0 both when the bill is missing and when it has no applier, so 0 is
        // reported as a lookup failure rather than as someone else's bill.
        Long applierId=getApplierId(billType,billId);
        if(applierId==0L) {
            throw new KDBizException(ResManager.loadKDString("获取申请人信息失败","BillPreOpenCheckUtil_1","epm-eb-business"));
        } else {
            checkApplier(applierId);
        }
    }

    /**
     * 单据打开前，检查申请人是否是本人
     * @param applierId 单据上的申请人id
     */
    public void checkApplier(Long applierId) {
        // Compared with equals on the current user id, so a null applierId never matches and
        // always throws.
        if(!UserUtils.getUserId().equals(applierId)) {
            throw new KDBizException(ResManager.loadKDString("不能查看申请人非本人的单据。","BillPreOpenCheckUtil_0","epm-eb-business"));
        }
    }

    /**
     * 获取申请人id
     * @param billType 单据类型，比如：eb_budgetcheck
     * @param billId 单据id
     */
    public Long getApplierId(String billType,Long billId) {
        // 0 is the not-found value that checkApplier tests for.
        long applierId = 0L;
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billType);
        if (bill != null) {
            List<IDataEntityProperty> properties = bill.getDataEntityType().getProperties();
            // The applier field wins when the entity type declares it; creator is read only for
            // types without an applier property; with neither, the result stays 0.
            if (properties.stream().anyMatch(e -> "applier".equals(e.getName()))){
                DynamicObject applier = bill.getDynamicObject("applier");
                applierId = applier == null ? 0L : applier.getLong("id");
            } else if (properties.stream().anyMatch(e -> "creator".equals(e.getName()))){
                DynamicObject creator = bill.getDynamicObject("creator");
                applierId = creator.getLong("id");
            }
        }
        return applierId;
    }
    
    /**
     * Returns the key of the first app, in form then app insertion order, that passes license,
     * permission item and view data rule checks for billId; never returns null, throwing instead.
     */
    public String checkViewPerm(String billType, Long billId, IFormView view) {
    	QFilter qb = new QFilter("number", QCP.equals, billType);
    	String selectFields = "id,number,name,type,masterid,parentid,bizappid,enabled,basedatafield";
    	// Looks up the form by its number; only the first row is used, and if nothing matches,
    	// bill stays null and the method falls through to the final exception with a null message.
    	DynamicObjectCollection entitys = QueryServiceHelper.query("bos_formmeta", selectFields, qb.toArray());
    	DynamicObject bill = null;
    	String appId = null;
    	Map<String, String> masterIdMap = new HashMap<>(10);
		boolean hasPermisson = false;
		Long orgId = null;
		String noDataRuleName = null;
		LicenseCheckResult result = null;
		LicenseCheckResult noLicense = null;
		boolean hasOneLicense = false;
    	if(entitys != null && !entitys.isEmpty()) {
    		Set<String> appIds = new HashSet<>(10);
        	Map<String, Set<String>> entityAppIds = new LinkedHashMap<>(10);
    		bill = entitys.get(0);
    		String _number = entitys.get(0).getString("number");
    		String _appId = entitys.get(0).getString("bizappid");
    		// Forms with a masterid are remembered so later checks run against the master entity's
    		// name instead of the form's own number.
    		if(StringUtils.isNotEmpty(entitys.get(0).getString("masterid"))) {
    			masterIdMap.put(_number, entitys.get(0).getString("masterid"));
    		}
    		appIds.add(_appId);
    		entityAppIds.computeIfAbsent(_number, f->new LinkedHashSet<>(10)).add(_appId);
    		String _id = entitys.get(0).getString("id");
    		// Second query finds forms whose masterid is this form's id; only enabled ones
    		// contribute numbers and app ids.
    		qb = new QFilter("masterid", QCP.equals, _id);
    		entitys = QueryServiceHelper.query("bos_formmeta", selectFields, qb.toArray());
    		for(DynamicObject entity: entitys) {
    			if(Boolean.TRUE.equals(entity.getBoolean("enabled"))) {
    				_number = entity.getString("number");
                    _appId = entity.getString("bizappid");
                    appIds.add(_appId);
                    entityAppIds.computeIfAbsent(_number, f->new LinkedHashSet<>(10)).add(_appId);
                    if(StringUtils.isNotEmpty(entity.getString("masterid"))) {
            			masterIdMap.put(_number, entity.getString("masterid"));
            		}
    			}
    		}
    		// Collected app ids are resolved to app numbers through bos_devportal_bizapp.
    		qb = new QFilter("id", QCP.in, appIds);
        	entitys = QueryServiceHelper.query("bos_devportal_bizapp", "id,number", qb.toArray());
        	Map<String, String> idNumber = new HashMap<>(entitys.size());
        	for(DynamicObject entity: entitys) {
            	idNumber.put(entity.getString("id"), entity.getString("number"));
        	}
        	
        	Set<String> ids = new LinkedHashSet<>(10);
        	// Each set is rewritten in place: ids are copied to the scratch set, the original is
        	// cleared, and only ids found in idNumber are re-added as numbers, e.g. {"A1","X"}
        	// with only A1 known becomes {"appA"}.
        	for(Map.Entry<String, Set<String>> entry: entityAppIds.entrySet()) {
        		ids.clear();
        		ids.addAll(entry.getValue());
        		entry.getValue().clear();
        		for(String id: ids) {
        			if(idNumber.containsKey(id)) {
        				entry.getValue().add(idNumber.get(id));
        			}
        		}
        	}
        	
        	//查询菜单关联，可能存在菜单直接关联，而表单中并没有配置
        	StringBuilder sql = new StringBuilder("select fformid, fappid from t_meta_menuruntime where fformid in(").
        			append(SqlBatchUtils.getBatchParamsSql(entityAppIds.size())).append(")");
        	// One bind parameter per form number, passed in the map's insertion order; every
        	// fappid returned for a form is added, so an app reachable only through a menu is also
        	// tried.
        	try(DataSet ds = DB.queryDataSet("queryMenuruntime", DBRoute.meta, sql.toString(), entityAppIds.keySet().toArray(new String[0]))) {
        		while(ds.hasNext()) {
        			Row row = ds.next();
        			entityAppIds.computeIfAbsent(row.getString("fformid"), f->new LinkedHashSet<>(10)).add(row.getString("fappid"));
        		}
        	}

        	//查询菜单跟主数据相关的单据
        	for(String entitynumber: entityAppIds.keySet()) {
        		List<MenuModel> menus = getEntityListMenu(entitynumber, false);
        		if(menus != null) {
        			for(MenuModel menu: menus) {
        				if(menu != null && StringUtils.isNotEmpty(menu.getAppNumber())) {
        					entityAppIds.computeIfAbsent(entitynumber, f->new LinkedHashSet<>(10)).add(menu.getAppNumber());
        				}
        			}
        		}
        	}
        	
        	String curUserId = RequestContext.get().getUserId();
        	// Any Throwable in one form's checks is logged and the loop moves on to the next form.
        	for(Map.Entry<String, Set<String>> entry: entityAppIds.entrySet()) {
        		try {
	        		String entityKey = entry.getKey();
	        		if(masterIdMap.containsKey(entry.getKey())) {
	        			entityKey = EntityMetadataCache.getDataEntityTypeById(masterIdMap.get(entry.getKey())).getName();
	        		}
	        		//获取查询的组织维度
	        		String orgField = PermCommonUtil.getCheckPermOrg(entityKey);
    				// With no permission org field configured, the entity's main org is used; if
    				// that lookup fails it is logged and the bill is loaded without an org field.
    				if(StringUtils.isEmpty(orgField)) {
    					try {
	    					String entityNumber = FormMetadataCache.getFormConfig(entityKey).getEntityTypeId();
	                        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
	                        orgField = type.getMainOrg();
    					} catch (Throwable ex) {
    						log.info("getMainOrg-error:", ex);
    					}
    				}
        			DynamicObject billObject = null;
        			if(StringUtils.isNotEmpty(orgField)) {
        				billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey, orgField);
        			} else {
        				billObject = BusinessDataServiceHelper.loadSingleFromCache(billId, entityKey);
        			}
        			// Bill not found under this form's entity: skip to the next form.
        			if(billObject == null) {
        				log.info("no-found-bill:" + entry.getKey());
        				continue;
        			}
        			// orgId is reset per form, so the org named in the final message comes from
        			// the last form whose bill was loaded.
        			orgId = null;
        			Object orgObject = null;
        			if(StringUtils.isNotEmpty(orgField)) {
        				orgObject = billObject.get(orgField);
        			}
        			// The org field may hold a raw id or a referenced object; any other value
        			// leaves orgId null for the permission check.
        			if (orgObject instanceof Long) {
        				orgId = (Long)orgObject;
        			} else if (orgObject instanceof DynamicObject) {
        				DynamicObject org = (DynamicObject)orgObject;
        				if (org.containsProperty("id")) {
        					orgId = org.getLong("id");
        				}
        			}


                    // Passed to getOperationRuleFilter for each app of this form; nothing in this
                    // method reads it afterwards.
                    StringBuilder sbNotMatchTips = new StringBuilder();
            		for(String _appid: entry.getValue()) {
            			// A null result goes to the else branch and counts as licensed; noLicense
            			// keeps the last failing result.
            			result = LicenseServiceHelper.checkLicenseRight(Long.parseLong(curUserId), AppMetadataCache.getAppInfo(_appid).getId(), entityKey);
                    	if(result != null && !Boolean.TRUE.equals(result.getHasLicense())) {
                    		noLicense = result;
                    		log.info("checkLicenseRight-appid-nolicense=" + _appid);
                    	} else {
                    		hasOneLicense = true;
                    		log.info("checkLicenseRight-appid-haslicense=" + _appid);
                    		// A return value of 1 means the user holds the form's permission item
                    		// for this app and org.
                    		if(1 == PermissionServiceHelper.checkPermission(Long.valueOf(Long.parseLong(curUserId)), orgId, _appid,
                        			entityKey, view.getFormShowParameter().getPermissionItemId())) {
                    			hasPermisson = true;
                    			boolean noRule = false;
                    			DataRule rule = PermissionServiceHelper.getOperationRule(_appid, entityKey, "view");
                            	// When a view rule yields a filter, the bill must also pass that
                            	// filter together with its own id; no row loaded means the rule
                            	// hides it, and the next app is tried.
                            	if(rule != null) {
                            		QFilter filter = PermissionServiceHelper.getOperationRuleFilter(Long.parseLong(curUserId), _appid, entityKey, "view", sbNotMatchTips);
                            		if(filter != null) {
                            			filter.and(new QFilter("id", QCP.equals, billId));
                            			DynamicObject[] objects = BusinessDataServiceHelper.load(entityKey, "id", filter.toArray());
                            			if(objects == null || objects.length == 0|| objects[0] == null) {
                            				noRule = true;
                            			}
                            			noDataRuleName = rule.getName();
                            		}
                            	}
                            	// This break only ends the app loop; the check below ends the form
                            	// loop once an app is chosen.
                            	if(!noRule) {
                            		appId = _appid;
                            		break;
                            	}
                    		}
                    	}
            		}
        		} catch (Throwable e) {
        			log.info("hasViewPermission", e);
        		}
        		if(appId != null) {
        			break;
        		}
        	}
    	}
    	if(appId != null) {
    		return appId;
    	}
    	// A license error is raised only when no app of any checked form was licensed and at least
    	// one returned a failing result.
    	if(!hasOneLicense && noLicense != null) {
    		log.info("no-checkRightAppId-noLicense:" + billType);
    		throw new KDBizException(noLicense.getMsg());
    	}
    	String msg = null;
    	String org = "";
    	// Org label is "number-name" from the first bos_org_structure row for orgId, or empty when
    	// none.
    	if(orgId != null) {
			QFilter filter = new QFilter("org", "=", orgId);
			DynamicObject[] orgObject = BusinessDataServiceHelper.load("bos_org_structure", "id, org.number, org.name, name, number", filter.toArray());
			if (orgObject != null && orgObject.length > 0) {
				org = orgObject[0].getString("org.number") + "-" + orgObject[0].getString("org.name"); 
			}
    	}
		if(bill != null) {
			// The data rule message is chosen when some app granted the permission item but a view
			// rule filter was applied; otherwise the message reports missing view permission.
			if(hasPermisson && noDataRuleName != null) {
				msg = ResManager.loadResFormat("%1启用了名称为%2的特殊数据权限，无法查看当前单据。","BillPreOpenCheckUtil_3","epm-eb-formplugin",
						new Object[] {bill.getString("name"), noDataRuleName});
			} else {
				msg = ResManager.loadResFormat("用户没有%1%2的查看权限。","BillPreOpenCheckUtil_2","epm-eb-formplugin",
						new Object[] {org, bill.getString("name")});
			}
		}
		log.info("no-checkRightAppId:" + billType);
		throw new KDBizException(msg);
    }

	/**
	 * Errors from MenuCache are logged and turned into null so a menu lookup failure never aborts
	 * the permission check.
	 */
	private static List<MenuModel> getEntityListMenu(String entityNumber, boolean reload) {
		try {
			return MenuCache.getEntityListMenu(entityNumber, reload);
		} catch (Throwable ex) {
			log.info("getEntityListMenu-error");
			log.error(ex);
		}
		return null;
	}
}
