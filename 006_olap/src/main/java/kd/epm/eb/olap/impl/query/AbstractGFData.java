/*
 * Turns a per-query map of member batches into a list of query tasks, one task per non-empty
 * batch, each built by a subclass through getCallable and each given this object's LogStats.
 * getMembers is the subclass hook that returns a map of the same shape.
 */
package kd.epm.eb.olap.impl.query;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.query.task.AbstractBaseTask;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractGFData extends AbstractKDData {

	public AbstractGFData(@NotNull LogStats stats) {
		super(stats);
	}

	/**
	 * 查询线程统一入口
	 * 
	 * @param olapRequest
	 * @return
	 */
	protected List<AbstractBaseTask> getTasks(@NotNull IKDCube cube, @NotNull IKDOlapRequest olapRequest, @NotNull Map<String, List<Map<String, Set<Long>>>> memberMap) {

		List<AbstractBaseTask> threads = new LinkedList<>();

		// Each key is a query name looked up in the request's OLAP query, and each value is a list
		// of batches mapping a string key to a set of ids; e.g. {"q1": [b1, {}, b2], "q2": null}
		// yields two tasks, both for q1.
		for (Map.Entry<String, List<Map<String, Set<Long>>>> entry : memberMap.entrySet()) {
			String query = entry.getKey();
			List<Map<String, Set<Long>>> lstSubMemberMap = entry.getValue();

			// Null or empty batch lists, and below them null or empty batches, are skipped, so the
			// result can be empty but is never null.
			if (lstSubMemberMap == null || lstSubMemberMap.isEmpty())
				continue;
			int size = lstSubMemberMap.size();
			for (int i = 0; i < size; i++) {
				Map<String, Set<Long>> subMemberMap = lstSubMemberMap.get(i);
				if (subMemberMap == null || subMemberMap.isEmpty()) {
					continue;
				}
				IKDQuery kdQuery = olapRequest.getOlapQuery().getQuery(query);
				AbstractBaseTask callable = getCallable(cube, olapRequest, olapRequest.getOlapQuery(), kdQuery,
						subMemberMap);
				// Every task gets the same LogStats object as this data source, so all their log
				// entries land in one place.
				callable.setStats(getStats());
				threads.add(callable);
			}
		}

		return threads;
	}

	protected abstract AbstractBaseTask getCallable(@NotNull IKDCube cube, @NotNull IKDOlapRequest olapRequest,
			@NotNull IOlapQuery olapQuery, @NotNull IKDQuery kdQueryView, Map<String, Set<Long>> subMemberMap);

	protected abstract Map<String, List<Map<String, Set<Long>>>> getMembers(@NotNull IKDCube cube,
			@NotNull IKDOlapRequest olapRequest);

}
