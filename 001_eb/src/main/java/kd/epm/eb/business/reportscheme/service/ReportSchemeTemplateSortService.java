/*
 * Keeps and applies a per-scheme display order for report templates, stored as
 * "eb_templatesort_scheme" records with a header per relation (scheme) and entry rows pairing a
 * template id with an integer order. The one-argument getTemplateSortMap reads the raw stored
 * orders. The two-argument getTemplateSortMap turns them into dense ranks: templates with a stored
 * order come first, and the rest follow by number. getTemplateIdsBySort and
 * getTemplateSortListTableValueSetter sort by those ranks. Writes delete a scheme's existing
 * records before saving new ones, and saveTemplateSort holds a distributed lock while doing so.
 */
package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.CollectionUtils;

public class ReportSchemeTemplateSortService {
	/**
	 * The class has no fields other than this one, so every caller shares the same stateless
	 * instance.
	 */
	private static final ReportSchemeTemplateSortService instance = new ReportSchemeTemplateSortService();

	public static ReportSchemeTemplateSortService getInstance() {
		return instance;
	}

	private ReportSchemeTemplateSortService() {
	}

	/*
	 * @Desc 获取方案模板排序列表
	 *
	 * @param relationId 关联方案
	 */
	public Map<Long, Integer> getTemplateSortMap(Long relationId) {
		// Each row of the flattened result is one entry row. If a template appears in several
		// entries, the later row's order overwrites the earlier one. The map is empty when the
		// scheme has no stored record.
		QFilter qFilter = new QFilter("relation", "=", relationId);

		DynamicObjectCollection query = QueryServiceHelper.query("eb_templatesort_scheme", // 查询方案中报表的顺序
				"entryentity.template, entryentity.order", qFilter.toArray());
		Map<Long, Integer> templateSortMap = new LinkedHashMap<>(16);

		if (CollectionUtils.isNotEmpty(query)) {
			for (DynamicObject dynamicObject : query) {
				templateSortMap.put(dynamicObject.getLong("entryentity.template"), dynamicObject.getInt("entryentity.order"));
			}
		}
		return templateSortMap;
	}

	/**
	 * @Desc 查询方案下的分配报表（模板）
	 */
	public DataSet queryTemplateByScheme(Long schemeId) {
		QFilter qFilter = new QFilter("scheme", "=", schemeId);
		qFilter.and("templatetype", "=", "0");
		// Only rows with templatetype "0" are returned, ascending by template number. The same
		// template can appear in several rows, so callers must drop duplicates.
		return QueryServiceHelper.queryDataSet("queryTemplateByScheme", "eb_templateorg", "template, template.number, template.name, template.templatecatalog.name", qFilter.toArray(), "template.number asc");
	}

	/*
	 * @Desc 获取 模板id- 顺序map 子表中没有记录则使用编码排 序(只管子表排序，但不保证每个模板都有id，只管不排查不存在的模板id)
	 *
	 * @param relationId 方案id
	 *
	 * @return Map <Long, Integer> 模板id:顺序
	 */
	public Map<Long, Integer> getTemplateSortMap(Long relationId, Set<Long> templateIds) {
		// The result maps each template found in eb_templateentity to a rank 0..n-1. Ids not found
		// there get no entry.
		Map<Long, Integer> result = new HashMap<>(16);// 按照顺序
		if (CollectionUtils.isEmpty(templateIds) || IDUtils.isEmptyLong(relationId)) { // 模板id或者方案id空
			return result;
		}
		// A single template yields an empty map rather than {id: 0}. Callers treat an empty map as
		// "keep the current order".
		if (templateIds.size() == 1) { // 只有一个模板也认为是有序的
			return result;
		}
		// templateCollection:所有模板按编码排序
		final DynamicObjectCollection templateCollection = QueryServiceHelper.query("eb_templateentity", "number, id", new QFilter[]{new QFilter("id", "in", templateIds)}, "number asc");

		// Stored orders cover the whole scheme and may include templates outside templateIds.
		// Those are ignored because the loop below only walks templateCollection.
		final Map<Long, Integer> templateSortMap = getTemplateSortMap(relationId); // 子表的顺序集合
		Collection<DynamicObject> collect;
		List<DynamicObject> templateCollectionBySort = new ArrayList<>(16); // 子表中定义了排序的模板
		List<DynamicObject> templateCollectionByNoSort = new ArrayList<>(16); // 子表中未定义了排序的模板

		// 子表中有记录，过滤出子表中的模板排序，再手动使用编码排序一次
		if (templateSortMap != null && templateSortMap.size() > 0) {
			// Splits the templates into those with a stored order and those without. Both lists
			// keep the ascending number order of the query.
			for (DynamicObject dynamicObject : templateCollection) {

				Long templateId = dynamicObject.getLong("id"); // 模板id
				Integer order = templateSortMap.get(templateId); // 是否在子表中有顺序
				if (order == null) {// 子表中没有顺序
					templateCollectionByNoSort.add(dynamicObject);
				} else {
					templateCollectionBySort.add(dynamicObject);
				}
			}

			// Sorts ascending by stored order. The stream sort is stable, so equal orders keep
			// number order.
			List<DynamicObject> collectBySort = templateCollectionBySort.stream().sorted((o1, o2) -> {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 == null) {
					return 1;
				}
				if (o2 == null) {
					return -1;
				}

				Long templateId1 = o1.getLong("id");
				Long templateId2 = o2.getLong("id");

				Integer order1 = templateSortMap.get(templateId1);
				Integer order2 = templateSortMap.get(templateId2);

				if (order1 == null && order2 == null) { // 不太可能存在
					return 0;
				}
				if (order1 == null) {
					return 1;
				}
				if (order2 == null) {
					return -1;
				}

				return order1 - order2;
			}).collect(Collectors.toList());

			// 未配置的，不用再放置前面
			if (CollectionUtils.isNotEmpty(templateCollectionByNoSort)) {
				// Unconfigured templates go after all configured ones, sorted by number with empty
				// numbers last. Example: stored {A: 1, C: 0} with B unconfigured and numbers A<B<C
				// gives C, A, B, ranked C=0, A=1, B=2.
				List<DynamicObject> collectByNoSort = templateCollectionByNoSort.stream().sorted((o1, o2) -> {
					if (o1 == null && o2 == null) {
						return 0;
					}
					if (o1 == null) {
						return 1;
					}
					if (o2 == null) {
						return -1;
					}
					String number1 = o1.getString("number");
					String number2 = o2.getString("number");
					if (StringUtils.isEmpty(number1) && StringUtils.isEmpty(number2)) {
						return 0;
					}
					if (StringUtils.isEmpty(number1)) {
						return 1;
					}
					if (StringUtils.isEmpty(number2)) {
						return -1;
					}

					return number1.compareTo(number2);
				}).collect(Collectors.toList());
				collectBySort.addAll(collectByNoSort);
			}

			collect = collectBySort;
		} else {
			// With no stored order at all, the ranking is purely by number, with empty numbers
			// placed last.
			collect = templateCollection.stream().sorted((o1, o2) -> {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 == null) {
					return 1;
				}
				if (o2 == null) {
					return -1;
				}
				String number1 = o1.getString("number");
				String number2 = o2.getString("number");
				if (StringUtils.isEmpty(number1) && StringUtils.isEmpty(number2)) {
					return 0;
				}
				if (StringUtils.isEmpty(number1)) {
					return 1;
				}
				if (StringUtils.isEmpty(number2)) {
					return -1;
				}

				return number1.compareTo(number2);
			}).collect(Collectors.toList());
		}

		// Ranks follow list position, so they are dense and start at 0 whatever the stored order
		// values were.
		int order = 0;
		for (DynamicObject dynamicObject : collect) {
			result.put(dynamicObject.getLong("id"), order++); // 按照排序后的先后设置序号
		}

		return result;
	}

	public List<Long> getTemplateIdsBySort(Long relationId, Set<Long> templateIds) {
		List<Long> result = new ArrayList<>(16); // 按照顺序
		if (CollectionUtils.isEmpty(templateIds) || IDUtils.isEmptyLong(relationId)) {
			return result;
		}

		// templateIds may not contain所有子表顺序
		Map<Long, Integer> templateSortMap = getTemplateSortMap(relationId, templateIds); // 子集的顺序集合
		// The ranks are empty for a single template or when no template is found, and the ids are
		// then returned in the set's own iteration order.
		if (templateSortMap != null && templateSortMap.size() > 0) {
			// Ids that have no rank, because they are absent from eb_templateentity, sort after
			// all ranked ids.
			result = templateIds.stream().sorted((o1, o2) -> {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 == null) {
					return 1;
				}
				if (o2 == null) {
					return -1;
				}

				Integer templateSeq1 = templateSortMap.get(o1); // 模板顺序
				Integer templateSeq2 = templateSortMap.get(o2);
				if (templateSeq1 == null && templateSeq2 == null) {
					return 0;
				}
				if (templateSeq1 == null) {
					return 1;
				}
				if (templateSeq2 == null) {
					return -1;
				}

				return templateSeq1 - templateSeq2;
			}).collect(Collectors.toList());
		} else {
			result = new ArrayList<>(templateIds);
		}
		return result;
	}

	/*
	 * @Desc 获取方案模板排序列表table填充器
	 *
	 * @param reset 默认按照已有顺序，置为true，则按照编码排序
	 */
	public TableValueSetter getTemplateSortListTableValueSetter(Long schemeId, boolean reset) {
		// The column order must match the four-element rows built below and passed to addRow.
		TableValueSetter tableValueSetter = new TableValueSetter(new String[]{"templateid", "templatenumber",
				"templatename", "templatecatalog"});

		List<Object[]> sortMapList = new ArrayList<>(16);
		Set<Long> templateIds = new HashSet<>(16);
		// 默认顺序，必须起到"按编码排序一次"的效果
		try (DataSet dataSet = queryTemplateByScheme(schemeId)) {
			while (dataSet.hasNext()) {
				Row next = dataSet.next();
				Long templateId = next.getLong("template");
				// Rows arrive ascending by number, so the first row seen for a template is kept
				// and later duplicates are skipped.
				if (templateIds.contains(templateId)) {
					continue;
				}
				templateIds.add(templateId);

				String templateNumber = next.getString("template.number");
				String templateName = next.getString("template.name");
				String templateCatalogName = next.getString("template.templatecatalog.name");
				Object[] map = {templateId, templateNumber, templateName, templateCatalogName};
				sortMapList.add(map);
			}
		}
		// Without reordering, the rows already come out in number order, which is the default when
		// no ranks exist.
		Map<Long, Integer> templateSortMap = getTemplateSortMap(schemeId, templateIds); // 方案顺序集合

		if (templateSortMap != null && templateSortMap.size() > 0) {// 有顺序集合才排序
			sortMapList = sortMapList.stream().sorted((o1, o2) -> {
				if (o1 == null && o2 == null) {
					return 0;
				}
				if (o1 == null) {
					return 1;
				}
				if (o2 == null) {
					return -1;
				}

				if (o1[0] == null && o2[0] == null) {
					return 0;
				}
				if (o1[0] == null) {
					return 1;
				}
				if (o2[0] == null) {
					return -1;
				}

				int seq;
				Long templateId1 = IDUtils.toLong(o1[0]);
				Long templateId2 = IDUtils.toLong(o2[0]);
				// With reset, the stored ranks are ignored and rows are compared by number text. A
				// null number becomes the string "null" through the concatenation. This branch
				// only runs when the ranks map is non-empty, so a single template is never
				// re-sorted.
				if (!reset) {
					Integer order1 = templateSortMap.get(templateId1);
					Integer order2 = templateSortMap.get(templateId2);

					if (order1 == null && order2 == null) {
						return 0;
					}
					if (order1 == null) {
						return 1;
					}
					if (order2 == null) {
						return -1;
					}
					seq = order1 - order2;
				} else {
					String templateNum1 = o1[1] + "";
					String templateNum2 = o2[1] + "";
					seq = templateNum1.compareTo(templateNum2);
				}

				return seq;

			}).collect(Collectors.toList());
		}

		// 封装tablelist
		for (Object[] objects : sortMapList) {
			// Rows without a template id are left out of the table.
			if (objects == null || objects[0] == null) {
				continue;
			}
			tableValueSetter.addRow(new Object[]{objects[0], objects[1], objects[2], objects[3]});
		}

		return tableValueSetter;
	}

	/*
	 * @Desc 保存报表排序
	 */
	public void saveTemplateSort(Long modelId, Long schemeId, DynamicObjectCollection entryEntity) {
		// Each save builds a fresh header rather than updating the old one; the old one is deleted
		// below.
		DynamicObject toSaveObj = BusinessDataServiceHelper.newDynamicObject("eb_templatesort_scheme");

		toSaveObj.set("model", modelId); // 保存模型id
		toSaveObj.set("relation", schemeId); // 保存方案id

		toSaveObj.set("creater", UserUtils.getUserId()); // 保存创建人
		toSaveObj.set("status", "1");

		DynamicObjectCollection toSaveEntryEntity = toSaveObj.getDynamicObjectCollection("entryentity");
		// When entryEntity is empty, nothing is deleted or saved, so any previously stored order
		// remains.
		if (CollectionUtils.isNotEmpty(entryEntity)) {
			int index = 0;
			for (DynamicObject dynamicObject : entryEntity) {
				DynamicObject dynamicObject1 = toSaveEntryEntity.addNew();
				dynamicObject1.set("template", dynamicObject.getLong("templateid")); //保存模板id
				// The stored order is the 0-based position of the row in entryEntity, so the
				// caller's row order defines the template order.
				dynamicObject1.set("order", index++); // 保存顺序
			}

			// The lock key contains the scheme id, so saves for the same scheme run one at a time
			// while other schemes proceed in parallel.
			try (DLock lock = DLock.create("eb/saveTemplateSort/" + schemeId)) {
				// Waits up to 5000 ms. On timeout the business exception is thrown, and the
				// finally block skips unlock because the lock was never held.
				boolean isLock = lock.tryLock(5000L);
				try {
					if (!isLock) {
						throw new KDBizException(ResManager.loadKDString("已有用户正在对此方案进行模板顺序的保存，请重试。", "ReportSchemeTemplateSortService_01", "epm-eb-business", new Object[0]));
					}

					// Deleting before saving within the same lock leaves exactly one header per
					// scheme. Without the delete, the one-argument getTemplateSortMap would mix
					// entries from several headers.
					deleteTemplateSortByRelation(schemeId); // 先删除之前方案中已有的子表数据
					SaveServiceHelper.save(new DynamicObject[]{toSaveObj});
				} finally {
					if (isLock) {
						lock.unlock();
					}
				}
			}

		}
	}

	/*
	 * @Desc 删除该方案下的所有记录
	 */
	public void deleteTemplateSortByRelation(Long relation) {
		// Delegates to the set form, which deletes every record whose relation is in the set.
		deleteTemplateSortByRelation(Collections.singleton(relation));
	}

	/*
	 * @Desc 删除方案下的所有记录
	 */
	public void deleteTemplateSortByRelation(Set<Long> relationIds) {
		QFilter qFilter = new QFilter("relation", "in", relationIds);
		// The delete only runs when at least one matching record exists.
		if (QueryServiceHelper.exists("eb_templatesort_scheme", qFilter.toArray())) {
			DeleteServiceHelper.delete("eb_templatesort_scheme", qFilter.toArray());
		}
	}

	/*
	 * @Desc 方案是否有模板
	 */
	public boolean schemeHasAssignBudgetTemplate(Long schemeId) {
		// This uses the same scheme and templatetype "0" filter as queryTemplateByScheme, so it is
		// true exactly when that query would return rows.
		QFilter qFilter = new QFilter("scheme", "=", schemeId);
		qFilter.and("templatetype", "=", "0");
		return QueryServiceHelper.exists("eb_templateorg", new QFilter[]{qFilter});
	}

	/*
	 * @Desc 复制方案顺序
	 *
	 * @param sourceRelationId 源方案id
	 *
	 * @param targetRelationIds 若干个目标方案id
	 */
	public void copyTemplateSort(Long sourceRelationId, Set<Long> targetRelationIds) {
		// Returns without changing anything when there is no source or no target.
		if (IDUtils.isEmptyLong(sourceRelationId) || CollectionUtils.isEmpty(targetRelationIds)) {
			return;
		}
		QFilter qFilter = new QFilter("relation", "=", sourceRelationId);
		if (!QueryServiceHelper.exists("eb_templatesort_scheme", qFilter.toArray())) {
			return;// 源方案没有子表，就不用复制啦
		}
		// Only one source header is loaded, and its entry rows are copied with their original
		// template and order values.
		DynamicObject queryOne = QueryServiceHelper.queryOne("eb_templatesort_scheme", "id", qFilter.toArray());
		if (queryOne == null || queryOne.get("id") == null) {
			return;
		}

		DynamicObject sourceObject = BusinessDataServiceHelper.loadSingle(queryOne.get("id"), "eb_templatesort_scheme");
		if (sourceObject == null || sourceObject.get("id") == null) {
			return;
		}
		List<DynamicObject> toSaveObjects = new ArrayList<>(16);
		// Each target gets its own new header with a copy of the source entries. The model and
		// status come from the source, while the creator is the current user.
		for (Long targetRelationId : targetRelationIds) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatesort_scheme");
			dynamicObject.set("model", sourceObject.get("model")); // 保存模型id
			dynamicObject.set("relation", targetRelationId); // 保存方案id
			dynamicObject.set("status", sourceObject.get("status"));
			dynamicObject.set("creater", UserUtils.getUserId()); // 保存创建人

			DynamicObjectCollection targetEntryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection sourceEntryEntity = sourceObject.getDynamicObjectCollection("entryentity");
			if (CollectionUtils.isNotEmpty(sourceEntryEntity)) {
				for (DynamicObject object : sourceEntryEntity) {
					DynamicObject dynamicObject1 = targetEntryEntity.addNew();
					dynamicObject1.set("template", object.get("template"));
					dynamicObject1.set("order", object.get("order"));
				}
			}
			toSaveObjects.add(dynamicObject);
		}

		// Existing records of all targets are deleted in one call, then all new headers are saved
		// in one batch.
		deleteTemplateSortByRelation(targetRelationIds); // 先删除之前方案中已有的子表数据
		SaveServiceHelper.save(toSaveObjects.toArray(new DynamicObject[0])); // 批量保存
	}

	/*
	 * @Desc 复制方案顺序
	 *
	 * @param sourceRelationId 源方案id
	 *
	 * @param targetRelationId 目标方案id
	 */
	public void copyTemplateSort(Long sourceRelationId, Long targetRelationId) {
		// Wraps the single target in a one-element set so it follows the same delete-then-save
		// path.
		copyTemplateSort(sourceRelationId, Collections.singleton(targetRelationId));
	}

}
