package kd.epm.eb.formplugin.easupgrades;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.easupgrade.EASBudgetUpgradeImpl;
import kd.epm.eb.business.easupgrade.constant.EasUpgradeConstants;
import kd.epm.eb.business.easupgrade.face.IEASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeParam;
import kd.epm.eb.business.easupgrade.impl.EASUpgradeResult;
import kd.epm.eb.business.easupgrade.impl.upgrade.EasUpgradeService;
import kd.epm.eb.business.easupgrade.sync.BaseDataSyncImpl;

/**
 * The EAS upgrade page (eb_easupgrade, the list of EAS budget schemes to upgrade, eb_easupgrade_record): btn_sync
 * copies the EAS system's tables and lists its budget schemes; btn_upgrade
 * upgrades the members of the scheme selected from the EAS data source it was read from into a model, btn_dataupgrade
 * then its data, and shows the result; the scheme's record keeps its upgrade statuses.
 */
public class EasUpgradePlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("btn_sync".equals(evt.getItemKey())) {
            syncEasTables();
            return;
        }
        // btn_upgrade upgrades the scheme's members into a model; btn_dataupgrade then its data, read through the
        // member logs the member upgrade saved at its end (so the two run one after the other)
        boolean data = "btn_dataupgrade".equals(evt.getItemKey());
        if (!"btn_upgrade".equals(evt.getItemKey()) && !data) {
            return;
        }
        ListSelectedRowCollection rows = ((BillList) getControl("billlistap")).getSelectedRows();
        if (rows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "EasUpgradePlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long recordId = (Long) rows.get(0).getPrimaryKeyValue();
        DynamicObject record = BusinessDataServiceHelper.loadSingle(recordId, "eb_easupgrade_record");
        EASUpgradeParam param = new EASUpgradeParam();
        param.setUpgradeModelId(recordId);
        param.setUpgradeSourceId(record.getLong("easdb"));
        param.getEASSchema().setSchemaId(record.getString("easmodelid"));
        param.getEASSchema().setNumber(record.getString("number"));
        param.getEASSchema().setRefCube(record.getString("refcube"));
        param.setUpgradeBaseData(!data);
        param.setUpgradeData(data);
        // the new model's cubes go to the OLAP data source last added
        DynamicObjectCollection olapSources = QueryServiceHelper.query("epm_datasource", "id", null, "id desc");
        if (!olapSources.isEmpty()) {
            param.setEpmDataSourceId(olapSources.get(0).getLong("id"));
        }
        if (data) {
            EasUpgradeService.getInstance().startEasModelDataUpgrade(recordId);
        } else {
            EasUpgradeService.getInstance().startEasModelMemberUpgrade(recordId);
        }
        List<IEASUpgradeResult> results = EASBudgetUpgradeImpl.getInstance().upgrade(param);
        if (EASUpgradeResult.isSuccess(results)) {
            getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "EasUpgradePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            getView().showErrorNotification(EASUpgradeResult.getErrorsInfo(results));
        }
        ((BillList) getControl("billlistap")).refresh();
    }

    /**
     * btn_sync: the newest EAS data source's tables are copied through the integration cloud (its version checked on
     * its data center table first), and its budget schemes are listed to upgrade.
     */
    private void syncEasTables() {
        DynamicObjectCollection sources = EasUpgradeService.getInstance().getEasDataSources(0L);
        if (sources.isEmpty()) {
            return;
        }
        Long easDbId = sources.get(0).getLong("id");
        try {
            EasUpgradeService.getInstance().checkVersion(easDbId);
            for (String table : EasUpgradeConstants.UPGRADE_TABLES) {
                new BaseDataSyncImpl().startSync(easDbId, table);
            }
            EasUpgradeService.getInstance().easModeltoEbModel(easDbId);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
        }
        ((BillList) getControl("billlistap")).refresh();
    }
}
