/*
 * Opens the selected dimension's own record in the dimension form, in edit mode, as a modal
 * dialog. It first checks that a dimension is selected. The record is identified by its primary
 * key in the open-parameter map, and the form also gets the model id and a system-dimension flag.
 * When the dialog closes, the owning plugin's editDimCloseBack handler runs.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-编辑维度：打开当前维度的维度界面（编辑），关闭后回调 editDimCloseBack 刷新维度树。
 */
public class DimEditAction extends BaseOperationAction {

    public DimEditAction(@NotNull IFormView view,
            @NotNull IFormPlugin plugin,
            @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache,
            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * 只需选中维度，不需要选中成员
     */
    @Override
    public void beforeAction() {
        setBeforeAction(getDimInfo().getDimension() != null);
        if (!isBeforeAction()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度", "EbDimensionManagerList_32", "epm-eb-formplugin"));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        java.util.Map<String, Object> openParameter = new java.util.HashMap<>(4);
        openParameter.put("formId", "epm_dimension");
        // The dimension id goes in as a string primary key, so the form opens that existing record
        // instead of a blank one.
        openParameter.put("pkId", String.valueOf(getDimInfo().getDimensionId()));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        // The flag is sent as a string: "1" for a system dimension and "0" for any other.
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimMemBaseAction_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "editDimCloseBack"));
        getView().showForm(showParameter);
    }
}
