/*
 * Opens the epm_import form as a modal dialog to import members into the selected dimension. It
 * passes the model, dimension id, number and name, the dimension's member model as memberKey, the
 * view id and a system-dimension flag. Closing the dialog fires the plugin's
 * refreshMemberCloseBack callback. doAction dereferences getDimension() several times, so it
 * relies on beforeAction having found a dimension.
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
 * 维度管理-文件引入：打开引入界面，按所选维度的成员模型引入成员文件，关闭后刷新成员树。
 */
public class MemberFileImportAction extends BaseOperationAction {

    public MemberFileImportAction(@NotNull IFormView view,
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
        // No member needs to be selected; the tip shows exactly when the dimension is null.
        setBeforeAction(getDimInfo().getDimension() != null);
        if (!isBeforeAction()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度", "EbDimensionManagerList_32", "epm-eb-formplugin"));
        }
    }

    @Override
    public void doAction() {
        super.doAction();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        showParameter.setPageId(showParameter.getFormId() + "_" + getView().getPageId());
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        showParameter.setCustomParam("dimensionName", getDimInfo().getDimension().getName());
        // memberKey carries the entity number of the dimension's member model, not a member id.
        showParameter.setCustomParam("memberKey", getDimInfo().getDimension().getMembermodel());
        showParameter.setCustomParam("viewId", getDimInfo().getViewId());
        // The flag travels as the string "1" or "0", not as a boolean.
        showParameter.setCustomParam("isSysDim", getDimInfo().getDimension().isSysDimension() ? "1" : "0");
        // The dimension name fills %1, so a dimension named X gets the caption "X成员引入".
        showParameter.setCaption(ResManager.loadResFormat("%1成员引入", "MemberFileImportAction_0", "epm-eb-formplugin", getDimInfo().getDimension().getName()));
        // Modal, unlike the relation and bail-org actions, which open in a new main tab.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }}
