/*
 * Shows the outcome of an examine run against one or more report processes. Non-passing results
 * are split into three grids (forbidden from submission, annotation required, hint only), and a
 * summary message is written into the "msg" field. Data arrives either as ids of report processes
 * whose results are already stored or as serialized check reports from a fresh run. Both paths end
 * in handleEntityData, which calls handleMsg and then fills the grids, and both leave the
 * report-process ids as JSON in the page cache under "ids". The click handler reads that entry
 * back, re-queries the stored results, and either opens a report list or closes the form. The
 * launching key, read through getKey, picks the message wording, the report view and whether
 * "success" is returned to the parent.
 */
package kd.epm.eb.formplugin.examine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.pojo.ReportOrTaskPojo;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.RandomStringUtils;

/**
 * Per-page state is not kept in instance fields but in the page cache, under the keys "ids",
 * "key", "examineCheckReportSubPageId" and "pagePool".
 */
public class ExamineCheckResultPlugin extends AbstractFormPlugin implements MainPage {
    private static final Log log = LogFactory.getLog(ExamineCheckResultPlugin.class);
    /**
     * Field name of the model reference read by getModelId, and also the key under which
     * showExamineReport puts the model id into the formCondition map.
     */
    protected static final String MODEL_KEY = "model";
    protected static final String BIZ_MODEL = "bizmodel";
    public static final String EB_EXAMINE = "eb_examine";

    private static final String BTNOK = "btnok";
    private static final String BTN_CHECKREPORT = "btn_checkreport";
    /**
     * Container panels of the three grids, in the same order as ENTRYENTITY, ENTRYENTITY1 and
     * ENTRYENTITY11; handleEntityData hides a panel when its list is empty.
     */
    private static final String FLEXPANELAP11 = "flexpanelap11";
    private static final String FLEXPANELAP111 = "flexpanelap111";
    private static final String FLEXPANELAP1111 = "flexpanelap1111";
    /**
     * Entries for forbidden, annotation-required and hint-only rows; their field keys carry no
     * suffix, the suffix "1" and the suffix "2" respectively.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String ENTRYENTITY1 = "entryentity1";
    private static final String ENTRYENTITY11 = "entryentity11";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the confirm and check-report buttons are registered, which is why click can cast
        // its event source to Button and switch on these two keys.
        this.addClickListeners(BTNOK, BTN_CHECKREPORT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Two launch modes exist. "reportIds" is a JSON list of report-process ids whose results
        // are already stored, and "examineCheckReport" is a serialized list of check reports; when
        // "reportIds" is non-empty, the second parameter is ignored.
        String examineCheckReportJson = (String) this.getView().getFormShowParameter().getCustomParam("examineCheckReport");
        String json = (String)this.getView().getFormShowParameter().getCustomParam("reportIds");
        if(StringUtils.isNotEmpty(json)){

            List<Long> ids = SerializationUtils.fromJsonString(json,List.class);
            // The raw JSON is cached unchanged, so click later parses exactly the same id list.
            this.getPageCache().put("ids",json);
            List<ExamineCheckReportV1> examineCheckReportsV1 = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(ids);
            // Stored results are split by behavior only, and Pass results are not filtered out
            // here. A result whose behavior is none of FORBID, POSTIL or HINT lands in no list,
            // whereas initExamineCheckResult sends every other behavior to the hint list.
            List<ExamineCheckReportV1> noSubmitList = examineCheckReportsV1.stream().filter(x-> x.getExamineBehaviorEnum()== ExamineBehaviorEnum.FORBID).collect(Collectors.toList());
            List<ExamineCheckReportV1> annotationList = examineCheckReportsV1.stream().filter(x->x.getExamineBehaviorEnum()==ExamineBehaviorEnum.POSTIL).collect(Collectors.toList());
            List<ExamineCheckReportV1> onlyHintList = examineCheckReportsV1.stream().filter(x->x.getExamineBehaviorEnum()==ExamineBehaviorEnum.HINT).collect(Collectors.toList());

            this.handleEntityData(noSubmitList,annotationList,onlyHintList);
        }else {
            // A fresh run has no stored rows to query, so the reports are converted and enriched
            // in initExamineCheckResult instead.
            List<ExamineCheckReport> examineCheckReport = SerializationUtils.fromJsonStringToList(examineCheckReportJson, ExamineCheckReport.class);
            initExamineCheckResult(examineCheckReport);
        }
    }


    /**
     * Turns freshly computed check reports into ExamineCheckReportV1 rows. Each row is enriched
     * with its report process's dimension ids and with any annotation already saved for the same
     * report process and examine, then routed into one of the three behavior lists.
     */
    private void initExamineCheckResult(List<ExamineCheckReport> examineCheckReports) {
        List<Long> reportProcessIds = examineCheckReports.stream().map(ExamineCheckReport::getReportProcessId).collect(Collectors.toList());
        // Cached so that click can later re-query stored results for these same report processes.
        this.getPageCache().put("ids",SerializationUtils.toJsonString(reportProcessIds));
        QFBuilder qfBuilder = QFBuilder.newQFilter();
        qfBuilder.add("reportprocess", QCP.in,reportProcessIds);

        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(reportProcessIds);
        // Collectors.toMap throws IllegalStateException when two report processes share an id, so
        // each id must come back from getReportProcess at most once.
        Map<Long, ReportProcess> reportProcessMap = reportProcessList.stream().collect(Collectors.toMap(ReportProcess::getId, v -> v));
        // Examine ids are gathered across all reports so that one query fetches every annotation
        // that might be needed. Pairs of process and examine that never occurred together may also
        // match the filter, but they are simply never looked up.
        Set<Long> examineIds = new HashSet<>(16);
        for(ExamineCheckReport examineCheckReport : examineCheckReports){
            for(ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()){
                examineIds.add(examineCheckResultForExamine.getExamineId());
            }
        }

        QFilter qFilter = new QFilter("reportprocess", QCP.in,reportProcessIds)
                .and("examine",QCP.in,examineIds);
        DynamicObjectCollection annotationIds = QueryServiceHelper.query("eb_examine_annotatio_v1",
                "id,reportprocess,examine,remark,modifier.name,modifier.id,modifydate", qFilter.toArray());

        // Key example: report process 1001 and examine 2002 give "1001_2002", the same string
        // built for the lookup below. Collectors.toMap throws IllegalStateException if two
        // annotation rows share one pair.
        Map<String, DynamicObject> annotationMap = annotationIds.stream().collect(Collectors.toMap(x -> x.getLong("reportprocess") + "_" + x.getLong("examine"), x -> x));
        List<ExamineCheckReportV1> noSubmitList = new ArrayList<>(16);
        List<ExamineCheckReportV1> annotationList = new ArrayList<>(16);
        List<ExamineCheckReportV1> onlyHintList = new ArrayList<>(16);
        for(ExamineCheckReport examineCheckReport : examineCheckReports){
            for(ExamineCheckResultForExamine examineCheckResultForExamine : examineCheckReport.getExamineCheckResultForExamineList()){
                // Passing results are skipped, so only non-passing examines reach the grids and
                // the message logic.
                if(ExamineCheckResultEnum.Pass == examineCheckResultForExamine.getExamineCheckResultEnum()){
                    continue ;
                }
                ExamineCheckReportV1 examineCheckReportV1 = new ExamineCheckReportV1();
                examineCheckReportV1.setExamineNumber(examineCheckResultForExamine.getExamineNumber());
                examineCheckReportV1.setExamineName(examineCheckResultForExamine.getExamineDto().getName());
                examineCheckReportV1.setExamineId(examineCheckResultForExamine.getExamineId());
                examineCheckReportV1.setExamineCheckResultEnum(examineCheckResultForExamine.getExamineCheckResultEnum());
                examineCheckReportV1.setExamineExplain(examineCheckResultForExamine.getExamineDto().getExplain());
                examineCheckReportV1.setExamineBehaviorEnum(examineCheckResultForExamine.getExamineDto().getExamineBehaviorEnum());
                examineCheckReportV1.setModelId(examineCheckReport.getModelId());
                examineCheckReportV1.setReportProcessId(examineCheckReport.getReportProcessId());
                // The creator is the current user, not anyone recorded in the report.
                examineCheckReportV1.setCreatorId(getUserId());
                examineCheckReportV1.setDataSetId(examineCheckReport.getDatasetId());
                // When the report process is not found, the data type, entity, version and period
                // ids stay unset on the row.
                ReportProcess reportProcess = reportProcessMap.get(examineCheckReport.getReportProcessId());
                if (reportProcess != null) {
                    examineCheckReportV1.setDataTypeId(reportProcess.getDataTypeId());
                    examineCheckReportV1.setEntityId(reportProcess.getEntityId());
                    examineCheckReportV1.setVersionId(reportProcess.getVersionId());
                    examineCheckReportV1.setPeriodId(reportProcess.getPeriodId());
                }
                // Without a saved annotation the annotation id stays unset, which handleMsg and
                // the confirm button treat the same as an id of 0, meaning not yet annotated.
                DynamicObject annotation = annotationMap.get(examineCheckReport.getReportProcessId() + "_" + examineCheckResultForExamine.getExamineId());
                if (annotation != null) {
                    examineCheckReportV1.setAnnotationId(annotation.getLong("id"));
                    examineCheckReportV1.setAnnotationRemark(annotation.getString("remark"));
                    examineCheckReportV1.setAnnotationTime(annotation.getDate("modifydate"));
                    examineCheckReportV1.setAnnotatorId(annotation.getLong("modifier.id"));
                    examineCheckReportV1.setAnnotatorName(annotation.getString("modifier.name"));
                }
                examineCheckReportV1.setProcessTypeEnum(examineCheckReport.getProcessTypeEnum());
                examineCheckReportV1.setTemplateId(examineCheckReport.getTemplateId());
                // Routing follows the examine definition's behavior; anything other than FORBID or
                // POSTIL, including a null behavior, counts as hint only.
                if (ExamineBehaviorEnum.FORBID == examineCheckResultForExamine.getExamineDto().getExamineBehaviorEnum()) {
                    noSubmitList.add(examineCheckReportV1);
                    continue;
                } else if (ExamineBehaviorEnum.POSTIL == examineCheckResultForExamine.getExamineDto().getExamineBehaviorEnum()) {
                    annotationList.add(examineCheckReportV1);
                    continue;
                } else {
                    onlyHintList.add(examineCheckReportV1);
                    continue;
                }
            }
        }

        this.handleEntityData(noSubmitList,annotationList,onlyHintList);
    }


    /**
     * Sets the message before touching the grids. Each non-empty list is then deduplicated and
     * sorted, and exactly that many entry rows are created, so row i shows element i of the
     * processed list.
     */
    private void handleEntityData(List<ExamineCheckReportV1> noSubmitList,List<ExamineCheckReportV1> annotationList,List<ExamineCheckReportV1> onlyHintList) {
        this.handleMsg(noSubmitList,annotationList,onlyHintList);
        if (CollectionUtils.isNotEmpty(noSubmitList)) {
            // The TreeSet's comparator keys each row on examine number, a colon and the result
            // index, keeps only the first row per key, and orders by string comparison. Example:
            // rows "E2" index 1 from process 1001, "E2" index 1 from process 1002 and "E10" index
            // 1 give keys "E2:1", "E2:1" and "E10:1". Two rows remain, "E10" first, because
            // "E10:1" sorts before "E2:1". The same examine failing in several report processes is
            // therefore shown once.
            noSubmitList =
                    noSubmitList
                            .stream()
                            .collect(
                                    Collectors.collectingAndThen(
                                            Collectors.toCollection(
                                                    () -> new TreeSet<>(Comparator.comparing(o ->
                                                            o.getExamineNumber() + ":" + o.getExamineCheckResultEnum().getIndex()))),
                                            ArrayList::new));
            // Rows are created in one batch and then filled by index, matching the order of the
            // sorted list.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY,noSubmitList.size());
            for (int i = 0; i < noSubmitList.size(); i++) {
                ExamineCheckReportV1 examineCheckReportV1 = noSubmitList.get(i);
                this.getModel().setValue("number",examineCheckReportV1.getExamineNumber(),i);
                this.getModel().setValue("name",examineCheckReportV1.getExamineName(),i);
                this.getModel().setValue("explain",examineCheckReportV1.getExamineExplain(),i);
                // The status column shows the description text of the check result enum rather
                // than its code.
                this.getModel().setValue("status",examineCheckReportV1.getExamineCheckResultEnum().getDescription().getDescription(),i);
            }
        }else {
            // The whole panel is hidden instead of showing an empty grid; the same happens for the
            // other two groups below.
            this.getView().setVisible(Boolean.FALSE,FLEXPANELAP11);
        }
        if (CollectionUtils.isNotEmpty(annotationList)) {
            annotationList =
                    annotationList
                            .stream()
                            .collect(
                                    Collectors.collectingAndThen(
                                            Collectors.toCollection(
                                                    () -> new TreeSet<>(Comparator.comparing(o ->
                                                            o.getExamineNumber() + ":" + o.getExamineCheckResultEnum().getIndex()))),
                                            ArrayList::new));

            // Same deduplication as above, so an annotated and an unannotated copy of one examine
            // collapse to whichever came first.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY1,annotationList.size());
            for (int i = 0; i < annotationList.size(); i++) {
                ExamineCheckReportV1 examineCheckReportV1 = annotationList.get(i);
                this.getModel().setValue("number1",examineCheckReportV1.getExamineNumber(),i);
                this.getModel().setValue("name1",examineCheckReportV1.getExamineName(),i);
                this.getModel().setValue("explain1",examineCheckReportV1.getExamineExplain(),i);
                this.getModel().setValue("status1",examineCheckReportV1.getExamineCheckResultEnum().getDescription().getDescription(),i);
                // Only this grid shows the saved remark and annotator name; both stay empty when
                // no annotation was found.
                this.getModel().setValue("annotation",examineCheckReportV1.getAnnotationRemark(),i);
                this.getModel().setValue("annotatorname",examineCheckReportV1.getAnnotatorName(),i);
            }
        }else {
            this.getView().setVisible(Boolean.FALSE,FLEXPANELAP111);
        }
        if (CollectionUtils.isNotEmpty(onlyHintList)) {
            onlyHintList =
                    onlyHintList
                            .stream()
                            .collect(
                                    Collectors.collectingAndThen(
                                            Collectors.toCollection(
                                                    () -> new TreeSet<>(Comparator.comparing(o ->
                                                            o.getExamineNumber() + ":" + o.getExamineCheckResultEnum().getIndex()))),
                                            ArrayList::new));
            // The hint-only grid has no annotation columns.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY11,onlyHintList.size());
            for (int i = 0; i < onlyHintList.size(); i++) {
                ExamineCheckReportV1 examineCheckReportV1 = onlyHintList.get(i);
                this.getModel().setValue("number2",examineCheckReportV1.getExamineNumber(),i);
                this.getModel().setValue("name2",examineCheckReportV1.getExamineName(),i);
                this.getModel().setValue("status2",examineCheckReportV1.getExamineCheckResultEnum().getDescription().getDescription(),i);
                this.getModel().setValue("explain2",examineCheckReportV1.getExamineExplain(),i);
            }
        }else {
            this.getView().setVisible(Boolean.FALSE,FLEXPANELAP1111);
        }
    }

    /**
     * Picks one message from three facts: whether forbidden rows exist, whether annotation rows
     * exist and are all annotated, and whether hint rows exist. With no forbidden rows and no
     * unannotated annotation row, a pass message is used: the "commit" key gets wording about
     * submitting on confirm, any other key gets wording about closing the prompt. Any forbidden
     * row, or any unannotated annotation row, gives a failure message that does not depend on the
     * key.
     */
    private void handleMsg(List<ExamineCheckReportV1> noSubmitList, List<ExamineCheckReportV1> annotationList, List<ExamineCheckReportV1> onlyHintList) {
        StringBuilder stringBuffer = new StringBuilder();
        //无不允许提交记录
        if(CollectionUtils.isEmpty(noSubmitList)){
            //存在要求批注记录
            if(!CollectionUtils.isEmpty(annotationList)){
                // A single row whose annotation id is null or 0 marks the whole group as
                // unannotated; for example, ids 501 and 0 give false.
                Boolean isAnnotation = Boolean.TRUE;
                for (ExamineCheckReportV1 examineCheckReportV1 : annotationList) {
                    if (examineCheckReportV1.getAnnotationId() == null || examineCheckReportV1.getAnnotationId() == 0){
                        isAnnotation = Boolean.FALSE;
                        break;
                    }
                }
                //要求批注有批注
                if(isAnnotation){
                    //要求提示，无要求提示
                    if (CollectionUtils.isEmpty(onlyHintList)){
                        // The wording depends on the launch key because only for "commit" does the
                        // confirm button go on to return "success" to the parent.
                        if("commit".equals(this.getKey())){
                            stringBuffer.append(ResManager.loadKDString("勾稽检查通过，存在要求批注已批注记录，选择“确定”执行提交", "ExamineCheckResultPlugin_1", "epm-eb-formplugin", new Object[0]));
                        }else {
                            stringBuffer.append(ResManager.loadKDString("勾稽检查通过，存在要求批注已批注记录，选择“确定”关闭当前提示", "ExamineCheckResultPlugin_3", "epm-eb-formplugin", new Object[0]));
                        }
                    }else {
                        //要求提示，有要求提示
                        if("commit".equals(this.getKey())){
                            stringBuffer.append(ResManager.loadKDString("勾稽检查通过，存在要求批注已批注、仅提示记录，选择“确定”执行提交", "ExamineCheckResultPlugin_4", "epm-eb-formplugin", new Object[0]));
                        }else {
                            stringBuffer.append(ResManager.loadKDString("勾稽检查通过，存在要求批注已批注、仅提示记录，选择“确定”关闭当前提示", "ExamineCheckResultPlugin_5", "epm-eb-formplugin", new Object[0]));
                        }
                    }

                }else{//要求批注无批注
                    if (CollectionUtils.isEmpty(onlyHintList)){//要求提示，无要求提示
                        // Unannotated annotation rows alone already fail the check, even without
                        // forbidden rows.
                        stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在要求批注记录，请检查处理", "ExamineCheckResultPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }else
                        stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在要求批注、仅提示记录，请检查处理", "ExamineCheckResultPlugin_6", "epm-eb-formplugin", new Object[0]));
                }
            }else{//要求批注0条
                if (CollectionUtils.isEmpty(onlyHintList)){//要求提示，无要求提示
                    // With all three lists empty, the text is the description of the OverRange
                    // result instead of a resource string.
                    stringBuffer.append(ExamineCheckResultEnum.OverRange.getDescription());
                }else {
                    //要求提示，有要求提示
                    if("commit".equals(this.getKey())){
                        stringBuffer.append(ResManager.loadKDString("勾稽检查通过，存在仅提示记录，选择“确定”执行提交", "ExamineCheckResultPlugin_7", "epm-eb-formplugin", new Object[0]));
                    }else {
                        stringBuffer.append(ResManager.loadKDString("勾稽检查通过，存在仅提示记录，选择“确定”关闭当前提示", "ExamineCheckResultPlugin_8", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }else{
            //存在要求批注记录
            if(!CollectionUtils.isEmpty(annotationList)){
                // Same annotation test as in the branch above, but here it only chooses between
                // failure messages, since forbidden rows exist.
                Boolean isAnnotation = Boolean.TRUE;
                for (ExamineCheckReportV1 examineCheckReportV1 : annotationList) {
                    if (examineCheckReportV1.getAnnotationId() == null || examineCheckReportV1.getAnnotationId() == 0){
                        isAnnotation = Boolean.FALSE;
                        break;
                    }
                }
                //要求批注有批注
                if(isAnnotation){
                    //要求提示，无要求提示
                    if (CollectionUtils.isEmpty(onlyHintList)){
                        stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在不允许提交、要求批注已批注记录", "ExamineCheckResultPlugin_9", "epm-eb-formplugin", new Object[0]));
                    }else {
                        //要求提示，有要求提示
                        stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在不允许提交、要求批注已批注、仅提示记录，请检查处理", "ExamineCheckResultPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }

                }else{
                    //要求批注无批注
                    if (CollectionUtils.isEmpty(onlyHintList)){
                        //要求提示，无要求提示
                        stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在不允许提交、要求批注记录，请检查处理", "ExamineCheckResultPlugin_11", "epm-eb-formplugin", new Object[0]));
                    }else
                        stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在不允许提交、要求批注、仅提示记录，请检查处理", "ExamineCheckResultPlugin_12", "epm-eb-formplugin", new Object[0]));
                }
            }else{//要求批注0条
                //要求提示，无要求提示
                if (CollectionUtils.isEmpty(onlyHintList)){
                    stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在不允许提交记录，请检查处理", "ExamineCheckResultPlugin_13", "epm-eb-formplugin", new Object[0]));
                } else{
                    stringBuffer.append(ResManager.loadKDString("勾稽检查不通过，存在不允许提交、仅提示记录，请检查处理", "ExamineCheckResultPlugin_14", "epm-eb-formplugin", new Object[0]));
                }
            }
        }
        // One message is always written, even when every list is empty.
        this.getModel().setValue("msg",stringBuffer.toString());
    }


    /**
     * Both buttons work from the ids cached when the form was created, not from the rows on
     * screen.
     */
    @Override
    public void click(EventObject evt) {
        // The cast relies on click being registered only for the two buttons.
        String key = ((Button)evt.getSource()).getKey();
        String json = this.getPageCache().get("ids");
        // Without cached ids neither button acts, so the confirm button does not close the form
        // either.
        if(StringUtils.isEmpty(json)){
            return ;
        }
        // Results are re-queried at click time, so the confirm decision and the opened report
        // reflect what is stored then.
        List<Long> ids = SerializationUtils.fromJsonString(json,List.class);
        List<ExamineCheckReportV1> examineCheckReportsV1 = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessListV1(ids);
        switch(key) {
            case BTN_CHECKREPORT:
                String parentKey = this.getKey();
                // Four parent keys open the modal report: examine_remark, examine_check, commit
                // and checkinlist. The two list keys, examinereport_inlist and
                // eb_examine_report_list, open the in-container list. Any other key opens nothing.
                switch(parentKey) {
                    case "examine_remark":
                        this.showExamineReport(examineCheckReportsV1);
                        break;
                    case "examine_check":
                        this.showExamineReport(examineCheckReportsV1);
                        break;
                    case "commit":
                        this.showExamineReport(examineCheckReportsV1);
                        break;
                    case "checkinlist":
                        this.showExamineReport(examineCheckReportsV1);
                        break;
                    case "examinereport_inlist":
                        this.showInExamineCheckReportList(examineCheckReportsV1);
                        break;
                    case "eb_examine_report_list":
                        this.showInExamineCheckReportList(examineCheckReportsV1);
                        break;
                }
                break;
            case BTNOK:
                // result is true when any stored non-pass result forbids submission or still needs
                // an annotation. Submission is signalled to the parent only for the "commit" key and
                // only when no such result exists. The form closes either way.
                boolean result = examineCheckReportsV1.stream().anyMatch(e -> !e.getExamineCheckResultEnum().isPass()
                        && (e.getExamineBehaviorEnum() == ExamineBehaviorEnum.FORBID
                        || (e.getExamineBehaviorEnum() == ExamineBehaviorEnum.POSTIL
                        && (e.getAnnotationId() == null || e.getAnnotationId() == 0))));
                // Any other launching key only closes the form, whatever the result.
                if("commit".equals(this.getKey()) && !result){
                    this.getView().returnDataToParent("success");
                }
                this.getView().close();
                break;

        }

    }
    /**
     * Opens the result list inside "flexpanelexalist". It is filtered by the period, version and
     * data type of the first report process returned, and by the business model of the first
     * result's dataset. It returns silently when there are no results or none of their report
     * processes is found.
     */
    private void showInExamineCheckReportList(List<ExamineCheckReportV1> examineCheckReports){
        ListShowParameter showParameter = new ListShowParameter();
        Map<String, Object> showCondition = new HashMap<>(16);
        if(CollectionUtils.isEmpty(examineCheckReports)){
            return ;
        }
        List<Long> processIds = examineCheckReports.stream().map(x->x.getReportProcessId()).collect(Collectors.toList());
        List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcess(processIds);
        if(CollectionUtils.isEmpty(reportProcessList)){
            return ;
        }
        ReportProcess reportProcess = reportProcessList.get(0);
        showCondition.put("period",reportProcess.getPeriodId());
        showCondition.put("version",reportProcess.getVersionId());
        showCondition.put("datatype",reportProcess.getDataTypeId());

        // The dataset is loaded by id; bizModelId is added only when the dataset exists.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(examineCheckReports.get(0).getDataSetId(), "eb_dataset");
        if(dynamicObject!=null){
            showCondition.put("bizModelId",dynamicObject.getLong("businessmodel.id"));
        }

        // When the list is already open, it is refreshed in place and no second form is shown.
        if(dealBeforeShowInExamineCheckReportList(showParameter, showCondition)) return;

        showParameter.setBillFormId("eb_examine_result_report");
        showParameter.setFormId("eb_examine_report_list");
        // The condition map is sent Base64-serialized, the same encoding the refresh command uses.
        showParameter.setCustomParam("formCondition", SerializationUtils.serializeToBase64(showCondition));
        showParameter.setCustomParam("KEY_MODEL_ID", reportProcess.getModelId());
        showParameter.setCustomParam("processType", ProcessTypeEnum.REPORT);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelexalist");
        // Closing the list calls back into this plugin with the action id "examineCheckReport".
        showParameter.setCloseCallBack(new CloseCallBack(this, "examineCheckReport"));
        getView().showForm(showParameter);
    }

    /**
     * Returns true after sending the "refreshPageData" command with the Base64 condition, when the
     * page cached under "examineCheckReportSubPageId" is still found in this view. Otherwise it
     * allocates a fresh page id, registers it in the page pool, caches it and sets it on
     * showParameter, so the next call finds the open page and refreshes it instead.
     */
    private boolean dealBeforeShowInExamineCheckReportList(ListShowParameter showParameter, Map<String, Object> showCondition) {
        String examineCheckReportSubPageId=this.getPageCache().get("examineCheckReportSubPageId");
        if(this.getView().getView(examineCheckReportSubPageId)!=null){
            CommandParam commandParam=new CommandParam(this.getView().getEntityId(), "eb_examine_report_list", "refreshPageData", new Object[]{ SerializationUtils.serializeToBase64(showCondition)});
            sendMsg(commandParam);
            return true;
        }else{
            //缓存子页面id
            String pageId = this.getPageIdAndCache(this.getPageCache(), "eb_examine_report_list");
            this.getPageCache().put("examineCheckReportSubPageId", pageId);
            showParameter.setPageId(pageId);
        }
        return false;
    }

    /**
     * Overload that sends the command from this plugin's own view.
     */
    public void sendMsg(CommandParam com){
        sendMsg(this.getView(),com);
    }

    /**
     * Builds the page id as the form id followed by 10 random letters or digits. The pool is a
     * JSON map from page id to form id that is read, extended and written back, so earlier entries
     * are kept; a missing pool starts a new map.
     */
    @Override
    public String getPageIdAndCache(IPageCache pageCache, String formId) {
        String pageId = formId + RandomStringUtils.randomAlphanumeric(10);
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }
        map.put(pageId, formId);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        return pageId;
    }
    /**
     * Opens the report list as a modal covering 80% by 80% of the view. It filters on every
     * distinct report process among the results, but takes the model, process type, dataset and
     * page id from the first result only.
     */
    private void showExamineReport(List<ExamineCheckReportV1> examineCheckReports){
        if(CollectionUtils.isEmpty(examineCheckReports)){
            return ;
        }
        String schemeOrTaskId = (String) this.getView().getFormShowParameter().getCustomParam("schemeOrTaskId");
        // A set, so each report process id appears once in the condition.
        Set<Long> processIds = examineCheckReports.stream().map(x->x.getReportProcessId()).collect(Collectors.toSet());
        ExamineCheckReportV1 examineCheckReport = examineCheckReports.get(0);
        // The page id is this page's id joined to the first report process id; for example, page
        // "abc" and process 1001 give "abc1001". Repeated opens for the same first process
        // therefore reuse the same page id.
        String pageId = this.getView().getPageId() + examineCheckReport.getReportProcessId();
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("eb_examine_result_report");
        param.setFormId("eb_examine_report_list");
        param.setCustomParam("KEY_MODEL_ID", examineCheckReport.getModelId());

        param.setCustomParam("schemeOrTaskId",schemeOrTaskId);
        param.setCustomParam("modelId",examineCheckReport.getModelId());
        // The ReportOrTaskPojo parameter is passed through only when the launching form supplied a
        // non-blank value.
        String reportOrTaskPojoJsonString = (String) this.getView().getFormShowParameter().getCustomParam(ReportOrTaskPojo.class.getName());
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(reportOrTaskPojoJsonString)) {
            param.setCustomParam(ReportOrTaskPojo.class.getName(), reportOrTaskPojoJsonString);
        }
        Map<String, Object> formCondition = new HashMap<>(16);
        formCondition.put(MODEL_KEY,examineCheckReport.getModelId());
        formCondition.put("processId",SerializationUtils.toJsonString(processIds));
        formCondition.put("processType",examineCheckReport.getProcessTypeEnum());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(examineCheckReport.getDataSetId(), "eb_dataset");
        if(dynamicObject!=null){
            formCondition.put("bizModelId",dynamicObject.getLong("businessmodel.id"));
        }
        param.setCustomParam("formCondition", SerializationUtils.serializeToBase64(formCondition));
        param.setParentPageId(this.getView().getPageId());
        param.setPageId(pageId);
        param.setCaption(ResManager.loadKDString("勾稽检查报告", "ExamineCheckResultPlugin_2", "epm-eb-formplugin"));
        StyleCss css = new StyleCss();
        css.setHeight("80%");
        css.setWidth("80%");
        param.getOpenStyle().setInlineStyleCss(css);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("parentpageid",this.getView().getPageId());
        // The "newEbForm" flag is set only when the current view is a new EB form, and left out
        // otherwise.
        if(NewEbAppUtil.isNewEbForm(this.getView())){
            param.setCustomParam("newEbForm","true");
        }
        addSpecialParam(param, this.getView());
        this.getView().showForm(param);
    }

    /**
     * Copies "app_special" from the launching form's parameters when present; when absent, the
     * target parameters stay unchanged.
     */
    private void addSpecialParam(FormShowParameter formShowParameter, IFormView formView) {
        //特殊业务处理

        Object specialAppId = formView.getFormShowParameter().getCustomParam("app_special");
        if (specialAppId != null) {
            formShowParameter.setCustomParam("app_special", specialAppId);
        }
    }

    /**
     * Reads the launch key from the page cache first, then falls back to the "key" custom
     * parameter and caches it only when non-empty. When the parameter is missing, the fallback
     * runs on every call and "commit".equals(getKey()) is false.
     */
    private String getKey(){
        String key = getPageCache().get("key");
        if(StringUtils.isEmpty(key)){
            key = (String) getView().getFormShowParameter().getCustomParam("key");
            if (StringUtils.isNotEmpty(key)) {
                getPageCache().put("key", key);
            }
        }
        return key;
    }

    /**
     * Returns the id of the model referenced by the "model" field, and throws KDBizException when
     * no model is selected.
     */
    @Override
    public Long getModelId() {
        DynamicObject curModel = (DynamicObject)this.getModel().getValue(MODEL_KEY);
        if (curModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。","","",new Object[0]));
        } else {
            return curModel.getLong("id");
        }
    }
}
