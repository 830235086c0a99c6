/*
 * Base for operations that remove member references when their records are deleted. At transaction
 * start it collects the record ids and calls the MemberQuoteService delete method to drop the
 * references for them under the subclass's resource type.
 */
package kd.epm.eb.opplugin.quote;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;

public abstract class AbstractDeleteQuoteOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] objects = e.getDataEntities();
		if (objects == null || objects.length <= 0)
			return;

		Set<Long> objectIds = Sets.newHashSetWithExpectedSize(objects.length);
		for (DynamicObject object : objects) {
			objectIds.add(object.getLong("id"));
		}

		deleteQuote(getResourceType(), objectIds);
	}

	protected abstract int getResourceType();

	protected void deleteQuote(int resourceType, Set<Long> resourceIds) {
		// A null or empty id set makes no service call, so an empty delete does nothing.
		if (resourceIds == null || resourceIds.size() <= 0)
			return;

		DispatchServiceHelper.invokeBizService(
				"epm",
				"eb",
				"MemberQuoteService",
				"delete",
				new Object[]{
						resourceType,
						resourceIds
				}
		);
	}
}
