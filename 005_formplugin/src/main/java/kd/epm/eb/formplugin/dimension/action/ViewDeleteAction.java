/*
 * Deletes a user-defined dimension view, together with its sub-views and members, from the
 * dimension manager form. beforeAction rejects preset views and views that are referenced, and
 * asks the user to confirm. For the intercompany entity dimension it instead removes, without
 * asking, every IC view that has no matching Entity view. doAction repeats the reference check and
 * then runs deleteView in a new transaction. That transaction removes the focused view subtree,
 * its member rows, the matching IC views when the dimension is Entity, and analyze-view members no
 * view uses any more, then bumps the permission version. afterAction rebuilds the view tree.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;
import kd.epm.eb.formplugin.dimension.DimensionManagerList;

import org.jetbrains.annotations.NotNull;

/**
 * 视图删除
 */
public class ViewDeleteAction extends BaseOperationAction {


    public ViewDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin,
        @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Always true. beforeAction ends by opening a Yes/No confirm box with the callback id
     * delViewConfirmBack instead of deleting at once.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        super.beforeAction();

        // The base class may already have vetoed the action; each branch below also returns right
        // after vetoing, so later checks never show a second message.
        if (!isBeforeAction()) {
            return;
        }

        Long viewId = getDimInfo().getViewId();
        // A view id that IDUtils treats as null cannot be deleted; the tip says preset system view
        // content cannot be deleted.
        if (IDUtils.isNull(viewId)) {
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不可删除系统预置视图内容",
                    "DimensionManagerList_10", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // On the intercompany entity dimension the normal flow is vetoed and deleteICView runs
        // right away, with no quote check and no confirmation.
        if (((BaseDimensionManager) getPlugin()).isICEntity(getDimInfo())) {
            setBeforeAction(false);
            deleteICView();
            return;
        }
        if (checkDimQuote()) {
            setBeforeAction(false);
            return;
        }

        // Still true here, because every vetoing branch above has already returned.
        if (isBeforeAction()) {

            getView().showConfirm(
                    ResManager.loadKDString("删除该视图的同时会删除其包含的所有视图成员，是否继续删除？",
                            "DimensionManagerList_11",
                            "epm-eb-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("delViewConfirmBack"));
        }
    }

    /**
     * Builds a VIEW-type quote check from the model, dimension and view ids. If the view is
     * referenced, it shows the returned detail message and returns true so the caller can veto.
     */
    private boolean checkDimQuote() {
        //判断视图是否已被引用
        CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModelId(),
                getDimInfo().getDimensionId(), getDimInfo().getViewId(), MemberTypeEnum.VIEW);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if (check.isHasQuote()) {
            getView().showMessage(ResManager.loadKDString("视图已被引用，不可删除",
                    "ViewDeleteAction_0", "epm-eb-formplugin", new Object[0]), check.getMsg(),
                    MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        super.doAction();

        // Checked again after confirmation, so a reference that appeared while the dialog was open
        // still blocks deletion.
        if (checkDimQuote()) {
            setDoAction(false);
        }

        if (isDoAction()) {
            deleteView();
        }
    }

    /**
     * Works on the node focused in the viewtree control, not only on getDimInfo's view, so every
     * descendant view of that node is removed as well.
     */
    private void deleteView() {
        Long modelId = getDimInfo().getModelId();
        Long dimensionId = getDimInfo().getDimensionId();
        String modelNumber = getDimInfo().getModel().getNumber();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String viewNumber = getDimInfo().getView().getNumber();
        TreeView viewTree = (TreeView) ((BaseDimensionManager) getPlugin()).getControl(
                "viewtree");
        //view tree focus id
        String focusNodeId = viewTree.getTreeState().getFocusNodeId();
        // The tree structure comes from the Base64-serialized TreeNode kept under the page cache
        // key viewTreeCache, not from the control itself.
        TreeNode viewTreeNode = (TreeNode) SerializationUtils.deSerializeFromBase64(
                getPageCache().get("viewTreeCache"));
        TreeNode treeNode = viewTreeNode.getTreeNode(focusNodeId,
                20);

        List<Long> viewIds = new LinkedList<>();
        // Fills viewIds in preorder. For example, a focused node A with child B, which has child
        // C, gives [A, B, C].
        getViewTreeId(treeNode, viewIds);
        // Holds only the focused view's number, so deleteRefICView looks up only IC_ plus that
        // number.
        List<String> viewNumbers = new LinkedList<>();
        viewNumbers.add(getDimInfo().getView().getNumber());
        //parent view id for permission version
        String pNodeId = treeNode.getParentid();
        // The permission version is keyed on the parent view, or on the view itself when it is a
        // root (parent null or "0"). For example, node 101 with parent "0" gives 101, and with
        // parent "55" gives 55.
        Long pViewId = pNodeId == null || pNodeId.equals("0") ? Long.valueOf(treeNode.getId())
                : Long.valueOf(pNodeId);


        // Every step up to the success notification runs in a new transaction. Any exception marks
        // it for rollback and is rethrown as KDBizException carrying the same message.
        try (TXHandle tx = TX.requiresNew("deleteView")) {
            try {
                QFilter model = new QFilter("model", "=", modelId);
                QFilter filter = new QFilter("id", "in", viewIds);
                DeleteServiceHelper.delete("eb_dimensionview",
                        new QFilter[]{filter, model});
                // 打印日志
                String op = ResManager.loadResFormat(
                        "体系：%1, 维度：%2, 删除视图：%3",
                        "DimensionManagerList_30", "epm-eb-formplugin",
                        new Object[]{modelNumber, dimensionNumber, viewNumber});
                writeLog(ResManager.loadKDString("删除视图",
                        "DimensionManagerList_31",
                        "epm-eb-formplugin", new Object[0]), op);


                //delete viewmember
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", modelId);
                builder.add("dimension", "=", dimensionId);
                builder.add("view", "in", viewIds);
                // Change-type dimensions store view members in epm_changetypemembertree, so their
                // rows are deleted there instead of from eb_viewmember.
                if (((BaseDimensionManager) getPlugin()).isChangeType(getDimInfo())) {
                    DeleteServiceHelper.delete("epm_changetypemembertree", builder.toArray());
                } else {
                    DeleteServiceHelper.delete("eb_viewmember", builder.toArray());
                }


                //删除往来组织对应视图
                deleteRefICView(viewNumbers);
                //清除视图成员
                clearViewMember();

                // 更新权限版本号
                DimMembPermVerHelper.updateVer4MembChanged(pViewId, modelId, dimensionId,
                        "updatePermVer4viewDel");
                getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "DimensionManagerList_27", "epm-eb-formplugin", new Object[0]));
            } catch (Exception ex) {
                log.error("deleteView-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                // Runs whether the transaction committed or rolled back, evicting the CubeUtils
                // cache entry of each collected view id.
                for (Long viewId : viewIds) {
                    // 清除视图缓存
                    CubeUtils.get().deleteView(modelId, dimensionId, viewId);
                }
            }
        }


    }


    /**
     * Recursive preorder walk; a null children list marks a leaf. Ids are parsed with
     * Long.valueOf, so a non-numeric node id throws NumberFormatException.
     */
    private void getViewTreeId(TreeNode treeNode, List<Long> viewIds) {
        viewIds.add(Long.valueOf(treeNode.getId()));
        List<TreeNode> children = treeNode.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getViewTreeId(child, viewIds);
            }
        }
    }

    /*
     * 删除组织维视图对应的往来组织视图及其视图成员
     */
    private void deleteRefICView(List<String> viewNumbers) {

        // Only the Entity dimension has IC counterpart views, so any other dimension returns
        // without querying.
        if (!getDimInfo().getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber())) {
            return;
        }
        List<String> icViewNumbers = new ArrayList<>(viewNumbers.size());
        // A view number maps to its IC twin by the prefix IC_; for example, V1 becomes IC_V1.
        viewNumbers.forEach(viewNumber -> icViewNumbers.add("IC_" + viewNumber));
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModelId());
        builder.add("number", "in", icViewNumbers);
        List<Long> icViewIds = new ArrayList<>(icViewNumbers.size());
        // The DataSet is closed by try-with-resources; the null check covers a query that returns
        // no DataSet.
        try (DataSet ds = QueryServiceHelper.queryDataSet("",
                "eb_dimensionview", "id", builder.toArrays(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    icViewIds.add(row.getLong("id"));
                }
            }

        }
        // Runs only if some IC twin exists. The twin views and their eb_viewmember rows are
        // deleted inside deleteView's transaction block.
        if (icViewIds.size() > 0) {
            DeleteServiceHelper.delete("eb_dimensionview", new QFilter[]{
                    new QFilter("id", "in", icViewIds)});
            DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{
                    new QFilter("model", "=", getDimInfo().getModelId()),
                    new QFilter("view", "in", icViewIds)});

        }
    }

    /*
     * 清除视图成员：删除来源为分析视图且未被任何视图引用的成员
     */
    private void clearViewMember() {
        // Only Entity member trees and epm_userdefinedmembertree dimensions are handled; any other
        // member model is left untouched.
        String memberModel = getDimInfo().getDimension().getMembermodel();
        // 仅处理组织维和自定义维
        if (SysDimensionEnum.Entity.getMemberTreemodel().equals(memberModel)
                || "epm_userdefinedmembertree".equals(memberModel)) {
            {
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", getDimInfo().getModelId());
                builder.add("dimension", "=", getDimInfo().getDimensionId());
                builder.add("membersource", "=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
                // Reads, directly from the dimension's member table, the ids of members whose
                // membersource is ANALYZE_VIEW in this model and dimension.
                SqlBuilder sql = new SqlBuilder();
                sql.append("select fid from ");
                sql.append(SysDimensionEnum.getMemberTableByNumber(getDimInfo().getDimension().getNumber()));
                sql.append(" where fmodelid = ?", getDimInfo().getModelId());
                sql.append(" and fdimensionid = ?", getDimInfo().getDimensionId());
                sql.append(" and fmembersource = ?", MemberSourceEnum.ANALYZE_VIEW.getIndex());
                // A set collapses duplicate ids and lets the usage query below remove ids in
                // place.
                Set<Long> memberIds = Sets.newLinkedHashSet();
                DataSet ds = DB.queryDataSet("queryViewId", BgBaseConstant.epm, sql);
                try (DataSet dataSet = ds) {
                    if (dataSet != null) {
                        for (Row row : dataSet) {
                            memberIds.add(row.getLong("fid"));
                        }
                    }
                }

                // 判断是否被使用
                if (!memberIds.isEmpty()) {
                    // Drops every candidate still listed in t_eb_viewmember. The deleted views'
                    // member rows were removed earlier in deleteView, so members used only by
                    // those views are no longer found here and stay candidates for deletion.
                    sql = new SqlBuilder();
                    sql.append("select distinct fmemberid from t_eb_viewmember where ");
                    sql.appendIn("fmemberid", memberIds.toArray());
                    DataSet ds1 = DB.queryDataSet("queryViewId", BgBaseConstant.epm, sql);
                    try (DataSet dataSet = ds1) {
                        if (dataSet != null) {
                            for (Row row : dataSet) {
                                memberIds.remove(row.getLong("fmemberid"));
                            }
                        }
                    }
                }

                // 删除成员档案
                if (!memberIds.isEmpty()) {
                    // Deletes the remaining, now unused members from the dimension's member model
                    // entity by id.
                    DeleteServiceHelper.delete(getDimInfo().getDimension().getMembermodel(), new QFilter[]{
                            new QFilter("id", "in", memberIds)});
                }
            }
        }
    }

    /**
     * 删除IC视图以及视图成员
     */
    protected void deleteICView() {
        // Independent of the selected view: every IC view in the model whose number is not IC_
        // plus some Entity view number gets deleted. For example, Entity views V1 and V2 against
        // IC views IC_V1 and IC_V3 delete only IC_V3.
        Long modelId = getDimInfo().getModelId();
        Long ICEntityId = getDimInfo().getDimensionId();

        // 查询出体系组织维所有视图，编码转为 IC + 视图编码
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        // Entity views are selected by the dimension number Entity, while IC views are selected by
        // the current dimension id.
        builder.add("dimension.number", "=", "Entity");
        Map<Object, DynamicObject> entityViews = BusinessDataServiceHelper.loadFromCache(
                "eb_dimensionview", "id,number", builder.toArray());
        List<String> entityViewNumbers = entityViews.values().stream().map(v -> "IC_" + v.getString("number")).collect(
                Collectors.toList());

        // 查询出体系所有的往来组织视图
        builder.clear();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", ICEntityId);
        Map<Object, DynamicObject> icEntityViews = BusinessDataServiceHelper.loadFromCache(
                "eb_dimensionview", "id,number", builder.toArray());
        // 比对差异，然后清除多出来的数据
        List<Long> delIcViewIds = icEntityViews.values().stream().
                filter(v -> !entityViewNumbers.contains(v.getString("number"))).
                map(v -> v.getLong("id")).collect(Collectors.toList());
        // Nothing to delete: shows a tip and returns before opening a transaction, so the view
        // tree is not reloaded.
        if (delIcViewIds.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("没有可删除的往来组织视图。",
                    "DimensionManagerList_60", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Same pattern as deleteView: roll back and rethrow on failure, and always evict the cache
        // of each view id meant for deletion.
        try (TXHandle tx = TX.requiresNew("delIcAsynView")) {
            try {
                DeleteServiceHelper.delete("eb_dimensionview", new QFilter[]{
                        new QFilter("id", "in", delIcViewIds)});
                // View members are matched by view id alone; the model filter is not needed
                // because view ids were already restricted to this model.
                DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{
                        new QFilter("view", "in", delIcViewIds)});
                getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "DimensionManagerList_27", "epm-eb-formplugin", new Object[0]));
            } catch (Exception ex) {
                log.error("deleteICView-error:", ex);
                tx.markRollback();
                throw new KDBizException(ex.getMessage());
            } finally {
                for (Long delIcViewId : delIcViewIds) {
                    // 清除视图缓存
                    CubeUtils.get().deleteView(modelId, ICEntityId, delIcViewId);
                }
            }
        }

        ((DimensionManagerList) getPlugin()).initViewTree();
    }

    @Override
    public void afterAction() {
        // Reloads the view tree after the base class's afterAction so the deleted nodes disappear
        // from the form.
        super.afterAction();

        ((DimensionManagerList) getPlugin()).initViewTree();
    }
}
