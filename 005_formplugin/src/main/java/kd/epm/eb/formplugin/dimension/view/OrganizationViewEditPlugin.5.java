package kd.epm.eb.formplugin.dimension.view;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    /**
     * 使用已选树形列表保存视图及视图成员
     */
    private void treeViewSave() {
        String viewId = getPageCache().get("viewId");
        String number = (String) getModel().getValue("number");
        if(!CheckStringsUtil.checkAllowNumStart(number)){
            throw new KDBizException(ResManager.loadKDString("编码只可包含半角数字和半角字母，请修改后重试。", "OrganizationViewEditPlugin_29", "epm-eb-formplugin", new Object[0]));
        }
        if (checkNumberExist(number)) {
            throw new KDBizException(ResManager.loadKDString("已存在此编码的维度视图，请修改后重试。", "OrganizationViewEditPlugin_30", "epm-eb-formplugin", new Object[0]));
        }
        String name = (String) getModel().getValue("name");
        if (StringUtils.isEmpty(name)) {
            throw new KDBizException(ResManager.loadKDString("请输入名称。", "OrganizationViewEditPlugin_45", "epm-eb-formplugin", new Object[0]));
        }
        TreeNode cacheTree = getCacheTree("righttreeview");
        checkNewViewMember(cacheTree);
        // Only a null child list is rejected here. An empty but non-null list passes this check.
        if (cacheTree.getChildren() == null) {
            throw new KDBizException(ResManager.loadKDString("请先添加已选视图成员。",
                    "OrganizationViewEditPlugin_31", "epm-eb-formplugin", new Object[0]));
        } else {
            if (isCopy()) {
                viewId = null;
            }
            // When copying, viewId was just set to null, so this reads the members from before the
            // save with a null id. The later delete diff is computed against that set.
            Set<String> dbData = getDBData(IDUtils.toLong(viewId));//视图保存前的成员
            String modelId = getPageCache().get("model");
            // requiresNew opens a separate transaction, so the member writes and the copy-table
            // flag updates commit or roll back together. This happens apart from any outer
            // transaction.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    saveByTreeView(viewId);//把成员添加到维度模型中
                    saveViewMember(viewId);//保存视图成员
                    updateSubSign("btn_confirm", "", Sets.newHashSet(IDUtils.toLong(viewId)));  //更新维度成员副本表标志
                    // Members that were in the view before the save and are no longer in it. The
                    // copy-table state of those members is then updated for this view's number.
                    Set<String> set = getDeleteData(IDUtils.toLong(viewId), dbData);
                    if (CollectionUtils.isNotEmpty(set)) {
                        QFilter qFilter = new QFilter("view.number", "=", getModel().getValue("number"));
                        updateSubSign("btn_confirm_delete", set, null, qFilter);//视图被删除成员的副本表状态更新
                    }

                    // Shows the success message on the parent only when the form was not opened
                    // for member sync.
                    if (null != getView().getParentView() && null == getView().getFormShowParameter().getCustomParam("memberSync")) {
                        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("视图保存成功。", "OrganizationViewEditPlugin_49", "epm-eb-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    // Marks the whole inner transaction for rollback. The original exception is
                    // then rethrown as a business exception that keeps only its message, so the
                    // stack trace is lost to callers.
                    txHandle.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            } finally {
                // Runs whether the transaction committed or rolled back, so the cube view check
                // and the OLAP sync happen even after a failed save. When the view is new or
                // copied, viewId is still null here, and both calls have to cope with that.
                CubeUtils.get().checkView(Long.valueOf(modelId), getDimensionId(), IDUtils.toLong(viewId));
                synzOlapData(viewId);
            }
            updataJuneMember();
            //写操作日志
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(modelId));
            String modelNumber = modelCache.getModelobj().getNumber();
            String op = ResManager.loadResFormat("体系：%1，视图：%2", "OrganizationViewEditPlugin_61", "epm-eb-formplugin", new Object[]{modelNumber, number});
            writeLog(ResManager.loadKDString("保存视图", "OrganizationViewEditPlugin_60", "epm-eb-formplugin", new Object[]{}), op);
            // Reads viewId from the page cache again instead of the local variable, because the
            // local stays null for new and copied views.
            getView().returnDataToParent(getPageCache().get("viewId"));
            getView().close();
        }
    }

    /**
     * Every newly added view member that still appears in the selected tree must have at least one
     * child. When copying, the numbers of these members must also not already exist in
     * eb_viewmember for the model.
     */
    private void checkNewViewMember(TreeNode cacheTree) {
        String newViewList = getPageCache().get("newViewList");
        if (StringUtils.isNotEmpty(newViewList)) {
            List<String> addViewMemberNumbers = new ArrayList<>(16);
            List<String> newView = (List<String>) SerializationUtils.deSerializeFromBase64(newViewList);
            for (String id : newView) {
                TreeNode treeNode = cacheTree.getTreeNode(id);
                // Ids from newViewList that are no longer in the tree, for example because they
                // were removed, are skipped.
                if (null != treeNode) {
                    if (treeNode.getChildren() == null || treeNode.getChildren().size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("新增成员没有下级无法保存,请先添加下级成员", "OrganizationViewEditPlugin_42", "epm-eb-formplugin", new Object[]{}));
                    }
                    Map<String, String> data = (Map<String, String>) treeNode.getData();
                    String number = data.get("number");
                    addViewMemberNumbers.add(number);
                }
            }
            //复制视图时需要校验编码是否重复
            if (isCopy()) {
                QFilter qFilter = new QFilter("number", "in", addViewMemberNumbers);
                qFilter.and("model", "=", getModelId());
                DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter});
                // Reports all conflicting numbers together, joined with the Chinese enumeration
                // comma.
                if (query.size() != 0) {
                    List<String> collect = query.stream().map(e -> e.getString("number")).collect(Collectors.toList());
                    throw new KDBizException(ResManager.loadResFormat("视图成员编码%1已存在，无法保存", "OrganizationViewEditPlugin_46", "epm-eb-formplugin", new Object[]{String.join("、", collect)}));
                }
            }
        }
    }

    /**
     * 将视图变化同步到引用该视图的数据集的OLAP维度
     */
    private void synzOlapData(String viewId) {
        Long modelId = IDUtils.toLong(getPageCache().get("model"));
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        // A null or empty argument falls back to the id in the page cache, which the save step may
        // have filled in for a new view. Long.valueOf throws if that value is also missing.
        Long _viewId = StringUtils.isEmpty(viewId) ? Long.valueOf(getPageCache().get("viewId")) : Long.valueOf(viewId);
        // Only models that need OLAP DML are synced, and only datasets that use this view as an
        // analyze view are updated.
        if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            List<Dataset> datasets = DatasetServiceHelper.getDatasetsByAnalyzeViewId(modelId, _viewId);
            if (!datasets.isEmpty()) {
                String dimNumber = ((DynamicObject) this.getModel().getValue("dimension")).getString("number");
                //更新数据集相关的维度视图
                ShrekOlapServiceHelper.updateAnalyzeViewDimension(Model.of(model), datasets, dimNumber, _viewId, ShrekConfigServiceHelper.getBgMDConfig());
            }
        }
    }

    /**
     * 删除不再被视图成员引用的视图来源成员
     */
    private void updataJuneMember() {
        QFilter qfBuilder = new QFilter("model", "=", getModelId());
        QFilter qfb = new QFilter("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        DynamicObject[] dimensionMemberId = null;
        if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            dimensionMemberId = BusinessDataServiceHelper.load("epm_entitymembertree", "id", new QFilter[]{qfBuilder, qfb});
        } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            dimensionMemberId = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "id", new QFilter[]{qfBuilder, qfb});
        }
        if (null != dimensionMemberId && dimensionMemberId.length > 0) {
            List<Long> memberId = new ArrayList<>(16);
            for (DynamicObject object : dimensionMemberId) {
                memberId.add(object.getLong("id"));
            }
            QFilter qFilter = new QFilter("memberid", "in", memberId);
            //视图成员
            DynamicObject[] memberIds = BusinessDataServiceHelper.load("eb_viewmember", "memberid", new QFilter[]{qFilter});
            List<Long> jundeMemberId = new ArrayList<>(16);
            for (DynamicObject object : memberIds) {
                jundeMemberId.add(object.getLong("memberid"));
            }
            List<Long> deleteJundeMemberId = new ArrayList<>(16);
            // A member that comes from a view is kept while at least one eb_viewmember row still
            // references its id. Otherwise it is deleted. For example, members {1,2,3} with view
            // references {1,3} delete only 2.
            for (Long member : memberId) {
                if (!jundeMemberId.contains(member)) {
                    deleteJundeMemberId.add(member);
                }
            }
            // When every member is still referenced, this runs a delete with an empty "in" list.
            if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
                DeleteServiceHelper.delete("epm_entitymembertree", new QFilter[]{new QFilter("id", "in", deleteJundeMemberId)});
            } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                DeleteServiceHelper.delete("epm_userdefinedmembertree", new QFilter[]{new QFilter("id", "in", deleteJundeMemberId)});
            }
        }
    }

    /**
     * 校验明细是否符合条件
     */
    private boolean checkEntry() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() != 0) {
            for (DynamicObject dynamicObject : entryEntity) {
                String range = dynamicObject.getString("range");
                String level = dynamicObject.getString("level");
                if ("1".equals(range) && StringUtils.isEmpty(level)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

}
