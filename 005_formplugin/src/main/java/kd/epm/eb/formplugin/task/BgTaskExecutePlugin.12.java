package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.pageinteraction.MainPage;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.ApproveBillExistInfo;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, EbMembPerm, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage,
        ICustomStatusTabAp, ApproveBillEditSupport {

   protected AbstractReportPlugin abstractReportPlugin = null;

   private static final String[] BTNKEY_STATUS_REJECT = {"flexpanelap5", "batch_commit", "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template"};

   private static final String[] BTNKEY_STATUS_NOTREJECT = {"flexpanelap5", "batch_commit", "submits1", "addrow", "drillthrough", "btn_import_data", "btn_export_template", "examine_check", "commit", "approved", "cancelcommit", "delattachement", "submits", "currency_convert"};

   private Long modelId = 0L;

    /**
     * 是否从关系图跳转的
     * @return
     */
    private boolean isFromRelationGraph(){
        String idstr = (String)this.getView().getFormShowParameter().getCustomParam("relationGraph");
        return StringUtils.isNotEmpty(idstr);
    }

    /**
     * 是否为审批中的审批单
     * @return
     */
    private boolean isInProcessApproveBill() {
        String param = (String)this.getCustomFormParam("approveBill");
        if(notEmpty(param)) {
            ApproveBillInfo approveBillInfo = getApproveBillInfo();
            if (approveBillInfo != null) {
                // Any status other than saved counts as in process.
                return !ApproveBillStatus.SAVE.getNumber().equals(approveBillInfo.getBillStatus());
            }
        }
        return false;
    }

    /**
     * 获取审批流状态
     */
    private String getBillStatus(){
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        // Central bills carry their own status; other reports look up the approval bill matching
        // the report process's template, org, version, data type and period.
        if(approveBillInfo!=null && approveBillInfo.isCentralBill()){
            return approveBillInfo.getBillStatus();
        }else{
            Long reportProcessId = this.getReportProcessId();
            QFilter qFilter = new QFilter("id", "=", reportProcessId);
            DynamicObject  reportprocess = QueryServiceHelper.queryOne("eb_reportprocess", "template,entity,version,datatype,period", qFilter.toArray());
            // With no report process or no matching approval bill, the status passed in by the
            // caller is used, which may be null.
            if(reportprocess==null) {
                return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            }
            QFilter approveBillQFilter = new QFilter("entryentity.tempid", "=", reportprocess.getLong("template"));
            approveBillQFilter.and("eborgid", "=", reportprocess.getLong("entity"));
            approveBillQFilter.and("dim_version", "=", reportprocess.getLong("version"));
            approveBillQFilter.and("dim_datatype", "=", reportprocess.getLong("datatype"));
            approveBillQFilter.and("dim_period", "=", reportprocess.getLong("period"));
            DynamicObject approvebill = QueryServiceHelper.queryOne("eb_approvebill", "billstatus", approveBillQFilter.toArray());
            if (approvebill != null) {
                return approvebill.getString("billstatus");
            } else {
                return (String) this.getView().getFormShowParameter().getCustomParam("billstatus");
            }
        }
    }

    /**
     * 设置按钮可见性和可编辑性
     * 根据该报表的审批流状态设置
     */
    private void setVisibleAndEnable() {
        //获取审批流据
        String billStatus = this.getBillStatus();
        //审批单界面
        if(this.isApproveBill()){
            // Any status other than reject, including an empty one, hides the larger button set;
            // reject keeps the commit and approval buttons visible.
            if (!StringUtil.equals(billStatus, ApproveBillStatus.REJECT.getNumber())) {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_NOTREJECT);
            } else {
                this.getView().setVisible(Boolean.FALSE, BTNKEY_STATUS_REJECT);
            }
            this.getView().setVisible(Boolean.FALSE, new String[] { "modelswitch" });

            //审批流界面使用的，不需要提交
            this.getView().setVisible(Boolean.FALSE,new String[]{"orgcommit"});
            this.getView().setVisible(false,new String[]{"lab_tasktransfer"});

        }
        //审批流状态不为空
        if(org.apache.commons.lang3.StringUtils.isNotBlank(billStatus)){
            //审批流状态为提交或审核时：
            //可以导出模板 但不能导入数据
            if (ApproveBillStatus.SUBMIT.getNumber().equalsIgnoreCase(billStatus)||ApproveBillStatus.AUDIT.getNumber().equalsIgnoreCase(billStatus)) {
                if (!this.isApproveBill()) {
                    this.getView().setVisible(Boolean.TRUE, new String[] { "btn_import_data", "btn_export_template" });
                }
                this.getView().setEnable(Boolean.FALSE,new String[]{"btn_import_data"});
                this.getView().setEnable(Boolean.TRUE,new String[]{"btn_export_template"});
            }
        }
        // Runs last so central bills always hide import and export, overriding the visibility set
        // above.
        if (isCentralBill()) {
            // The back-to-list button shows only when opened from the central list and not in
            // open-all mode.
            this.getView().setVisible(CentralOptimization.getInstance().isFromCentralList(this.getView()) && !CentralOptimization.getInstance().isCentralOpenAll(this.getView()),new String[] { "btn_tolist" });
            this.getView().setVisible(false,new String[] { "btn_import_data", "btn_export_template" });
        }
    }

    /**
     * 如果从关系图跳转，隐藏按钮
     */
    private void setVisibleAndEnableByRelationGraph(){
        if(isFromRelationGraph()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5", "batch_commit", "submits1", "commit", "cancelcommit", "approved", "submits",
                    "examine_check","currency_convert", "addrow", "drillthrough", "btn_import_data", "btn_export_template"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"modelswitch"});
        }
    }

    /**
     * 消息管控界面特殊需求
     */
    private void setVisibleAndEnableByMag(){
        String approveBill = (String)this.getView().getFormShowParameter().getCustomParam("approveBill");
        // The value "2" marks the message-control page, which hides the task toolbar, org commit
        // and model switch.
        if(!StringUtil.isEmptyString(approveBill) && "2".equals(approveBill)){
            getView().setVisible(Boolean.FALSE,new String[]{"tasktool1"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"orgcommit"});
            this.getView().setVisible(Boolean.FALSE,new String[]{"modelswitch"});
        }
    }

    private boolean canSaveReport(){
        //查看全局报表或从关系图进行跳转的，不能保存数据
        if(isSupervisorView() || "true".equals(getPageCache().get("lockedbymutex")) || BgTaskExecuteHelper.isTaskClosed(IDUtils.toLong(getPageCache().get("current_task")))
                ||isFromRelationGraph()){
            return false;
        }
        //审批流中审核节点可以编辑
        if(isApproveBill()){
            RejectStatus processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(getReportProcessId(), getApproveBillInfo());
            // With no reject status for the process, editing falls back to whether the current
            // user is an auditor of the node.
            if(processRejectStatus == null){
                return currentUserIsAuditor();
            }
            //审批流中是否允许编辑非叶子单元格
            boolean approveEditNoLeaf = CommonUtils.approveEditNoLeafCell(this.modelId);
            // The model-level setting allowing non-leaf edits in approval overrides a reject
            // status that forbids editing.
            return processRejectStatus.getCanEdit() || approveEditNoLeaf;
        }else{
            ApproveBillExistInfo existApproveBill = BgTaskExecuteHelper.getExistApproveBillInfo(this.getReportProcessId(), getApproveBillInfo());
            // Outside an approval bill, saving is allowed only when no approval bill exists for
            // the report process (value 0).
            return existApproveBill.getValue()==0;
        }
    }

    private String getCurAuditNodeName() {
       String nodeName = (String)this.getView().getFormShowParameter().getCustomParam("CurrentAuditNode");
       if(StringUtils.isNotEmpty(nodeName)){
           return nodeName;
       }
       return null;
    }

    /**
     * 当前用户为审核人
     * @return
     */
    private boolean currentUserIsAuditor(){
        return RptPluginCommonLogic.getInstance(this).currentUserIsAuditor();
    }

    private void removeAuditId(String taskProId){
        if(StringUtils.isEmpty(taskProId)){
            return;
        }
        if(getPageCache().get("clickAuditIds") != null){
            List<String> clickAuditIds = getCacheAuditList();
            // Only rewrites the cache when the id was actually present.
            if(clickAuditIds != null && clickAuditIds.contains(taskProId)){
                clickAuditIds.remove(taskProId);
                getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
            }
        }
    }

    private List<String> getCacheAuditList(){
        if(getPageCache().get("clickAuditIds") == null){
            return null;
        }
        // The cache holds a JSON list; null is returned when nothing was cached yet.
        List<String> clickAuditIds = (List)SerializationUtils.fromJsonString(getPageCache().get("clickAuditIds"), List.class);
        return clickAuditIds;
    }

    private void cacheAuditList(String taskProId){
        if(StringUtils.isEmpty(taskProId)){
            return;
        }
        List<String> clickAuditIds = null;
        if(getPageCache().get("clickAuditIds") != null){
            clickAuditIds = getCacheAuditList();
            // Duplicates are not added, so each process id appears at most once.
            if(clickAuditIds != null && !clickAuditIds.contains(taskProId)){
                clickAuditIds.add(taskProId);
            }
        }else{
            // First id starts a new list that is written back to the cache below.
            clickAuditIds = new ArrayList<>(16);
            clickAuditIds.add(taskProId);
        }
        getPageCache().put("clickAuditIds", SerializationUtils.toJsonString(clickAuditIds));
    }

    /**
     * 审核后刷新任务执行列表，审核调整前需先保存
     *
     * @param isAudit 是否为审核调整
     */
    public void auditRefresh(boolean isAudit) {
        // An audit adjustment with unsaved edits is refused so the refresh cannot drop them.
        if (isAudit && isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("执行审核调整前请先保存。", "BgTaskExecutePlugin_75", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //任务执行界面刷新
        fireCurrTreeNodeClick();
    }

    /**
     * 根据审批单情况修复所选行的任务过程状态
     */
    private void updateProcessStatus() {

        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        if (rows==null||rows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("至少选择一行", "BgTaskExecutePlugin_76", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Map<String,String> map = new HashMap<>();
        for (int row : rows) {
            Long taskProcessid = (Long)this.getModel().getValue("ls_taskprocessid",row);
            Long templateId = (Long)this.getModel().getValue("ls_reportid",row);
            // Rows missing either the process id or the template id are left out and never
            // repaired.
            if (taskProcessid!=null && templateId!=null){
                // A result of 1 maps to underway and 2 to completed; every other value, including
                // no bill, resets the process to unstarted.
                int existApproveBill = BgTaskExecuteHelper.isExistApproveBill((Long) this.getModel().getValue("reportprocess", row));
                if (existApproveBill==1){
                    map.put(String.valueOf(taskProcessid),BgTaskStateEnum.UNDERWAY.getNumber());
                }else if (existApproveBill==2){
                    map.put(String.valueOf(taskProcessid),BgTaskStateEnum.COMPLETED.getNumber());
                }else{
                    map.put(String.valueOf(taskProcessid),BgTaskStateEnum.UNSTARTED.getNumber());
                }
            }
        }
        Set<String> taskProcessIdSet = map.keySet();

        DynamicObjectType dynamicObjectType =  BusinessDataServiceHelper.newDynamicObject("eb_taskprocess").getDynamicObjectType();
        // Loads by the string ids used as map keys; the loaded id is read back as a string so it
        // matches those keys.
        DynamicObject[] taskProcess = BusinessDataServiceHelper.load(taskProcessIdSet.toArray(new Object[taskProcessIdSet.size()]), dynamicObjectType);
        List<DynamicObject> taskProcessSave = new ArrayList<>(16);
        for (DynamicObject process : taskProcess) {

            String id = process.getString("id");
            // Only processes whose state actually changes are collected, so an unchanged selection
            // saves nothing but still shows the success message.
            if (StringUtils.isNotEmpty(map.get(id))&&!map.get(id).equals(process.getString("state"))){
                process.set("state",map.get(id));
                taskProcessSave.add(process);
            }
        }

        if (taskProcessSave.size()>0){
            SaveServiceHelper.save(taskProcessSave.toArray(new DynamicObject[taskProcessSave.size()]));
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("状态修复成功", "BgTaskExecutePlugin_77", "epm-eb-formplugin", new Object[0]));

    }

    /**
     *批量提交中时，切换到全部状态。
     */
    private void clickStatusAll() {
        String  isBatchCommit = getPageCache().get("isBatchCommit");
        // Batch commit switches to the all-status tab so rows in any state stay visible.
        if (Boolean.parseBoolean(isBatchCommit)){
            statusNumberClick("allnum");
        }
    }

    /**
     * 过程明细穿透填报明细是否显示
     *
     * @param node
     */
    private void setWeaveVisible(TreeNode node) {
        Map<String, String> map = (Map<String, String>) node.getData();
        // A node without data has no template, so the weave detail button is hidden.
        if (map == null || map.size() == 0) {
            setItemvisible(false, "btn_weavedesc");
            return;
        }
        String templateid = map.get("templateid");
        boolean exist = QueryServiceHelper.exists("eb_weavedescentity",
                new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateid))});
        setItemvisible(exist, "btn_weavedesc");
    }

    /**
     * 需要加锁
     * 参数 isNeedMutexLock 为 false 或查看全局报表时不需要加锁
     * @return 是否需要加锁
     */
    @Override
    public boolean isNeedMutexLock() {
        // Locking is skipped only when the caller passes "false" (any case) or the page is a
        // supervisor view.
        if ("false".equalsIgnoreCase((String)this.getView().getFormShowParameter().getCustomParam("isNeedMutexLock")) || isSupervisorView()) {
                return false;
        }
        return true;
    }

    @Override
    public String getMutexKey() {
        /*
        报表锁定键：组织+模板+版本+数据类型+期间
         */
        String orgId = getPageCache().get("current_org");
        String templateId = getPageCache().get("current_rpt");
        String versionId = null, dataTypeId = null, periodId = null;
        getPageCache().get("current_taskp");
        DynamicObject taskP = BusinessDataServiceHelper.loadSingleFromCache(IDUtils.toLong(getPageCache().get("current_taskp")), "eb_tasklist");
        if (taskP != null) {
            versionId = taskP.getString("version.id");
            dataTypeId = taskP.getString("datatype.id");
            periodId = taskP.getString("year.id");
        }
        // The central-bill suffix is added last so central and non-central views of the same
        // report take different locks.
        String key = addCentralBillInfo(String.format("%s,%s,%s,%s,%s", orgId, templateId, versionId, dataTypeId, periodId));
        return key;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);

        // Release only when a lock would have been taken; this must use the same rule as
        // acquisition, so isNeedMutexLock has to give the same answer at release time as at open
        // time.
        if(isNeedMutexLock()){
            getAppCacheMutexRequestService().releaseMutexLock(this.getPageCache().get("eb_rpt_mutexkey"), true);
        }
    }

	@Override
	public void destory() {
		if (abstractReportPlugin != null) {
			abstractReportPlugin.destory();
		}
	}

    private Map<String,Long> getDefaultFromCustomParam() {
        String defDimMemberStr = (String)this.getView().getFormShowParameter().getCustomParam("defalutValue");
        // Returns null when no default values were passed; the JSON object maps dimension keys to
        // member ids.
        if(defDimMemberStr==null||StringUtils.isEmpty(defDimMemberStr)){
            return  null;
        }
        Map<String,Long> defvalueMap = (Map<String,Long>)SerializationUtils.fromJsonString(defDimMemberStr, Map.class);
        return defvalueMap;
    }

    private void cacheSubmitInfo(int rowIndex) {
        // 缓存组织ID
        getPageCache().put("curOrgId", this.getModel().getValue("ls_orgid", rowIndex).toString());
        Object reportprocess = this.getModel().getValue("reportprocess", rowIndex);
        // A row without a report process cannot be submitted; the org id is already cached by
        // then.
        if (reportprocess == null) {
            throw new KDBizException(ResManager.loadKDString("报表实例不存在。","","",new Object[0]));
        }
        DynamicObject reportProcessObj = (DynamicObject) reportprocess;
        // 缓存当前报表实例ID
        getPageCache().put("current_report_id", reportProcessObj.getLong("id") + "");
    }


    @Override
    public void entryGridBindData(EntryGridBindDataEvent args) {
        List<RowDataEntity> rows = args.getRows();
        if (rows != null) {
            List<CellStyle> styleList = new ArrayList<CellStyle>(16);
            // Row indexes start at the event's start index so styles land on the right rows when
            // binding a page that is not the first.
            int i = args.getStartIndex();
            for (RowDataEntity entity : rows) {

                DynamicObject dataEntity = entity.getDataEntity();
                String status = dataEntity.getString("ls_taskstate");
                String color;
                // Unprepared and incomplete share the first color, completed the second, and every
                // other state the third.
                if(BgTaskStateEnum.UNPREPARED.getNumber().equals(status) || BgTaskStateEnum.INCOMPLETE.getNumber().equals(status)){
                    color = BgConstant.COLOR[0];
                }else if(BgTaskStateEnum.COMPLETED.getNumber().equals(status)){
                    color = BgConstant.COLOR[1];
                }else{
                    color = BgConstant.COLOR[2];
                }
                CellStyle style =new CellStyle();
                style.setFieldKey("ls_taskstate");
                style.setRow(i);
                style.setForeColor(color);
                styleList.add(style);
                i++;
            }
            EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
            entryGrid.setCellStyle(styleList);
        }
    }


    @Override
    public void filterContainerInit(FilterContainerInitEvent evt) {
        List<FilterColumn> commonFilterColumns = evt.getCommonFilterColumns();
        CommonFilterColumn taskState = new CommonFilterColumn("state");
        SchemeFilterColumn schemeState = new SchemeFilterColumn("state");
        List<FilterColumn> schemeFilterColumns = evt.getSchemeFilterColumns();
        schemeState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));
        String state = getPageCache().get("state");
        taskState.setCaption(new LocaleString(ResManager.loadKDString("任务状态", "BgTaskExecutePlugin_87", "epm-eb-formplugin", new Object[0])));
        taskState.setMulti(true);
        List<ComboItem> combos = new ArrayList<>(10);
        for (BgTaskStateEnum value : BgTaskStateEnum.values()) {
            if (value.isShow()){
                ComboItem item = new ComboItem();
                // Incomplete is shown with the caption for a failed audit instead of its enum
                // name.
                if(value == BgTaskStateEnum.INCOMPLETE){
                    item.setCaption(new LocaleString(ResManager.loadKDString("审核未通过", "BgTaskExecutePlugin_98", "epm-eb-formplugin", new Object[0])));
                }else{
                    item.setCaption(new LocaleString(value.getName()));
                }
                item.setValue(value.getNumber());
                combos.add(item);
            }
        }
        schemeState.setComboItems(combos);
        taskState.setComboItems(combos);
        // A state list cached by the caller becomes the default filter once; clearing it and
        // turning off the default query stops it from applying again.
        if (StringUtils.isNotEmpty(state)){
            String[] split = state.split(",");
            taskState.setDefaultValues(Arrays.asList(split));
            handleStatusLabVisible(Arrays.asList(split));
            getPageCache().put("state","");
            getPageCache().put("needDefaultQuery","false");
        }
        schemeFilterColumns.add(schemeState);
        commonFilterColumns.add(taskState);
    }
}
