/*
 * Removes the model that an earlier upgrade created, but only when this run is not upgrading data.
 * It finds the model through the upgrade log record. It goes ahead only if the model still exists,
 * the current user has root permission on it, and no template entity refers to it. It first clears
 * the model's cube data for all datasets, and then runs the model delete operation. Each guard
 * that fails returns quietly without adding a result entry.
 */
package kd.epm.eb.business.easupgrade.impl.upgrade.items;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeContext;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeParam;
import kd.epm.eb.business.easupgrade.face.IRunUpgrade;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasUpgradeLogService;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.shrek.service.ShrekCubeServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 当前升级中间表暂时没有数据，清空目标端的体系数据
 **/
public class EASDataClearUpgrade extends AbstractEASUpgrade {

    public static IRunUpgrade get(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        return new EASDataClearUpgrade(param, context);
    }

    protected EASDataClearUpgrade(@NotNull IEASUpgradeParam param, @NotNull IEASUpgradeContext context) {
        super(param, context);
    }

    @Override
    protected String getUpgradeInfo() {
        return "upgrade-clear";
    }

    @Override
    protected void $upgrade() {

        // When data is being upgraded the model is kept, and nothing in this step runs.
        if (getParam().isUpgradeData()) {
            return;
        }

        // 清除本次生成的体系数据
        DynamicObject modelLog = EasUpgradeLogService.getInstance().get(getParam().getUpgradeModelId());

        // With no log record for the upgrade model id, there is no model to remove.
        if (modelLog == null) {
            return;
        }

        // 查询模型是否存在
        long modelId = modelLog.getLong("model.id");
        // The model id comes from the log's model reference and is reloaded from the cache to
        // confirm that the model still exists.
        QFilter filter = new QFilter("id", "=", modelId);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model"
                , "id, name, number, shownumber, reportType, version, datasource, creator, level", filter.toArray());

        if (model == null) {
            return;
        }

        // 判断有模型管理权限
        boolean modelManage = MemberPermHelper.ifUserHasRootPermByModel(UserUtils.getUserId(), String.valueOf(modelId));
        // Users without root permission on the model leave it untouched.
        if (!modelManage) {
            // 没有模型管理员权限，跳过
            return;
        }

        // 如果 eb_templateentity 中有模板依赖这个体系，跳过
        filter = new QFilter("model", "=", modelId);
        // 存在相关的模板实体
        if (QueryServiceHelper.exists("eb_templateentity", filter.toArray())) {
            // Any template entity on this model keeps the model and its data in place.
            return;
        }

        // 清除数据库体系数据
        try {
            // 清理数据库数据
            List<Dataset> datasets = DatasetServiceHelper.getAllDatasets(modelId);
            // A failure here only adds a warning result; the model is still deleted afterwards.
            ShrekCubeServiceHelper.clearData(Model.of(model), datasets);
        } catch (Exception ex) {
            log.warn("clear-cubeData-error:", ex);
            getResult().add(EASUpgradeResult.warring(getUpgradeInfo(), ResManager.loadResFormat("体系数据清除失败(%1)，请检查。", "EASDataClearUpgrade_0", "epm-eb-business", ex.getMessage())));
        }

        // 删除模型
        OperateOption op = OperateOption.create();
        // The delete operation receives the BG application index when the application is BG, and
        // the BGMD index in every other case.
        String appId = getParam().getApplication() == ApplicationTypeEnum.BG ? ApplicationTypeEnum.BG.getIndex() : ApplicationTypeEnum.BGMD.getIndex();
        op.setVariableValue("appnumber", appId);
        try {
            // Any Throwable from the delete is only logged, so a failed deletion adds no result
            // entry.
            OperationServiceHelper.executeOperate("modeldel", "epm_model", new Object[]{modelId}, op);
        } catch (Throwable ex) {
            log.warn("model-delete-warring:", ex);
        }
    }

}
