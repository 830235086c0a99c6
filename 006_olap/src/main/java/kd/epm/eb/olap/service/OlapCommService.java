/*
 * Exposes OLAP query, save and rule-calculation entry points through one shared instance. Plain
 * queries go straight to OlapManager, while the permission-aware query, rule query, save and
 * calculation calls each build a fresh QueryBizTemplate, SaveBizTemplate or CalcBizTemplate, set
 * its options, and run doService. calcAndSave also writes an operation log entry when the
 * calculation reports changed cells.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapCommService {

	private static final Log log = LogFactory.getLog(OlapCommService.class);

	/**
	 * Holder class: the JVM initializes it once, on the first getInstance call, so the single
	 * instance is created lazily without explicit locking.
	 */
	private static class InnerClass {
		private static OlapCommService instance = new OlapCommService();
	}

	public static OlapCommService getInstance() {
		return InnerClass.instance;
	}
	
	/**
	 * 原生查询接口
	 * @param request request
	 * @return List < BGCell >
	 */
	public List<BGCell> queryList(QueryRequest request) {
		return OlapManager.getInstance().queryList(request);
	}

	/**
	 * 查询时不对无权限单元清零
	 * @param request request
	 * @return List< BGCell>
	 */
	public List<BGCell> queryListAuth(QueryRequest request) {
		QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
		queryBizTemplate.setFilterPermRead(false);
		// The query request is rewrapped as an AlgoCalcRequest with the same model, dataset and
		// member scope and an empty rule list, so it runs through the template rather than
		// OlapManager directly.
		return queryBizTemplate.doService(new AlgoCalcRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo(), Lists.newArrayList()));
	}

	public List<BGCell> queryLeafList(QueryRequest request) {
		return OlapManager.getInstance().queryLeafList(request);
	}

	public List<BGCell> queryDistinctList(QueryRequest request) {
		return OlapManager.getInstance().queryDistinctList(request);
	}

	/**
	 * query+clear +filter
	 * @param request request
	 * @return List< BGCell>
	 */
	public List<BGCell> queryByRule(AlgoCalcRequest request) {
		QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
		queryBizTemplate.setFilterPermRead(false);
		return queryBizTemplate.doService(request);
	}

	/**
	 * 保存
	 * @param request request
	 * @return List< BGCell>
	 */
	public List<BGCell> save(SaveRequest request) {
		SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
		return saveBizTemplate.doService(request);
	}

	public List<BGCell> save(SaveRequest request, OlapWriteOption writeOption) {
		SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
		// The given write option replaces the template's default one before the save runs.
		saveBizTemplate.setOlapWriteOption(writeOption);
		return saveBizTemplate.doService(request);
	}

	/**
	 * 规则计算并保存，有变更时记录操作日志
	 * @param request request
	 * @return List< BGCell>
	 */
	public List<BGCell> calcAndSave(AlgoCalcRequest request) {
		CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
		// With change data requested, the template returns only cells the calculation changed, so
		// a non-empty list below means something was actually written and the log entry is
		// warranted.
		calcBizTemplate.setReturnChangeData(true);
		List<BGCell> cells = calcBizTemplate.doService(request);
		if (cells.size() > 0) {
			String opName = ResManager.loadKDString("规则计算", "AbstractOlapServiceCaller_11", "epm-eb-olap");
			String opDescription = ResManager.loadKDString("计算并保存", "AbstractOlapServiceCaller_12",
					"epm-eb-olap");
			OperationLogUtil.log("bgmd", "eb_bizruleset", opName, opDescription);
		}
		return cells;
	}
	

}
