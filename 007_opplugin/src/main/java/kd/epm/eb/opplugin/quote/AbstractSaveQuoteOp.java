/*
 * Base for operations that store member references; subclasses build the MemberQuoteDao list and
 * pass it to saveQuote, which forwards it in one MemberQuoteService save call.
 */
package kd.epm.eb.opplugin.quote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

public abstract class AbstractSaveQuoteOp extends AbstractOperationServicePlugIn {

	protected abstract void saveMemberQuote(DynamicObject[] objects);

	protected void saveQuote(List<MemberQuoteDao> quotes) {
		if (quotes == null || quotes.size() <= 0)
			return;

		DispatchServiceHelper.invokeBizService(
				"epm",
				"eb",
				"MemberQuoteService",
				"save",
				new Object[]{quotes}
		);
	}
}
