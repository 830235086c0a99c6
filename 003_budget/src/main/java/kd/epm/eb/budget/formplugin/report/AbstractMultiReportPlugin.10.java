package kd.epm.eb.budget.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.report.style.StyleContext;
import kd.epm.eb.budget.formplugin.util.CellDataTypeUtil;
import kd.epm.eb.budget.formplugin.util.SpreadMemUtil;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.enums.ReportStatusEnum;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.EbAttachmentStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.serviceHelper.ConfigServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.PeriodSettingHelper;
import kd.epm.eb.ebBusiness.serviceHelper.ReportRecordHelper;
import kd.epm.eb.ebBusiness.util.MyTemplateUtil;
import kd.epm.eb.ebSpread.domain.view.Book;
import kd.epm.eb.ebSpread.domain.view.JsonSerializerUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.dao.MDDataHandleService;
import kd.epm.eb.ebSpread.util.FillDataUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, BeforeF7SelectListener {
    /**
     * True only between the committed clear and the end of the reload that follows it.
     */
    private boolean inAllClean;
    private static String CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement";
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>();

    protected void actionAllClean() {
        DynamicObject record = queryReportRecord(this.commonFilterMap());
        /*整表清除添加状态限制*/
        if (record != null) {
            // When no report record exists yet, the status check is skipped and clearing may go
            // on.
            if (!ReportStatusEnum.WEAVING.status().equals(record.getString( "reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString( "reportstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。", "AbstractMultiReportPlugin_36", "epm-eb-budget", new Object[0]));
                return;
            }
        }
        // check 线索成员不能整表清除
        Pair<Boolean, Boolean> result = checkAllClean();
        // Blocks only when both dimensions are present and the combination is not allowed. A
        // report lacking either dimension passes this check.
        if(result.p1 && !result.p2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。", "AbstractMultiReportPlugin_37", "epm-eb-budget", new Object[0]));
            return;
        }

        // 校验当前记录在智能合并中的流程状态是否处理中
        if(checkECSubmitStatus()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不可进行整表清除。", "AbstractMultiReportPlugin_38", "epm-eb-budget", new Object[0]));
            return;
        }
        StyleContext ctx = this.getStyleContext(true);
        if(!ctx.checkCSTECanEdit(ctx)){
            this.getView().showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。", "AbstractMultiReportPlugin_39", "epm-eb-budget", new Object[0]));
            return;
        }
        // The id "allClean" is handled in confirmCallBack only when the user answers Yes.
        this.getView().showConfirm(ResManager.loadKDString("清除数据将当前报表范围内的预算数、实际数、集成数等全部清除，确认是否清除数据？", "AbstractMultiReportPlugin_40", "epm-eb-budget", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("allClean", this));
    }
    /**
     * 标记需要刷新上报列表
     */
    public  void setRefreshListFlag(){
        this.cacheTrueOrFalseFlag("refresh_list", true);
    }
    protected void refreshTaskTree() {
    }

    protected void cacheIsRptTabVisible(Boolean isVisible) {
        // Stored as "true" or "false"; isVisible must not be null.
        this.getPageCache().put("ISVISIBLE_RPT_TAB", isVisible.toString());
    }

    protected void showConfirm(String msg, String callBackId) {
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }

    protected void refreshCell() {
        List<DimMember> virtualCurr = FillDataUtils.getVirtualCurr(getRealOrgInfo().p1);
        Map<String, Object> cellSets = MDDataHandleService.query(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), virtualCurr);
        Book book = getSpreadModel().getBook();
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell->{
                // A cell whose member key is absent from the query result is set to null. Every
                // sheet is overwritten, including unsaved values.
                cell.setValue(cellSets.get(FillDataUtils.combineMemberKey(cell, virtualCurr)));
            });
        }
    }
    protected void refresh() {
        // Unsaved edits block the refresh. With period control on and the period closed, cells are
        // re-read from stored data instead of asking the user to save.
        if (isModified() && !isView()) {
            boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            if (isEnable) {
                Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
                long orgid = IDUtils.toLong(idMap.get(DimTypesEnum.ENTITY));
                long yearid = IDUtils.toLong(idMap.get(DimTypesEnum.YEAR));
                long periodid = IDUtils.toLong(idMap.get(DimTypesEnum.PERIOD));
                long scenarioid = IDUtils.toLong(idMap.get(DimTypesEnum.SCENARIO));
                boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgid, scenarioid, yearid, periodid, "datastatus");
                if (!isOpen) {
                    refreshCell();
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
            }
            this.getView().showErrorNotification(ResManager.loadKDString("执行刷新前请先保存。", "AbstractMultiReportPlugin_57", "epm-eb-budget", new Object[0]));
            return;
        }
        this.refreshReport();
        this.changeDataUnitDisplay();
        this.updateClientSpreadValues();
        callBackControlSpreadStyle(null);
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The period-control state is read for every callback, though only the save confirmations
        // use it.
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        long orgid = IDUtils.toLong(idMap.get(DimTypesEnum.ENTITY));
        long yearid = IDUtils.toLong(idMap.get(DimTypesEnum.YEAR));
        long periodid = IDUtils.toLong(idMap.get(DimTypesEnum.PERIOD));
        long scenarioid = IDUtils.toLong(idMap.get(DimTypesEnum.SCENARIO));
        //是否启用期间管控，以及当前数据期间是否开启
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgid, scenarioid, yearid, periodid, "datastatus");
        String callBackId = e.getCallBackId();
        if ("change_confirm".equals(callBackId)) {
            boolean isClearChangeStatus = false;
            if (e.getResult() == MessageBoxResult.Yes) {
                // With period control on and the period closed, a Yes saves nothing and returns.
                // In the close-page case the page then stays open.
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
                isClearChangeStatus = true;
            } else {
                // Declining to save while switching back discards the edits by reloading the
                // previously selected tab.
                if (!this.isTrueFlagInCache("isClosePageConfirm")) {
                    this.switchTab(this.getPageCache().get("tabkey_selected"));
                    this.loadReport();
                }
            }

            // The page is closed here only when the user declined to save during a close-page
            // confirmation.
            if (this.isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus) {
                this.updateCellValIsNotChangedState();
                this.getView().close();
            }

        } else if ("tab_switch_change_confirm".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
            }
            this.switchTab(this.getPageCache().get("tabkey_selected"));
            this.loadReport();
            ebUpdateCellStyleWhenInit();
        } else if("beforeChangeMember_confirmSave".equals(callBackId)){
            if (e.getResult() == MessageBoxResult.Yes) {
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
            }else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
        }else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {
            // The id must have the form "beforeChangeMember_confirmSave_closeTab,<tabKey>". The
            // part after the first comma is the tab to close.
            String key = callBackId.split(",")[1];
            if (e.getResult() == MessageBoxResult.Yes) {
                if (isEnable && !isOpen) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_56", "epm-eb-budget", new Object[0]));
                    return;
                }
                // These flags stay in the page cache so the tab can be handled once the save has
                // run.
                getPageCache().put("is_confirmsave_closetab", "true");
                getPageCache().put("confirmsave_tabkey", key);
                this.invokeSaveEvent();
            } else {
                //不保留时
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                closeTab(key);
            }
        } else if("allClean".equals(callBackId) && MessageBoxResult.Yes == e.getResult()){
           this.callBackAllClean();

        }else if("forceReleaseMutex".equals(callBackId)) {
            String mutexCacheKey = this.getMutexKey();
            // On success, this page takes the mutex itself and unlocks the sheet for editing. On
            // failure nothing is shown.
            boolean success = this.getAppCacheMutexRequestService().releaseMutexLock(mutexCacheKey,false);
            if(success){
                this.lockToolbar(true);
                this.lockSheet(false);
                this.getAppCacheMutexRequestService().requestMutex(mutexCacheKey);
                this.setLocalMutexKey(mutexCacheKey);
                this.getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_59", "epm-eb-budget", new Object[0]));
            }
        }else if(CALLBACK_DELETE_ATTACHEMENT.equals(callBackId) && MessageBoxResult.Yes == e.getResult()){
            int count = deleteAttachements();
            // A count of 0 covers both "no matching rows" and "nothing deleted".
            if(count == 0){
                this.getView().showSuccessNotification(ResManager.loadKDString("没有要删除的内容。", "AbstractMultiReportPlugin_114", "epm-eb-budget", new Object[0]));
            }else{
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractMultiReportPlugin_115", "epm-eb-budget", new Object[0]));
            }
        }
    }

    private int deleteAttachements(){
        int counts = 0;
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("modelid", "=", getModelId()));
        filters.add(new QFilter("templateid", "=", Long.valueOf(getTemplateModel().getId())));
        filters.add(new QFilter("type","=", AttachementTypeEnum.TEMPLATE.getValue()));
        DynamicObjectCollection doc = QueryServiceHelper.query("eb_reportattachment_copy", "id,memberskey", filters.toArray(new QFilter[filters.size()]));
        if(doc != null && doc.size()>0){
            String memberskey = this.getPageMembersKey();
            // Membership is a substring test on memberskey, so any record whose key contains the
            // page key is deleted. Rows with a null memberskey are skipped.
            Set<Long> pks = doc.stream().filter(e->e.getString("memberskey")!=null&&e.getString("memberskey").contains(memberskey)).map(d->d.getLong("id")).collect(Collectors.toSet());
            if(pks != null && pks.size()>0){
                counts = DeleteServiceHelper.delete("eb_reportattachment_copy", new QFilter[]{new QFilter("id", "in", pks)});
                if(counts != 0){
                    // The attachment status is reset only when at least one row was actually
                    // deleted.
                    this.getPageCache().put("report_status_cache", EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT.getIndex());
                    this.setReportStausBar(EbAttachmentStatusEnum.NO_ANNOTATION_NO_ATTACHMENT.getName());
                }
            }
        }
        return counts;
    }

    protected void callBackAllClean() {
        // Only MD data cells are emptied. They are flagged as changed so that the save below
        // writes the empty values.
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()) {
                cell.setValue(null);
                cell.setChangeVal(true);
            }
        });
        //这里先删除报表记录，再保存清除后的数据；任一步失败都标记事务回滚并提示错误
        try (TXHandle tx = TX.required()){
            try {
                DynamicObject report = queryReportRecord(this.commonFilterMap(),"id",false);
                if (report != null) {
                    String msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
                    this.writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_60", "epm-eb-budget", new Object[0]), msg);
                }
                MDDataHandleService.save(getSpreadModel(), getModelId(), getModelNumber(), getOrgRelaMembSupplier());
            }catch (Throwable e2){
                //标记该事务为回滚
                tx.markRollback();
                throw new KDBizException(ResManager.loadResFormat("清除失败！%1", "AbstractMultiReportPlugin_61", "epm-eb-budget", new Object[]{e2}));
            }
        }
        // Set only after the transaction succeeds, so code reached from the reload below can tell
        // that a full clear is in progress. It is reset before the success message.
        this.inAllClean = true;

        boolean isRemoveDif = false;
        if(!isView()) {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // Converted data is reset only when editing and the Process filter is IRpt or CS. In
            // this class saveCvtData2Null does nothing.
            if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process))) {
                isRemoveDif = true;
            }
        }

        if(isRemoveDif) {
            saveCvtData2Null();
        }

        this.loadSpread();
        this.setRefreshListFlag();
        // The report record was deleted above, so the tab's list info goes back to "no record"
        // (zero ids, no modify time).
        this.getCurrentReportTabInfo().setReportListModifier(0L);
        this.getCurrentReportTabInfo().setReportListModifytime(null);
        this.getCurrentReportTabInfo().setReportListId(0L);
        this.cacherReportTabManager();
        //执行完清除操作之后，将标识设为false
        this.inAllClean = false;
        this.getView().showSuccessNotification(ResManager.loadKDString("清除成功！", "AbstractMultiReportPlugin_62", "epm-eb-budget", new Object[0]));
    }

    protected void saveCvtData2Null() {
    }

    private void loadSpread() {
        this.template = this.getCurrentTabModel().getTemplateModel();
        spread = null;
        String json = null;
        // 不是按维度存储时，优先加载组织自己的模板
        if (!template.isSaveByDim()) {
            DynamicObject orgTmp = MyTemplateUtil.getOrgTemplate(template, (Long) (this.getCurrentOrgInfo()).p1);
            if (orgTmp != null) {
                json = orgTmp.getString("spreadjson");
                spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
            }
        }
        if (spread == null) {
            spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
        }
        if (StringUtils.isEmpty(json)) {
            json = template.getRptSpreadJson();
        }
        // 初始化spread的过滤条件
        initSpreadFilter(spread);
        // 将当前的模型加入缓存
        this.cacheSpreadModel(spread);
        this.cacheTemplateModel(template);
        // 更新CurrentTabModel
        this.getCurrentTabModel().setSpreadJson(json, spread);
        this.cacheCurrentTabModel();
        this.loadReport();
    }

    protected void actionRefresh() {
        this.refreshReport();
        this.updateClientSpreadValues();
    }

    public void saveData(String action, DynamicObject record) {
        boolean showSuccess = false;
        try (TXHandle tx = TX.required()) {
            try {
                log.startWatch();
                if(getTemplateModel().isSaveByDim()){
                    //当是按维度存储时需要收缩下保存MDData
                    getEffectiveSheet().shrinkSheetModel(false);
                }
                log.infoEnd("budget-script-log: isEPM:"+isEPM()+getSpreadModel().getAreaManager().getDynaDelVal().toString());
                // A failure inside MDDataHandleService.save is shown as a tip and not rethrown, so
                // the transaction is not rolled back. Only the success message depends on
                // showSuccess.
                try {
                    MDDataHandleService.save(getSpreadModel(), getModelId(), getModelNumber(), getOrgRelaMembSupplier(), false);
                    showSuccess = true;
                }catch (Exception e){
                    log.error(e);
                    this.getView().showTipNotification(e.getMessage());
                }
                updateCellValIsNotChangedState();
            } catch (Exception e) {
                //标记该事务为回滚
                tx.markRollback();
                throw  e;
            }
        }
        // This log entry is written whenever no exception escaped the transaction, even if the
        // inner save failed.
        writeLog(action, ResManager.loadResFormat("财务报表%1成功", "AbstractMultiReportPlugin_65", "epm-eb-budget", new Object[]{action}));
        if(showSuccess){
            this.getView().showSuccessNotification(ResManager.loadResFormat("%1成功。", "AbstractMultiReportPlugin_67", "epm-eb-budget", new Object[]{action}));
        }
    }

    /**
     * 返回布尔值的左边是过程、审计线索维是否有相应的值，右边返回布尔值是过程、审计线索是否有权限进行整表清除
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        boolean DimInPageOrView = false;
        boolean BPmemberRight = false;
        boolean ATmemberRight = false;

        String process = dimNumbers.get("Process");
        String auditTrail = dimNumbers.get("AuditTrail");

        if(process != null && auditTrail != null) {
            DimInPageOrView = true;
            if("EntityInput".equals( auditTrail)||"CWP".equals(auditTrail)){
                ATmemberRight = true;
                if("IRpt".equals(process)
                        ||"CSTE".equals(process)
                        || "CS".equals(process)){
                    BPmemberRight = true;
                }
            }
        }
        // Returns (both Process and AuditTrail filters present, clean allowed). Clean is allowed
        // only for AuditTrail EntityInput or CWP with Process IRpt, CSTE or CS. For example,
        // Process IRpt with AuditTrail CWP gives (true, true). Process IRpt with any other
        // AuditTrail gives (true, false). If either filter is missing, the result is (false,
        // false).
        return Pair.onePair(DimInPageOrView,BPmemberRight&&ATmemberRight);


    }
}
