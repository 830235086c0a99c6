/*
 * Deletes a custom dimension together with its members, member permissions, view members,
 * dimension views and cube structures. beforeAction refuses preset or still-referenced dimensions.
 * For new-EB models it also refuses when the default dataset is used by templates, business rules
 * or apply templates. Otherwise it asks the user to confirm through the delDimConfirmBack
 * callback. doAction repeats the preset and reference checks, then removes everything inside one
 * new transaction and shows a success message. afterAction refreshes the plugin's tree and
 * members, writes an operation log and passes the model and dimension ids to
 * CubeUtils.deleteDimension.
 */
package kd.epm.eb.formplugin.dimension.action;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.utils.DatasetCheckUtil;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class DimDeleteAction extends BaseOperationAction {

    public DimDeleteAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * Always true, whatever setCallBack stored; the confirm dialog shown in beforeAction answers
     * through a callback.
     */
    @Override
    public boolean isCallBack() {
        return true;
    }

    @Override
    public void beforeAction() {
        // The inherited member-selection and verification checks run first; if they failed,
        // nothing further is shown.
        super.beforeAction();
        if (!isBeforeAction()) {
            return;
        }
        DimManagerInfo dimInfo = getDimInfo();
        boolean isSysDimension = dimInfo.getDimension().isSysDimension();
        if (isSysDimension) {
            getView().showTipNotification(ResManager.loadKDString("当前维度为预置维度，不可以被删除。", "DimensionManagerList_7", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }

        // A reference found here has already shown its message inside checkDimQuote; clearing the
        // flag suppresses the confirm below.
        if (checkDimQuote()) {
            setBeforeAction(false);
        }

        long modelId = dimInfo.getModelId();
        // For new-EB models the default dataset is checked against budget templates, business
        // rules and apply templates in that order; the first hit shows its message and returns
        // before any confirm.
        if (NewEbAppUtil.isNewEbModel(modelId)) {
            DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            long dataSetId = defaultDataSet.getLong("id");
            if (DatasetCheckUtil.checkQutoByTemplate(modelId, dataSetId)) {
                getView().showMessage(ResManager.loadKDString("数据集已被预算模板引用，不可删除维度", "DataSetListPlugin_25", "epm-eb-formplugin"));
                return;
            }
            if (DatasetCheckUtil.checkQutoByBizrule(modelId, dataSetId)) {
                getView().showMessage(ResManager.loadKDString("数据集已被业务规则引用，不可删除维度", "DataSetListPlugin_70", "epm-eb-formplugin"));
                return;
            }
            if (DatasetCheckUtil.checkQutoByApllyTemplate(modelId, dataSetId)) {
                getView().showMessage(ResManager.loadKDString("数据集已被预算申报模板引用，不可删除维度", "DataSetListPlugin_72", "epm-eb-formplugin"));
                return;
            }
        }

        // The confirm appears only when every check above left the flag true; the user's answer
        // reaches the plugin under delDimConfirmBack.
        if (isBeforeAction()) {
            String description = ResManager.loadKDString("删除该自定义维度的同时会删除其包含的所有维度成员，是否继续删除？", "DimensionManagerList_8",
                  "epm-eb-formplugin");
            getView()
                  .showConfirm(description, MessageBoxOptions.YesNo, new ConfirmCallBackListener("delDimConfirmBack"));
        }
    }

    // 验证维度是否被引用功能
    private boolean checkDimQuote() {
        // The same dimension id fills both id slots, with MemberTypeEnum.DIMENSION as the kind
        // being checked.
        CheckQuote checkQuote = QuoteBuilder.build(getDimInfo().getModel().getId(), getDimInfo().getDimension().getId(),
                getDimInfo().getDimension().getId(), MemberTypeEnum.DIMENSION);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        // On a hit the user sees a message with the reference detail; the boolean is returned
        // either way, so callers only need to clear their flag.
        if (check.isHasQuote()) {
            getView().showMessage(ResManager.loadKDString("维度已被引用，不可删除", "DimDeleteAction_0", "epm-eb-formplugin"), check.getMsg(), MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    @Override
    public void doAction() {
        super.doAction();
        // The preset and reference checks are repeated here, so doAction refuses even when it is
        // called without a passing beforeAction.
        boolean isSysDimension = getDimInfo().getDimension().isSysDimension();
        if (isSysDimension) {
            getView().showTipNotification(ResManager.loadKDString("当前维度为预置维度，不可以被删除。","DimensionManagerList_7", "epm-eb-formplugin"));
            setDoAction(false);
            return;
        }

        if (checkDimQuote()) {
            setDoAction(false);
        }

        // Deletion runs only when both checks passed.
        if (isDoAction()) {
            deleteDim();
        }

    }

    private void deleteDim() {
        // A model-and-dimension filter, reused for the member, view-member and dimension-view
        // deletions.
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getDimInfo().getModel().getId());
        builder.add("dimension", "=", getDimInfo().getDimension().getId());
        QFilter[] filters = builder.toArrays();
        // The model cache is read before the transaction opens; its model object supplies the id,
        // number and EB type used below.
        IModelCacheHelper modelCache = getModelCache(getDimInfo().getModel().getId());
        Model model = modelCache.getModelobj();
        // requiresNew opens an independent transaction, so these deletions commit or roll back
        // together.
        try (TXHandle tx = TX.requiresNew("delDim") ) {
            try {
                DeleteServiceHelper.delete(getDimInfo().getDimension().getMembermodel(), filters);
                // Each stats entry marks a finished step, so the log stats show how far a failing
                // delete got; setStats must have been called first.
                getStats().add("over-delete-member.");
                // 维度成员权限
                MembPermRecordUtil.delPermRecordByDims(model.getId(), Sets.newHashSet(this.getDimInfo().getDimension().getId()), null);
                // 更新维度成员缓存版本号
                DimMembPermVerHelper.updateVer4BatDimension(Collections.singletonList(getDimInfo().getDimension().getId()), model.getId(), false);
                getStats().add("over-delete-member-permission.");
                // View members and dimension views are removed with the same model-and-dimension
                // filter.
                DeleteServiceHelper.delete("eb_viewmember", filters);
                DeleteServiceHelper.delete("eb_dimensionview", filters);
                getStats().add("over-delete-view-member.");
                // The dimension row itself is removed by id after the rows that refer to it.
                DeleteServiceHelper.delete("epm_dimension",
                        new QFilter[]{new QFilter("id", "=", getDimInfo().getDimension().getId())});
                getStats().add("over-delete-dim.");
                Long modelId = model.getId();
                if (model.isModelByEB()) {//EB 立方维度删除
                    // For EB models the dimension is dropped from the cube dataset keyed by model
                    // id and number, then the group control rules are pruned.
                    ShrekOlapServiceHelper.dropCubeDimension(modelCache.getModelobj(), new Dataset(modelId, model.getNumber())
                            , this.getDimInfo().getDimension().getNumber());
                    getStats().add("over-delete-shrek-dim.");
                    // 分组控制规则维度处理
                    updateGroupControlRuleGroupDimsByEb(modelId);
                }
                if (NewEbAppUtil.isNewEbModel(modelId)) {//新EB 立方维度删除
                    // Loads the default dataset with its model and business-model fields; without
                    // one, no further cleanup runs and the success message is skipped.
                    DynamicObject defaultDataSet = NewEbAppUtil.getDefaultObj("eb_dataset", modelId, "model,businessmodel", null);
                    if (defaultDataSet != null) {
                        //维度被视图引用，删除数据集视图维度关系
                        String deleteViewSql = "delete from t_eb_viewentry where fdimensionid = ?";
                        // Raw SQL on the epm route removes view entries and dataset-dimension
                        // links that reference this dimension id.
                        DB.execute(BgBaseConstant.epm, deleteViewSql, new Object[]{getDimInfo().getDimension().getId()});
                        //删除数据集维度关系
                        String deleteSql = "delete from t_eb_datasetdim where fdatasetdim = ?";
                        DB.execute(BgBaseConstant.epm, deleteSql, new Object[]{getDimInfo().getDimension().getId()});

                        // The cube is changed only when the dataset's model needs OLAP DML; the
                        // dataset is built with the business model's view ids and the dimension
                        // taken from the model cache.
                        if (ShrekOlapServiceHelper.needDMLOlap(defaultDataSet.getDynamicObject("model"))) {
                            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);//delete dim
                            Dataset dataset = new Dataset(defaultDataSet.getLong("id"), defaultDataSet.getString("number"));
                            dataset.addViewIds(BusinessModelServiceHelper.getViewIds(defaultDataSet.getLong("businessmodel.id")));
                            dataset.addDimension(modelCacheHelper.getDimension(getDimInfo().getDimension().getId()));
                            ShrekOlapServiceHelper.dropCubeDimensions(model, dataset);
                            getStats().add("over-delete-shrek-dim.");
                        }
                    } else {
                        // 无默认数据集时不提示删除成功
                        return;
                    }
                }
            } catch (Exception e) {
                // Any failure is logged, the transaction is marked for rollback, and the error is
                // rethrown as a business exception carrying only the message, so no success
                // notification follows.
                log.error("delete-dim-error:", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("删除成功。","DimensionManagerList_27", "epm-eb-formplugin"));
    }
    //维度可以多选添加到分组控制规则上，维度删除后，分组控制规则也需要删除不合法的数据
    private void updateGroupControlRuleGroupDimsByEb(Long modelId) {
        // Only this model's rules with a group id above 0 are loaded, and they are read from the
        // cache.
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("group", ">", 0L);
        Collection<DynamicObject> groupControlRuleCollection = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", qFilter.toArray()).values();
        if (CollectionUtils.isNotEmpty(groupControlRuleCollection)) {
            List<DynamicObject> groupControlRuleList = groupControlRuleCollection.stream().collect(Collectors.toList());
            for (DynamicObject groupControlRule : groupControlRuleList) {
                DynamicObjectCollection groupDims = groupControlRule.getDynamicObjectCollection("groupdims");
                // Group-dimension entries that are empty or point to the deleted dimension are
                // dropped; e.g. entries [A, deleted, empty] leave only A.
                groupDims.removeIf(groupDim -> groupDim.getDynamicObject("groupdim") == null || groupDim.getDynamicObject("groupdim").getLong("id") == getDimInfo().getDimension().getId());
                //目标维度控制成员规则
                DynamicObjectCollection oboMemRanges = groupControlRule.getDynamicObjectCollection("obomemranges");
                // Target-dimension member ranges are pruned by the same rule, using obodim.
                oboMemRanges.removeIf(oboMemRange -> oboMemRange.getDynamicObject("obodim") == null || oboMemRange.getDynamicObject("obodim").getLong("id") == getDimInfo().getDimension().getId());
            }
            // Every loaded rule is saved back, including rules where nothing was removed.
            SaveServiceHelper.save(groupControlRuleList.toArray(new DynamicObject[]{}));
        }
    }

    @Override
    public void afterAction() {
        super.afterAction();
        // The ids and numbers are read from the dim info before the tree refresh.
        DimManagerInfo dimInfo = getDimInfo();
        long dimId = dimInfo.getDimension().getId();
        String dimNumber = dimInfo.getDimension().getNumber();
        long modelId = dimInfo.getModel().getId();
        String modelNumber = dimInfo.getModel().getNumber();
        // The tree and member list are refreshed only when the plugin is a BaseDimensionManager;
        // other plugins still get the log entry and the cube update.
        if (getPlugin() instanceof BaseDimensionManager) {
            ((BaseDimensionManager) getPlugin()).initDimensionTree(BaseDimensionManager.EnumTime.A);
            ((BaseDimensionManager) getPlugin()).refreshMember();
        }

        String opName = ResManager.loadKDString("删除维度","DimensionManagerList_26",
              "epm-eb-formplugin");
        // %1 takes the model number and %2 takes the dimension number.
        String opDescription = ResManager
              .loadResFormat("体系：(%1)删除维度：(%2)", "DimensionManagerList_24",
                    "epm-eb-formplugin", new Object[]{modelNumber, dimNumber});
        writeLog(opName, opDescription);
        // Cube-side removal by model and dimension id comes last, after the log entry.
        CubeUtils.get().deleteDimension(modelId, dimId);
    }
}
