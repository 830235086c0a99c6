/*
 * Deletes the member references recorded for decomposition schemes by naming the
 * decomposition-scheme resource type for the inherited delete step that runs at transaction start.
 */
package kd.epm.eb.opplugin.decomposeScheme;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.opplugin.quote.AbstractDeleteQuoteOp;

public class DecSchemeDeleteQuoteOp extends AbstractDeleteQuoteOp {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

	@Override
	protected int getResourceType() {
		return MemberQuoteResourceEnum.DecomposeScheme.getType();
	}
}
