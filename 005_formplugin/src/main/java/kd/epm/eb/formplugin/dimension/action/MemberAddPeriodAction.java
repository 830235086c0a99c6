/*
 * Opens the period-generation form as a modal dialog to create child periods under the selected
 * period member. It keeps the inherited beforeAction unchanged. It passes the model id, the
 * dimension id and number, and the selected member's id and number as the parent. When the dialog
 * closes, the owning plugin's refreshMemberCloseBack handler refreshes the member tree.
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
 * 维度管理-新增期间：在所选期间成员下批量生成下级期间（月、季等），关闭后刷新成员树。
 */
public class MemberAddPeriodAction extends MemberPermAction {

    public MemberAddPeriodAction(@NotNull IFormView view,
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
        showParameter.setFormId("eb_addperiod");
        // The page id is built from the form id and the calling view's page id, giving one fixed
        // id per calling view.
        showParameter.setPageId(showParameter.getFormId() + "_" + getView().getPageId());
        showParameter.setCustomParam("model", getDimInfo().getModelId());
        showParameter.setCustomParam("dimensionId", getDimInfo().getDimensionId());
        showParameter.setCustomParam("dimensionNumber", getDimInfo().getDimension().getNumber());
        // Both the id and the number of the selected member are sent as the parent, so a selected
        // member must be present when this runs.
        showParameter.setCustomParam("parentId", getDimInfo().getMemberId());
        showParameter.setCustomParam("parentNumber", getDimInfo().getMember().getNumber());
        showParameter.setCaption(ResManager.loadKDString("新增期间", "MemberAddPeriodAction_0", "epm-eb-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(getPlugin(), "refreshMemberCloseBack"));
        getView().showForm(showParameter);
    }}
