/*
 * Keeps records of which analysis canvases a user has collected into which categories, stored in
 * the eb_analysiscanvas_collect entity. Reads and most writes are limited to rows whose creator is
 * the current request user. A save first deletes rows matching the same user, category and
 * canvases, then inserts fresh rows, so saving a canvas again does not duplicate it. Rows can also
 * be removed by category and canvas pairs, by canvas ids, by a caller's filter, or by the
 * share-based pruning in deleteByCanvas. Several writes run inside TX.required and, on failure,
 * mark rollback and rethrow as KDBizException.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasCollectService {

	private static final String ENTITY_NAME = "eb_analysiscanvas_collect";

	/**
	 * Holder idiom: the JVM creates the instance once, on the first getInstance call, when this
	 * nested class is initialized.
	 */
	private static class InnerClass {
		private static final AnalysisCanvasCollectService instance = new AnalysisCanvasCollectService();
	}

	public static AnalysisCanvasCollectService getInstance() {
		return InnerClass.instance;
	}

	private AnalysisCanvasCollectService() {
	}

	/**
	 * Returns one canvas id per matching row, so a canvas collected under two of the given
	 * categories appears twice in the list.
	 */
	public List<Long> queryCanvasIdByCate(List<Long> cateIds) {

		QFilter filter = new QFilter("cate", "in", cateIds);
		filter.and("creator", "=", RequestContext.get().getCurrUserId());

		DynamicObjectCollection id = QueryServiceHelper.query(ENTITY_NAME, "canvas", new QFilter[] { filter });
		List<Long> longs = id.stream().map(e -> e.getLong("canvas")).collect(Collectors.toList());
		return longs;
	}

	public DynamicObject load(Long id) {

		return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
	}

	/**
	 * Lists the id, parent and name fields of every row the current user created.
	 */
	public DynamicObjectCollection query() {

		QFilter creator = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
		return QueryServiceHelper.query(ENTITY_NAME, "id, parent, name", new QFilter[] { creator });
	}

	/**
	 * Replaces the current user's rows for this category and canvases. For example, cateId 5 with
	 * canvasIds [1, 2] deletes that user's rows with canvas 1 or 2 under category 5, then inserts
	 * two new rows.
	 */
	public void save(Long cateId, List<Long> canvasIds) {

		final long currUserId = RequestContext.get().getCurrUserId();
		// One timestamp is read once, so every row in a batch gets the same createdate.
		final Date now = TimeServiceHelper.now();
		DynamicObject[] dynamicObjects = canvasIds.stream().map(id -> {
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			data.set("canvas", id);
			data.set("cate", cateId);
			data.set("creator", currUserId);
			data.set("createdate", now);
			return data;
		}).toArray(DynamicObject[]::new);

		QFilter qFilter = new QFilter("canvas", "in", canvasIds);
		qFilter.and(new QFilter("creator", "=", currUserId));
		qFilter.and(new QFilter("cate", "=", cateId));
		// The delete and the save share one transaction, so a failed insert also undoes the delete
		// and the old rows survive.
		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
				SaveServiceHelper.save(dynamicObjects);
			} catch (Throwable t) {
				tx.markRollback();
				// Only the message of the caught Throwable is passed to the new exception here.
				throw new KDBizException(t.getMessage());
			}
		}
	}

	/**
	 * Builds the same new rows as the two-argument save. The delete filter adds an or on cate in
	 * cateIds after the three and conditions.
	 */
	public void save(Long cateId, List<Long> canvasIds, List<Long> cateIds) {

		final long currUserId = RequestContext.get().getCurrUserId();
		final Date now = TimeServiceHelper.now();
		DynamicObject[] dynamicObjects = canvasIds.stream().map(id -> {
			DynamicObject data = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			data.set("canvas", id);
			data.set("cate", cateId);
			data.set("creator", currUserId);
			data.set("createdate", now);
			return data;
		}).toArray(DynamicObject[]::new);

		QFilter qFilter = new QFilter("canvas", "in", canvasIds);
		qFilter.and(new QFilter("creator", "=", currUserId));
		qFilter.and(new QFilter("cate", "=", cateId));
		qFilter.or(new QFilter("cate", "in", cateIds));

		// This delete and save run without the explicit TX.required block used by the two-argument
		// save.
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
		SaveServiceHelper.save(dynamicObjects);

	}

	/**
	 * Deletes the current user's rows for every pairing of a category in childrenIds with a canvas
	 * in canvasIds.
	 */
	public void delete(List<Long> childrenIds, List<Long> canvasIds) {

		// Returning when either list is empty also ensures qFilter1 is non-null when it is used
		// below.
		if (CollectionUtils.isEmpty(childrenIds) || CollectionUtils.isEmpty(canvasIds)) {
			return;
		}
		QFilter qFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());

		QFilter qFilter1 = null;
		// For example, childrenIds [10, 11] and canvasIds [1] give (canvas=1 and cate=10) or
		// (canvas=1 and cate=11).
		for (Long cateId : childrenIds) {
			for (Long canvasId : canvasIds) {
				if (qFilter1 == null) {
					qFilter1 = new QFilter("canvas", "=", canvasId).and(new QFilter("cate", "=", cateId));
				} else {
					qFilter1.or(new QFilter("canvas", "=", canvasId).and(new QFilter("cate", "=", cateId)));
				}
			}
		}
		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter.and(qFilter1) });
			} catch (Throwable t) {
				tx.markRollback();
				throw new KDBizException(t.getMessage());
			}
		}
	}

	/**
	 * 根据分析画布id删除收藏记录
	 * 
	 * @param canvasIds 分析画布ids
	 */
	public void deleteByCanvasIds(List<Long> canvasIds) {

		// No creator condition is added, so matching rows of all users are removed.
		QFilter qFilter = new QFilter("canvas", "in", canvasIds);
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
	}

	public void deleteByFilter(QFilter qFilter) {

		// A null filter deletes nothing; it is not treated as "match all".
		if (qFilter == null) {
			return;
		}
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
	}

	/**
	 * 根据分析画布id删除收藏信息
	 * 
	 * @param canvasId 分析画布id
	 */
	public void deleteByCanvas(Long canvasId) {

		// 根据分析画布id查询画布信息
		DynamicObject share = AnalysisCanvasService.getInstance().queryCanvasShare(canvasId);

		// 如果画布全员共享不删除收藏信息
		if (share != null && AnalysisCanvasConstants.ShareType.SELF.getValue().equals(share.getString("share"))) {

			// The share service returns the creator ids whose rows are kept. It is passed the
			// canvas id and the share record's "creater" value.
			List<Long> creatorIds = AnalysisCanvasShareService.getInstance().deleteCollectQFilter(canvasId,
					share.getLong("creater"));
			// An empty or null list stops the method, so no rows are deleted.
			if (CollectionUtils.isEmpty(creatorIds)) {
				return;
			}

			// Removes this canvas's rows for every creator not in the returned list.
			QFilter qFilter = new QFilter("canvas", "=", canvasId).and("creator", "not in", creatorIds);
			try (TXHandle tx = TX.required()) {
				try {
					deleteByFilter(qFilter);
				} catch (Throwable t) {
					tx.markRollback();
					throw new KDBizException(t.getMessage());
				}
			}
		}
	}
}
