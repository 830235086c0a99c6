/*
 * Handles the cut step for a dimension member. Before the action it runs the parent permission
 * check and refuses preset members; otherwise it saves the serialized dimension info in the page
 * cache under "cutMemberIds" and logs the operation. The cache entry is removed whenever the cut
 * is refused, so no entry from an earlier cut lingers.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

import org.jetbrains.annotations.NotNull;

public class MemberCutAction extends MemberPermAction {

    public MemberCutAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        super.beforeAction();
        // The parent check may already have refused the action, so any cached cut is dropped here.
        if (!isBeforeAction()) {
            getPageCache().remove("cutMemberIds");
            return;
        }
        getDimInfo().getDimension().getNumber();
        getDimInfo().getModel().getId();
        // Preset members can't be cut: requests through the OPENAPI entity get an exception, while
        // form requests mark the action refused and show a tip instead.
        if (MemberSourceEnum.PRESET.getIndex().equals(getDimInfo().getMember().getMembersource())) {
            getPageCache().remove("cutMemberIds");
            if (OPENAPI.equals(getBizEntityNumber())) {
                throw new KDBizException(ResManager.loadKDString("不可移动预置成员。", "DimMemBaseAction_45", "epm-eb-cube"));
            }
            setBeforeAction(false);
            getView().showTipNotification(ResManager.loadKDString("不可剪切预置成员", "DimMemBaseAction_6", "epm-eb-cube"));
            return;
        }

        if (isBeforeAction()) {
            // The whole DimManagerInfo, not only member ids, is serialized to Base64 under this
            // key.
            getPageCache().put("cutMemberIds", SerializationUtils.serializeToBase64(getDimInfo()));
            // 日志
            String opName = ResManager.loadKDString("维度成员剪切","MemberCutAction_0",
                    "epm-eb-formplugin");
            String opDescription = ResManager
                    .loadResFormat("维度-%1，剪切维度成员及子成员-(%2)", "MemberCutAction_1", "epm-eb-formplugin",
                            new Object[]{getDimInfo().getDimension().getName(), getDimInfo().getMember().getName() + '-' + getDimInfo().getMember().getNumber()});
            // The log records the dimension name and the member as name-number, for example
            // "Cash-1001".
            writeLog(opName, opDescription);
        } else {
            getPageCache().remove("cutMemberIds");
        }
    }

    /**
     * Adds nothing beyond MemberPermAction.
     */
    @Override
    public void doAction() {
        super.doAction();
    }

    @Override
    public void afterAction() {
        super.afterAction();
    }
}
