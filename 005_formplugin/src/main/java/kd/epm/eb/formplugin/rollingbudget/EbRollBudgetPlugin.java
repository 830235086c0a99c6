/*
 * Lists the rolling budget rules (eb_rollconfig) of the model picked in the "model" field, and
 * opens them for adding or editing in new tabs. It also deletes one rule at a time. Removal runs
 * in two steps that share state through the page cache: toRemove checks the selected rule and
 * stores the data type member to drop under the "move_*" keys. After the user confirms,
 * confirmCallBack deletes the rule and its quote relations. It then calls deleteDimMember, which
 * reads those keys to delete the member subtree, its view members and permission records in a new
 * transaction, and then syncs the OLAP cube.
 */
package kd.epm.eb.formplugin.rollingbudget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.quote.QuoteRegDataCheck;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.RollBudgetServiceHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

/**
 * List plugin that acts as its own list filter listener and its own F7 listener for the model
 * field.
 */
public class EbRollBudgetPlugin extends AbstractListPlugin implements SetFilterListener, BeforeF7SelectListener {

    /**
     * Toolbar key of the delete button; it is also the callback id of the delete confirmation, so
     * confirmCallBack can tell the two apart.
     */
    private static final String BTN_REMOVE = "btn_remove";
    // 新增
    private static final String BTN_NEW = "btn_new";
    // 修改
    private static final String BTN_UPDATE = "btn_update";

    /**
     * Toolbar key that only clears the selection and reloads the list.
     */
    private static final String BTN_REFUSH = "btn_refush";

    @Override
    public void initialize() {
        super.initialize();

        // Registering the filter listener here means setFilter can limit every list load to the
        // current model.
        BillList billList = this.getControl("billlistap");
        // 列表过滤
        billList.addSetFilterListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 批量添加监听
        this.addItemClickListeners("toolbarap");
        // The model F7 gets this plugin as its pre-select listener, so beforeF7Select can narrow
        // the selectable models.
        BasedataEdit model = this.getControl("model");
        model.addBeforeF7SelectListener(this);
        BillList billList = this.getControl("billlistap");
        // Every hyperlink click in the list goes to hyperLinkClick, which opens the selected row
        // for editing.
        billList.addHyperClickListener(this);
        this.addClickListeners("imageup", "imagedown");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
        // toUpdate works from the list's current selection, so the hyperlink opens the rule only
        // when exactly one row is selected.
        toUpdate();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {//数据改变事件
        String propName = e.getProperty().getName();
        // The property name is matched without regard to case; any other changed field is ignored.
        if ("MODEL".equalsIgnoreCase(propName)) {
            Object obj = this.getModel().getValue("model");
            // Clearing the field gives a non-DynamicObject value, so the saved selection and the
            // list stay as they were.
            if (obj instanceof DynamicObject) {
                Long modelId = ((DynamicObject) obj).getLong("id");
                //保存体系历史
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                reFreshBillList();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {//F7基础资料过滤
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
            // The model filter is applied only when the current app resolves to BGMD; in other
            // apps the F7 opens unfiltered.
            if (ApplicationTypeEnum.BGMD == ModelUtil.queryApp(this.getView())) {
                PluginUtils.setModelFilter(e, this.getView());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //绑定历史体系
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNotNull(modelId)) {
            this.getModel().setValue("model", modelId);
            reFreshBillList();
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择体系", "EbRollBudgetPlugin_1", "epm-eb-formplugin",
                            new Object[0]));//请先选择体系
        }
    }

    /**
     * Clears the selection before reloading, so a stale selection cannot feed a later edit or
     * delete.
     */
    private void reFreshBillList() {
        //刷新列表
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Unknown item keys fall through to default and do nothing beyond the base handling.
        switch (itemKey) {
            case BTN_NEW:
                this.toNew();
                break;
            case BTN_REMOVE:
                this.toRemove();
                break;
            case BTN_UPDATE:
                this.toUpdate();
                break;
            case BTN_REFUSH:
                reFreshBillList();
                break;
            default:
                break;
        }
    }

    //新增
    private void toNew() {
        // A rule needs a model, so the form does not open until one is chosen.
        DynamicObject value = (DynamicObject) getModel().getValue("model");
        if (value == null) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请先输入体系！", "EbRollBudgetPlugin_6", "epm-eb-formplugin", new Object[0]));
            return;
        }
        BillShowParameter param = new BillShowParameter();
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setStatus(OperationStatus.ADDNEW);
        param.setFormId("eb_rollconfig");
        // The new form receives the model id as a custom parameter. The "bar_new" callback brings
        // control back to closedCallBack, which reloads the list.
        param.setCustomParam("model", value.getLong("id"));
        param.setCloseCallBack(new CloseCallBack(this, "bar_new"));
        this.getView().showForm(param);
    }

    //删除
    private void toRemove() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // The move_* keys are reset on every delete attempt, so a member stored by an earlier
        // attempt is not deleted by mistake.
        getPageCache().put("move_memId", null);
        getPageCache().put("move_parenId", null);
        getPageCache().put("move_dimId", null);
        if (rows.size() < 1) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择记录进行删除。", "EbRollBudgetPlugin_7", "epm-eb-formplugin", new Object[0]));
        } else if (rows.size() == 1) {
            Long model = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            String modelNumber = ((DynamicObject) this.getModel().getValue("model")).getString("shownumber");
            // With exactly one row, a return inside this lambda ends the whole delete attempt
            // without a confirmation dialog.
            rows.forEach(row -> {
                // A rule that already has an initialization record in eb_rollinitrecord cannot be
                // deleted.
                QFilter q1 = new QFilter("rollconfig", "=", row.getPrimaryKeyValue());
                DynamicObject dynamicObject = QueryServiceHelper
                        .queryOne("eb_rollinitrecord", "id", new QFilter[]{q1});
                if (dynamicObject != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("不可删除已有初始化记录的滚动预算规则。", "EbRollBudgetPlugin_8",
                            "epm-eb-formplugin", new Object[0]));
                    return;
                } else {
                    //判断是否删除维度成员
                    QFilter qFilter = new QFilter("model", "=", model);
                    // Finds the model's DataType dimension; its id is cached for deleteDimMember
                    // and deleteViewMember.
                    QFilter qFilter2 = new QFilter("number", "=", SysDimensionEnum.DataType.getNumber());
                    DynamicObject dynamicObject1 = QueryServiceHelper
                            .queryOne("epm_dimension", "id, number", new QFilter[]{qFilter.and(qFilter2)});
                    Long dimensionId = dynamicObject1.getLong("id");
                    getPageCache().put("move_dimId", dimensionId.toString());
                    DynamicObject rollConfigDy = BusinessDataServiceHelper
                            .loadSingle(row.getPrimaryKeyValue(), "eb_rollconfig", "id,number,startdate.number");
                    // The member is dropped only when no other rule in the same model shares this
                    // rule's start period. For example, if two rules both start at the same
                    // period, exists is true, moveDataType is false and the data type stays.
                    boolean moveDataType = !QueryServiceHelper
                            .exists("eb_rollconfig", new QFilter[]{new QFilter("model", "=", model), new QFilter(
                                    "startdate.number", "=", rollConfigDy.getString("startdate.number")), new QFilter(
                                    "number", "!=", rollConfigDy.getString("number"))});
                    //没有其他规则使用同一起始期间时，一并删除对应的数据类型
                    if (moveDataType) {
                        DynamicObject dataTypeDy =
                                RollBudgetServiceHelper.getInstance().getDataType(model, rollConfigDy.getString("startdate.number"));
                        if (dataTypeDy != null) {
                            Long memId = dataTypeDy.getLong("id");
                            String parenId = dataTypeDy.getString("parent_id");
                            // Member id, parent id and number are cached here, because
                            // confirmCallBack runs in a later request and reads them back from the
                            // page cache.
                            getPageCache().put("move_memId", memId.toString());
                            getPageCache().put("move_parenId", parenId);
                            getPageCache().put("move_number", dataTypeDy.getString("number"));
                            // Collects the ids returned for this member from the data type member
                            // tree, so the quote check covers every member that deleteDimMember
                            // would delete.
                            List<Map<String, Object>> objs = DimensionServiceHelper.getAllChildrenObject("epm_datatypemembertree", model, dimensionId, memId, "id,number", true);
                            Set<Long> memberIds = objs.stream().map(p -> (Long) p.get("id")).collect(Collectors.toSet());
                            QuoteCheckResult quote = QuoteRegDataCheck.get().checkQuoteResult(QuoteBuilder.build(model, dimensionId, memberIds));
                            // While any of those members is still quoted, the delete stops with
                            // the quote details and no confirmation is shown.
                            if (quote.isHasQuote()) {
                                this.getView().showMessage(ResManager.loadKDString("数据类型被引用，解除引用才可操作删除", "EbRollBudgetPlugin_9", "epm-eb-formplugin", new Object[0])
                                        , quote.getMsg(), MessageTypes.Default);
                                return;
                            }
                        }
                    }
                    // The actual deletion waits for the user's answer in confirmCallBack,
                    // identified by BTN_REMOVE.
                    this.getView().showConfirm(ResManager.loadKDString("确认删除所选择的记录吗?", "EbRollBudgetPlugin_10", "epm-eb-formplugin", new Object[0])
                            , MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_REMOVE, this));
                }
            });

        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("不可同时选中多条数据进行删除", "EbRollBudgetPlugin_11", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Returns the model's datasets for the DataType dimension through DatasetServiceHelper.
     */
    protected List<Dataset> getDataSets(DynamicObject modelObj) {
        return DatasetServiceHelper.getDatasets(modelObj, SysDimensionEnum.DataType.getNumber());
    }

    /**
     * Deletes the cached data type member and the ids returned for it. It must run after toRemove
     * has filled the move_* cache keys; move_dimId and move_parenId are parsed as longs here.
     */
    private void deleteDimMember() {
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        String selectMemberId = getPageCache().get("move_memId");
        String dimNum = SysDimensionEnum.DataType.getNumber();
        Long dimensionId = Long.valueOf(getPageCache().get("move_dimId"));
        String memberKey = "epm_datatypemembertree";
        String parenId = getPageCache().get("move_parenId");
        String move_number = getPageCache().get("move_number");
        List<Long> deleteIds = new LinkedList<Long>();
        List<String> deleteMemNum = new LinkedList<String>();
        // Ids and numbers are gathered before the transaction: the ids drive the deletes and the
        // numbers go into the operation log.
        List<Map<String, Object>> allChildenObject = DimensionServiceHelper.getAllChildrenObject(memberKey, modelId,
                dimensionId, Long.valueOf(selectMemberId), "id,number", true);
        for (Map<String, Object> ob : allChildenObject) {
            deleteIds.add((Long) ob.get("id"));
            deleteMemNum.add((String) ob.get("number"));
        }
        // requiresNew runs these steps in their own transaction, apart from the rule deletion
        // already done in confirmCallBack.
        try (TXHandle tx = TX.requiresNew("deleteMember")) {
            boolean deleted = false;
            try {
                DeleteServiceHelper.delete(memberKey, new QFilter[]{new QFilter("id", "in", deleteIds)});
                // After its children are removed, the parent's leaf flag is recalculated.
                DimensionServiceHelper.updateIsLeafByParentId(Long.valueOf(parenId),
                        modelId, dimensionId, memberKey);
                //记录操作日志
                this.writeLog(ResManager.loadKDString("删除维度成员", "EbRollBudgetPlugin_12", "epm-eb-formplugin",
                        new Object[0]), ResManager.loadResFormat("删除%1维度的成员%2", "EbRollBudgetPlugin_14",
                        "epm-eb-formplugin", new Object[]{dimNum, String.join(",", deleteMemNum)}));
                // Permission records and view members of the deleted ids are removed in the same
                // transaction, so a failure rolls them back with the member rows.
                MembPermRecordUtil.delDetailRecordByMembIds(modelId, dimensionId, deleteIds);
                updateViewMembers(deleteIds);
                deleted = true;
            } catch (Throwable e1) {
                // Any failure marks the transaction for rollback and is rethrown as a
                // KDBizException that carries only the original message.
                tx.markRollback();
                throw new KDBizException(e1.getMessage());
            } finally {
                // The OLAP sync runs only when the member rows were deleted: after a rollback the
                // members stay in the cube as in the database. It is skipped too when the subtree
                // query returned no ids.
                if (deleted && deleteIds.size() > 0) {
                    syncOlapMember(allChildenObject, modelId, dimNum, parenId, move_number);
                }
            }
        }
    }


    /**
     * Mirrors a member deletion into the OLAP cube. It drops the deleted members from the delete
     * datasets, then rewrites the parent in the update datasets with its remaining children.
     */
    private void syncOlapMember(List<Map<String, Object>> members, long modelId, String dimNum, String parenId, String delNumber) {

        if (members == null || members.isEmpty()) {
            return;
        }

        List<String> memberNumbers = new ArrayList<>(members.size());
        members.forEach(m -> memberNumbers.add((String) m.get("number")));
        // The cube is touched only when needDMLOlap reports that this model needs OLAP DML.
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");

        if (ShrekOlapServiceHelper.needDMLOlap(model)) {

            List<Dataset> deleteDataSets = DatasetServiceHelper.getDatasetsForDelete(model, dimNum);
            List<Dataset> updateDataSets = DatasetServiceHelper.getDatasets(model, dimNum);
            Model modelObj = Model.of(model);
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            ShrekOlapServiceHelper.dropCubeMembers(modelObj, deleteDataSets, dimNum, memberNumbers);
            String entityNumber = SysDimensionEnum.DataType.getMemberTreemodel();
            String selectFields = "id,number,dseq,aggoprt,isleaf,storagetype";
            long parentId = Long.parseLong(parenId);
            DynamicObject parent = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFields,
                    new QFilter[]{new QFilter("id", "=", parentId)});
            // The parent's children are queried again and the deleted member is filtered out by
            // number. For example, if the parent has children A and B and B is deleted, only A is
            // passed to Member.of.
            List<DynamicObject> children = DimensionServiceHelper.queryChildren(selectFields, parentId, entityNumber);
            children = children.stream().filter(d -> !delNumber.equals(d.getString("number"))).collect(Collectors.toList());
            ShrekOlapServiceHelper.updateCubeMember(modelObj, updateDataSets, dimNum, Member.of(parent, children), config);
        }
    }


    /**
     * Removes the RollBudget quote relations of the given rule ids through the remote
     * MemberQuoteService; null or empty input makes no call.
     */
    private void deleteQuto(List<Long> resourceIds) {
        if (resourceIds == null || resourceIds.size() == 0) {
            return;
        }
        //删除引用关系
        DispatchServiceHelper
                .invokeBizService("epm", "eb", "MemberQuoteService", "delete", new Object[]{MemberQuoteResourceEnum.RollBudget.getType(), resourceIds});
    }

    //删除被删成员对应的视图成员
    private void updateViewMembers(List<Long> deleteIds) {
        if (deleteIds.size() > 0) {
            // Finds the view members that point at the deleted member ids and deletes each one
            // together with its view subtree.
            List<Long> viewMemberIds = DimensionViewServiceHelper.getInstance().queryViewIdsByMemberId(deleteIds);
            for (Long viewMemberId : viewMemberIds) {
                deleteViewMember(viewMemberId);
            }
        }
    }

    private void deleteViewMember(Long viewMemberId) {
        String move_memId = this.getPageCache().get("move_memId");
        // The falls back to the cached member id, or 0 when none is cached. A non-null
        // viewMemberId always overrides it.
        Long selectMemberId = move_memId != null ? Long.parseLong(move_memId) : 0;
        if (viewMemberId != null) {
            selectMemberId = viewMemberId;
        }
        String dimId = this.getPageCache().get("move_dimId");
        Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        String memberKey = "eb_viewmember";
        List<Long> allIds = DimensionServiceHelper.getAllViewChildrenId(memberKey, modelId,
                Long.valueOf(dimId), selectMemberId, true);
        // The parent is read before the delete, because the row no longer exists once it is
        // deleted.
        DynamicObject parent = QueryServiceHelper.queryOne(memberKey, "parent",
                new QFilter[]{new QFilter("id", "=", selectMemberId)});
        DeleteServiceHelper.delete(memberKey, new QFilter[]{new QFilter("id", "in", allIds)});
        if (parent != null) {
            Long parentId = parent.getLong("parent");
            // A parent id of 0 or null means the view member was at the top, so no leaf flag is
            // updated.
            if (parentId != null && parentId != 0) {
                DimensionServiceHelper.updateIsLeafByParentId(parentId, modelId,
                        Long.valueOf(Long.parseLong(dimId)), memberKey);
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The rest of the handler runs only when the result equals Yes and the callback id is
        // BTN_REMOVE.
        if (MessageBoxResult.Yes.getValue() == event.getResult().getValue() &&
                BTN_REMOVE.equals(callBackId)) {
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection rows = billList.getSelectedRows();
            List<Long> deleteIds = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                // Primary keys are cast to Long, so the list is assumed to use numeric keys.
                deleteIds.add((Long) row.getPrimaryKeyValue());
            }
            // The rule is deleted first, then its quote relations, then the data type member if
            // one is cached. If the member delete fails, the rule is already gone.
            DeleteServiceHelper.delete(
                    BusinessDataServiceHelper.newDynamicObject("eb_rollconfig").getDataEntityType(), deleteIds.toArray());
            deleteQuto(deleteIds);
            String move_memId = this.getPageCache().get("move_memId");
            String move_number = this.getPageCache().get("move_number");
            // The member is deleted only when both the member id and its number are cached.
            if (StringUtils.isNotEmpty(move_memId) && StringUtils.isNotEmpty(move_number)) {
                deleteDimMember();
            }
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("删除成功。", "EbRollBudgetPlugin_15", "epm-eb-formplugin", new Object[0]));
            reFreshBillList();

            // 添加操作日志
            String opName = ResManager.loadKDString("删除", "EbRollBudgetPlugin_13", "epm-eb-formplugin", new Object[0]);
            String opDescription = ResManager
                    .loadResFormat("删除id：%1", "EbRollBudgetPlugin_18", "epm-eb-formplugin", new Object[]{deleteIds.toString()});
            OperationLogUtil.log(this.getView()
                    .getFormShowParameter().getAppId(), this.getView().getFormShowParameter().getFormId(), opName, opDescription);
        }
    }

    // 修改
    private void toUpdate() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows.size() < 1) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选择记录进行修改。", "EbRollBudgetPlugin_16", "epm-eb-formplugin", new Object[0]));
        } else if (rows.size() > 1) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请只选择一条记录进行修改。", "EbRollBudgetPlugin_17", "epm-eb-formplugin", new Object[0]));
        } else {
            Long pkId = (Long) rows.get(0).getPrimaryKeyValue();
            // The page id is the current page id followed by the rule id, for example "abc" and 42
            // give "abc42". Opening the same rule again targets the same tab id.
            String pageId = this.getView().getPageId() + pkId;
            Map<String, Object> openParameter = new HashMap<>(16);
            openParameter.put("formId", "eb_rollconfig");
            openParameter.put("pkId", pkId.toString());
            FormShowParameter param = FormShowParameter.createFormShowParameter(openParameter);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setStatus(OperationStatus.EDIT);
            param.setPageId(pageId);
            param.setShowTitle(true);
            // The edit form gets the rule id and an explicit "edit" status next to the pkId in the
            // open parameters.
            param.setCustomParam("rollconfigId", pkId);
            param.setCustomParam("status", "edit");
            DynamicObject value = (DynamicObject) getModel().getValue("model");
            // The model check comes after the parameter is built, but the form opens only when a
            // model is selected.
            if (value == null) {
                getView().showErrorNotification(ResManager
                        .loadKDString("请选择体系。", "EbRollBudgetPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;

            }
            param.setCustomParam("model", value.getLong("id"));
            param.setCloseCallBack(new CloseCallBack(this, "bar_close"));
            this.getView().showForm(param);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        reFreshBillList();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        if (e.getSource() instanceof BillList) {
            BillList billList = (BillList) e.getSource();
            if ("billlistap".equals(billList.getKey())) {
                // Loads only rules of the current model in descending id order. With no model
                // selected, getModelId returns 0 and the filter is model = 0.
                e.getQFilters().add(new QFilter("model", "=", getModelId()));
                e.setOrderBy("id desc");
            }
        }
    }

    @Override
    public Long getModelId() {
        // Defaults to 0 rather than null, so callers such as setFilter always get a number to
        // filter by.
        Long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

}
