/*
 * Stores comments attached to boxes of an analysis canvas in the eb_analysiscanvas_comment entity
 * and turns them into AnalysisCanvasComment models. Each save inserts a new record with a
 * generated global id, the current user as creator and the current time. Reads set a delete flag
 * only when the current user wrote the comment. Comments can be removed by id, by box ids, or when
 * their item no longer exists on the canvas. Most writes run in TX.required and rethrow failures
 * as KDBizException.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasComment;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasCommentService {

	private static final String ENTITY_NAME = "eb_analysiscanvas_comment"; // 盒子批注

	private static class InnerClass {
		private static final AnalysisCanvasCommentService instance = new AnalysisCanvasCommentService();
	}

	public static AnalysisCanvasCommentService getInstance() {
		return InnerClass.instance;
	}

	private AnalysisCanvasCommentService() {
	}

	/**
	 * An id with no record throws a localized "data does not exist, please refresh" error instead
	 * of returning null.
	 */
	public AnalysisCanvasComment load(Long id) {

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
		if (dynamicObject == null) {
			throw new KDBizException(
					ResManager.loadKDString("数据不存在，请刷新。", "AnalysisCanvasService_1", "epm-eb-business", new Object[0]));
		}

		return transToModel(dynamicObject);
	}

	/**
	 * Each call builds a new record with a new id, so this always adds a comment and never updates
	 * one.
	 */
	public void save(Long canvasId, Long sandboxId, String comment, Long itemId) {

		DynamicObject dynamicObject = packageDynamicObject(canvasId, sandboxId, comment, itemId);
		try (TXHandle tx = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} catch (Throwable t) {
				tx.markRollback();
				throw new KDBizException(t.getMessage());
			}
		}
	}

	public void delete(Long id) {

		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { new QFilter("id", "=", id) });
			} catch (Throwable t) {
				tx.markRollback();
				throw new KDBizException(t.getMessage());
			}
		}
	}

	/**
	 * Removes every comment on any of the given boxes, whoever wrote it.
	 */
	public void deleteByBox(List<Long> boxIds) {

		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { new QFilter("sandboxid", "in", boxIds) });
			} catch (Throwable t) {
				tx.markRollback();
				throw new KDBizException(t.getMessage());
			}
		}
	}

	/**
	 * 删除不存在的项的批注数据
	 */
	public void deleteNotExistItem(List<CustomItem> itemList, Long canvasId) {
		// Item ids are converted with IDUtils.toLong and collected into a Set, so duplicates
		// collapse.
		Set<Long> itemIds = itemList.stream().map(item -> IDUtils.toLong(item.getId())).collect(Collectors.toSet());

		// An empty item list deletes nothing, so the canvas keeps all its comments.
		if(CollectionUtils.isNotEmpty(itemIds)) {
			// Removes this canvas's comments whose itemid is not among the current items.
			QFilter qFilter = new QFilter("itemid", "not in", itemIds);
			qFilter.and("canvasid", "=", canvasId);

			DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
		}
	}

	/**
	 * The createrid, canvasid and sandboxid fields are read as referenced objects, so each must be
	 * present on the record. Ids are returned as strings, and the date is formatted with
	 * DateTimeUtils.
	 */
	public AnalysisCanvasComment transToModel(DynamicObject dynamicObject) {

		Long creatorId = dynamicObject.getDynamicObject("createrid").getLong("id");
		// delFlag is true only when the stored creator id equals the current user id.
		boolean delFlag = creatorId.equals(RequestContext.get().getCurrUserId());
		String createDate = DateTimeUtils.format(dynamicObject.getDate("createdate"));

		AnalysisCanvasComment model = new AnalysisCanvasComment();
		model.setId(dynamicObject.getString("id"));
		model.setCanvasId(dynamicObject.getDynamicObject("canvasid").getString("id"));
		model.setSandboxId(dynamicObject.getDynamicObject("sandboxid").getString("id"));
		model.setComment(dynamicObject.getString("comment"));
		model.setCreatorId(String.valueOf(creatorId));
		model.setCreator(dynamicObject.getDynamicObject("createrid").getString("name"));
		model.setCreateDate(createDate);
		model.setDelFlag(delFlag);
		model.setItemId(dynamicObject.getString("itemid"));

		return model;
	}

	private DynamicObject packageDynamicObject(Long canvasId, Long sandboxId, String comment, Long itemId) {

		// The id is generated here and set explicitly, not left to the save.
		Long id = GlobalIdUtil.genGlobalLongId();
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		dynamicObject.set("id", id);
		dynamicObject.set("canvasid", canvasId);
		dynamicObject.set("sandboxid", sandboxId);
		dynamicObject.set("comment", comment);
		dynamicObject.set("createrid", RequestContext.get().getCurrUserId());
		// createdate uses the local new Date().
		dynamicObject.set("createdate", new Date());
		dynamicObject.set("itemid", itemId);

		return dynamicObject;
	}

}
