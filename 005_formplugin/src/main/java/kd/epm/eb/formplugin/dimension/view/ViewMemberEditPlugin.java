/*
 * Backs the dialog that creates or edits one member of a dimension view. For a new member it reads
 * the model and parent id passed by the caller and fills defaults from the parent: next level,
 * next sort order, leaf flag, dimension and view. Before save it checks the number's format and
 * uniqueness for non-Entity dimensions, and the intercompany and merge-node rules for saved Entity
 * members. It then builds the long number from the parent's and runs a reference check. After a
 * successful save it clears the parent's leaf flag and refreshes cube views; for Entity members it
 * also creates or deletes the child offset-entry row and adds it to or drops it from the cube.
 */
package kd.epm.eb.formplugin.dimension.view;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.ViewUsageEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 编辑视图成员
 */
public class ViewMemberEditPlugin extends AbstractBasePlugin {

    private static final String MODEL = "model";
    private static final String PLONGNNUMBER = "pLongNumber";
    private static final String ISINNERORG = "isinnerorg";
    private static final String ISOUTERORG = "isouterorg";
    /**
     * Page-cache key under which setEntityMemberFieldsShow stores the code returned by
     * getICmembInfo; nothing is cached when that code is null.
     */
    protected static final String ICMEMBINFO = "ICMEMBINFO";
    /**
     * Used both as the merge-node field name and as the control key passed to setEnable and
     * setVisible.
     */
    protected static final String MERGERNODE = "mergernode";
    private static final String LONG_NUMBER_FIELD = "longnumber";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id arrives as a String custom parameter; it is cached and also written into
        // the model reference field, which getModelId later reads back.
        String modelId = (String) getView().getFormShowParameter().getCustomParam(MODEL);
        getPageCache().put(MODEL, modelId);
        getModel().setValue(MODEL, modelId);
        String parentId = (String) getView().getFormShowParameter().getCustomParam("parentId");
        // Without a parent id no defaults are filled, so the form stays open with an empty parent,
        // dimension and view.
        if (StringUtils.isEmpty(parentId)) {
            getView().showTipNotification(ResManager.loadKDString("获取父节点失败", "ViewMemberEditPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        getPageCache().put("parentId", parentId);
        // Long.parseLong throws NumberFormatException if the parameter is not a plain decimal
        // number.
        setDefaultValue(Long.parseLong(parentId));
    }

    @Override
    public Long getModelId() {
        // Reads the id property of the model reference field, which is set in afterCreateNewData
        // for new members or comes with the loaded data for existing ones.
        return (Long)this.getValue(MODEL, "id");
    }

    @Override
    public void afterLoadData(EventObject e) {
        setEntityMemberFieldsShow();
        // A view counts as an analysis view when its usage string equals the index of
        // ViewUsageEnum.ANALYSIS.
        boolean isAnalysisView = ViewUsageEnum.ANALYSIS.getIndex().equals(((DynamicObject) getModel().getValue("view")).getString("usage"));
        // The member numbered Entity, and every member of an analysis view, cannot change its
        // intercompany flags or merge-node flag.
        if ("Entity".equals(getModel().getValue("number")) || isAnalysisView) {
            getView().setEnable(Boolean.FALSE, new String[]{"isinnerorg", "isouterorg", "mergernode"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        getView().setVisible(isNeedShowSimpleName(), new String[]{"simplename"});
        // The inner and outer intercompany flags are hidden on new EB forms, as decided by
        // isNewEbForm in the base class.
        getView().setVisible(!isNewEbForm(), new String[]{"isinnerorg", "isouterorg"});

        // The merge-node control is hidden for new-EB models even when it was left enabled in
        // afterLoadData.
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            //隐藏合并节点
            getView().setVisible(false, new String[]{"mergernode"});
        }
    }

    /**
     * 控制别名字段的显示
     *
     * @return true 显示 / false 隐藏
     */
    private boolean isNeedShowSimpleName() {
        String dimNum = (String) getValue("dimension", "number");
        // True for the Entity dimension, and for any dimension number that
        // SysDimensionEnum.include(dimNum, true) rejects; any other system dimension hides the
        // alias field.
        return SysDimensionEnum.Entity.getNumber().equals(dimNum) || !SysDimensionEnum.include(dimNum, true);
    }

    /**
     * 是否显示单位相关的字段、尤其是公司间属性
     */
    private void setEntityMemberFieldsShow() {
        // Runs only for saved members of the Entity dimension; other members keep the default tab
        // and control state.
        if (isEntityViewMembEdit()) {
            String icMembInfo = getICmembInfo();
            if (icMembInfo != null) {
                getPageCache().put(ICMEMBINFO, icMembInfo);
            }
            // The cast unboxes the field value, so isoffsetentry must hold a non-null Boolean
            // here.
            boolean isoffsetentry = (boolean) getModel().getValue("isoffsetentry");
            if (isoffsetentry) { //如果打开的是公司间明细，则隐藏成员属性页签
                getView().setVisible(false, "flexpanelap4");
            } else {
                getView().setVisible(true, "flexpanelap4");
            }
            //叶子节点不可设置合并节点
            boolean isleaf = (boolean) getModel().getValue("isleaf");
            // Leaf members get the merge-node control disabled; for non-leaf members its
            // enablement is left unchanged.
            if (isleaf) {
                getView().setEnable(false, new String[]{MERGERNODE});
            }
        }
    }

    /**
     * 设置默认字段
     *
     * @param parentId 父节点ID
     */
    private void setDefaultValue(long parentId) {
        // The parent row is loaded in full so that its level, long number, dimension and view can
        // be copied to the new member.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "eb_viewmember");
        if (parent == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("上级节点不存在或已被删除，请返回后重试",
                            "ViewMemberEditPlugin_1", "epm-eb-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = getModel();
        //合并方式
        dataModel.setValue("aggoprt", "1");
        //成员ID
        dataModel.setValue("memberid", 0L);
        //层级默认为父节点层级+1
        dataModel.setValue("level", parent.getInt("level") + 1);
        //序号默认比同层级最大序号大1
        int maxDseq = getMaxDseq(parentId) + 1;
        dataModel.setValue("dseq", maxDseq);
        //叶子节点
        dataModel.setValue("isleaf", true);
        //成员来源
        dataModel.setValue("membersource", "1");
        //父节点、维度、视图
        dataModel.setValue("parent", parentId);
        dataModel.setValue("dimension", parent.get("dimension.id"));
        dataModel.setValue("view", parent.get("view.id"));

        // Caches the parent's long number under pLongNumber.
        getPageCache().put(PLONGNNUMBER, parent.getString("longnumber"));

    }

    /**
     * 获取同层级成员的最大dseq
     *
     * @param parentId 父节点ID
     * @return 最大dseq，无成员时为0
     */
    private int getMaxDseq(long parentId) {
        QFilter qFilter = new QFilter("parent", "=", parentId);
        // Sorting by dseq descending and limiting to one row returns the row with the highest dseq
        // directly, so no scan over all children is needed.
        DynamicObjectCollection maxDseq = QueryServiceHelper.query("eb_viewmember", "dseq", new QFilter[]{qFilter}, "dseq desc", 1);
        if (maxDseq != null && maxDseq.size() > 0) {
            return maxDseq.get(0).getInt("dseq");
        }
        return 0;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The operation type decides the branch: save runs the validations below, close only
        // resets the changed flag.
        String opType = ((FormOperate) args.getSource()).getType();
        if ("save".equals(opType)) {
            //校验新增的内部往来组织成员下级和上级不能有内部往来组织
            IDataModel dataModel = getModel();
            // Both Entity checks only set cancel on args and do not return, so the remaining save
            // checks below still run in the same call.
            if (isEntityViewMembEdit()) {
                validateNodeIsOnlyInnerOrg(dataModel, args);
                offsetRuleValidate(args);
            }
            DynamicObject model = (DynamicObject) dataModel.getValue("model");
            // A missing model reference cancels the save before any query that needs the model id.
            if (model== null) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("读取体系失败，请返回后重试", "ViewMemberEditPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject dimension = (DynamicObject) dataModel.getValue("dimension");
            Long modelId = model.getLong("id");
            String number = (String) dataModel.getValue("number");
            Object id = dataModel.getValue("id");
            // A true result from CheckStringsUtil.check counts as an invalid number and cancels
            // the save; 5000 is passed along with the message. Entity members skip this check.
            if (!isEntityViewMembEdit() && CheckStringsUtil.check(number)){
                getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字和半角字母，不可以数字开头，请修改后重试", "ViewMemberEditPlugin_3", "epm-eb-formplugin", new Object[0]),5000);
                args.setCancel(true);
                return;
            }
            // The uniqueness filter matches the same number within the same model, across all
            // views and dimensions of that model.
            QFBuilder qb = new QFBuilder();
            qb.add("model","=",modelId);
            qb.add("number", "=", number);
            // When id is a Long, the member's own row is excluded, so saving an existing member
            // with an unchanged number does not match itself.
            if(id instanceof Long){
                qb.add(new QFilter("id", "!=", id));
            }

            // A duplicate number cancels the save but does not return, so the long number below is
            // still written.
            if (!isEntityViewMembEdit() && QueryServiceHelper.exists("eb_viewmember", qb.toArrays())) {

                getView().showTipNotification(ResManager.loadKDString("同一体系下已存在相同编码的视图成员", "ViewMemberEditPlugin_4", "epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
            }

            String pLongNumber = (String) getValue("parent", LONG_NUMBER_FIELD);
            // For example, a parent long number "A!B" and number "C" give "A!B!C"; with no parent
            // long number the number alone is used.
            getModel().setValue(LONG_NUMBER_FIELD, pLongNumber == null ? number : pLongNumber + "!" + number);
            //既不是内部也不是外部往来组织时，校验成员是否已被引用
            if (getModel().getValue("isinnerorg") != null && !(boolean) getModel().getValue("isinnerorg") && getModel().getValue("isouterorg") != null && !(boolean) getModel().getValue("isouterorg")) {
                CheckQuote checkQuote = QuoteBuilder.build(modelId, dimension.getLong("id"), (Long) getModel().getValue("id"));
                Set<Long> _memberIds = MemberQuote.get().checkDataQuote(checkQuote);
                if (!_memberIds.isEmpty()) {
                    throw new KDBizException(ResManager.loadKDString("当前往来组织成员已经被引用，请检查。", "ViewMemberEditPlugin_5", "epm-eb-formplugin", new Object[0]));
                }
            }

        } else if ("close".equals(opType)){
            //关闭时取消“数据修改提示”
            getModel().setDataChanged(false);
        }
    }

    /**
     * 校验新增的内部往来组织成员下级和上级不能有内部往来组织
     */
    private void validateNodeIsOnlyInnerOrg(IDataModel dataModel, BeforeDoOperationEventArgs e) {
        // String.valueOf turns null into "null", so only a true value starts the check.
        String isinnerorgVal = String.valueOf(dataModel.getValue("isinnerorg"));
        if ("true".equals(isinnerorgVal)) {
            String longNumber = String.valueOf(dataModel.getValue(LONG_NUMBER_FIELD));
            String isleaf = String.valueOf(dataModel.getValue("isleaf")); //是否为叶子节点
            // 按长编码拆分出各级节点编码
            Set<String> nodeNumberSet = MemberServiceHelper.longNumberTokenizer(longNumber);
            // Only the model is filtered, so ancestor numbers and descendant long numbers are
            // matched across the whole model, not only the current view.
            QFilter qFilter = new QFilter(MODEL, "=", getModelId());
            QFilter orFilter = null;
            // With no tokens, only descendants are searched, by long-number prefix.
            if (nodeNumberSet.isEmpty()) {
                //增加过滤条件：数据表中是否存在该节点的下级节点
                qFilter.and("longnumber", "like", longNumber + "!" + "%");
            } else {
                orFilter = new QFilter("number", "in", nodeNumberSet);
                // For a leaf only the ancestor numbers are searched; for a non-leaf, descendants
                // are added with OR.
                if (!"true".equals(isleaf)) {//不是叶子节点
                    //增加过滤条件：数据表中是否存在该节点的下级节点
                    orFilter.or("longnumber", "like", longNumber + "!" + "%");
                }
            }
            if (orFilter != null) {
                qFilter.and(orFilter);
            }
            //当前节点及其上级或该节点的下级中是否有“内部往来组织”
            qFilter.and(ISINNERORG, "=", true);
            // Any matching row flagged as an inner intercompany organization blocks the save with
            // an error and a cancel.
            boolean exists = QueryServiceHelper.exists("eb_viewmember", qFilter.toArray());
            if (exists) {
                getView().showErrorNotification(ResManager.loadKDString("该组织的上级或下级中已有内部往来组织，不能再将其设置为内部往来组织。", "ViewMemberEditPlugin_7", "epm-eb-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    /**
     * 取消合并节点或内部往来组织属性时，校验是否已被抵销规则或抵销分录使用
     */
    private void offsetRuleValidate(BeforeDoOperationEventArgs e) {
        Object idObj = getModel().getValue("id");
        // Only saved members are checked; a null or zero id skips the whole check, since there are
        // no stored values to compare with.
        if (null != idObj && Long.parseLong(idObj.toString()) != 0) {
            long id = Long.parseLong(idObj.toString());
            QFilter qFilter = new QFilter("id", "=", id);

            // Loads the stored flags so they can be compared with the values being saved.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_viewmember", "id,number,name,mergernode,view.id,isinnerorg", qFilter.toArray());

            boolean oldMergerNode = dynamicObject.getBoolean("mergernode"); //编辑前：是否为合并节点
            boolean oldIsInnerOrg = dynamicObject.getBoolean("isinnerorg"); //编辑前：是否为内部往来组织
            // String.valueOf followed by Boolean.parseBoolean makes a null form value count as
            // false.
            String newMergerNode = String.valueOf(getModel().getValue(MERGERNODE)); //编辑后：是否为合并节点
            String newIsInnerOrg = String.valueOf(getModel().getValue("isinnerorg"));//编辑后：是否为内部往来组织

            boolean mergerNodeChanged = oldMergerNode != Boolean.parseBoolean(newMergerNode);
            boolean isInnerOrgChanged = oldIsInnerOrg != Boolean.parseBoolean(newIsInnerOrg);

            // Nothing is queried unless at least one of the two flags has changed.
            if (mergerNodeChanged || isInnerOrgChanged) {
                Long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
                Object memberid = getModel().getValue("memberid"); //成员ID
                Long orgViewId = dynamicObject.getLong("view.id");

                // Finds the business models of this model whose view entries include the member's
                // stored view; these limit the rule and offset-entry searches.
                DynamicObjectCollection busModels = QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[]{new QFilter("model", "=", modelId), new QFilter("viewentry.view.id", "=", orgViewId)});

                // Only turning the merge-node flag off is checked; turning it on is always allowed
                // here.
                if (mergerNodeChanged && oldMergerNode) {
                    //判断合并节点是否被抵消规则使用（目标组织使用）
                    QFilter qFilter1 = new QFilter("orgs.org.id", "=", Long.parseLong(memberid.toString()));
                    if (CollectionUtils.isNotEmpty(busModels)) {
                        qFilter1.and("busmodel", "in", busModels.stream().map(m -> m.getLong("id")).collect(Collectors.toSet()));
                    }
                    boolean exists = QueryServiceHelper.exists("eb_offsetrule", qFilter1.toArray());
                    if (exists) {
                        getView().showTipNotification(ResManager.loadKDString("该合并节点已在抵销规则中使用，请先在抵销规则中禁用。", "EntityMemberEdit_13", "epm-eb-formplugin", new Object[]{}));
                        e.setCancel(true);
                        // The return skips the inner intercompany check below once a rule conflict
                        // is found.
                        return;
                    } else {
                        //判断合并节点是否被抵销分录引用（范围组织引用）
                        if (busModels != null && busModels.size() > 0) {
                            QFilter qfModel = new QFilter("model", "=", modelId);
                            QFilter qfBusModel = new QFilter("busmodel", "in", busModels.stream().map(m -> m.getLong("id")).collect(Collectors.toSet()));
                            QFilter qfId = new QFilter("cslorg", "=", memberid);
                            boolean existOffsetData = QueryServiceHelper.exists("eb_offsetentry", new QFilter[]{qfModel, qfBusModel, qfId});
                            if (existOffsetData) {
                                getView().showTipNotification(ResManager.loadKDString("该合并范围组织（基准或编制视图）已生成抵销数据不能关闭合并节点属性。", "EntityMemberEdit_9", "epm-eb-formplugin", new Object[]{}));
                                e.setCancel(true);
                            }
                        }
                    }
                }

                // Only turning the inner intercompany flag off is checked; an existing offset
                // entry that names the member as either its own or its counterpart organization
                // blocks it.
                if (isInnerOrgChanged && oldIsInnerOrg) {
                    //判断内部往来组织节点是否被抵销数据引用
                    if (busModels != null && busModels.size() > 0) {
                        QFilter qfModel = new QFilter("model", "=", modelId);
                        QFilter qfBusModel = new QFilter("busmodel", "in", busModels.stream().map(m -> m.getLong("id")).collect(Collectors.toSet()));
                        QFilter qfId = new QFilter("entryentity.interorg", "=", memberid).or(new QFilter("entryentity.myorg", "=", memberid));
                        boolean existOffsetData = QueryServiceHelper.exists("eb_offsetentry", new QFilter[]{qfModel, qfBusModel, qfId});
                        if (existOffsetData) {
                            getView().showTipNotification(ResManager.loadKDString("该组织节点已在抵销分录中使用，不允许修改往来组织属性。", "EntityMemberEdit_14", "epm-eb-formplugin", new Object[]{}));
                            e.setCancel(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * 是否为编辑已有的组织维度视图成员
     *
     * @return 组织维度且已有ID时为true
     */
    private boolean isEntityViewMembEdit() {
        String dimNum = (String) getValue("dimension", "number");
        boolean result = false;
        if (dimNum != null) {
            // True only for the Entity dimension with a non-null id; any other dimension, or a
            // missing dimension number, gives false.
            if (dimNum.equals(SysDimensionEnum.Entity.getNumber()) && getModel().getValue("id") != null) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newVal = e.getChangeSet()[0].getNewValue();

        // Keeps the inner flag exclusive: setting it true clears both the outer flag and the
        // merge-node flag, even when only one of them was true.
        if (propName.equals(ISINNERORG)) {
                if (newVal.equals(true)) {
                    Object val = getModel().getValue(ISOUTERORG);
                    Object mergerValue = getModel().getValue(MERGERNODE);
                    if (val.equals(true) || mergerValue.equals(true)) {
                        getModel().setValue(ISOUTERORG, false);
                        getModel().setValue(MERGERNODE, false);
                    }
                }
        } else if (propName.equals(ISOUTERORG) || propName.equals(MERGERNODE)) {
            // The reverse rule: setting outer or merge node to true clears the inner flag, so with
            // merge node turned on while inner is true, inner becomes false.
            if (newVal.equals(true)) {
                Object val = getModel().getValue(ISINNERORG);
                if (val.equals(true)) {
                    getModel().setValue(ISINNERORG, false);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String opType = ((FormOperate) evt.getSource()).getType();
        // Post-save work runs only for a save that succeeded.
        if ("save".equals(opType) && evt.getOperationResult().isSuccess()) {
            DynamicObject parentOld = (DynamicObject) getModel().getValue("parent");
            // 将父级成员的叶子节点设为“否”
            if (parentOld != null) {
                // The parent is reloaded and written back only if it is still marked as a leaf, so
                // a parent that already has children is not saved again.
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentOld.getLong("id"), "eb_viewmember");
                if (parent.getBoolean("isleaf")) {
                    parent.set("isleaf", false);
                    SaveServiceHelper.save(new DynamicObject[]{parent});
                }
            }
            //检测cube
            Long modelId = getModelId();
            DynamicObject dataEntity =  getModel().getDataEntity();
            // Refreshes the cube view for the member's own dimension and view.
            CubeUtils.get().checkView(modelId,dataEntity.getLong("dimension.id"),dataEntity.getLong("view.id"));
            if (isEntityViewMembEdit()) {
                //新增/修改公司间视图成员后要调用公司间的 自动引入公司间下成员接口
                new ICViewMembUpdatePlugin(this).checkICViewMember();
                createOrDelOffsetEntry();
                //同步编制视图公司间体系
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
                qfBuilder.add("number", "=", "InternalCompany");
                DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "id", qfBuilder.toArray());
                if (dimension != null) {
                    Long dimensionId = dimension.getLong("id");
                    qfBuilder.clear();
                    qfBuilder.add("model", "=", modelId);
                    qfBuilder.add("dimension", "=", dimensionId);
                    // The matching view in the InternalCompany dimension is found by prefixing the
                    // current view's number, for example view "V1" maps to "IC_V1"; it is
                    // refreshed only when both the dimension and that view exist.
                    qfBuilder.add("number", "=", "IC_" + getModel().getDataEntity().getString("view.number"));
                    DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id", qfBuilder.toArray());
                    if (view != null) {
                        CubeUtils.get().checkView(modelId, dimensionId, view.getLong("id"));
                    }
                }

                this.handleOffsetEntity(getModel().getDataEntity());
            }
        }
    }


    /**
     * 根据合并节点属性，将抵消分录成员添加到 cube 或从 cube 中删除
     * @param dyTree 当前视图成员
     */
    private void handleOffsetEntity(DynamicObject dyTree) {
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(dyTree.getLong(MODEL+".id"), "epm_model");
        ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
        // The offset-entry row is found as a child of this member, flagged isoffsetentry, in the
        // same model and dimension.
        QFBuilder qf =new QFBuilder("parent","=",dyTree.getLong("id"));
        qf.add("isoffsetentry","=",true).add("model","=",model.getLong("id"));
        qf.add("dimension","=",dyTree.getLong("dimension.id"));
        DynamicObject offsetEntity = BusinessDataServiceHelper.loadSingleFromCache("eb_viewmember","id,number,dseq,aggoprt,parent,isleaf,storagetype",qf.toArray());
        // Cube members are added or dropped in every dataset tied to the member's view.
        List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, dyTree.getLong("view.id"));
        boolean mergernode = dyTree.getBoolean("mergernode");
        // Adds the offset-entry row only when the member is a merge node and that row exists; in
        // every other case the offset-entry member is dropped by name.
        if (mergernode && offsetEntity != null) { //合并节点且抵消分录存在时，添加抵消分录成员到 cube
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model),datasets,"Entity",  Member.of(Collections.singletonList(offsetEntity),false),config);
        } else { //否则从 cube 中删除抵消分录成员
            // The dropped name is the member number plus "offsetentry", for example "E01" gives
            // "E01offsetentry".
            ShrekOlapServiceHelper.dropCubeMembers(Model.of(model),datasets,"Entity",Collections.singletonList(dyTree.getString("number") + "offsetentry"));
        }
    }

    /**
     * 根据合并节点属性，创建或删除当前成员下的抵消分录
     */
    private void createOrDelOffsetEntry() {
        String parentNumber = (String) getModel().getValue("number");
        // The member id is unboxed, so it must be a non-null Long here.
        long memberId = (Long)getModel().getValue("memberid");//成员ID
        DynamicObject view = (DynamicObject) getModel().getValue("view");
        Long viewId = view.getLong("id");
        boolean isMergernode = (boolean) getModel().getValue(MERGERNODE);
        // The existing offset entry is looked up by the same naming rule, number plus
        // "offsetentry", within the current view.
        DynamicObject exist = checkExistOffsetEntry(parentNumber, viewId);
        // Four cases: existing and not a merge node deletes the row; existing and a merge node
        // keeps it; missing and a merge node creates it; missing and not a merge node does
        // nothing.
        if (exist != null) {
            if(!isMergernode){
                //删除抵消分录
                long id = exist.getLong("id");
                long modelId = getModelId();
                // The view row is deleted first so that existMember below no longer counts it.
                DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("id", "=", id)});
                DynamicObject offset = DimensionServiceHelper.getOffsetEntity(memberId, modelId);
                if (offset!=null){
                    String offsetSource = offset.getString("offsetsource");
                    long offsetId = offset.getLong("id");
                    // The base-view offset member is removed only when its source is VIEW_MEMBER
                    // and existMember reports no remaining use of it.
                    if (OffsetEntrySourceEnum.VIEW_MEMBER.getIndex().equals(offsetSource)){
                        //抵消分录成员所在的体系，在基准视图下，检测是否需要删除
                        boolean hasMember = DimensionServiceHelper.existMember(offsetId, modelId);
                        if (!hasMember){
                            DeleteServiceHelper.delete("epm_entitymembertree", new QFilter[]{new QFilter("id", "=", offsetId)});
                        }
                    }
                }
            }
        } else {
            //创建基准视图下 全局抵消分录成员，在当前视图的视图成员表中，创建
            if (isMergernode) {
                // The base-view offset member is fetched or created first so the new view row can
                // reference it through memberid.
                String offsetMemId = createOffsetEntryInBaseView(memberId);
                IDataModel dataModel = getModel();
                Long userId = UserUtils.getUserId();
                // The new row's parent is this view member's own id, so the offset entry becomes
                // its child.
                Long parentId = (Long)dataModel.getValue("id");
                DynamicObject offsetentry = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                String number = parentNumber + "offsetentry";
                offsetentry.set("number", number);
                offsetentry.set("name", ResManager.loadKDString("抵销分录", "ViewMemberEditPlugin_6", "epm-eb-formplugin", new Object[0]));
                //父节点为当前视图成员的id
                offsetentry.set("parent", parentId);
                offsetentry.set("enable", "1");
                offsetentry.set("status", "C"); //状态
                offsetentry.set("view", view.getString("id"));
                //维度
                DynamicObject dimension = (DynamicObject) getModel().getValue("dimension");
                offsetentry.set("dimension", dimension.getString("id"));
                DynamicObject model = (DynamicObject) getModel().getValue("model");
                offsetentry.set("model", model.getString("id"));
                offsetentry.set("membersource", "1"); //成员来源
                offsetentry.set("isleaf", true);
                // The child gets the next sort order under this member, so it lands after any
                // existing children.
                offsetentry.set("dseq", getMaxDseq(parentId) + 1);
                offsetentry.set("level", (int)dataModel.getValue("level") + 1);
                // For example, long number "A!E01" and number "E01offsetentry" give
                // "A!E01!E01offsetentry".
                offsetentry.set(LONG_NUMBER_FIELD, (String)dataModel.getValue(LONG_NUMBER_FIELD) + "!" + number);
                offsetentry.set("memberid", offsetMemId);//关联基准视图下的抵消分录成员
                offsetentry.set("aggoprt", "1");//合并方式
                offsetentry.set("modifier", userId);
                offsetentry.set("modifydate", TimeServiceHelper.now());
                offsetentry.set("isoffsetentry", true); //是公司间明细
                offsetentry.set(ISINNERORG, false); //不是内部往来公司
                offsetentry.set(ISOUTERORG, false); //不是外部往来公司
                offsetentry.set(MERGERNODE, false);// 不是合并节点
                SaveServiceHelper.save(new DynamicObject[]{offsetentry});
            }
        }
    }

    /**
     * 获取基准视图下的抵消分录成员，不存在时创建
     * @param parentId 抵消分录的父节点的成员id
     * @return 抵消分录成员id
     */
    private String createOffsetEntryInBaseView(long parentId) {
        long modelId = getModelId();
        // An existing offset-entry member under the given member id is reused, so repeated saves
        // do not create duplicates.
        DynamicObject offsetEntity = DimensionServiceHelper.getOffsetEntity(parentId, modelId);
        if (offsetEntity != null) {//已存在抵消分录
            return offsetEntity.getString("id");
        }
        // The parent is loaded from epm_entitymembertree, because the id passed in is a member id
        // rather than a view-member row id.
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentId, "epm_entitymembertree");
        DynamicObject offsetEntry = DimensionServiceHelper.createOffsetEntryByViewMember(parent);
        DynamicObject[] dynamicObject = SaveServiceHelper.save(new DynamicObject[]{offsetEntry});
        // Returns the id of the saved row as a string, which goes straight into the new view row's
        // memberid.
        return dynamicObject[0].getString("id");
    }

    /**
     * 检查是否存在抵消分录
     *
     * @param memberNumber 成员编码
     * @param viewId 视图ID
     * @return 已存在的抵消分录，不存在时为null
     */
    private DynamicObject checkExistOffsetEntry(String memberNumber, long viewId) {

        // All three filters are combined with AND; only the id column is fetched, and queryOne
        // gives null when nothing matches.
        QFilter qFilter1 = new QFilter("number", "=", memberNumber + "offsetentry");
        QFilter qFilter2 = new QFilter("isoffsetentry", "=", true);
        QFilter qFilter3 = new QFilter("view", "=", viewId);
        return QueryServiceHelper.queryOne("eb_viewmember", "id", new QFilter[]{qFilter1, qFilter2, qFilter3});
    }

    /**
     * 获取当前成员的公司间属性
     *
     * @return 外部往来组织为ICOEntity，内部往来组织为ICEntity，否则为null
     */
    protected String getICmembInfo() {
        String result = null;
        // The outer flag takes priority: when both flags are true the result is "ICOEntity". Both
        // values are unboxed, so they must be non-null.
        boolean isICmemb = (boolean) getValue(ISOUTERORG, null);
        if (isICmemb) {
            result = "ICOEntity";
        } else {
            isICmemb = (boolean) getValue(ISINNERORG, null);
            if (isICmemb) {
                result = "ICEntity";
            }
        }
        return result;

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //关闭时取消“数据修改提示”
        getModel().setDataChanged(false);
    }
}
