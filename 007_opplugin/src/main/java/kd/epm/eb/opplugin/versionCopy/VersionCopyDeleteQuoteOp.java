/*
 * Hooks the version-copy resource type into the shared delete-reference operation. The transaction
 * step defers wholly to the base class, and getResourceType supplies the version-copy type code to
 * it.
 */
package kd.epm.eb.opplugin.versionCopy;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.opplugin.quote.AbstractDeleteQuoteOp;

public class VersionCopyDeleteQuoteOp extends AbstractDeleteQuoteOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    protected int getResourceType() {
        return MemberQuoteResourceEnum.VersionCopy.getType();
    }
}
