/*
 * Checks the member picked in the exchange-rate member picker before it is returned. The current
 * row of treeentryentity must be a leaf. When the member was copied from another member, that
 * source member must also be a leaf. Otherwise a business exception with a localized message is
 * thrown before the base return runs. With no selected row, the view closes without returning
 * anything.
 */
package kd.epm.eb.budget.formplugin.exchangeRate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.dimension.SingleMemberF7Plugin;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

/**
 * @Description 汇率表：只能选择明细成员，共享成员的存储型成员也须为明细成员
 */
public class SingleMemberf74RatePlugin extends SingleMemberF7Plugin {

    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        if (selectedRow == null) {
            this.getView().close();
            return;
        }
        boolean isLeaf = selectedRow.getBoolean("isleaf");
        if (!isLeaf) {
            throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0",
                    "epm-eb-budget"));
        }
        // The member entity name comes from the form's "entity" custom parameter; only the source
        // id and leaf flag of the chosen member are loaded.
        String memberModel = (String) getFormCustomParam("entity");
        DynamicObject source = BusinessDataServiceHelper.loadSingle(memberModel, "copyfrom.id, copyfrom.isleaf",
                new QFBuilder("id", "=", selectedRow.getLong("memberid"))
                        .toArray());
        // A copyfrom.id of 0 means the member is not shared, and a missing record also passes. A
        // member whose copyfrom.id is 500 and whose source is not a leaf is rejected.
        if (source != null && source.getLong("copyfrom.id") != 0 && !source.getBoolean("copyfrom.isleaf")) {
            throw new KDBizException(ResManager.loadKDString("该成员是共享成员，其存储型成员为非明细成员，不能选择。",
                    "SingleMemberf74RatePlugin_1", "epm-eb-budget"));
        }
        super.exitAndReturn(iDataModel);
    }


}
