/*
 * Runs as a scheduled job that reads comma-separated input scheme numbers from the task
 * parameters, optionally limited to one model by its display number, and syncs data for each
 * enabled scheme. For every schedule-enabled query row of those schemes it builds the member
 * parameters and query list, caches the row's delete-data flag under the scheme's trigger id, then
 * calls the input sync service. Unknown numbers and enabled schemes without a scheduled query are
 * collected and reported by exceptions only after all syncs have run.
 */
package kd.epm.eb.task;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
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
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationService;
import kd.epm.eb.common.cache.impl.Member;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DataIntegrationInTask extends AbstractTask {
	
	private static  final Log log = LogFactory.getLog(DataIntegrationInTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		log.info("数据集成采集定时任务参数：" + JSON.toJSONString(map));
		// 体系编码
		String modelNumber = MapUtils.getString(map, "modelNumber");
		// Zero means no model filter; it stays zero when no model number is passed.
		long modelId = 0;
		if (StringUtils.isNotBlank(modelNumber)) {
			DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id",
					new QFilter("shownumber", "=", modelNumber).toArray());
			// An unknown model number ends the run quietly with a warning instead of an exception.
			if (model == null) {
				log.warn("体系编码不存在");
				return;
			}
			modelId = model.getLong("id");
		}
		// 采集方案编码
		String number = map.get("number") + "";
		List<String> split = Arrays.stream(number.split(",")).collect(Collectors.toList());
		QFilter qFilter = new QFilter("number", "in", split);
		qFilter.and("type", "=", "input");
		if (modelId > 0) {
			qFilter.and("modelid", "=", modelId);
		}
		// 查询数据集成采集方案
		DynamicObjectCollection diDy = QueryServiceHelper.query("eb_integration", "id,number,name,status,modelid.id,triggerid.id", qFilter.toArray());
		if(diDy.isEmpty()) {
			throw new KDBizException(ResManager.loadResFormat("查询不到启用中的数据集成采集方案：%1", "DataIntegrationInTask_0", "epm-eb-formplugin", number));
		}
		Set<Long> inputSetId = new HashSet<>(16);
		Map<Long, String> inputMap= new HashMap<>(16);
		// Matched numbers leave split whether enabled or not, so afterwards split holds only
		// numbers with no scheme at all; disabled schemes are dropped from diDy and inputSetId but
		// still enter inputMap. Example: for "A,B,C" with A enabled, B disabled and C absent,
		// split ends as [C] and inputSetId holds only A's id.
		for (Iterator<DynamicObject> iterator = diDy.iterator(); iterator.hasNext();) {
			DynamicObject next = iterator.next();
			// 启用状态验证
 			if(!next.getBoolean("status")) {
 				iterator.remove();
 			} else {
 				inputSetId.add(next.getLong("id"));
 			}
			split.remove(next.getString("number"));
			inputMap.put(next.getLong("id"), next.getString("number"));
		}
		QFilter qFilter2 = new QFilter("integrationid", "in", inputSetId);
		qFilter2.and("schedulestatus", "=", "1");
		// 查询采集方案查询条件
		DynamicObjectCollection list = QueryServiceHelper.query("eb_integration_query","id,number,name,queryjson,datasetid,integrationid,isdeletedata", qFilter2.toArray());
		if(list.isEmpty()) {
			throw new KDBizException(ResManager.loadResFormat("没有设置定时任务状态: %1", "DataIntegrationInTask_1", "epm-eb-business", number));
		}
		List<Long> integrationid = list.stream().map(e->e.getLong("integrationid")).collect(Collectors.toList());
		// Numbers of enabled schemes that have no schedule-enabled query row.
		List<String> collect = inputSetId.stream().filter(e-> !integrationid.contains(e)).map(e->inputMap.get(e)).collect(Collectors.toList());
		DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
		for (DynamicObject dyQuery : list) {
			// 传入参数
			diDy.forEach(e->{
				// Pairs each query row with its own scheme by id.
				if(dyQuery.getLong("integrationid") == e.getLong("id")) {
					Pair<Map<String, List<Member>>, List<DataIntegrationQuery>> paramMapAndDataIntegrationQueryListPair = DataIntegrationService.getParamMapAndDataIntegrationQueryListPair(dyQuery, e.getLong("modelid.id"));
					DataIntegrationService.getParamMap(dyQuery, e.getLong("modelid.id"));
					long triggerid = e.getLong("triggerid.id");
					boolean isdeletedata = dyQuery.getBoolean("isdeletedata");
					// Written just before the sync so the flag under this trigger belongs to the
					// current query; a later query of the same trigger overwrites it.
					cache(cache, triggerid, isdeletedata);
					DataIntegrationInService.getInstance().syncData(e, paramMapAndDataIntegrationQueryListPair.getLeft(), paramMapAndDataIntegrationQueryListPair.getRight());
				}});
		}
		// 异常
		if(!split.isEmpty()) {
			log.warn("查询不到启用中的数据集成采集方案：" + split.toString());
			throw new KDBizException(ResManager.loadResFormat("查询不到启用中的数据集成采集方案：%1", "DataIntegrationInTask_0", "epm-eb-formplugin", split.toString()));
		}
		if(!collect.isEmpty()) {
			log.warn("没有设置定时任务状态：" + collect.toString());
			throw new KDBizException(ResManager.loadResFormat("没有设置定时任务状态: %1", "DataIntegrationInTask_1", "epm-eb-business", collect.toString()));
		}
	}
	
	/**
	 * Stores "1" or "0" under a fixed prefix plus the trigger id.
	 */
	private void cache(DistributeSessionlessCache cache,Long triggerid,boolean isdeletedata) {
		cache.put("dataintegrationinisdeletedata"+triggerid, isdeletedata?"1":"0");
	}
}
