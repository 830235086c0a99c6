/*
 * Lets the current user split the budget tasks assigned to them into decomposition records for
 * lower organizations, and then dispatch, cancel, transfer, remind, import or export those
 * records. The left tree groups the user's tasks under their task packages. A node click fills the
 * upper grid with the user's dispatched records for those tasks. A row click there fills the lower
 * grid with the child records whose parentdecompose is that row's id. Methods share state through
 * the page cache: currentRowIndex, to_taskdecid, currentTaskId, currentClickNodeId, lazily cached
 * to_org/to_orgview/to_task values, and an entryChange flag that makes every navigation ask
 * whether to save first.
 */
package kd.epm.eb.formplugin.task;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.TaskDecomposeStatus;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;
import kd.epm.eb.common.task.TaskDecomposeRecord;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.StrUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;
import kd.epm.eb.common.utils.task.TaskDecomposeService;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.formplugin.utils.TreeUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 任务分解
 */
public class BgTaskDecomposePlugin extends AbstractFormPlugin implements TreeNodeClickListener, BeforeF7SelectListener,
        RowClickEventListener, EntryGridBindDataListener {
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    private static final String ADD_ROW = "addrow";
    private static final String DELETE_ROW = "deleterow";
    /**
     * Upper grid: the decomposition records handed to the current user. Each row acts as the
     * parent of the rows shown in the lower grid, and its index is kept in the currentRowIndex
     * cache key.
     */
    private static final String TO_DEC_ENTRYENTITY = "to_dec_entryentity";
    /**
     * Lower grid: the child decomposition rows of the selected upper row. Save, dispatch, cancel,
     * transfer, remind, delete and export all work on these rows.
     */
    private static final String DEC_ENTRYENTITY = "dec_entryentity";
    /**
     * Entity behind both grids. Parent and child records live in the same entity and are linked
     * through the parentdecompose field.
     */
    private static final String DECOMPOSE_ENTITY = "eb_taskdecompose_entity";

    /**
     * Shared service instance used by most methods; doDecompose fetches its own local instance
     * through getInstance instead.
     */
    private final TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();


    /**
     * 加事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 工具栏绑定
        addItemClickListeners("toolbar", "advcontoolbarap");
        // 树型列表绑定
        TreeView leftTree = this.getControl("lefttree");
        // Only the tree is null-checked; model, org, searchap and both grids are dereferenced
        // directly, so the form layout has to define them.
        if (leftTree != null) {
            leftTree.addTreeNodeClickListener(this);
        }

        //基础数据添加事件
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // 左侧树型列表搜索框绑定
        Search searchap = this.getControl("searchap");
        // The typed text is lowercased and trimmed, then matched against the tree JSON that
        // refreshLeftTree stores under lefttreecache, so searching needs a built tree.
        searchap.addEnterListener(event -> TreeSearchUtil.searchMember(
                event.getText().toLowerCase().trim(),
                this.getView(),
                this.getPageCache(),
                new TreeSearchUtil.TreeSearchParam("lefttree", "lefttreecache")
        ));

        // import, export, addrow and deleterow are registered as click listeners as well, but
        // click() only handles searchbefore and searchnext; their actions run through itemClick.
        addClickListeners("import", "export", "addrow", "deleterow", "searchbefore", "searchnext");

        // A row click on the upper grid loads that record's children into the lower grid
        // (entryRowClick).
        EntryGrid entryGrid = this.getControl(TO_DEC_ENTRYENTITY);
        entryGrid.addRowClickListener(this);

        // Each data bind of the lower grid reapplies the per-row cell locking in setCellEnable.
        EntryGrid decEntryEntity = this.getControl(DEC_ENTRYENTITY);
        decEntryEntity.addDataBindListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        String key = e.getItemKey();

        // Toolbar item keys; every branch except refresh acts immediately, whether or not the
        // lower grid has unsaved edits.
        switch (key) {
            case "save":
                saveTaskDecompose(true, true);
                break;
            case "refresh":
                // entryChange is the string "true" after any edit in the lower grid and is cleared
                // by saveTaskDecompose; refresh with pending edits waits for the refreshConfirm
                // answer in confirmCallBack.
                String entryChange = getPageCache().get("entryChange");
                // 有修改时刷新 提示是否保存
                if ("true".equals(entryChange)) {
                    this.getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18",
                            "", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("refreshConfirm", this));
                    return;
                }
                refreshLeftTree();
                break;
            case "message":
                messageRemind();
                break;
            case "decompose":
                decompose();
                break;
            case "cancel_decompose":
                cancelDecompose();

                break;
            case "transfer":
                transferTask();
                break;
            case IMPORT:
                fileImport();
                break;
            case EXPORT:
                exportData();
                break;
            case ADD_ROW:
                addEntryRow();
                break;
            case DELETE_ROW:
                deleteEntryRow();
                break;
            default:
                break;
        }
    }

    /**
     * Transfers only selected lower rows whose status is DECOMPOSED; SAVE rows are filtered out by
     * getDecomposeTaskSelectIdsByStatus.
     */
    private void transferTask() {
        List<Long> ids = getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus.DECOMPOSED);
        // null means nothing was selected, and selectRowCheck has already shown a tip.
        if (ids == null) return;

        int[] selectRows = getSelectRowsByEntry(DEC_ENTRYENTITY);
        // Example: 3 rows selected, 2 of them dispatched, gives ids.size() 2 < 3, so the form
        // opens for 2 with a skipped tip; 0 dispatched falls to the final else.
        if (selectRows.length == ids.size()) {
            showTransferForm(ids);
        } else if (ids.size() < selectRows.length && CollectionUtils.isNotEmpty(ids)) {
            showTransferForm(ids);
            getView().showTipNotification(ResManager.loadKDString("已跳过暂存任务。", "BgTaskDecomposePlugin_19",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择已分解任务再操作。", "BgTaskDecomposePlugin_20",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    private void showTransferForm(List<Long> ids) {
        // Loads full records because org, task and the executors collection are all needed to
        // build the transfer parameters.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));
        // 分解记录仅会关联相同的子任务 任务包可能不同
        long taskId = dynamicObjects[0].getLong("task.id");
        DynamicObject taskObj = QueryServiceHelper.queryOne("eb_task", "tasklist.name", new QFilter("id", "=", taskId).toArray());
        List<TaskTransferDto> transferDtoList = new ArrayList<>(ids.size());
        // Union of executor ids across all selected records, passed to the transfer form as
        // canSelectExecutors.
        Set<Long> executors = new HashSet<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            TaskTransferDto taskTransferDto = new TaskTransferDto();
            taskTransferDto.setOrgId(dynamicObject.getLong("org.id"));
            taskTransferDto.setTaskId(taskId);
            taskTransferDto.setTaskPackageName(taskObj.getString("tasklist.name"));
            transferDtoList.add(taskTransferDto);

            DynamicObjectCollection objects = dynamicObject.getDynamicObjectCollection("executors");
            // fbasedataid_id is the user id stored in each row of the multi-basedata executors
            // collection.
            Set<Long> executorIds = objects.stream().map(object -> object.getLong("fbasedataid_id")).collect(Collectors.toSet());
            executors.addAll(executorIds);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eb_task_transfer_setting");
        // The DTO list and executor set travel as Base64 strings from SerializationUtils, so the
        // transfer form has to read them back with the same utility.
        parameter.setCustomParam("taskParam", SerializationUtils.serializeToBase64(transferDtoList));
        parameter.setCustomParam("source", "taskDecompose");
        parameter.setCustomParam("canSelectExecutors", SerializationUtils.serializeToBase64(executors));

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("转交设置", "BgTaskDecomposePlugin_21",
                "epm-eb-formplugin", new Object[0]));
        // When the form closes with the return value "success", closedCallBack calls
        // transferDecompose to reload the grids.
        parameter.setCloseCallBack(new CloseCallBack(this, "transfer_callback"));
        getView().showForm(parameter);
    }

    private int[] getSelectRowsByEntry(String entry) {
        EntryGrid entryGrid = this.getControl(entry);
        return entryGrid.getSelectRows();
    }

    /**
     * Returns the taskdecid of each selected lower row whose status equals the given value. It
     * returns null when no row is selected and an empty list when none match.
     */
    private List<Long> getDecomposeTaskSelectIdsByStatus(TaskDecomposeStatus taskDecomposeStatus) {
        // 校验选中行
        int[] selectRows = getSelectRowsByEntry(DEC_ENTRYENTITY);
        if (!selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            return null;
        }

        // taskdecid is the record id of the row, assigned in addEntryRow or fillOrgData and kept
        // as the primary key on save.
        List<Long> needTransferIds = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
            String status = entryRowEntity.getString("status");
            if (taskDecomposeStatus.getValue().equals(status)) {
                needTransferIds.add(entryRowEntity.getLong("taskdecid"));
            }
        }
        return needTransferIds;
    }

    /**
     * Reverts selected DECOMPOSED rows to SAVE. Rows for the upper row's own org are handled by
     * doDecomposeSelf; rows for other orgs go through doCancelDecompose, which also tears down
     * their processes.
     */
    private void cancelDecompose() {
        int[] selectRows = getSelectRowsByEntry(DEC_ENTRYENTITY);
        if (selectRows == null || !selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            return;
        }
        // to_org comes from the cache or, if absent, from the current upper row through
        // getToDecomposeValueFromPageCache.
        Long toOrgId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_org"));
        List<Long> decomposeLowLevelIds = new ArrayList<>(10);
        List<Long> decomposeSelfIds = new ArrayList<>(1);

        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
            String status = entryRowEntity.getString("status");
            if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                // A lower row whose org equals the upper row's org is the "dispatch to own node"
                // case, stored with the parent's longnumber unchanged (see saveTaskDecompose).
                if (IDUtils.equals(toOrgId, entryRowEntity.getLong("org.id"))) {
                    decomposeSelfIds.add(entryRowEntity.getLong("taskdecid"));
                } else {
                    decomposeLowLevelIds.add(entryRowEntity.getLong("taskdecid"));
                }
            }
        }
        if (decomposeLowLevelIds.size() > 0) {
            doCancelDecompose(decomposeLowLevelIds);
        }
        if (decomposeSelfIds.size() > 0) {
            // Only the first collected self id is passed on; the true flag makes doDecomposeSelf
            // set SAVE instead of DECOMPOSED.
            doDecomposeSelf(decomposeSelfIds.get(0), toOrgId, true);
        }

        // dealIdSize counts the rows actually reverted. Example: 4 selected with 3 dispatched
        // gives 3 < 4, so success is followed by the skipped-row tip.
        int dealIdSize = decomposeLowLevelIds.size() + decomposeSelfIds.size();
        if (dealIdSize > 0) {
            getView().showSuccessNotification(ResManager.loadKDString("取消下达成功。", "BgTaskDecomposePlugin_22", "epm-eb-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("取消下达", "BgTaskDecomposePlugin_41", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("任务分解取消下达成功", "BgTaskDecomposePlugin_42", "epm-eb-formplugin", new Object[0]));

            // Replaying the cached tree-node click rebuilds both grids; because to_taskdecid is
            // still cached, doTreeNodeClick then reselects the same upper row.
            String currentRowIndex = getPageCache().get("currentRowIndex");
            // 刷新待分解数据
            if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
                String currentClickNodeId = getPageCache().get("currentClickNodeId");
                if (StringUtils.isNotEmpty(currentClickNodeId)) {
                    doTreeNodeClick(currentClickNodeId);
                }
            }
            if (dealIdSize < selectRows.length) {
                getView().showTipNotification(ResManager.loadKDString("已跳过暂存任务。", "BgTaskDecomposePlugin_19",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择已分解的任务。", "BgTaskDecomposePlugin_45",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Order matters: report-process requests are computed from the stored longnumbers, report
     * processes and task processes are deleted, link records are removed, and only then are the
     * statuses saved as SAVE.
     */
    private void doCancelDecompose(List<Long> needCancelIds) {
        ReportProcessAggService reportProcessAggService = ReportProcessAggService.getInstance();
        // Relies on the currentRowIndex cache; Integer.parseInt throws NumberFormatException when
        // it is absent.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(getPageCache().get("currentRowIndex")));
        long taskId = entryRowEntity.getLong("to_task.id");
        // loadFromCache returns a map keyed by id; its values serve both to collect longnumbers
        // and to update status.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(needCancelIds.toArray(), DECOMPOSE_ENTITY);
        Collection<DynamicObject> values = dynamicObjectMap.values();
        // longnumber is the org path written by saveTaskDecompose (parent longnumber plus org
        // number and "|"), and identifies the branch whose processes are removed.
        Set<String> longNumbers = values.stream().map(dynamicObject -> dynamicObject.getString("longnumber")).collect(Collectors.toSet());

        // The same service check is also used by doDecompose with false as the last argument; here
        // true is passed.
        List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.checkBeforeCancelDecomposeDispatch(taskId, longNumbers, getModelId(),true);
        reportProcessAggService.deleteReportProcess(baseRptProcessRequests, getModelId());
        decomposeService.deleteTaskProcess(taskId, longNumbers, getModelId());

        decomposeService.deleteToLinkDecomposeRecord(needCancelIds, new QFilter("task", "=", taskId));

        // The records are not deleted, only set back to SAVE with a fresh modifydate, so they stay
        // editable and deletable in the lower grid.
        for (DynamicObject dynamicObject : values) {
            dynamicObject.set("status", TaskDecomposeStatus.SAVE.getValue());
            dynamicObject.set("modifydate", new Date());
        }
        SaveServiceHelper.save(values.toArray(new DynamicObject[0]));
    }

    /**
     * 任务下达
     */
    private void decompose() {
        // Dispatch reads the grid selection directly, not the cache, so the rows used are the ones
        // ticked right now.
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (!selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            return;
        }
        // The upper row's org separates self rows from lower-level rows, as in cancelDecompose.
        Long toOrgId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_org"));
        // 待分解记录id 用于刷新分解数据
        Long toDecomposeId = IDUtils.toLong(getPageCache().get("to_taskdecid"));

        List<Long> decomposeLowLevelIds = new ArrayList<>(selectRows.length);
        List<Long> decomposeSelfIds = new ArrayList<>(1);

        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
            DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
            DynamicObject org = dynamicObject.getDynamicObject("org");
            // Rows without executors or without an org are silently left out of both lists and
            // reported afterwards with a tip.
            if (CollectionUtils.isNotEmpty(executors) && org != null) {
                long decomposeOrgId = org.getLong("id");
                long taskDecId = dynamicObject.getLong("taskdecid");

                if (IDUtils.equals(toOrgId, decomposeOrgId)) {
                    // 直发本节点
                    decomposeSelfIds.add(taskDecId);
                } else {
                    decomposeLowLevelIds.add(taskDecId);
                }
            }
        }
        // 下达前先保存
        saveTaskDecompose(false, false);

        // The saveTaskDecompose call above always runs, even when nothing is dispatched; it has to
        // come before doDecompose, which loads the selected rows from the database by taskdecid,
        // so new rows must already be stored.
        if (decomposeLowLevelIds.size() <= 0 && decomposeSelfIds.size() <= 0) {
            getView().showTipNotification(ResManager.loadKDString("已自动跳过无执行人/无组织数据。", "BgTaskDecomposePlugin_23",
                    "epm-eb-formplugin", new Object[0]));
        } else {
            // Example: 5 selected and 3 eligible gives 3 < 5, so the skipped tip is shown and the
            // 3 are still dispatched.
            if (decomposeLowLevelIds.size() + decomposeSelfIds.size() < selectRows.length) {
                getView().showTipNotification(ResManager.loadKDString("已自动跳过无执行人/无组织数据。", "BgTaskDecomposePlugin_23",
                        "epm-eb-formplugin", new Object[0]));
            }

            if (decomposeLowLevelIds.size() > 0) {
                doDecompose(decomposeLowLevelIds);
            }
            if (decomposeSelfIds.size() > 0) {
                doDecomposeSelf(decomposeSelfIds.get(0), toOrgId, false);
            }

            getView().showSuccessNotification(ResManager.loadKDString("下达成功。", "BgTaskDecomposePlugin_25",
                    "epm-eb-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("下达", "BgTaskDecomposePlugin_39", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("任务分解下达成功", "BgTaskDecomposePlugin_40", "epm-eb-formplugin", new Object[0]));

            // 刷新分解数据
            refreshDecomposeEntity(toDecomposeId);
            // 更新已下达数目
            String currentRowIndexStr = getPageCache().get("currentRowIndex");
            // Counts the DECOMPOSED rows in the reloaded lower grid and writes that number into
            // decompose_count of the current upper row, keeping the upper grid in step without a
            // full reload.
            this.getModel().setValue("decompose_count", this.getModel().getEntryEntity(DEC_ENTRYENTITY).stream()
                    .filter(dynamicObject ->
                            TaskDecomposeStatus.DECOMPOSED.getValue().equals(dynamicObject.getString("status"))
                    ).count(), Integer.parseInt(currentRowIndexStr));
        }

    }

    /**
     * Changes one record's status (SAVE on cancel, DECOMPOSED otherwise). On cancel it also
     * deletes link records limited to the current task and the upper org, and in both cases it
     * re-syncs process users through updateProcessRelUserOfLeafDeSelf.
     */
    private void doDecomposeSelf(Long decomposeSelfId, Long toOrgId, boolean isCancelDecompose) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(decomposeSelfId, DECOMPOSE_ENTITY);
        // A missing record only skips the status update; the link cleanup and the user re-sync
        // below still run.
        if (object != null) {
            // 取消下达时改为暂存，否则改为已下达
            object.set("status", isCancelDecompose ? TaskDecomposeStatus.SAVE.getValue() : TaskDecomposeStatus.DECOMPOSED.getValue());
            object.set("modifydate", new Date());
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
        // currentTaskId is cached by doEntryRowClick from the upper row's to_task.
        Long currentTaskId = IDUtils.toLong(getPageCache().get("currentTaskId"));
        if (isCancelDecompose) {
            QFilter queryRangeQFilter = new QFilter("task", "=", currentTaskId).and("org", "=", toOrgId);
            decomposeService.deleteToLinkDecomposeRecord(decomposeSelfId, queryRangeQFilter);
        }
        // 维护关联关系
        decomposeService.updateProcessRelUserOfLeafDeSelf(currentTaskId, toOrgId, true, true);
    }

    /**
     * 任务下达
     *
     * @param needDecomposeIds 需要下达的分录id
     */
    private void doDecompose(List<Long> needDecomposeIds) {
        TaskDecomposeService decomposeService = TaskDecomposeService.getInstance();
        ReportProcessAggService processAggService = ReportProcessAggService.getInstance();

        // Task id comes from the current upper row; parseInt needs the currentRowIndex cache to be
        // set.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(getPageCache().get("currentRowIndex")));
        long taskId = entryRowEntity.getLong("to_task.id");
        entryRowEntity.getLong("to_taskdecid");
        Long modelId = getModelId();

        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter taskFilter = new QFilter("task", "=", taskId);
        // 校验选中组织是否在同一子任务下重复
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(DECOMPOSE_ENTITY, "org", new QFilter[]{modelFilter, taskFilter});
        // Collects the org id of every decomposition record stored under this model and task.
        Set<Long> decomposeOrgIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("org")).collect(Collectors.toSet());
        // If the org id set and the id list share any value, a KDBizException stops the dispatch
        // before any status is changed.
        boolean disjoint = Collections.disjoint(decomposeOrgIds, needDecomposeIds);
        if (!disjoint) {
            throw new KDBizException(ResManager.loadKDString("选中的组织在同一个子任务下有重复，请联系管理员。", "BgTaskDecomposePlugin_24", "epm-eb-formplugin", new Object[0]));
        }

        // 获取下达分录信息
        DynamicObject[] values = BusinessDataServiceHelper.load(needDecomposeIds.toArray(), EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));

        // 本次下达数据的长编码
        Set<String> longNumbers = Arrays.stream(values).map(dynamicObject -> dynamicObject.getString("longnumber"))
                .collect(Collectors.toSet());
        List<Long> selOrgs = new ArrayList<>(values.length);
        // 分解记录
        Map<String, TaskDecomposeRecord> taskDecomposeRecordMap = new HashMap<>(16);
        // key is rebuilt per record as taskId_orgId, for example 1001_2002; two records with the
        // same org in one batch would share a key, and the later one would replace the earlier one
        // in the map.
        String key = "";
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        for (DynamicObject dynamicObject : values) {
            long orgId = dynamicObject.getLong("org.id");
            selOrgs.add(orgId);
            dynamicObject.set("status", TaskDecomposeStatus.DECOMPOSED.getValue());
            dynamicObject.set("modifydate", new Date());

            key = taskId + "_" + orgId;
            // Each record is turned into a TaskDecomposeRecord using the model cache, and
            // distributionTaskProcess consumes these records.
            TaskDecomposeRecord taskDecomposeRecord = decomposeService.buildTaskDecomposeRecord(dynamicObject, modelCacheHelper);
            taskDecomposeRecordMap.put(key, taskDecomposeRecord);
        }
        // Statuses are saved as DECOMPOSED before processes are distributed and report processes
        // are created.
        SaveServiceHelper.save(values);

        // The requests are computed first and saved after distributionTaskProcess has created the
        // task processes for selOrgs under this task.
        List<BaseRptProcessRequest> baseRptProcessRequests = decomposeService.checkBeforeCancelDecomposeDispatch(taskId, longNumbers, modelId, false);
        decomposeService.distributionTaskProcess(modelId, Lists.newArrayList(taskId), selOrgs, taskDecomposeRecordMap);
        processAggService.saveReportProcess(baseRptProcessRequests, modelId);

    }

    /**
     * 保存任务分解
     *
     * @param showTip  是否提示保存成功
     * @param needRefresh 是否刷新分解数据
     */
    private void saveTaskDecompose(boolean showTip, boolean needRefresh) {
        String currentRowIndexStr = getPageCache().get("currentRowIndex");
        // Without a selected upper row there is no parent record, so nothing is saved and no tip
        // is shown.
        if (StringUtils.isEmpty(currentRowIndexStr)) {
            // 未选中待分解任务
            return;
        }
        int currentRowIndex = Integer.parseInt(currentRowIndexStr);
        // 当前待分解记录即为分解数据的上级分解记录
        DynamicObject toDecDynamicObject = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, currentRowIndex);
        // The upper row supplies the parent id, the parent org and the parent longnumber that
        // every saved child inherits.
        long parentDecomposeId = toDecDynamicObject.getLong("to_taskdecid");
        long parentDecomposeOrgId = toDecDynamicObject.getLong("to_org.id");
        String parentLongNumber = toDecDynamicObject.getString("to_longnumber");

        DynamicObjectCollection dec_decompose = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter qFilter = new QFilter("parentdecompose", "=", parentDecomposeId);
        // 查询原有分解记录
        DynamicObject[] beforeObjects = BusinessDataServiceHelper.load(DECOMPOSE_ENTITY, "id", new QFilter[]{modelFilter, qFilter});
        // needRemoveIds starts as all stored children of the parent. The loop removes each id
        // still shown in the grid, so the ids left at the end belong to rows deleted on screen and
        // are deleted from the database.
        Set<Long> needRemoveIds = Arrays.stream(beforeObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
        // The unsaved-changes flag is cleared before any database work.
        getPageCache().remove("entryChange");
        // An empty grid means every stored child is deleted and the upper row's count is reset to
        // 0.
        if (CollectionUtils.isEmpty(dec_decompose)) {
            // 分解数据为空时删除全部原记录
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY), needRemoveIds.toArray());
            if (showTip) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8",
                        "epm-eb-formplugin", new Object[0]));
                writeLog(ResManager.loadKDString("保存", "", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("任务分解保存成功", "", "epm-eb-formplugin", new Object[0]));
            }
            getModel().setValue("decompose_count", 0, currentRowIndex);
            return;
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(dec_decompose.size());

        // to_task is read through the lazy cache; the same task id is written to every saved
        // child.
        String to_task = getToDecomposeValueFromPageCache("to_task");
        long taskId = IDUtils.toLong(to_task);
        Map<Long, Set<Long>> orgSupervisorMap = new HashMap<>(16);

        // Loads the stored records for all grid ids in one call; rows not yet stored are not
        // matched in this array and are created in the else branch below.
        DynamicObject[] load = BusinessDataServiceHelper.load(dec_decompose.stream().map(dynamicObject -> dynamicObject.getLong("taskdecid")).distinct().toArray(), EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY));

        for (DynamicObject dynamicObject : dec_decompose) {
            String status = dynamicObject.getString("status");
            long taskdecid = dynamicObject.getLong("taskdecid");
            Long orgId = dynamicObject.getLong("org.id");
            DynamicObjectCollection executors = dynamicObject.getDynamicObjectCollection("executors");
            List<Long> executorIds = new ArrayList<>(16);
            executors.forEach(o -> {
                DynamicObject fbasedataid = o.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    executorIds.add((Long) fbasedataid.getPkValue());
                }
            });

            DynamicObjectCollection supervisors = dynamicObject.getDynamicObjectCollection("supervisors");
            Set<Long> supervisorIds = new HashSet<>(16);
            supervisors.forEach(o -> {
                DynamicObject fbasedataid = o.getDynamicObject("fbasedataid");
                if (fbasedataid != null) {
                    supervisorIds.add((Long) fbasedataid.getPkValue());
                }
            });
            DynamicObject save = null;
            // remove returns true only for ids already stored under this parent, so those records
            // are updated instead of recreated.
            if (needRemoveIds.remove(taskdecid)) {
                Optional<DynamicObject> optional = Arrays.stream(load).filter(dynamicObject1 -> dynamicObject1.getLong("id") == taskdecid).findFirst();
                if (optional.isPresent()) {
                    save = optional.get();
                    // Only already-dispatched rows feed orgSupervisorMap, since only they have
                    // processes whose supervisors must follow the grid.
                    if (TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                        orgSupervisorMap.put(orgId, supervisorIds);
                    }
                }
            } else {
                // A new record takes the grid's generated taskdecid as its id, so the grid row and
                // the stored record keep the same id.
                save = BusinessDataServiceHelper.newDynamicObject(DECOMPOSE_ENTITY);
                save.set("id", taskdecid);
                save.set("manager", getUserId());
            }
            // save stays null when a stored id is not found in the loaded array; such a row is
            // skipped.
            if (save == null) {
                continue;
            }
            // 组织执行人主管都空的不保存
            if (IDUtils.isNull(orgId) && executorIds.size() == 0 && supervisorIds.size() == 0) {
                // A row with no org, executors or supervisors is not saved; if it was already
                // stored, its id has left needRemoveIds, so the stored record is kept unchanged.
                continue;
            }
            save.set("org", orgId);
            // orgview is taken from the upper row and written to every child, so children use the
            // same org view as their parent.
            String orgViewStr = getToDecomposeValueFromPageCache("to_orgview");
            save.set("orgview", IDUtils.toLong(orgViewStr));
            save.set("status", status);
            save.set("task", taskId);
            save.set("modifier", getUserId());
            // Keeps the modifydate stamped by propertyChanged when present, otherwise uses the
            // current time.
            save.set("modifydate", dynamicObject.get("modifydate") == null ? new Date() : dynamicObject.get("modifydate"));

            DynamicObjectCollection dcs = save.getDynamicObjectCollection("executors");
            // Both collections are cleared and rebuilt from the grid ids, so the stored record
            // matches the grid exactly; supervisors pass through a Set and lose duplicates,
            // executors through a List.
            dcs.clear();
            for (Long id : executorIds) {
                DynamicObject d = new DynamicObject(dcs.getDynamicObjectType());
                d.set("fbasedataid_id", id);
                dcs.add(d);
            }

            DynamicObjectCollection dcs1 = save.getDynamicObjectCollection("supervisors");
            dcs1.clear();
            for (Long id : supervisorIds) {
                DynamicObject d = new DynamicObject(dcs1.getDynamicObjectType());
                d.set("fbasedataid_id", id);
                dcs1.add(d);
            }
            // parentdecompose is what refreshDecomposeEntity and the next save use to find these
            // children again.
            save.set("parentdecompose", parentDecomposeId);
            save.set("model", getModelId());
            save.set("executors", dcs);
            save.set("supervisors", dcs1);

            // 如果是分解工序 节点组织就是同一个 不在longnumber维护一个节点
            if (IDUtils.equals(parentDecomposeOrgId, orgId)) {
                // The same org as the parent keeps the parent's longnumber, so a self row does not
                // add a level to the path.
                save.set("longnumber", parentLongNumber);
            } else {
                // Example: parent longnumber "P|" and org number "B" give "P|B|".
                save.set("longnumber", parentLongNumber + dynamicObject.getString("org.number") + "|");
            }

            dynamicObjects.add(save);
        }
        // New and updated records are saved before leftovers are deleted, and supervisors of
        // dispatched processes are updated after both.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(DECOMPOSE_ENTITY), needRemoveIds.toArray());

        // 更新 流程岗位人员（主管）
        updateTaskProcessSupervisors(taskId, orgSupervisorMap);

        // The tip and the log entry are shown only when asked; decompose and fileImport call with
        // false to save quietly.
        if (showTip) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BgTaskDecomposePlugin_8",
                    "epm-eb-formplugin", new Object[0]));
            writeLog(ResManager.loadKDString("保存", "", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("任务分解保存成功", "", "epm-eb-formplugin", new Object[0]));
        }
        // The lower grid is reloaded from the database only when asked, which also clears the
        // unsaved-change state shown on screen.
        if (needRefresh) {
            refreshDecomposeEntity(parentDecomposeId);
        }
    }

    /**
     * If the upper row's own org is in the map, its leaf-self relation is refreshed through
     * updateProcessRelUserOfLeafDeSelf and the org is removed; the remaining orgs go to
     * updateTaskProcessSupervisors in one call.
     */
    private void updateTaskProcessSupervisors(Long taskId, Map<Long, Set<Long>> orgSupervisorMap) {
        Long toDecomposeOrgId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_org"));
        if (orgSupervisorMap.containsKey(toDecomposeOrgId)) {
            // 刷新执行人和主管
            decomposeService.updateProcessRelUserOfLeafDeSelf(taskId, toDecomposeOrgId, false, true);
            // 从map中删除
            orgSupervisorMap.remove(toDecomposeOrgId);
        }
        // The service is called only when orgs other than the upper row's own org remain.
        if (orgSupervisorMap.size() > 0) {
            decomposeService.updateTaskProcessSupervisors(Sets.newHashSet(taskId), orgSupervisorMap);
        }
    }

    /**
     * 监听事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the previous and next search buttons are handled here; the other registered keys
        // reach the default case.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "searchbefore":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("lefttree",
                        "lefttreecache", "", TreeSearchUtil.SearchBtnStatus.LEFT));
                break;
            case "searchnext":
                TreeSearchUtil.getLeftOrRight(getPageCache(), getView(), new TreeSearchUtil.TreeSearchParam("lefttree",
                        "lefttreecache", "", TreeSearchUtil.SearchBtnStatus.RIGHT));
                break;
            default:
                break;
        }
    }

    /**
     * 删除分解数据
     */
    private void deleteEntryRow() {
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (!selectRowCheck(selectRows, DEC_ENTRYENTITY)) {
            return;
        }
        // Only SAVE rows are collected; DECOMPOSED rows must be cancelled before they can be
        // removed.
        List<Integer> indexes = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = getModel().getEntryRowEntity(DEC_ENTRYENTITY, selectRow);
            String status = dynamicObject.getString("status");
            // 已分解任务不可删除
            if (TaskDecomposeStatus.SAVE.getValue().equals(status)) {
                indexes.add(selectRow);
            }
        }
        // Example: 4 selected with 1 dispatched shows the skipped tip and removes 3; with all 4 in
        // SAVE state the success tip is shown.
        if (indexes.size() < selectRows.length) {
            getView().showTipNotification(ResManager.loadKDString("已分解任务不可删除，系统已自动跳过。", "BgTaskDecomposePlugin_26",
                    "epm-eb-formplugin", new Object[0]));
        } else if (indexes.size() == selectRows.length) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "BgTaskDecomposePlugin_27",
                    "epm-eb-formplugin", new Object[0]));
        }
        // The deletion only affects the grid until saveTaskDecompose runs, so the unsaved-changes
        // flag is raised.
        if (indexes.size() > 0) {
            getPageCache().put("entryChange", "true");
        }
        // Called even when indexes is empty, in which case an empty index array is passed.
        getModel().deleteEntryRows(DEC_ENTRYENTITY, indexes.stream().mapToInt(Integer::valueOf).toArray());
    }

    /**
     * 增加分解数据
     */
    private void addEntryRow() {
        // Adding requires a selected upper row in the grid itself, not just a cached
        // currentRowIndex.
        EntryGrid entryGrid = this.getControl(TO_DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (!selectRowCheck(selectRows, TO_DEC_ENTRYENTITY)) {
            return;
        }
        // canSelectOrg returns false when no org is left to assign, so no empty row is added.
        if (!canSelectOrg()) {
            getView().showTipNotification(ResManager.loadKDString("组织已全部分解。", "BgTaskDecomposePlugin_44",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The row is created inside beginInit/endInit so creating it fires no change events; the
        // setValue calls after endInit run outside init mode.
        this.getModel().beginInit();
        int index = this.getModel().createNewEntryRow(DEC_ENTRYENTITY);
        this.getModel().endInit();
        // A new global id becomes the row's taskdecid and later the record id when saved.
        getModel().setValue("taskdecid", GlobalIdUtil.genGlobalLongId(), index);
        getModel().setValue("task", getToDecomposeValueFromPageCache("to_task"), index);
        getModel().setValue("manager", getUserId(), index);

        // to_org and to_orgview come from the lazy cache of the current upper row.
        Long toOrgId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_org"));
        Long orgViewId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_orgview"));
        // For a leaf upper org, the only org the row can get is the upper org itself, so it is
        // filled in automatically.
        Member member = getIModelCacheHelper().getMember("Entity", orgViewId, toOrgId);
        if (member != null && member.isLeaf()) {
            // 分解到叶子节点 自动填充组织
            getModel().setValue("org", toOrgId, index);
            getModel().setValue("orgview", orgViewId, index);
        }

        this.getView().updateView(DEC_ENTRYENTITY);
        setCellEnable();
    }

    /**
     * Tells whether at least one org is still free to be assigned under the current upper row;
     * throws when no model is chosen or the upper row has no org.
     */
    private boolean canSelectOrg() {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7",
                    "epm-eb-formplugin", new Object[0]));
        }
        String org = getToDecomposeValueFromPageCache("to_org");
        String orgView = getToDecomposeValueFromPageCache("to_orgview");
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(orgView)) {
            throw new KDBizException(ResManager.loadKDString("选中的待分解任务的组织为空，请联系管理员。", "BgTaskDecomposePlugin_33",
                    "epm-eb-formplugin", new Object[0]));
        }
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long orgViewId = IDUtils.toLong(orgView);
        Long orgId = IDUtils.toLong(org);
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        // An org missing from the model cache leaves nothing selectable.
        if (member == null) {
            // member不存在
            return false;
        }
        Long taskId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_task"));
        // 页面中已填写的组织
        Set<String> existOrgNumbers = getExistOrgNumbers();
        // Leaf case: the org itself is available only if no stored record exists for it under this
        // parent and task and it is not already on the page.
        if (member.isLeaf()) {
            boolean exists = decomposeService.existDecomposeRecord(IDUtils.toLong(getPageCache().get("to_taskdecid"))
                    , taskId, orgId);
            return !exists && !existOrgNumbers.contains(member.getNumber());
        } else {
            // Non-leaf case: candidates are the members returned for RangeEnum.ALL_EXCLUDE under
            // the upper org.
            List<Member> children = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
            Set<String> childrenNumbers = children.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 该任务已分解的组织
            Set<String> dataNumbers = decomposeService.getCurTaskDecomposeOrgNumber(taskId);

            // 取 包含交集
            dataNumbers.removeIf(e -> !childrenNumbers.contains(e));
            // Already decomposed numbers are first limited to the candidates, then the page's org
            // numbers are added without that limit.
            dataNumbers.addAll(existOrgNumbers);
            // Example: 5 candidates, 2 already decomposed and 1 more on the page gives 5 > 3, so
            // adding is allowed.
            return children.size() > dataNumbers.size();
        }
    }

    /**
     * Locks org and executors on DECOMPOSED rows and unlocks them on others; supervisors stay
     * editable on every row.
     */
    private void setCellEnable() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        for (DynamicObject dynamicObject : entryEntity) {
            int seq = dynamicObject.getInt("seq");
            String status = dynamicObject.getString("status");
            // seq is 1-based, so seq - 1 is the row index that setEnable expects.
            this.getView().setEnable(!TaskDecomposeStatus.DECOMPOSED.getValue().equals(status), seq - 1, "org", "executors");
        }
    }

    /**
     * 判断当前待分解节点的组织是否为叶子节点
     *
     * @return 是否叶子节点
     */
    private boolean verifyOrg() {
        // Caches currentOrgIsLeaf as "true" or "false" and returns the same value, like
        // doEntryRowClick does.
        String currentRowIndex = getPageCache().get("currentRowIndex");
        DynamicObject dynamicObject = getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(currentRowIndex));
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("to_orgview.id"),
                dynamicObject.getLong("to_org.id"));
        getPageCache().put("currentOrgIsLeaf", String.valueOf(member.isLeaf()));
        return member.isLeaf();
    }

    /**
     * Message parameters appended by setParentParamsValues; the whole list is sent as JSON to the
     * message form.
     */
    private List<Map<String, String>> parentParamsValues = new ArrayList<>();

    /**
     * 任务消息提醒
     */
    private void messageRemind() {
        // Only DECOMPOSED rows are collected for reminders; the count of them decides which
        // message is shown.
        EntryGrid eg = this.getControl(DEC_ENTRYENTITY);
        int[] rows = eg.getSelectRows();
        Set<String> remindSet = new HashSet<>(16);
        Set<String> sendSet = new HashSet<>(rows.length);
        // 存放选中的行数据
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        // 已下达任务的条数,用来判断提示信息
        int count = 0;
        // No selection at all gets its own tip in the final else.
        if (rows.length > 0) {
            for (int row : rows) {
                DynamicObject d = this.getModel().getEntryRowEntity(DEC_ENTRYENTITY, row);
                String status = d.getString("status");
                if (!TaskDecomposeStatus.DECOMPOSED.getValue().equals(status)) {
                    continue;
                }
                ++count;
                dynamicObjects.add(d);
            }
            // The taskdecid values of the collected rows select the task context rows from the
            // decomposition entity.
            Long[] entryIds = dynamicObjects.stream().map((e) -> {
                return e.getLong("taskdecid");
            }).toArray(Long[]::new);
            QFilter qFilter = new QFilter("id", "in", entryIds);
            // One query fetches, for each record, the task, package, model, data type, year and
            // version fields that the message parameters need.
            DynamicObjectCollection enterRows = QueryServiceHelper.query("eb_taskdecompose_entity",
                    "id,task.modifier.id,task.name,task.number,task.org.name,task.org.number,task.model.id"
                            + ",task.model.shownumber,task.model.name,task.tasklist.catalog,task.tasklist.datatype.name"
                            + ",task.tasklist.datatype.number,task.tasklist.id,task.tasklist.model.name,task.tasklist.model.shownumber"
                            + ",task.tasklist.name,task.tasklist.number,task.tasklist.version.name,task.tasklist.version.number"
                            + ",task.tasklist.year.name,task.tasklist.year.number", new QFilter[]{qFilter});
            // Parameters are built before deciding whether the form opens, so they are added even
            // when the form is not shown.
            setParentParamsValues(dynamicObjects, enterRows);

            // The form opens only when every selected row is dispatched; unlike transfer, a mixed
            // selection only shows a tip.
            if (count > 0 && count == rows.length) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("eb_taskmessage_send");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setShowTitle(true);
                formShowParameter.setCustomParam("executorid", SerializationUtils.serializeToBase64(remindSet));
                formShowParameter.setCustomParam("sendid", SerializationUtils.serializeToBase64(sendSet));
                formShowParameter.setCustomParam("parentParamsValues", JSON.toJSONString(this.parentParamsValues));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskmessageremin"));
                this.getView().showForm(formShowParameter);
            } else if (count > 0 && count < rows.length) {
                this.getView().showTipNotification(ResManager.loadKDString("已自动跳过暂存的任务。", "BgTaskDecomposePlugin_29",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择已分解任务再操作。", "BgTaskDecomposePlugin_20",
                        "epm-eb-formplugin", new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要消息提醒的任务。", "BgTaskDecomposePlugin_6",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 设置消息用户传参
     *
     * @param dynamicObjects 列表选中行对象
     * @param enterRows      任务分解实体对象
     */
    private void setParentParamsValues(DynamicObjectCollection dynamicObjects, DynamicObjectCollection enterRows) {
        // Builds one parameter map per executor of each row; all maps from one row share a single
        // generated id.
        for (DynamicObject dy : dynamicObjects) {
            List<DynamicObject> param = enterRows.stream()
                    .filter((e) -> e.getLong("id") == dy.getLong("taskdecid")).collect(Collectors.toList());
            // Takes the first queried row whose id matches the grid row's taskdecid.
            DynamicObject taskRow = param.get(0);
            String taskName = taskRow.getString("task.name");
            String modelNumber = taskRow.getString("task.model.shownumber");
            String modelName = taskRow.getString("task.tasklist.model.name");
            String datatypeNubmer = taskRow.getString("task.tasklist.datatype.number");
            String datatypeName = taskRow.getString("task.tasklist.datatype.name");
            String yearNumber = taskRow.getString("task.tasklist.year.number");
            String yearName = taskRow.getString("task.tasklist.year.name");
            String versionNumber = taskRow.getString("task.tasklist.version.number");
            String versionName = taskRow.getString("task.tasklist.version.name");
            String catalog = taskRow.getString("task.tasklist.catalog");
            String modelId = taskRow.getString("task.model.id");
            // The sender is the row's last modifier, and each executor becomes a receiver.
            String sendId = dy.getString("modifier.id");
            String orgNumber = dy.getString("org.number");
            String orgName = dy.getString("org.name");
            // One id per grid row, so every message for that row's executors carries the same id.
            String id = StrUtils.getSimpleUuidIdString();
            DynamicObjectCollection executors = dy.getDynamicObjectCollection("executors");
            for (DynamicObject dynamicObject : executors) {
                HashMap<String, String> parentParamsValue = new HashMap<>();
                parentParamsValue.put("id", id);
                parentParamsValue.put("receiver", dynamicObject.getString("fbasedataid_id"));
                parentParamsValue.put("sendid", sendId);
                parentParamsValue.put("model.number", modelNumber);
                parentParamsValue.put("model.name", modelName);
                parentParamsValue.put("datatype.number", datatypeNubmer);
                parentParamsValue.put("datatype.name", datatypeName);
                parentParamsValue.put("year.number", yearNumber);
                parentParamsValue.put("year.name", yearName);
                parentParamsValue.put("version.number", versionNumber);
                parentParamsValue.put("version.name", versionName);
                parentParamsValue.put("catalog", catalog);
                parentParamsValue.put("taskname", taskName);
                parentParamsValue.put("org.number", orgNumber);
                parentParamsValue.put("org.name", orgName);
                parentParamsValue.put("modelId", modelId);
                this.parentParamsValues.add(parentParamsValue);
            }
        }
    }

    /**
     * 监听动态表单创建 设置默认数据
     *
     * @param e 创建事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Picks the user's remembered model; with a model set, the tree is built immediately,
        // otherwise the user is asked to choose one.
        super.afterCreateNewData(e);
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            refreshLeftTree();
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7",
                    "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Full reset: clears the tree, both grids and the navigation cache keys, then rebuilds the
     * tree from the current model and user.
     */
    private void refreshLeftTree() {
        TreeView leftTree = this.getView().getControl("lefttree");
        leftTree.deleteAllNodes();
        this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);
        // These keys describe the current selection and edits, and all of them are invalid once
        // the grids are cleared.
        removePageCache("to_org", "to_orgview", "to_task"
                , "entryChange", "treeNodeIdForConfirm", "currentRowIndex", "currentClickNodeId");
        // 加载数据
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            // 体系为空则清除分解记录
            this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
            this.getModel().deleteEntryData(DEC_ENTRYENTITY);
            return;
        }

        // The tree lists tasks that have a decomposition record in this model naming the current
        // user as an executor, whatever the record's status.
        QFilter modelQFilter = new QFilter("model", "=", modelId);
        // 当前用户
        Long userId = this.getUserId();
        QFilter qFilter = new QFilter("executors.fbasedataid_id", "=", userId);
        DynamicObjectCollection taskDecompose = QueryServiceHelper.query(DECOMPOSE_ENTITY, "task,modifydate", new QFilter[]{modelQFilter, qFilter}, "modifydate desc");

        // Tasks are loaded by the task ids of those records, which come newest modifydate first.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(taskDecompose.stream().map(dynamicObject -> dynamicObject.getLong("task")).toArray(), EntityMetadataCache.getDataEntityType("eb_task"));

        // With no tasks the tree stays empty and no node is clicked.
        if (null == tasks || tasks.length == 0) {
            return;
        }

        TreeNode root = new TreeNode();
        // 解析层次结构
        buildLeftTree(root, tasks);
        leftTree.addNode(root);
        // The serialized tree feeds TreeSearchUtil and doTreeNodeClick, which looks up a task
        // node's parent package from it.
        this.getPageCache().put("lefttreecache", SerializationUtils.toJsonString(root));

        TreeUtils.expandRoot(leftTree, root);
        // 默认选择第一个
        List<TreeNode> children = root.getChildren();
        // Root children are package nodes, so the first package is selected by default.
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode treeNode = children.get(0);
            leftTree.focusNode(treeNode);
            // The click is simulated through treeNodeClick; entryChange was just removed, so it
            // loads directly without a confirm.
            treeNodeClick(new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId()));
        }


    }

    /**
     * 构建左侧树
     *
     * @param root  root节点
     * @param tasks 任务
     */
    private void buildLeftTree(TreeNode root, DynamicObject[] tasks) {
        // LinkedHashMap keeps packages in the order they first appear in the tasks array.
        Map<DynamicObject, List<DynamicObject>> taskListMap = new LinkedHashMap<>(tasks.length);
        for (DynamicObject task : tasks) {
            // Tasks are grouped by their tasklist object, which is the package.
            List<DynamicObject> dynamicObjects = taskListMap.computeIfAbsent(task.getDynamicObject("tasklist"), k -> new ArrayList<>(16));
            dynamicObjects.add(task);
        }
        for (Map.Entry<DynamicObject, List<DynamicObject>> entry : taskListMap.entrySet()) {
            DynamicObject pack = entry.getKey();
            List<DynamicObject> value = entry.getValue();
            // Within a package, tasks are sorted by taskseq in ascending order.
            List<DynamicObject> collect = value.stream()
                    .sorted(Comparator.comparingInt(o -> o.getInt("taskseq")))
                    .collect(Collectors.toList());
            TreeNode node = new TreeNode();
            // Package node ids are package ids as strings; doTreeNodeClick tells them apart from
            // task ids by checking whether an eb_task with that id exists.
            String id = String.valueOf(pack.getLong("id"));
            Map<String, Object> data = new HashMap<>();
            data.put("id", pack.getLong("id"));
            data.put("name", pack.getString("name"));
            data.put("number", pack.getString("number"));
            data.put("description", pack.getString("description"));
            node.setId(id);
            node.setData(data);
            node.setText(pack.getString("name"));

            for (DynamicObject dynamicObject : collect) {
                TreeNode taskNode = new TreeNode();
                Map<String, Object> taskData = new HashMap<>();
                taskData.put("id", dynamicObject.getLong("id"));
                taskData.put("name", dynamicObject.getString("name"));
                taskData.put("number", dynamicObject.getString("number"));

                // A task node's parentid is its package id, and cacheBizModelId later reads the
                // package's bizmodel through it.
                taskNode.setParentid(id);
                taskNode.setId(String.valueOf(dynamicObject.getLong("id")));
                taskNode.setData(taskData);
                taskNode.setText(dynamicObject.getString("name"));
                node.addChild(taskNode);
            }
            root.addChild(node);
        }
    }

    /**
     * 表格数据填充后的处置
     *
     * @param e 表格数据填充事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // 单元格锁定/解锁
        setCellEnable();
    }

    /**
     * 字段值更改事件
     *
     * @param e the e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // The field name is compared without case for the model field.
        if ("MODEL".equalsIgnoreCase(propName)) {
            String entryChange = getPageCache().get("entryChange");
            // 有修改时刷新 提示是否保存
            if ("true".equals(entryChange)) {
                // Keeps the previous model id so that modelChangeConfirm can save the pending rows
                // under the model they belong to.
                Object oldModel = e.getChangeSet()[0].getOldValue();
                if (oldModel instanceof DynamicObject) {
                    getPageCache().put("modelBeforeChange", String.valueOf(((DynamicObject) oldModel).getLong("id")));
                }
                getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18",
                        "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("modelChangeConfirm", this));
                return;
            }
            // With no pending edits, the new model is remembered for the user and the whole tree
            // is rebuilt.
            Object obj = getModel().getValue("model");
            // 缓存体系
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                // 单据体系冗余字段缓存
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
            }
            refreshLeftTree();
        } else if ("org".equals(propName) || "executors".equals(propName) || "supervisors".equals(propName)) {
            // 更新执行人 更新修改时间
            ChangeData changeData = e.getChangeSet()[0];
            // rowIndex is the lower-grid row that changed.
            int rowIndex = changeData.getRowIndex();
            // Choosing an org fills executors and supervisors from that org's defaults, but only
            // where the row has none yet.
            if ("org".equals(propName)) {
                Object newValue = changeData.getNewValue();
                if (newValue != null) {
                    // The new value can be a DynamicObject or a raw id, so the id is extracted
                    // from either.
                    long orgId;
                    // 设置组织默认的执行人和主管
                    if (newValue instanceof DynamicObject) {
                        orgId = ((DynamicObject) newValue).getLong("id");
                    } else {
                        orgId = IDUtils.toLong(newValue);
                    }
                    // The org record is loaded from the Entity dimension's member tree model,
                    // which carries executor.id and owner.id.
                    DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, SysDimensionEnum.Entity.getMemberTreemodel());
                    Object executors = getModel().getValue("executors", rowIndex);
                    Object supervisors = getModel().getValue("supervisors", rowIndex);
                    // Existing values are kept; an empty collection is replaced by a one-element
                    // array holding the org's default executor.
                    if (executors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) executors)) {
                        executors = new Object[]{orgObject.getLong("executor.id")};
                    }
                    if (supervisors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) supervisors)) {
                        supervisors = new Object[]{orgObject.getLong("owner.id")};
                    }
                    getModel().setValue("executors", executors, rowIndex);
                    getModel().setValue("supervisors", supervisors, rowIndex);
                }
            }
            // Every change to org, executors or supervisors stamps modifydate and modifier on the
            // row and raises entryChange, which saveTaskDecompose reads and then clears.
            DynamicObject dec_decompose = getModel().getEntryRowEntity(DEC_ENTRYENTITY, rowIndex);
            dec_decompose.set("modifydate", new Date());
            dec_decompose.set("modifier", getUserId());
            getPageCache().put("entryChange", "true");

            // Refreshing the view and reapplying locks keeps dispatched rows read-only after the
            // change.
            this.getView().updateView(DEC_ENTRYENTITY);
            setCellEnable();
        }
    }

    /**
     * 待分解分录行点击事件 加载对应的分解数据
     *
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // row is -1 when the click selects no row.
        int row = evt.getRow();

        // Clearing the cached to_* values makes the next reads fall back to the currentRowIndex
        // row.
        if (row == -1) {
            removePageCache("to_org", "to_orgview", "to_task");
            return;
        }
        String entryChange = getPageCache().get("entryChange");
        // 有修改时刷新 提示是否保存
        if (StringUtils.equals("true", entryChange)) {
            // The clicked row is remembered so entryRowClickConfirm can open it after the user
            // answers.
            getPageCache().put("entryRowForConfirm", String.valueOf(row));
            getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18",
                    "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("entryRowClickConfirm", this));
            return;
        }
        // Loads the lower grid for the clicked row and caches its task and record ids.
        doEntryRowClick(row);
        removePageCache("to_org", "to_orgview", "to_task");
    }

    private void removePageCache(String... strings) {
        for (String string : strings) {
            getPageCache().remove(string);
        }
    }

    /**
     * Lazy cache: when the key is missing it reads "<key>.id" from the current upper row, for
     * example to_org reads to_org.id, stores it and returns it; with no current row it returns the
     * cached value as it is, possibly null.
     */
    private String getToDecomposeValueFromPageCache(String pageCacheKey) {
        String cache = getPageCache().get(pageCacheKey);
        // Stale values would leak between rows, which is why row and tree navigation remove
        // to_org, to_orgview and to_task.
        if (StringUtils.isEmpty(cache)) {
            String currentRowIndex = getPageCache().get("currentRowIndex");
            if (StringUtils.isNotEmpty(currentRowIndex)) {
                DynamicObject dynamicObject = getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(currentRowIndex));
                long aLong = dynamicObject.getLong(pageCacheKey + ".id");
                // The id is stored as a string, and callers convert it back with IDUtils.toLong.
                getPageCache().put(pageCacheKey, String.valueOf(aLong));
                return String.valueOf(aLong);
            }
        }
        return cache;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Each callback id matches a confirm dialog opened by itemClick, propertyChanged,
        // entryRowClick or treeNodeClick.
        switch (callBackId) {
            case "treeNodeClickConfirm":
                if (MessageBoxResult.Yes == result) {    // 保存确认
                    saveTaskDecompose(true, true);
                }
                // Whatever the answer, pending edits are discarded and the node the user clicked
                // is loaded.
                String treeNodeIdForConfirm = getPageCache().get("treeNodeIdForConfirm");
                removePageCache("entryChange", "treeNodeIdForConfirm", "currentRowIndex");
                doTreeNodeClick(treeNodeIdForConfirm);
                break;
            case "modelChangeConfirm":
                if (MessageBoxResult.Yes == result) {    // 保存确认
                    // On Yes, the old model is put back in init mode without firing
                    // propertyChanged, so saveTaskDecompose filters by the model the rows belong
                    // to; the new model is then restored the same way.
                    Object newModel = getModel().getValue("model");
                    getModel().beginInit();
                    getModel().setValue("model", IDUtils.toLong(getPageCache().get("modelBeforeChange")));
                    getModel().endInit();
                    saveTaskDecompose(true, true);
                    getModel().beginInit();
                    getModel().setValue("model", newModel);
                    getModel().endInit();
                }
                // Either answer rebuilds the tree for the model now set.
                refreshLeftTree();
                break;
            case "refreshConfirm":
                if (MessageBoxResult.Yes == result) {    // 保存确认
                    saveTaskDecompose(true, true);
                }
                refreshLeftTree();
                break;
            case "entryRowClickConfirm":
                // The check skips the dialog's effect when no row was stored for it.
                String entryRowForConfirm = getPageCache().get("entryRowForConfirm");
                if (StringUtils.isNotEmpty(entryRowForConfirm)) {
                    // The flag is removed before the optional save, so a No answer drops the
                    // edits.
                    removePageCache("entryChange");
                    if (MessageBoxResult.Yes == result) {
                        // 保存当前界面
                        saveTaskDecompose(true, true);
                    }
                    doEntryRowClick(Integer.parseInt(entryRowForConfirm));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the row index and task id are cached, the leaf flag is computed, the lower
     * grid is reloaded, to_taskdecid is cached, and the stale to_* values are cleared.
     */
    private void doEntryRowClick(int index) {
        getPageCache().put("currentRowIndex", String.valueOf(index));
        DynamicObject dynamicObject = getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, index);
        // Cached for doDecomposeSelf, which needs the task of the current upper row.
        String currentTaskId = dynamicObject.getString("to_task.id");
        getPageCache().put("currentTaskId", currentTaskId);

        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), dynamicObject.getLong("to_orgview.id"),
                dynamicObject.getLong("to_org.id"));
        // currentOrgIsLeaf is stored as "true" or "false".
        getPageCache().put("currentOrgIsLeaf", String.valueOf(member.isLeaf()));

        // The upper row's record id is the parentdecompose of every row loaded into the lower
        // grid.
        refreshDecomposeEntity(dynamicObject.getLong("to_taskdecid"));

        // to_taskdecid lets doTreeNodeClick reselect this row after the upper grid is rebuilt.
        getPageCache().put("to_taskdecid", String.valueOf(dynamicObject.getLong("to_taskdecid")));
        removePageCache("to_org", "to_orgview", "to_task");
    }

    /**
     * Finds the upper row whose record id matches, loads its children and selects it in the grid;
     * without a match nothing changes.
     */
    private void entryRowClickByToDecId(Long toDecId) {
        // 根据待分解记录id加载 并重新选中行
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TO_DEC_ENTRYENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // getLong returns a primitive, so the Long argument is unboxed for the comparison.
            if (dynamicObject.getLong("to_taskdecid") == toDecId) {
                doEntryRowClick(i);
                // 选中
                EntryGrid control = this.getControl(TO_DEC_ENTRYENTITY);
                control.selectRows(i);
                return;
            }
        }
    }

    /**
     * 刷新下达数据
     *
     * @param id id
     */
    private void refreshDecomposeEntity(long id) {
        // Replaces the lower grid with the children of the given record, newest modifydate first.
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);

        QFilter qFilter = new QFilter("parentdecompose", "=", id);
        // Only the fields copied into the grid are loaded.
        DynamicObject[] decomposes = BusinessDataServiceHelper.load(DECOMPOSE_ENTITY,
                "id,task,org,status,manager,executors,supervisors,modifier,modifydate,longnumber",
                qFilter.toArray(), "modifydate desc");

        if (decomposes != null && decomposes.length > 0) {
            // Values are set in init mode, so propertyChanged does not fire and loading does not
            // raise entryChange or refill defaults.
            this.getModel().beginInit();
            // One row is created per stored child, and row i receives decomposes[i].
            this.getModel().batchCreateNewEntryRow(DEC_ENTRYENTITY, decomposes.length);
            for (int i = 0; i < decomposes.length; i++) {
                DynamicObject decompose = decomposes[i];
                this.getModel().setValue("taskdecid", decompose.get("id"), i);
                this.getModel().setValue("org", decompose.get("org"), i);
                this.getModel().setValue("task", decompose.get("task"), i);
                String status = decompose.getString("status");
                this.getModel().setValue("status", status, i);
                this.getModel().setValue("manager", decompose.get("manager"), i);
                this.getModel().setValue("executors", decompose.get("executors"), i);
                this.getModel().setValue("supervisors", decompose.get("supervisors"), i);
                this.getModel().setValue("modifier", decompose.get("modifier"), i);
                this.getModel().setValue("modifydate", decompose.get("modifydate"), i);
                this.getModel().setValue("longnumber", decompose.get("longnumber"), i);
            }
            this.getModel().endInit();
        }
        // The view is refreshed and locks reapplied even when no children exist, so a cleared grid
        // is shown too.
        this.getView().updateView(DEC_ENTRYENTITY);
        this.setCellEnable();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The model F7 gets the shared model filter; the org F7 is replaced by the member F7
        // opened in orgBeforeF7.
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            PluginUtils.setModelFilter(e, this.getView());
        } else if ("org".equals(key)) {
            orgBeforeF7(e);
        }
    }

    /**
     * 组织F7 过滤已分解或页面中已存在的组织
     */
    private void orgBeforeF7(BeforeF7SelectEvent e) {
        // Opens a multi-select member F7 on the Entity dimension, limited by getOrgBeforeF7Filter;
        // the selection returns through the orgSelect callback to fillOrgData.
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7",
                    "epm-eb-formplugin", new Object[0]));
        }
        // The upper row's org and view define which members can be offered.
        String org = getToDecomposeValueFromPageCache("to_org");
        String orgView = getToDecomposeValueFromPageCache("to_orgview");
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(orgView)) {
            throw new KDBizException(ResManager.loadKDString("选中的待分解任务的组织为空，请联系管理员。", "BgTaskDecomposePlugin_33",
                    "epm-eb-formplugin", new Object[0]));
        }
        Long orgViewId = IDUtils.toLong(orgView);
        Long orgId = IDUtils.toLong(org);
        Long taskId = IDUtils.toLong(getToDecomposeValueFromPageCache("to_task"));
        
        IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(modelId);
        Member member = cacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, orgId);
        // An upper org missing from the model cache cancels the F7 without opening anything.
        if (member == null) {
            e.setCancel(true);
            return;
        }
        // f7回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "orgSelect");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
        // currentBizModel is cached by cacheBizModelId when a tree node is clicked.
        f7Param.setBusModelId(IDUtils.toLong(getPageCache().get("currentBizModel")));
        f7Param.setViewId(orgViewId);
        // The custom filter drops members already decomposed or already on the page.
        f7Param.addCustomFilter(getOrgBeforeF7Filter(taskId, orgViewId, member));
        // The root cannot be chosen, several members can be picked at once, and permission checks
        // are off.
        f7Param.setCanSelectRoot(false);
        f7Param.setMultiSelect(true);
        f7Param.setVerifyPermission(false);
        NewF7Utils.openF7(e, f7Param, closeCallBack);
    }

    /**
     * Builds the QFilter for selectable orgs. For a leaf it allows the leaf itself or nothing at
     * all; for a non-leaf it allows the members under it minus those already decomposed for the
     * task or present on the page.
     */
    private QFilter getOrgBeforeF7Filter(Long taskId, Long orgViewId, Member member) {
        if (member.isLeaf()) {
            boolean exists = decomposeService.existDecomposeRecord(
                    IDUtils.toLong(getPageCache().get("to_taskdecid")), taskId, member.getId());
            // getExistOrgNumbers reads org numbers straight from the lower grid, including rows
            // not yet saved.
            boolean contains = getExistOrgNumbers().contains(member.getNumber());
            if (!exists && !contains) {
                // The leaf itself is the only candidate; when it is taken, the fallback filter "1"
                // != 1 matches no rows.
                return new QFilter("number", "=", member.getNumber());
            } else {
                // 已存在，不可选择。
                return new QFilter("1", "!=", 1);
            }
        } else {
            // Same candidate set as canSelectOrg: the members returned for RangeEnum.ALL_EXCLUDE
            // under the upper org.
            List<Member> children = this.getIModelCacheHelper().getMember(
                    SysDimensionEnum.Entity.getNumber(), orgViewId, member.getNumber(), RangeEnum.ALL_EXCLUDE.getIndex());
            Set<String> childrenNumbers = children.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            // 该任务已分解的组织
            Set<String> decomposeOrgNumbers = decomposeService.getCurTaskDecomposeOrgNumber(taskId);
            decomposeOrgNumbers.addAll(getExistOrgNumbers());
            // Example: candidates {A,B,C}, task already has A and the page has B, so the filter is
            // number in {C}.
            childrenNumbers.removeIf(decomposeOrgNumbers::contains);
            return new QFilter("number", "in", childrenNumbers);
        }
        
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // 节点ID
        final String id = (String) e.getNodeId();
        // A null node id ends the event without any change.
        if (id == null) {
            return;
        }
        String entryChange = getPageCache().get("entryChange");
        // 有修改时刷新 提示是否保存
        if (StringUtils.equals("true", entryChange)) {
            // The clicked id is remembered so treeNodeClickConfirm can load it after the save
            // question.
            getPageCache().put("treeNodeIdForConfirm", id);
            getView().showConfirm(ResManager.loadKDString("继续操作将会清除未保存的任务分解数据，请确认是否保存？", "BgTaskDecomposePlugin_18",
                    "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("treeNodeClickConfirm", this));
            return;
        }
        // Dropping to_taskdecid stops doTreeNodeClick from reselecting an upper row after a manual
        // tree click.
        getPageCache().remove("to_taskdecid");
        // After loading, currentRowIndex is cleared, because the upper grid was rebuilt and no row
        // is selected yet.
        doTreeNodeClick(id);
        // 清除选中的待分解行
        removePageCache("treeNodeIdForConfirm", "currentRowIndex");
    }

    /**
     * Loads the upper grid for a task node or for every task of a package node, caches the
     * package's bizmodel, then reselects the upper row named by to_taskdecid if one is cached.
     */
    private void doTreeNodeClick(String nodeIdStr) {
        getPageCache().put("currentClickNodeId", nodeIdStr);
        Long nodeId = IDUtils.toLong(nodeIdStr);
        // A node id that exists as a task is a task node; any other id is treated as a package id.
        boolean exists = QueryServiceHelper.exists("eb_task", nodeId);
        String leftTreeCache = getPageCache().get("lefttreecache");
        // 根据缓存获取
        TreeNode root = SerializationUtils.fromJsonString(leftTreeCache, TreeNode.class);
        if (exists) {
            refreshToDecomposeEntity(Sets.newHashSet(nodeId));
            // 根据id获取父节点
            TreeNode treeNode = root.getTreeNode(nodeIdStr);
            // A task node's parentid in the cached tree is its package id.
            cacheBizModelId(treeNode.getParentid());
        } else {
            // For a package, every task in that package is included.
            DynamicObjectCollection query = QueryServiceHelper.query("eb_task",
                    "id", new QFilter("tasklist", "=", nodeId).toArray());
            Set<Long> taskSet = query.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
            refreshToDecomposeEntity(taskSet);
            cacheBizModelId(nodeIdStr);
        }
        // Set only when the caller kept to_taskdecid, as cancelDecompose and transferDecompose do
        // by replaying the click.
        String toTaskdecid = getPageCache().get("to_taskdecid");
        if (IDUtils.isNotNull(IDUtils.toLong(toTaskdecid))) {
            entryRowClickByToDecId(IDUtils.toLong(toTaskdecid));
        }
    }

    /**
     * Stores the package's bizmodel for the org F7; nothing is cached when the package is not
     * found.
     */
    private void cacheBizModelId(String parentNodeId) {
        // 缓存业务数据类型
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_tasklist", "bizmodel",
                new QFilter("id", "=", IDUtils.toLong(parentNodeId)).toArray());
        if (dynamicObject != null) {
            String bizmodel = dynamicObject.getString("bizmodel");
            getPageCache().put("currentBizModel", bizmodel);
        }
    }

    /**
     * 将待分解数据和待分解详情一并刷新
     *
     * @param nodeIds 节点id
     */
    private void refreshToDecomposeEntity(Set<Long> nodeIds) {
        // 刷新待分解数据
        this.getModel().deleteEntryData(TO_DEC_ENTRYENTITY);
        // Both grids are cleared, so the lower grid stays empty until an upper row is clicked.
        this.getModel().deleteEntryData(DEC_ENTRYENTITY);
        Long userId = getUserId();

        // Upper rows are records for the given tasks that name the current user as executor and
        // are already DECOMPOSED to them.
        QFilter taskQFilter = new QFilter("task", "in", nodeIds);
        QFilter qFilter = new QFilter("executors.fbasedataid_id", "=", userId);
        QFilter statusFilter = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());

        // 获取当前用户对象
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(userId, "bos_user");

        // Newest modifydate comes first, so row 0 is the most recently changed record.
        DynamicObject[] taskDecomposes = BusinessDataServiceHelper.load(DECOMPOSE_ENTITY,
                "id,task,org,orgview,modifier,modifydate,manager,supervisors,longnumber",
                new QFilter[]{taskQFilter, qFilter, statusFilter}, "modifydate desc");
        // 表示某个子任务下当前用户未被分配任何一个组织进行分解或分解完毕
        if (taskDecomposes.length == 0) {
            return;
        }
        // Rows are filled in init mode so no change events fire; endInit runs only after the
        // counts are written.
        this.getModel().beginInit();
        this.getModel().batchCreateNewEntryRow(TO_DEC_ENTRYENTITY, taskDecomposes.length);
        Set<String> taskDecIdAndIndex = new HashSet<>(taskDecomposes.length);
        List<Long> parentDecomposeIds = new ArrayList<>(taskDecomposes.length);

        for (int i = 0; i < taskDecomposes.length; i++) {
            DynamicObject dynamicObject = taskDecomposes[i];
            long id = dynamicObject.getLong("id");
            this.getModel().setValue("to_taskdecid", id, i);
            this.getModel().setValue("to_org", dynamicObject.get("org"), i);
            this.getModel().setValue("to_orgview", dynamicObject.get("orgview"), i);

            this.getModel().setValue("to_task", dynamicObject.get("task"), i);
            this.getModel().setValue("to_manager", dynamicObject.get("manager"), i);
            // The executors column shows only the current user object, not the record's full
            // executor list.
            this.getModel().setValue("to_executors", currentUser, i);
            this.getModel().setValue("to_supervisors", dynamicObject.getDynamicObjectCollection("supervisors"), i);
            this.getModel().setValue("to_modifier", dynamicObject.get("modifier"), i);
            this.getModel().setValue("to_modifydate", dynamicObject.get("modifydate"), i);
            this.getModel().setValue("to_longnumber", dynamicObject.get("longnumber"), i);

            // Stores "id_index" pairs such as "123_0" so the counts can be written back to the
            // right row.
            taskDecIdAndIndex.add(id + "_" + i);
            parentDecomposeIds.add(id);
        }
        // 统计各待分解记录的已下达数目 显示在decompose_count
        QFilter parentdecompose = new QFilter("parentdecompose", "in", parentDecomposeIds);
        QFilter status = new QFilter("status", "=", TaskDecomposeStatus.DECOMPOSED.getValue());
        // Fetches every DECOMPOSED child of the listed parents, to count them per parent.
        DynamicObjectCollection decomposeCount = QueryServiceHelper.query(DECOMPOSE_ENTITY,
                "id,parentdecompose", new QFilter[]{parentdecompose, status});
        // toMap with Integer::sum counts children per parent; for example 3 dispatched children of
        // record 123 give 123 -> 3, and parents without any get a null count.
        if (CollectionUtils.isNotEmpty(decomposeCount)) {
            // 聚合求和
            Map<Long, Integer> countMap = decomposeCount.stream()
                    .collect(Collectors.toMap(e -> e.getLong("parentdecompose"),
                            e -> 1, Integer::sum));
            // Each pair is split back into id and row index, for example "123_0" gives record 123
            // and row 0.
            for (String decIdAndIndex : taskDecIdAndIndex) {
                String[] split = decIdAndIndex.split("_");
                if (split.length == 2) {
                    Integer integer = countMap.get(Long.parseLong(split[0]));
                    this.getModel().setValue("decompose_count", integer, Integer.parseInt(split[1]));
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView(TO_DEC_ENTRYENTITY);
    }

    /**
     * 获取体系id
     *
     * @return 体系id
     */
    @Override
    public Long getModelId() {
        // Returns 0 when no model is set, which callers treat as "no model" through
        // IDUtils.isNull.
        long modelId = 0;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Opens the message form with only executorid and no close callback.
     */
    private void openMessage(String executorid) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_taskmessage_send");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", executorid);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The action id says which child form closed.
        if ("importPage".equals(backKey)) {
            // 导入界面返回结果
            String msg = ResManager.loadKDString("导入成功。", "BgTaskDecomposePlugin_10",
                    "epm-eb-formplugin", new Object[0]);
            // The import form returns the localized success text on success; any other non-null
            // return is shown as a tip.
            if (StringUtils.equals(msg, String.valueOf(returnData))) {
                getView().showSuccessNotification(msg);
            } else if (returnData != null) {
                getView().showTipNotification(String.valueOf(returnData));
            }

            // After import the lower grid is reloaded from the database for the current upper row.
            String currentRowIndex = getPageCache().get("currentRowIndex");
            // 重新刷新分解数据
            if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
                doEntryRowClick(Integer.parseInt(currentRowIndex));
            }
        } else if ("transfer_callback".equals(backKey)) {
            // Only the literal "success" triggers the reload.
            if (returnData != null && Objects.equals("success", returnData)) {
                transferDecompose();
            }
        } else if ("orgSelect".equals(backKey)) {
            if (returnData != null) {
                // The F7 returns a ListSelectedRowCollection of the chosen members.
                fillOrgData((ListSelectedRowCollection) returnData);
            }
        } else if ("taskmessageremin".equals(backKey)) {
            if ("taskmessageremin".equals(closedCallBackEvent.getReturnData())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("消息发送成功。", "BgTaskPersonRemindPlugin_2",
                        "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 填充新增数据
     *
     * @param returnData 选择组织
     */
    private void fillOrgData(ListSelectedRowCollection returnData) {
        // 添加组织的具体流程
        // 1. 选择的待分配任务下不含同名组织名称
        // 2. 一次性添加选中的多个组织

        Set<String> selectOrgIds = getExistOrgNumbers();
        // 需要增加分解组织行的id集合
        List<Long> needCreateRowOrgIds = new ArrayList<>(returnData.size());
        // 是否应过滤某些重复组织（仅重复部分）
        boolean contains = false;
        // Chosen orgs whose number is already on the page are skipped and flagged; only the others
        // get new rows.
        for (ListSelectedRow returnDatum : returnData) {
            Long primaryKeyValue = IDUtils.toLong(returnDatum.getPrimaryKeyValue());
            if (selectOrgIds.contains(returnDatum.getNumber())) {
                contains = true;
            } else {
                needCreateRowOrgIds.add(primaryKeyValue);
            }
        }
        // When every chosen org is a duplicate, nothing changes and a tip explains why.
        if (CollectionUtils.isEmpty(needCreateRowOrgIds)) {
            getView().showTipNotification(ResManager.loadKDString("所选组织在任务分解列表已存在。", "BgTaskDecomposePlugin_35", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 以当前选中行替换为所选组织
        EntryGrid entryGrid = this.getControl(DEC_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // The first selected lower row is the one being replaced; its executors and supervisors
        // are read before it is deleted.
        int selectRow = selectRows[0];

        Object executors = getModel().getValue("executors", selectRow);
        Object supervisors = getModel().getValue("supervisors", selectRow);

        // The old row is removed, then one new row per remaining org is created in init mode.
        getModel().deleteEntryRow(DEC_ENTRYENTITY, selectRow);
        this.getModel().beginInit();
        Long userId = UserUtils.getUserId();
        // ints holds the new rows' indexes, in the same order as needCreateRowOrgIds.
        int[] ints = this.getModel().batchCreateNewEntryRow(DEC_ENTRYENTITY, needCreateRowOrgIds.size());
        this.getModel().endInit();
        // 查询组织默认的执行人和主管
        DynamicObject[] orgObjects = BusinessDataServiceHelper.load(
                SysDimensionEnum.Entity.getMemberTreemodel(), "executor.id,owner.id",
                new QFilter("id", "in", needCreateRowOrgIds).toArray());
        // Maps org id to its default executor and owner record.
        Map<Long, DynamicObject> orgObjectMap = Arrays.stream(orgObjects)
                .collect(Collectors.toMap(o -> o.getLong("id"), o -> o));

        for (int i = 0; i < ints.length; i++) {
            DynamicObject orgObject = orgObjectMap.get(needCreateRowOrgIds.get(i));
            getModel().setValue("taskdecid", GlobalIdUtil.genGlobalLongId(), ints[i]);
            getModel().setValue("org", needCreateRowOrgIds.get(i), ints[i]);
            getModel().setValue("task", getToDecomposeValueFromPageCache("to_task"), ints[i]);
            getModel().setValue("manager", userId, ints[i]);
            // 首行沿用原行的执行人和主管，为空或其余行取组织默认值
            if (i != 0 || executors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) executors)) {
                // Org defaults are looked up by org id, since the "in" query does not keep the
                // selection order.
                executors = orgObject == null ? new Object[0] : new Object[]{orgObject.getLong("executor.id")};
            }
            // Same rule as executors. Example: 3 orgs chosen and the old row had executor X, so
            // row 0 keeps X while rows 1 and 2 get their org's defaults; an org missing from the
            // map gets empty arrays.
            if (i != 0 || supervisors == null || CollectionUtils.isEmpty((MulBasedataDynamicObjectCollection) supervisors)) {
                supervisors = orgObject == null ? new Object[0] : new Object[]{orgObject.getLong("owner.id")};
            }

            getModel().setValue("executors", executors, ints[i]);
            getModel().setValue("supervisors", supervisors, ints[i]);
            getModel().setValue("modifier", userId, ints[i]);
        }
        // The new rows exist only in the grid, so the unsaved-changes flag is raised until
        // saveTaskDecompose runs.
        getPageCache().put("entryChange", "true");
        this.getView().updateView(DEC_ENTRYENTITY);
        setCellEnable();
        // The partial-duplicate tip comes after the rows are shown.
        if (contains) {
            getView().showTipNotification(ResManager.loadKDString("已自动略过该任务分解列表存在的组织。", "BgTaskDecomposePlugin_36", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the org numbers of lower rows that have an org; rows without one are ignored.
     */
    private Set<String> getExistOrgNumbers() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(DEC_ENTRYENTITY);
        Set<String> selectOrgNumbers = new HashSet<>(entryEntity.size());
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getDynamicObject("org") != null) {
                selectOrgNumbers.add(dynamicObject.getString("org.number"));
            }
        }
        return selectOrgNumbers;
    }

    /**
     * 转交成功后刷新数据并提示
     */
    private void transferDecompose() {
        // 返回当前界面重新刷新数据即可
        String currentRowIndex = getPageCache().get("currentRowIndex");
        // The grids are reloaded only when an upper row is current, by replaying the last tree
        // click, which reselects the row through to_taskdecid.
        if (StringUtils.isNotEmpty(currentRowIndex) && Integer.parseInt(currentRowIndex) != -1) {
            // 刷新待分解数据
            String currentClickNodeId = getPageCache().get("currentClickNodeId");
            if (StringUtils.isNotEmpty(currentClickNodeId)) {
                doTreeNodeClick(currentClickNodeId);
            }
        }
        // The success tip and the log entry are written whether or not a reload happened.
        getView().showSuccessNotification(ResManager.loadKDString("转交成功。", "BgTaskDecomposePlugin_34", "epm-eb-formplugin", new Object[0]));
        writeLog(ResManager.loadKDString("转交", "BgTaskDecomposePlugin_37", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("任务分解转交成功", "BgTaskDecomposePlugin_38", "epm-eb-formplugin", new Object[0]));
    }

    private void fileImport() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Parameters are set before the row check, but the form opens only when an upper row is
        // selected.
        showParameter.setCustomParam("model", this.getModelId());
        // 引入数据前应先选中待分解任务
        String currentRowIndex = getPageCache().get("currentRowIndex");
        // Import targets the children of one upper record, so a current row is required.
        if (StringUtils.isEmpty(currentRowIndex) || Integer.parseInt(currentRowIndex) == -1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择待分解任务再操作。", "BgTaskDecomposePlugin_30",
                    "epm-eb-formplugin", new Object[0]));
            return;
        }
        // 引入前先保存当前分解数据
        saveTaskDecompose(false, false);
        // The current grid is saved quietly first, so the import works against stored data and
        // leaves no pending edits.
        getPageCache().remove("entryChange");

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TO_DEC_ENTRYENTITY, Integer.parseInt(currentRowIndex));
        long taskdecid = entryRowEntity.getLong("to_taskdecid");
        // taskDecomposeId tells the import plugin which parent record the imported rows belong to.
        showParameter.setCustomParam("taskDecomposeId", taskdecid);
        showParameter.setCaption(ResManager.loadKDString("任务分解 - 引入", "BgTaskDecomposePlugin_11",
                "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        // The import form runs the TaskDecomposeImport plugin, and its result returns through the
        // importPage callback.
        showParameter.addCustPlugin("kd.epm.eb.formplugin.task.importAndExport.TaskDecomposeImport");
        CloseCallBack callBack = new CloseCallBack(this, "importPage");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    private DynamicObjectCollection checkData() {
        Object model = this.getModel().getValue("model");
        if (model == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "BgTaskDecomposePlugin_7",
                    "epm-eb-formplugin", new Object[0]));
            return null;
        }
        String currentRowIndex = getPageCache().get("currentRowIndex");
        if (StringUtils.isEmpty(currentRowIndex) || Integer.parseInt(currentRowIndex) == -1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择待分解任务再操作。", "BgTaskDecomposePlugin_30",
                    "epm-eb-formplugin", new Object[0]));
            return null;
        }
        // 导出应以页面数据作为导出依据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DEC_ENTRYENTITY);
        // The export reads the grid on screen, including unsaved rows; an empty grid stops it with
        // a tip.
        if (entryEntity.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("无可引出数据。", "BgTaskDecomposePlugin_31",
                    "epm-eb-formplugin", new Object[0]));
            return null;
        }
        return entryEntity;
    }

    /**
     * 导出逻辑
     */
    private void exportData() {
        // 获取页面分解数据
        DynamicObjectCollection distsInfo = this.checkData();
        // null means checkData has already shown why nothing is exported.
        if (distsInfo == null) {
            return;
        }

        // 打开模板
        BgExcelWriter excelWriter = BgExcelWriter.getInstance()
                .readTemplateByClasspath("datacollection/taskdecompose_export.xlsx");
        // These lists are reused for each row and cleared at the start of each one.
        List<String> executorNumber = new LinkedList<>();
        List<String> executorName = new LinkedList<>();
        List<String> supervisorNumber = new LinkedList<>();
        List<String> supervisorName = new LinkedList<>();
        // Rows are written starting at position (3, 0) of the template.
        excelWriter.setStarPosition(3, 0);

        for (DynamicObject object : distsInfo) {
            DynamicObject org = object.getDynamicObject("org");
            DynamicObjectCollection executor = object.getDynamicObjectCollection("executors");

            executorNumber.clear();
            executorName.clear();
            for (DynamicObject dynamicObject : executor) {
                // A missing number or name becomes a localized placeholder, so numbers and names
                // stay in matching order within each cell.
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                executorNumber.add(StringUtils.isEmpty(number) ? ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15",
                        "epm-eb-formplugin", new Object[0]) : number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                executorName.add(StringUtils.isEmpty(name) ? ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16",
                        "epm-eb-formplugin", new Object[0]) : name);
            }

            DynamicObjectCollection supervisor = object.getDynamicObjectCollection("supervisors");
            supervisorNumber.clear();
            supervisorName.clear();
            for (DynamicObject dynamicObject : supervisor) {
                String number = dynamicObject.getDynamicObject("fbasedataid").getString("number");
                supervisorNumber.add(StringUtils.isEmpty(number) ? ResManager.loadKDString("工号为空", "BgTaskDecomposePlugin_15",
                        "epm-eb-formplugin", new Object[0]) : number);
                String name = dynamicObject.getDynamicObject("fbasedataid").getString("name");
                supervisorName.add(StringUtils.isEmpty(name) ? ResManager.loadKDString("名称为空", "BgTaskDecomposePlugin_16",
                        "epm-eb-formplugin", new Object[0]) : name);
            }
            // A row without an org exports empty org cells instead of failing.
            String orgNumber = org == null ? "" : org.getString("number");
            String orgName = org == null ? "" : org.getString("name");
            // Six columns per row; multiple people are joined with commas, for example numbers E1
            // and E2 become "E1,E2".
            excelWriter.createRow(new Object[]{orgNumber, orgName, String.join(",", executorNumber),
                    String.join(",", executorName), String.join(",", supervisorNumber), String.join(",", supervisorName)});
        }
        String fileName = ResManager.loadResFormat("任务分解引出%1", "BgTaskDecomposePlugin_14_repair",
                "epm-eb-formplugin", new Object[]{".xlsx"});
        // The finished workbook is written to a downloadable URL named with a localized prefix and
        // .xlsx.
        String url = excelWriter.getDownloadUrl(fileName);
        // The temporary file URL is registered through ImportAndExportUtil.addTempFileCheck under
        // eb_executetask and the BGM application.
        ImportAndExportUtil.addTempFileCheck(url, "eb_executetask", ApplicationTypeEnum.BGM.getAppnum(), 10000);
        // The browser is told to download the file through the client view proxy.
        getView().getService(IClientViewProxy.class).addAction("download", url);
    }

    /**
     * Returns false and shows a grid-specific tip when nothing is selected; the tip text depends
     * on which grid was checked.
     */
    private boolean selectRowCheck(int[] selectRows, String entryEntity) {
        if (selectRows.length == 0) {
            if (DEC_ENTRYENTITY.equals(entryEntity)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择一条分解任务。", "BgTaskDecomposePlugin_43",
                        "epm-eb-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("请先选择一条待分解任务。", "BgTaskDecomposePlugin_32",
                        "epm-eb-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }


}
