/*
 * Drives the list page of RPA robot schemes: it scopes the list to one model and, by default, to
 * the current user's schemes, and turns toolbar clicks into delete, copy, enable, disable, log,
 * export and robot-start actions. The chosen model id lives in the page cache under KEY_MODEL_ID.
 * afterCreateNewData and filterContainerSearchClick write it, setModelFilterComboItem re-checks it
 * against the permitted models when the filter panel is built, and getModelId reads it for every
 * action that needs a model. Each action reads the grid's current selection and runs check methods
 * that throw KDBizException to abort; it then calls the scheme DAO, writes an operation log,
 * notifies the user and refreshes the list. Deletion takes two steps: itemClick validates and asks
 * for confirmation, and confirmCallBack performs the delete.
 */
package kd.epm.eb.formplugin.rpa;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.RpaService;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.rpa.dao.RpaTaskLogDao;
import kd.epm.eb.business.rpa.entity.RpaScheme;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rpa.export.RpaExportService;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class RpaSchemeListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(RpaSchemeListPlugin.class);
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns=args.getCommonFilterColumns();
        //设置体系过滤下拉选项
        setModelFilterComboItem(commonFilterColumns);
        setDefaultCreator(commonFilterColumns);
    }

    /**
     * Fallback for when the cached model cannot be used: the filter defaults to the first
     * permitted model, or to "0" when the list is empty, and only the "0" case warns that no model
     * exists. It does not write KEY_MODEL_ID. After setModelFilterComboItem has cleared that
     * entry, getModelId keeps throwing until a search stores a model.
     */
    private void noModel(CommonFilterColumn filterColumn, List<ComboItem> comboItems) {
        String value = "0";
        if (comboItems != null && comboItems.size() > 0) {
            value = comboItems.get(0).getValue();
        }
        filterColumn.setDefaultValue(value);
        // 提示不存在组织体系
        if ("0".equals(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "RpaSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * The id counts as valid only if the model cache yields a model object. The id must be a
     * numeric string, otherwise Long.parseLong throws NumberFormatException.
     */
    private boolean isExistModel(String modelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(
            Long.parseLong(modelId));
        Model model = modelCache.getModelobj();
        if (model == null) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }

    /**
     * Rebuilds the model filter's options from the epm_model rows allowed by
     * ModelUtil.getModelFilter and picks the default. The cached id is cleared first and written
     * back only when the model exists and is among the options. For example, cached "42" with
     * options 7 and 42 defaults to 42 and stays cached; with options 7 and 9 the filter defaults
     * to 7 and the cache stays empty.
     */
    private void setModelFilterComboItem(List<FilterColumn> commonFilterColumns) {
        String modelId = getPageCache().get("KEY_MODEL_ID");

        // When nothing is cached, the options stay as the platform built them.
        if (modelId == null) {
            return;
        }
        getPageCache().put("KEY_MODEL_ID",null);
        //查询模型
        CommonFilterColumn filterColumn = (CommonFilterColumn) commonFilterColumns.stream()
                .filter(c -> c.getFieldName().equals("model.name")).findFirst().orElse(null);
        // Without a "model.name" column there is nothing to fill, and the cache stays cleared.
        if (filterColumn == null) {
            return;
        }
        List<QFilter> modelQFilters = new ArrayList<>(16);
        modelQFilters.addAll(ModelUtil.getModelFilter(this.getView()));
        DynamicObjectCollection col = QueryServiceHelper.query("model", // 查询标识
                "epm_model", // 实体编码
                "id,name", // 属性
                modelQFilters.toArray(new QFilter[0]), // 条件
                null);
        //清空原有选项
        filterColumn.getComboItems().clear();
        List<ComboItem> comboItems = new ArrayList<>(16);

        col.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getString("name")), e.getString("id"))));
        //设置找到的数据
        filterColumn.setComboItems(comboItems);

        if (isExistModel(modelId)) {
            long count = comboItems.stream().filter(model -> model != null && modelId.equals(model.getValue())).count();
            if (count == 0L) {
                noModel(filterColumn, comboItems);
            } else {
                filterColumn.setDefaultValue(modelId);
                getPageCache().put("KEY_MODEL_ID",modelId);
            }
        } else {
            noModel(filterColumn, comboItems);
        }
    }

    /**
     * Presets the creator filter to "103", or to the first value of an existing creater.id control
     * filter. setFilter later swaps a "103" value for the current user's id. The first
     * "creater.name" column is taken with get(0), so that column must be present or the call
     * throws.
     */
    private void setDefaultCreator(List<FilterColumn> commonFilterColumns)
    {
        List<FilterColumn> creatorFilterColList=commonFilterColumns.stream()
                .filter(e-> e.getFieldName().equals("creater.name")).collect(Collectors.toList());

        CommonFilterColumn creatorFilterCol=(CommonFilterColumn)creatorFilterColList.get(0);

        String selectCreator="103";
        ControlFilters filters=creatorFilterCol.getContext().getControlFilters();
        if(filters!=null && filters.getFilter("creater.id")!=null && filters.getFilter("creater.id").size()>0)
        {
            selectCreator=filters.getFilter("creater.id").get(0).toString();
        }
        creatorFilterCol.setDefaultValue(selectCreator);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        if ("model.id".equals(args.getFieldName())) {
            args.setCustomQFilters(ModelUtil.getModelFilter(this.getView()));
            args.getCustomParams().put("callFromRefBillEdit", true);
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        //根据选择的体系查询数据
        QFilter qFilter=args.getQFilter("model.id");
        Long modelId = 0L;
        if(qFilter != null){
            modelId = IDUtils.toLong(qFilter.getValue());
        }
        if (IDUtils.isNull(modelId) && args.getSearchClickEvent().getSelectMainOrgIds().size() == 1) {
            modelId = args.getSearchClickEvent().getSelectMainOrgIds().get(0);
        }
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "RpaSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
            getPageCache().put("KEY_MODEL_ID",modelId.toString());
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = 0L;
        try {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            Set<Long> permIds = ModelUtil.getModelIds(getView(), false);
            // An empty permission set leaves the user's last choice unchanged.
            if (CollectionUtils.isNotEmpty(permIds) && !permIds.contains(modelId)) {
                modelId = permIds.iterator().next();
            }
        } catch (Exception ex) {

            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "RpaSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        }

        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "RpaSchemeListPlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            getPageCache().put("KEY_MODEL_ID",modelId.toString());
        }
    }

    /**
     * Clearing the selection before reloading stops later actions from reading rows that may no
     * longer be listed, such as just-deleted schemes.
     */
    private void refreshBillList() {
        BillList billList = getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        switch (itemKey) {
            case "btn_new":
                //新增
                openSchemePage();
                break;
            case "btn_del":
                //删除
                checkIsSelectData(selectedRows);
                checkDataOwnerShip(selectedRows);
                checkDataIsExistedEnable(selectedRows);
                // Deletion itself waits for the deleteConfirm answer in confirmCallBack, which
                // reads the selection again at that point.
                this.getView().showConfirm(ResManager.loadKDString("请确认是否删除数据？", "RpaSchemeListPlugin_20", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("deleteConfirm", RpaSchemeListPlugin.this));
                break;
            case "btn_copy":
                //复制
                copyRpaScheme();
                break;
            case "btn_enable":
                //启用
                checkIsSelectData(selectedRows);
                checkDataOwnerShip(selectedRows);
                // Enable and disable check selection and ownership but do not look at the rows'
                // current status.
                modifyRpaSchemeStatus(RpaConstants.Status.ENABLE);
                break;
            case "btn_disable":
                //禁用
                checkIsSelectData(selectedRows);
                checkDataOwnerShip(selectedRows);
                modifyRpaSchemeStatus(RpaConstants.Status.DISABLE);
                break;
            case "btn_log":
                //日志
                checkIsSelectOneData(selectedRows);
                openRpaTaskLogPage(IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue()));
                break;
            case "btn_export":
                //导出数据
                checkIsSelectOneData(selectedRows);
                // Export runs with the MANUAL type, which also writes a task log; the file name
                // that exportData returns is not used on this path.
                exportData(RpaConstants.RpaLogType.MANUAL);
                break;
            case "btn_rpa":
                //启动rpa机器人
                checkIsSelectOneData(selectedRows);
                // startRpa calls exportData again, this time with the RPA log type, as part of
                // starting the robot.
                startRpa();
                break;
            case "btn_refresh":
                refreshBillList();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the scheme form as a new main tab in add mode and passes the current model. getModelId
     * throws when no model is cached, so in that case nothing opens. When the form closes, control
     * reaches closedCallBack.
     */
    private void openSchemePage() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_rpa_scheme");
        showParameter.setCloseCallBack(new CloseCallBack(RpaSchemeListPlugin.this, "closeCallback"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("RPA机器人方案", "RpaSchemeListPlugin_2", "epm-eb-formplugin", new Object[0]));
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", this.getModelId());
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the task log list for one scheme in view mode. The page id joins this list's page id,
     * the scheme id and a fixed suffix, so it is the same each time that scheme's log is opened
     * from this page.
     */
    private void openRpaTaskLogPage(Long rpaSchemeId) {
        String pageId = this.getView().getPageId() + rpaSchemeId + "actionTaskLog";
        ListShowParameter lsp = new ListShowParameter();
        lsp.setPageId(pageId);
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setStatus(OperationStatus.VIEW);
        lsp.setBillFormId("eb_rpa_task_log");
        lsp.setCustomParam("KEY_MODEL_ID", this.getModelId());
        lsp.setCustomParam("schemeId", rpaSchemeId);
        this.getView().showForm(lsp);
    }

    /**
     * Runs after the delete confirmation. The selection is read again, and an empty one returns
     * without deleting, logging or notifying.
     */
    private void deleteRpaScheme() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        RpaSchemeDao.getInstance().deleteById(ids);
        String opName = ResManager.loadKDString("删除", "RpaSchemeListPlugin_5", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("RPA机器人方案, id: %1, 删除成功。", "RpaSchemeListPlugin_6", "epm-eb-formplugin", new Object[]{ids.toString()});
        // The operation log is recorded under this list's entity name, with every deleted id
        // listed in the description.
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), opName, opDesc);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "RpaSchemeListPlugin_7", "epm-eb-formplugin", new Object[0]));
        refreshBillList();
    }

    /**
     * Copies exactly one selected scheme. Unlike the check methods, a wrong selection size here
     * shows a tip and returns instead of throwing.
     */
    private void copyRpaScheme() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "RpaSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long id = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        RpaSchemeDao.getInstance().copyRpaScheme(id);
        String opName = ResManager.loadKDString("复制", "RpaSchemeListPlugin_9", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadResFormat("RPA机器人方案, id: %1, 复制成功。", "RpaSchemeListPlugin_10", "epm-eb-formplugin", new Object[]{id});
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), opName, opDesc);
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "RpaSchemeListPlugin_11", "epm-eb-formplugin", new Object[0]));
        refreshBillList();
    }

    /**
     * Exports the data of the single selected scheme, which must be enabled, and starts the
     * browser download. It returns the left element of the export service's pair, which startRpa
     * passes to RpaService.addTask. It returns null when the service gives no pair, and then no
     * download starts.
     */
    private String exportData(RpaConstants.RpaLogType rpaLogType) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        checkIsSelectOneData(selectedRows);
        Long rpaSchemeId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        // 校验选择的方案已启用
        checkSelectOneDataIsEnable(rpaSchemeId);
        // 手动执行写入执行日志
        if (rpaLogType == RpaConstants.RpaLogType.MANUAL) {
            // Only manual exports log here. The success entry is written before the export runs,
            // so it is stored even if getExportUrl later returns null or throws.
            RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
            RpaTaskLogDao.getInstance().saveTaskLog("", "", "success", rpaScheme, RpaConstants.RpaLogType.MANUAL);

        }

        Pair<String, String> pair = RpaExportService.getInstance().getExportUrl(rpaSchemeId, this.getView());

        if(pair == null){
            return null;
        }
        // The right element of the pair is the download url. It is registered with
        // ImportAndExportUtil for temporary-file checking under this form and the BGMD application
        // before the client is told to download it.
        String url = pair.getRight();
        // 添加临时文件管理
        ImportAndExportUtil.addTempFileCheck(url, "eb_rpa_scheme",
                ApplicationTypeEnum.BGMD.getAppnum(), 10000);

        this.getView().getService(IClientViewProxy.class).addAction("download", url);

        return pair.getLeft();
    }

    /**
     * Starts the robot for the single selected scheme. The process check comes first, so a scheme
     * without a configured process fails before any export. Then exportData with the RPA type,
     * which writes no task log, produces the file. A blank result ends quietly, without starting a
     * task or writing logs.
     */
    private void startRpa() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Long rpaSchemeId = IDUtils.toLong(selectedRows.get(0).getPrimaryKeyValue().toString());
        RpaScheme rpaScheme = RpaSchemeDao.getInstance().loadToModel(rpaSchemeId);
        if (StringUtils.isBlank(rpaScheme.getRpaProcess())) {
            throw new KDBizException(ResManager.loadKDString("未配置机器人流程。", "RpaSchemeListPlugin_25", "epm-eb-formplugin", new Object[0]));
        }

        // 导出数据并取得下载文件，导出文件名从页面缓存读取
        String downloadFile = exportData(RpaConstants.RpaLogType.RPA);
        if (StringUtils.isBlank(downloadFile)) {
            return;
        }

        // Pair.getValue returns the pair's right element, so that is what addTask receives from
        // getProcessIdAndCode. The exportFileNames entry is parsed as a JSON array of strings;
        // this method does not write that entry itself.
        Pair<String, String> processIdAndCode = RpaService.getInstance().getProcessIdAndCode(rpaScheme.getRpaProcess());
        List<String> fileNames = JSONObject.parseArray(getPageCache().get("exportFileNames"), String.class);

        // Any failure from addTask is logged with its stack trace and rethrown as a KDBizException
        // that carries only the message, so the success log and notification below are skipped.
        try {
            RpaService.getInstance().addTask(processIdAndCode.getValue(), rpaScheme.getRpaRobot(), downloadFile,
                fileNames, rpaScheme);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }

        String opName = ResManager.loadKDString("启动RPA", "RpaSchemeListPlugin_27", "epm-eb-formplugin", new Object[0]);
        String opDesc = ResManager.loadKDString("启动RPA成功。", "RpaSchemeListPlugin_28", "epm-eb-formplugin", new Object[0]);
        writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), opName, opDesc);

        this.getView().showSuccessNotification(ResManager.loadKDString("RPA机器人启动完成，请留意执行结果。", "RpaSchemeListPlugin_22", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * Requires at least one selected row.
     */
    private void checkIsSelectData(ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择数据。", "RpaSchemeListPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Blocks export and robot start when the scheme's stored status equals the DISABLE value. If
     * queryStatus returns no row, nothing matches and the check passes.
     */
    private void checkSelectOneDataIsEnable(Long rpaSchemeId) {
        DynamicObjectCollection dynamicObjects = RpaSchemeDao.getInstance().queryStatus(Collections.singletonList(rpaSchemeId));
        boolean anyMatch = dynamicObjects.stream().anyMatch(d -> RpaConstants.Status.DISABLE.getBoolVal() == d.getBoolean("status"));
        if (anyMatch) {
            throw new KDBizException(ResManager.loadKDString("只有启用的方案才能启动RPA或导出数据。", "RpaSchemeListPlugin_24", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Requires exactly one selected row; zero rows and several rows both raise the same message.
     */
    private void checkIsSelectOneData(ListSelectedRowCollection selectedRows) {
        if (selectedRows.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "RpaSchemeListPlugin_8", "epm-eb-formplugin", new Object[0]));

        }
    }

    /**
     * Model administrators may act on any selected scheme; other users pass only if
     * checkDataBelongToCurrentUser accepts the ids for the current user. checkIsModelPerm runs
     * first, so when no model is cached, getModelId throws before the ownership query.
     */
    private void checkDataOwnerShip(ListSelectedRowCollection selectedRows) {
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (!checkIsModelPerm() && !RpaSchemeDao.getInstance().checkDataBelongToCurrentUser(ids, this.getUserId())) {
            throw new KDBizException(ResManager.loadKDString("非体系管理员只能操作自己创建的RPA机器人方案。", "RpaSchemeListPlugin_26", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * The user counts as administrator of the current model when ModelUtil.getModelIds with true
     * returns a set containing getModelId(). An empty set means the user is not.
     */
    private boolean checkIsModelPerm() {
        Set<Long> permIds = ModelUtil.getModelIds(getView(), true);
        if (CollectionUtils.isNotEmpty(permIds) && permIds.contains(this.getModelId())) {
            return true;
        }
        return false;
    }

    /**
     * Blocks deletion if any selected scheme is stored as enabled. For example, three selected
     * rows with one enabled stop the whole batch.
     */
    private void checkDataIsExistedEnable(ListSelectedRowCollection selectedRows) {
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        DynamicObjectCollection dynamicObjects = RpaSchemeDao.getInstance().queryStatus(ids);
        boolean anyMatch = dynamicObjects.stream().anyMatch(d -> RpaConstants.Status.ENABLE.getBoolVal() == d.getBoolean("status"));
        if (anyMatch) {
            throw new KDBizException(ResManager.loadKDString("已启用的方案不可删除。", "RpaSchemeListPlugin_13", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Applies the status to every selected id in one DAO call, then logs and notifies with the
     * matching enable or disable text. An empty selection returns before any update.
     */
    private void modifyRpaSchemeStatus(RpaConstants.Status status) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        RpaSchemeDao.getInstance().updateStatus(status, ids);
        if (status == RpaConstants.Status.ENABLE) {
            String opName = ResManager.loadKDString("启用", "RpaSchemeListPlugin_14", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("RPA机器人方案, id: %1, 启用成功。", "RpaSchemeListPlugin_15", "epm-eb-formplugin", new Object[]{ids.toString()});
            writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "RpaSchemeListPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        if (status == RpaConstants.Status.DISABLE) {
            String opName = ResManager.loadKDString("禁用", "RpaSchemeListPlugin_17", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadResFormat("RPA机器人方案, id: %1, 禁用成功。", "RpaSchemeListPlugin_18", "epm-eb-formplugin", new Object[]{ids.toString()});
            writeLogWithEntityNumber(this.getView().getModel().getDataEntityType().getName(), opName, opDesc);
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "RpaSchemeListPlugin_19", "epm-eb-formplugin", new Object[0]));
        }
        refreshBillList();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if (callBackId.equals("deleteConfirm") && e.getResult().equals(MessageBoxResult.Yes)) {
            //删除选中的方案
            deleteRpaScheme();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        refreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 创建人过滤的默认值 "103" 替换为当前用户
        Optional<QFilter> first = e.getQFilters().stream()
                .filter(q -> "creater.id".equals(q.getProperty()) && "103".equals(String.valueOf(q.getValue())))
                .findFirst();
        first.ifPresent(qFilter -> qFilter.__setValue(this.getUserId()));
        e.setOrderBy("id desc");
    }

    @Override
    public Long getModelId() {
        String modelIdStr=getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isNotEmpty(modelIdStr))
        {
            long modelId = Long.parseLong(modelIdStr);
            if(modelId == 0){
                throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RpaSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
            }
            return modelId;
        }
        else {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "RpaSchemeListPlugin_1", "epm-eb-formplugin", new Object[0]));
        }
    }
}
