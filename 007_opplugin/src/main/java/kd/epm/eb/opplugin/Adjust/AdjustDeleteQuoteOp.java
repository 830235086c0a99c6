/*
 * Delete-quote plugin for adjust bills: it keeps the parent transaction step unchanged and only
 * supplies the AdjustBill resource type through getResourceType for the parent class to use.
 */
package kd.epm.eb.opplugin.Adjust;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.opplugin.quote.AbstractDeleteQuoteOp;

public class AdjustDeleteQuoteOp extends AbstractDeleteQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    protected int getResourceType() {
        return MemberQuoteResourceEnum.AdjustBill.getType();
    }
}
