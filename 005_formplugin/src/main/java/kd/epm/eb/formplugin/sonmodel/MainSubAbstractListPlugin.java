/*
 * Plugs BgmdMainSubController into list pages: toolbar clicks and form operations are checked with
 * canDoOperation. After a successful controlled operation, the numbers of the rows selected in
 * billlistap are passed to updateSubSign. getNumbers is overridden so both the check and the
 * update work on the selection rather than on a single record.
 */
package kd.epm.eb.formplugin.sonmodel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.epm.eb.formplugin.AbstractListPlugin;

/**
 * Base of the list pages under main/sub model control: the rows selected in the bill list are
 * checked before a controlled toolbar item or operation runs, and their sub-model copies get
 * their sync sign updated afterwards.
 */
public abstract class MainSubAbstractListPlugin extends AbstractListPlugin implements BgmdMainSubController, IBgmdMainSubPlugin {

    protected static final String BILL_LIST = "billlistap";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!isMainSubPlugin(this.getView())) {
            return;
        }
        // The boolean result is unused here, so only an exception from the check stops the click.
        this.canDoOperation(evt.getItemKey());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // An operation that another handler already cancelled is not checked again.
        if (args.isCancel() || !isMainSubPlugin(this.getView())) {
            return;
        }
        // Here the map is looked up by operation type, while beforeItemClick uses the toolbar item
        // key, so getControlTypeMap keys must match whichever identifier the page produces.
        if (args.getSource() instanceof FormOperate) {
            this.canDoOperation(((FormOperate) args.getSource()).getType());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!isMainSubPlugin(this.getView()) || !getControlTypeMap().containsKey(args.getOperateKey())) {
            return;
        }
        // A missing operation result is treated as success.
        if (args.getOperationResult() == null || args.getOperationResult().isSuccess()) {
            this.updateSubSign(args.getOperateKey(), getNumbers(args.getOperateKey(), null), null);
        }
    }

    /**
     * 列表上选中行的编码.
     */
    @Override
    public Set<String> getNumbers(String controlType, Map<String, Object> otherParams) {
        Set<String> numbers = new HashSet<>(16);
        Control control = this.getView().getControl(BILL_LIST);
        if (control instanceof BillList) {
            ListSelectedRowCollection selectedRows = ((BillList) control).getSelectedRows();
            if (selectedRows != null) {
                for (ListSelectedRow row : selectedRows) {
                    // Rows without a number are skipped, and the set collapses duplicates.
                    if (row.getNumber() != null) {
                        numbers.add(String.valueOf(row.getNumber()));
                    }
                }
            }
        }
        return numbers;
    }

    /**
     * 刷新列表.
     */
    public void initBillList() {
        Control control = this.getView().getControl(BILL_LIST);
        if (control instanceof BillList) {
            BillList billList = (BillList) control;
            // Clearing first means getNumbers returns an empty set until the user selects rows
            // again.
            billList.clearSelection();
            billList.refresh();
        }
    }
}
