/*
 * Fetches the variable values of a query scheme or task for a spread manager through ReportVarUtil
 * and caches them in this instance. The fetch happens at most once, and only while loading is
 * enabled.
 */
package kd.epm.eb.spread.template.afix.multimanager;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * 定位设置的变量取值策略
 */
public class AreaManagerStrategy {
	private static final Log log = LogFactory.getLog(AreaManagerStrategy.class);

	/**
	 * 是否填充和加载变量取值配置的值
	 */
	private boolean laodedVar = false;
	/**
	 * 查询方案或任务变量配置传参结果
	 */
	private Map<String, Map<String, String>> varValues = null;
	
	/**
	 * 是否加载变量，默认加载
	 */
	private boolean isLoadVarValue = true;
	
	public void setLoadVarValue(boolean isLoadVarValue) {
		this.isLoadVarValue = isLoadVarValue;
	}
	
	public boolean isLoadVarValue() {
		return isLoadVarValue;
	}
	
	public Map<String, Map<String, String>> getVarValues(IEbSpreadManager ebSpreadManager) {
		// If setLoadVarValue(false) is called before the first call, this returns null. Once the
		// values are loaded, the cached map keeps being returned even if loading is disabled
		// later.
		if(isLoadVarValue() && !laodedVar){// 获取查询方案、任务变量配置传参结果
			varValues = ReportVarUtil.getVarValues(ebSpreadManager.getProcessType(), ebSpreadManager.getModelobj().getId(),
					ebSpreadManager.getProcessId(), ebSpreadManager.getVarFlagStr()); //变量值加载一次，不然每次会去执行一次表达式
			log.info("查询方案或任务变量配置传参结果:" + JsonUtils.getJsonString(varValues));
			// The flag is set even when the fetch returns null. Later calls, even with a different
			// spread manager, get the first result without another fetch.
			laodedVar = true;
		}
		return varValues;
	}

}
