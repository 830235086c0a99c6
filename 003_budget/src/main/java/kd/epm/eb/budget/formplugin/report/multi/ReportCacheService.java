/*
 * Stores report-tab state in a page cache: each ReportTabModel under its tab key, and the
 * ReportTabManager under the fixed KEY_TAB_MANAGER key. getReportTabModel deserializes a cached
 * model, or builds one through ModelDataProvider.query4Cache and stores it on a miss.
 * releaseTabManager removes every tab's key and then the manager's key.
 */
package kd.epm.eb.budget.formplugin.report.multi;

import java.util.Iterator;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;

public class ReportCacheService {
	private IPageCache cache;
	private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";
	public ReportCacheService(IPageCache cache) {
		this.cache = cache;
	}
	
	public ReportTabModel getReportTabModel(ReportTabInfo tab) {
		String serial = cache.get(tab.getTabKey());
		ReportTabModel ci = null;
		if (StringUtils.isNotEmpty(serial)) {
			ci = (ReportTabModel)ObjectSerialUtil.deSerializedBytes(serial);
			// The page cache field of ReportTabModel is transient and comes back null after
			// deserialization. It must be set again before the lazy getters read the suffixed
			// cache entries.
			ci.setPageCache(this.cache);
		} else {
			ci = queryAndCache(tab);
		}
		return ci;
	}
	
	public ReportTabModel getReportModelByForce(ReportTabInfo tab) { 
		return queryAndCache(tab);
	}
	
	public ReportTabModel queryAndCache(ReportTabInfo tab) {
		ReportTabModel ci = new ModelDataProvider().query4Cache(tab, cache);
		cacheReportTabModel(ci);
		return ci;
	}
	
	public void cacheReportTabModel(ReportTabModel item) {
		// lightCache writes only the serialized model object. The suffixed spread entries are
		// written only by ReportTabModel.cache.
		item.lightCache();
	}
	
	public void cacheReportTabInfoManager(ReportTabManager manager) {
		cache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
	}
	
	public ReportTabManager getReportTabInfoManager() {
		String serial = cache.get(KEY_TAB_MANAGER);
		if (StringUtils.isNotEmpty(serial)) {
			return (ReportTabManager)ObjectSerialUtil.deSerializedBytes(serial);
		}
		return null;
	}
	
	/**
	 * Only the bare tab keys and the manager key are removed. The entries ReportTabModel.cache
	 * writes under a tab key plus a suffix are not touched here.
	 */
	public void releaseTabManager(ReportTabManager m) {
		Iterator<ReportTabInfo> it = m.iterator();
		while (it.hasNext()) {
			release(it.next().getTabKey());
		}
		cache.remove(KEY_TAB_MANAGER);
	}
	
	public void release(String... cacheKeys) {
		for(String k : cacheKeys) {
			cache.remove(k);
		}
	}
}
