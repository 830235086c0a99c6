/*
 * Runs the rows of one rule case against a multidimensional budget model and records progress in a
 * task log plus one detail log per rule. doExecute checks for cancellation, marks the task
 * running, reorders the queue and refuses a case whose update status is not NONE or UPDATE_END
 * before handing over to execCase. execCase builds a RuleExecContext shared by every rule and runs
 * each row through executeOneRule, skipping rules already logged under a resumed case log.
 * executeOneRule narrows the range, then deletes data, sends the rule to the multidimensional
 * store, skips it when everything is locked, or pages it through the algo engine. Rules collected
 * in allRefOffsetRule run last in graph order, and ruleCase and taskLogId must be set before
 * doExecute or nothing runs.
 */
package kd.epm.eb.formplugin.ruleexec.command;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.graph.Graphs;
import com.google.common.graph.MutableGraph;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleGraphService;
import kd.epm.eb.business.bizrule.entity.GraphNode;
import kd.epm.eb.business.utils.PageUtil;
import kd.epm.eb.common.bgmddatalock.v2.DataLockService;
import kd.epm.eb.common.bgmddatalock.v2.IDataLockChecker;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.status.DetailRuleExecStatusEnum;
import kd.epm.eb.common.enums.status.ReportRuleExecStatusEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.common.report.ruleexec.RuleCaseExecExceptionHelper;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;
import kd.epm.eb.common.report.ruleexec.exception.RuleCaseUpdateStatusException;
import kd.epm.eb.common.report.ruleexec.exception.RuleRangeNoLeafException;
import kd.epm.eb.common.report.ruleexec.exception.TooMuchNumberException;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.ruleexec.entity.RuleCase;
import kd.epm.eb.formplugin.ruleexec.entity.RuleExecContext;
import kd.epm.eb.formplugin.ruleexec.entity.RuleRow;
import kd.epm.eb.formplugin.ruleexec.enums.CaseUpdateStatusEnum;
import kd.epm.eb.formplugin.ruleexec.service.RuleExecLogService;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleCacheContext;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.CheckRuleSimpleUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.enums.CheckResult;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 分页执行规则
 */
public class RuleExecCommand extends AbstractTask {

	private static final Log log = LogFactory.getLog(ReportRuleExecCommand.class);

	/**
	 * Required: doExecute returns at once while the case is null.
	 */
	public void setRuleCase(RuleCase ruleCase) {
		this.ruleCase = ruleCase;
	}

	/**
	 * Required: every status, progress and detail-log update in this class is written against this
	 * task log id.
	 */
	public void setTaskLogId(Long taskLogId) {
		this.taskLogId = taskLogId;
	}

	/**
	 * Id of an earlier case log to resume from; rules with a detail row under it are skipped
	 * instead of re-executed.
	 */
	public void setContinueLogId(Long continueLogId) {
		this.continueLogId = continueLogId;
	}

	protected RuleCase ruleCase;
	protected Long taskLogId;
	protected Long continueLogId;

	/**
	 * Text of the current rule's detail log, cleared at the start of executeOneRule and grown
	 * through appendDetailLog; it is instance state shared by every rule this object runs.
	 */
	private StringBuilder detailLog = new StringBuilder();

	/**
	 * The scheduler entry point does nothing; work starts only through doExecute.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

	}

	public void doExecute() {
		doExecute(this.continueLogId);
	}

	/**
	 * Exceptions from execCase end the whole case: a cancel becomes EXEC_CANCEL_END, a bad case
	 * status or any other exception becomes EXEC_FAIL with a message.
	 */
	public void doExecute(Long caseLogId) {

		if (ruleCase == null || taskLogId==null) {
			return;
		}
		// Checking cancellation before touching any status means a task cancelled while queued
		// never gets marked as running.
		try {
			//先判断任务是否取消了
			RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
			log.info("--execute updateExecuteFileStatus");
			//更新执行状态
			updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_ING.getCode());
			//更新当前任务排序
			log.info("--execute updateExecuteLogOrder");
			// The running task gets order 0 before the remaining queued tasks are renumbered.
			RuleExecLogService.getInstance().updateTaskLogOrder(taskLogId, 0);
			//重新排序队列中的任务
			log.info("--execute updateExecuteLogOrderInQueue");
			RuleExecLogService.getInstance().updateTaskLogOrderInQueue();
			log.info("--execute judgeCaseUpdate");
			// Only a case that is not being updated (NONE) or whose update has finished
			// (UPDATE_END) may run; any other status fails the task with that status name.
			if (!(ruleCase.getStatus()==CaseUpdateStatusEnum.NONE
					||ruleCase.getStatus()==CaseUpdateStatusEnum.UPDATE_END)) {
				throw new RuleCaseUpdateStatusException(ruleCase.getStatus().getName());
			}
			log.info("--execute execCase");
			execCase(caseLogId);
			log.info("--execute execCase end");
			// Success is written first; if the following cancel check throws the cancel exception,
			// the handler below replaces it with the cancelled status.
			updateExecLogStatus(taskLogId,
					ResManager.loadKDString("执行成功", "RuleCase_27", "epm-eb-formplugin"),
					ReportRuleExecStatusEnum.EXEC_END.getCode());
			//再判断任务是否取消了
			RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
		} catch (RuleCaseExecCancelException executeCancelException) {
			log.info("--execute executeCancelException");
			log.error(executeCancelException);
			// No message is stored for a cancelled task, only the cancelled status code.
			updateExecLogStatus(taskLogId, null, ReportRuleExecStatusEnum.EXEC_CANCEL_END.getCode());
		} catch (RuleCaseUpdateStatusException ruleCaseUpdateStatusException) {
			log.info("--execute cancel ruleCase's status is " + ruleCase.getStatus().getName());
			log.error(ruleCaseUpdateStatusException);
			updateExecLogStatus(taskLogId,
					ResManager.loadResFormat( "规则方案状态为【%1】，不允许执行","RuleCase_28", "epm-eb-formplugin",
							ruleCase.getStatus().getName()),
					ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
		} catch (Exception e) {
			log.info("--execute error");
			log.error(e);
			// Any other failure, including TooMuchNumberException and errors rethrown by
			// executeOneRule, stores the exception message with the failed status.
			updateExecLogStatus(taskLogId, ThrowableHelper.getMessage(e), ReportRuleExecStatusEnum.EXEC_FAIL.getCode());
		}
	}

	/**
	 * Ids of rules named in the off-successor map of rules already executed; executeOneRule adds
	 * to it and execCase runs them after the case rows. The setter replaces the whole set.
	 */
	private Set<String> allRefOffsetRule = new HashSet<>(16);

	public void setAllRefOffsetRule(Set<String> allRefOffsetRule) {
		this.allRefOffsetRule = allRefOffsetRule;
	}

	/**
	 * Loads the rule cache, model cache, views, member properties, variable values, lock checker
	 * and config once, so every rule in the case reads the same snapshot through one
	 * RuleExecContext.
	 */
	private void execCase(Long caseLogId) {
		RuleCacheContext context = RuleCacheService.getInstance().listRuleFromLocalCache(ruleCase.getBizModelId());
		Map<String, Set<String>> offSuccessorMap = context.getOffSuccessorMap();
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleCase.getModelId());
		Map<String, Long> viewMap = modelCache.getViewsByBusModel(ruleCase.getBizModelId());
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(ruleCase.getModelId());
		Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(
				ProcessTypeEnum.RULE.getIndex(), this.ruleCase.getModelId());
		IDataLockChecker checker = DataLockService.getInstance().getCheckerByBizModel(ruleCase.getModelId(),
				ruleCase.getBizModelId());
		ExecuteRuleConfig execConfig = getConfig(ruleCase.getModelId());
		Set<String> logExecutedRules = Sets.newHashSet();
		// On resume, the detail rows under the earlier case log give the numbers of rules already
		// done; without a resume id the set stays empty and every row runs.
		if (null != caseLogId) {
			QFilter filter = new QFilter("mainlog", "=", caseLogId);
			DynamicObjectCollection logDets = QueryServiceHelper.query("eb_rulecaselogdetaill", "bizrule",
					filter.toArray());
			logExecutedRules = logDets.stream().map(e -> e.getString("bizrule")).collect(Collectors.toSet());
		}
		RuleExecContext ruleExecContext = new RuleExecContext(modelCache, viewMap, memberPropCache, varValues,
				checker, execConfig, offSuccessorMap);

		// One-based position shared by skipped rows, executed rows and the offset rules run
		// afterwards; it orders the detail logs and drives the progress ratio.
		int index = 1;
		for (RuleRow ruleRow : ruleCase.getRowList()) {
			// A skipped rule still gets a detail log marked EXEC_END, so the resumed run shows
			// every row of the case.
			if (logExecutedRules.contains(ruleRow.getRuleDto().getNumber())) {
				log.info("--跳过规则：" + ruleRow.getRuleDto().getNumber());
				Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index,
						detailLog.toString());
				RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END,
						detailLog.toString());
				index++;
			} else {
				executeOneRule(ruleRow, index, ruleExecContext);
				index++;
			}
		}
		// 对于公式被引用未执行的规则，自动执行
		if (!allRefOffsetRule.isEmpty()) {
			log.info("--execute offsetRule");
			List<RuleDto> ruleDtoList = context.getRuleDtoList();
			// toMap throws IllegalStateException if two cached rules share an id.
			Map<Long, RuleDto> ruleDtoMap = ruleDtoList.stream()
					.collect(Collectors.toMap(RuleDto::getId, v -> v));
			MutableGraph<GraphNode> totalGraph = RuleGraphService.getInstance()
					.getDagGraphByBizmodel(ruleCase.getBizModelId());
			Set<GraphNode> nodeSet = new HashSet<>(16);
			// The set is read once here, so ids that executeOneRule adds during this phase are not
			// part of the subgraph and are not run.
			for (String ruleId : allRefOffsetRule) {
				nodeSet.add(new GraphNode(Long.parseLong(ruleId), ""));
			}
			// Guava keeps only these nodes and the edges between them; each id must be a node of
			// the full graph or Guava rejects it.
			MutableGraph<GraphNode> childGraph = Graphs.inducedSubgraph(totalGraph, nodeSet);
			// Peels the subgraph layer by layer: every node getZeroNodes returns is run and
			// removed, which exposes the next layer, until no node is left.
			while (!childGraph.nodes().isEmpty()) {
				Set<GraphNode> zeroNodes = RuleGraphService.getInstance().getZeroNodes(childGraph);
				for (GraphNode zeroNode : zeroNodes) {
					RuleDto ruleDto = ruleDtoMap.get(zeroNode.getNodeId());
					// Both flags stay set on the shared context, so each offset rule collects
					// changed cells and pushes them on to dependent calculation.
					ruleExecContext.getExecConfig().setCollectResult(true);
					ruleExecContext.setPushRuleExecution(true);
					executeOneRule(new RuleRow(ruleDto), index, ruleExecContext);
					index++;
					childGraph.removeNode(zeroNode);
				}
			}
		}
	}

	/**
	 * Narrows the rule's range, routes it by right side and check result, writes the detail log,
	 * and reports progress in the finally block even when the rule fails.
	 */
	private void executeOneRule(RuleRow ruleRow, int index, RuleExecContext ruleExecContext) {
		// Each rule starts a fresh log text; the opening line records the rule number and whether
		// changed data is being collected.
		detailLog.setLength(0);
		detailLog.append(ResManager.loadResFormat("当前执行规则【%1】,采集变动数据参数【%2】", "RuleCase_27",
				"epm-eb-formplugin", ruleRow.getRuleDto().getNumber(), ruleExecContext.getExecConfig().isCollectResult()));
		Long detailLogId = RuleExecLogService.getInstance().createDetailLog(taskLogId, ruleRow, index,
					detailLog.toString());
		RuleDto ruleDto = ruleRow.getRuleDto();
		try {
			// The off-successor map is keyed by the rule id as a string; those successors are
			// queued for the offset phase in execCase.
			Set<String> offRefRule = ruleExecContext.getOffSuccessorMap().get(ruleDto.getId() + "");
			if (null != offRefRule && !offRefRule.isEmpty()) {
				allRefOffsetRule.addAll(offRefRule);
			}
			Long dataSetId = ruleDto.getDataSetId();
			Map<String, Set<String>> fillExecRange = ruleRow.getFillExecRange();
			// A precomputed fill range on the row wins; otherwise it is built from the row's
			// member conditions.
			if (fillExecRange == null) {
				fillExecRange = analyzeExecRange(ruleRow, ruleExecContext.getModelCache(), ruleExecContext.getViewMap(),
						ruleExecContext.getMemberPropCache(), ruleExecContext.getVarValues());
			}
			// First intersects with the formula's left members, then keeps only leaf members;
			// either step throws RuleRangeNoLeafException when a dimension ends up empty.
			Map<String, Set<String>> realExecRange = analyzeRealExecRange(ruleDto, fillExecRange,
					ruleExecContext.getViewMap(), ruleExecContext.getModelCache());
			realExecRange = filterLeafScope(ruleDto, realExecRange, dataSetId, ruleExecContext.getModelCache());
			appendDetailLog(
					ResManager.loadResFormat("规则(%1)执行范围【%2】", "RuleCase_29", "epm-eb-formplugin", ruleDto.getNumber(), realExecRange));
			RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, realExecRange);
			// The formula is parsed into a tree and its top node is cast to a binary expression
			// whose right side is the value being assigned.
			Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
			parse2RPN.parse();
			BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();

			// A right side of literal null or 0 means the target cells are cleared instead of
			// calculated.
			if (analyzeRightIsNull(binaryExpr.getRight())) {//右式是null或0则删除数据
				doClearData(ruleExecContext.getModelCache(), realExecRange, ruleDto);
			} else {
				// A literal number on the right would write a value into every cell of the range,
				// so the range is capped: three dimensions of 200, 100 and 60 members give
				// 1,200,000 cells, above CHECKRANGE, and the rule fails.
				if (analyzeRightHasNumber(binaryExpr)) {
					if (calcDescartes(realExecRange).compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
						throw new TooMuchNumberException(
								ResManager.loadResFormat("规则(%1)右式含有实数,执行范围笛卡尔积(%2)超过允许大小(%3),执行该规则会对数据库与系统后续运维造成很大影响,请优化。",
										"RuleCase_30", "epm-eb-formplugin", ruleDto.getNumber(), calcDescartes(realExecRange),
										CHECKRANGE));
					}
				}

				// The check result picks the route: OlapCalc for a simple rule, AllDataLock to
				// skip, PartDataLock or AlgoCalc for the algo engine.
				CheckResult checkRes = CheckRuleSimpleUtils.check(ruleExecContext.getModelCache(), ruleDto, realExecRange,
						ruleExecContext.getChecker(), true);

				if (CheckResult.OlapCalc == checkRes) {  // 简单规则直接传给多维
					int customShrekPage = ruleExecContext.getExecConfig().getCustomShrekPage();
					appendDetailLog(ResManager.loadResFormat("规则为简单规则，传给多维库计算",
							"RuleCase_31", "epm-eb-formplugin"));
					List<Map<String, Set<String>>> pageList;
					// A positive custom page size splits the range with PageUtil; zero or less
					// sends the whole range in a single request.
					if(customShrekPage > 0){
						pageList = PageUtil.getPageMapExcludeBp(realExecRange, customShrekPage, Integer.MAX_VALUE);
					}else {
						pageList = Collections.singletonList(realExecRange);
					}
					log.info("多维计算分页大小：" + customShrekPage + ",分页数：" + pageList.size());
					for(Map<String, Set<String>> sub : pageList){
						// Each page is its own calculation request for this single rule, and its
						// changed cells are pushed and logged before the next page runs.
						AlgoCalcRequest request = new AlgoCalcRequest(
								ruleCase.getModelId(),
								dataSetId,
								sub,
								Collections.singletonList(ruleDto));
						CalcBizTemplate calcBizTemplate = CalcBizTemplate.newInstance();
						calcBizTemplate.setCalcOneRule(true);
						calcBizTemplate.setReturnChangeData(ruleExecContext.getExecConfig().isCollectResult());
						OlapWriteOption writeOption = new OlapWriteOption();
						// Asks the multidimensional write to save unaggregated data as well.
						writeOption.setSaveUnAggData(true);
						calcBizTemplate.setWriteOption(writeOption);
						List<BGCell> changeCells = calcBizTemplate.doService(request);
						handlerPushToRuleExecution(dataSetId, changeCells, ruleExecContext);
						appendChangeCellToDetailLog(ruleExecContext.getExecConfig(),0,changeCells);
					}

				} else if (CheckResult.AllDataLock == checkRes) {
					appendDetailLog(ResManager.loadResFormat("执行范围全部锁定了，跳过当前规则",
							"RuleCase_31", "epm-eb-formplugin", ruleDto.getNumber(), realExecRange));
				} else if (CheckResult.PartDataLock == checkRes || CheckResult.AlgoCalc == checkRes) {
					List<Map<String, Set<String>>> pageList = Lists.newArrayList();
					// The cartesian product of the range decides whether it is first trimmed per
					// partition dimension or paged directly by the configured page size.
					BigInteger descartes = calcDescartes(realExecRange);
					appendDetailLog(ResManager.loadResFormat("规则为复杂规则/部分数据被锁定，传给algo引擎计算，笛卡尔积【%1】",
							"RuleCase_32", "epm-eb-formplugin",descartes.toString()));
					if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
						appendDetailLog(ResManager.loadResFormat("规则计算笛卡尔积大于参数[%1],开始进行优化",
								"RuleCase_33", "epm-eb-formplugin",CHECKRANGE));
						List<Map<String, Set<String>>> execRange = optimizeByEntity(ruleExecContext.getModelCache(), dataSetId, realExecRange,
								ruleDto, binaryExpr,ruleExecContext.getExecConfig());
						appendDetailLog(ResManager.loadResFormat("优化后执行集合如下[%1]", "RuleCase_34",
								"epm-eb-formplugin", execRange));
						for (Map<String, Set<String>> map : execRange) {
							// Each trimmed range is paged separately, and all pages of all ranges
							// are gathered into one list.
							pageList.addAll(PageUtil.getPageMapExcludeBp(map, 0, ruleExecContext.getExecConfig().getPageSize()));
						}
					} else {
						pageList = PageUtil.getPageMapExcludeBp(realExecRange, 0, ruleExecContext.getExecConfig().getPageSize());
					}
					appendDetailLog(ResManager.loadResFormat("分页数(%1)", "RuleCase_35", "epm-eb-formplugin", pageList.size()));
					int i = 1;
					// Pages are numbered from 1 for the change log, and cancellation is checked
					// once every tenth page across the whole run.
					for (Map<String, Set<String>> execRange : pageList) {
						List<BGCell> currChangeCell = OlapCommService.getInstance().calcAndSave(new AlgoCalcRequest(ruleCase.getModelId(), dataSetId,
										execRange, Collections.singletonList(ruleDto)));
						handlerPushToRuleExecution(dataSetId, currChangeCell, ruleExecContext);// 重复计算
						appendChangeCellToDetailLog(ruleExecContext.getExecConfig(),i++,currChangeCell);
						judgeTaskCancel();
					}
				}
			}
			appendDetailLog(
					ResManager.loadResFormat("规则【%1】执行结束", "RuleCase_36", "epm-eb-formplugin", ruleDto.getNumber()));
			RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END,
					detailLog.toString());


		} catch (RuleRangeNoLeafException e) {
			appendDetailLog(e.getMessage());
			RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_END,
					detailLog.toString());
		} catch (TooMuchNumberException e) {
			appendDetailLog(e.getMessage());
			RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL,
					detailLog.toString());
			throw e;
		} catch (Exception e) {
			appendDetailLog(ResManager.loadResFormat("规则【%1】执行出错【%2】", "RuleCase_37", "epm-eb-formplugin",
					ruleDto.getNumber(), ThrowableHelper.getMessage(e)));
			RuleExecLogService.getInstance().updateDetailLogStatus(detailLogId, DetailRuleExecStatusEnum.EXEC_FAIL,
					detailLog.toString());
			throw e;
		} finally {
			// Progress is index over row count, capped at 100% for offset rules beyond the rows;
			// for example 3 of 8 gives 37.5, rounded to "38%".
			String process = getRatio(Math.min(index, ruleCase.getRowList().size()), ruleCase.getRowList().size());
			RuleExecLogService.getInstance().updateExecLogProgress(taskLogId, process);
		}
		// 判断任务是否取消了
		RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
	}

	/**
	 * Changed cells are passed on to dependent-rule calculation only when there are some and
	 * either the context push flag or the caseToExecution setting is on.
	 */
	private void handlerPushToRuleExecution(Long dataSetId, List<BGCell> changeCells,
			RuleExecContext ruleExecContext) {
		if (CollectionUtils.isEmpty(changeCells) || !(ruleExecContext.isPushRuleExecution()
				|| ruleExecContext.getExecConfig().getCaseToExecution())) {
			return;
		}
		appendDetailLog(ResManager.loadResFormat("推变动单元格到依赖计算", "RuleCase_38", "epm-eb-formplugin"));
		RuleExecutionService.getInstance().executeRuleChain(null, dataSetId, ruleCase.getModelId(), changeCells,
				RuleExecuteTypeEnum.REPEAT_CALC.getType());
	}

	/**
	 * Runs only when result collection is on; page 0 comes from the multidimensional route and is
	 * logged even when empty, while numbered algo pages with no changes are left out.
	 */
	private void appendChangeCellToDetailLog(ExecuteRuleConfig config, int page, List<BGCell> changeCells) {

		if(!config.isCollectResult()){
			return;
		}
		if (page < 1) {
			appendDetailLog(ResManager.loadResFormat("修改行数[%1],结果采样:", "RuleCase_39", "epm-eb-formplugin",changeCells.size()));
			logChangeCell(changeCells);
		} else {
			if(changeCells.size()==0){
				return;
			}
			appendDetailLog(ResManager.loadResFormat("第[%1]页,修改行数[%2],结果采样:", "RuleCase_40", "epm-eb-formplugin",page,changeCells.size()));
			logChangeCell(changeCells);
		}
	}

	/**
	 * At most the first five changed cells are written into the detail log as JSON samples.
	 */
	private String logChangeCell(List<BGCell> changeCells) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < Math.min(changeCells.size(), 5); i++) {
			appendDetailLog(JSON.toJSONString(changeCells.get(i)));
		}
		return sb.toString();
	}

	/**
	 * 获取明细成员
	 */
	private Map<String, Set<String>> filterLeafScope(RuleDto ruleDto, Map<String, Set<String>> ruleScope,
													 Long dataSetId, IModelCacheHelper modelCache) {

		// Member lookups here use the dataset's views, while analyzeRealExecRange uses the
		// business model's views.
		Map<String, Set<String>> leafScope = new HashMap<>(16);
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(dataSetId);
		for (Map.Entry<String, Set<String>> entry : ruleScope.entrySet()) {
			String dimNumber = entry.getKey();
			Set<String> members = entry.getValue();
			Set<String> leafMembers = new HashSet<>(members.size());
			for (String memberNumber : members) {
				Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber);
				if (member.isLeaf()) {
					leafMembers.add(memberNumber);
				}
			}
			// One dimension without a leaf member is enough to skip the whole rule.
			if (leafMembers.isEmpty()) {
				throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则(%1)执行范围中，维度(%2)的范围没有明细成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin",
						ruleDto.getNumber(), dimNumber));
			} else {
				leafScope.put(dimNumber, leafMembers);
			}
		}
		return leafScope;
	}

	/**
	 * 执行进度,转为整数百分比字符串
	 */
	public String getRatio(Integer number1, Integer number2) {
		// Pattern "0" prints whole numbers; a zero total returns "0%" rather than dividing by
		// zero.
		DecimalFormat df = new DecimalFormat("0");
		if (number2 != 0) {
			return df.format((float) ((double) number1 / number2) * 100) + "%";
		}
		return "0%";
	}

	/**
	 * Counts calls to judgeTaskCancel across every rule this instance runs, so the tenth-call
	 * rhythm carries over between rules.
	 */
	private int judgeTime = 0;// 获取任务是否取消，降低查询频率

	/**
	 * Largest cartesian product allowed before a literal-number rule fails or an algo range is
	 * trimmed by partition.
	 */
	private static final long	CHECKRANGE	= 1000000L;

	/**
	 * Only every tenth call queries the task state, which cuts the number of cancellation queries
	 * during long page loops.
	 */
	private void judgeTaskCancel() {
		judgeTime++;
		if (judgeTime % 10 == 0)
			RuleCaseExecExceptionHelper.getInstance().judgeTaskCancel(taskLogId);
	}

	// 优化以组织为集合单位 性能
	private static final String partDimension = SysDimensionEnum.Entity.getNumber();

	/**
	 * Splits a large range into chunks of one partition dimension and lets the formula trim each
	 * chunk, returning only the chunks that still hold cells to calculate.
	 */
	private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId,
			Map<String, Set<String>> queryMemberMap, RuleDto ruleDto, BinaryExpr expr,ExecuteRuleConfig executeRuleConfig) {
		// Trimming needs the right side's page members; without them the range cannot be split and
		// the rule fails.
		if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
			throw new KDBizException(ResManager.loadKDString("不允许插入超过[%1]的实数",	"RuleCase_42", "epm-eb-formplugin", CHECKRANGE));
		}

		Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);

		String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
		String _partDimension = partDimension;
		Set<String> entitySet = queryMemberMap.get(_partDimension);
		Long mainDimensionId = ruleDto.getMainDimensionId();
		Dimension dimension = modelCache.getDimension(mainDimensionId);

		// Entity is the partition dimension unless it has over 2000 members or is the formula's
		// main dimension; then the largest dimension with at most 2000 members, excluding budget
		// period and the main dimension, is chosen. Example: Entity 3000, Account 150, Product 800
		// gives Product.
		int maxSize = 0;
		//组织数不超过2000且组织不是公式维度时,直接按组织拆分
		if (entitySet.size() > 2000 || (dimension != null && dimension.getNumber().equals(_partDimension))) {
			//改取成员数不超过2000的维度中成员最多的维度
			for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
				String dimNumber = entry.getKey();
				int size = entry.getValue().size();
				//排除公式维度和预算期间
				if ((size <= 2000) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) &&
						(dimension == null || !dimension.getNumber().equals(dimNumber))) {
					if (size > maxSize) {
						maxSize = size;
						_partDimension = dimNumber;
						entitySet = entry.getValue();
					}
				}
			}
		}

		Evaluator evaluator = new Evaluator(_partDimension, ruleDto, modelCache, dimensionNums, dataSet);
		List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());

		List<List<String>> entitypartition;
		// Chunks are sized so their count does not exceed the max execute time: 2500 members with
		// a maximum of 100 give chunks of 26 and 97 chunks; otherwise one chunk holds all members.
		if(entitySet.size()>executeRuleConfig.getMaxExecuteTime()) {	//成员数超过最大执行次数时按该次数分组
			int pageSize = entitySet.size() / executeRuleConfig.getMaxExecuteTime() +1;
			entitypartition = Lists.partition(new ArrayList<>(entitySet),pageSize);
		} else {
			entitypartition = Lists.partition(new ArrayList<>(entitySet), entitySet.size());
		}
		for (List<String> entitys : entitypartition) {
			// Clears what the evaluator collected for the previous chunk before this chunk is
			// analysed.
			evaluator.clearCollect();
			// Copies the map so that only this chunk's partition members replace the full set.
			Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
			partEntityMap.put(_partDimension, Sets.newHashSet(entitys));
			// A null result means no trimming applies and the chunk is kept whole; an empty map,
			// or one holding only the "ignore" key, means everything was trimmed and the chunk is
			// dropped.
			Map<String, Set<String>> hasTrimMap = expr.analyzeRange(partEntityMap, evaluator);
			if (hasTrimMap == null) { // 不能裁剪
				returnCollection.add(partEntityMap);
			} else if (hasTrimMap.isEmpty() || (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey()))) {
				// 全部剪完了
				continue;
			} else {
				// 加入集合
				returnCollection.add(hasTrimMap);
			}
		}

		return returnCollection;
	}

	/**
	 * Multiplies the member counts of all dimensions; BigInteger keeps large products from
	 * overflowing, and an empty map gives 1. Sizes 10, 20 and 5 give 1000.
	 */
	private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap) {
		BigInteger descartes = new BigInteger("1");
		for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
			descartes = descartes.multiply(new BigInteger(String.valueOf(entry.getValue().size())));
		}
		return descartes;
	}

	/**
	 * 右式是null或0
	 */
	private void doClearData(IModelCacheHelper modelCache, Map<String, Set<String>> realExecRange, RuleDto ruleDto) {
		// Deletes every cell in the range from the cube of the rule's dataset.
		appendDetailLog(ResManager.loadResFormat("右式为null或0，执行数据删除", "RuleCase_43", "epm-eb-formplugin"));
		Model model = modelCache.getModelobj();
		Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(ruleDto.getDataSetId());
		BgmdShrekDao.getInstance().delete(model, ShrekOlapUtils.getCubeNumber(dataSet), realExecRange);
	}

	/**
	 * Reads the rule control parameters of the model; a missing key leaves the ExecuteRuleConfig
	 * default, and casetoexecution, collectresult and maxexecutetime are cast directly to Boolean
	 * or Integer.
	 */
	private ExecuteRuleConfig getConfig(long modelId) {
		ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();
		Map<String, Object> paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
		if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("casetoexecution"))) {
			boolean caseToExecution = (Boolean) paramMap.get("casetoexecution");
			executeRuleConfig.setCaseToExecution(caseToExecution);
		}
		if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("maxexecutetime"))) {
			Integer maxexecutetime = (Integer) paramMap.get("maxexecutetime");
			executeRuleConfig.setMaxExecuteTime(maxexecutetime);
		}
		if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("collectresult"))) {
			boolean collectresult = (Boolean) paramMap.get("collectresult");
			executeRuleConfig.setCollectResult(collectresult);
		}
		if(Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("custom_shrek_page"))){
			// An unparsable value is logged and leaves 0, which means no custom paging.
			String customShrekPageStr = MapUtils.getString(paramMap,"custom_shrek_page", "0");
			int customShrekPage = 0;
			try{
				customShrekPage = Integer.parseInt(customShrekPageStr);
			}catch (NumberFormatException ignore){
				log.warn("多维计算按组织分页参数取值失败");
			}
			executeRuleConfig.setCustomShrekPage(customShrekPage);
		}
		return executeRuleConfig;
	}

	/**
	 * Entries are separated by CRLF, with no separator before the first one.
	 */
	private void appendDetailLog(String log) {
		if (detailLog.length() != 0) {
			detailLog.append("\r\n");
		}
		detailLog.append(log);
	}

	/**
	 * Only a word that renders as null in any case, or a number that renders exactly as "0",
	 * counts; a number such as "0.0" does not.
	 */
	private boolean analyzeRightIsNull(IExpress right) {
		if ((right instanceof WordExpr && "null".equalsIgnoreCase(((WordExpr) right).toMdx()))
				|| (right instanceof NumberExpr && "0".equalsIgnoreCase(((NumberExpr) right).toMdx()))) {
			return true;
		}
		return false;
	}

	private boolean analyzeRightHasNumber(BinaryExpr binaryExpr) {
		return binaryExpr.getRight().checkRightHasNumber();
	}

	/**
	 * For each dimension of the dataset: with no left members and no selection, all leaves of the
	 * dimension are used; with one side only, that side is used; with both, the intersection is
	 * used. For example left {A,B,C} and selected {B,C,D} give {B,C}.
	 */
	private Map<String, Set<String>> analyzeRealExecRange(RuleDto ruleDto, Map<String, Set<String>> fillExecRange,
														  Map<String, Long> viewMap, IModelCacheHelper modelCache) {
		Map<String, Set<String>> realExecRange = new HashMap<>(16);
		// 全量范围
		String[] dimensionNums = modelCache.getDimensionNums(ruleDto.getDataSetId());
		// 从引擎找到的范围
		Map<String, Set<String>> leftMembers = ruleDto.getLeftMembers();
		for (String dimensionNum : dimensionNums) {
			HashSet<String> dimRef = new HashSet<>();
			realExecRange.put(dimensionNum, dimRef);
			Set<String> ruleMembers = leftMembers.get(dimensionNum);
			Set<String> selectMembers = fillExecRange.get(dimensionNum);
			if (ruleMembers == null && selectMembers == null) {
				// The dimension number serves as the root member number, and ALL_DETAIL expands it
				// to its descendants before the leaf filter.
				Long viewId = viewMap.get(dimensionNum);
				List<Member> member = modelCache.getMember(dimensionNum, viewId, dimensionNum,
						RangeEnum.ALL_DETAIL.getIndex());
				Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
						.collect(Collectors.toSet());
				dimRef.addAll(memberRef);
			} else if (selectMembers == null) {
				dimRef.addAll(ruleMembers);
			} else if (ruleMembers == null) {
				dimRef.addAll(selectMembers);
			} else {
				dimRef.addAll(ruleMembers);
				dimRef.retainAll(selectMembers);
			}
			// An empty result for any dimension skips the rule through RuleRangeNoLeafException.
			if (dimRef.isEmpty()) {
				throw new RuleRangeNoLeafException(ResManager.loadResFormat("规则(%1)执行范围中，维度(%2)的范围没有明细成员，跳过当前规则。", "RuleCase_41", "epm-eb-formplugin",
						ruleDto.getNumber(), dimensionNum));
			}
		}
		return realExecRange;
	}

	/**
	 * Turns the row's member conditions into leaf member numbers per dimension; dimensions without
	 * conditions are left out, and a null condition map gives an empty range.
	 */
	public Map<String, Set<String>> analyzeExecRange(RuleRow ruleRow, IModelCacheHelper modelCache,
													 Map<String, Long> viewMap, MemberPropCache memberPropCache,
													 Map<String, Map<String, Set<String>>> varValues) {
		Map<String, Set<String>> fillExecRange = new HashMap<>();
		Map<String, List<MemberCondition>> execRange = ruleRow.getExecRange();
		if (execRange != null) {
			for (Map.Entry<String, List<MemberCondition>> entry : execRange.entrySet()) {
				String dimensionNum = entry.getKey();
				Long viewId = viewMap.get(dimensionNum);
				List<MemberCondition> memberList = entry.getValue();
				HashSet<String> dimRef = new HashSet<>();
				fillExecRange.put(dimensionNum, dimRef);
				for (MemberCondition memberCondition : memberList) {
					// Property conditions look up the value by dimension and long number joined
					// with "!", then take the leaf members carrying that value.
					if (memberCondition.isProp()) {
						CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(
								memberPropCache, String.join("!", dimensionNum, memberCondition.getLongnumber()));
						List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache, memberPropCache,
								viewId, customPropertyValue);
						Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(Member::getNumber)
								.collect(Collectors.toSet());
						dimRef.addAll(memberRef);
					} else {
						// A variable needs budget-period values; without them the rule fails with
						// the unassigned-variable message.
						if (TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)) {
							if (varValues == null
									|| !varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
								throw new KDBizException(ResManager.loadResFormat(
										"规则%s中存在未被赋值的变量，请在规则列表中进行赋值", "RuleJsUtils_0",
										"epm-eb-formplugin", ruleRow.getRuleDto().getNumber()));
							}
							String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值",
									"RuleJsUtils_0", "epm-eb-formplugin",
									memberCondition.getNumber() == null ? "" : memberCondition.getNumber());
							Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(ruleCase.getModelId(),
									memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues,
									msg);
							for (String memberNumber : memberNumbers) {
								String range = memberCondition.getRange();
								// The condition's range is parsed as an integer, so a non-numeric
								// range throws NumberFormatException.
								List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber,
										Integer.parseInt(range));
								Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
										.collect(Collectors.toSet());
								dimRef.addAll(memberRef);
							}
						} else {
							String number = memberCondition.getNumber();
							String range = memberCondition.getRange();
							List<Member> member = modelCache.getMember(dimensionNum, viewId, number,
									Integer.parseInt(range));
							Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber)
									.collect(Collectors.toSet());
							dimRef.addAll(memberRef);
						}
					}
				}
			}
		}
		return fillExecRange;
	}
	/**
	 * Passes null as the second argument, so only the code and message of the task log are
	 * written.
	 */
	public void updateExecLogStatus(Long taskLogId, String message, String code) {
		RuleExecLogService.getInstance().updateExecStatus(taskLogId, null, code, message);
	}

}
