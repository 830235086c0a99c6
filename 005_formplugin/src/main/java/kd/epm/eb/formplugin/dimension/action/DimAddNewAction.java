/*
 * Opens the dimension form in add-new mode as a modal dialog for the current model; no dimension
 * or member selection is needed. When the dialog closes, the owning plugin's addDimCloseBack
 * handler is called.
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
 * 维度管理-新增维度：打开维度界面（新增），关闭后回调 addDimCloseBack 刷新维度树。
 */
public class DimAddNewAction extends BaseOperationAction {

    public DimAddNewAction(@NotNull IFormView view,
            @NotNull IFormPlugin plugin,
            @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache,
            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * 新增维度不需要选中维度或成员
     */
    @Override
    public void beforeAction() {
        setBeforeAction(true);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_dimension");
        showParameter.setStatus(OperationStatus.ADDNEW);
        // Only the model id is passed, because a dimension being added has no id yet.
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCaption(ResManager.loadKDString("维度—新增", "DimAddNewAction_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Together with editDimCloseBack, this is one of the two callbacks among these actions
        // aimed at the dimension tree; the others call refreshMemberCloseBack.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "addDimCloseBack"));
        getView().showForm(showParameter);
    }
}
