/*
 * Keeps a closure table of canvas share chains in the eb_analysiscanvas_sha_rel entity. Each row
 * says that an ancestor user passed a canvas down to a descendant user, with a distance counting
 * the share steps between them. Recording a share adds the direct sharer-to-receiver link plus one
 * row for each of the sharer's own ancestors, one step further away. Rows are read by ancestor or
 * by descendant and deleted by canvas or by descendant.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasShareRel;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

public class AnalysisCanvasShareRelService {

	private static final String ENTITY_NAME = "eb_analysiscanvas_sha_rel";

	private static class InnerClass {
		private static final AnalysisCanvasShareRelService instance = new AnalysisCanvasShareRelService();
	}

	public static AnalysisCanvasShareRelService getInstance() {
		return InnerClass.instance;
	}

	private AnalysisCanvasShareRelService() {
	}

	/**
	 * Returns every relation on the canvas whose ancestor is in the given list, at any distance.
	 */
	public List<AnalysisCanvasShareRel> queryByAncestor(long canvasId, List<Long> ancestors) {
		String selectFields = "id, canvasid, ancestor, descendant, distance";
		QFilter qFilter = new QFilter("canvasid", "=", canvasId);
		qFilter.and(new QFilter("ancestor", "in", ancestors));
		DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[] { qFilter });
		return dataList.stream().map(this::transToModel).collect(Collectors.toList());
	}

	/**
	 * Returns all ancestor rows of one user on the canvas, each with its distance.
	 */
	public List<AnalysisCanvasShareRel> queryByDescendant(long canvasId, long descendant) {

		String selectFields = "id, canvasid, ancestor, descendant, distance";
		QFilter qFilter = new QFilter("canvasid", "=", canvasId);
		qFilter.and(new QFilter("descendant", "=", descendant));
		DynamicObjectCollection dataList = QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[] { qFilter });
		return dataList.stream().map(this::transToModel).collect(Collectors.toList());
	}

	/**
	 * For example, if A shared with B, the row (A, B, 1) exists. When B then shares with C, the
	 * rows (B, C, 1) and (A, C, 2) are written.
	 */
	public void save(long canvasId, long sharer, long receiver) {
		List<AnalysisCanvasShareRel> dataList = new ArrayList<>(16);
		AnalysisCanvasShareRel rel = new AnalysisCanvasShareRel();
		rel.setCanvasId(canvasId);
		rel.setAncestor(sharer);
		rel.setDescendant(receiver);
		rel.setDistance(1L);
		dataList.add(rel);
		// 分享者的每个祖先也成为接收者的祖先，距离加一
		List<AnalysisCanvasShareRel> shareDescendants = queryByDescendant(canvasId, sharer);
		shareDescendants.forEach(d->{
			AnalysisCanvasShareRel r = new AnalysisCanvasShareRel();
			r.setCanvasId(canvasId);
			r.setAncestor(d.getAncestor());
			r.setDescendant(receiver);
			r.setDistance(d.getDistance()+1);
			dataList.add(r);
		});

		// Every row for this share is converted and saved in a single batch call.
		SaveServiceHelper.save(dataList.stream().map(this::packageDynamicObject).toArray(DynamicObject[]::new));
	}

	/**
	 * 根据分析画布id删除分享关系
	 * @param canvasIds 分析画布ids
	 */
	public void deleteByCanvasIds(List<Long> canvasIds) {

		// Removes the whole share tree of each given canvas.
		QFilter qFilter = new QFilter("canvasid", "in", canvasIds);
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
	}

	/**
	 * Removes rows where the given users are descendants, cutting their links to ancestors. Rows
	 * where they are the ancestor are not matched.
	 */
	public void deleteByDescendant(long canvasId, List<Long> descendants) {

		QFilter qFilter = new QFilter("canvasid", "=", canvasId);
		qFilter.and(new QFilter("descendant", "in", descendants));
		DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[] { qFilter });
	}

	/**
	 * A model whose id IDUtils.isNull accepts gets a new global id and a fresh object. Otherwise
	 * the stored record is loaded and its fields are overwritten.
	 */
	private DynamicObject packageDynamicObject(AnalysisCanvasShareRel model) {

		Long id = model.getId();
		DynamicObject dynamicObject;
		if (IDUtils.isNull(id)) {
			id = GlobalIdUtil.genGlobalLongId();
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
		} else {
			dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
		}

		dynamicObject.set("id", id);
		dynamicObject.set("canvasid", model.getCanvasId());
		dynamicObject.set("ancestor", model.getAncestor());
		dynamicObject.set("descendant", model.getDescendant());
		dynamicObject.set("distance", model.getDistance());
		return dynamicObject;
	}

	/**
	 * Reads every field as a long, including the canvasid reference.
	 */
	public AnalysisCanvasShareRel transToModel(DynamicObject dynamicObject) {

		AnalysisCanvasShareRel model = new AnalysisCanvasShareRel();
		model.setId(dynamicObject.getLong("id"));
		model.setCanvasId(dynamicObject.getLong("canvasid"));
		model.setAncestor(dynamicObject.getLong("ancestor"));
		model.setDescendant(dynamicObject.getLong("descendant"));
		model.setDistance(dynamicObject.getLong("distance"));

		return model;
	}
}
