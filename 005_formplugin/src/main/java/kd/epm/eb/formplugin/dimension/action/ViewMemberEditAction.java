/*
 * Opens the selected view member in a modal eb_viewmember form in EDIT status, after the inherited
 * permission check. The member id becomes the form's primary key. Model, dimension, view, member
 * source and the calling page id are passed as custom parameters. refreshMemberCloseBack on the
 * plugin runs when the form closes.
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
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

/**
 * 维度管理-编辑视图成员：打开视图成员界面（eb_viewmember，编辑），关闭后刷新成员树。
 */
public class ViewMemberEditAction extends MemberPermAction {

    public ViewMemberEditAction(@NotNull IFormView view,
                                @NotNull IFormPlugin plugin,
                                @NotNull IDataModel dataModel,
                                @NotNull IPageCache pageCache,
                                @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        // Stops when an earlier step cleared the doAction flag.
        if (!isDoAction()) {
            return;
        }
        java.util.Map<String, Object> openParameter = new java.util.HashMap<>(4);
        openParameter.put("formId", "eb_viewmember");
        // The primary key is passed as a string in the map that
        // FormShowParameter.createFormShowParameter builds the parameter from.
        openParameter.put("pkId", String.valueOf(getDimInfo().getMemberId()));
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        // membersource is read from the selected member and passed along unchanged.
        showParameter.setCustomParam("membersource", getDimInfo().getMember().getMembersource());
        // RealParentPageId carries the manager page id to the opened form.
        showParameter.setCustomParam("RealParentPageId", getView().getPageId());
        // The caption is the localized format with the dimension name in place of %1.
        showParameter.setCaption(ResManager.loadResFormat("%1成员", "ViewMemberEditAction_0", "epm-eb-formplugin",
                getDimInfo().getDimension().getName()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The platform calls refreshMemberCloseBack on the owning plugin when the modal closes.
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }
}
