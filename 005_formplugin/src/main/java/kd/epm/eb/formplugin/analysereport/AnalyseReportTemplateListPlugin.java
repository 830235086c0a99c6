/*
 * Drives the list page of analysis-report templates, always scoped to one model picked in the
 * model field. Toolbar clicks go through itemClick, which does nothing while no model is chosen,
 * and then dispatch to add, copy, enable/disable, delete, refresh, variable settings, share
 * scheme, share range and report generation. Pages opened from here carry the button key as their
 * close-callback id, so closedCallBack and confirmCallBack route results back by that key. The
 * model field is the shared state: refresh, setFilter and every child page read it through
 * getModelId, and changing it saves the user's choice and reloads the list.
 */
package kd.epm.eb.formplugin.analysereport;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.analyzeReport.service.AnalyseRptTmpUtil;
import kd.epm.eb.business.quote.QuoteDelete;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.analysereport.constants.AnalyseReportTemplate;
import kd.epm.eb.common.analysereport.pojo.AnalyseRptEntity;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.analysereport.service.AnalyseRptTemplateService;
import kd.epm.eb.formplugin.analysereport.webOffice.AnalyseTmpCopy;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.spread.utils.AttachmentHelper;

/**
 * 模板管理列表插件
 */
public class AnalyseReportTemplateListPlugin extends AbstractListPlugin implements SetFilterListener, BeforeF7SelectListener {

    /**
     * Name of the model base-data field, the list filter property, and the custom parameter that
     * carries the model id to child pages.
     */
    private final static String MODEL = "model";

    /**
     * Toolbar item keys; each one is also passed as the close-callback or confirm-callback id, so
     * the callbacks compare against these same constants.
     */
    private final static String BTN_ADD = "btn_add";
    private final static String BTN_COPY = "btn_copy";
    private final static String BTN_ENABLE = "btn_enable";
    private final static String BTN_DISABLE = "btn_disable";
    private final static String BTN_DELETE = "btn_delete";
    private final static String BTN_REFRESH = "btn_refresh";
    private final static String BTN_VARIABLESET = "btn_variableset";
	private final static String BTN_SHARE_SCHEME = "btn_sharescheme";
    private final static String BTN_SHARE_RANGE = "btn_sharerange";
    private final static String BTN_GEN_RPT = "btn_genrpt";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar clicks reach itemClick, number-column links reach hyperLinkClick, and list
        // queries pass through setFilter.
        this.addItemClickListeners(new String[]{"toolbarap"});
        BillList billList = this.getControl("billlistap");
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this);

        // An F7 open on shareusers reaches beforeF7Select, which attaches the share-range close
        // callback.
        addF7SelectListener(this, "shareusers");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the model the user last picked; 0 means none was saved, and the field stays
        // empty.
        long userSelectModelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (userSelectModelId != 0) {
            this.getModel().setValue(MODEL, userSelectModelId);
        }

        BasedataEdit model = this.getControl(MODEL);
        // Limits the model picker to the models that ModelUtil.getModelFilter allows for this
        // view.
        model.setQFilters(ModelUtil.getModelFilter(this.getView()));

        // Runs even when the id is 0, so the list is filtered on model 0 instead of being left
        // unfiltered.
        this.refresh(userSelectModelId);
    }

    /**
     * 获取数据
     **/
    private AnalyseReportTemplate getTempData(Long pkId) {
        // Null when no template with this id exists; the tip is shown here, so callers such as
        // showTemplateEdit and openReportBaseForm just return on null.
        AnalyseReportTemplate rptObj = AnalyseRptTemplateService.getTempData(pkId);
        if (rptObj == null) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("该行数据已经不存在。", "AnalyseReportTemplateListPlugin_0", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return rptObj;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg) {
        super.hyperLinkClick(arg);
        // Only the number column opens the editor, in existing-template mode; the focused row's
        // primary key is cast to Long.
        if (arg.getFieldName().equals("number")) {
            BillList control = this.getControl("billlistap");
            this.showTemplateEdit(this.getTempData((Long) control.getFocusRowPkId()), false);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // 判断是否选中模型
        if (this.getModelId() == 0) {
            // getModelId returns 0 for an empty field, so every button, refresh included, is
            // silently ignored until a model is picked.
            return;
        }

        switch (key) {
            case BTN_ADD: // 新增
                // The key becomes the close-callback id, so the template returned by the form
                // lands in closedCallBack's BTN_ADD branch.
                addNew(key);
                break;
            case BTN_COPY: // 复制
                copyOne();
                break;
            case BTN_ENABLE: // 启用
            case BTN_DISABLE: // 禁用
                changeStatus(key);
                break;
            case BTN_DELETE: // 删除
                beforeDelete(key);
                break;
            case BTN_REFRESH: // 刷新
                refresh(this.getModelId());
                break;
            case BTN_VARIABLESET: //分析参数设置
                openVariableSetPage(key);
                break;
            case BTN_SHARE_SCHEME: //分享方案
                openShareSchemeListPage(key);
                break;
            case BTN_SHARE_RANGE: //分享
                selectShareUsers();
                break;
            case BTN_GEN_RPT: //生成报告
                openReportBaseForm(key);
                break;
        }
    }

    /**
     * 新增
     */
    private void addNew(String key) {
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_analysereporttemplate");
        // Modal template form that receives the current model id; on close it returns an
        // AnalyseReportTemplate.
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam(MODEL, this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 复制选中的模板
     */
    private void copyOne() {
        // With nothing selected a tip is shown; otherwise the selection is copied and the list
        // reloaded.
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if (selectRowPkIds.size() == 0) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("请选中数据。", "AnalyseReportTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        copyTempData(selectRowPkIds);
        refresh(this.getModelId());
    }


    /**
     * 启用/禁用
     */
    private void changeStatus(String key) {
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if (selectRowPkIds.size() == 0) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("请选中数据。", "AnalyseReportTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // 更新数据
        char enable = key.equals(BTN_ENABLE) ? '1' : '0';
        List<String> numbers = new ArrayList<>(16);
        // Loads only status and number; rows that no longer exist are not loaded, so numbers holds
        // only the templates found.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_analysereporttemplate", "status,number", new QFilter[] { new QFilter("id", "in", selectRowPkIds) });
        for (DynamicObject object : load) {
            object.set("status", enable);
            numbers.add(object.getString("number"));
        }
        // The save is skipped when nothing loaded, while the success tip, log and refresh below
        // still run.
        if (load.length > 0) {
            SaveServiceHelper.save(load);
        }

        // 展示成功文案
        String opName;
        if (enable == '1'){
            opName = ResManager.loadKDString("启用", "AnalyseReportTemplateListPlugin_15", "epm-eb-formplugin", new Object[0]);
        }else{
            opName = ResManager.loadKDString("禁用", "AnalyseReportTemplateListPlugin_16", "epm-eb-formplugin", new Object[0]);
        }
        this
                .getView()
                .showSuccessNotification(ResManager.loadKDString("%s成功。", "AnalyseReportTemplateListPlugin_2", "epm-eb-formplugin", new Object[]{opName}));
        // 记录日志
        addObjOpLog(opName, numbers);
        refresh(getModelId());
    }

    /**
     * Two guards run before any confirmation: no selected template may be enabled, and none may be
     * used by an existing report through eb_analysereport.rpttemp. Only when both pass does a
     * Yes/No confirm open with callback id btn_delete, and deleteRows then runs from
     * confirmCallBack.
     */
    private void beforeDelete(String key) {
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if (selectRowPkIds.size() == 0) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("请选中要删除的数据。", "AnalyseReportTemplateListPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 不可删除启用状态模板
        QFBuilder qf = new QFBuilder("id", "in", selectRowPkIds);
        qf.add("status", "=", "1");// 启用状态为1
        if (QueryServiceHelper.exists("eb_analysereporttemplate", qf.toArrays())) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("所选数据存在启用模板，请重新选择。", "AnalyseReportTemplateListPlugin_7", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 不可删除已经生成报告的模板
        DynamicObjectCollection reports = QueryServiceHelper.query("eb_analysereport", "rpttemp.name", new QFilter("rpttemp.id", "in", selectRowPkIds).toArray());
        if (reports.size() > 0) {
            // Template names are deduplicated in a set and joined with "、" into the %1 slot; two
            // reports on A and one on B give "A、B", in no fixed order.
            Set<String> collect = reports.stream().map(r -> r.getString("rpttemp.name")).collect(Collectors.toSet());
            this
                    .getView()
                    .showTipNotification(ResManager.loadResFormat("模板 (%1) 已经存在报告，不能删除，请重新选择。", "AnalyseReportTemplateListPlugin_10", "epm-eb-formplugin", new Object[]{String.join("、", collect)}));
            return;
        }
        this
                .getView()
                .showConfirm(ResManager.loadKDString("是否要删除所选数据？", "AnalyseReportTemplateListPlugin_4", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key));
    }

    private void deleteRows() {
        // Reads the selection again at confirm time, not at button time.
        List<Long> selectRowPkIds = getSelectRowPkIds();
        QFBuilder qf = new QFBuilder("id", "in", selectRowPkIds);

        // 先获取编码
        List<String> tempNumbers = QueryServiceHelper
                .query("eb_analysereporttemplate", "number", qf.toArrays())
                .stream()
                .map(obj -> obj.getString("number"))
                .collect(Collectors.toList());
        // 删除报表相关信息
        AttachmentHelper.deleteAttachmentData(new QFilter("finterid", "in", Long2Str(selectRowPkIds)));
        DeleteServiceHelper.delete("eb_analysevarsel", new QFilter[] {new QFilter("rpttemp.id", "in", selectRowPkIds)});
        // 删除模板
        DeleteServiceHelper.delete("eb_analysereporttemplate", qf.toArray());
        // 删除被引用关系
        QuoteDelete.get().delete(MemberQuoteResourceEnum.RPTTEMPLATE.getType(), selectRowPkIds);
        // 删除模板的变量人员记录
        AnalyseRptTmpUtil.getInstance().delVarValUserRecord(selectRowPkIds);

        // 展示任务完成信息，并刷新列表
        this
                .getView()
                .showSuccessNotification(ResManager.loadKDString("删除成功。", "AnalyseReportTemplateListPlugin_5", "epm-eb-formplugin", new Object[0]));

        // 记录删除日志
        addObjOpLog(ResManager.loadKDString("删除", "AnalyseReportTemplateListPlugin_14", "epm-eb-formplugin", new Object[0]), tempNumbers);

        refresh(this.getModelId());
    }

    /**
     * Converts each id to its decimal string in a set, so duplicates collapse; [5, 5, 7] gives
     * {"5", "7"}.
     */
    private Set<String> Long2Str(List<Long> selectRowPkIds) {
        Set<String> returns = new HashSet<>(16);
        selectRowPkIds.forEach(e -> {
            returns.add(e.toString());
        });
        return returns;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        // Only an explicit Yes continues to the callback-id check; every other result cancels.
        if (result != MessageBoxResult.Yes) {
            return;
        }
        String callBackId = evt.getCallBackId();
        // Only the delete confirmation is handled here; any other callback id is left to the
        // superclass.
        if (BTN_DELETE.equals(callBackId)) {
            deleteRows();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        // 根据操作响应传递过来的消息进行操作
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // With no return data, no branch runs for any action id.
        if(returnData == null){
            return;
        }
        if (BTN_ADD.equals(actionId)) {
            ((AnalyseReportTemplate) returnData).setId(DBServiceHelper.genGlobalLongId());
            showTemplateEdit(returnData, true);
        }else if(BTN_SHARE_SCHEME.equals(actionId)){
            DynamicObject object = (DynamicObject) returnData;
            DynamicObjectCollection user = object.getDynamicObjectCollection("user");
            // The share scheme returns a DynamicObject whose "user" entries hold user ids at
            // fbasedataid.id; they replace shareusers, and shareOperation writes them onto every
            // selected template.
            Object[] ids = user.stream().map(d -> d.getLong("fbasedataid.id")).toArray();
            this.getModel().setValue("shareusers",ids);
            shareOperation();
        }else if(BTN_GEN_RPT.equals(actionId)){
            // the report's number, name and variable values given: the report generation page opens on the template
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("eb_analyserptgen");
            ((Map<String, Object>) returnData).forEach(formShowParameter::setCustomParam);
            formShowParameter.setCustomParam("isnew", Boolean.TRUE);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }else if(BTN_SHARE_RANGE.equals(actionId)){
            // Result of the shareusers F7, routed here by beforeF7Select; an empty selection
            // leaves the templates unchanged.
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            if(data.size() == 0){
                return;
            }
            Object[] ids = data.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            this.getModel().setValue("shareusers",ids);
            shareOperation();
        }
    }

    /**
     * Opens the WebOffice page eb_analyserpttempsetting by URL and passes the template as JSON
     * with this page's id, edit "1" and the isNew flag; null returns silently because getTempData
     * already showed a tip.
     */
    private void showTemplateEdit(Object returnData, boolean isNew) {
        if (returnData == null) {
            return;
        }
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("pageID", this.getView().getPageId());
        paramMap.put("data", SerializationUtils.toJsonString(returnData));
        paramMap.put("edit", "1");
        paramMap.put("isnew", isNew);

        WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("eb_analyserpttempsetting");
        webOfficeBrowserParam.setParams(paramMap);
        webOfficeBrowserParam.setHideAddressBar(true);
        this.getView().openUrl(WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (MODEL.equals(key)) {
            // 根据切换的模型刷新列表
            long modelid = 0L;
            // Clearing the field gives model 0 and is not saved, so the saved choice stays as it
            // was.
            if (newValue != null) {
                modelid = ((DynamicObject) newValue).getLong("id");
                // 保存选中模型
                UserSelectUtils.saveUserSelectModelId(this.getView(), modelid);
            }
            this.refresh(modelid);
        }
    }

    /**
     * Called after every change; modelid may be 0 when no model is picked.
     */
    private void refresh(Long modelid) {
        BillList control = this.getControl("billlistap");
        // The model filter replaces the previous model's, then the selection is cleared so later
        // button actions cannot act on rows from the previous model.
        control.getFilterParameter().getQFilters().removeIf(filter -> MODEL.equals(filter.getProperty()));
        control.getFilterParameter().getQFilters().add(new QFilter(MODEL, "=", modelid));
        control.clearSelection();
        control.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object source = e.getSource();

        // Each list query from the BillList also gets the current model filter, which backs up the
        // filter parameter that refresh sets.
        if (source instanceof BillList) {
            // 设置模型过滤条件
            e.getQFilters().add(new QFilter(MODEL, "=", this.getModelId()));
        }
    }

    /**
     * 变量设置打开
     */
    private void openVariableSetPage(String key) {
        // The variable list opens as a tab in the main page, with a page id of form id plus main
        // page id; for main page "abc" it is "eb_analyserptvariablelist" + "abc", so repeated
        // clicks find and activate the same tab instead of opening another.
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_analyserptvariablelist");
        FormShowParameter formShowParameter = BaseShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        formShowParameter.setCustomParam(MODEL, this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        IFormView parentView = getView().getParentView();
        IFormView mainView = getView().getMainView();
        // 有父页面和主页面时在主页面标签页中打开
        if (parentView != null && mainView != null) {
            String menuPageID = "eb_analyserptvariablelist" + mainView.getPageId();
            if (mainView.getView(menuPageID) != null) {
                IFormView childFormView = mainView.getView(menuPageID);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            } else {
                formShowParameter.setPageId(menuPageID);
                // A new tab is shown from the parent's app page view under the fixed page id, so
                // the next click finds it through mainView.getView.
                IFormView appPageView = getView().getView(parentView.getPageId());
                appPageView.showForm(formShowParameter);
                getView().sendFormAction(appPageView);
            }
        } else {
            // 无父页面或主页面时直接打开
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public Long getModelId() {
        // Returns 0 instead of null for an empty field; callers test for 0.
        Object value = this.getModel().getValue(MODEL);
        if (value == null) {
            return 0L;
        }
        return ((DynamicObject) value).getLong("id");
    }

    private List<Long> getSelectRowPkIds() {
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        // Each primary key is cast to Long, in the order of the selection.
        List<Long> selectRowPkIds = selectedRows.stream().map((s) -> {
            return (Long) s.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        return selectRowPkIds;
    }

    /**
     * 复制模板
     */
    private void copyTempData(List<Long> selectRowPkIds) {
        // Repeats copyOne's empty check, so this method returns early when called on its own with
        // no ids.
        if (selectRowPkIds == null || selectRowPkIds.size() == 0) {
            return;
        }
        BillList list = this.getControl("billlistap");
        Map<String, String> paras = new HashMap<>(16);
        // Parameters go in as strings; AnalyseTmpCopy works on the list control's own selection,
        // not on the ids passed in here.
        paras.put(MODEL, this.getModelId().toString());
        paras.put("formId", "eb_analysereporttemplate");
        new AnalyseTmpCopy().copyData(list, paras);

        // 记录日志
        addObjOpLog(ResManager.loadKDString("复制", "AnalyseReportTemplateListPlugin_12", "epm-eb-formplugin", new Object[0]), paras.get("cloneObjNumbers"));

        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AnalyseReportTemplateListPlugin_6", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 生成报告：先在报告基本信息页填写报告的编码、名称和变量值（回调后打开报告生成页）
     */
    private void openReportBaseForm(String key) {
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if (selectRowPkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中数据。", "AnalyseReportTemplateListPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Only the first selected template is used when several are selected.
        AnalyseReportTemplate template = this.getTempData(selectRowPkIds.get(0));
        if (template == null) {
            return;
        }
        AnalyseRptEntity report = new AnalyseRptEntity();
        report.setRptTemp(template);
        // The callback key btn_genrpt sends the map returned by the base form to closedCallBack's
        // generation branch.
        AnalyseReportUtil.getInstance().openBaseForm(template.getId(), false, report, this.getView(), new CloseCallBack(this, key));
    }

    /**
     * Modal share-scheme list for the current model; its returned DynamicObject is handled in the
     * BTN_SHARE_SCHEME branch.
     */
    private void openShareSchemeListPage(String key) {
        Map<String, Object> openParameter = new HashMap<>(4);
        openParameter.put("formId", "eb_rptshareschemelist");
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setCustomParam(MODEL, this.getModelId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(formShowParameter);
    }

    private void selectShareUsers(){
        List<Long> selectRowPkIds = getSelectRowPkIds();
        if (selectRowPkIds.size() == 0) {
            this
                    .getView()
                    .showTipNotification(ResManager.loadKDString("请至少选中一条数据。", "AnalyseReportTemplateListPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        //查询并回填共享范围
        //单选时查，多选时不
        if (selectRowPkIds.size() == 1) {
            // One row: the F7 opens pre-filled with that template's share users; several rows: the
            // field is cleared, so the picker starts empty.
            Set<Long> userids = AnalyseRptTemplateService.queryShareUserIdsFromTemp(selectRowPkIds.get(0));
            this.getModel().setValue("shareusers", userids.toArray());
        }else{
            this.getModel().setValue("shareusers",null);
        }
        //弹出人员选择列表
        BasedataEdit shareusers = this.getControl("shareusers");
        // Opens the F7, whose close comes back through the btn_sharerange callback set in
        // beforeF7Select.
        shareusers.click();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if("shareusers".equals(name)){
            // Sends the picked rows, a ListSelectedRowCollection, to closedCallBack's
            // BTN_SHARE_RANGE branch.
            evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this,"btn_sharerange"));
        }
    }

    private void shareOperation() {
        // Acts on the list selection as it stands when the callback runs.
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_analysereporttemplate", "shareusers", new QFilter("id", "in", getSelectRowPkIds()).toArray());
        //先清空，再赋值
        Set<Long> userids = ((DynamicObjectCollection)this.getModel().getValue("shareusers"))
                .stream()
                .map(s-> s.getLong("fbasedataid_id"))
                .collect(Collectors.toSet());
        if(load!=null && load.length>0){
            // Every selected template's share list is replaced by the same set; an empty set
            // leaves them shared with no one.
            for (DynamicObject dy : load) {
                DynamicObjectCollection shareusers = dy.getDynamicObjectCollection("shareusers");
                shareusers.clear();
                for (Long userid : userids) {
                    shareusers.addNew().set("fbasedataid_id",userid);
                }
            }
            SaveServiceHelper.save(load);
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。","AnalyseReportTemplateListPlugin_11","epm-eb-formplugin",new Object[0]));
        // The refresh also clears the list selection.
        refresh(this.getModelId());
    }
}
