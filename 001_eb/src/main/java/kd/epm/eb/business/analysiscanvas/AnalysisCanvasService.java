/*
 * Reads, saves, copies and deletes analysis canvas records of entity eb_analysiscanvas through one
 * lazily created shared instance. Saving parses the item JSON, checks the items, rebuilds image
 * link rows, strips style and values, stores the compressed item list, prunes dependent box data,
 * variables and comments of vanished items, and replaces member quote rows through a dispatched
 * MemberQuoteService. Copying loads a canvas, gives every item a new global id and rewrites each
 * reference between items (parent, relation ids, linked select ids, dupont lines) so the copy
 * points only at its own items. It then saves the new row, sandbox, variables and quotes in one
 * transaction, while delete removes a canvas and its related rows across several services in one
 * transaction.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizModel;
import kd.epm.eb.business.analysiscanvas.model.ChartModel;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.PageConfig;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.SelectModel;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class AnalysisCanvasService {
	private static final Log log = LogFactory.getLog(AnalysisCanvasService.class);
	private static final String ENTITY_NAME = "eb_analysiscanvas";
	//复制时的名称截取最大长度
	private static final int MAX_NUMBER_COUNT = 50;

	/**
	 * Column list for the load methods; selectField below omits page, item, type and creater, so
	 * queryAllData returns rows without the compressed item data.
	 */
	private String selectAllField = "id, name, number, model, description, status, share, page, item, type, creater, modifier, modifydate";
	private String selectField = "id, name, number, model, description, status, share, modifier, modifydate";


	/**
	 * Holder idiom: the JVM creates instance once, when InnerClass is first touched by
	 * getInstance, and class initialization makes that creation thread-safe.
	 */
	private static class InnerClass {
		private static final AnalysisCanvasService instance = new AnalysisCanvasService();
	}

	public static AnalysisCanvasService getInstance() {
		return AnalysisCanvasService.InnerClass.instance;
	}

	private AnalysisCanvasService() {
	}

	/**
	 * Loads entity objects ordered by id, unlike the query methods below, which return query rows.
	 */
	public DynamicObject[] queryAllData(QFilter qFilter) {
		return BusinessDataServiceHelper.load(ENTITY_NAME, selectField, new QFilter[]{qFilter}, "id");
	}

	public DynamicObjectCollection query(QFilter qFilter) {
		return QueryServiceHelper.query(ENTITY_NAME, "id, name", new QFilter[]{qFilter}, "id");
	}

	/**
	 * Returns null when no canvas has this id, the same case load(Long) checks for.
	 */
	public DynamicObject queryCanvasShare(Long canvasId) {
		QFilter qFilter = new QFilter("id", "=", canvasId);
		return QueryServiceHelper.queryOne(ENTITY_NAME, "share, creater", new QFilter[]{qFilter});
	}

	public DynamicObjectCollection queryCanvasStatus(List<Long> canvasIds) {
		QFilter qFilter = new QFilter("id", "in", canvasIds);
		return QueryServiceHelper.query(ENTITY_NAME, "status", new QFilter[]{qFilter});
	}

	public DynamicObjectCollection queryCanvasCreator(List<Long> canvasIds) {
		QFilter qFilter = new QFilter("id", "in", canvasIds);
		return QueryServiceHelper.query(ENTITY_NAME, "id, name, creater", new QFilter[]{qFilter});
	}

	/**
	 * Expects a JSON object with itemList and pageConfig keys; checkItem runs before any write,
	 * and the modifier is the current request user.
	 */
	public void updateCanvas(Long canvasId, String canvas) {
		JSONObject jsonObject = JSON.parseObject(canvas);
		List<CustomItem> itemList = JSON.parseArray(jsonObject.getString("itemList"), CustomItem.class);
		ItemHelper.getInstance().checkItem(itemList);
		String pageConfig = jsonObject.getString("pageConfig");
		PageConfig config = JSON.parseObject(pageConfig, PageConfig.class);
		// Image link rows are rewritten here, before and apart from the transaction that later
		// saves the canvas.
		insertImageQuote(canvasId, itemList, config);
		this.updateCanvas(canvasId, itemList, pageConfig, RequestContext.get().getCurrUserId());
	}

	/**
	 * Replaces all image link rows of the canvas: old rows are deleted first, then image item
	 * values and the page url are reduced to paths by removing the download prefix, matched
	 * against eb_analysiscanvas_img.fileurl, and one eb_analysiscanvas_quote row is saved per
	 * matched image.
	 */
	public void insertImageQuote(Long canvasId, List<CustomItem> itemList, PageConfig pageConfig) {
		this.deleteImageQuote(Collections.singletonList(canvasId));
		String rootURL = UrlService.getDomainContextUrl();
		// Puts exactly one slash between the context url and attachment/downloadImage, whether or
		// not the context url already ends with one.
		if (!rootURL.endsWith("/")) {
			rootURL += "/attachment/downloadImage";
		} else {
			rootURL += "attachment/downloadImage";
		}
		final String url = rootURL;
		Set<String> urls = itemList.stream()
				.filter(item -> "image".equals(item.getType()))
				.map(item -> {
					Object value = item.getC().get("value");
					// Image items without a value are mapped to null and dropped by the filter
					// below.
					if (value == null) return null;
					String fullUrl = value.toString();
					return fullUrl.replace(url, "");
				})
				.filter(Objects::nonNull).collect(Collectors.toSet());
		if (pageConfig != null && StringUtils.isNotEmpty(pageConfig.getUrl())) {
			// The page background url is reduced with the same prefix as the item urls.
			urls.add(pageConfig.getUrl().replace(rootURL, ""));
		}
		// The last argument caps the result, so at most 1000 image ids are linked.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys("eb_analysiscanvas_img",
		                                                                  new QFilter[]{new QFilter("fileurl", "in", urls)},
		                                                                  null,
		                                                                  1000);
		// With no matching images the canvas ends with no image links, since the old ones were
		// already deleted.
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}
		DynamicObject[] dynamicObjects=new DynamicObject[ids.size()];
		for (int i=0;i<ids.size();i++){
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_analysiscanvas_quote");
			dynamicObject.set("canvasid", canvasId);
			dynamicObject.set("imageid", ids.get(i));
			dynamicObjects[i] = dynamicObject;
		}
		SaveServiceHelper.save(dynamicObjects);
	}

	/**
	 * Runs in a required transaction; any failure marks rollback, is logged and is rethrown as
	 * KDBizException carrying the same message.
	 */
	private void deleteImageQuote(List<Long> ids) {
		TXHandle tx = TX.required();
		try {
			DeleteServiceHelper.delete("eb_analysiscanvas_quote", new QFilter[]{new QFilter("canvasid", "in", ids)});
		} catch (Throwable e) {
			tx.markRollback();
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	/**
	 * Normalizes items (reset, style field s set to null, values cleared) before they are
	 * serialized, so stored item JSON holds neither. The canvas row must already exist, since it
	 * is loaded by id. page is overwritten only when non-blank, and modifier and modifydate only
	 * when updateUser is non-null.
	 */
	public void updateCanvas(Long canvasId, List<CustomItem> itemList, String pageConfig, Long updateUser) {
		ModelHelper.resetItems(itemList);
		clearItemStyle(itemList);
		clearItemValue(itemList);

		// Items without a model or with an empty model id are dropped; the set removes duplicates,
		// so each model name is looked up once.
		Set<Long> modelIds = itemList.stream().map(item -> {
			BaseModel model = ModelHelper.getModel(item);
			return model != null ? IDUtils.toLong(model.getModel()) : null;
		}).filter(IDUtils::isNotEmptyLong).collect(Collectors.toSet());

		QFilter qFilter = new QFilter("id", "in", modelIds);
		DynamicObjectCollection model = QueryServiceHelper.query("epm_model", "name", new QFilter[]{qFilter});
		List<String> modelNames = model.stream().map(p -> p.getString("name")).collect(Collectors.toList());
		// Joins the epm_model names with commas into the canvas model column.
		String modelName = String.join(",", modelNames);

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(canvasId, ENTITY_NAME);
		dynamicObject.set("item", AnalysisCanvasUtils.compressData(JSONObject.toJSONString(itemList)));
		// The column keeps at most 500 characters; a joined string of 620 characters keeps its
		// first 500.
		dynamicObject.set("model", modelName.length() > 500 ? modelName.substring(0, 500) : modelName);
		if (StringUtils.isNotBlank(pageConfig)) {
			dynamicObject.set("page", pageConfig);
		}
		if (updateUser != null) {
			dynamicObject.set("modifier", updateUser);
			dynamicObject.set("modifydate", new Date());
		}

		// Order inside the transaction: prune dependents of removed items, save the row, delete
		// every member quote of the canvas, and rebuild them from the current items. The stored
		// quotes then match the saved items. A failure rolls all of this back and the original
		// Throwable is rethrown unwrapped.
		TXHandle tx = TX.required();
		try {
			AnalysisCanvasBoxDataService.getInstance().deleteNotExistItem(itemList, canvasId);
			AnalysisCanvasVarService.getInstance().deleteNotExistItem(itemList, canvasId);
			AnalysisCanvasCommentService.getInstance().deleteNotExistItem(itemList, canvasId);

			SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			deleteQuote(Collections.singletonList(canvasId));
			saveQuote(canvasId, itemList);
		} catch (Throwable e) {
			tx.markRollback();
			throw e;
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	private void clearItemStyle(List<CustomItem> itemList) {
		// Sets the s field of every item to null.
		itemList.forEach(item -> item.setS(null));
	}

	private void clearItemValue(List<CustomItem> itemList) {
		ItemHelper.getInstance().clearItemValue(itemList);
	}

	/**
	 * With no quotes nothing is saved, and since deleteQuote ran first the canvas then has no
	 * member quotes.
	 */
	private void saveQuote(long canvasId, List<CustomItem> itemList) {
		List<MemberQuoteDao> quoteList = getItemQuote(canvasId, itemList);
		if (CollectionUtils.isNotEmpty(quoteList)) {
			// Saving goes through a dispatched call to MemberQuoteService in app epm/eb rather
			// than a direct DAO write.
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quoteList});
		}
	}

	/**
	 * Deletes member quotes of resource type AnalysisCanvas for all given canvas ids.
	 */
	private void deleteQuote(List<Long> ids) {
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
		                                       new Object[]{MemberQuoteResourceEnum.AnalysisCanvas.getType(), ids});
	}

	private List<MemberQuoteDao> getItemQuote(long canvasId, List<CustomItem> itemList) {
		// Capacity of ten per item is only a sizing hint; ItemHelper fills the list.
		List<MemberQuoteDao> quotes = new ArrayList<>(itemList.size() * 10);
		ItemHelper.getInstance().buildItemQuote(canvasId, itemList, quotes);
		return quotes;
	}


	/**
	 * No sort order is given, so the result need not follow the order of ids, and ids without a
	 * row are simply absent.
	 */
	public List<AnalysisCanvas> load(List<Long> ids) {
		QFilter qFilter = new QFilter("id", "in", ids);
		DynamicObjectCollection data = QueryServiceHelper.query(ENTITY_NAME, selectAllField, new QFilter[]{qFilter});
		return data.stream().map(this::transToModel).collect(Collectors.toList());
	}

	/**
	 * Returns null when no canvas has this id.
	 */
	public AnalysisCanvas load(Long id) {
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject data = QueryServiceHelper.queryOne(ENTITY_NAME, selectAllField, new QFilter[]{qFilter});
		if (data == null) {
			return null;
		}
		return transToModel(data);
	}

	/**
	 * Returns an empty string, not null, when the canvas does not exist.
	 */
	public String queryName(Long id) {
		QFilter qFilter = new QFilter("id", "=", id);
		DynamicObject data = QueryServiceHelper.queryOne(ENTITY_NAME, "name", new QFilter[]{qFilter});
		return data == null ? "" : data.getString("name");
	}

	public AnalysisCanvas loadByNum(String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		// The field list equals selectAllField.
		DynamicObject data = QueryServiceHelper.queryOne(ENTITY_NAME, "id, name, number, model, description, status, share, page, item, type, creater, modifier, modifydate", new QFilter[]{qFilter});
		// As in load(Long), a number that matches no canvas yields null.
		if (data == null) {
			return null;
		}
		return transToModel(data);
	}

	/**
	 * When id is non-blank that canvas is excluded, so a canvas being edited does not clash with
	 * its own number; a non-numeric id makes Long.parseLong throw NumberFormatException.
	 */
	public boolean numberIsExists(String id, String number) {
		QFilter qFilter = new QFilter("number", "=", number);
		if (StringUtils.isNotBlank(id)) {
			qFilter.and(new QFilter("id", "!=", Long.parseLong(id)));
		}
		return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qFilter});
	}

	public DynamicObjectCollection queryStatus(List<Long> ids) {
		String selectFields = "id, status";
		QFilter qFilter = new QFilter("id", "in", ids);
		return QueryServiceHelper.query(ENTITY_NAME, selectFields, new QFilter[]{qFilter});
	}

	/**
	 * Deletes box data of each canvas, the canvas rows, member quotes, image links, user
	 * selections, shares, collects, variables and compare rows, all in one transaction. Any
	 * failure rolls everything back and is rethrown as KDBizException.
	 */
	public void delete(List<Long> ids) {
		TXHandle tx = TX.required();
		try {
			ids.forEach(canvasId -> AnalysisCanvasBoxService.getInstance().deleteByCanvasId(canvasId));
			DeleteServiceHelper.delete(ENTITY_NAME, new QFilter[]{new QFilter("id", "in", ids)});
			deleteQuote(ids);
			deleteImageQuote(ids);
			AnalysisCanvasUserSelService.getInstance().delete(ids);
			AnalysisCanvasShareService.getInstance().deleteByCanvasIds(ids);
			AnalysisCanvasCollectService.getInstance().deleteByCanvasIds(ids);
			AnalysisCanvasVarService.getInstance().deleteByCanvasIds(ids);
			AnalysisCanvasCompareService.getInstance().deleteByCanvasIds(ids);
		} catch (Throwable e) {
			tx.markRollback();
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
	}

	/**
	 * Every loaded canvas gets the same status, current user and single timestamp; ids without a
	 * row are ignored.
	 */
	public void updateStatus(AnalysisCanvasConstants.Status status, List<Long> pkIds) {
		long currUserId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		DynamicObject[] objs = BusinessDataServiceHelper.load(ENTITY_NAME, "id,status,modifier,modifydate", new QFilter[]{new QFilter("id", "in", pkIds)});
		for (DynamicObject obj : objs) {
			obj.set("status", status.getValue());
			obj.set("modifier", currUserId);
			obj.set("modifydate", now);
		}
		SaveServiceHelper.save(objs);
	}

	/**
	 * id must name an existing canvas, since its loaded model is copied as the template for the
	 * new one.
	 */
	public long copy(Long id) {
		AnalysisCanvas model = this.load(id);
		AnalysisCanvas newModel = new AnalysisCanvas();
		try {
			BeanUtils.copyProperties(newModel, model);
		} catch (IllegalAccessException | InvocationTargetException e) {
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		}
		Set<String> numberSet = new HashSet<>(16);
		Set<String> nameSet = new HashSet<>(16);
		// Numbers longer than 44 characters (MAX_NUMBER_COUNT - 6) are cut to their first 44
		// before searching; a 60-character number searches by its first 44.
		String filterNumber = (model.getNumber().length() > MAX_NUMBER_COUNT - 6) ? model.getNumber().substring(0, MAX_NUMBER_COUNT - 6) : model.getNumber();
		// Both sets are filled from rows whose number matches the prefix, so nameSet holds the
		// names of those rows, not rows found by name.
		QFilter qfilter = new QFilter("number", "ftlike", filterNumber);
		//获取number
		try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
		                                                                                "eb_analysiscanvas",
		                                                                                "name, number",
		                                                                                new QFilter[]{qfilter}, null)) {
			while (allData.hasNext()) {
				Row row = allData.next();
				numberSet.add(row.getString("number"));
				nameSet.add(row.getString("name"));
			}
		}

		List<CustomItem> oldCustomItemList = this.getOldCustomItems(model);
		// Each old item id maps to a new global long id as a string; Collectors.toMap throws
		// IllegalStateException if two items share an id.
		Map<String, String> itemMapping = oldCustomItemList.stream().collect(Collectors.toMap(CustomItem::getId,
				item -> String.valueOf(GlobalIdUtil.genGlobalLongId())));
		List<CustomItem> newCustomItemList = this.getNewCustomItems(oldCustomItemList, itemMapping);
		RequestContext requestContext = RequestContext.get();
		//获取当前时间
		Date now = TimeServiceHelper.now();
		// The copy is a new record in SAVE status, created and last modified by the current user
		// at one timestamp.
		newModel.setId(0L);
		newModel.setName(getCopyName(model.getName(), nameSet));
		//设置编码
		newModel.setNumber(getCopyName(model.getNumber(), numberSet));
		newModel.setStatus(AnalysisCanvasConstants.Status.SAVE.getValue());
		// Item is kept as plain JSON here and compressed when packaged into the entity object.
		newModel.setItem(JSON.toJSONString(newCustomItemList));
		newModel.setCreatorId(requestContext.getCurrUserId());
		newModel.setCreateTime(now);
		newModel.setModifierId(requestContext.getCurrUserId());
		newModel.setModifyTime(now);
		DynamicObject newDynObj = packageDynamicObject(newModel);

		// The new row is saved first so its id can be read back and passed to the sandbox,
		// variable and quote copies. Variables get itemMapping so they point at the new item ids,
		// and any failure rolls back all copied data.
		TXHandle tx = TX.required();
		long newCanvasId;
		try {
			SaveServiceHelper.save(new DynamicObject[]{newDynObj});
			newCanvasId = newDynObj.getLong("id");
			//自定义沙盘
			AnalysisCanvasBoxService.getInstance().copySandbox(id, newCanvasId);
			//变量
			AnalysisCanvasVarService.getInstance().copyVar(id, newCanvasId, itemMapping);

			this.saveQuote(newCanvasId, newCustomItemList);
		} catch (Throwable e) {
			tx.markRollback();
			log.error(e.getMessage(), e);
			throw new KDBizException(e.getMessage());
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
		return newCanvasId;
	}

	/**
	 * 获取复制规则的名称与序列号
	 */
	public String getCopyName(String name, Set<String> nameSet) {
		String copyName = "";
		for (int i = 0; i < nameSet.size(); i++) {
			StringBuilder appendName = new StringBuilder("copy");
			StringBuilder preName = new StringBuilder(name);
			// 前面已有序列号
			if (i > 0) {
				appendName.append(i);
			}
			// Results are kept within 50 characters: a 48-character name with suffix copy1 keeps
			// its first 45 characters followed by copy1.
			copyName = (name.length() + appendName.length() > MAX_NUMBER_COUNT ? preName.substring(0, MAX_NUMBER_COUNT - appendName.length()) + appendName : preName.append(appendName).toString());
			if (!nameSet.contains(copyName)) {
				return copyName;
			}
		}
		return copyName;
	}

	/**
	 * Same prefix search as copy, but collects the column named by the parameter selectField,
	 * which shadows the field of that name and must be a single column because it is also the row
	 * key.
	 */
	public Set<String> getCopyNameSet(String number, String selectField) {
		Set<String> numberSet = new HashSet<>(16);
		String filterNumber = (number.length() > MAX_NUMBER_COUNT - 6) ? number.substring(0, MAX_NUMBER_COUNT - 6) : number;
		QFilter qfilter = new QFilter("number", "ftlike", filterNumber);
		//获取number
		try (DataSet allData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
		                                                                                "eb_analysiscanvas",
		                                                                                selectField,
		                                                                                new QFilter[]{qfilter}, null)) {
			while (allData.hasNext()) {
				Row row = allData.next();
				numberSet.add(row.getString(selectField));
			}
		}
		return numberSet;
	}

	/**
	 * 指定多维画布指定字段的值，应该在整个多维画布空间下全局唯一
	 */
	public boolean exist(Long modelId, String field, String expectStr, Long pkId) {
		QFilter qf1 = new QFilter("model", "=", modelId);
		QFilter qf2 = new QFilter(field, "=", expectStr);
		if (pkId != null && pkId != (0)) {
			qf2.and(new QFilter("id", "!=", pkId));
		}
		return QueryServiceHelper.exists(ENTITY_NAME, new QFilter[]{qf1, qf2});
	}

	/**
	 * Expects the columns of selectAllField; item is decompressed and itemList is set only when
	 * the decompressed text is non-blank.
	 */
	public AnalysisCanvas transToModel(DynamicObject dynamicObject) {
		AnalysisCanvas model = new AnalysisCanvas();
		model.setId(dynamicObject.getLong("id"));
		model.setNumber(dynamicObject.getString("number"));
		model.setName(dynamicObject.getString("name"));
		model.setType(dynamicObject.getString("type"));
		model.setStatus(dynamicObject.getString("status"));
		model.setDescription(dynamicObject.getString("description"));
		model.setPage(dynamicObject.getString("page"));
		model.setItem(AnalysisCanvasUtils.unCompressData(dynamicObject.getString("item")));
		model.setModifierId(dynamicObject.getLong("modifier"));
		model.setModifyTime(dynamicObject.getDate("modifydate"));
		model.setModel(dynamicObject.getString("model"));
		model.setShare(dynamicObject.getString("share"));
		model.setCreatorId(dynamicObject.getLong("creater"));
		if (StringUtils.isNotBlank(model.getItem())) {
			model.setItemList(JSON.parseArray(model.getItem(), CustomItem.class));
		}
		return model;
	}

	/**
	 * A null id, per IDUtils.isNull, builds a new object with a generated global id, creator,
	 * create date and status; any other id loads the stored row, which is then overwritten field
	 * by field. item is compressed on the way in.
	 */
	private DynamicObject packageDynamicObject(AnalysisCanvas model) {
		Long id = model.getId();
		DynamicObject dynamicObject;
		if (IDUtils.isNull(id)) {
			id = GlobalIdUtil.genGlobalLongId();
			dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
			dynamicObject.set("creater", model.getCreatorId());
			dynamicObject.set("createdate", model.getCreateTime());
			dynamicObject.set("status", model.getStatus());
		} else {
			dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
		}
		dynamicObject.set("id", id);
		dynamicObject.set("number", model.getNumber());
		dynamicObject.set("name", model.getName());
		dynamicObject.set("type", model.getType());
		dynamicObject.set("status", model.getStatus());
		dynamicObject.set("description", model.getDescription());
		dynamicObject.set("page", model.getPage());
		dynamicObject.set("item", AnalysisCanvasUtils.compressData(model.getItem()));
		dynamicObject.set("modifier", model.getModifierId());
		dynamicObject.set("modifydate", model.getCreateTime());
		dynamicObject.set("model", model.getModel());
		dynamicObject.set("share", model.getShare());
		return dynamicObject;
	}

	/**
	 * A canvas with blank item yields an empty list, so copying it produces no item mapping.
	 */
	public List<CustomItem> getOldCustomItems(AnalysisCanvas model) {
		if(StringUtils.isBlank(model.getItem())){
			return Collections.emptyList();
		}
		return JSONObject.parseArray(model.getItem(), CustomItem.class);
	}

	/**
	 * Each old item is copied property by property, its id and any non-root pid are replaced
	 * through itemMapping, and id references inside its typed model config are remapped the same
	 * way. Types without a case keep their config as copied, and ids missing from itemMapping
	 * become null.
	 */
	public List<CustomItem> getNewCustomItems(List<CustomItem> oldCustomItemList, Map<String, String> itemMapping) {
		List<CustomItem> newCustomItemList = new ArrayList<>(oldCustomItemList.size());
		for (CustomItem oldItem : oldCustomItemList) {
			CustomItem newItem = new CustomItem();
			try {
				BeanUtils.copyProperties(newItem, oldItem);
			} catch (IllegalAccessException | InvocationTargetException e) {
				log.error(e.getMessage(), e);
				throw new KDBizException(e.getMessage());
			}
			newItem.setId(itemMapping.get(oldItem.getId()));
			// A pid of "0" marks a top-level item and stays as copied.
			if (!"0".equals(oldItem.getPid())) {
				newItem.setPid(itemMapping.get(oldItem.getPid()));
			}
			switch (oldItem.getType()) {
				case "select": {
					SelectModel newSelectModel = ModelHelper.getModel(newItem, SelectModel.class);
					// Relation ids are remapped one by one; ids not present in itemMapping become
					// null.
					List<String> newRelationId = newSelectModel.getRelationId().stream().map(itemMapping::get).collect(Collectors.toList());
					newSelectModel.setRelationId(newRelationId);
					ModelHelper.updateModel(newItem, newSelectModel);
					break;
				}
				case "chart": {
					ChartModel newChartModel = ModelHelper.getModel(newItem, ChartModel.class);
					// Map charts keep their dimensions under getMap(); other charts hold
					// dimensions in each chartConfig entry.
					if ("map".equals(newChartModel.getType())) {
						List<DimensionModel> newDims = buildNewDims(newChartModel.getMap().getDims(), itemMapping);
						newChartModel.getMap().setDims(newDims);
					} else {
						newChartModel.getChartConfig().forEach(chartConfigModel -> {
							List<DimensionModel> newDims = buildNewDims(chartConfigModel.getDims(), itemMapping);
							chartConfigModel.setDims(newDims);
						});
					}
					ModelHelper.updateModel(newItem, newChartModel);
					break;
				}
				case "bizindicator": {
					BizModel newBizModel = ModelHelper.getModel(newItem, BizModel.class);
					newBizModel.getBizConfig().forEach(config -> {
						List<DimensionModel> newDims = buildNewDims(config.getDims(), itemMapping);
						config.setDims(newDims);
					});
					ModelHelper.updateModel(newItem, newBizModel);
					break;
				}
				case "table": {
					TabModel newTabModel = ModelHelper.getModel(newItem, TabModel.class);
					List<DimensionModel> newDims = buildNewDims(newTabModel.getDims(), itemMapping);
					newTabModel.setDims(newDims);
					ModelHelper.updateModel(newItem, newTabModel);
					break;
				}
				case "table2": {
					TableModel newTableModel = ModelHelper.getModel(newItem, TableModel.class);
					List<DimensionModel> newDims = buildNewDims(newTableModel.getDims(), itemMapping);
					newTableModel.setDims(newDims);
					ModelHelper.updateModel(newItem, newTableModel);
					break;
				}
				case "slider": {
					VarModel newVarModel = ModelHelper.getModel(newItem, VarModel.class);
					List<DimensionModel> newDims = buildNewDims(newVarModel.getDims(), itemMapping);
					newVarModel.setDims(newDims);
					ModelHelper.updateModel(newItem, newVarModel);
					break;
				}
				case "report": {
					ReportModel newReportModel = ModelHelper.getModel(newItem, ReportModel.class);
					List<DimensionModel> newDims = buildNewDims(newReportModel.getDims(), itemMapping);
					newReportModel.setDims(newDims);
					ModelHelper.updateModel(newItem, newReportModel);
					break;
				}
				case "dupontnode": {
					DupontModel newDupontModel = ModelHelper.getModel(newItem, DupontModel.class);
					newDupontModel.getDupontConfig().forEach(config -> {
						List<DimensionModel> newDims = buildNewDims(config.getDims(), itemMapping);
						config.setDims(newDims);
					});
					ModelHelper.updateModel(newItem, newDupontModel);
					break;
				}
				case "dupont": {
					JSONObject c = newItem.getC();
					// lineList is serialized and parsed again into JSONObjects before the from and
					// to item ids of each line are replaced and the list is written back into c.
					List<JSONObject> lineList = JSON.parseArray(JSON.toJSONString(c.get("lineList")), JSONObject.class);
					lineList.forEach(line -> {
						line
								.fluentPut("from", itemMapping.get(line.getString("from")))
								.fluentPut("to", itemMapping.get(line.getString("to")));
					});
					c.fluentPut("lineList", lineList);
					newItem.setC(c);
					break;
				}
				default:
					break;
			}
			newCustomItemList.add(newItem);
		}
		return newCustomItemList;
	}

	/**
	 * Dimensions whose getS() is false get relSelectId replaced through itemMapping, and the rest
	 * pass unchanged. The same DimensionModel objects are modified in place and collected into a
	 * new list.
	 */
	private List<DimensionModel> buildNewDims(List<DimensionModel> oldDims, Map<String, String> itemMapping) {
		List<DimensionModel> newDims = new ArrayList<>(oldDims.size());
		oldDims.forEach(dimensionModel -> {
			if (!dimensionModel.getS()) {
				String oldItemId = dimensionModel.getRelSelectId();
				String newItemId = itemMapping.get(oldItemId);
				dimensionModel.setRelSelectId(newItemId);
			}
			newDims.add(dimensionModel);
		});
		return newDims;
	}
}
