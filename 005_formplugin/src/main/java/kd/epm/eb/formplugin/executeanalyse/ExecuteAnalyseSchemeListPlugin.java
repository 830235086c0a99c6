/*
 * Lists budget analysis schemes of two kinds, execute-analysis schemes in "eb_execschemeentity"
 * and multi-dimensional schemes in "eb_diffanalyzescheme", as cards in the "entryentity" card
 * entry for the model chosen in the "model" field. initTree builds a tree of analysis type,
 * business model and dataset nodes, caches it as JSON under "root" in the page cache, and replays
 * a click on the focused node; treeNodeClick loads the matching schemes into the entry and records
 * the node id under "curNode". Toolbar and card actions (add, edit, copy, delete, enable or
 * disable, share, view report) read the pkid, analysetype, ispreset and dataset values of entry
 * rows. After a change they refresh by replaying the click on the cached "curNode". Search stores
 * the matching node ids under "searchInfo" for previous/next stepping, and sharing passes the
 * chosen card's data through "shareCache" to the user-list close callback.
 */
package kd.epm.eb.formplugin.executeanalyse;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.dataSet.BusinessModel;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.execanalyse.AnalyseType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.executeanalyse.entity.BizModel;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

/**
 * 执行分析方案列表插件
 */
public class ExecuteAnalyseSchemeListPlugin extends AbstractFormPlugin implements TreeNodeClickListener, AnalyseCommonMethod {

    // 不允许编辑的分录key
    private final List<String> unableKeys = Arrays.asList("analysetype", "rowdim", "accountrange", "coldim", "desc");
    // 复制方案时的忽略字段
    private final Set<String> ignoreKeys = Sets.newHashSet("number", "name", "creater", "creater_id", "createdate", "modifier", "modifier_id", "modifydate", "creator", "creator_id", "createtime", "modifytime");

    /**
     * Connects the toolbar "itemap" to itemClick, tree clicks to treeNodeClick, the Enter key in
     * the search box to search, the listed card and search buttons to click, card hyperlinks to
     * hyperLinkClick, and F7 on "model" to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("itemap");
        TreeView treeView = this.getControl("treeviewap");
        treeView.addTreeNodeClickListener(this);
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this::search);
        this.addClickListeners("searchbefore", "searchnext", "edit", "enjoy", "unable", "enable", "view");
        CardEntry cardEntry = this.getView().getControl("entryentity");
        cardEntry.addHyperClickListener(this);
        this.addF7SelectListener(this::beforeF7Select, "model");
    }


    /**
     * Restores the model the user last chose; if there is none, only a tip is shown, and the tree
     * and its "root" cache stay empty until a model is picked through propertyChanged.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 自动带出上次选择的体系
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (modelId == null || modelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "ExecuteAnalyseSchemeListPlugin_29", "epm-eb-formplugin"));
            return;
        }
        this.getModel().setValue("model", modelId);
        // The tree is built only after the model value is set, because getModelId reads that
        // field.
        this.initTree();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Keys not listed here are ignored; an id of 0 tells openSchemeEditPage to create a new
        // scheme rather than edit one.
        switch (itemKey) {
            case "btn_addnew":
                this.openSchemeEditPage(0L);
                break;
            case "btn_copy":
                this.copyScheme();
                break;
            case "btn_del":
                this.delete();
                break;
            case "btn_enjoyrecord":
                this.openEnjoyRecordList();
                break;
            case "btn_enable":
                this.enableSchemes(true);
                break;
            case "btn_unable":
                this.enableSchemes(false);
                break;
            case "btn_refresh":
                initTree();
                break;
            default:
                break;
        }
    }

    // 删除选择的方案，确认后执行
    private void delete() {
        // Deletion is split in two: this method validates and asks for confirmation, and
        // confirmCallBack later runs deleteScheme, which reads the selected rows again at that
        // moment.
        int[] selectRows = this.getSelectedRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据", "ExecuteAnalyseSchemeListPlugin_0", "epm-eb-formplugin"));
            return;
        }
        // 将所有待删除的单据的id查出来
        List<Long> allPkIds = this.getAllPkIds(selectRows);
        // 删除前的前置检查
        if (this.checkBeforeDelete(allPkIds, selectRows)) {
            return;
        }
        // The callback id "deleteSchemes" is what confirmCallBack matches to run the deletion.
        this.getView().showConfirm(ResManager.loadKDString("是否要删除所选择的数据？", "ExecuteAnalyseSchemeListPlugin_1", "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteSchemes", this));
    }

    // 打开对应类型的方案编辑页
    private void openSchemeEditPage(Long schemeId) {
        // Edit mode takes the type and dataset from the focused card; new mode takes them from the
        // cached tree node id, so the new scheme starts under the node being viewed.
        FormShowParameter formShowParameter = new FormShowParameter();
        AnalyseType analyseType = null;
        // 若id不为0，则为编辑；等于0为新增
        if (schemeId != 0L) {
            formShowParameter.setCustomParam("id", schemeId);
            int focusRow = this.getFocusRow();
            String isPreset = this.getModel().getValue("ispreset", focusRow).toString();
            // A preset scheme can be edited only by a model administrator of the current model.
            if (Convert.toBool(isPreset, false) && !CentralAppBillService.getInstance().isModelAdmin(this.getModelId())) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许编辑预置方案", "ExecuteAnalyseSchemeListPlugin_2", "epm-eb-formplugin"));
                return;
            }
            String type = this.getModel().getValue("analysetype", focusRow).toString();
            analyseType = AnalyseType.getEnumByValue(type);
            formShowParameter.setCustomParam("busModel", this.getModel().getValue("dataset"));
        } else {
            // Node ids join their levels with "_"; for example "<type>_101_202" gives bizModel
            // "101" and busModel "202", while a one-part type id sets neither.
            String curNode = this.getPageCache().get("curNode");
            String[] split = curNode.split("_");
            analyseType = AnalyseType.getEnumByValue(split[0]);
            int length = split.length;
            if (length >= 2) {
                formShowParameter.setCustomParam("bizModel", split[1]);
                if (length == 3) {
                    // 选中数据集节点时带出数据集
                    formShowParameter.setCustomParam("busModel", split[2]);
                }
            }
        }
        if (analyseType == null) {
            throw new KDBizException(ResManager.loadKDString("未知方案类型", "ExecuteAnalyseSchemeListPlugin_3", "epm-eb-formplugin"));
        }
        // The ALL type belongs only to the root node, so adding a scheme while the root is
        // selected is refused.
        if (AnalyseType.ALL == analyseType && schemeId == 0L) {
            throw new KDBizException(ResManager.loadKDString("无法在根节点新增方案。", "ExecuteAnalyseSchemeListPlugin_4", "epm-eb-formplugin"));
        }
        formShowParameter.setCustomParam("model", this.getModelId());

        // 执行分析方案编辑页
        if (AnalyseType.EXECUTE == analyseType) {
            formShowParameter.setFormId("eb_execanalysescheme");
        } else {
            // 多维分析方案编辑页
            formShowParameter.setFormId("eb_diffanalysis_scheme");
            // The multi-dimensional page expects other parameter names, so the keys are renamed;
            // "bizModel" is not in the rename list and keeps its name.
            this.replaceParamKey(formShowParameter.getCustomParams());
            formShowParameter.setCaption(ResManager.loadKDString("多维分析方案", "ExecuteAnalyseSchemeListPlugin_5", "epm-eb-formplugin"));
        }
        if (NewEbAppUtil.isNewEbApp(getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        addSpecialParam(formShowParameter);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // closedCallBack handles "openSchemePage": a Long return value is applied as the model,
        // and any other result rebuilds the tree.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openSchemePage"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 将参数key替换为多维分析页面可接受的key，值转为字符串
     */
    private void replaceParamKey(Map<String, Object> customParams) {
        // Both "busModel" and "dataset" map to "eb_dataset", and both "id" and "schemeId" map to
        // "eb_diffanalyzescheme"; when both are present, the later call's value overwrites the
        // earlier one. Values become strings, so model id 100 turns into "100".
        replaceParamKey(customParams, "model", "KEY_MODEL_ID");
        replaceParamKey(customParams, "busModel", "eb_dataset");
        replaceParamKey(customParams, "dataset", "eb_dataset");
        replaceParamKey(customParams, "id", "eb_diffanalyzescheme");
        replaceParamKey(customParams, "schemeId", "eb_diffanalyzescheme");
    }

    private void replaceParamKey(Map<String, Object> customParams, String preKey, String nextKey) {
        // The old key is removed even when its value is null, but a new key is written only for a
        // non-null value.
        Object value = customParams.remove(preKey);
        if (value != null) {
            customParams.put(nextKey, String.valueOf(value));
        }
    }

    /* 复制对应方案的配置 */
    private void copyScheme() {
        // All selected rows are read and validated before anything is saved, so an exception on
        // any row, such as an over-long copied number, leaves nothing persisted.
        int[] selectedRows = this.getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的数据", "ExecuteAnalyseSchemeListPlugin_6", "epm-eb-formplugin"));
            return;
        }
        // 初始一下数据容器
        List<DynamicObject> copySchemes_exec = new ArrayList<>(16);
        // 原方案ID-复制后的方案对象
        Map<Long, DynamicObject> copySchemes_diff = new HashMap<>(16);
        // Holds the column settings of every execute scheme being copied, already carrying their
        // new ids, so they can be saved after the schemes they point to.
        List<SchemeColSetting> colSettings = new ArrayList<>(16);
        // key-复制的方案编码 value-新生成的方案编码
        Map<String, String> copySchemeMap = new HashMap<>(16);
        for (int selectedRow : selectedRows) {
            this.getCopyScheme(selectedRow, colSettings, copySchemes_exec, copySchemes_diff, copySchemeMap);
        }
        // Execute copies and multi-dimensional copies are saved separately because they belong to
        // different entities.
        SaveServiceHelper.save(copySchemes_exec.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(copySchemes_diff.values().toArray(new DynamicObject[0]));
        // 保存执行分析方案的分录信息
        List<DynamicObject> dynamicObjects = ExecuteAnalyseUtil.getInstance().convertSchemeSettingToDyn(colSettings);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        // 保存多维分析方案的关联数据
        dynamicObjects = ExecuteAnalyseUtil.getInstance().convertDiffToDyn(copySchemes_diff);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ExecuteAnalyseSchemeListPlugin_37", "epm-eb-formplugin"));
        // 写入操作日志
        for (Map.Entry<String, String> entry : copySchemeMap.entrySet()) {
            this.writeLog(ResManager.loadKDString("复制", "ExecuteAnalyseSchemeListPlugin_38", "epm-eb-formplugin"),
                    ResManager.loadResFormat("复制方案【%1】成功，生成了新方案【%2】", "ExecuteAnalyseSchemeListPlugin_42", "epm-eb-formplugin", entry.getKey(), entry.getValue()));
        }

    }

    // 获取复制方案对象
    private void getCopyScheme(int selectedRow, List<SchemeColSetting> colSettings, List<DynamicObject> copySchemes_exec, Map<Long, DynamicObject> copySchemes_diff, Map<String, String> copySchemeMap) {
        // The entity to load is chosen from the row's analysis type, so the same pkid column
        // serves both kinds of scheme.
        Long pkId = ConvertUtils.toLong(this.getModel().getValue("pkid", selectedRow));
        String entityKey = this.getSelectEntityKey(selectedRow);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(pkId, entityKey);
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("获取方案信息失败", "ExecuteAnalyseSchemeListPlugin_7", "epm-eb-formplugin"));
        }
        Long userId = this.getUserId();
        Date now = TimeServiceHelper.now();
        DynamicObject scheme_copy = BusinessDataServiceHelper.newDynamicObject(entityKey);
        // Audit and identity fields in ignoreKeys are skipped; both spellings (creater/creator,
        // createdate/createtime) are listed because the two entities name them differently.
        DynamicObjectUtils.copy(scheme, scheme_copy, ignoreKeys);
        // 生成新的方案ID
        long schemeId = DB.genGlobalLongId();
        String number = scheme.getString("number");
        // The same suffix is appended to both number and name, and the lengths are checked before
        // anything is set on the copy.
        String indexStr = ExecuteAnalyseUtil.getInstance().getCopyIndex(number, entityKey, this.getModelId());
        String number_copy = number + indexStr;
        // For example, a 73-character number with a 3-character suffix gives 76 characters, which
        // exceeds 75 and aborts the whole copy.
        this.checkNumberLength(number_copy);
        String name_copy = scheme.getString("name") + indexStr;
        this.checkNameLength(name_copy);
        scheme_copy.set("number", number_copy);
        // 保存取到的编码
        copySchemeMap.put(number, number_copy);
        scheme_copy.set("name", name_copy);
        scheme_copy.set("id", schemeId);
        // Type "1" makes the copy show as the user's own scheme, since getUnVisibleKeys treats
        // only "2" as shared.
        scheme_copy.set("type", "1");
        // 复制对应方案的分录配置
        if ("eb_execschemeentity".equals(entityKey)) {
            // Copies of execute schemes are never preset, even when the source scheme was.
            scheme_copy.set("ispreset", false);
            // 获取执行方案原有的分录配置
            List<SchemeColSetting> schemeSettings = ExecuteAnalyseUtil.getInstance().getSchemeColSettingsById(pkId, false);
            // 记录新获取到的主键Id
            long[] pkIds = DB.genGlobalLongIds(schemeSettings.size());
            int index = 0;
            for (SchemeColSetting schemeSetting : schemeSettings) {
                schemeSetting.setSchemeId(schemeId);
                long replace_id = pkIds[index++];
                schemeSetting.setNew(true);
                SchemeColType colType = schemeSetting.getColType();
                // A formula column's number contains its own id as text, so the old id is replaced
                // with the new one before setId changes it; for example, with old id 111 and new
                // id 999, "F111" becomes "F999".
                if (SchemeColType.FORMULA == colType) {
                    String settingNumber = schemeSetting.getNumber();
                    schemeSetting.setNumber(settingNumber.replace(String.valueOf(schemeSetting.getId()), String.valueOf(replace_id)));
                }
                schemeSetting.setId(replace_id);
                colSettings.add(schemeSetting);
            }
            // 设置创建、修改信息
            scheme_copy.set("creater", userId);
            scheme_copy.set("createdate", now);
            scheme_copy.set("modifier", userId);
            scheme_copy.set("modifydate", now);
            copySchemes_exec.add(scheme_copy);
        } else {
            // 设置创建、修改信息
            scheme_copy.set("creator", userId);
            scheme_copy.set("createtime", now);
            scheme_copy.set("modifier", userId);
            scheme_copy.set("modifytime", now);
            // 记录原方案ID与复制后的方案
            copySchemes_diff.put(pkId, scheme_copy);
        }
    }

    // 校验编码的长度
    private void checkNumberLength(String propertyString) {
        // Limits the copied number to 75 characters, throwing before the copy is built any
        // further.
        if (propertyString.length() > 75) {
            throw new KDBizException(ResManager.loadKDString("方案复制后编码长度不能超过75。", "ExecuteAnalyseSchemeListPlugin_8", "epm-eb-formplugin"));
        }
    }

    // 校验名称的长度
    private void checkNameLength(String propertyString) {
        // Limits the copied name to 250 characters, throwing before the copy is built any further.
        if (propertyString.length() > 250) {
            throw new KDBizException(ResManager.loadKDString("方案复制后名称长度不能超过250。", "ExecuteAnalyseSchemeListPlugin_9", "epm-eb-formplugin"));
        }
    }

    // 获取选择的方案实体KEY
    private String getSelectEntityKey(int selectedRow) {
        // Only EXECUTE and MULTI_DIM map to an entity; any other result, including null or ALL,
        // throws.
        String entityKey = null;
        AnalyseType type = this.getCurSchemeAnalyseType(selectedRow);
        if (AnalyseType.EXECUTE == type) {
            entityKey = "eb_execschemeentity";
        } else if (AnalyseType.MULTI_DIM == type) {
            entityKey = "eb_diffanalyzescheme";
        } else {
            throw new KDBizException(ResManager.loadKDString("未知的方案类型", "ExecuteAnalyseSchemeListPlugin_10", "epm-eb-formplugin"));
        }
        return entityKey;
    }

    // 获取当前选择方案的分析类型
    private AnalyseType getCurSchemeAnalyseType(int selectedRow) {
        // Passing -1 means "use the one selected row"; zero or several selected rows show a tip
        // and return null. Callers here always pass an explicit row.
        if (selectedRow == -1) {
            int[] selectedRows = this.getSelectedRows();
            if (selectedRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "ExecuteAnalyseSchemeListPlugin_11", "epm-eb-formplugin"));
                return null;
            }
            selectedRow = selectedRows[0];
        }
        String analyseType = this.getModel().getValue("analysetype", selectedRow).toString();
        return AnalyseType.getEnumByValue(analyseType);
    }

    // 重新进行节点点击事件，实现刷新的效果
    private void refreshBillList() {
        // Reloads the entry by replaying a click on the cached current node; without a cached node
        // nothing happens.
        String curNodeId = this.getPageCache().get("curNode");
        TreeNode root = this.getRoot();
        if (root == null || StringUtils.isEmpty(curNodeId)) {
            return;
        }
        TreeNode focusNode = root.getTreeNode(curNodeId, 5);
        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
        this.treeNodeClick(evt);
    }

    // 获取选择的行位置
    private int[] getSelectedRows() {
        // Returns the card entry's selected row indexes, which can be empty.
        CardEntry cardEntry = this.getView().getControl("entryentity");
        return cardEntry.getEntryState().getSelectedRows();
    }

    // 删除方案
    private void deleteScheme() {
        // Executed only after the user confirms; the selection is read again here rather than
        // carried over from delete().
        int[] selectRows = this.getSelectedRows();
        // 获取要删除的id
        List<Long> allPkIds = this.getAllPkIds(selectRows);
        // The id list can mix both kinds of scheme, so the same "id in" filter is applied to each
        // entity, and each delete removes only the ids stored in that entity.
        QFilter qFilter = new QFilter("id", "in", allPkIds);
        Set<String> deleteSchemes = new HashSet<>(16);
        // Numbers are read before deleting so the log can name the removed schemes.
        this.getSchemes("eb_execschemeentity", qFilter, deleteSchemes);
        // 删除执行分析方案
        int deleteSize = DeleteServiceHelper.delete("eb_execschemeentity", new QFilter[]{qFilter});
        // 删除方案分录
        this.deleteSchemeCols(allPkIds);
        this.getSchemes("eb_diffanalyzescheme", qFilter, deleteSchemes);
        DeleteServiceHelper.delete("eb_diffanalyzescheme", new QFilter[]{qFilter});
        this.refreshBillList();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "ExecuteAnalyseSchemeListPlugin_12", "epm-eb-formplugin"));
        // Saved filter schemes belong to the execute-analysis report form, so they are cleaned up
        // only when at least one execute scheme was actually deleted.
        if (deleteSize != 0) {
            this.deleteFilterSchemes(allPkIds);
        }
        // Member reference records are removed for both resource types with the same id list,
        // because the list may contain either kind of scheme.
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.ExecAnalyseScheme.getType(), allPkIds});
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[]{MemberQuoteResourceEnum.DiffAnalyseScheme.getType(), allPkIds});
        // 写入操作日志
        this.writeLog(ResManager.loadKDString("删除", "ExecuteAnalyseSchemeListPlugin_39", "epm-eb-formplugin"),
                ResManager.loadResFormat("删除方案【%1】成功", "ExecuteAnalyseSchemeListPlugin_43", "epm-eb-formplugin", String.join("、", deleteSchemes)));
    }

    /**
     * Adds the numbers of matching rows to the caller's set, so collecting from both entities
     * produces one list with no duplicates.
     */
    private void getSchemes(String entityKey, QFilter qFilter, Set<String> schemes) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "number", new QFilter[]{qFilter});
        query.forEach(e -> schemes.add(e.getString("number")));
    }

    /* 删除方案过滤器，若方案设置的有过滤器 */
    private void deleteFilterSchemes(List<Long> allPkIds) {
        // Loads the saved filter schemes of the "eb_execanalysereport" form and picks those linked
        // to the given scheme ids.
        FilterModel filterModel = new FilterModel();
        filterModel.setFormId("eb_execanalysereport");
        List<FilterScheme> filterSchemes = filterModel.getSchemeList();
        ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
        List<FilterScheme> curFilterSchemes = instance.filterSchemeByPkIds(filterSchemes, allPkIds);
        // Errors from each deletion are collected, and every deletion is attempted before a single
        // exception reports them together.
        StringBuilder errMessage = new StringBuilder();
        curFilterSchemes.forEach(e -> {
            filterModel.deleteScheme(e.getId(), errMessage);
        });
        if (errMessage.length() != 0) {
            throw new KDBizException(errMessage.toString());
        }
    }

    // 获取所有选择方案的pkid进行删除
    private List<Long> getAllPkIds(int[] selectRows) {
        // Keeps the order of the selected rows and converts each stored pkid to a Long.
        List<Long> allPkIds = new ArrayList<>(16);
        for (int selectedRow : selectRows) {
            Object pkId = this.getModel().getValue("pkid", selectedRow);
            allPkIds.add(ConvertUtils.toLong(pkId));
        }
        return allPkIds;
    }

    // 删除前的前置检查
    private boolean checkBeforeDelete(List<Long> pkIds, int[] selectRows) {
        // 当前用户是否是模型管理员
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
        // 不允许删除预置方案
        for (int selectRow : selectRows) {
            String analyseType = this.getModel().getValue("analysetype", selectRow).toString();
            String isPreset = this.getModel().getValue("ispreset", selectRow).toString();
            if (Convert.toBool(isPreset, false)) {
                AnalyseType analyseTypeEnum = AnalyseType.getEnumByValue(analyseType);
                if (AnalyseType.MULTI_DIM == analyseTypeEnum || !modelAdmin) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除预置方案", "ExecuteAnalyseSchemeListPlugin_13", "epm-eb-formplugin"));
                    return true;
                }
            }
        }
        // 判断方案是否已经被分享了
        List<String> schemeIds = pkIds.stream().map(Object::toString).collect(Collectors.toList());
        if (ReportShareHelper.checkEnjoyed(schemeIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("方案存在有效的分享记录，请先取消分享", "ExecuteAnalyseSchemeListPlugin_14", "epm-eb-formplugin"));
            return true;
        }
        return false;
    }

    // 删除方案分录
    private void deleteSchemeCols(List<Long> pkIds) {
        // remove(0L) boxes to Long and removes the first 0 entry of the caller's list, so the list
        // changes in place; with nothing left, no delete runs.
        pkIds.remove(0L);
        if (pkIds.size() != 0) {
            QFilter qFilter = new QFilter("exescheme", "in", pkIds);
            DeleteServiceHelper.delete("eb_execcolentity", new QFilter[]{qFilter});
        }
    }

    // 打开报表分享记录
    private void openEnjoyRecordList() {
        // On the new budget app, or for a new-style model, the form id gets "_nbg", giving
        // "bgm_report_share_list_nbg".
        HashMap<String, Object> customParams = new HashMap<>();
        customParams.put("model", this.getModelId());
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParams(customParams);
        String formId = "bgm_report_share_list";
        if (NewEbAppUtil.isNewEbApp(this.getView()) || NewEbAppUtil.isNewEbModel(this.getModelId())) {
            parameter.setCustomParam("newEbForm", "true");
            formId += "_nbg";
        }
        addSpecialParam(parameter);
        parameter.setFormId(formId);
        parameter.setCaption(ResManager.loadKDString("分析报表分享列表", "ExecuteAnalyseSchemeListPlugin_15", "epm-eb-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    // 启用/禁用方案
    private void enableSchemes(boolean enable) {
        // All-or-nothing: for a non-administrator, a single preset row blocks the whole batch
        // before any status changes.
        int[] selectedRows = this.getSelectedRows();
        if (selectedRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要启用/禁用的数据", "ExecuteAnalyseSchemeListPlugin_16", "epm-eb-formplugin"));
            return;
        }
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
        // 将列表中选择的方案进行启用/禁用
        List<Long> pkIds = new ArrayList<>(16);
        for (int selectedRow : selectedRows) {
            String isPreset = this.getModel().getValue("ispreset", selectedRow).toString();
            if (Convert.toBool(isPreset, false) && !modelAdmin) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许启用/禁用预置方案", "ExecuteAnalyseSchemeListPlugin_17", "epm-eb-formplugin"));
                return;
            }
            Object pkId = this.getModel().getValue("pkid", selectedRow);
            pkIds.add(ConvertUtils.toLong(pkId));
        }
        // The same id list goes to both entities, so each kind of scheme is updated by the call
        // for its own entity.
        this.updateSchemeStatus(pkIds, "eb_execschemeentity", enable);
        this.updateSchemeStatus(pkIds, "eb_diffanalyzescheme", enable);
        this.refreshBillList();
        Set<String> enableSchemes = new HashSet<>(16);
        QFilter qFilter = new QFilter("id", "in", pkIds);
        // Numbers are read after the update, only for the notification and the log.
        this.getSchemes("eb_execschemeentity", qFilter, enableSchemes);
        this.getSchemes("eb_diffanalyzescheme", qFilter, enableSchemes);
        this.enableLog(enableSchemes, enable);
    }

    /**
     * An empty DynamicObject is created only to get the entity type that load needs; each loaded
     * scheme gets the status flag and all are saved together.
     */
    private void updateSchemeStatus(List<Long> pkIds, String entityKey, boolean enable) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load(pkIds.toArray(), BusinessDataServiceHelper.newDynamicObject(entityKey).getDynamicObjectType());
        if (schemes == null) {
            return;
        }
        for (DynamicObject scheme : schemes) {
            scheme.set("status", enable);
        }
        SaveServiceHelper.save(schemes);
    }

    /* 点击节点，进一步确定展示的方案*/
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The first segment of the node id must parse as an AnalyseType; otherwise the click is
        // ignored and "curNode" is left as it was.
        Object nodeId = evt.getNodeId();
        if (nodeId == null) {
            return;
        }
        // 判断点击的是哪一层级的节点
        String[] split = nodeId.toString().split("_");
        // 首先判断，根节点或者是方案层的
        AnalyseType analyseType = AnalyseType.getEnumByValue(split[0]);
        if (analyseType == null) {
            return;
        }
        int length = split.length;
        // The number of "_" segments gives the level: 1 for the root or a type node, 2 for a
        // business model, 3 for a dataset.
        switch (length) {
            // 根节点和方案层
            case 1:
                this.rootOrTypeNodeClick(analyseType);
                break;
            // 业务模型层
            case 2:
                this.bizModelNodeClick(analyseType, split[1]);
                break;
            // 数据集层
            case 3:
                this.busModelNodeClick(analyseType, split[2]);
                break;
            default:
                break;
        }
        // Stored even for ids with more than three segments, which load nothing; refreshBillList
        // and search rely on this value.
        this.getPageCache().put("curNode", nodeId.toString());
    }

    // 根节点或者类型节点
    private void rootOrTypeNodeClick(AnalyseType analyseType) {
        // Collects the dataset ids of every business model in the current model, so a root or type
        // node shows schemes across all datasets.
        List<Long> busModelIds = new ArrayList<>(16);
        List<BizModel> bizModels = this.getBizModels(null, this.getModelId());
        bizModels.forEach(e -> busModelIds.addAll(e.getBusModels().stream().map(BusinessModel::getId).collect(Collectors.toList())));
        // 根节点
        if (AnalyseType.ALL == analyseType) {
            this.loadAllSchemes(busModelIds);
        } else if (AnalyseType.MULTI_DIM == analyseType) {
            this.loadMultiDimSchemes(busModelIds);
        } else {
            this.loadExecuteSchemes(busModelIds, true);
        }
    }

    // 加载全部方案
    private void loadAllSchemes(List<Long> busModelIds) {
        // Order matters: loadMultiDimSchemes clears the entry, and loadExecuteSchemes is told not
        // to clear, so execute cards are appended after the multi-dimensional ones.
        this.loadMultiDimSchemes(busModelIds);
        this.loadExecuteSchemes(busModelIds, false);
    }

    // 加载多维分析方案
    private void loadMultiDimSchemes(List<Long> busModelIds) {
        // Clears the entry unconditionally, so a root reload depends on this method running before
        // the execute load.
        this.getModel().deleteEntryData("entryentity");
        // 查询方案
        DynamicObjectCollection schemes = this.getMultiSchemes(busModelIds);
        if (schemes == null) {
            return;
        }
        // The query is ordered by modifytime ascending and rows are created from last to first, so
        // the most recently modified scheme gets the first card.
        for (int i = schemes.size() - 1; i >= 0; i--) {
            DynamicObject scheme = schemes.get(i);
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            // The pkid is stored as a string; beforeDoOperation later casts it back to String.
            this.getModel().setValue("pkid", scheme.getString("id"), newEntryRow);
            this.getModel().setValue("dataset", scheme.getString("dataset"), newEntryRow);
            this.getModel().setValue("analysetype", AnalyseType.MULTI_DIM.getValue(), newEntryRow);
            this.getModel().setValue("analysetype_text", ResManager.loadResFormat("方案类型：%1", "ExecuteAnalyseSchemeListPlugin_30", "epm-eb-formplugin", AnalyseType.MULTI_DIM.getDesc()), newEntryRow);
            this.getModel().setValue("name", scheme.getString("name"), newEntryRow);
            this.getModel().setValue("schemetype", scheme.getString("type"), newEntryRow);
            List<Member> members = this.getAccountMembers(scheme);
            // Each account appears as "name_rangeName", and the accounts are joined with "、".
            String accountRange = members.stream().map(e -> e.getName() + "_" + RangeEnum.getRangeByVal(e.getRange()).getName()).collect(Collectors.joining("、"));
            this.getModel().setValue("accountrange", accountRange, newEntryRow);
            this.getModel().setValue("accountrange_text", ResManager.loadResFormat("科目范围：%1", "ExecuteAnalyseSchemeListPlugin_31", "epm-eb-formplugin", accountRange), newEntryRow);
            // 预算期间
            String chineseName = SysDimensionEnum.BudgetPeriod.getChineseName();
            this.getModel().setValue("coldim", chineseName, newEntryRow);
            this.getModel().setValue("coldim_text", ResManager.loadResFormat("列维度：%1", "ExecuteAnalyseSchemeListPlugin_32", "epm-eb-formplugin", chineseName), newEntryRow);
            // 说明
            String schemeDesc = scheme.getString("desc");
            this.getModel().setValue("desc", schemeDesc, newEntryRow);
            this.getModel().setValue("desc_text", ResManager.loadResFormat("说明：%1", "ExecuteAnalyseSchemeListPlugin_33", "epm-eb-formplugin", schemeDesc), newEntryRow);
            // Every multi-dimensional card is marked as not preset.
            this.getModel().setValue("ispreset", "false", newEntryRow);
            // 设置控件
            CardEntry cardEntry = this.getView().getControl("entryentity");
            // Hides the child controls that do not apply to this card (see getUnVisibleKeys), then
            // disables the read-only description fields.
            cardEntry.setChildVisible(false, newEntryRow, this.getUnVisibleKeys(scheme, true));
            this.getView().setEnable(false, newEntryRow, unableKeys.toArray(new String[0]));
        }
        this.getView().updateView("entryentity");
    }

    // 加载执行分析方案 deleteSchemes-是否清除实体数据
    private void loadExecuteSchemes(List<Long> busModelIds, boolean deleteSchemes) {
        // The root node passes false to keep the multi-dimensional cards that were just loaded.
        if (deleteSchemes) {
            this.getModel().deleteEntryData("entryentity");
        }
        // 查询方案
        DynamicObjectCollection schemes = this.getExecSchemes(busModelIds);
        if (schemes == null) {
            return;
        }
        // Same reverse walk as the multi-dimensional load: ordered by modifydate ascending, so the
        // newest scheme comes first.
        for (int i = schemes.size() - 1; i >= 0; i--) {
            DynamicObject scheme = schemes.get(i);
            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("pkid", scheme.getString("id"), newEntryRow);
            // Execute schemes keep their dataset in "bizmodel"; it is written to the shared
            // "dataset" column so editing, viewing and sharing can read one field for both kinds.
            this.getModel().setValue("dataset", scheme.getString("bizmodel"), newEntryRow);
            this.getModel().setValue("analysetype", AnalyseType.EXECUTE.getValue(), newEntryRow);
            this.getModel().setValue("analysetype_text", ResManager.loadResFormat("方案类型：%1", "ExecuteAnalyseSchemeListPlugin_30", "epm-eb-formplugin", AnalyseType.EXECUTE.getDesc()), newEntryRow);
            this.getModel().setValue("name", scheme.getString("name"), newEntryRow);
            this.getModel().setValue("schemetype", scheme.getString("type"), newEntryRow);
            // A scheme whose member JSON cannot be deserialized throws, which stops the whole list
            // load.
            Map<String, List<String>> dimMap = this.getDimMap(scheme);
            String row = String.join("、", dimMap.get("row"));
            this.getModel().setValue("rowdim", row, newEntryRow);
            this.getModel().setValue("rowdim_text", ResManager.loadResFormat("行维度：%1", "ExecuteAnalyseSchemeListPlugin_34", "epm-eb-formplugin", row), newEntryRow);
            String col = String.join("、", dimMap.get("col"));
            this.getModel().setValue("coldim", col, newEntryRow);
            this.getModel().setValue("coldim_text", ResManager.loadResFormat("列维度：%1", "ExecuteAnalyseSchemeListPlugin_32", "epm-eb-formplugin", col), newEntryRow);
            // 说明
            String schemeDesc = scheme.getString("desc");
            this.getModel().setValue("desc", schemeDesc, newEntryRow);
            this.getModel().setValue("desc_text", ResManager.loadResFormat("说明：%1", "ExecuteAnalyseSchemeListPlugin_33", "epm-eb-formplugin", schemeDesc), newEntryRow);
            // Unlike multi-dimensional cards, the preset flag comes from the scheme.
            this.getModel().setValue("ispreset", String.valueOf(scheme.getBoolean("ispreset")), newEntryRow);
            // 设置控件
            CardEntry cardEntry = this.getView().getControl("entryentity");
            cardEntry.setChildVisible(false, newEntryRow, this.getUnVisibleKeys(scheme, false));
            // Execute cards get extra disabled controls depending on whether the scheme is preset
            // and whether it is enabled.
            this.getView().setEnable(false, newEntryRow, this.getExecuteUnableKeys(scheme));
        }
        this.getView().updateView("entryentity");
    }

    /* 获取行列维度信息 */
    private Map<String, List<String>> getDimMap(DynamicObject scheme) {
        // The "row" and "col" keys are always filled, so the callers' String.join calls always get
        // a list, possibly empty.
        Map<String, List<String>> dimMap = new HashMap<>(16);
        SchemeDimension schemeDimension = this.getSchemeDimension(scheme.getString("memberjson"));
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        dimMap.put("row", rowDimensions.stream().map(Dimension::getName).collect(Collectors.toList()));
        List<Dimension> colDimensions = schemeDimension.getColDimensions();
        dimMap.put("col", colDimensions.stream().map(Dimension::getName).collect(Collectors.toList()));
        return dimMap;
    }

    // 获取选择的科目
    private List<Member> getAccountMembers(DynamicObject scheme) {
        // "TOP_ITEMS" in the config JSON holds comma-separated account numbers; for "A1,,A2" the
        // empty piece is skipped, and so is any number missing from the model cache.
        List<Member> members = new ArrayList<>(16);
        String schemeConfigJson = scheme.getString("configjson");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        if (StringUtils.isNotEmpty(schemeConfigJson)) {
            Map<String, String> configJson = SerializationUtils.fromJsonString(schemeConfigJson, Map.class);
            String topItems = configJson.get("TOP_ITEMS");
            if (StringUtils.isNotEmpty(topItems)) {
                String[] topItem_split = topItems.split(",");
                for (String item : topItem_split) {
                    if (StringUtils.isNotEmpty(item)) {
                        kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(SysDimensionEnum.Account.getNumber(), item);
                        if (cacheMember != null) {
                            members.add(Member.loadFormCache(cacheMember));
                        }
                    }
                }
            }
        }
        // 未取到配置的科目时，默认取科目维度根成员的全部范围
        if (members.size() == 0) {
            String accountNumber = SysDimensionEnum.Account.getNumber();
            Member member = Member.loadFormCache(modelCacheHelper.getMember(accountNumber, accountNumber));
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("获取成员信息失败", "ExecuteAnalyseSchemeListPlugin_18", "epm-eb-formplugin"));
            }
            member.setRange(RangeEnum.ALL.getIndex());
            members.add(member);
        }
        return members;
    }

    // 从Base64反序列化方案的维度信息
    private SchemeDimension getSchemeDimension(String memberJson) {
        // memberjson holds a Base64-serialized SchemeDimension; a null result is turned into an
        // exception.
        SchemeDimension schemeDimension = (SchemeDimension) SerializationUtils.deSerializeFromBase64(memberJson);
        if (schemeDimension == null) {
            throw new KDBizException(ResManager.loadKDString("获取维度信息失败", "ExecuteAnalyseSchemeListPlugin_19", "epm-eb-formplugin"));
        }
        return schemeDimension;
    }

    // 获取不允许编辑的key
    private String[] getExecuteUnableKeys(DynamicObject scheme) {
        // Starts from the read-only description fields; preset schemes also lose sharing and
        // disabling, and disabled schemes lose sharing.
        List<String> unableKeyList = new ArrayList<>(16);
        unableKeyList.addAll(unableKeys);
        // 如果是预置方案
        boolean isPreset = scheme.getBoolean("ispreset");
        if (isPreset) {
            unableKeyList.add("enjoy");
            unableKeyList.add("unable");
        }
        boolean status = scheme.getBoolean("status");
        if (!status) {
            unableKeyList.add("enjoy");
        }
        return unableKeyList.toArray(new String[0]);
    }

    // 获取列表新建时不显示的key,isMulti-多维分析方案
    private String[] getUnVisibleKeys(DynamicObject scheme, boolean isMulti) {
        // For example, an enabled, non-preset, own execute scheme hides btn_preset, accountrange,
        // accountrange_text, btn_unablestatus, enable, type_enjoy_vector and type_enjoy.
        List<String> unVisibleKeys = new ArrayList<>(16);
        if (isMulti) {
            // 多维分析方案不显示预置标识和行维度
            unVisibleKeys.add("btn_preset");
            unVisibleKeys.add("rowdim");
            unVisibleKeys.add("rowdim_text");
        } else {
            if (!scheme.getBoolean("ispreset")) {
                unVisibleKeys.add("btn_preset");
            }
            unVisibleKeys.add("accountrange");
            unVisibleKeys.add("accountrange_text");
        }
        // Only one of each status pair is shown: an enabled scheme hides the disabled badge and
        // the enable button, and a disabled scheme hides the opposite pair.
        boolean status = scheme.getBoolean("status");
        if (status) {
            unVisibleKeys.add("btn_unablestatus");
            unVisibleKeys.add("enable");
        } else {
            unVisibleKeys.add("btn_enablestatus");
            unVisibleKeys.add("unable");
        }
        String type = scheme.getString("type");
        // 分享的方案
        if ("2".equals(type)) {
            unVisibleKeys.add("type_self_vector");
            unVisibleKeys.add("type_self");
        } else {
            unVisibleKeys.add("type_enjoy_vector");
            unVisibleKeys.add("type_enjoy");
        }
        return unVisibleKeys.toArray(new String[0]);
    }

    // 获取执行分析方案
    private DynamicObjectCollection getExecSchemes(List<Long> busModelIds) {
        // The selected fields are all the execute card loader reads; results are ordered by
        // modifydate ascending.
        QFilter qFilter = this.getExecQFilter(busModelIds);
        return QueryServiceHelper.query("eb_execschemeentity",
                "id, name, type, desc, memberjson, ispreset, status, bizmodel", new QFilter[]{qFilter}, "modifydate");
    }

    private QFilter getExecQFilter(List<Long> busModelIds) {
        // The base filter is built by ExecuteAnalyseUtil from the dataset ids, the creater field
        // and the model; this method only adds the preset restriction.
        QFilter qFilter = ExecuteAnalyseUtil.getInstance().getQFilter(busModelIds, "bizmodel", "creater", this.getModelId(), false, false);
        // 判断是否模型管理员
        boolean modelAdmin = CentralAppBillService.getInstance().isModelAdmin(this.getModelId());
        // Non-administrators see non-preset schemes plus presets that are enabled, so a disabled
        // preset is hidden from them entirely.
        if (!modelAdmin) {
            // 预置方案并且启用的方案
            QFilter qFilter1 = new QFilter("ispreset", "=", true);
            qFilter1.and("status", "=", true);
            // 或者非预置方案
            QFilter qFilter2 = new QFilter("ispreset", "=", false);
            QFilter qFilter3 = qFilter1.or(qFilter2);
            qFilter.and(qFilter3);
        }
        return qFilter;
    }

    // 获取多维分析方案
    private DynamicObjectCollection getMultiSchemes(List<Long> busModelIds) {
        // Selects configjson for account ranges and dataset for the card; results are ordered by
        // modifytime ascending.
        QFilter qFilter = this.getMultiQFilter(busModelIds);
        return QueryServiceHelper.query("eb_diffanalyzescheme",
                "id, name, type, desc, configjson, status, dataset", new QFilter[]{qFilter}, "modifytime");
    }

    private QFilter getMultiQFilter(List<Long> busModelIds) {
        // Multi-dimensional schemes have no preset rule, so only the shared base filter applies.
        return ExecuteAnalyseUtil.getInstance().getQFilter(busModelIds, "dataset", "creator", this.getModelId(), false, false);
    }

    // 点击业务模型节点：按方案类型加载该业务模型下的方案
    private void bizModelNodeClick(AnalyseType analyseType, String bizModelId) {
        // Collects the dataset ids under the one clicked business model. A type other than
        // MULTI_DIM or EXECUTE loads nothing and leaves the entry as it was.
        List<Long> busModelIds = new ArrayList<>(16);
        List<BizModel> bizModels = this.getBizModels(Collections.singletonList(ConvertUtils.toLong(bizModelId)), this.getModelId());
        bizModels.forEach(e -> busModelIds.addAll(e.getBusModels().stream().map(BusinessModel::getId).collect(Collectors.toList())));

        if (AnalyseType.MULTI_DIM == analyseType) {
            this.loadMultiDimSchemes(busModelIds);
        } else if (AnalyseType.EXECUTE == analyseType) {
            this.loadExecuteSchemes(busModelIds, true);
        }
    }

    private void busModelNodeClick(AnalyseType analyseType, String busModelId) {
        // A dataset node filters on that single id; as with business-model nodes, other types load
        // nothing.
        List<Long> busModelIdList = Collections.singletonList(ConvertUtils.toLong(busModelId));
        if (AnalyseType.MULTI_DIM == analyseType) {
            this.loadMultiDimSchemes(busModelIdList);
        } else if (AnalyseType.EXECUTE == analyseType) {
            this.loadExecuteSchemes(busModelIdList, true);
        }
    }


    /**
     * Empty text is ignored; otherwise the cached tree is searched, the result list cached, and
     * the first match focused.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }
        TreeNode root = this.getRoot();
        if (root == null) {
            return;
        }
        List<String> searInfos = this.getSearchInfo(root, text);
        if (searInfos.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "ExecuteAnalyseSchemeListPlugin_20", "epm-eb-formplugin"));
            return;
        }
        // 缓存搜索的结果
        this.cacheSearchInfo(searInfos);
        String curNodeId = this.getPageCache().get("curNode");
        // 找到第一个，并且比较是否和当前节点一致
        String result = searInfos.get(0);
        if (!result.equals(curNodeId)) {
            this.focusNode(result);
        }
    }

    // 定位到某个节点
    private void focusNode(String nodeId) {
        // Replays the click so the entry shows that node's schemes, then moves the tree focus to
        // it.
        TreeNode root = this.getRoot();
        if (root == null) {
            return;
        }
        TreeNode treeNode = root.getTreeNode(nodeId, 5);
        TreeNodeEvent evt = new TreeNodeEvent(this, treeNode.getParentid(), treeNode.getId());
        this.treeNodeClick(evt);
        TreeView treeView = this.getControl("treeviewap");
        treeView.focusNode(treeNode);
    }

    // 搜索结果放入缓存，方便"上一条"/"下一条"
    private void cacheSearchInfo(List<String> searInfos) {
        // Stored as JSON because the page cache holds strings; searchMove reads it back.
        this.getPageCache().put("searchInfo", SerializationUtils.toJsonString(searInfos));
    }

    // 进行树的模糊匹配
    private List<String> getSearchInfo(TreeNode node, String text) {
        // Pre-order depth-first walk with case-sensitive substring matching, so a parent id comes
        // before its children's ids in the result.
        List<String> searchInfos = new ArrayList<>(16);
        String nodeText = node.getText();
        if (nodeText.contains(text)) {
            searchInfos.add(node.getId());
        }
        List<TreeNode> children = node.getChildren();
        if (children == null || children.size() == 0) {
            return searchInfos;
        }
        children.forEach(e -> searchInfos.addAll(getSearchInfo(e, text)));
        return searchInfos;
    }

    /**
     * The focused card's scheme id is read for every key, even the search buttons that do not use
     * it.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        Long schemeId = this.getCurSelectedSchemeId();
        switch (key) {
            case "edit":
                this.openSchemeEditPage(schemeId);
                break;
            case "enable":
                this.setSchemeStatus(schemeId, true);
                break;
            case "unable":
                this.setSchemeStatus(schemeId, false);
                break;
            case "searchbefore":
                this.searchMove(true);
                break;
            case "searchnext":
                this.searchMove(false);
                break;
            case "view":
                this.viewReport(this.getFocusRow());
                break;
            default:
                break;
        }
    }

    // 移动
    private void searchMove(boolean isBefore) {
        // Nothing happens until a search has been cached; initTree clears that cache whenever the
        // tree is rebuilt.
        String curNodeId = this.getPageCache().get("curNode");
        String searchInfo = this.getPageCache().get("searchInfo");
        if (searchInfo == null) {
            return;
        }
        List<String> searchList = SerializationUtils.fromJsonString(searchInfo, List.class);
        if (searchList.size() == 0) {
            return;
        }
        int index = this.getCurSearchIndex(searchList, curNodeId);
        // 这里判断当前节点不在查询结果列表中的情况
        if (index == -1) {
            this.focusNode(searchList.get(0));
        } else {
            if (isBefore) {
                index--;
            } else {
                index++;
            }
            // For matches [a, b, c] with current node c, "next" gives index 3, which is out of
            // range and shows a tip instead of wrapping around.
            if (index < 0 || index >= searchList.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是第一个或者最后一个，无法继续查找", "ExecuteAnalyseSchemeListPlugin_21", "epm-eb-formplugin"));
                return;
            }
            this.focusNode(searchList.get(index));
        }
    }

    // 获取当前搜索到的索引
    private int getCurSearchIndex(List<String> searchList, String curNodeId) {
        // Linear search by id equality; -1 when the current node is not among the matches.
        for (int i = 0; i < searchList.size(); i++) {
            String searchInfo = searchList.get(i);
            if (searchInfo.equals(curNodeId)) {
                return i;
            }
        }
        return -1;
    }

    // 设置方案状态
    private void setSchemeStatus(Long schemeId, boolean enable) {
        // Toggles one card's scheme and updates that card's buttons in place, without reloading
        // the list; a scheme already in the requested state is left untouched.
        int focusRow = this.getFocusRow();
        // 判断是否预置方案
        String isPreset = this.getModel().getValue("ispreset", focusRow).toString();
        if (Convert.toBool(isPreset, false) && !CentralAppBillService.getInstance().isModelAdmin(this.getModelId())) {
            this.getView().showTipNotification(ResManager.loadKDString("不允许启用/禁用预置方案", "ExecuteAnalyseSchemeListPlugin_22", "epm-eb-formplugin"));
            return;
        }
        String selectEntityKey = this.getSelectEntityKey(focusRow);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, selectEntityKey);
        if (scheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("获取方案信息失败", "ExecuteAnalyseSchemeListPlugin_23", "epm-eb-formplugin"));
            return;
        }
        boolean status = scheme.getBoolean("status");
        // Returns silently when the stored status already equals the request, so nothing is saved
        // and nothing is logged.
        if ((enable && status) || (!enable && !status)) {
            return;
        }
        scheme.set("status", enable);
        SaveServiceHelper.save(new DynamicObject[]{scheme});
        // 控制页面的显示和隐藏
        CardEntry cardEntry = this.getView().getControl("entryentity");
        // Mirrors getUnVisibleKeys: after a change the status badge and button pairs swap
        // visibility.
        List<String> unVisibleKeys = new ArrayList<>(16);
        List<String> visibleKeys = new ArrayList<>(16);
        if (enable) {
            unVisibleKeys.add("btn_unablestatus");
            unVisibleKeys.add("enable");
            visibleKeys.add("btn_enablestatus");
            visibleKeys.add("unable");
        } else {
            visibleKeys.add("btn_unablestatus");
            visibleKeys.add("enable");
            unVisibleKeys.add("btn_enablestatus");
            unVisibleKeys.add("unable");
        }
        cardEntry.setChildVisible(false, focusRow, unVisibleKeys.toArray(new String[0]));
        cardEntry.setChildVisible(true, focusRow, visibleKeys.toArray(new String[0]));
        Set<String> enableSchemes = new HashSet<>(1);
        enableSchemes.add(scheme.getString("number"));
        this.enableLog(enableSchemes, enable);
    }

    /* 启用/禁用的提示及操作日志 */
    private void enableLog(Set<String> enableSchemes, boolean enable) {
        // One notification, plus one log entry naming every affected scheme number joined by "、".
        if (enable) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExecuteAnalyseSchemeListPlugin_35", "epm-eb-formplugin"));
            this.writeLog(ResManager.loadKDString("启用", "ExecuteAnalyseSchemeListPlugin_40", "epm-eb-formplugin"),
                    ResManager.loadResFormat("启用【%1】成功", "ExecuteAnalyseSchemeListPlugin_44", "epm-eb-formplugin", String.join("、", enableSchemes)));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExecuteAnalyseSchemeListPlugin_36", "epm-eb-formplugin"));
            this.writeLog(ResManager.loadKDString("禁用", "ExecuteAnalyseSchemeListPlugin_41", "epm-eb-formplugin"),
                    ResManager.loadResFormat("禁用【%1】成功", "ExecuteAnalyseSchemeListPlugin_45", "epm-eb-formplugin", String.join("、", enableSchemes)));
        }
    }

    /*
     * 获取执行方案分录选择的id
     * */
    private Long getCurSelectedSchemeId() {
        // Uses the focused card, not the selection, so the card buttons act on the card that was
        // clicked.
        int focusRow = this.getFocusRow();
        Object pkId = this.getModel().getValue("pkid", focusRow);
        return ConvertUtils.toLong(pkId);
    }

    /*
     * 获取当前选择执行方案分录的行位置
     * */
    private int getFocusRow() {
        // Index of the focused card in the entry, used by the per-card buttons.
        CardEntry cardEntry = this.getView().getControl("entryentity");
        return cardEntry.getEntryState().getFocusRow();
    }

    // 体系切换
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to "model" matter here; all other fields are ignored.
        String name = e.getProperty().getName();
        // 体系改变
        if (!"model".equals(name)) {
            return;
        }
        Object newValue = e.getChangeSet()[0].getNewValue();
        // Clearing the model is not allowed: the previous value is written back and the tree is
        // kept.
        if (newValue == null) {
            this.getModel().setValue("model", e.getChangeSet()[0].getOldValue());
            return;
        }
        // 记录用户选择的体系
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), ((DynamicObject)newValue).getLong("id"));
        this.afterChangeModel();
    }

    // 切换体系后清除缓存并重建树
    private void afterChangeModel() {
        // Both keys are cleared so the new tree is focused on its root and no node id from the old
        // model is used.
        this.getPageCache().remove("curNode");
        this.getPageCache().remove("root");
        this.initTree();
    }


    /*
     * 生成树信息
     * */
    private void initTree() {
        // The previously focused node is kept when its id still exists in the rebuilt tree;
        // otherwise the root is focused.
        TreeView treeView = this.getControl("treeviewap");
        treeView.deleteAllNodes();
        TreeNode root = this.getRootNode(this.getModelId(), this.getView());
        treeView.addNode(root);
        this.expandAll(root, treeView);
        TreeNode focusNode = root;
        String curNodeId = this.getPageCache().get("curNode");
        if (StringUtils.isNotEmpty(curNodeId)) {
            focusNode = root.getTreeNode(curNodeId, 5);
            if (focusNode == null) {
                focusNode = root;
            }
        }
        // 触发一下节点点击事件
        TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
        this.treeNodeClick(evt);
        treeView.focusNode(focusNode);
        // Later searches and refreshes read the tree from this cache instead of the control.
        this.getPageCache().put("root", SerializationUtils.toJsonString(root));

        // 清除搜索缓存
        this.getPageCache().remove("searchInfo");
    }

    // 展开所有节点
    private void expandAll(TreeNode node, TreeView treeView) {
        // Expands every node that has children, recursively; leaves are not expanded.
        List<TreeNode> children = node.getChildren();
        if (children == null || children.size() == 0) {
            return;
        }
        treeView.expand(node.getId());
        children.forEach(e -> expandAll(e, treeView));
    }

    // 获取根节点
    private TreeNode getRoot() {
        // Throws instead of returning null when no tree has been cached, for example before a
        // model has been chosen.
        String rootJson = this.getPageCache().get("root");
        if (StringUtils.isEmpty(rootJson)) {
            throw new KDBizException(ResManager.loadKDString("获取根节点信息失败", "ExecuteAnalyseSchemeListPlugin_24", "epm-eb-formplugin"));
        }
        return SerializationUtils.fromJsonString(rootJson, TreeNode.class);
    }

    @Override
    public List<Long> getBusModelIdsByMultiDim() {
        // Collects the dataset id of every multi-dimensional scheme visible to the user in this
        // model, passing null as the dataset list; the list may repeat ids.
        List<Long> busModelIds = new ArrayList<>(16);
        QFilter qFilter = this.getMultiQFilter(null);
        DynamicObjectCollection multiSchemes = QueryServiceHelper.query("eb_diffanalyzescheme",
                "dataset.id", new QFilter[]{qFilter});
        if (multiSchemes != null) {
            multiSchemes.forEach(e->busModelIds.add(e.getLong("dataset.id")));
        }
        return busModelIds;
    }

    @Override
    public List<Long> getBusModelIdsByExecute() {
        // Same as the multi-dimensional variant but through getExecQFilter, so non-administrators
        // do not count disabled preset schemes.
        List<Long> busModelIds = new ArrayList<>(16);
        QFilter qFilter = this.getExecQFilter(null);
        DynamicObjectCollection execSchemes = QueryServiceHelper.query("eb_execschemeentity",
                "bizmodel.id", new QFilter[]{qFilter});
        if (execSchemes != null) {
            execSchemes.forEach(e->busModelIds.add(e.getLong("bizmodel.id")));
        }
        return busModelIds;
    }

    // 获取模型ID
    @Override
    public Long getModelId() {
        // Returns 0 when no model is selected, a value that afterCreateNewData treats as "no
        // model".
        Object modelObj = this.getModel().getValue("model");
        if (modelObj instanceof DynamicObject) {
            return ((DynamicObject) modelObj).getLong("id");
        }
        return 0L;
    }

    // 查看报表
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 系统管理模式的权限检查
        if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
            return;
        }
        int rowIndex = event.getRowIndex();
        viewReport(rowIndex);
    }

    // 查看报表
    private void viewReport(int rowIndex) {
        // Both kinds get schemeId, model and dataset; execute reports take them as they are, while
        // the multi-dimensional page gets them renamed to KEY_MODEL_ID, eb_dataset and
        // eb_diffanalyzescheme.
        Object pkId = this.getModel().getValue("pkid", rowIndex);
        Object dataset = this.getModel().getValue("dataset", rowIndex);
        FormShowParameter formShowParameter = null;
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("schemeId", pkId);
        customMap.put("model", this.getModelId());
        customMap.put("dataset", dataset);
        AnalyseType curSchemeAnalyseType = this.getCurSchemeAnalyseType(rowIndex);
        String tableModel = null;
        String formId = null;
        if (AnalyseType.EXECUTE == curSchemeAnalyseType) {
            formShowParameter = new ReportShowParameter();
            formId = "eb_execanalysereport";
            tableModel = "eb_execschemeentity";
        } else {
            formShowParameter = new FormShowParameter();
            formId = "eb_diffanalysis";
            // 对参数进行转换
            this.replaceParamKey(customMap);
            tableModel = "eb_diffanalyzescheme";
        }
        formShowParameter.setCustomParams(customMap);
        // 查看方案的时候需要校验方案是否停用
        if (checkUnable(pkId, tableModel)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅能查看启用方案下的报表", "ExecuteAnalyseSchemeListPlugin_25", "epm-eb-formplugin"));
            return;
        }
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {
            formShowParameter.setCustomParam("newEbForm", "true");
            // The same "_nbg" suffix rule as the share list, giving for example
            // "eb_execanalysereport_nbg".
            formId += "_nbg";
        }
        addSpecialParam(formShowParameter);
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // When the report closes, "openReport" refreshes the list through closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "openReport"));
        this.getView().showForm(formShowParameter);
    }

    private boolean checkUnable(Object pkId, String tableModel) {
        // Returns true when the stored scheme is disabled.
        QFilter qFilter = new QFilter("id", "=", ConvertUtils.toLong(pkId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(tableModel, "status", new QFilter[]{qFilter});
        return !dynamicObject.getBoolean("status");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Dispatches on the action id set when each form was opened: scheme edit, user picker for
        // sharing, or report view.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if ("openSchemePage".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Long) {
                Long modelId = ConvertUtils.toLong(returnData);
                this.getModel().setValue("model", modelId);
            } else {
                this.initTree();
            }
        } else if ("share".equals(actionId)) {
            // 分享分析报表
            this.shareRecord(event);
        } else if ("openReport".equals(actionId)) {
            this.refreshBillList();
        }
    }

    /* 分享分析报表 */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the "enjoy" operation is handled: the focused card's data is put in the page cache,
        // and a multi-select user list is opened for choosing recipients.
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("enjoy".equals(operateKey)) {
            int focusRow = this.getFocusRow();
            String entityKey = this.getSelectEntityKey(focusRow);
            String reportName = (String) this.getModel().getValue("name", focusRow);
            String datasetId = (String) this.getModel().getValue("dataset", focusRow);
            String reportId = (String) this.getModel().getValue("pkid", focusRow);
            String reportType = (String) this.getModel().getValue("analysetype", focusRow);
            // Disabled schemes cannot be shared, so the user list is not opened.
            if (checkUnable(reportId, entityKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用的方案不能分享", "ExecuteAnalyseSchemeListPlugin_26", "epm-eb-formplugin"));
                return;
            }
            Map<String, String> cardMap = new HashMap<>(4);
            cardMap.put("reportName", reportName);
            cardMap.put("datasetId", datasetId);
            cardMap.put("reportId", reportId);
            cardMap.put("reportType", reportType);
            // Kept in the page cache because shareRecord runs in a later request, the close
            // callback of the user list.
            this.getPageCache().put("shareCache", SerializationUtils.toJsonString(cardMap));
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_user", true);
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // The current user is filtered out of the recipient list.
            qFilters.add(new QFilter("id", "!=", this.getUserId()));
            listShowParameter.setCloseCallBack(new CloseCallBack(this, "share"));
            this.getView().showForm(listShowParameter);
        }

    }

    private void shareRecord(ClosedCallBackEvent evt) {
        // A null result means the picker was closed without a choice, and nothing is shared.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
        if (returnData == null) {
            return;
        }
        List<Long> receivers = new ArrayList<>(returnData.size());
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow selectedRow = returnData.get(i);
            Long userId = (Long) selectedRow.getPrimaryKeyValue();
            receivers.add(userId);
        }
        String shareCache = this.getPageCache().get("shareCache");
        Map<String, String> shareMap = SerializationUtils.fromJsonString(shareCache, HashMap.class);
        // The report id and dataset id were cached as strings and are parsed back here.
        Long reportId = Long.valueOf(shareMap.get("reportId"));
        String reportType = shareMap.get("reportType");
        Long datasetId = Long.valueOf(shareMap.get("datasetId"));
        Long msgId = ReportShareHelper.sendMessageToReceivers(receivers, reportId, reportType, "", this.getModelId(), datasetId);
        // A non-null, non-zero message id counts as success; only then is the share record saved.
        if (msgId != null && msgId != 0L) {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享成功。", "ExecuteAnalyseSchemeListPlugin_27", "epm-eb-formplugin"));
            // The trace id is read in the request thread and set again inside the pool thread, so
            // the background save runs under the same trace.
            String traceId = RequestContext.getOrCreate().getTraceId();
            // The share record is saved on a thread pool, so the success notice may appear before
            // it is stored.
            EpmThreadPools.CommPools.execute(() -> {
                // 异步线程中沿用当前请求的TraceID
                RequestContext.getOrCreate().setTraceId(traceId);
                // 将消息进行保存
                ReportShareHelper.saveReportShare(null, receivers, msgId, this.getModelId(), shareCache, "");
            });
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("分享失败。", "ExecuteAnalyseSchemeListPlugin_28", "epm-eb-formplugin"));
        }
    }

    /**
     * Only the "model" lookup is adjusted; other F7 fields open with their default parameters.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        // 体系字段
        if (!"model".equals(name)) {
            return;
        }
        ListShowParameter showP = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qs = showP.getListFilterParameter().getQFilters();
        Object source = event.getSource();
        addSpecialParam(showP);

        if (source instanceof BasedataEdit) {
            BasedataEdit basedataEdit = (BasedataEdit) source;
            // When isF7Click() is false, the list is limited to models the user has permission for
            // and to models of the current app.
            if (!basedataEdit.isF7Click()) {
                // 只能选择有权限的体系
                Set<Long> ids = ModelUtil.getModelIds(getView(), false);
                qs.add(new QFilter("id", "in", ids));
                // 按应用过滤体系
                qs.add(ModelUtil.getModelQfilterByApp(getView()));
                event.setFormShowParameter(showP);
            }
        }
        event.setFormShowParameter(showP);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbcx) {
        // Cancel does nothing; confirming the "deleteSchemes" dialog runs the actual deletion.
        super.confirmCallBack(mbcx);
        MessageBoxResult result = mbcx.getResult();
        // 这个地方可能对话框选择取消
        if (MessageBoxResult.Cancel == result) {
            return;
        }
        String callBackId = mbcx.getCallBackId();
        if ("deleteSchemes".equals(callBackId)) {
            this.deleteScheme();
        }
    }

    /**
     * 返回特殊处理的实体
     *
     * @return java.lang.String
     */
    public String getBGRPSpecialEntity() {
        // Returns "eb_executeanalyselist_nbg" only when both the special app check and the
        // new-model check pass; otherwise null.
        Long modelId = this.getModelId();
        if (NewEbAppUtil.isSpecialBGRPApp(getView()) && NewEbAppUtil.isNewEbModel(modelId)) {
            return "eb_executeanalyselist_nbg";
        }
        return null;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The admin-mode check runs before every toolbar item, with "btn_close" passed in the
        // exemption set.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, this.getModelId(), this.getView(), Sets.newHashSet("btn_close"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The same admin-mode check applied to the clickable controls registered in
        // registerListener.
        super.beforeClick(evt);
        AdminModelUtil.checkAdminModeBeforeClick(evt, this.getModelId(), this.getView());
    }

}
