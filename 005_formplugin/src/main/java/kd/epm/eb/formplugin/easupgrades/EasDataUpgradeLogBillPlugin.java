/*
 * Opens a detail list for an upgrade-log row when its hyperlink is clicked, in place of the list's
 * default link handling. The clicked row's id is used to read its upgrademodel from
 * eb_eas_data_upgrade_log. A view-mode list of eb_eas_data_upgrade_det then opens in a new main
 * tab, filtered to that model.
 */
package kd.epm.eb.formplugin.easupgrades;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class EasDataUpgradeLogBillPlugin extends AbstractListPlugin implements HyperLinkClickListener{

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        // Registers this plugin so that hyperLinkClick receives the list's link clicks.
        billList.addHyperClickListener(this);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Cancelling the default handling leaves hyperLinkClick as the only reaction to a click.
        args.setCancel(true);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Object pkId = ((BillListHyperLinkClickEvent)hyperLinkClickEvent).getCurrentRow().getPrimaryKeyValue();
        if (pkId == null) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_eas_data_upgrade_log", "upgrademodel", qFilter.toArray());
        // A row that the query no longer finds is ignored without a message.
        if (dynamicObject == null) {
            return;
        }
        long upgrademodel = dynamicObject.getLong("upgrademodel");

        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setBillFormId("eb_eas_data_upgrade_det");
        // The page id joins the form id, this page's id and the model, so each model gets its own
        // page id from this list page; for page p1 and model 12 the page id ends in p112.
        fsp.setPageId(fsp.getFormId() + "_" + this.getView().getPageId() + upgrademodel);
        fsp.setShowTitle(true);
        List<QFilter> qFilters = fsp.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("upgrademodel", "=", upgrademodel));
        this.getView().showForm(fsp);
    }
}
