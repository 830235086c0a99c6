/*
 * On save, hands every saved version-copy record to VersionCopyQuoteUtils so that its member
 * references are stored, by way of the overridden saveMemberQuote.
 */
package kd.epm.eb.opplugin.versionCopy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.business.quote.utils.VersionCopyQuoteUtils;
import kd.epm.eb.opplugin.quote.AbstractSaveQuoteOp;

public class VersionCopySaveQuoteOp extends AbstractSaveQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Runs after the base transaction step has finished.
        saveMemberQuote(e.getDataEntities());
    }

    @Override
    protected void saveMemberQuote(DynamicObject[] objects) {
        VersionCopyQuoteUtils.get().saveMemberQuote(objects);
    }
}
