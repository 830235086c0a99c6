/*
 * Accepts a JSON request that names a data upload scheme, checks it against stored records and
 * model caches, and starts that scheme's upload on a background thread. interModelDataUpload looks
 * up the scheme, resolves the source version, target version and target entities to cached
 * members, and collects their numbers and names in a string map. asyncModelDataUpload then hands
 * the scheme id and that map to ModelUploadService on a shared pool. Any failed lookup throws
 * KDBizException before anything is queued.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.epm.eb.business.dataupload.ModelUploadService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.thread.EpmThreadPools;

public class DataUploadService {
	/**
	 * The holder class is loaded only on the first getInstance call, and JVM class initialization
	 * creates the single instance exactly once without explicit locking.
	 */
	private static class InnerClass{
        private static DataUploadService instance=new DataUploadService();
    }

    public static DataUploadService getInstance(){
        return DataUploadService.InnerClass.instance;
    }

    private DataUploadService(){
    }

    private static final Log log = LogFactory.getLog(DataUploadService.class);

    /**
     * 预算体系数据上传-旧预算上传
     *
	 * {
	 *     "periodNumbers":[
	 *         "2024-01",
	 *         "2024-02"
	 *     ],
	 *     "srcVersion":"2",
	 *     "tarVersion":"1",
	 *     "schemeNumber":"test",
	 *     "isLock":false,
	 *     "tarEntityNumbers":[
	 *         "test"
	 *     ]
	 * }
     * @param json 参数
     */
    public void interModelDataUpload(String json) {

		log.info("param:" + json);

		// 1、校验版本期间
		// 2、校验数据上传方案，调数据上传

		JSONObject jo =  JSON.parseObject(json);

		// 期间
		List<String> periodNumbers = jo.getObject("periodNumbers",new TypeReference<List<String>>(){});

		// 源模型版本
		String srcVersion = jo.getString("srcVersion");

		// 目标模型版本
		String tarVersion = jo.getString("tarVersion");

		// 数据上传方案
		String schemeNumber = jo.getString("schemeNumber");

		// 是否锁定：true/false
		Boolean isLock = jo.getBoolean("isLock");

		// 目标组织
		List<String> tarEntityNumbers = jo.getObject("tarEntityNumbers",new TypeReference<List<String>>(){});

		// 最终调数据上传，Map自定义参数
		// 申报期间，源模型版本，目标模型版本，目标组织，目标版本ID


		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_modelupload",
				"id,number,srcmodel.id,tarmodel.id", new QFilter("number", "=", schemeNumber).toArray());

		// The scheme query filters only by number, so an unknown schemeNumber ends the request
		// here.
		if (dynamicObject == null) {
			throw new KDBizException(ResManager.loadResFormat("数据上传方案【%1】数据不存在!", "", "", schemeNumber));
		}
		ModelUploadService instance = ModelUploadService.getInstance();

		Long id = dynamicObject.getLong("id");
		// Runs before any member lookup, so this check on the scheme id happens before the request
		// is validated any further.
		instance.validRepeatRun(id);
		// 自定义页面参数
		Map<String, String> pageParam = new HashMap<>(8);

		// 1. 期间
		pageParam.put("bp", String.join(",",periodNumbers));

		// 源模型版本
		long srcModelId = dynamicObject.getLong("srcmodel.id");

		IModelCacheHelper srcModelCache = ModelCacheContext.getOrCreate(srcModelId);
		// The source version is resolved by number in the Version dimension of the scheme's source
		// model, not the target model.
		Member member = srcModelCache.getMember(SysDimensionEnum.Version.getNumber(), srcVersion);
		if (member == null) {
			throw new KDBizException(ResManager.loadResFormat("源版本【%1】数据不存在!", "", "", srcVersion));
		}else {
			pageParam.put("srcVersion", member.getNumber());
			pageParam.put("srcVersionName",  member.getName());
		}

		// 目标模型版本：须在当前有效的接收参数中配置
		long tarModelId = dynamicObject.getLong("tarmodel.id");
		QFilter qFilter = new QFilter("model", "=", tarModelId);
		Date today = TimeServiceHelper.today();
		QFilter dateFilter = new QFilter("startdate", "<=", today);
		dateFilter.and("enddate", ">", today);

		dateFilter.and("version.number", "=", tarVersion);

		// The two filters are combined, so a receive parameter matches only if it belongs to the
		// target model, names tarVersion and today falls in [startdate, enddate). A row ending
		// today does not count.
		DynamicObject receiveParam = QueryServiceHelper.queryOne("eb_receiveparameter", "version.number", new QFilter[]{qFilter, dateFilter});

		if (receiveParam == null) {
			throw new KDBizException(ResManager.loadResFormat("目标版本【%1】数据不存在,请在‘预算体系-数据集成-接收参数’中配置。", "", "", tarVersion));
		}

		IModelCacheHelper tarModelCache = ModelCacheContext.getOrCreate(tarModelId);
		// A target version with a current receive parameter must also exist as a member in the
		// target model cache.
		member = tarModelCache.getMember(SysDimensionEnum.Version.getNumber(), tarVersion);
		if (member == null) {
			throw new KDBizException(ResManager.loadResFormat("目标版本【%1】数据不存在!", "", "", tarVersion));
		}else {
			pageParam.put("tarVersion", member.getNumber());
			pageParam.put("tarVersionName",  member.getName());
			pageParam.put("tarVersionId",  member.getId().toString());
		}

		// 是否锁定：true/false
		pageParam.put("isLock",  String.valueOf(isLock));


		// target_entity_number：目标组织
		if(tarEntityNumbers == null || tarEntityNumbers.size() == 0){
			throw new KDBizException(ResManager.loadKDString("请先选择目标组织", "EbDataTransMissionPlugin_1", "epm-eb-formplugin", new Object[0]));
		}
		List<String> number = new ArrayList<>(10);
		List<String> name = new ArrayList<>(10);

		// Every requested entity must exist in the target model's Entity dimension. One missing
		// entity fails the whole request. The number and name lists stay in the same order, so for
		// entities A and B the map holds "A,B" and their names in matching positions.
		for (String tarEntity : tarEntityNumbers) {
			Member tarEntityMember = tarModelCache.getMember(SysDimensionEnum.Entity.getNumber(), tarEntity);
			if (tarEntityMember == null) {
				throw new KDBizException(ResManager.loadResFormat("目标组织【%1】数据不存在!", "", "", tarEntity));
			}
			number.add(tarEntityMember.getNumber());
			name.add(tarEntityMember.getName());
		}

		pageParam.put("org", String.join(",",number));
		pageParam.put("orgName", String.join(",",name));

		// 调用数据上传逻辑，带上 pageParam 的自定义页面参数
		asyncModelDataUpload(id, pageParam, ModelUploadService.getInstance(), null);

	}


	/**
	 * 异步执行数据上传
	 */
	public void asyncModelDataUpload(Long id, Map<String, String> pageParam, ModelUploadService instance, IPageCache pageCache ) {
		ThreadPool commPools = EpmThreadPools.CommPools;
		// The trace id is read on the calling thread and set again inside the task, so the
		// worker's logging carries the same trace as the request.
		String traceId = RequestContext.getOrCreate().getTraceId();
		// execute returns at once. An exception thrown by executeUpload stays on the worker thread
		// and does not reach the caller of interModelDataUpload.
		commPools.execute(() -> {
			RequestContext.getOrCreate().setTraceId(traceId);
			instance.executeUpload(id, pageParam, pageCache);
		});

	}
}
