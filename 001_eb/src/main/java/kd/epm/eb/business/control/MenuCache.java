/*
 * Finds the list menus that open a given entity's forms and caches them per session.
 * getEntityListMenu looks up a key built from the global session id and entity number in an
 * account-level local memory cache named "ais.menu". On a miss or forced reload it maps a few
 * entity numbers to their list form ids and queries. The query joins forms whose basedatafield
 * points at the entity with runtime list menus, keeping each menu once when its app can be shown
 * and is licensed for the form. The result is stored under the same key.
 */
package kd.epm.eb.business.control;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.ais.core.db.PermissionEntityManager;
import kd.bos.ais.core.db.PortalFunctionCache;
import kd.bos.ais.model.form.MenuModel;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MenuCache {
	private static Log log = LogFactory.getLog(MenuCache.class);

	// 如果菜单维度和组织单据标识不一致，单独设置
	private static String getBillFormId(String entityNumber) {
		// Case-insensitive mapping: bos_user to bos_usertreelistview, bos_adminorg to
		// bos_adminorg_structure; any other number is returned unchanged.
		if("bos_user".equalsIgnoreCase(entityNumber)) {
			return "bos_usertreelistview";
		} else if("bos_adminorg".equalsIgnoreCase(entityNumber)) {
			return "bos_adminorg_structure";
		}
		return entityNumber;
	}

	public static List<MenuModel> getEntityListMenu(String entityNumber, boolean reload) {
		// The key uses the number before mapping, so a caller passing "bos_user" hits the same
		// entry on later calls.
		String key = getKey(entityNumber);
		if (!reload) {
			List<MenuModel> value = getCache(key);
			// Only a null lookup triggers a query; an empty list from a previous query is cached
			// and returned as is.
			if (value != null) {
				return value;
			}
		}
		
		entityNumber = getBillFormId(entityNumber);
		List<MenuModel> menus = queryEntityListMenu(entityNumber);
		
		putCache(key, menus);
		return menus;
	}

	private static List<MenuModel> queryEntityListMenu(String entityNumber) {
		// Form numbers are inner-joined to menu formId and only the menu columns are kept; all
		// three DataSets are closed when the block ends.
		try (DataSet billFormDS = queryBillFormByEntity(entityNumber);
				DataSet menuDS = queryAppMenuOfListByBillFormId();
				DataSet ds = billFormDS.join(menuDS, JoinType.INNER).on("number", "formId").select(new String[0],
						new String[]{"id", "name", "appFid", "appNumber", "formId", "appName", "cloudName"}).finish()) {
			
			Set<String> appFidSet = PortalFunctionCache.getCanShowAppPkidOfDBCenter();
	        Set<String> hasCheckMenuIdSet = new HashSet<>(20);
	        List<MenuModel> menus = new ArrayList<>(16);
	        
			while (ds.hasNext()) {
				Row r = ds.next();
                String menuId = r.getString("id");
                String appFid = r.getString("appFid");
                String billFormNumber = r.getString("formId");
                // Set.add returns false for a repeated menu id, so each menu is checked once; an
                // id is marked even when its app fails the show or license check, so later rows
                // with that id are skipped.
                if (hasCheckMenuIdSet.add(menuId) && appFidSet.contains(appFid)
                        && PermissionEntityManager.get().hasLicense(appFid, billFormNumber)) {
                    MenuModel menu = new MenuModel();
                    menu.setName(r.getString("name"));
                    menu.setMenuId(menuId);
                    menu.setBillFormId(billFormNumber);
                    menu.setAppFid(appFid);
                    menu.setAppNumber(r.getString("appNumber"));
                    menu.setAppName(r.getString("appName"));
                    menu.setCloudName(r.getString("cloudName"));
                    menus.add(menu);
                }
			}
			
			return menus;
		}
	}

	private static DataSet queryBillFormByEntity(String entityNumber) {
		long start = System.currentTimeMillis();
        // Entity metadata is filtered by number while form metadata is read unfiltered; the join
        // on basedatafield = entity id keeps the number of every form bound to that entity.
        String entitySelectFields = String.format("%s,%s", new Object[] {"number", "id"});
        String formSelectFields = String.format("%s,%s", new Object[] {"number", "basedatafield"});
        QFilter[] entityQFilters = new QFilter[] {new QFilter("number", QCP.equals, entityNumber)};
        QFilter[] formQFilters = null;
        String algoKey = MenuCache.class.getName();
		DataSet entityDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_entitymeta", entitySelectFields, entityQFilters, null);
		DataSet formDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_formmeta", formSelectFields, formQFilters, null);
		JoinDataSet joinDataSet = formDataSet.join(entityDataSet, JoinType.INNER);
		// The inputs stay open so that callers can consume the lazily built result afterwards.
		DataSet result = joinDataSet.on("basedatafield", "id").select(new String[] {"number"}, null).finish();
		log.info(String.format("queryBillFormByEntity takes %s ms", new Object[] {Long.valueOf(System.currentTimeMillis() - start)}));
		return result;
	}

	private static DataSet queryAppMenuOfListByBillFormId() {
        long startTime = System.currentTimeMillis();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT menu.FID as ").append("id").append(", ");
		sql.append("menu.fformid as ").append("formId").append(", ");
		sql.append("menul.fname as ").append("name").append(", ");
		sql.append("app.fid as ").append("appFid").append(", ");
		sql.append("app.fnumber as ").append("appNumber").append(", ");
		sql.append("appl.fname as ").append("appName").append(", ");
		sql.append("cloudl.fname as ").append("cloudName").append(' ');
		sql.append("FROM T_META_MENURUNTIME menu ");
		sql.append("LEFT JOIN T_META_MENURUNTIME_L menul ON menu.FID=menul.FID ");
		// The current locale is written into the SQL for menu, app and cloud names; left joins
		// leave a name null when no row exists for that locale.
		sql.append(String.format("AND menul.FLOCALEID='%s' ", new Object[] {Lang.get().toString()}));
		sql.append("LEFT JOIN T_META_APPRUNTIME_L appl ON menu.FAPPID=appl.FAPPID ");
		sql.append(String.format("AND appl.FLOCALEID='%s' ", new Object[] {Lang.get().toString()}));
		// The app row is matched by its number against the FAPPID of the localized app name row.
		sql.append("LEFT JOIN T_META_BIZAPP app ON app.FNUMBER = appl.FAPPID ");
		sql.append("LEFT JOIN T_META_BIZCLOUD_L cloudl on cloudl.FID = app.FBIZCLOUDID ");
		sql.append(String.format(" AND cloudl.FLOCALEID='%s' ", new Object[] {Lang.get().toString()}));
		// Only menus opened as list views are read; no form filter is applied here, the join with
		// the form DataSet narrows the rows.
		sql.append("WHERE fparamtype = 'ListShowParameter' ");
		DataSet ds = DB.queryDataSet("ais.getAppMenuOfListByBillFormId", DBRoute.meta, sql.toString(), null);
        log.info(String.format("queryAppMenuOfListByBillFormId takes %sms",
                new Object[] {Long.valueOf(System.currentTimeMillis() - startTime)}));
		return ds;
	}

	private static String getKey(String entityNumber) {
		RequestContext ctx = RequestContext.get();
		// Including the global session id keeps entries separate per session.
		return String.format("ais.menus.%s.%s", new Object[] {ctx.getGlobalSessionId(), entityNumber});
	}

	@SuppressWarnings("unchecked")
	private static List<MenuModel> getCache(String key) {
		return (List<MenuModel>)getCache().get(key);
	}

	private static void putCache(String key, List<MenuModel> value) {
		getCache().put(key, value);
	}
 
	private static LocalMemoryCache getCache() {
		return getLocalMemoryCache("ais.menu");
	}

	private static LocalMemoryCache getLocalMemoryCache(String number) {
		// A new config is built on each call; the cache itself is got or created per account id
		// and name.
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(3600);
		info.setMaxMemSize(300);
		return CacheFactory.getCommonCacheFactory()
				.$getOrCreateLocalMemoryCache(RequestContext.get().getAccountId(), number, info);
	}
}
