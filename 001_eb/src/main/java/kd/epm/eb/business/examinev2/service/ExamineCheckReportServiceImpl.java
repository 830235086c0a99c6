/*
 * Stores and reads the results of rule checks run against report processes, in two forms. The
 * first form is one summary record per process on eb_examine_report, whose child entries hold each
 * rule's result and context as JSON. The second is one wide record on eb_examine_result_report for
 * each failing result row, with that row's child rows kept as a tree. Both save paths look up
 * report process and annotation records, build the new objects in memory, then delete the old
 * records for those process ids and save the new ones in one new transaction, so each run replaces
 * the last. queryCellRefExamine joins stored wide records with cached rule definitions to find the
 * rules that touch one report cell and to build formula panels for display. The rest are small
 * lookups and deletes on the report, annotation and rule entities.
 */
package kd.epm.eb.business.examinev2.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineRow;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineVo;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.MockDataReader;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportDetail;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportExportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRowNew;
import kd.epm.eb.common.examine.domain.report.ExamineReportOtherInfo;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.CodeRuleServiceUtils;
import kd.epm.eb.common.utils.base.JsonUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 校验报告服务
 */
public class ExamineCheckReportServiceImpl {

    /**
     * Both save paths write the full failure here, stack trace included, before rethrowing it as a
     * KDBizException that carries only the message.
     */
    public static final Log log = LogFactory.getLog(ExamineCheckReportServiceImpl.class);

    /**
     * Eagerly created singleton; the constructor is private, so getInstance is the only way to
     * reach the methods.
     */
    private static final ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();

    /**
     * Fields loaded from eb_examine_report by queryCheckReport and queryCheckReportByModelId,
     * including the checkreportforexamine child entry fields, so the loaded objects carry each
     * rule's result and otherinfo JSON.
     */
    private static String selectFields = "id,number,model,dataset,template,reportprocess,checkresult,executetype,checkrange,createdate,creater,examine_annotation,"
            + "checkreportforexamine,checkreportforexamine.examine,checkreportforexamine.checkresutdetail,checkreportforexamine.otherinfo";

    /**
     * Flat field list for the eb_examine_result_report query in queryCheckReportNew; the dotted
     * paths pull names and ids from referenced records (rule, dimensions, annotation, creator,
     * template) in the same query.
     */
    private static String selectFieldsV1 = "id,examine,examine.name,examine.number,examine.checkinfluence,examine.explain,examine.ebtemplates,status,"
            + "leftvalue,symbol,rightvalue,difference,entity.id,entity.name,period.id,period.name,datatype.id,datatype.name,version.id,version.name,account.id,account.name,"
            + "detailperiod.id,detailperiod.name,detailentity.id,detailentity.name,dimrange,annotation.id,annotation.remark,"
            + "annotation.modifier.id,annotation.modifier.name,annotation.modifydate,examinetime,model,"
            + "executetype,creater.id,creater.name,reportprocess,processtype,template.name,template.id";

    /**
     * Day-only pattern used by saveCheckReport(List) to test whether an existing report was
     * created on the same calendar day as now, which decides whether its number is reused.
     */
    private static SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd");
    private ExamineCheckReportServiceImpl() {
    }

    /**
     * Shared entry point; the class keeps no per-call instance state, so every caller uses this
     * one object.
     */
    public static ExamineCheckReportServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * 保存校验报告
     *
     * @param examineCheckReport 校验报告实体
     */
    public void saveCheckReport(ExamineCheckReport examineCheckReport) {
        // 覆盖保存的思想
        saveCheckReportNew(Lists.newArrayList(examineCheckReport));
    }



    /**
     * 保存校验结果明细(宽表), 每条未通过的校验结果行一条记录
     * @param examineCheckReportList
     */
    public void saveCheckReportNew(List<ExamineCheckReport> examineCheckReportList) {
        //1.覆盖保存的思想
        List<Long> reportProcessIds = examineCheckReportList.stream().map(ExamineCheckReport::getReportProcessId)
                .collect(Collectors.toList());
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("reportprocess", "in", reportProcessIds);
        // Loads the report process records once for every process id; each saved row copies its
        // entity, version, data type and period from them.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(reportProcessIds);
        //过程标识为key , 值为info实体对象
        Map<Long, ReportProcess> reportProcessMap = reportProcessList
                .stream()
                .collect(Collectors.toMap(ReportProcess::getId, v -> v));

        //查询标注表
        Set<Long> examineIds = new HashSet<>(examineCheckReportList.size());
        // Gathers the rule ids of all reports so that a single query can fetch annotations for
        // every process and rule pair in the batch.
        for (ExamineCheckReport examineCheckReport : examineCheckReportList) {
            for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {
                examineIds.add(examineCheckResultForExamine.getExamineId());
            }
        }
        // The filter is a cross product of process ids and rule ids, so it can return pairs that
        // never occur together in one report; that does no harm, because lookups below use the
        // exact pair key.
        QFilter qFilter = new QFilter("reportprocess", "in", reportProcessIds).and("examine", "in", examineIds);
        DynamicObjectCollection annotationIds = QueryServiceHelper.query("eb_examine_annotatio_v1"
                , "id,reportprocess,examine", qFilter.toArray());
        // Key is "processId_ruleId", for example process 101 and rule 7 give "101_7".
        // Collectors.toMap has no merge function here, so two annotations for the same pair make
        // it throw IllegalStateException.
        Map<String, Long> annotationMap = annotationIds
                .stream()
                .collect(Collectors.toMap(x -> x.getLong("reportprocess") + "_" + x.getLong("examine"), x -> x.getLong("id")));

        // Gathers one new wide record per failing result item across all reports; nothing is
        // written until the transaction below.
        List<DynamicObject> saveList = Lists.newArrayListWithExpectedSize(16);
        for (ExamineCheckReport examineCheckReport : examineCheckReportList) {
            // The model cache resolves member numbers in each row to member ids; it is fetched per
            // report because reports in one batch may belong to different models.
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(examineCheckReport.getModelId());
            for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {

                //多维度数据规则 所使用的维度
                Map<String,Set<String>> memberKeyUsedDimMap = examineCheckResultForExamine.getMemberKeyUsedDimMap();
                // The rule definition supplies the main dimension, which decides which of account,
                // period and entity are copied into the detail fields below; it is taken from the
                // cache when the result does not carry it.
                ExamineDto examineDto = examineCheckResultForExamine.getExamineDto();
                if (examineDto == null) {
                    //如果没有的话, 则从缓存中获取
                    examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(
                            examineCheckReport.getModelId(), examineCheckResultForExamine.getExamineId());
                }
                //校验通过的不保存
                if (ExamineCheckResultEnum.Pass == examineCheckResultForExamine.getExamineCheckResultEnum()) {
                    // Passing rules produce no rows. Their old rows are still removed by the
                    // delete below, so a process whose rules all pass ends up with no wide
                    // records.
                    continue;
                }
                // 每个校验结果详情条数为一个新DB记录,  全都是明细行
                for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultForExamine.getExamineCheckResultItemList()) {
                    // Within a failing rule, only main rows that themselves fail become records.
                    if (ExamineRowCheckResultEnum.Pass == examineCheckResultItem.getMainRow().getCheckResult()) {
                        continue;
                    }

                    //矩阵行只有一条明细, 子节点存在多条明细
                    Map<String, String> rowDimMemberInfo = getRowDimMemberInfo(examineCheckResultForExamine.getSameMembers(),
                            examineCheckResultForExamine.getDiffDimensions(), examineCheckResultItem.getItrMemberList(),
                            memberKeyUsedDimMap.get(examineCheckResultItem.getMainRow().getMemberKey()));


                    // One wide record per failing main row; its dimension members come from
                    // rowDimMemberInfo, built just above from the rule's same members, the row's
                    // iteration members and the dimensions used by the row's member key.
                    DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_examine_result_report");
                    // 将主行的到各个字段属性上
                    //这里提前在封装到主行重, 列出需要放在 v2表单上的维度
                    String memberNumer = rowDimMemberInfo.get(SysDimensionEnum.Account.getNumber());
                    // Account is copied into its own field only when the row names an account
                    // member and account is not the rule's main dimension; a member number the
                    // cache does not know leaves the field empty.
                    if (StringUtils.isNotEmpty(memberNumer)  && !SysDimensionEnum.Account.getNumber().equals(examineDto.getMainDimension())) {
                        Member account = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), memberNumer);
                        if (null != account) {
                            doj.set("account", account.getId());
                        }
                    }
                    memberNumer= rowDimMemberInfo.get(SysDimensionEnum.BudgetPeriod.getNumber());
                    // Same rule for the budget period, which is stored in detailperiod, separate
                    // from the process-level period set further down.
                    if (StringUtils.isNotEmpty(memberNumer) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(examineDto.getMainDimension())){
                        Member budgetPeriod = modelCacheHelper.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), memberNumer);
                        if (null != budgetPeriod) {
                            doj.set("detailperiod", budgetPeriod.getId());
                        }
                    }
                    memberNumer= rowDimMemberInfo.get(SysDimensionEnum.Entity.getNumber());
                    if (StringUtils.isNotEmpty(memberNumer) && !SysDimensionEnum.Entity.getNumber().equals(examineDto.getMainDimension())){
                        // Entity members are resolved through the view the dataset uses for the
                        // entity dimension, unlike account and period, which are looked up by
                        // number alone.
                        Long viewId = modelCacheHelper.getViewByDataSetAndDimNumber(examineCheckReport.getDatasetId(),
                                SysDimensionEnum.Entity.getNumber());
                        Member entity = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(),viewId,memberNumer);
                        if (null != entity) {
                            doj.set("detailentity", entity.getId());
                        }
                    }
                    // Header fields follow; the process fields are filled only when the process
                    // was found, otherwise they stay empty.
                    doj.set("model", examineCheckReport.getModelId());

                    // The process-level entity, version, data type and period come from the report
                    // process, not from the row.
                    ReportProcess reportProcess = reportProcessMap.get(examineCheckReport.getReportProcessId());
                    if (null != reportProcess) {
                        doj.set("entity", reportProcess.getEntityId());
                        doj.set("version", reportProcess.getVersionId());
                        doj.set("datatype", reportProcess.getDataTypeId());
                        doj.set("period", reportProcess.getPeriodId());
                    }
                    doj.set("template", examineCheckReport.getTemplateId());
                    //examinev2 这个是过程标识
                    doj.set("reportprocess", examineCheckReport.getReportProcessId());
                    // Stores the number of the event that triggered the check.
                    doj.set("executetype", examineCheckReport.getTargetEvent().getNumber());
                    // Flat JSON object of dimension number to member number; this is the string
                    // shape that getDimRangeString parses back into member names.
                    doj.set("dimrange", JsonUtils.getJsonString(rowDimMemberInfo));
                    doj.set("examinetime", new Date());
                    doj.set("creater", examineCheckReport.getExecutorId());
                    doj.set("examine", examineCheckResultForExamine.getExamineId());
                    // Same "processId_ruleId" key as annotationMap, so a row links to the
                    // annotation written for its exact process and rule.
                    Long annotationId = annotationMap.get(examineCheckReport.getReportProcessId() + "_" + examineCheckResultForExamine.getExamineId());
                    if (null != annotationId) {
                        doj.set("annotation", annotationId);
                    }
                    doj.set("dataset", examineCheckReport.getDatasetId());
                    // Process type is stored by its enum index.
                    doj.set("processtype", examineCheckReport.getProcessTypeEnum().getIndex());

                    //主行数据
                    doj.set("status", examineCheckResultForExamine.getExamineCheckResultEnum().getIndex());
                    doj.set("leftvalue", examineCheckResultItem.getMainRow().getLeftValue());
                    doj.set("rightvalue", examineCheckResultItem.getMainRow().getRightValue());
                    doj.set("dataset", examineCheckReport.getDatasetId());
                    doj.set("difference", examineCheckResultItem.getMainRow().getDifference());
                    doj.set("symbol", examineCheckResultItem.getMainRow().getSymbol());
                    // Child rows go into a flat tree entry collection; addChild links them through
                    // pid, with 0 for the top level.
                    DynamicObjectCollection examineCheckDojs = doj.getDynamicObjectCollection("treeentryentity");
                    //子行写入树形分录, 顶层行的 pid 为 0
                    addChild(examineCheckDojs, examineCheckResultItem.getNewChildRows(), 0L,rowDimMemberInfo);
                    saveList.add(doj);
                }
            }
        }
        // requiresNew gives a transaction separate from any caller's, so the delete and the save
        // commit or roll back together whatever the caller does.
        try (TXHandle tx = TX.requiresNew("ExamineCheckReportServiceImpl.saveResult")) {
            try {
                //1.删 后 增
                deleteCheckReport(reportProcessIds);
                if (!saveList.isEmpty()) {
                    List<String> ids = saveList.stream().map(x -> x.getString("id")).collect(Collectors.toList());
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                // Marks the transaction for rollback, so the delete is undone too, then rethrows
                // with the message only; the full cause is in the log.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * Builds the dimension-to-member map for one result item. It starts from the rule's same
     * members and, when a used-dimension set is given, keeps only those dimensions. It then adds
     * each diff dimension paired by position with the item's iteration member. Example: same
     * {Account:A1, Entity:E1, Version:V1}, used {Account, Entity}, diff [Period], iteration [P3]
     * gives {Account:A1, Entity:E1, Period:P3}. Diff dimensions are added after filtering, so they
     * are kept even when they are not in the used set.
     */
    @NotNull
    protected Map<String, String> getRowDimMemberInfo(Map<String, String> sameMembers, List<String> diffDimensions, List<String> itrMemberList, Set<String> memberKeyUsedDim) {
        // 各规则多维中, 所使用的维度进行过滤
        Map<String, String> dimMemberInfo = new HashMap<>(16);
        if (null !=sameMembers ) {
            dimMemberInfo.putAll(sameMembers);
        }

        if (CollectionUtils.isNotEmpty(memberKeyUsedDim)) {
            // Removing through the keySet view deletes the entries from the map itself. A null or
            // empty used set skips this, so all same members are kept.
            dimMemberInfo.keySet().removeIf(e->!memberKeyUsedDim.contains(e));
        }

        //填充差异维度的成员
        if (CollectionUtils.isNotEmpty(diffDimensions)) {
            for (int j = 0; j < diffDimensions.size(); j++) {
                // When the iteration list is shorter than the diff dimension list, the dimensions
                // with no matching position are left out instead of failing.
                if (null != itrMemberList && itrMemberList.size() > j) {
                    dimMemberInfo.put(diffDimensions.get(j), itrMemberList.get(j));
                }
            }
        }
        return dimMemberInfo;
    }

    /**
     * Writes result rows and their descendants into one flat entry collection in preorder, so each
     * parent is added before its children. Each entry gets an id, and its children store that id
     * as pid. Example: a top row R with child C gives entries R(pid 0) then C(pid = R's id). An
     * empty or null list adds nothing and ends the recursion.
     */
    private void addChild(DynamicObjectCollection examineCheckDojs
            , List<ExamineCheckResultRowNew> examineCheckResultRowNews, Long parentEntryID,
                          Map<String, String> rowDimMemberInfo) {
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(examineCheckResultRowNews)) {
            return;
        }
        for (ExamineCheckResultRowNew examineCheckResultRowNew : examineCheckResultRowNews) {
            DynamicObject childDoj = examineCheckDojs.addNew();
            // The id is generated here instead of being left to the save, because the children
            // need it as their pid before anything is written.
            long id = DBServiceHelper.genGlobalLongId();
            childDoj.set("id", id);
            childDoj.set("name", examineCheckResultRowNew.getName());
            childDoj.set("examinetype", examineCheckResultRowNew.getExaminetype());

            childDoj.set("value", examineCheckResultRowNew.getValue());
            // dimjson holds the parent row's dimension map with this row's diff members laid over
            // it, so a diff member wins on a shared dimension. When the row has no diff members
            // the map stays empty and "{}" is stored.
            Map<String, String> dimMemberInfo = new HashMap<>(16);
            if (examineCheckResultRowNew.getDiffMembers() != null) {
                dimMemberInfo.putAll(rowDimMemberInfo);
                dimMemberInfo.putAll(examineCheckResultRowNew.getDiffMembers());
            }

            childDoj.set("memberkey", examineCheckResultRowNew.getMemberKey());
            childDoj.set("dimjson", JsonUtils.getJsonString(dimMemberInfo));
            childDoj.set("pid", parentEntryID);
            // Recurses with this entry's id as the parent, which is how deeper levels get their
            // pid.
            if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(examineCheckResultRowNew.getChildRows())) {
                addChild(examineCheckDojs, examineCheckResultRowNew.getChildRows(),id,rowDimMemberInfo);
            }
        }
    }

    //到了这里, 每个 checkReport就代表检查的结果或者检查中批注对象
    public void saveCheckReport(List<ExamineCheckReport> examineCheckReportList) {
        //1.覆盖保存的思想
        List<Long> reportProcessIds = examineCheckReportList.stream().map(ExamineCheckReport::getReportProcessId)
                .collect(Collectors.toList());
        // This filter on all process ids is reused for the old-report query, the annotation query
        // and the final delete.
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("reportprocess", "in", reportProcessIds);

        // Report processes give the entity, version, data type and period stored on each summary
        // record.
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(reportProcessIds);
        //过程标识为key , 值为info实体对象
        Map<Long, ReportProcess> reportProcessMap = reportProcessList
                .stream()
                .collect(Collectors.toMap(ReportProcess::getId, v -> v));

        // Reads the existing summary record of each process before it is deleted, so its number
        // and creation date can decide whether the number is reused; with several records for one
        // process the first is kept.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_examine_report"
                , "id,number,createdate,reportprocess", qfBuilder.toArray());
        //过程标识为key
        Map<Long, DynamicObject> oldReportMap = query
                .stream()
                .collect(Collectors.toMap(doj1 -> doj1.getLong("reportprocess"), v -> v, (o1,o2) -> o1));

        //过程标识为key
        Map<Long, Long> reportProcessIdToAnnotationMap = new HashMap<>(0);
        // Annotations are looked up by process only here; the default empty map leaves
        // examine_annotation null for processes that have none.
        DynamicObjectCollection annotations = QueryServiceHelper.query("eb_examine_annotatio_v1"
                , "id,reportprocess", qfBuilder.toArray());
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(annotations)) {
            // When one process has more than one annotation, for example one per rule, the first
            // one read is kept.
            reportProcessIdToAnnotationMap = annotations
                    .stream()
                    .collect(Collectors.toMap(doj1 -> doj1.getLong("reportprocess"), v -> v.getLong("id"), (o1, o2) -> o1));
        }


        // One summary record per input report, including reports whose rules all passed.
        List<DynamicObject> saveList = Lists.newArrayListWithExpectedSize(16);
        for (ExamineCheckReport examineCheckReport : examineCheckReportList) {

            // New object; the old record for the process is deleted and replaced rather than
            // updated.
            DynamicObject doj = BusinessDataServiceHelper.newDynamicObject("eb_examine_report");
            doj.set("model", examineCheckReport.getModelId());
            doj.set("dataset", examineCheckReport.getDatasetId());
            doj.set("template", examineCheckReport.getTemplateId());


            // Number reuse applies only when an old record exists and was created on the same day
            // as now, for example both format to the same eight-digit day string; otherwise a new
            // number is issued below.
            DynamicObject dojOld = oldReportMap.get(examineCheckReport.getReportProcessId());

            if (null != dojOld) {
                Date oldDate = dojOld.getDate("createdate");
                if (dataFormat.format(new Date()).equals(dataFormat.format(oldDate))) {
                    doj.set("number", dojOld.getString("number"));
                }
            }

            //获取编码
            if (StringUtils.isEmpty(doj.getString("number"))) {
                // The coding-rule utility is given the partly filled object when no number was
                // reused.
                String number = CodeRuleServiceUtils.getNumber("eb_examine_report", doj);
                doj.set("number", number);
            }
            // The process fields stay empty when the process id has no report process record.
            ReportProcess reportProcess = reportProcessMap.get(examineCheckReport.getReportProcessId());
            if (null != reportProcess) {
                doj.set("entity", reportProcess.getEntityId());
                doj.set("version", reportProcess.getVersionId());
                doj.set("datatype", reportProcess.getDataTypeId());
                doj.set("period", reportProcess.getPeriodId());
            }

            //examinev2 这个是过程标识
            doj.set("reportprocess", examineCheckReport.getReportProcessId());

            // The overall result is stored as the string form of the enum index; updateCheckReport
            // writes it the same way.
            doj.set("checkresult", String.valueOf(examineCheckReport.getExamineCheckResultEnum().getIndex()));
            doj.set("executetype", examineCheckReport.getTargetEvent().getNumber());
            // The check range list is stored as JSON.
            doj.set("checkrange", JsonUtils.getJsonString(examineCheckReport.getCheckRangeList()));
            doj.set("createdate", new Date());
            doj.set("creater", examineCheckReport.getExecutorId());

            // May be null when the process has no annotation.
            doj.set("examine_annotation", reportProcessIdToAnnotationMap.get(examineCheckReport.getReportProcessId()));



            // Unlike the wide records, every rule gets a child entry here, passing ones included,
            // with its result index as a string.
            DynamicObjectCollection examineCheckDojs = doj.getDynamicObjectCollection("checkreportforexamine");
            for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {
                DynamicObject childDoj = examineCheckDojs.addNew();
                childDoj.set("examine", examineCheckResultForExamine.getExamineId());
                childDoj.set("checkresutdetail", String.valueOf(examineCheckResultForExamine.getExamineCheckResultEnum().getIndex()));

                Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();
                List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
                List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
                ExamineDto examineDto = examineCheckResultForExamine.getExamineDto();
                // Falls back to the cached rule definition so otherinfo always tries to embed the
                // rule with the result.
                if (examineDto == null) {
                    //如果没有的话, 则从缓存中获取
                     examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(
                            examineCheckReport.getModelId(), examineCheckResultForExamine.getExamineId());
                }
                // otherinfo bundles the rule, same members, diff dimensions, used-dimension map
                // and result items into one JSON string; updateCheckReport builds the identical
                // shape.
                ExamineReportOtherInfo examineReportOtherInfo = new ExamineReportOtherInfo(examineDto
                        , sameMembers, diffDimensions,
                         examineCheckResultForExamine.getMemberKeyUsedDimMap()
                        , examineCheckResultItemList);
                childDoj.set("otherinfo", JsonUtils.getJsonString(examineReportOtherInfo));
            }
            saveList.add(doj);
        }
        // New transaction so the delete and save commit or roll back together.
        try (TXHandle tx = TX.requiresNew("ExamineCheckReportServiceImpl.saveResult")) {
            try {
                //1.删 后 增
                DeleteServiceHelper.delete("eb_examine_report", qfBuilder.toArray());
                if (!saveList.isEmpty()) {
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }


    /**
     * 更新校验报告
     *
     * @param examineCheckReport
     */
    public void updateCheckReport(ExamineCheckReport examineCheckReport) {
        // Loads the stored summary record by its own id and rewrites it in place; the creation
        // date is reset to now, so a later same-day save reuses this record's number.
        DynamicObject doj = BusinessDataServiceHelper.loadSingle(examineCheckReport.getId(), "eb_examine_report");
        doj.set("checkresult", String.valueOf(examineCheckReport.getExamineCheckResultEnum().getIndex()));
        doj.set("executetype", examineCheckReport.getTargetEvent().getNumber());
        doj.set("createdate", new Date());
        doj.set("creater", examineCheckReport.getExecutorId());
        // Takes the annotation id from the report object instead of looking it up as the save path
        // does.
        doj.set("examine_annotation", examineCheckReport.getExamineAnnotationId());
        DynamicObjectCollection examineCheckDojs = doj.getDynamicObjectCollection("checkreportforexamine");
        // Old child entries are cleared before the rebuild, so the record ends up with exactly one
        // entry per rule in the given report.
        examineCheckDojs.clear();
        for (ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()) {
            DynamicObject childDoj = examineCheckDojs.addNew();
            childDoj.set("examine", examineCheckResultForExamine.getExamineId());
            childDoj.set("checkresutdetail", String.valueOf(examineCheckResultForExamine.getExamineCheckResultEnum().getIndex()));

            Map<String, String> sameMembers = examineCheckResultForExamine.getSameMembers();
            List<String> diffDimensions = examineCheckResultForExamine.getDiffDimensions();
            List<ExamineCheckResultItem> examineCheckResultItemList = examineCheckResultForExamine.getExamineCheckResultItemList();
            ExamineDto examineDto = examineCheckResultForExamine.getExamineDto();


            if (examineDto == null) {
                //如果没有的话, 则从缓存中获取
                examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(
                        examineCheckReport.getModelId(), examineCheckResultForExamine.getExamineId());
            }

            ExamineReportOtherInfo examineReportOtherInfo = new ExamineReportOtherInfo(examineDto
                    , sameMembers, diffDimensions,
                    examineCheckResultForExamine.getMemberKeyUsedDimMap()
                    , examineCheckResultItemList);
            childDoj.set("otherinfo", JsonUtils.getJsonString(examineReportOtherInfo));
        }
        // Single save with no transaction of its own here.
        SaveServiceHelper.save(new DynamicObject[]{doj});
    }

    /**
     * 查询一个单元格关联的所有校验规则
     *
     * @param modelId
     * @param datasetId
     * @param reportProcessId
     * @param cell
     * @param varValues
     * @return
     */
    public List<ReportShowExamineVo> queryCellRefExamine(Long modelId, Long datasetId, Long reportProcessId
            , Map<String, String> cell, Map<String, Map<String, String>> varValues) {
        // Reads every wide record stored for the process; each record is one failing row of one
        // rule.
        List<ExamineCheckReportV1> examineCheckReportV1List = queryCheckReportByReportProcessV1(reportProcessId);
        if (examineCheckReportV1List == null) {
            return null;
        }
        // The model cache supplies the business model of the dataset that each rule is built
        // against.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        List<ReportShowExamineVo> returnLists = Lists.newLinkedList();
        for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
            // A rule id with no cached definition makes the whole method return null, dropping any
            // matches already collected.
            ExamineDto examineDto = ExamineServiceImpl.getInstance().getExamineFromCache(modelId, examineCheckReportV1.getExamineId());
            if (examineDto == null) {
                return null;
            }
            // Builds the rule's items and scopes for this dataset, with variables resolved from
            // varValues.
            ExamineBo examineBo = new ExamineBo(examineDto, modelCacheHelper.getBusModelByDataSet(datasetId), varValues);
            List<ExamineItem> examineItemList = examineBo.getExamineItemList();
            for (ExamineItem examineItem : examineItemList) {
                // Only the first item of the rule that relates to the cell is used; the break at
                // the end of this block stops the item loop, so each record adds at most one
                // result.
                boolean relate = ExamineReportUtils.checkRelate(cell, examineItem, examineBo.getScopes());
                if (relate) {
                    //封装
                    ReportShowExamineVo reportShowExamineVo = new ReportShowExamineVo(examineDto
                            , examineCheckReportV1.getExamineCheckResultEnum());
                    // The record's details are the stored tree entries of its failing row.
                    List<ExamineCheckReportDetail> examineCheckReportDetailList = examineCheckReportV1.getExamineCheckReportDetailList();

                    // One display row gathers a member entry for every detail that has a member
                    // key; the formula panels below resolve their operands from this member map.
                    ReportShowExamineRow reportShowExamineRow = new ReportShowExamineRow();
                    examineCheckReportDetailList
                            .stream().forEach(examineCheckReportDetail -> {
                                if (StringUtils.isNotEmpty(examineCheckReportDetail.getMemberKey())) {
                                    ReportShowExamineMemberBo reportShowExamineMemberBo = new ReportShowExamineMemberBo(
                                            examineCheckReportDetail.getName(),
                                            examineCheckReportDetail.getName(), examineCheckReportDetail.getMemberKey(), examineItem.getDatasetId());
                                    reportShowExamineMemberBo.setValue(examineCheckReportDetail.getValue());
                                    reportShowExamineMemberBo.setDimToMemMap(examineCheckReportDetail.getDimRange());
                                    reportShowExamineRow.addReportShowExamineMemberBo(reportShowExamineMemberBo);
                                }
                            });

                    // The record contributes its result only when one of its details has a
                    // dimension range that matches the cell; the first match adds it and stops,
                    // and records with no match are dropped.
                    for (ExamineCheckReportDetail examineCheckReportDetail : examineCheckReportDetailList) {
                        Map<String, String> dimRange = examineCheckReportDetail.getDimRange();
                        // The shared display row is attached on each pass, so the result carries
                        // it whichever detail matches.
                        reportShowExamineVo.setReportShowExamineRow(reportShowExamineRow);

                        //另外需要一丁点的过滤, 如一个表可能维度 a b c 3个维度, 但是只会涉及2维度的范围
                        if (checkRange(dimRange, cell)) {
                            PanelEnvironment environment = new PanelEnvironment();
                            environment.setRuleKey(examineBo.getExamineDto().getNumber());
                            environment.setExamineMemberBoMap(reportShowExamineRow.getExamineMemberBoMap());
                            IExpress expr = examineBo.getExpr();
                            // Panels are built from the rule expression using the member map
                            // gathered above, keyed by the rule number.
                            List<ExprPanel> exprPanelList = expr.toPanel(environment);
                            reportShowExamineRow.setExprPanelList(exprPanelList);
                            returnLists.add(reportShowExamineVo);
                            break;
                        }
                    }
                    // Stops after the first related item, whether or not a detail matched.
                    break;
                }
            }
        }
        return returnLists;
    }

    /**
     * A detail matches when every dimension of the cell has the same member in the range;
     * dimensions only in the range are ignored and a null range matches anything. Example: cell
     * {Account:A1, Entity:E1} against range {Account:A1, Entity:E1, Period:P1} matches, but
     * against a range without Entity it fails, because the missing value is null.
     */
    private boolean checkRange(Map<String, String> dimRange, Map<String, String> cell) {
        if (dimRange != null) {
            for (Map.Entry<String, String> entry : cell.entrySet()) {
                String dimNumber = entry.getKey();
                String cellMemNumber = entry.getValue();
                String memNumber = dimRange.get(dimNumber);
                if (!cellMemNumber.equals(memNumber)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 公式表达式根, 面板转换
     *
     * @param cell
     * @param modelCacheHelper
     * @param examineBo
     * @param diffDimNumMap
     * @param examineItem
     * @param reportShowExamineVo
     * @param sameMembers
     * @param itrMemberList
     * @param rows
     * @param examineCheckResultItem
     * @return
     */
    private ReportShowExamineRow findRelateExamineRow(Map<String, String> cell,
            IModelCacheHelper modelCacheHelper, ExamineBo examineBo,
            Map<String, Integer> diffDimNumMap, ExamineItem examineItem,
            ReportShowExamineVo reportShowExamineVo, Map<String, String> sameMembers,
            List<String> itrMemberList, List<ExamineCheckResultRow> rows,ExamineCheckResultItem examineCheckResultItem) {
        // Depth-first search for the first row in the tree whose member key equals the item's and
        // whose diff members relate to the cell; an empty or null level returns null.
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(rows)) {
            return null;
        }

        for (ExamineCheckResultRow row : rows) {
            String memberKey = row.getMemberKey();
            //TODO 使用memberKey判断是否正确, 正常只会匹配一条
            if (examineItem.getMemberKey().equals(memberKey)) {
                Map<String, String> diffMembers = row.getDiffMembers();
                // Relation is tested on the combined members: same members, diff members, and
                // iteration members by diff dimension index.
                boolean cellRelate = ExamineReportUtils.checkRelate(cell, sameMembers,
                        diffDimNumMap, itrMemberList, diffMembers);
                // On a match the display row is built from the whole result item, not only the
                // matched row, and is also set on the result object before returning.
                if (cellRelate) {
                    // 找到了直接退出
                    ReportShowExamineRow reportShowExamineRow = createReportShowExamineRow(examineBo, modelCacheHelper, sameMembers, diffDimNumMap,
                            examineCheckResultItem);
                    reportShowExamineVo.setReportShowExamineRow(reportShowExamineRow);
                    return reportShowExamineRow;
                }
            }

            // When this row does not match, its children are searched before the next sibling.
            List<ExamineCheckResultRow> childRows = row.getChildRows();
            ReportShowExamineRow reportShowExamineRow = findRelateExamineRow(cell, modelCacheHelper, examineBo, diffDimNumMap,
                    examineItem, reportShowExamineVo, sameMembers, itrMemberList,
                    childRows, examineCheckResultItem);
            if (reportShowExamineRow != null) {
                return reportShowExamineRow;
            }
        }
        return null;
    }

    /**
     * 根据校验结果行构建展示行, 并解析公式面板
     *
     * @param examineBo
     * @param modelCacheHelper
     * @param sameMembers
     * @param diffDimNumMap
     * @param examineCheckResultItem
     * @return
     */
    private ReportShowExamineRow createReportShowExamineRow(ExamineBo examineBo, IModelCacheHelper modelCacheHelper,
            Map<String, String> sameMembers, Map<String, Integer> diffDimNumMap,
            ExamineCheckResultItem examineCheckResultItem) {
        // Member entries are collected first, then the expression is initialised against an
        // evaluator and turned into panels that refer to those members.
        ReportShowExamineRow reportShowExamineRow = new ReportShowExamineRow();
        List<ExamineCheckResultRow> childRows = examineCheckResultItem.getChildRows();
        List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
            //封装左边主表
        putInMemberBo(childRows, examineBo, modelCacheHelper, sameMembers,
                diffDimNumMap, reportShowExamineRow, itrMemberList);
            //解析公式

        Evaluator evaluator = new Evaluator();
        // The evaluator has a mock data reader and a cube with no dimensions, so initialising the
        // expression here does not read cube data.
        evaluator.setNumber(examineBo.getExamineDto().getNumber());
        // TODO 这里是否简化  reportShowExamineRow 里直接取值?
        evaluator.setDataReader(new MockDataReader());
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());

        Cube cube = new Cube();
        cube.setDimensionList(new ArrayList<>());
        evaluator.setCube(cube);
        evaluator.setModelCache(modelCacheHelper);
        // The expression is initialised with this evaluator before toPanel is called below.
        examineBo.getExpr().init(evaluator);

        PanelEnvironment environment2 = new PanelEnvironment();
        environment2.setRuleKey(examineBo.getExamineDto().getNumber());
        // Panels resolve their operands through this row's member map, which putInMemberBo filled
        // just above.
        environment2.setExamineMemberBoMap(reportShowExamineRow.getExamineMemberBoMap());
        List<ExprPanel> exprPanelList = examineBo.getExpr().toPanel(environment2);
        reportShowExamineRow.setExprPanelList(exprPanelList);
        return reportShowExamineRow;
    }

    /**
     * 封装主表行
     * @param childRows
     * @param examineBo
     * @param modelCacheHelper
     * @param sameMembers
     * @param diffDimNumMap
     * @param reportShowExamineRow
     * @param itrMemberList
     */
    private void putInMemberBo(List<ExamineCheckResultRow> childRows, ExamineBo examineBo,
                               IModelCacheHelper modelCacheHelper, Map<String, String> sameMembers,
                               Map<String, Integer> diffDimNumMap,
            ReportShowExamineRow reportShowExamineRow, List<String> itrMemberList) {
        // Adds a member entry for every row in the tree that has a member key, recursing through
        // children; a null list ends the recursion.
        if (childRows == null) {
            return;
        }
        for (ExamineCheckResultRow childRow : childRows) {
            // Rows without a member key add no entry, but their children are still visited by the
            // call at the end of the loop.
            if (StringUtils.isNotEmpty(childRow.getMemberKey())) {
                Map<String, ExamineItem> examineItemMap = examineBo.getExamineItemMap();
                ExamineItem examineItem = examineItemMap.get(childRow.getMemberKey());
                ReportShowExamineMemberBo reportShowExamineMemberBo = new ReportShowExamineMemberBo(childRow.getName(),
                        childRow.getName(), childRow.getMemberKey(), examineItem.getDatasetId());
                // The displayed value is the left value, falling back to the right value when the
                // left is null.
                reportShowExamineMemberBo.setValue(childRow.getLeftValue() != null
                        ? childRow.getLeftValue() : childRow.getRightValue());
                Map<String, String> diffMembers = childRow.getDiffMembers();
                // Each dimension of the item's dataset gets a member, taken from the row's diff
                // members, else the same members, else the iteration member at that dimension's
                // diff index. Example: diff {}, same {Account:A1}, diff index {Period:0},
                // iteration [P2] gives Account A1 and Period P2.
                List<Dimension> dimensionList = modelCacheHelper.getDimensionList(examineItem.getDatasetId());
                Map<String, String> dimToMemMap = Maps.newHashMapWithExpectedSize(dimensionList.size());
                for (Dimension dimension : dimensionList) {
                    String memNumber = diffMembers.get(dimension.getNumber());
                    if (StringUtils.isEmpty(memNumber)) {
                        memNumber = sameMembers.get(dimension.getNumber());
                        if (StringUtils.isEmpty(memNumber)) {
                            Integer index = diffDimNumMap.get(dimension.getNumber());
                            memNumber = itrMemberList.get(index);
                        }
                    }
                    dimToMemMap.put(dimension.getNumber(), memNumber);
                }
                reportShowExamineMemberBo.setDimToMemMap(dimToMemMap);
                reportShowExamineRow.addReportShowExamineMemberBo(reportShowExamineMemberBo);
            }
            putInMemberBo(childRow.getChildRows(), examineBo, modelCacheHelper,
                    sameMembers, diffDimNumMap, reportShowExamineRow, itrMemberList);
        }
    }

    /**
     * Single-process form of the list query; it yields an empty list when nothing is stored.
     */
    public List<ExamineCheckReportV1> queryCheckReportByReportProcessV1(Long reportProcessId) {
        return queryCheckReportByReportProcessListV1(Collections.singletonList(reportProcessId));
    }
    /**
     * 根据过程标识查找校验结果
     *
     * @param reportProcessIds
     * @return
     */
    public List<ExamineCheckReportV1> queryCheckReportByReportProcessListV1(Collection<Long> reportProcessIds) {
        // Runs in two steps: the query finds the ids of matching wide records, then a full load by
        // entity type brings in the tree entries that the converter reads.
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("reportprocess", "in", reportProcessIds);
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report", "id",  qfBuilder.toArray());
        if (null != doj && doj.size() != 0) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.
                    load(doj.stream().map(x->x.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
            List<ExamineCheckReportV1> examineCheckReports = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject object : dynamicObjects) {
                examineCheckReports.add(ExamineCheckReportV1.of(object));
            }
            return examineCheckReports;
        }
        // Empty list, not null, when no record exists for the processes.
        return Collections.emptyList();
    }


    /**
     * 删除校验报告
     *
     * @param reportProcessId
     */
    public void deleteCheckReport(List<Long> reportProcessId) {
        // Deletes wide records only; summary records and annotations of the processes are left
        // alone.
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("reportprocess", "in", reportProcessId);
        DeleteServiceHelper.delete("eb_examine_result_report", qfBuilder.toArray());
    }

    /**
     * 查询校验报告
     *
     * @return
     */
    public ExamineCheckReport queryCheckReport(Long checkReportId) {
        // Returns the first loaded report, or null when the id has no record.
        List<ExamineCheckReport> examineCheckReports = queryCheckReport(Collections.singletonList(checkReportId));
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(examineCheckReports)) {
            return examineCheckReports.get(0);
        }
        return null;
    }

    /**
     * 查询校验报告
     *
     * @param checkReportIds
     * @return
     */
    public List<ExamineCheckReport> queryCheckReport(List<Long> checkReportIds) {
        // Loads with selectFields so the child entries come along; returns null, not an empty
        // list, when nothing is found.
        DynamicObject[] doj = BusinessDataServiceHelper.load("eb_examine_report"
                , selectFields, new QFilter("id", "in", checkReportIds).toArray());
        if (null != doj && doj.length != 0) {
            List<ExamineCheckReport> examineCheckReports = new ArrayList<>(doj.length);
            for (DynamicObject object : doj) {
                examineCheckReports.add(ExamineCheckReport.of(object));
            }
            return examineCheckReports;
        }
        return null;
    }

    /**
     * 查询校验 新报告
     *
     * @param ids
     * @return
     */
    public List<ExamineCheckReportExportV1> queryCheckReportNew(List<Long> ids) {
        // Flat query, one row per wide record, with names from the joined references; returns null
        // when no id matches.
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report"
                , selectFieldsV1, new QFilter("id", "in", ids).toArray());
        if (null != doj && doj.size() != 0) {
            List<ExamineCheckReportExportV1> examineCheckReports = new ArrayList<>(doj.size());
            for (DynamicObject object : doj) {
                examineCheckReports.add(ExamineCheckReportExportV1.of(object));
            }
            return examineCheckReports;
        }
        return null;
    }

    /**
     * 根据模型查询所有的校验结果
     *
     * @param modelId
     * @return
     */
    public List<ExamineCheckReport> queryCheckReportByModelId(Long modelId) {
        // All summary records of a model; an empty list when the model has none.
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("model", "=", modelId);
        DynamicObject[] dojs = BusinessDataServiceHelper.load("eb_examine_report", selectFields
                , qfBuilder.toArray());
        if (dojs == null || dojs.length == 0) {
            return Collections.emptyList();
        }
        List<ExamineCheckReport> returnList = Lists.newArrayListWithExpectedSize(dojs.length);
        for (DynamicObject doj : dojs) {
            returnList.add(ExamineCheckReport.of(doj));
        }
        return returnList;
    }

    public DynamicObject getAnnotationInfo(Long modelId, Long reportProcessId) {

        // Matches by model and process only, so with several rule-level annotations for a process
        // the returned row is whichever one queryOne yields.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "=", reportProcessId);
        return QueryServiceHelper.queryOne("eb_examine_annotatio_v1",
                "id,modifier.name,modifier.id,modifydate,remark,reportprocess", qFilter.toArray());
    }

    public DynamicObject getAnnotationInfoV1(Long modelId, Long reportProcessId, Long examineId) {
        // Adds the rule to the filter, which picks out the annotation for one process and rule
        // pair.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "=", reportProcessId);
        qFilter.and("examine", "=", examineId);
        return QueryServiceHelper.queryOne("eb_examine_annotatio_v1",
                "id,modifier.name,modifier.id,modifydate,remark,reportprocess", qFilter.toArray());
    }

    public Map<Long, Long> getAnnotationInfos(Long modelId, Set<Long> reportProcessIds) {
        // Maps process id to annotation id; with several annotations for one process, a later row
        // overwrites an earlier one, whereas saveCheckReport keeps the first.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "in", reportProcessIds);
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_annotatio_v1", "id,reportprocess",
                qFilter.toArray());
        Map<Long, Long> maps = Maps.newHashMapWithExpectedSize(dojs.size());
        for (DynamicObject doj : dojs) {
            long reportProcessId = doj.getLong("reportprocess");
            long annotationId = doj.getLong("id");
            maps.put(reportProcessId, annotationId);
        }
        return maps;
    }

    public Map<String, Long> getAnnotationInfoMapV1(Long modelId, Set<Long> reportProcessIds) {
        // Same "processId_ruleId" key format that saveCheckReportNew uses to link annotations to
        // wide records.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "in", reportProcessIds);
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_annotatio_v1", "id,reportprocess,examine",
                qFilter.toArray());
        Map<String, Long> maps = Maps.newHashMapWithExpectedSize(dojs.size());
        for (DynamicObject doj : dojs) {
            long annotationId = doj.getLong("id");
            maps.put(doj.getLong("reportprocess") + "_" + doj.getLong("examine"), annotationId);
        }
        return maps;
    }


    public int delAnnotationInfo(Long modelId, Long reportProcessId) {
        // Returns the number of deleted annotations for the model and process, across all rules.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("reportprocess", "=", reportProcessId);
        return DeleteServiceHelper.delete("eb_examine_annotatio_v1", qFilter.toArray());
    }

    public int delAnnotationInfos(List<Long> reportProcessId) {
        // Deletes by process ids alone, with no model filter.
        QFilter qFilter = new QFilter("reportprocess", "in", reportProcessId);
        return DeleteServiceHelper.delete("eb_examine_annotatio_v1", qFilter.toArray());
    }

    public int delAnnotationInfoV1(List<Long> ids) {

        // Deletes specific annotations by their own ids.
        QFilter qFilter = new QFilter("id", "in", ids);
        return DeleteServiceHelper.delete("eb_examine_annotatio_v1", qFilter.toArray());

    }


    /**
     * 获取校验影响行为
     *
     * @param examineNumbers
     * @return
     */
    public Map<String, ExamineBehaviorEnum> getExamineBehavior(List<String> examineNumbers) {
        // An empty or null list returns an empty map without querying.
        if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(examineNumbers)) {
            return new HashMap<>(0);
        }

        Map<String, ExamineBehaviorEnum> examineBehavior = new HashMap<>(16);

        // Rules are matched by number, and the result map is keyed by number as well.
        DynamicObjectCollection examines = QueryServiceHelper.query("eb_examine", "number,checkinfluence", new QFilter("number", "in", examineNumbers).toArray());
        if (kd.epm.eb.common.utils.CollectionUtils.isNotEmpty(examines)) {
            for (DynamicObject examine : examines) {
                // Values that map to no known behaviour are skipped, so the number is missing from
                // the map rather than mapped to null.
                ExamineBehaviorEnum checkinfluence = ExamineBehaviorEnum.getEnumsByValue(examine.getString("checkinfluence"));
                if (checkinfluence != null) {
                    examineBehavior.put(examine.getString("number"), checkinfluence);
                }
            }
        }
        return examineBehavior;
    }


    /**
     * 返回 reportprocess : 校验报告对象
     *
     * @param modelId        模型id
     * @param selectReportIds 校验报告 主键 id
     */
    public Map<Long, DynamicObject> getProcessMap(Long modelId, List<Long> selectReportIds) {
        // The model filter keeps reports of other models out even when their ids are passed;
        // entries are keyed by process, so a later report for the same process replaces an earlier
        // one.
        QFilter qFilter = new QFilter("id", "in", selectReportIds);
        qFilter.and("model", "=", modelId);
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_report", "id,number,reportprocess",
                qFilter.toArray());
        Map<Long, DynamicObject> maps = Maps.newHashMapWithExpectedSize(dojs.size());
        for (DynamicObject doj : dojs) {
            long reportProcessId = doj.getLong("reportprocess");
            maps.put(reportProcessId, doj);
        }
        return maps;
    }


    /**
     * 获取过程标识
     * @param modelId
     * @param selectIds
     * @return
     */
    public DynamicObjectCollection getProcessMapNew(Long modelId, List<Long> selectIds) {
        // Returns the raw rows because one process can have several wide records, one per failing
        // row, each with its own rule number and status.
        QFilter qFilter = new QFilter("id", "in", selectIds);
        qFilter.and("model", "=", modelId);
        DynamicObjectCollection dojs = QueryServiceHelper.query("eb_examine_result_report", "id,examine.number,reportprocess,status",
                qFilter.toArray());

        return dojs;
    }

    /**
     * Turns a stored dimension range into a "/"-joined list of member names, leaving out entity,
     * budget period and account, which the wide record keeps in fields of their own. Unknown
     * members are skipped. Order follows HashMap iteration, so it is not fixed. Example:
     * {Account:A1, Product:X, Channel:Y} gives "X name/Y name" in either order.
     */
    public String getDimRangeString(String dimRangeString, IModelCacheHelper modelCacheHelper) {
        StringBuilder dimRangeName = new StringBuilder();
        HashMap<String, String> map = JsonUtils.readValue(dimRangeString, new TypeReference<HashMap<String, String>>() {
        });
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (!SysDimensionEnum.Entity.getNumber().equals(entry.getKey())
                    && !SysDimensionEnum.BudgetPeriod.getNumber().equals(entry.getKey())
                    && !SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
                if (null == member)
                    continue;
                dimRangeName.append(member.getName()).append("/");
            }
        }
        // Drops the trailing "/"; when nothing was appended the result is an empty string.
        if (dimRangeName.length() > 0) {
            return dimRangeName.substring(0, dimRangeName.length() - 1);
        }
        return "";
    }

}
