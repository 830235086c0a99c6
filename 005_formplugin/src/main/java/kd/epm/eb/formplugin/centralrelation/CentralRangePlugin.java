/*
 * Drives the edit form for a budget central management range. The form holds a business model, a
 * dimension grid whose row 0 is always the entity (organization) dimension, and a multi-select
 * organization range. The page cache links the steps. afterLoadData stores "entityIdSet", the
 * entities of schemes that already have relations. beforeDoOperation reads it to decide whether a
 * save needs confirmation. confirmCallBack deletes the affected schemes, sets "needValid" and
 * re-runs save, so the second pass skips validation. afterDoOperation then returns the saved id to
 * the parent form and closes this one.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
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
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.approvetype.ApproveTypeUtils;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预算归口管理-管理范围
 */
public class CentralRangePlugin extends AbstractBasePlugin implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the F7 listener for the four lookup fields so beforeF7Select can
     * filter or replace their pickers, and routes clicks from the grid toolbar (such as del_dim)
     * to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addF7SelectListener(this, "bizmodel", "dimension", "dimensionview", "entityrange");
        this.addItemClickListeners("advcontoolbarap");
    }

    /**
     * Only a new record, opened without an "id" custom parameter, takes its model from the "model"
     * custom parameter; opening a new form without one aborts creation with a business exception
     * instead of leaving a range with no model.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
        if (IDUtils.isNull(id)){
            Long model = (Long) getView().getFormShowParameter().getCustomParam("model");
            if (IDUtils.isNull(model)){
                throw new KDBizException(ResManager.loadKDString("体系为空，请联系管理员", "CentralRangePlugin_1", "epm-eb-formplugin"));
            }
            getModel().setValue("model", model);
        }

    }

    /**
     * presetDimension runs first so a bound record with a business model but an empty grid gets
     * its fixed entity row. For models that ModelUtil.isBGModel accepts, the business model field
     * is hidden. On a new record it is filled with the business model of the current model, and
     * the dirty flag is cleared so that automatic fill does not count as a user change.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.presetDimension();
        Long modelId=this.getModelId();
        boolean isbg= ModelUtil.isBGModel(modelId);
        if(isbg){
            Object id = this.getModel().getValue("id");
            if(IDUtils.isNull(IDUtils.toLong(id))){
                DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id", new QFilter("model", "=", modelId).toArray());
                this.getModel().setValue("bizmodel", object.getLong("id"));
                this.getModel().setDataChanged(false);
            }
            this.getView().setVisible(false,"bizmodel");
        }
    }

    /**
     * Finds the schemes that belong to this range and asks CentralRelationService whether any of
     * them already has relations. If so, the dimension grid and business model are locked and the
     * schemes' entity ids are cached for the save check. Otherwise only the fixed cells are
     * locked, through setEntryEntityEnable.
     */
    @Override
    public void afterLoadData(EventObject e) {
        Object id = this.getModel().getValue("id");
        CentralRelationService instance = CentralRelationService.getInstance();

        DynamicObjectCollection centralSchemes = QueryServiceHelper.query("eb_centralrelscheme", "id,entity", new QFilter("centralrange", "=",
                IDUtils.toLong(id)).toArray());
        if (CollectionUtils.isNotEmpty(centralSchemes)) {
            Set<Long> entityIdSet = new HashSet<>(centralSchemes.size());
            Set<Long> schemeIdSet = new HashSet<>(centralSchemes.size());
            for (DynamicObject scheme : centralSchemes) {
                entityIdSet.add(scheme.getLong("entity"));
                schemeIdSet.add(scheme.getLong("id"));
            }

            // queryRelationByScheme gets every scheme id at once, so a single scheme with
            // relations is enough to lock the whole layout.
            boolean exists = instance.queryRelationByScheme(schemeIdSet);
            if (exists) {
                //如果存在选定了组织维度成员的，不允许修改维度和维度视图列头
                this.getView().setEnable(false, "add_dim", "del_dim", "bizmodel", "entryentity");
                //缓存
                this.getPageCache().put("entityIdSet", SerializationUtils.serializeToBase64(entityIdSet));
            } else {
                this.setEntryEntityEnable();
            }
        } else {
            this.setEntryEntityEnable();
        }


    }

    /**
     * Locks the dimension cell of row 0, which must stay the entity dimension, and the view cell
     * of the first Account row, because save accepts an Account row without a view. It stops at
     * the first Account row since the dimension picker excludes dimensions already in the grid.
     */
    private void setEntryEntityEnable() {
        this.getView().setEnable(false, 0, "dimension");

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            String number = object.getString("dimension.number");
            if (SysDimensionEnum.Account.getNumber().equals(number)) {
                this.getView().setEnable(false, i, "dimensionview");
                break;
            }
        }
        Long modelId=this.getModelId();
        boolean isbg= ModelUtil.isBGModel(modelId);
        if(isbg){
            this.getView().setVisible(false,"bizmodel");
        }
    }

    /**
     * Acts only when a business model is set and the grid is empty, so it never overwrites rows
     * the user built. It inserts row 0 with the model's entity dimension from the model cache. It
     * fills that row's view with the business model's edit view for the entity dimension and locks
     * the dimension cell. Row 0 is the row that itemClick refuses to delete and that the
     * entityrange picker reads.
     */
    private void presetDimension() {
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isNotNull(bizModelId)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (CollectionUtils.isEmpty(entryEntity)) {
                this.getModel().insertEntryRow("entryentity", 0);
                //预设维度，固定维度：组织维度
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
                //获取设置的业务模型基础视图
                Map<String, Long> editViewIds = BusinessModelServiceHelper.getEditViewIds(bizModelId);
                Long editView = editViewIds.get(SysDimensionEnum.Entity.getNumber());
                //指定默认设置0行0列
                this.getModel().setValue("dimension", dimension.getId(), 0);
                this.getView().setEnable(false, 0, "dimension");
                this.getModel().setValue("dimensionview", editView);
            }
        }

    }

    /**
     * Every picker except bizmodel is refused with a tip until a business model is chosen, because
     * all the filters below depend on it. Every picker that passes is restricted to the current
     * model before the field-specific rules run.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        Long bizModelId = this.getBizModelId();
        if (!"bizmodel".equals(name) && IDUtils.isNull(bizModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型再操作。", "CentralRangePlugin_2", "epm-eb-formplugin"));
            evt.setCancel(true);
            return;
        }

        List<QFilter> qFilters = evt.getCustomQFilters();
        Long modelId = this.getModelId();
        qFilters.add(new QFilter("model", "=", modelId));
        int row = evt.getRow();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        switch (name) {
            case "dimension":
                // Candidates are the dimensions of the chosen business model. Dimensions already
                // in the grid are removed by the "not in" filter added below.
                List<Dimension> dimensionList = modelCacheHelper.getDimensionListByBusModel(bizModelId);
                Set<Long> dimensionIds = new HashSet<Long>(16);

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                Set<Long> hasSelectDimIds = new HashSet<>(entryEntity.size());
                for (DynamicObject dynamicObject : entryEntity) {
                    hasSelectDimIds.add(dynamicObject.getLong("dimension.id"));
                }
                //只保留科目维度和非系统预置的维度
                for (Dimension dimension : dimensionList) {
                    // A null enum means a user-defined dimension, which is kept; a preset
                    // dimension is kept only when it is Account. So with Entity already in row 0,
                    // a business model with Entity, Account and a custom dimension offers Account
                    // and the custom one.
                    SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimension.getNumber());
                    if (enumByNumber != null && SysDimensionEnum.Account != enumByNumber) {
                        continue;
                    }
                    dimensionIds.add(dimension.getId());
                }

                FormShowParameter formShowParameter = evt.getFormShowParameter();
                // The selection is sent to closedCallBack under "addDimBack" so one pick can add
                // several rows there, rather than only filling the current cell.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "addDimBack"));
                qFilters.add(new QFilter("id", "in", dimensionIds));
                //过滤已选择的
                qFilters.add(new QFilter("id", "not in", hasSelectDimIds));
                break;
            case "dimensionview":
                // A view is only meaningful for a chosen dimension, so an empty dimension cell on
                // the clicked row cancels the picker with a tip.
                DynamicObject entryentity = this.getModel().getEntryRowEntity("entryentity", row);
                DynamicObject dimensionObj = entryentity.getDynamicObject("dimension");
                if (dimensionObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择维度再操作。", "CentralRangePlugin_3", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                qFilters.add(new QFilter("model", "=", modelId));
                //获取设置的业务模型基础视图

                Map<String, Long> editViewIds = BusinessModelServiceHelper.getEditViewIds(this.getBizModelId());
                Long editView = editViewIds.get(dimensionObj.getString("number"));
                // Only the business model's edit view for this dimension number, or views whose
                // parent is that edit view, can be picked.
                qFilters.add(new QFilter("id", "=", editView).or("parent", "=", editView));
                break;
            case "entityrange":
                // The organization range always follows the view on row 0, the fixed entity row,
                // whatever row the event came from.
                DynamicObject entityRow = this.getModel().getEntryRowEntity("entryentity", 0);
                DynamicObject dimensionview = entityRow.getDynamicObject("dimensionview");
                if (dimensionview == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图再操作。", "CentralRangePlugin_4", "epm-eb-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                Long baseViewIdOnDim = modelCacheHelper.getBaseViewIdOnDim(SysDimensionEnum.Entity.getNumber());
                long viewId = dimensionview.getLong("id");

                // The stored range keeps member ids in fbasedataid_id. When row 0 uses a view
                // other than the entity dimension's base view, those ids are swapped for the ids
                // of the eb_viewmember records whose memberid matches. This lets the view-based
                // picker preselect the current members.
                if (!baseViewIdOnDim.equals(viewId)) {
                    MulBasedataDynamicObjectCollection originalValue = (MulBasedataDynamicObjectCollection) evt.getOriginalValue();
                    Set<Long> memberIds = originalValue.stream().map(dynamicObject1 -> dynamicObject1.getLong("fbasedataid_id")).collect(Collectors.toSet());
                    QFilter qFilter = new QFilter("memberid", "in", memberIds);
                    Map<Object, DynamicObject> viewMemberMap = BusinessDataServiceHelper.loadFromCache(EntityMetadataCache.getDataEntityType("eb_viewmember"), qFilter.toArray());
                    // The original value is cleared and rebuilt in place, so the picker opened
                    // below sees the converted ids.
                    originalValue.clear();
                    for (Object id : viewMemberMap.keySet()) {
                        DynamicObject object = originalValue.addNew();
                        object.set("fbasedataid_id", id);
                    }

                }
                //组织范围固定按组织维度打开F7
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.
                        getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
                f7Param.addCustomFilter(qFilters);
                f7Param.setBusModelId(bizModelId);
                f7Param.setViewId(viewId);
                f7Param.setMultiSelect(true);
                f7Param.setVerifyPermission(true);
                NewF7Utils.openF7(evt, f7Param);
                break;
            default:
                break;
        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so each branch handles one field and one row.
        Object newValue = e.getChangeSet()[0].getNewValue();

        // A new business model makes the old dimension rows and organizations meaningless, so both
        // are cleared. The entity row is preset again only when a model was chosen, not when it
        // was emptied.
        if ("bizmodel".equals(name)) {
            // 1、清空实体范围字段和维度分录
            this.getModel().setValue("entityrange", null);
            this.getModel().deleteEntryData("entryentity");

            // 2、重新预设组织维度
            if (newValue != null) {
                this.presetDimension();
            }

        } else if ("dimension".equals(name)) {
            // 1、清空维度视图
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing the row's view first ensures a view from the previous dimension never stays
            // with the new one.
            this.getModel().setValue("dimensionview", null, rowIndex);


            // 2、带出维度默认视图
            if (newValue instanceof DynamicObject) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
                Dimension dimension = modelCacheHelper.getDimension(Long.valueOf(((DynamicObject) newValue).getLong("id")));
                // An Account row needs no view, so its view cell is locked and left empty. Any
                // other dimension gets the default view from getViewIds(bizModel, true), and the
                // cell is unlocked for edits.
                if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
                    this.getView().setEnable(false, rowIndex, "dimensionview");
                } else {
                    //获取设置的业务模型基础视图
                    Map<String, Long> viewIds = BusinessModelServiceHelper.getViewIds(this.getBizModelId(), true);
                    Long viewId = viewIds.get(dimension.getNumber());
                    this.getModel().setValue("dimensionview", viewId, rowIndex);
                    this.getView().setEnable(true, rowIndex, "dimensionview");
                }

            }


        } else if ("dimensionview".equals(name)) {
            // 组织视图变化时清空实体范围字段
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Only a view change on row 0 clears the organization range, because the range members
            // are picked under that view.
            if (rowIndex == 0) {
                this.getModel().setValue("entityrange", null);
            }
        }


    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Deleting nothing only shows a tip. If the selection includes row 0 at all, the whole
        // deletion is refused, so no rows are removed.
        if ("del_dim".equals(itemKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。",
                        "CentralRangePlugin_5", "epm-eb-formplugin"));
                return;
            }
            for (int selectRow : selectRows) {
                if (selectRow == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("组织维度不可删除，请重新选择。",
                            "CentralRangePlugin_6", "epm-eb-formplugin"));
                    return;
                }
            }
            this.getModel().deleteEntryRows("entryentity", selectRows);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // A null return means the picker was closed without a choice, so nothing changes.
        if ("addDimBack".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // The grid still counts the row being replaced, so the limit is 11 before the swap
                // and 10 after. For example, with 5 rows and 7 picks, 5 + 7 = 12 is refused, while
                // 6 picks give 11, which passes and ends with 4 + 6 = 10 rows.
                if (listSelectedRows.size() + entryEntity.size() > 11) {
                    this.getView().showTipNotification(ResManager.loadKDString("归口管理维度不能超过10个", "CentralRangePlugin_7", "epm-eb-formplugin"));
                    return;
                }

                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // The row selected in the grid is removed and one new row is appended for each
                // pick, so one placeholder row can expand into several dimension rows.
                this.getModel().deleteEntryRow("entryentity", selectRows[0]);

                int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", listSelectedRows.size());
                for (int i = 0; i < rows.length; i++) {
                    this.getModel().setValue("dimension", listSelectedRows.get(i).getPrimaryKeyValue(), rows[i]);
                }

            }

        }
    }

    /**
     * A save runs the checks below only while "needValid" is empty. The re-save that
     * confirmCallBack starts sets it and passes straight through, since that callback has already
     * done the scheme updates.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opType = ((FormOperate) args.getSource()).getType();
        
        //确认后再次保存时不再校验
        String needValid = this.getPageCache().get("needValid");
        if ("save".equals(opType) && StringUtils.isEmpty(needValid)) {

            //保存前校验所选维度时，如果 维度 维度视图没有填写的，都提示
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            //需要删除的行号
            List<Integer> emptyRows = new ArrayList<>(entryEntity.size());
            // A row with a dimension other than Account but no view stops the save at once. Rows
            // with no dimension are not errors; they are collected and removed before saving.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String dimensionNumber = dynamicObject.getString("dimension.number");
                if (StringUtils.isNotEmpty(dimensionNumber)) {
                    DynamicObject dimensionView = dynamicObject.getDynamicObject("dimensionview");
                    if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
                        //如果时科目，维度视图可以为空，，
                    } else {
                        //维度视图为空
                        if (dimensionView == null) {
                            this.getView().showTipNotification(ResManager.loadKDString("请按要求填好维度视图。",
                                    "CentralRangePlugin_8", "epm-eb-formplugin"));
                            args.setCancel(true);
                            return;
                        }
                    }
                } else {
                    emptyRows.add(i);
                }

            }
            // deleteEntryRows takes an int array, so the collected indexes are copied out; an
            // empty array removes nothing.
            int[] array = new int[emptyRows.size()];
            for (int i = 0; i < emptyRows.size(); i++) {
                array[i] = emptyRows.get(i);
            }
            // 删除空行
            this.getModel().deleteEntryRows("entryentity", array);

            // 保存时 校验同一业务模型* 只允许生效一个归口管理范围
            boolean status = dataEntity.getBoolean("status");
            // 确认标识
            StringBuilder confirmMsg = new StringBuilder();
            boolean needConfirm = false;
            // An enabled range is refused when another enabled range exists for the same model and
            // business model. For BG models the tip refers to the model instead of the business
            // model.
            if (status) {
                Long modelId = this.getModelId();
                QFilter qFilter = new QFilter("model", "=", modelId);
                long bizModelId = dataEntity.getLong("bizmodel.id");
                qFilter.and(new QFilter("bizmodel", "=", bizModelId));
                qFilter.and("status", "=", true);
                long id = dataEntity.getLong("id");
                // The record's own id is excluded, so re-saving a range that is already enabled
                // does not count itself as the conflict.
                if (IDUtils.isNotNull(id)) {
                    qFilter.and("id", "!=", id);
                }
                boolean exists = QueryServiceHelper.exists("eb_centralrelrange", qFilter.toArray());
                if (exists) {
                    String msg = ResManager.loadKDString("同一业务模型只允许存在一个生效的归口管理范围",
                            "CentralRangePlugin_9", "epm-eb-formplugin");
                    if(ModelUtil.isBGModel(modelId)){
                        msg= ResManager.loadKDString("同一体系只允许存在一个生效的归口管理范围",
                                "CentralRangePlugin_10", "epm-eb-formplugin");
                    }
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }
            } else {
                //如果状态 未启用，检查已生效的归口范围下的归口方案是否被审批类型引用
                Object id = this.getModel().getValue("id");
                QFilter qFilter = new QFilter("id", "=", id);
                qFilter.and("bizmodel","=",this.getBizModelId());
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("eb_centralrelrange", "id,status", qFilter.toArray());
                if (dynamicObject != null && dynamicObject.getBoolean("status")) {
                    DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralrelscheme", "id", new QFilter("centralrange", "=", id).toArray());
                    Set<Long> centralSchemeIds = Arrays.stream(load).map(dynamicObject1 -> dynamicObject1.getLong("id")).collect(Collectors.toSet());

                    //归口方案被审批类型引用时，需确认是否禁用
                    Set<String> approveTypeNameByCentralSchema = ApproveTypeUtils.getInstance().getApproveTypeNameByCentralSchema(centralSchemeIds);
                    if (CollectionUtils.isNotEmpty(approveTypeNameByCentralSchema)) {
                        //提示框
                        String msg = ResManager.loadResFormat("管理范围下有归口关系方案被审批类型引用，是否禁用？引用审批类型：%1；", 
                                "CentralRangePlugin_11", 
                                "epm-eb-formplugin", new Object[]{String.join(";", approveTypeNameByCentralSchema)});
                        confirmMsg.append(msg);
                        needConfirm=true;
                    }
                }
            }

            // The cached entity set exists only when afterLoadData found schemes with relations.
            DynamicObjectCollection entityRange = dataEntity.getDynamicObjectCollection("entityrange");
            String entityIdSetStr = this.getPageCache().get("entityIdSet");
            if (StringUtils.isNotEmpty(entityIdSetStr)) {
                Set<Long> entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(entityIdSetStr);
                Set<Long> collect = entityRange.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                // Adding organizations is allowed without asking; removing any cached one needs
                // confirmation. For example, cached {A, B} with a new range {A, C} asks, while {A,
                // B, C} does not.
                if (!collect.containsAll(entityIdSet)) {
                    needConfirm=true;
                    confirmMsg.append(ResManager.loadKDString("变更归口管理组织范围将会清空对应归口关系方案，请确认是否操作。",
                            "CentralRangePlugin_12", "epm-eb-formplugin"));
                }
            }
            // Both messages are joined into one Yes/No dialog, and this save is cancelled; a Yes
            // answer saves again from confirmCallBack.
            if (needConfirm) {
                this.getView().showConfirm(confirmMsg.toString(), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("saveRangeConfirm", this));
                args.setCancel(true);
            } else {
                // 发布后的更新方案的状态
                long id = this.getModel().getDataEntity().getLong("id");
                QFilter qFilter = new QFilter("centralrange", "=", id);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralrelscheme", "id,entity", qFilter.toArray());
                Set<Long> allCentralSchemes = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
                ApproveTypeUtils.getInstance().updateCentralRelationStatus(allCentralSchemes, status);
                if (!status) {
                    //如果是禁用，更新归口关系的是否被引用字段
                    CentralRelationService.getInstance().updateCentralRelationStatus(id);
                }
            }
        }else if("newentry".equals(opType)){
            Long bizModelId=this.getBizModelId();
            if(IDUtils.isNull(bizModelId)){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择业务模型再操作。",
                        "CentralRangePlugin_2", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Adding a row is cancelled once the grid already holds 10 rows, the same cap that
            // closedCallBack applies.
            if(entryEntity.size()==10){
                this.getView().showTipNotification(ResManager.loadKDString("归口管理维度不能超过10个",
                        "CentralRangePlugin_7", "epm-eb-formplugin"));
                args.setCancel(true);
            }

        }
        
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String  callBackId=event.getCallBackId();
        if("saveRangeConfirm".equals(callBackId)){
            MessageBoxResult result = event.getResult();
            // Answering No does nothing more, so the save cancelled in beforeDoOperation stays
            // cancelled.
            if( MessageBoxResult.Yes == result ){
                Set<Long> entityIdSet = new HashSet<>(16);
                String entityIdSetStr = this.getPageCache().get("entityIdSet");
                if (StringUtils.isNotEmpty(entityIdSetStr)) {
                    entityIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(entityIdSetStr);
                }

                DynamicObjectCollection entityRange = this.getModel().getDataEntity().getDynamicObjectCollection( "entityrange");
                Set<Long> collect = entityRange.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
                //仍在范围内的组织不用删除对应的归口方案
                entityIdSet.removeAll(collect);

                long id = this.getModel().getDataEntity().getLong("id");
                QFilter qFilter = new QFilter(
                        "centralrange", 
                        "=", 
                        id);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_centralrelscheme", "id,entity", qFilter.toArray());
                Set<Long> allCentralSchemes = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toSet());
                // The lambda below needs an effectively final variable, and entityIdSet may have
                // been reassigned above.
                Set<Long> finalEntityIdSet = entityIdSet;
                Set<Long> updateCentralSchemes = dynamicObjects
                        .stream()
                        .filter(dynamicObject -> finalEntityIdSet.contains(dynamicObject.getLong("entity")))
                        .map(dynamicObject -> dynamicObject.getLong("id"))
                        .collect(Collectors.toSet());

                //删掉归口方案
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_centralrelscheme"), updateCentralSchemes.toArray());
                //删掉这些方案下的归口关系
                CentralRelationService instance = CentralRelationService.getInstance();
                instance.delCentralRelation(updateCentralSchemes);
                //删除归口关系引用的基础资料数据
                instance.delCentralRelationRelationMemberQuote(new ArrayList<>(updateCentralSchemes));

                ApproveTypeUtils.getInstance().deleteCentralRelation(updateCentralSchemes);

                // 发布后的更新方案的状态
                boolean status = this.getModel().getDataEntity().getBoolean("status");
                // Statuses are updated for all of the range's schemes, read before the deletions
                // above, matching what beforeDoOperation does on the path with no confirmation.
                ApproveTypeUtils.getInstance().updateCentralRelationStatus(allCentralSchemes, status);
                if (!status) {
                    //如果是禁用，更新归口关系的是否被引用字段
                    instance.updateCentralRelationStatus(id);
                }

                // Removing the cached set and setting "needValid" make the re-invoked save skip
                // the checks, so the same dialog does not appear again.
                this.getPageCache().remove("entityIdSet");
                
                //放行保存操作
                this.getPageCache().put("needValid","false");
                this.getView().invokeOperation("save");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Runs only after a successful save. The new id goes to the parent before the success tip
        // and log entry, and then this form closes.
        if ("save".equals(operateKey) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CentralRangePlugin_13", "epm-eb-formplugin"));

            this.writeLog(
                    ResManager.loadKDString("保存", "CentralRangePlugin_14", "epm-eb-formplugin"), 
                    ResManager.loadKDString("归口管理范围保存成功", "CentralRangePlugin_15", "epm-eb-formplugin"));
            this.getView().close();
        }
    }
    
    /**
     * The field may hold a plain Long or a loaded object, depending on how it was set. It returns
     * 0L when empty or of another type, and callers test it with IDUtils.isNull or isNotNull.
     */
    private Long getBizModelId() {
        Object bizmodel = this.getModel().getValue("bizmodel");
        if (bizmodel != null) {
            if (bizmodel instanceof Long) {
                return (Long) bizmodel;
            } else if (bizmodel instanceof DynamicObject) {
                return ((DynamicObject) bizmodel).getLong("id");
            }
        }
        return 0L;
    }
    
    /**
     * Reads the model field the same way as getBizModelId, returning 0L when it is unset.
     */
    @Override
    public Long getModelId() {
        Object model = this.getModel().getValue("model");
        if (model != null) {
            if (model instanceof Long) {
                return (Long) model;
            } else if (model instanceof DynamicObject) {
                return ((DynamicObject) model).getLong("id");
            }
        }
        return 0L;
    }
}
