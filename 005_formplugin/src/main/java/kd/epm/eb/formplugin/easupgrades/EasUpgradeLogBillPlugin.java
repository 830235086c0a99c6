/*
 * Turns a click on a dimension entry of an upgrade log into a list of member-level logs. The
 * clicked row supplies the header id and the dimuplog entry id. Both are needed to read the model,
 * EAS dimension number and view number from eb_eas_upgrade_log. A view-mode list of
 * eb_eas_mem_upgrade_log then opens in a new main tab, filtered on those values and ordered by
 * easmemnumber.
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
import kd.epm.eb.common.utils.StringUtils;

public class EasUpgradeLogBillPlugin extends AbstractListPlugin implements HyperLinkClickListener {

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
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
        Object entryPkId = ((BillListHyperLinkClickEvent)hyperLinkClickEvent).getCurrentRow().getEntryPrimaryKeyValue();
        // Both keys are required because the query targets one entry of the dimuplog collection.
        if (pkId == null || entryPkId == null) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", pkId);
        // Restricting on the entry id picks the single dimension line that was clicked, so
        // queryOne returns that entry's fields.
        qFilter.and(new QFilter("dimuplog.id", "=", entryPkId));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_eas_upgrade_log", "upgrademodel, dimuplog.easdimnumber,dimuplog.viewnumber", qFilter.toArray());
        if (dynamicObject == null) {
            return;
        }
        long upgrademodel = dynamicObject.getLong("upgrademodel");
        String easdimnumber = dynamicObject.getString("dimuplog.easdimnumber");
        // viewnumber may be empty; in that case no view filter is added below.
        String viewnumber = dynamicObject.getString("dimuplog.viewnumber");

        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setStatus(OperationStatus.VIEW);
        fsp.setBillFormId("eb_eas_mem_upgrade_log");
        // Model, dimension and view numbers are added to the page id, so each dimension and view
        // gets its own page; a null viewnumber is added as the text null.
        fsp.setPageId(fsp.getFormId() + "_" + this.getView().getPageId() + upgrademodel + easdimnumber + viewnumber);
        fsp.setShowTitle(true);
        List<QFilter> qFilters = fsp.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("upgrademodel", "=", upgrademodel));
        qFilters.add(new QFilter("easdimnumber", "=", easdimnumber));
        // Without a view number the member list is filtered by model and dimension only.
        if (StringUtils.isNotEmpty(viewnumber)) {
            qFilters.add(new QFilter("viewnumber", "=", viewnumber));
        }
        fsp.getListFilterParameter().setOrderBy("easmemnumber");
        this.getView().showForm(fsp);
    }
}
