/*
 * Turns the currencies picked in a currency list into members of the current dimension, then
 * refreshes the member tree. beforeAction checks only that the first action parameter exists.
 * doAction accepts either a selected-row collection or a single key and loads each bd_currency
 * record. It skips currencies whose number already exists as a member, creates the rest under the
 * dimension root with increasing sequence numbers, and saves them in one batch. afterAction
 * refreshes the tree only when the owning plugin is a BaseDimensionManager.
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
 * 维度管理-币种引入：把界面上选中的币种（bdcurrency 回调带回的数据）引入为币种维度的成员，并刷新成员树。
 */
public class CurrencyImportAction extends BaseOperationAction {

    public CurrencyImportAction(@NotNull IFormView view,
            @NotNull IFormPlugin plugin,
            @NotNull IDataModel dataModel,
            @NotNull IPageCache pageCache,
            @NotNull DimManagerInfo dimInfo) {
        super(view, plugin, dataModel, pageCache, dimInfo);
    }

    @Override
    public void beforeAction() {
        // Only element 0 of the action parameters is used. A null or empty array leaves the flag
        // false without any tip.
        setBeforeAction(getActionParams() != null && getActionParams().length > 0 && getActionParams()[0] != null);
    }

    @Override
    public void doAction() {
        super.doAction();
        Object returnData = getActionParams()[0];
        // A value that is not a ListSelectedRowCollection is wrapped as a one-element list, so the
        // loop below handles both shapes the same way.
        java.util.Collection<?> rows = returnData instanceof kd.bos.entity.datamodel.ListSelectedRowCollection
                ? (java.util.Collection<?>) returnData : java.util.Collections.singletonList(returnData);
        long modelId = getDimInfo().getModelId();
        long dimensionId = getDimInfo().getDimensionId();
        Long rootId = kd.epm.eb.business.servicehelper.DimensionServiceHelper.queryMemberRootId(modelId, dimensionId,
                getDimInfo().getDimension().getMembermodel());
        // The running sequence starts at the current maximum under the root and is pre-incremented
        // per created member. With a maximum of 5 and two new currencies, they get 6 and 7.
        int dseq = kd.epm.eb.business.servicehelper.DimensionServiceHelper.getMaxDSeq(rootId, getDimInfo().getDimension().getMembermodel());
        java.util.List<kd.bos.dataentity.entity.DynamicObject> members = new java.util.ArrayList<>(16);
        for (Object row : rows) {
            Object pk = row instanceof kd.bos.entity.datamodel.ListSelectedRow
                    ? ((kd.bos.entity.datamodel.ListSelectedRow) row).getPrimaryKeyValue() : row;
            kd.bos.dataentity.entity.DynamicObject currency = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(pk, "bd_currency");
            // Currencies that fail to load, or whose number already exists as a member of this
            // model, are skipped and not counted in the success message.
            if (currency == null || kd.epm.eb.business.servicehelper.DimensionServiceHelper.queryMemberByNumber(
                    getDimInfo().getDimension().getMembermodel(), modelId, currency.getString("number"), "id") != null) {
                continue;
            }
            members.add(kd.epm.eb.business.servicehelper.DimensionServiceHelper.createCurrencyMember(modelId, dimensionId,
                    currency.getString("number"), currency.getString("name"), rootId,
                    kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum.SYSTEM_IMPORT, ++dseq));
        }
        if (!members.isEmpty()) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(members.toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
        }
        int count = members.size();
        getView().showSuccessNotification(ResManager.loadResFormat("引入成功%1个币种。", "CurrencyImportAction_0", "epm-eb-formplugin", count));
    }

    @Override
    public void afterAction() {
        super.afterAction();
        if (getPlugin() instanceof kd.epm.eb.formplugin.dimension.BaseDimensionManager) {
            ((kd.epm.eb.formplugin.dimension.BaseDimensionManager) getPlugin()).refreshMember();
        }
    }
}
