/*
 * Exports the members of the currently selected dimension to a file and offers it to the client
 * for download. doAction first runs the base action, stops with a localized tip if no dimension is
 * chosen, then works out a catalog id, builds an export plugin through DimensionFactory and calls
 * its exportData. A non-empty result URL is pushed to the browser as a download action, and an
 * operation log entry is written. getViewId supplies the catalog id from the selected view,
 * falling back to the model's base view.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.DimensionFactory;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.DimMemberExportBasePlugin;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.formplugin.dimension.BaseDimensionManager;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-成员导出
 */
public class MemberExportAction extends BaseOperationAction{

    public MemberExportAction(@NotNull IFormView view,
                            @NotNull IFormPlugin plugin,
                            @NotNull IDataModel dataModel,
                            @NotNull IPageCache pageCache,
                            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();

        DimensionInfo dimension = getDimInfo().getDimension();
        if (dimension==null) {
            // Marks the action as not performed and returns before any export work, so no log
            // entry is written.
            setDoAction(false);
            getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u7ef4\u5ea6", "DimensionManagerList_22", "epm-eb-formplugin", new Object[0]));
            return;
        }

        long modelId = getDimInfo().getModel().getId();
        long dimensionId = getDimInfo().getDimension().getId();
        String dimensionName = getDimInfo().getDimension().getName();
        String dimensionNumber = getDimInfo().getDimension().getNumber();
        String memberKey = getDimInfo().getDimension().getMembermodel();
        // cataId stays 0 unless one of the two checks below replaces it. The account check runs
        // second, so a default dataset id overrides any view id set here.
        Long cataId = 0L;
        // The plugin is cast to BaseDimensionManager, so this action only works with plugins of
        // that type.
        if(!getModelCache(modelId).getModelobj().isModelByEB() && ((BaseDimensionManager) getPlugin()).isChangeType(getDimInfo())){
            cataId = getViewId(getDimInfo());
        }

        if (SysDimensionEnum.Account.getNumber().equals(dimensionNumber)) {
            DynamicObject defDataset = NewEbAppUtil.getDefaultObj("eb_dataset", modelId);
            // With no default dataset, cataId keeps its earlier value, either the view id or 0.
            if (defDataset != null) {
                cataId = defDataset.getLong("id");
            }
        }

        try {
            DimMemberExportBasePlugin exportBase = DimensionFactory.getDimMemExportPlugin(memberKey,dimensionId, dimensionNumber, dimensionName, getBizAppId(), modelId, cataId);
            String url = exportBase.exportData();
            // A null or empty URL skips the download, but the log entry is still written.
            if (StringUtils.isNotEmpty(url)) {
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", url);
            }

            String opName = ResManager.loadKDString("\u7ef4\u5ea6\u6210\u5458\u6587\u4ef6\u5f15\u51fa", "DimensionManagerList_80", "epm-eb-formplugin", new Object[0]);
            String opDesc = ResManager.loadKDString("\u7ef4\u5ea6\u6210\u5458\u6587\u4ef6\u5f15\u51fa\u6210\u529f", "DimensionManagerList_81", "epm-eb-formplugin", new Object[0]);
            writeLog(opName, opDesc);
        } catch (Exception ex) {

            // Any failure, including one from writing the log, is rethrown with its message only
            // and without the original exception as its cause.
            throw new KDBizException(ex.getMessage());
        }

    }

    protected Long getViewId(DimManagerInfo dimInfo) {
        // With no selected view the id becomes 0. If IDUtils.isNull treats that as empty, the base
        // view id is queried by model and dimension id.
        Long viewId = dimInfo.getView()!=null ? dimInfo.getView().getId() : 0L;
        if (IDUtils.isNull(viewId)) {
            return DimensionViewServiceHelper.getInstance().queryBaseViewId(dimInfo.getModel().getId(), dimInfo.getDimension().getId());
        }
        return viewId;
    }
    
}
