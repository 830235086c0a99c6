/*
 * Sets up the submit operation for project application bills: it loads the bill and entry fields
 * and registers SubmitValidator to check each bill before submit.
 */
package kd.epm.eb.opplugin.ProjectApply;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class SubmitOp extends AbstractOperationServicePlugIn {


    /**
     * SubmitValidator reads id, billno, billstatus, orgid, curtemplateid and entryentity from the
     * data entities, so those keys must stay in this list.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("modelid");
        fieldKeys.add("orgid");
        fieldKeys.add("applydate");
        fieldKeys.add("billno");
        fieldKeys.add("entryentity.dim1id");
        fieldKeys.add("entryentity.dim2id");
        fieldKeys.add("entryentity.dim3id");
        fieldKeys.add("entryentity.dim4id");
        fieldKeys.add("entryentity.dim5id");
        fieldKeys.add("entryentity.dim6id");
        fieldKeys.add("entryentity.dim7id");
        fieldKeys.add("entryentity.dim8id");
        fieldKeys.add("entryentity.dim9id");
        fieldKeys.add("entryentity.dim10id");
        fieldKeys.add("entryentity.dim11id");
        fieldKeys.add("entryentity.dim12id");
        fieldKeys.add("entryentity.dim13id");
        fieldKeys.add("entryentity.dim14id");
        fieldKeys.add("entryentity.dim15id");
        fieldKeys.add("entryentity.projectamount");
        fieldKeys.add("entryentity.amountunit");
        fieldKeys.add("entryentity.projectdescribe");
        fieldKeys.add("billstatus");
        fieldKeys.add("curtemplateid");
        fieldKeys.add("templatemodel");
    }

    /**
     * The validator runs over this operation's entities, and each error it adds is attached to the
     * entity that failed.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SubmitValidator());
    }


}
