/*
 * Opens a modal system-import page chosen by dimension. The account and entity dimensions each
 * have their own form, and every other dimension uses the user-defined form. The selected member
 * id is passed as parentId and the view id as viewId. refreshMemberCloseBack on the plugin runs
 * when the modal closes. beforeAction is inherited unchanged.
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
 * 维度管理-系统引入：按维度打开系统引入界面（科目、组织、其它维度各一个），把所选成员作为引入的上级，关闭后刷新成员树。
 */
public class MemberSysImportAction extends BaseOperationAction {

    public MemberSysImportAction(@NotNull IFormView view,
            @NotNull IFormPlugin plugin,
            @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache,
            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getSysImportFormId());
        showParameter.setPageId(showParameter.getFormId() + "_" + getView().getPageId());
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        // parentId carries the selected member's id as the intended parent for imported members.
        showParameter.setCustomParam("parentId", getDimInfo().getMemberId());
        // viewId is passed as it stands, so it may be null or 0 when no view is selected.
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        showParameter.setCaption(ResManager.loadKDString("系统引入", "MemberSysImportAction_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }

    /**
     * Compares the dimension number with the system Account and Entity numbers. Any other number,
     * including null, falls through to the user-defined form, because equals is called on the
     * enum's number.
     */
    private String getSysImportFormId() {
        String dimNumber = getDimInfo().getDimension().getNumber();
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
            return "epm_sysimport_account";
        } else if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
            return "epm_sysimport_entity";
        }
        return "epm_sysimport_userdefine";
    }
}
