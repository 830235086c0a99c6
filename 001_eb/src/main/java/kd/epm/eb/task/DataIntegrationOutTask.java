/*
 * Runs as a scheduled job that looks up one output scheme by its number, optionally within a model
 * given by display number, and, if the scheme exists and is enabled, calls the output sync service
 * once for each of its schedule-enabled query rows with the member parameter map built from that
 * row. A missing or disabled scheme, or one with no scheduled query row, ends in a business
 * exception; an unknown model number only logs a warning and returns.
 */
package kd.epm.eb.task;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.dataintegration.service.DataIntegrationOutService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class DataIntegrationOutTask extends AbstractTask {
	
	private static  final Log log = LogFactory.getLog(DataIntegrationOutTask.class);

	@Override
	public void execute(RequestContext rc, Map<String, Object> map) throws KDException {

		log.info("定时任务参数：" + JSON.toJSONString(map));
		// 体系编码
		String modelNumber = MapUtils.getString(map, "modelNumber");
		long modelId = 0;
		if (StringUtils.isNotBlank(modelNumber)) {
			DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
					new QFilter("shownumber", "=", modelNumber).toArray());
			if (model == null) {
				log.warn("体系编码不存在");
				return;
			}
			modelId = model.getLong("id");
		}
		// 输出方案编码
		Object number = map.get("number");
		// The parameter is matched by equality as one value, not split into several numbers.
		QFilter qFilter = new QFilter("number", "=", number);
		qFilter.and("type", "=", "output");
		if (modelId > 0) {
			qFilter.and("modelid", "=", modelId);
		}
		// 查询数据集成输出方案
		DynamicObject diDy = QueryServiceHelper.queryOne("eb_integration_out", "id,number,name,status,modelid.id", qFilter.toArray());
		// A null result and a disabled scheme both fall through to the exception in the else
		// branch.
		if(diDy != null && diDy.getBoolean("status")) {
			QFilter qFilter2 = new QFilter("integrationid", "=", diDy.getLong("id"));
			qFilter2.and("schedulestatus", "=", "1");
			// 查询输出方案查询条件
			DynamicObjectCollection list = QueryServiceHelper.query("eb_integration_query", "id,number,name,queryjson,datasetid", qFilter2.toArray());
			if(list.isEmpty()) {
				throw new KDBizException(ResManager.loadResFormat("没有设置定时任务状态：%1", "", "", number));
			}
			// Taken from the scheme itself, so parameters resolve against its model even when no
			// model number was passed and modelId was zero.
			modelId = diDy.getLong("modelid.id");
			for (DynamicObject dyQuery : list) {
				// 传入参数
				Map<String, List<Member>> paramMap = DataIntegrationService.getParamMap(dyQuery,
						modelId);
				DataIntegrationOutService.getInstance().syncData(diDy, paramMap);
			}
		} else {
			log.warn("查询不到启用中的数据集成输出方案："+number);
			throw new KDBizException(ResManager.loadResFormat("查询不到启用中的数据集成输出方案：%1", "", "", number));
		}
	}

}
