/*
 * Copies an existing view by opening eb_addview in ADDNEW status with the selected view id passed
 * as copyViewId. beforeAction replaces the inherited checks and only requires a view id that
 * IDUtils reports as set. Unlike ViewAddNewAction, the form is always eb_addview whatever the
 * dimension. addViewCloseBack runs on close.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-复制视图：以所选视图为来源打开新增视图界面，关闭后回调 addViewCloseBack 刷新视图树。
 */
public class ViewCopyAction extends BaseOperationAction {

    public ViewCopyAction(@NotNull IFormView view,
            @NotNull IFormPlugin plugin,
            @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache,
            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    /**
     * 需要选中视图
     */
    @Override
    public void beforeAction() {
        // Does not call super.beforeAction; a null or unset view id blocks the action and shows
        // the select-view tip.
        setBeforeAction(IDUtils.isNotNull(getDimInfo().getViewId()));
        if (!isBeforeAction()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择视图。", "ViewEditAction_0", "epm-eb-formplugin"));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_addview");
        showParameter.setPageId(showParameter.getFormId() + "_" + getView().getPageId());
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        // ADDNEW status combined with copyViewId asks the form for a new view based on the source
        // view, not an edit of it.
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The source view id goes under copyViewId, not viewId as in ViewEditAction.
        showParameter.setCustomParam("copyViewId", getDimInfo().getViewId());
        showParameter.setCaption(ResManager.loadKDString("复制视图", "ViewCopyAction_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Uses the same callback name as ViewAddNewAction, so the plugin receives both closes
        // through addViewCloseBack.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "addViewCloseBack"));
        getView().showForm(showParameter);
    }}
