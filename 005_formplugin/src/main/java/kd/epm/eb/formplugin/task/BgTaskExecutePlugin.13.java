package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.CommandParam;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ReportQueryStatusEnum;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataController;
import kd.epm.eb.formplugin.report.excel.controller.ReportExportDataController;
import kd.epm.eb.formplugin.task.command.BgExamineReportCommand;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportDataRequest;

import org.apache.commons.collections4.CollectionUtils;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener,EBPermission,BgTaskExecuteConstant,HyperLinkClickListener,IBgTaskExecutePlugin,
        EbMembPerm, IRptMutexSupport,EntryGridBindDataListener, FilterContainerInitListener, MainPage,ICustomStatusTabAp, ApproveBillEditSupport {

    private void filterContainerSearchClick(SearchClickEvent searchClickEvent) {
        getPageCache().put("needDefaultQuery","false");
        FilterParameter filterParameter = searchClickEvent.getFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters();

        Iterator<QFilter> iterator = qFilters.iterator();
        List<String> reportStates = null;
        QFilter transStateFilter = null;
        List<QFilter> templateFilter = new ArrayList<>(10);
        while (iterator.hasNext()){
            QFilter next = iterator.next();
            if ("state".equals(next.getProperty())) {
                Object value = next.getValue();
                if (value instanceof String) {
                    reportStates = new ArrayList<>(1);

                    reportStates.add((String) value);
                } else if (value instanceof List) {
                    reportStates = (List<String>) value;
                    // A multi-valued state filter may include OVERDUE only when it is the sole
                    // value; mixing it with other states is rejected before any filter is rebuilt.
                    if (reportStates.size() > 1 && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())) {
                        throw new KDBizException(ResManager.loadKDString(
                                "不支持多选“已逾期”。",
                                "BgTaskExecutePlugin_94", "epm-eb-formplugin", new Object[]{}));
                    }
                }
                // The raw value is rendered to text regardless of its type, so a String and a List
                // both reach transStateFilter in bracket or plain form.
                String valueStr = String.valueOf(next.getValue());
                transStateFilter = transStateFilter(valueStr);



                // The original state filter is removed because its property does not map directly;
                // the translated ls_taskstate filter replaces it after the loop.
                iterator.remove();
            }

            // 模板是多选F7，需要特殊处理
            if("template.id".equals(next.getProperty())){
                // 如果是：( or or or )形式
                if (CollectionUtils.isNotEmpty(next.getNests(false))) {
                    // A nested template filter is collapsed into one filter over its de-duplicated
                    // values, so repeated template ids do not produce redundant terms.
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                } else { // 如果不是：( or or or )形式
                    Object value = next.getValue();
                    if (value instanceof MultiBaseDataFilterValue) {
                        Object trueValue = ((MultiBaseDataFilterValue) value).getValue();
                        // Ids from a multi-select base-data value are normalised to Long so the
                        // rebuilt "in" filter compares against numeric ids.
                        if (trueValue instanceof ArrayList) {
                            List<Long> ids = new ArrayList<>(10);
                            for (Object id : (ArrayList) trueValue) {
                                ids.add(IDUtils.toLong(id));
                            }
                            trueValue = ids;
                        }
                        QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), trueValue);
                        iterator.remove();
                        templateFilter.add(qFilter);
                    }
                }
            }
            if("template".equals(next.getProperty())){
                if (CollectionUtils.isNotEmpty(next.getNests(false))) {
                    Object[] values = QFilterUtil.getWithoutDuplicateInValues(next.getValue());
                    QFilter qFilter = new QFilter(next.getProperty(), next.getCP(), values);
                    iterator.remove();
                    templateFilter.add(qFilter);
                }
            }

        }
        // The "overdue" flag is set or cleared on every search so a previous overdue selection
        // does not leak into a later query.
        if(reportStates != null && reportStates.contains(ReportQueryStatusEnum.OVERDUE.getNumber())){
            getView().getPageCache().put("overdue", "1");
        } else {
            getView().getPageCache().remove("overdue");
        }
        if (transStateFilter != null){
            qFilters.add(transStateFilter);
        }
        // 根据模板id进行重新设置filter
        if (CollectionUtils.isNotEmpty(templateFilter)){
            // Rebuilt template filters are appended only after iteration ends, since adding to the
            // list while its iterator is live would break the iteration.
            qFilters.addAll(templateFilter);
        }
        List<QFilter> fastQFilters = searchClickEvent.getFastQFilters();
        if (CollectionUtils.isNotEmpty(fastQFilters)) {
            // Each fast-filter entry becomes its own inner list, so even an entry with an empty
            // value yields an empty list and keeps positions aligned.
            List<List<QFilter>> qFilterList = translateFastFilter(fastQFilters);
            if (CollectionUtils.isNotEmpty(qFilterList)) {
                getPageCache().put("fastFilters",
                        SerializationUtils.serializeToBase64(qFilterList));
            } else {
                // An empty string, not a missing key, marks "no fast filters" so readers of the
                // cache can tell a cleared search from one never run.
                getPageCache().put("fastFilters", "");
            }
        } else {
            getPageCache().put("fastFilters", "");
        }
        if (CollectionUtils.isNotEmpty(qFilters)) {
            getPageCache().put("qFilters",
                    SerializationUtils.serializeToBase64(qFilters));
        } else {
            getPageCache().put("qFilters", "");
        }
        TreeView control = (TreeView) this.getControl("tasktree");

        Map<String, Object> focusNode = control.getTreeState().getFocusNode();
        // Before the tree has a focused node, the first child of the cached root is clicked to
        // create focus, then that node is clicked again as a search refresh.
        if (focusNode == null) {
            // 第一次可能focusNode还没创建
            TreeNode root = getCacheLeftRoot();
            if (root != null) {
                List<TreeNode> children = root.getChildren();
                if(CollectionUtils.isNotEmpty(children)){
                    // 默认是会选中第一个子节点
                    treeNodeClick(root, control, root.getChildren().get(0));
                    focusNode = control.getTreeState().getFocusNode();
                    String parentId = (String) focusNode.get("parentId");
                    String id = (String) focusNode.get("id");
                    // The "searchClick" marker is written before the node click so the click
                    // handler can tell a search-driven refresh from a user click.
                    getPageCache().put("searchClick", "true");
                    control.treeNodeClick(parentId, id);
                }}
        }else {
            String parentId = (String) focusNode.get("parentId");
            String id = (String) focusNode.get("id");
            getPageCache().put("searchClick", "true");
            control.treeNodeClick(parentId, id);
        }
        // 处置过程的是否显示
        handleStatusLabVisible(reportStates);

    }
    // 状态过滤器
    private QFilter transStateFilter(String value) {
        // The value arrives as a list rendered to text, e.g. "[a, b, c]"; stripping the brackets
        // and splitting on commas yields "a", " b", " c", each trimmed before use.
        value = value.replace("[","");
        value = value.replace("]","");
        String[] split = value.split(",");
        List<String> strings = new ArrayList<>(10);
        for (String s:split){
            // 把 逾期过滤掉保留逾期以外的过滤
            if (!ReportQueryStatusEnum.OVERDUE.getNumber().equals(s)){
                strings.add(s.trim());
            }
        }
        QFilter qFilter = null;
        // Returns null when nothing but OVERDUE was selected, so the caller adds no ls_taskstate
        // filter and relies on the "overdue" cache flag instead.
        if(strings.size() > 0){
            qFilter = new QFilter("ls_taskstate", "in", strings);
        }
        return qFilter;
    }

    // 快速过滤
    private List<List<QFilter>> translateFastFilter(List<QFilter> fastQFilters) {
        List<List<QFilter>> qFilters = new ArrayList<>(10);
        for (QFilter fastQFilter : fastQFilters) {
            List<QFilter> filters = new ArrayList<>(10);
            String valueStr = (String) fastQFilter.getValue();
            if(org.apache.commons.lang3.StringUtils.isNotEmpty(valueStr)){
                // The fast-filter value has the form "properties#text"; a value without "#" makes
                // indexOf return -1 and substring throws.
                String property = valueStr.substring(0,valueStr.indexOf("#"));
                String value = valueStr.substring(valueStr.indexOf("#")+1);
                // Several comma-separated properties each get their own LIKE filter per search
                // term, e.g. "a,b#x" gives filters on a and b for x.
                if (property.contains(",")){
                    String[] propertySplit = property.split(",");
                    for(String s : propertySplit){
                        // Multiple search terms are separated by a backspace character; each term
                        // becomes a separate LIKE filter.
                        if(value.contains("\b")){
                            String[] strings = value.split("\b");
                            for(String string : strings){
                                QFilter qFilter = new QFilter(s, "LiKe", string);
                                filters.add(qFilter);
                            }
                        }else {
                            QFilter qFilter = new QFilter(s, "LiKe", value);
                            filters.add(qFilter);
                        }
                    }
                } else {
                    // 可能value会存在多个值
                    if(value.contains("\b")){
                        String[] strings = value.split("\b");
                        for(String string : strings){
                            QFilter qFilter = new QFilter(property, "LiKe", string);
                            filters.add(qFilter);
                        }
                    }else {
                        QFilter qFilter = new QFilter(property, "LiKe", value);
                        filters.add(qFilter);
                    }
                }
            }
            qFilters.add(filters);
        }
        return qFilters;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        setSchemeSearchFilter(fieldName ,args);
    }


    //如果编制方案有搜索过滤 对应的专用过滤面板F7则需要过滤 否则不过滤
    private void setSchemeSearchFilter(String fieldName,BeforeFilterF7SelectEvent args) {
        List<QFilter> filters = new ArrayList<>(10);
        String cacheKey = "";
        // Only these four filter fields are narrowed; any other field gets an empty filter list,
        // so its F7 shows unfiltered data.
        switch (fieldName) {
            case "template.name":
                cacheKey = "templateIdSetFilter";
                break;
            case "task.name":
                cacheKey = "taskIdSetFilter";
                break;
            case "org.name":
                cacheKey = "entityIdSetFilter";
                break;
            case "assigner.name":
                cacheKey = "assignerIdSetFilter";
                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(cacheKey)) {
            String cacheStr = getPageCache().get(cacheKey);
            // When the scheme has no cached id set for the field, the F7 is left unrestricted
            // rather than restricted to nothing.
            if (StringUtils.isNotEmpty(cacheStr)) {
                Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(cacheStr);
                QFilter qFilter = new QFilter("id", "in", ids);
                filters.add(qFilter);
            }
        }
        ((BeforeFilterF7SelectEvent) args).setQfilters(filters);
    }

    private boolean isReadonly(){
        return "1".equals(getPageCache().get("isreadonly"));
    }

    private void endImportDataCloseCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            // Returns silently when the job result carries no data, so no notification appears for
            // an empty import result.
            if (taskInfo == null || taskInfo.size() <= 0 || !taskInfo.containsKey("data")
                    || taskInfo.get("data") == null) {
                return;
            }
            Map<String, Object> data = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) taskInfo.get("data"), HashMap.class);
            if (data.containsKey("status")){
                // 返回了status时直接关闭页面，不给提示
                getView().close();
                return;
            }
            // The cast fails if "success" is missing, so the import result is expected to always
            // carry that flag when no status is returned.
            boolean success = (boolean) data.get("success");
            if (success) {
                getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("导入成功。", "ReportPreparationListPlugin_excel_01",
                                        "epm-eb-formplugin", new Object[0]));
            } else {
                String errorMessage = (String) data.get("errorMessage");
                String errorFileId = (String) data.get("errorFileId");
                // 存在错误文件
                if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorFileId)) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(errorFileId,
                            "eb_exportfilelist");
                    if (dynamicObject != null
                            && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                        // The error file URL is registered for temporary-file checks before the
                        // download action exposes it to the client.
                        ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask",
                                ApplicationTypeEnum.BGM.getAppnum(), 10000);
                        IClientViewProxy clientViewProxy = (IClientViewProxy) getView()
                                .getService(IClientViewProxy.class);
                        clientViewProxy.addAction("download", dynamicObject.getString("url"));
                        int download = dynamicObject.getInt("downloadcount") + 1;
                        dynamicObject.set("downloadcount", download);
                        dynamicObject.set("errormsg",
                                errorMessage != null && errorMessage.length() > 2000 ? errorMessage.substring(0, 2000) : errorMessage);
                        SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                    }
                }
                getView()
                        .showErrorNotification(org.apache.commons.lang3.StringUtils.isEmpty(errorMessage)
                                ? ResManager.loadKDString("导入失败", "BgTaskExecuteImportPlugin_1",
                                        "epm-eb-formplugin", new Object[0])
                                : errorMessage);
            }
            // The current tree node is re-clicked after either outcome so the list reflects any
            // data the import changed.
            fireCurrTreeNodeClick();
        }
    }

    private void handleImportCloseCallBack(ClosedCallBackEvent event) {
        Object backData = event.getReturnData();
        if (backData != null) {
            Map<String,Object> returnMap = (Map<String,Object>) backData;
            // The import job is dispatched only when the dialog returns both a file URL and custom
            // params; otherwise nothing happens.
            if(returnMap.containsKey("fileUrl") && returnMap.containsKey("customParams")){
                JobFormInfo jobFormInfo = BgmReportImportDataController.getInstance().getJobFormInfo(returnMap, getView(), getModelId());
                CloseCallBack closeCallBack = new CloseCallBack(this,"importDataCloseCallBack");
                jobFormInfo.setCloseCallBack(closeCallBack);
                JobForm.dispatch(jobFormInfo,getView());
            }
        }
    }

    private void exportReportList(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData != null) {
            List<ReportExportDataRequest> reportExportDataRequests = (List<ReportExportDataRequest>) returnData;
            Map<String, String> returnTipsMap = ReportExportDataController.getInstance().exportReportData(reportExportDataRequests,
                    this.getView(),new CloseCallBack(this,"exportCloseCallBack"));
            if (returnTipsMap != null) {
                String success = returnTipsMap.get("success");
                String failed = returnTipsMap.get("failed");
                // Success takes priority: the failure tip is shown only when there is no success
                // text.
                if (org.apache.commons.lang3.StringUtils.isNotBlank(success)){
                    this.getView().showSuccessNotification(success);
                    //打开下载中心界面
                    ApproveOptimization.getInstance().openDownloadPage(getView(), getModelId());
                } else if (org.apache.commons.lang3.StringUtils.isNotBlank(failed)){
                    this.getView().showTipNotification(failed);
                }
            }
        }
    }

    private void handleExportCloseCallBack(Object returnData) {

        if (returnData == null) {
            return;
        }
        Map<String, Object> returnMap = (Map<String, Object>) returnData;
        if (returnMap != null && returnMap.size() > 0) {
            Map<String, Object> taskInfo = (Map<String, Object>) SerializationUtils
                    .fromJsonString((String) returnMap.get("taskinfo"), HashMap.class);
            if (taskInfo == null || taskInfo.size() <= 0) {
                return;
            }
            Map<String, String> data = (Map<String, String>) SerializationUtils
                    .fromJsonString((String) taskInfo.get("data"), HashMap.class);
            if (data == null || data.size() <= 0) {
                return;
            }
            String errorMessage = data.get("errorMessage");
            String exportFileId = data.get("exportFileId");
            // 存在错误信息
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(errorMessage)) {
                getView().showErrorNotification(errorMessage);
            } else if (org.apache.commons.lang3.StringUtils.isNotEmpty(exportFileId)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(exportFileId,
                        "eb_exportfilelist");
                if (dynamicObject != null
                        && org.apache.commons.lang3.StringUtils.isNotEmpty(dynamicObject.getString("url"))) {
                    ImportAndExportUtil.addTempFileCheck(dynamicObject.getString("url"), "eb_executetask",
                            ApplicationTypeEnum.BGM.getAppnum(), 10000);
                    IClientViewProxy clientViewProxy = (IClientViewProxy) getView()
                            .getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", dynamicObject.getString("url"));
                    getView()
                            .showSuccessNotification(
                                    ResManager.loadKDString("导出成功。", "BgmReportExportDataPlugin_10",
                                            "epm-eb-formplugin", new Object[0]));
                    // The download count is incremented and saved after the download action is
                    // queued, once per completed export.
                    int download = dynamicObject.getInt("downloadcount") + 1;
                    dynamicObject.set("downloadcount", download);
                    SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
                }
            }
        }
    }



    /**
     * 展示审核错误报表清单
     */
    private void treeNodeForExamineReport() {
        // 展示审核错误报表页
        showExamineReportListPanel(true);
        BgExamineReportCommand examineReportCommand = new BgExamineReportCommand("examinereport_inlist");
        examineReportCommand.execute(this);
    }

    /**
     * 审核报表页面关闭回调：无返回数据时关闭当前页面，否则切回报表列表
     */
    private void examineCheckReportCallBack(ClosedCallBackEvent evt) {
        Object returnData = evt.getReturnData();
        // A null return means the audit report page was closed without a result, which also closes
        // this page.
        if (returnData == null) {
            getView().close();
            return;
        }

        showExamineReportListPanel(false);
    }

    /**
     * 显示审核错误报表清单面板
     */
    protected void showExamineReportListPanel(boolean isShowExamineReportListPanel) {
        // The audit error panel and the report list panel are always shown mutually exclusively.
        getView().setVisible(isShowExamineReportListPanel, new String[]{"flexpanelexalist"});
        getView().setVisible(!isShowExamineReportListPanel, new String[]{"flexpanelap1"});
        // 做刷新状态的标记
        getPageCache().put("isShowExamineReportList", isShowExamineReportListPanel ? "1" : null);
    }

    // 是否处于审核错误报表清单界面
    private boolean isShowExamineReportList() {
        return "1".equals(getPageCache().get("isShowExamineReportList"));
    }

    @Override
    public void sendMsg(CommandParam com) {
        sendMsg(getView(), com);
    }



    public void dealMsg(CommandParam com) {
        RptPluginCommonLogic.getInstance(this).dealMsg(com);
    }

    // 批量标记报表和指定报表
    @Override
    public void examineRemark(String number) {
        // Marking requires a live spread manager; without one the floating design area no longer
        // matches the main report.
        if (getReportProcessPlugin().getSpreadManager() == null){
            getView().showTipNotification(ResManager.loadKDString("当前浮动设计区与主页面报表不匹配，请关闭当前设计区重新打开。",
                        "ReportQueryProcess_72", "epm-eb-formplugin", new Object[] {}));
            return;
        }
        // 通过报表处理Id取批注结果
        final Long reportProcessId = getCurrentReportProcessId();
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(reportProcessId);

        // 有错误批注的时候报表，标记
        if (examineCheckReportV1List == null || examineCheckReportV1List.isEmpty()) {
            return;
        }else {
            // 如果不是按钮批量标记则只标记一张表
            if (StringUtils.isNotEmpty(number)){
                // With a number given, only results for that audit rule are kept; an empty number
                // means batch marking of all results.
                examineCheckReportV1List = examineCheckReportV1List.stream().filter(s
                        -> s.getExamineNumber().equals(number)).collect(Collectors.toList());
            }
            // 获取批注的颜色
            Set<String> examineNumbers = examineCheckReportV1List.stream().map(ExamineCheckReportV1::getExamineNumber).collect(Collectors.toSet());
            Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers, getModelId());
            getReportProcessPlugin().updateCellColorByExamineCheckResult(examineCheckReportV1List, examineSignColor);
        }
    }
}
