/*
 * Runs budget business rules, singly or as saved execution cases, against OLAP data sets, and
 * tracks each run in an eb_executecaserecord record. A caller first gets a record from
 * checkHasRunningAndSetLog, which queues it as WAITING when the model already has a RUNNING
 * record. executeForForm then runs the case and keeps claiming that model's WAITING records,
 * oldest first. For each rule, executeOne resolves a dimension-to-leaf-member map, then either
 * deletes data or splits the range into pages that OlapCommService calculates and saves. Progress,
 * log text and cancellation go through the shared record, which is reloaded and re-saved as pages
 * finish; a cancel ends the run with ExecuteCaseException. Cases themselves are saved, loaded and
 * deleted in eb_bizruledimfilter.
 */
package kd.epm.eb.formplugin.rulemanage.ruleexecute.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.utils.PageUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ParamTreeTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.f7.FormulaCondition;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCase;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteCaseException;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteLog;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecutePageDomain;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteRuleConfig;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteStatusEnum;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.domain.ExecuteVo;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.util.ExecuteRuleUtils;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.impl.bizrule.RuleService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.dao.RuleManageJsonUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.NumberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.WordExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * Stateless singleton: every piece of per-run state (progress share, current rule index, page
 * counter, record, log text) lives in the ExecuteLog passed between methods, so one instance
 * serves concurrent runs.
 */
public class ExecuteRuleServiceImpl {

    private static final Log log = LogFactory.getLog(ExecuteRuleServiceImpl.class);

    private static final String SYSTEM = "epm-eb-formplugin";

    /**
     * Created eagerly; the private constructor makes getInstance the only way to obtain it.
     */
    private static final ExecuteRuleServiceImpl instance = new ExecuteRuleServiceImpl();
    private static final long MAX_LOCK_TIME = 2 * 1000L;
    /**
     * 用户后台定时器检查间隔
     */
    private static final int HEART_RATE = 20 * 60 * 1000;

    private static final IOlapServiceCaller olapService = new OlapServiceCaller();

    /**
     * Prefix for every server log line here, and the name given to each run's LogStats.
     */
    private static final String logsuff = "executecase-log";
    /**
     * 笛卡尔积检查点
     */
    private static final long CHECKRANGE = 1000000;


    /**
     * Default pivot dimension for optimizeByEntity, which copies it into a local of the same name
     * so it can switch to another dimension for one rule.
     */
    private static final String partDimension = SysDimensionEnum.Entity.getNumber();

    private ExecuteRuleServiceImpl() {
    }

    public static ExecuteRuleServiceImpl getInstance() {
        return instance;
    }

    /**
     * 为单据执行
     * @param pageDomain
     * @param logDoj
     */
    public void executeForForm(ExecutePageDomain pageDomain, DynamicObject logDoj) {

        // Runs the given case, then repeatedly claims the next WAITING record of the same model
        // and runs it too; the loop stops only when checkHasNext finds none. checkHasNext has
        // already saved the claimed record as RUNNING before it is executed here.
        do {
            executeCase(pageDomain, logDoj);
            // 尝试去获取下一个记录
            logDoj = checkHasNext(pageDomain.getModelId());
            if (logDoj != null) {
                // 取出dj 进行反序列化
                try {
                    // The queued record's executelog holds the ExecutePageDomain JSON written by
                    // checkHasRunningAndSetLog; once read, it is replaced on the in-memory record
                    // with a blank so it is not kept as the run's log.
                    pageDomain = JsonUtils.readValue(logDoj.getString("executelog"), new TypeReference<ExecutePageDomain>() {
                    });
                    logDoj.set("executelog", " ");
                } catch (Exception e) {
                    // A record whose parameters cannot be read is saved as FAILED with a localized
                    // message.
                    updateRecord(logDoj, null, ExecuteStatusEnum.FAILED.getIndex(), 0, ResManager.loadKDString("页面参数反序列化失败","ExecuteRuleServiceImpl_0",SYSTEM,new Object[0]));
                }

            }

        } while (logDoj != null);

    }

    /**
     * 执行方案, 涉及读取对象信息以及状态信息
     * @param pageDomain
     * @param logDoj
     */
    public void executeCase(ExecutePageDomain pageDomain, DynamicObject logDoj) {

        // "null" is only a display value for log lines when the domain carries no saved case.
        String caseNumber = pageDomain.getExecuteCase() != null ? pageDomain.getExecuteCase().getNumber() : "null";
        // Collects the messages of the whole run; its text is what later saves write to the
        // record's executelog.
        LogStats logStats = new LogStats(logsuff);

        try {

            log.info(logsuff + ":" + ResManager.loadKDString("开始执行方案，方案编码：","ExecuteRuleServiceImpl_26",SYSTEM,new Object[0]) + caseNumber);
            // 是否成功
            boolean hasSuccess = true;

            // 获取缓存对象
            long modelId = pageDomain.getModelId();
            long bizModelId = pageDomain.getBizModelId();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

            // 获取执行对象
            List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();

            // 创建日志记录
            ExecuteLog executeLog = new ExecuteLog();

            // Each rule's share of the 100% progress bar. Example: 4 rules give 25.0 each, so
            // finishing rule index 2 reports (2 + 1) * 25 = 75%. The division is in double, so an
            // empty list gives Infinity instead of throwing, and the loop below then does not run.
            Double percentOfAll = 100.0 / executeVoList.size();
            executeLog.setAllPercent(percentOfAll);
            executeLog.setCaseNumber(caseNumber);
            executeLog.setLogDoj(logDoj);
            executeLog.setLogStats(logStats);
            executeLog.setQueryPageCount(0);


            // 从参数模型中获取配置信息
            ExecuteRuleConfig defaultConfig = createDefaultConfig(modelId);

            // 遍历执行vo
            for(int i=0; i< executeVoList.size(); i++) {
                executeLog.setNowPart(i);
                ExecuteVo executeVo = executeVoList.get(i);
                // executeOne is evaluated before the && so every rule still runs after an earlier
                // one has failed; the flag only remembers that some rule returned false.
                hasSuccess = executeOne(i, modelCache, bizModelId, executeVo, executeLog, defaultConfig) && hasSuccess;
            }

            // Skipped rules (deleted, disabled, empty range) return true, so PARTFAILED means at
            // least one page calculation threw. The count written is the list size, which
            // updateRecord ignores when it is 0.
            if (!hasSuccess) {
                updateRecord(executeLog.getLogDoj(), "100%", ExecuteStatusEnum.PARTFAILED.getIndex(), executeVoList.size(), logStats.toString());
            } else {
                updateRecord(executeLog.getLogDoj(), "100%", ExecuteStatusEnum.SUCCESS.getIndex(), executeVoList.size(), logStats.toString());
            }


            log.info(logsuff + ":" + ResManager.loadKDString("执行方案结束，方案编码：","ExecuteRuleServiceImpl_27",SYSTEM,new Object[0]) + caseNumber + logStats.toString());
        } catch (ExecuteCaseException executeCaseException) {
            logStats.addInfo(ResManager.loadKDString("取消方案执行","ExecuteRuleProcessPlugin_4",SYSTEM,new Object[0]));
            log.info(logsuff + ":" + ResManager.loadKDString("执行方案取消，方案编码：","ExecuteRuleServiceImpl_28",SYSTEM,new Object[0]) + caseNumber + logStats.toString());
        } catch (Exception e) {
            log.error(logsuff + ":" + ResManager.loadKDString("执行方案失败，方案编码：","ExecuteRuleServiceImpl_29",SYSTEM,new Object[0]) + caseNumber + e.getMessage());
            // Any other error marks the record FAILED with the full stack trace as its log text.
            updateRecord(logDoj, null, ExecuteStatusEnum.FAILED.getIndex(), 0, ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    private ExecuteRuleConfig createDefaultConfig(long modelId) {

        // Progress and cancellation are checked every third page.
        Integer selectCheckSize = 3;

        ExecuteRuleConfig executeRuleConfig = new ExecuteRuleConfig();

        // One page covers at most 1,000,000 cells of the dimension product.
        executeRuleConfig.setPageSize(1000000);
        executeRuleConfig.setCheckCancelSize(selectCheckSize);

        Map<String, Object> paramMap = ControlParamsSettingUtil.getParamMap(modelId, ParamTreeTypeEnum.BGMD_RULE.getCode());
        // When the rule control parameter is true, every saved page also triggers the dependent
        // rule chain in executeOne; absent or null leaves it false.
        boolean caseToExecution = false;
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("casetoexecution"))){
            // The parameter map values are cast directly, so they must already be Boolean and
            // Integer.
            caseToExecution = (boolean) paramMap.get("casetoexecution");
        }

        // Upper bound on how many pivot-member chunks optimizeByEntity may run the formula
        // analysis for; 30 unless the parameter sets it.
        Integer maxexecutetime = 30;
        executeRuleConfig.setCaseToExecution(caseToExecution);
        if (Objects.nonNull(paramMap) && Objects.nonNull(paramMap.get("maxexecutetime"))){
            maxexecutetime = (Integer) paramMap.get("maxexecutetime");
        }
        executeRuleConfig.setMaxExecuteTime(maxexecutetime);
        return executeRuleConfig;
    }

    /**
     * 执行单个规则
     * @param index
     * @param modelCache 缓存对象
     * @param bizModelId 业务模型id
     * @param executeVo 具体要执行的规则对象
     * @param executeLog 执行对象
     * @param executeRuleConfig 规则配置对象
     * @return 是否执行成功
     * @throws ExecuteCaseException
     */
    private boolean executeOne(int index, IModelCacheHelper modelCache, long bizModelId, ExecuteVo executeVo, ExecuteLog executeLog, ExecuteRuleConfig executeRuleConfig) throws ExecuteCaseException {

        Long modelId = modelCache.getModelobj().getId();
        // Dimension number to view id for this business model; used to resolve members inside the
        // right view.
        Map<String, Long> viewIds = modelCache.getViewsByBusModel(bizModelId);

        RuleDto ruleDto = executeVo.getRuleDto();

        // A vo without a RuleDto (rule gone or disabled when the case was loaded) is logged and
        // skipped but counts as a success.
        if (ruleDto == null) {
            log.error(logsuff + ":" + ResManager.loadKDString("执行方案部分失败，方案编码：","ExecuteRuleServiceImpl_30",SYSTEM,new Object[0]) + executeLog.getCaseNumber() + " "
                    + ResManager.loadKDString("规则已删除或规则未启用，规则ID：","ExecuteRuleServiceImpl_31",SYSTEM,new Object[0]) + executeVo.getRuleId());
            executeLog.getLogStats().addInfo(ResManager.loadKDString("方案为空","ExecuteRuleServiceImpl_37",SYSTEM,new Object[0]));
            return true;
        } else {
            // Reloads the rule so the run uses its current definition; an empty result means it
            // was deleted or disabled since the case was built, and it is skipped as success.
            List<RuleDto> ruleDtos = RuleService.getInstance().listRule(bizModelId, null, Collections.singletonList(ruleDto.getId()));
            if (ruleDtos.isEmpty()) {
                log.error(logsuff + ":" + ResManager.loadKDString("执行方案部分失败，方案编码：","ExecuteRuleServiceImpl_30",SYSTEM,new Object[0]) + executeLog.getCaseNumber() + " "
                        + ResManager.loadKDString("规则已删除或规则未启用，规则ID：","ExecuteRuleServiceImpl_31",SYSTEM,new Object[0]) + executeVo.getRuleId());
                executeLog.getLogStats().addInfo(ResManager.loadResFormat("跳过规则(%1),规则未启用.","ExecuteRuleServiceImpl_36",SYSTEM,ruleDto.getNumber()));
                return true;
            }
            ruleDto = ruleDtos.get(0);
        }


        String suffLog = logsuff + ResManager.loadResFormat(":执行方案，方案编码：%1,规则:%2","ExecuteRuleServiceImpl_4",SYSTEM,executeLog.getCaseNumber(), ruleDto.getNumber());
        log.info(suffLog);

        // 获取数据集id
        Long dataSetId = ruleDto.getDataSetId();
        // Precondition: a rule without a data set must have at least one Account member on its
        // left side; the data set of the first one found is used for the whole rule.
        if (dataSetId == null) {// 通过规则的科目获取数据集
            Set<String> accountSet = ruleDto.getLeftMembers().get(SysDimensionEnum.Account.getNumber());
            String tryOneAccountNumber = accountSet.iterator().next();
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), tryOneAccountNumber);
            dataSetId = member.getDatasetId();
        }

        // 获取执行维度成员Map
        Map<String, Set<String>> queryMemberMap = createQueryMemberMap(modelCache, executeVo, executeLog, viewIds, ruleDto, dataSetId);

        // null means createQueryMemberMap decided to skip the rule (non-leaf-only range,
        // unassigned variable, or a dimension with no leaf members); that is not a failure.
        if (queryMemberMap == null) {
            return true;
        }

        // The formula is parsed to RPN and its top node is expected to be a BinaryExpr whose right
        // side is the value assigned to the left.
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        BinaryExpr binaryExpr = (BinaryExpr)parse2RPN.getExpr();
        IExpress right = binaryExpr.getRight();
        // && binds tighter than ||, so this matches either a word "null" or the number "0" as the
        // whole right side. In both cases the cells are deleted rather than calculated.
        if (right instanceof WordExpr && "null".equalsIgnoreCase(((WordExpr) right).toMdx()) || right instanceof NumberExpr && "0".equalsIgnoreCase(((NumberExpr) right).toMdx())) {
            // 逻辑：如果公式的右式为null 等同于公式删除
            String logStr = ResManager.loadResFormat("规则(%1)右式为null，执行删除逻辑。","ExecuteRuleServiceImpl_34",SYSTEM,ruleDto.getNumber());
            executeLog.getLogStats().addInfo(logStr);

            // Metric is taken out of the filter and deletion runs once per metric over the
            // remaining dimensions; the map must contain a Metric entry here.
            Set<String> metrics = queryMemberMap.get(SysDimensionEnum.Metric.getNumber());
            queryMemberMap.remove(SysDimensionEnum.Metric.getNumber());
            // 逐个指标删除数据
            for (String metric : metrics) {
                ShrekOlapServiceHelper.deleteData(modelId, dataSetId, queryMemberMap, metric);
            }
            return true;
        }

        // 获取所要修改条件对应的笛卡尔积
        BigInteger descartes = calcDescartes(queryMemberMap);

        List<Map<String, Set<String>>> pageList = Lists.newArrayList();

        // Marks later OLAP saves on this thread as business-rule changes for the data audit.
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BizRule));

        // Example: Entity 500 × Account 100 × Period 12 × Version 2 = 1,200,000 > 1,000,000, so
        // the optimized path is taken; 500 × 100 × 12 = 600,000 would be paged directly.
        if (descartes.compareTo(new BigInteger(String.valueOf(CHECKRANGE))) > 0) {
            // 超出笛卡尔积阈值
            executeLog.getLogStats().addInfo(ResManager.loadResFormat("当前执行到第(%1)条规则(%2),笛卡尔积大小超过阈值(%3),进行以维度(%4)为轴，以数据库中右式数据为优化基准的算子优化逻辑...","ExecuteRuleServiceImpl_5",SYSTEM,index + 1, ruleDto.getNumber(), formatNumber(CHECKRANGE), partDimension));
            List<Map<String, Set<String>>> maps = optimizeByEntity(modelCache, dataSetId, queryMemberMap, ruleDto, executeLog, executeRuleConfig);
            // 对每个成员进行分页
            for (Map<String,Set<String>> map : maps) {
                // Each pruned map is split into page maps of at most the configured page size, and
                // all pages are run in one sequence.
                pageList.addAll(PageUtil.getPageMapExcludeBp(map,0,executeRuleConfig.getPageSize()));
            }
            // 输出分页之后的大小
            String logString = ResManager.loadResFormat("分页数(%1)","ExecuteRuleServiceImpl_6",SYSTEM, pageList.size());
            executeLog.getLogStats().addInfo(logString);
            // Pruning left nothing to execute: the rule is reported complete ((nowPart + 1) *
            // allPercent), cancellation is checked, and it counts as a success.
            if (pageList.isEmpty()) {
                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                double executeRate = (executeLog.getNowPart() + 1) * executeLog.getAllPercent();
                String executeProgress = decimalFormat.format(executeRate) + "%";
                checkRecordHasCancel(executeLog, executeProgress);
                return true;
            }
        } else {
            pageList = PageUtil.getPageMapExcludeBp(queryMemberMap, 0, executeRuleConfig.getPageSize());
            String logString = ResManager.loadResFormat("当前执行到第(%1)条规则(%2),笛卡尔积大小(%3),分页大小(%4),分页数(%5)", "ExecuteRuleServiceImpl_8", SYSTEM,index + 1, ruleDto.getNumber(), formatNumber(descartes), formatNumber(executeRuleConfig.getPageSize()), pageList.size());
            executeLog.getLogStats().addInfo(logString);
        }

        // Holds a sample of at most five changed cells, written to the log when the rule ends.
        List<BGCell> cell = new ArrayList<>(10);
        boolean hasSuccess = true;
        double countDouble = pageList.size();
        int i=0;
        long count = 0;
        for (Map<String, Set<String>> sub : pageList) {
            // 拆分的集合
            try {
                // Each page is calculated and saved on its own; the returned cells are those this
                // page changed.
                List<BGCell> subCells = doQueryOlap(new AlgoCalcRequest(modelId, dataSetId, sub, Collections.singletonList(ruleDto)));
                // Tops the sample up to five cells. Example: with 3 kept and a page returning 4, 3
                // + 4 = 7 is not below 6, so subList(0, 2) adds 2 and the sample reaches 5; later
                // pages add nothing.
                if (cell.size() < 5 && !subCells.isEmpty()) {
                    if (subCells.size() + cell.size() < 6) {
                        cell.addAll(subCells);
                    } else {
                        cell.addAll(subCells.subList(0, 5- cell.size()));
                    }
                }
                count += subCells.size();
                String logStr = ResManager.loadResFormat("第%1页，修改行数：%2","ExecuteRuleServiceImpl_9",SYSTEM,i+1, subCells.size());
                executeLog.getLogStats().add(logStr);
                // With the case-to-execution parameter on, the cells just saved are passed on as
                // the input of a repeat calculation of the dependent rule chain.
                if (executeRuleConfig.getCaseToExecution() && CollectionUtils.isNotEmpty(subCells)){
                    executeLog.getLogStats().add("CaseToExecution......");
                    RuleExecutionService.getInstance().executeRuleChain(null, dataSetId, modelId, subCells,
                            RuleExecuteTypeEnum.REPEAT_CALC.getType());
                }

            } catch (Exception exception) {
                // A failing page is logged with its stack trace, and the loop moves on to the next
                // page; the rule then reports false, which makes the case PARTFAILED.
                hasSuccess = false;
                log.error(logsuff + ":" + ResManager.loadResFormat("执行方案部分失败，方案编码:%1,规则:%2,错误信息:%3","ExecuteRuleServiceImpl_32",SYSTEM,
                        executeLog.getCaseNumber(),ruleDto.getNumber(),exception.getMessage()));
                executeLog.getLogStats().add(ResManager.loadResFormat("执行失败。%1","ExecuteRuleServiceImpl_10",SYSTEM,ExceptionUtils.getExceptionStackTraceMessage(exception)), true);
            }

            // 获取当前执行页数
            int queryPageCount = executeLog.getQueryPageCount() + 1;
            if (queryPageCount % executeRuleConfig.getCheckCancelSize() == 0) {
                // 更新方案执行进度
                DecimalFormat decimalFormat = new DecimalFormat("#.####");
                // Progress inside the rule uses the pages already done. Example: rule index 1 with
                // a 25% share and i = 2 of 8 pages gives (1 + 2 / 8.0) * 25 = 31.25%. countDouble
                // is a double so i / countDouble is not integer division.
                double executeRate = (executeLog.getNowPart() + i / countDouble) * executeLog.getAllPercent();
                String executeProgress = decimalFormat.format(executeRate) + "%";
                executeLog.getLogStats().addInfo(ResManager.loadResFormat("开始校验是否取消执行,执行进度（%1）","ExecuteRuleServiceImpl_16",SYSTEM,executeProgress));
                // Reloads the record and saves progress; throws ExecuteCaseException, ending the
                // whole case, if the status has left RUNNING and TASKRUNNING.
                checkRecordHasCancel(executeLog, executeProgress);
            }
            executeLog.setQueryPageCount(queryPageCount);
            i++;
        }
        executeLog.getLogStats().addInfo(ResManager.loadResFormat("执行规则(%1)结束,共更新 %2 条数据，结果采样如下:","ExecuteRuleServiceImpl_17",SYSTEM,ruleDto.getNumber(), count));
        for (BGCell bgCell : cell) {
            executeLog.getLogStats().addInfo(JSON.toJSONString(bgCell));
        }
        // A rule with fewer pages than the check interval may end without reaching a periodic
        // check, so one is made here with the rule's completed progress.
        if (pageList.size() < executeRuleConfig.getCheckCancelSize()) {
            // 更新方案执行进度
            DecimalFormat decimalFormat = new DecimalFormat("#.####");
            double executeRate = (executeLog.getNowPart() + 1) * executeLog.getAllPercent();
            String executeProgress = decimalFormat.format(executeRate) + "%";
            executeLog.getLogStats().addInfo(ResManager.loadResFormat("开始校验是否取消执行,执行进度（%1）","ExecuteRuleServiceImpl_16",SYSTEM,executeProgress));
            checkRecordHasCancel(executeLog, executeProgress);
        }
        return hasSuccess;
    }

    /**
     * 按照公式特征, 根据实体优化查询范围
     *
     */
    private List<Map<String, Set<String>>> optimizeByEntity(IModelCacheHelper modelCache, Long dataSetId, Map<String, Set<String>> queryMemberMap, RuleDto ruleDto, ExecuteLog executeLog, ExecuteRuleConfig executeRuleConfig) {

        Set<String> entitySet;

        // With no right-side page members the formula cannot be used to prune the range, so the
        // large product is refused and the empty result makes executeOne run no pages for this
        // rule.
        if (MapUtils.isEmpty(ruleDto.getRightPageMembers())) {
            // 不允许大量的往里插
            executeLog.getLogStats().addInfo(ResManager.loadResFormat("您想要往数据库中插入过多的实数，这件事情是不被允许的，请检查您的规则(%1)。","ExecuteRuleServiceImpl_38",SYSTEM,ruleDto.getNumber()));
            return Collections.emptyList();
        }

        String formulaString = ruleDto.getFormulaString();
        Parse2RPN parse2RPN = new Parse2RPN(formulaString);
        parse2RPN.parse();
        BinaryExpr binaryExpr = (BinaryExpr) parse2RPN.getExpr();
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(dataSetId);
        // Dimension numbers of the data set, handed to the Evaluator used by the range analysis.
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);
        // 实体成员集合
        entitySet = queryMemberMap.get(partDimension);
        String partDimension = ExecuteRuleServiceImpl.partDimension;

        Long mainDimensionId = ruleDto.getMainDimensionId();
        Dimension dimension = modelCache.getDimension(mainDimensionId);
        int maxSize = 0;// 最大的成员数量 优化范围

        // 当实体不可用的时候, 或者实体为主被观察维度的时候
        if (entitySet.size() > 2000 || dimension != null && dimension.getNumber().equals(partDimension)) {
            executeLog.getLogStats().addInfo(ResManager.loadKDString("组织超过2000个，换一个维度作为基准","ExecuteRuleServiceImpl_35",SYSTEM,new Object[0]));
            for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
                String dimNumber = entry.getKey();
                int size = entry.getValue().size();
                if (size <= 2000 && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber) && (dimension == null || !dimension.getNumber().equals(dimNumber))) {
                    if (size > maxSize) {
                        maxSize = size;
                        partDimension= dimNumber;
                        entitySet = entry.getValue();
                    }
                }
            }
        }

        // Bound to the chosen pivot dimension; analyzeRange below uses it to evaluate the formula
        // against stored right-side data.
        Evaluator evaluator = new Evaluator(partDimension, ruleDto, modelCache, dimensionNums, dataSet);

        // At most one map per chunk, so the pivot member count is only an upper-bound capacity.
        List<Map<String, Set<String>>> returnCollection = Lists.newArrayListWithExpectedSize(entitySet.size());

        executeLog.getLogStats().addInfo(ResManager.loadResFormat("%1 成员size（%2）","ExecuteRuleServiceImpl_18",SYSTEM,partDimension, entitySet.size()));

        // 输出完整笛卡尔集合
        StringBuilder sb = new StringBuilder();
        // Logs the size of every non-pivot dimension before pruning, for comparison with the
        // per-chunk sizes logged later.
        for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            if (!partDimension.equals(dimNumber)) {
                sb.append(dimNumber).append("[").append(entry.getValue().size()).append("],");
            }
        }
        executeLog.getLogStats().addInfo(ResManager.loadResFormat("初始集合大小：%1","ExecuteRuleServiceImpl_19",SYSTEM,sb.toString()));

        // 提高执行速率, 根据成员将执行范围网络化
        int i = 0;
        Set<String> failedOptimizeEntity = new HashSet<>(10);
        Set<String> unableExecuteEntity = new HashSet<>(10);

        List<List<String>> entitypartition;
        // 实体数量超过最大执行次数时，按最大执行次数合并切片
        if(entitySet.size() > executeRuleConfig.getMaxExecuteTime()){
            int pageSize = entitySet.size()/executeRuleConfig.getMaxExecuteTime()+1;
            entitypartition = Lists.partition(new ArrayList<>(entitySet),pageSize);
        }else{
            entitypartition = Lists.partition(new ArrayList<>(entitySet),entitySet.size());
        }
        for (List<String> entitys : entitypartition) {
            // 构造条件
            evaluator.clearCollect();
            // Shallow copy of the full range with the pivot narrowed to this chunk; the member
            // sets of the other dimensions are shared with queryMemberMap.
            Map<String, Set<String>> partEntityMap = Maps.newHashMap(queryMemberMap);
            partEntityMap.put(partDimension, Sets.newHashSet(entitys));
            // 通过公式粗略预执行
            Map<String, Set<String>> hasTrimMap = binaryExpr.analyzeRange(partEntityMap, evaluator);

            if (hasTrimMap == null) {
                // 优化失效
                failedOptimizeEntity.addAll(entitys);
                returnCollection.add(partEntityMap);
            } else if (hasTrimMap.isEmpty()) {
                // 不需要执行
                unableExecuteEntity.addAll(entitys);
            } else if (hasTrimMap.size() == 1 && "ignore".equals(hasTrimMap.entrySet().iterator().next().getKey())) {
                unableExecuteEntity.addAll(entitys);
            } else {
                // 输出优化后笛卡尔集合
                sb.setLength(0);
                for (Map.Entry<String, Set<String>> entry : hasTrimMap.entrySet()) {
                    String dimNumber = entry.getKey();
                    if (!partDimension.equals(dimNumber)) {
                        sb.append(dimNumber).append("[").append( entry.getValue() == null ? "null" : entry.getValue().size()).append("],");
                    }
                }
                executeLog.getLogStats().addInfo(ResManager.loadResFormat("在成员（%1）上优化后集合大小：%2\r\n具体执行组合：%3","ExecuteRuleServiceImpl_20",SYSTEM,entitys, sb.toString(),JsonUtils.getJsonString(hasTrimMap)));
                returnCollection.add(hasTrimMap);
            }

            i++;
            // On long runs the log text is saved every 1000 chunks so the record shows progress
            // during the analysis.
            if (i % 1000 == 0) {
                this.updateRecord(executeLog.getLogDoj(), null, null, 0, executeLog.getLogStats().toString());
            }

        }

        if (!failedOptimizeEntity.isEmpty()) {
            executeLog.getLogStats().addInfo(ResManager.loadResFormat("维度(%1)的成员(%2)优化失效,执行所有范围","ExecuteRuleServiceImpl_21",SYSTEM,partDimension, failedOptimizeEntity.toString()));
        }
        if (!unableExecuteEntity.isEmpty()) {
            executeLog.getLogStats().addInfo(ResManager.loadResFormat("维度(%1)的成员(%2)优化后不需要执行(等于实数的规则默认忽略)。","ExecuteRuleServiceImpl_22",SYSTEM,partDimension, unableExecuteEntity.toString()));
        }
        executeLog.getLogStats().add(ResManager.loadKDString("算子优化过程结束","ExecuteRuleServiceImpl_23",SYSTEM,new Object[0]));
        // Saves the full optimization log before the pages start running.
        this.updateRecord(executeLog.getLogDoj(), null, null, 0, executeLog.getLogStats().toString());
        return returnCollection;
    }

    private String formatNumber(Number descartes) {
        // The pattern groups digits in fours, so 1000000 is shown as "100,0000".
        DecimalFormat decimalFormat = new DecimalFormat("#,####");
        return decimalFormat.format(descartes);
    }

    /**
     * 计算笛卡尔积
     * @param queryMemberMap
     * @return BigInteger
     */
    private BigInteger calcDescartes(Map<String, Set<String>> queryMemberMap) {

        // Product of the member counts of every dimension, computed in BigInteger so large ranges
        // do not overflow. Example: 3 × 12 × 100 = 3600; an empty map gives 1 and any empty set
        // gives 0.
        BigInteger descartes = new BigInteger("1");
        for (Map.Entry<String, Set<String>> entry : queryMemberMap.entrySet()) {
            descartes = descartes.multiply(new BigInteger(String.valueOf(entry.getValue().size())));
        }
        return descartes;
    }

    /**
     * 获取查询信息
     * @param dimMemberMap
     * @return
     */
    private SelectCommandInfo getQueryInfo(Map<String, Set<String>> dimMemberMap) {
        // Builds a select command with one filter per dimension, listing that dimension's member
        // numbers.
        SelectCommandInfo queryInfo = new SelectCommandInfo();

        for (Map.Entry<String, Set<String>> dimEntry : dimMemberMap.entrySet()) {
            queryInfo.addFilter(dimEntry.getKey(), dimEntry.getValue().toArray(new String[0]));
        }
        return queryInfo;
    }

    /**
     * 构建查询范围, 将明细转换为成员成员编码便于计算与查询
     */
    private Map<String, Set<String>> createQueryMemberMap(IModelCacheHelper modelCache, ExecuteVo executeVo, ExecuteLog executeLog, Map<String, Long> viewIds, RuleDto ruleDto, Long dataSetId) {

        // 获取维度编码
        String[] dimensionNums = modelCache.getDimensionNums(dataSetId);

        // 判断当前执行范围是否是明细
        if (ruleDto.getLeafFeature() == LeafFeature.NOTLEAF) {
            // 空集合 不执行
            log.error(logsuff + ":" + ResManager.loadResFormat("执行方案部分失败，方案编码:%1,规则:%2,执行范围为仅非明细，跳过。", "ExecuteRuleServiceImpl_33",SYSTEM,executeLog.getCaseNumber(), ruleDto.getNumber()));
            executeLog.getLogStats().add(ResManager.loadResFormat("规则%1执行范围为仅非明细，跳过。", "ExecuteRuleServiceImpl_1", SYSTEM,ruleDto.getNumber()), false);
            return null;
        }

        // 构建返回结果
        Map<String, Set<String>> queryMemberMap = new HashMap<>(dimensionNums.length);

        //获取变量值
        Long modelId = modelCache.getModelobj().getId();
        // Variable values assigned to rules in the model, used to resolve variable members in page
        // conditions.
        Map<String, Map<String, Set<String>>> varValues = ReportVarUtil.getVarValuesByRule(ProcessTypeEnum.RULE.getIndex(), modelId);

        List<FormulaCondition> conditionList = executeVo.getConditionList();
        // Page conditions keyed by dimension number; toMap throws IllegalStateException if two
        // conditions name the same dimension.
        Map<String, FormulaCondition> collect = conditionList.stream().collect(Collectors.toMap(FormulaCondition::getDimensionNumber, v -> v));

        // 缓存
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        // 按维度构建数据
        for (String dimensionNum : dimensionNums) {

            // 获取规则左手计算范围
            Map<String, Set<String>> leftMembers1 = ruleDto.getLeftMembers();
            Set<String> ruleMembers = leftMembers1.get(dimensionNum);
            FormulaCondition pageCondition = collect.get(dimensionNum);
            // Without a page condition the rule's own left-side members are copied as they are; a
            // dimension the rule leaves empty falls back to all leaf members of the dimension,
            // which can make the product very large.
            if (pageCondition == null) {
                // 没有配置页面效果, 查询当前的规则范围即可
                if (CollectionUtils.isNotEmpty(ruleMembers)) {
                    queryMemberMap.put(dimensionNum, new HashSet<>(ruleMembers));
                } else {
                    String logStr = ResManager.loadResFormat("规则(%1)执行范围中，维度(%2)的范围为空，使用所有成员执行。","ExecuteRuleServiceImpl_24",SYSTEM,ruleDto.getNumber(), dimensionNum);
                    executeLog.getLogStats().addInfo(logStr);
                    Long viewId = viewIds.get(dimensionNum);
                    Set<String> dimRef = queryMemberMap.computeIfAbsent(dimensionNum, key -> new HashSet<>(128));
                    // Looks up all detail members under the dimension's root, whose number equals
                    // the dimension number.
                    List<Member> member = modelCache.getMember(dimensionNum, viewId, dimensionNum, RangeEnum.ALL_DETAIL.getIndex());
                    Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
            } else {
                // 配置页面效果, 需要取交集
                Long viewId = viewIds.get(dimensionNum);
                Set<String> dimRef = queryMemberMap.computeIfAbsent(dimensionNum, key -> new HashSet<>(128));
                // 记录所需要的筛选范围，后续累加到 dimRef
                List<MemberCondition> memberList = pageCondition.getMemberList();
                for (MemberCondition memberCondition : memberList) {
                    if (memberCondition.isProp()) {
                        // 按属性值取成员
                        CustomPropertyValue customPropertyValue = MemberPropCache.getCustomPropertyValue(memberPropCache, String.join("!",dimensionNum,memberCondition.getLongnumber()));
                        List<Member> propMemberList = MemberPropCache.getMembersByPropValues(modelCache,memberPropCache,viewId
                               ,customPropertyValue);
                        Set<String> memberRef = propMemberList.stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                        dimRef.addAll(memberRef);
                        continue;
                    }
                    // 判断是公式还是变量
                    if(TemplateVarCommonUtil.checkIsVar(memberCondition.getNumber(), dimensionNum)){
                        if (varValues == null || !varValues.containsKey(SysDimensionEnum.BudgetPeriod.getNumber())) {
                            String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值","RuleJsUtils_0", SYSTEM,ruleDto.getNumber());
                            executeLog.getLogStats().addInfo(msg);
                            return null;
                        }
                        String msg = ResManager.loadResFormat("规则%s中存在未被赋值的变量，请在规则列表中进行赋值","RuleJsUtils_0", SYSTEM,memberCondition.getNumber() == null ? "" : memberCondition.getNumber());
                        // Resolves the variable to concrete member numbers; each one is then
                        // expanded by the condition's range like a plain member.
                        Set<String> memberNumbers = ReportVarUtil.getRealDimByVar(modelId, memberCondition.getNumber(), SysDimensionEnum.BudgetPeriod.getNumber(), varValues,msg);
                        for (String memberNumber : memberNumbers){
                            String range = memberCondition.getRange();
                            // The range is stored as text and parsed to the RangeEnum index; a
                            // non-numeric value throws NumberFormatException.
                            List<Member> member = modelCache.getMember(dimensionNum, viewId, memberNumber, Integer.parseInt(range));
                            Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                            dimRef.addAll(memberRef);
                        }
                        continue;
                    }
                    String number = memberCondition.getNumber();
                    String range = memberCondition.getRange();
                    List<Member> member = modelCache.getMember(dimensionNum, viewId, number, Integer.parseInt(range));
                    Set<String> memberRef = member.stream().filter(Member::isLeaf).map(Member::getNumber).collect(Collectors.toSet());
                    dimRef.addAll(memberRef);
                }
                // 与规则范围求交集
                if (ruleMembers != null) {
                    dimRef.retainAll(ruleMembers);
                }
                // An empty intersection means no cell can match, so the whole rule is skipped
                // rather than run with an empty dimension.
                if (dimRef.isEmpty()) {
                    String logStr = ResManager.loadResFormat("规则(%1)执行范围中，维度(%2)的范围没有明细成员，跳过当前规则。","ExecuteRuleServiceImpl_25",SYSTEM,ruleDto.getNumber(), dimensionNum);
                    executeLog.getLogStats().addInfo(logStr);
                    return null;
                }
            }
        }

        return queryMemberMap;
    }

    /**
     * 通过olap 计算并保存
     * @param request
     * @return
     */
    private List<BGCell> doQueryOlap(AlgoCalcRequest request) {
        // Calculates the rule over one page map and saves the result in a single call; the
        // returned cells are the ones written.
        return OlapCommService.getInstance().calcAndSave(request);
    }

    /**
     * 检查执行日志是否被取消, 并记录当前进度
     * @param executeLog
     * @param executeprogress
     */
    public boolean checkRecordHasCancel(ExecuteLog executeLog, String executeprogress) throws ExecuteCaseException {
        // Reloads the record by id so that a status set meanwhile by setRecordCancelExecute from
        // another session is seen. The fresh copy replaces the one in executeLog so later saves do
        // not overwrite the new status with stale fields.
        long focusRowPkId = executeLog.getLogDoj().getLong("id");
        DynamicObject record = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_executecaserecord");
        String executestatus = record.getString("executestatus");
        executeLog.setLogDoj(record);
        // Only RUNNING and TASKRUNNING let execution continue, returning false after saving
        // progress; any other status, CANCEL included, saves progress and log and throws. The
        // method never returns true.
        if (ExecuteStatusEnum.RUNNING.getIndex().equals(executestatus) || ExecuteStatusEnum.TASKRUNNING.getIndex().equals(executestatus)) {
            // 设置进度
            if (StringUtils.isNotEmpty(executeprogress)) {
                updateRecord(executeLog.getLogDoj(), executeprogress, null, executeLog.getNowPart(), executeLog.getLogStats().toString());
            }
            return false;
        } else {
            LogStats logStats = executeLog.getLogStats();
            logStats.addInfo(ResManager.loadKDString("取消方案执行","ExecuteRuleServiceImpl_3",SYSTEM,new Object[0]));
            updateRecord(executeLog.getLogDoj(), executeprogress, null, executeLog.getNowPart(), logStats.toString());
            throw new ExecuteCaseException(ResManager.loadKDString("取消执行","ExecuteRuleServiceImpl_12",SYSTEM,new Object[0]));
        }
    }

    /**
     * 检查方案是否执行, 检查列表是否为空
     * @param pageDomain
     * @return
     */
    public DynamicObject checkHasRunningAndSetLog(ExecutePageDomain pageDomain) {

        // Returns the saved record to execute, or null when the same case is already WAITING or
        // RUNNING for the model, in which case nothing is saved.
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        long modelId = pageDomain.getModelId();
        DynamicObject record = createLogDoj(pageDomain);

        // 是否存在执行中的任务
        boolean exists = checkHasRunning(modelId);
        // While another run of the model is active, the new record waits with its serialized
        // parameters in executelog; checkHasNext later claims it and executeForForm reads them
        // back.
        if (exists) {
            record.set("executeprogress", ExecuteStatusEnum.WAITING.getName());
            record.set("executestatus", ExecuteStatusEnum.WAITING.getIndex());
            record.set("executelog", RuleManageJsonUtil.writeValueAsString(pageDomain));
        } else {
            record.set("executeprogress", "0%");
            record.set("executestatus", ExecuteStatusEnum.RUNNING.getIndex());
        }

        // 判断是否存在相同的方案执行
        if (executeCase == null || executeCase.getId() == 0) {
            // 跳过
        } else {
            // 存在方案编码
            QFilter qFilter1 = new QFilter("case", "=", executeCase.getId());
            qFilter1.and("model", "=", modelId);
            qFilter1.and("executestatus", "in", Arrays.asList(ExecuteStatusEnum.WAITING.getIndex(), ExecuteStatusEnum.RUNNING.getIndex()));
            // The query runs before the new record is saved, so the record being created is not
            // counted as its own duplicate.
            boolean existsSameOne = QueryServiceHelper.exists("eb_executecaserecord", qFilter1.toArray());
            if (existsSameOne) {
                return null;
            }
        }

        SaveServiceHelper.save(new DynamicObject[]{record});

        return record;
    }

    /**
     * 创建日志对象
     * @param pageDomain
     * @return
     */
    public DynamicObject createLogDoj(ExecutePageDomain pageDomain) {
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        long modelId = pageDomain.getModelId();
        // 创建日志记录
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_executecaserecord");
        Date now = TimeServiceHelper.now();
        record.set("model", modelId);
        record.set("createtime", now);
        record.set("creator", UserUtils.getUserId());
        record.set("executeruleamount", 0);
        // For an unsaved selection the rule count comes from the list; for a saved case the stored
        // count is used.
        if (executeCase == null || executeCase.getId() == 0) {
            // 不存在方案, 规则总数取执行列表大小
            record.set("ruleamount", pageDomain.getExecuteVoList().size());
        } else {
            record.set("case", executeCase.getId());
            record.set("ruleamount", executeCase.getRuleAmount());
        }
        return record;
    }

    private boolean checkHasRunning(long modelId) {
        QFilter qFilter = new QFilter("executestatus", "=", ExecuteStatusEnum.RUNNING.getIndex());
        qFilter.and("model", "=", modelId);
        // lasttime is refreshed by every updateRecord call, so it serves as the run's heartbeat
        // for the staleness check below.
        DynamicObject query = QueryServiceHelper.queryOne("eb_executecaserecord", "id,createtime,lasttime", qFilter.toArray());
        if (query != null) {
            Date createtime = query.getDate("lasttime") != null ? query.getDate("lasttime") : query.getDate("createtime");
            // A RUNNING record last updated (or, if never updated, created) more than 20 minutes
            // ago, or with no time, is marked FAILED. The check is then repeated for any other
            // running record.
            if (createtime == null || TimeServiceHelper.now().getTime() - createtime.getTime() > HEART_RATE) {
                // 如果执行超时超过定时器检测间隔, 认为执行失败
                DynamicObject record = BusinessDataServiceHelper.loadSingle(query.get("id"), "eb_executecaserecord");
                updateRecord(record, null, ExecuteStatusEnum.FAILED.getIndex(), 0, null);
                // Each pass moves one stale record out of RUNNING, so the recursion ends once no
                // RUNNING record is left or a fresh one is found.
                return checkHasRunning(modelId);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 更新记录
     * @param record
     * @param executeprogress
     * @param executestatus
     * @param executeruleamount
     * @param executelog
     */
    private void updateRecord(DynamicObject record, String executeprogress, String executestatus, int executeruleamount, String executelog) {
        // null, zero and empty arguments leave the matching fields unchanged, so callers pass only
        // what changed; a rule amount of 0 can therefore never be written here.
        if (executeprogress != null) {
            record.set("executeprogress", executeprogress);
        }
        if (executestatus != null) {
            record.set("executestatus", executestatus);
        }
        if (executeruleamount != 0) {
            record.set("executeruleamount", executeruleamount);
        }
        if (StringUtils.isNotEmpty(executelog)) {
            record.set("executelog", executelog);
        }
        // Every save refreshes lasttime, the heartbeat that checkHasRunning compares against its
        // 20-minute limit.
        record.set("lasttime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }

    /**
     * 检查是否存在待执行数据
     * @param modelId
     * @return
     */
    private DynamicObject checkHasNext(long modelId) {
        QFilter qFilter = new QFilter("executestatus", "=", ExecuteStatusEnum.WAITING.getIndex());
        qFilter.and("model", "=", modelId);

        // Loads at most one WAITING record of the model, the oldest by createtime, including the
        // executelog that holds its serialized parameters.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_executecaserecord",
                "executeprogress,executeruleamount,executestatus,lasttime,executeruleamount,executelog", qFilter.toArray(), "createtime", 1);

        if (load != null && load.length > 0) {
            DynamicObject logDoj = load[0];
            logDoj.set("lasttime", TimeServiceHelper.now());
            // Claims the record before it runs by saving it as RUNNING at 0%, so checkHasRunning
            // sees it as active.
            updateRecord(logDoj, "0%", ExecuteStatusEnum.RUNNING.getIndex(), 0, null);
            return logDoj;
        } else {
            return null;
        }
    }

    /**
     * Returns "" for an unknown status, a localized message for a finished record (SUCCESS,
     * FAILED, PARTFAILED), and null once the cancel is saved.
     */
    public String setRecordCancelExecute(Long focusRowPkId) {

        DynamicObject record = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_executecaserecord");
        String executestatus = record.getString("executestatus");
        ExecuteStatusEnum enumByIndex = ExecuteStatusEnum.getEnumByIndex(executestatus);
        if (enumByIndex==null) {
            return "";
        }

        if (ExecuteStatusEnum.SUCCESS.getIndex().equals(executestatus)
                || ExecuteStatusEnum.FAILED.getIndex().equals(executestatus)
                || ExecuteStatusEnum.PARTFAILED.getIndex().equals(executestatus)) {
            // 提示
            return ResManager.loadKDString("非执行中的执行记录不能修改为取消执行。","ExecuteRuleServiceImpl_15",SYSTEM,new Object[]{enumByIndex.getName()});
        }

        record.set("cancelor", UserUtils.getUserId());
        // A running executor sees this status at its next checkRecordHasCancel; a WAITING record
        // set to CANCEL is no longer matched by checkHasNext.
        record.set("executestatus", ExecuteStatusEnum.CANCEL.getIndex());

        SaveServiceHelper.save(new DynamicObject[]{record});
        return null;
    }

    public List<ExecuteVo> queryExecuteVos(List<Long> selectIds) {

        List<ExecuteVo> executeVos = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", selectIds);
        // Loads the selected rule headers from cache keyed by id; ids with no row are left out of
        // the result.
        Map<Object, DynamicObject> returnMap  = BusinessDataServiceHelper.loadFromCache("eb_bizruleset", "datasetid,number,usescope,account,metric",qFilter.toArray());

        if (returnMap != null) {

            // Loads all selected RuleDtos in one query; an empty selection or empty result gives
            // an empty map.
            Map<Long, RuleDto> ruleDtoMap = LambdaUtils.get(() -> {
                if (CollectionUtils.isEmpty(selectIds)) {
                    return Collections.emptyMap();
                }
                List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(new QFilter("id", "in", selectIds), false, null);
                if (CollectionUtils.isEmpty(ruleDtoList)) {
                    return Collections.emptyMap();
                } else {
                    return ruleDtoList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
                }
            });

            // Walks the ids in the caller's order, so the result keeps the selection order.
            for (Long selectId : selectIds) {
                DynamicObject doj = returnMap.get(selectId);
                if (doj == null) {
                    continue;
                }
                ExecuteVo vo = new ExecuteVo();
                long ruleId = doj.getLong("id");
                vo.setRuleId(ruleId);
                RuleDto ruleDto = ruleDtoMap.get(ruleId);
                // A vo whose rule could not be loaded is kept without a RuleDto; executeOne later
                // skips it as a deleted or disabled rule.
                if (ruleDto != null) {
                    vo.setRuleDto(ruleDto);
                }
                executeVos.add(vo);
            }
        }
        return executeVos;
    }

    /**
     * Returns null when the domain has no case; otherwise the same ExecuteCase with its id and
     * rule count updated after the save.
     */
    public ExecuteCase saveCase(ExecutePageDomain pageDomain) {
        ExecuteCase executeCase = pageDomain.getExecuteCase();
        DynamicObject caseDoj;
        if (executeCase == null) {
            return null;
        }
        long caseId = executeCase.getId();
        // Id 0 means a new case, which also gets creator fields; an existing case is reloaded and
        // only its modifier fields are refreshed.
        if (caseId == 0) {
            caseDoj = BusinessDataServiceHelper.newDynamicObject("eb_bizruledimfilter");
            setBaseInfo(caseDoj, true);

        } else {
            caseDoj = BusinessDataServiceHelper.loadSingle(executeCase.getId(), "eb_bizruledimfilter");
            setBaseInfo(caseDoj, false);
        }
        caseDoj.set("name", executeCase.getName());
        caseDoj.set("number", executeCase.getNumber());
        caseDoj.set("model", pageDomain.getModelId());
        caseDoj.set("businessmodel", pageDomain.getBizModelId());
        DynamicObjectCollection ruleentity = caseDoj.getDynamicObjectCollection("ruleentity");
        // The rule entries are rebuilt from the current list each time, so removed rules disappear
        // from the saved case.
        ruleentity.clear();

        List<ExecuteVo> executeVoList = pageDomain.getExecuteVoList();
        int ruleAmount = executeVoList.size();
        caseDoj.set("ruleamount", ruleAmount);
        executeCase.setRuleAmount(ruleAmount);

        for (int i = 0; i < executeVoList.size(); i++) {
            ExecuteVo executeVo = executeVoList.get(i);
            DynamicObject dynamicObject = ruleentity.addNew();
            // Precondition: every vo must carry a RuleDto, since its id is read directly here.
            dynamicObject.set("bizrule",executeVo.getRuleDto().getId());
            List<FormulaCondition> conditionList = executeVo.getConditionList();
            String json = RuleManageJsonUtil.writeValueAsString(conditionList);
            dynamicObject.set("scope",json);
            // Sequence numbers start at 1 and follow list order; getExecutePageDomain sorts by
            // them when the case is loaded.
            dynamicObject.set("seq", ObjUtils.getLong(i+1));
        }
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{caseDoj});
        // Writes the generated id back so later saves of the same domain update this case instead
        // of creating another.
        executeCase.setId(((DynamicObject) save[0]).getLong("id"));
        return executeCase;
    }

    private void setBaseInfo(DynamicObject dynamicObject, boolean setcreater) {
        dynamicObject.set("modifytime", TimeServiceHelper.now());
        dynamicObject.set("modifier", UserUtils.getUserId());
        if (setcreater) {
            dynamicObject.set("createtime", TimeServiceHelper.now());
            dynamicObject.set("creator", UserUtils.getUserId());
        }
    }

    /**
     * Loads a case by id, attaching the business model's display dimension order before filling in
     * its rules.
     */
    public ExecutePageDomain queryPageDomain(Long caseId) {
        DynamicObject next = BusinessDataServiceHelper.loadSingle(caseId, "eb_bizruledimfilter");
        ExecutePageDomain pageDomain = new ExecutePageDomain();
        long model = next.getLong("model.id");
        pageDomain.setModelId(model);
        long businessmodel = next.getLong("businessmodel.id");
        pageDomain.setBizModelId(businessmodel);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model);
        String[] rightDimSort = ExecuteRuleUtils.getRightDimSort(modelCache, businessmodel);
        pageDomain.setDimSort(rightDimSort);

        return getExecutePageDomain(pageDomain, next);
    }



    public ExecutePageDomain queryPageDomain(long modelId, long bizModelId) {

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("businessmodel", "=", bizModelId);

        // Takes the most recently modified case for the model and business model; with none, the
        // domain is returned with only model ids and dimension order.
        DynamicObjectCollection query = QueryServiceHelper.query("queryPageDomain","eb_bizruledimfilter", "id", qFilter.toArray(), "modifytime desc", 1);
        ExecutePageDomain pageDomain = new ExecutePageDomain();
        pageDomain.setModelId(modelId);
        pageDomain.setBizModelId(bizModelId);

        // 业务模型的展现维度顺序
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        String[] rightDimSort = ExecuteRuleUtils.getRightDimSort(modelCache, bizModelId);
        pageDomain.setDimSort(rightDimSort);

        if (query == null || query.isEmpty()) {
            return pageDomain;
        }
        DynamicObject next2 = query.get(0);
        DynamicObject next = BusinessDataServiceHelper.loadSingle(next2.getLong("id"), "eb_bizruledimfilter");

        return getExecutePageDomain(pageDomain, next);
    }

    /**
     * Copies the case header, then turns its rule entries into ExecuteVos with their page
     * conditions.
     */
    private ExecutePageDomain getExecutePageDomain(ExecutePageDomain pageDomain, DynamicObject next) {
        ExecuteCase executeCase = new ExecuteCase();
        executeCase.setId(next.getLong("id"));
        executeCase.setNumber(next.getString("number"));
        executeCase.setName(next.getString("name"));
        executeCase.setRuleAmount(next.getInt("ruleamount"));
        pageDomain.setExecuteCase(executeCase);

        List<ExecuteVo> executeVoList = new ArrayList<>(16);

        DynamicObjectCollection ruleentity = next.getDynamicObjectCollection("ruleentity");

        // Loads every referenced rule in one query; rules that no longer load are absent from the
        // map.
        Map<Long, RuleDto> ruleDtoMap = LambdaUtils.get(() -> {
            if (ruleentity == null || ruleentity.size() == 0) {
                return Collections.emptyMap();
            }

            Set<Long> ruleIdLongSet = ruleentity.stream().filter(item -> item.getDynamicObject("bizrule") != null).map(item -> {
                return item.getDynamicObject("bizrule").getLong("id");
            }).collect(Collectors.toSet());

            if (CollectionUtils.isEmpty(ruleIdLongSet)) {
                return Collections.emptyMap();
            }

            List<RuleDto> ruleDtoList = RuleService.getInstance().listRule(new QFilter("id", "in", ruleIdLongSet), false, null);
            if (CollectionUtils.isEmpty(ruleDtoList)) {
                return Collections.emptyMap();
            } else {
                return ruleDtoList.stream().collect(Collectors.toMap(item -> item.getId(), item -> item));
            }
        });

        for (DynamicObject doj : ruleentity) {
            ExecuteVo executeVo = new ExecuteVo();
            DynamicObject bizrule = doj.getDynamicObject("bizrule");
            // Entries whose rule reference is empty, or whose rule did not load, are dropped from
            // the list.
            if (bizrule == null) {
                continue;
            }
            long ruleId = bizrule.getLong("id");
            executeVo.setRuleId(ruleId);
            RuleDto ruleDto = ruleDtoMap.get(ruleId);
            if (ruleDto == null) {
                continue;
            }
            executeVo.setRuleDto(ruleDto);
            String scope = doj.getString("scope");
            // The saved scope JSON is turned back into the page conditions that
            // createQueryMemberMap applies.
            List<FormulaCondition> conditions2 = RuleManageJsonUtil.getConditions2(scope);
            executeVo.setConditionList(conditions2);

            executeVoList.add(executeVo);

            executeVo.setSeqLong(doj.getLong("seq"));
        }
        // Sorted by sequence, with null or negative values last; the stream sort is stable, so
        // ties keep entry order. Example: sequences 2, null, 1 become 1, 2, null.
        executeVoList = executeVoList.stream().sorted(Comparator.comparing(item -> {
            Long seqLong = item.getSeqLong();
            if (seqLong == null || seqLong < 0) {
                return Long.MAX_VALUE;
            } else {
                return seqLong + 1;
            }
        })).collect(Collectors.toList());

        pageDomain.setExecuteVoList(executeVoList);
        return pageDomain;
    }


    /**
     * 删除方案
     * @param caseId
     * @return
     */
    public boolean deleteCase(long caseId) {

        // A case with a RUNNING record is not deleted and false is returned; otherwise all its
        // records, WAITING ones included, are deleted before the case.
        QFilter qFilter = new QFilter("id", "=", caseId);
        QFilter qFilter1 = new QFilter("executestatus", "=", ExecuteStatusEnum.RUNNING.getIndex());
        boolean exists = QueryServiceHelper.exists("eb_executecaserecord", new QFilter[]{new QFilter("case", "=", caseId), qFilter1});
        if (exists) {
            // 存在执行任务, 不能删除
            return false;
        }

        // 删除执行单据
        QFilter qFilter2 = new QFilter("case", "=", caseId);
        DeleteServiceHelper.delete("eb_executecaserecord", qFilter2.toArray());
        // 删除方案
        DeleteServiceHelper.delete("eb_bizruledimfilter", qFilter.toArray());
        return true;
    }

}
