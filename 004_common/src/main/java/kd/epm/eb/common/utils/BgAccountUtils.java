/*
 * Reads account members of a model and expands them to leaf accounts. queryBgAccount fetches
 * accounts by number from the account dimension's member tree entity. queryLeafAccounts keeps the
 * leaves it gets directly. For each non-leaf, it also queries the leaves whose long number starts
 * with that long number followed by "!".
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

public class BgAccountUtils {

	public static String getAccountFields() {
		return "id, name, number, longnumber, isleaf, drcrdirect, storagetype, dataset";
	}

	public static DynamicObjectCollection queryBgAccount(Long modelId, Set<String> numbers) {
		DynamicObjectCollection accounts = new DynamicObjectCollection();
		// A null model id, or null or empty numbers, returns an empty collection without querying.
		if (modelId != null && numbers != null && !numbers.isEmpty()) {
			QFilter[] filters = new QFilter[2];
			filters[0] = new QFilter("model", "=", modelId);
			filters[1] = new QFilter("number", "in", numbers);
			accounts = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), getAccountFields(), filters);
		}

		return accounts;
	}

	public static DynamicObjectCollection queryLeafAccounts(Long modelId, Set<String> numbers) {
		DynamicObjectCollection leafAccounts = new DynamicObjectCollection();
		DynamicObjectCollection parents = queryBgAccount(modelId, numbers);
		List<String> longNumbers = new ArrayList<>();
		if (parents != null) {
			parents.forEach(e -> {
				if (e.getBoolean("isleaf")) {
					leafAccounts.add(e);
				} else {
					longNumbers.add(e.getString("longnumber"));
				}
			});
		}
		
		// The prefix filters are chained with OR. For example, parents "A" and "C!D" give
		// longnumber like "A!%" or like "C!D!%". Together with the model filter and isleaf = true,
		// this finds every leaf descendant.
		if (!longNumbers.isEmpty()) {
			QFilter qFilter = null;
			for (int i = 0; i < longNumbers.size(); i++) {
				if (i == 0) {
					qFilter = new QFilter("longnumber", "like", longNumbers.get(i) + "!%");
					
				} else {
					if (qFilter != null) {
						qFilter = qFilter.or(new QFilter("longnumber", "like", longNumbers.get(i) + "!%"));
					}
				}
			}
			QFilter[] filters = new QFilter[3];
			filters[0] = new QFilter("model", "=", modelId);
			filters[1] = new QFilter("isleaf", "=", Boolean.TRUE);
			filters[2] = qFilter;
			leafAccounts.addAll(
					QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), getAccountFields(), filters));
		}
		
		return leafAccounts;
	}
	
}
