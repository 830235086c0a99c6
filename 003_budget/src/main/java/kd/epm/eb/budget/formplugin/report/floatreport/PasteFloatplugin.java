/*
 * Resolves values pasted into a float area against the members of one dimension. refreshEntity
 * splits the pasted cell values into known members and unknown names. It lists the unknown names
 * in the entryentity grid with generated numbers, and caches the known list and an index-to-value
 * map in the page cache. On save, each grid row is handled by its deal code: 1 creates a new
 * member under the parent of the selected member, 2 maps the pasted name to a member picked
 * through the F7 field, and any other code skips the row. beforeClosed reads the cached data back
 * and returns member ids, keyed by their pasted row or column index, to the parent view.
 */
package kd.epm.eb.budget.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.budget.formplugin.template.FloatMaintainPlugin;
import kd.epm.eb.budget.formplugin.util.CodeRuleUtil;
import kd.epm.eb.budget.formplugin.util.ObjectConvertUtils;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.domain.view.MultiAreaPositionsManager;
import kd.epm.eb.ebSpread.domain.view.SpreadManager;
import kd.epm.eb.ebSpread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.epm.eb.ebSpread.model.IDimension;

import org.apache.commons.lang3.StringUtils;

public class PasteFloatplugin extends FloatMaintainPlugin {
	
	/**
	 * Page cache key for the JSON list of values that resolve to existing members; refreshEntity
	 * writes it, dealMember extends it and beforeClosed reads it.
	 */
	private String EXISTMEMBER="existmember";
	/**
	 * Page cache key for the JSON map from pasted row or column index to pasted value.
	 */
	private String SORT="sort";
	/**
	 * Page cache key for the JSON map from a pasted name to the number of the existing member
	 * chosen for it with deal 2.
	 */
	private String NEWNAME = "newname";

	@Override
	public void initialize() {
		super.initialize();
		// beforeF7Select filters the grid's member F7, and it only runs once this listener is
		// registered.
		BasedataEdit unfloatmem = this.getControl("member");
		unfloatmem.addBeforeF7SelectListener(this);
	}
	
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The dimension name set here is what beforeF7Select later uses to find the dimension.
		String name = (String) this.getFormCustomParam("dinemsioname");
		this.getModel().setValue("dimension", name);
		String area = (String) getModel().getValue("floatarea");// 浮动区域
		Map<String, List<FloatInfo>> map = analyseSpeadInfo();
		List<FloatInfo> infos = map.get(area);
		refreshDimenInfo(infos, name);
		this.getModel().setValue("dimtype", getPageCache().get(entityname));
	}
	
	@Override
	protected void refreshEntity() {
		// Clears earlier rows so that repeated refreshes do not stack rows.
		this.getModel().deleteEntryData("entryentity");
		List<String> existmember = new ArrayList<>();
		List<String> nonmember = new ArrayList<>();
		
		
		String dimentity = (String) this.getFormCustomParam("dinemsionrntity");
		String dimnumber = (String) this.getFormCustomParam("dinemsionumber");
		// Each pasted cell is a map with its value under "v", its row index under "r" and its
		// column index under "c".
		List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) ObjectSerialUtil
				.deSerializedBytes((String)this.getFormCustomParam("value"));
		boolean isDirectHoriz = (boolean) this.getView().getFormShowParameter().getCustomParam("isDirectHoriz");
		// A horizontal paste keys cells by column, otherwise by row; for example, cell {r:4, c:2,
		// v:"X"} gives sortMap entry "2"->"X" when horizontal and "4"->"X" otherwise.
		String indexkey = isDirectHoriz ? "c":"r";
		Map<String, String> sortMap = new HashMap<>();
		int i = 0;
		List<String> va = new ArrayList<>();
		// Cells without a value are skipped; a later cell with the same index replaces the earlier
		// one in sortMap.
		for(LinkedHashMap<String, Object> map : values) {
			if(map.get("v")!=null) {
				String value = map.get("v").toString();
				va.add(value);
				sortMap.put(map.get(indexkey).toString(), value);
			}	
		}

		SpreadManager spreadManager = getSpreadModelFromSerial(getPageCache().get(spreadCache));
		MultiAreaPositionsManager pm = spreadManager.getAreaManager();
		pm.getPostionInfoSet();
		BasePointInnerLineInfo bs = getInnerInfo();
		
		// getExistMems returns those pasted values that already exist as members of the given
		// dimension entity and number.
		List<String> newva = FloatLogicImpl.getExistMems(dimentity, dimnumber, getResult(),va.toArray(new String[0]));
		// A second pass keeps paste order; known values may repeat in existmember, while each
		// unknown name is added only once.
		for(LinkedHashMap<String, Object> map : values) {
			if(map.get("v")!=null) {
				String value = map.get("v").toString();
				if(newva.contains(value)) {
					existmember.add(value);
				}else {
					if(!nonmember.contains(value)) {
						nonmember.add(value);
					}
				}
			}	
		}
		// For user-defined member trees, an unknown name that already exists directly under the
		// real parent (computed from the inner line's add position) is dropped from the names to
		// create.
		if("epm_userdefinedmembertree".equalsIgnoreCase(dimentity)){
			 Long realParent = FloatLogicImpl.getRealParent(this.getModelId(), dimentity, dimnumber, bs.getMemberAddOf().getNumber(), bs.getAddPositionEnum());
			 DynamicObject[] dys = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "name", new QFilter[] {new QFilter("name","in",nonmember),new QFilter("parent.id","=",realParent),new QFilter("dimension.number","=",dimnumber)});
			 Arrays.stream(dys).forEach(dy ->
			 nonmember.remove(dy.getString("name"))
					);
		}
		
		// checkNum can null out known entries that fail validation and can return extra names to
		// offer for creation.
		nonmember.addAll(checkNum(existmember));
		
		this.refreshEntity(nonmember);

		// existmember is cached as it stands, including any nulls set by checkNum.
		this.getPageCache().put(EXISTMEMBER, SerializationUtils.toJsonString(existmember));
		this.getPageCache().put(SORT, SerializationUtils.toJsonString(sortMap));
	}



	/**
	 * Validates each known member through FloatLogicImpl.buildDimMemberGroupByMap, which receives
	 * the returned list and may add names to it. A member that fails is replaced by null in the
	 * caller's list, in place, so positions stay aligned. If no inner line info was passed, it
	 * returns an empty list without any checks.
	 */
	private List<String> checkNum(List<String> existmember) {
		List<String> nonmember = new ArrayList<>();
		Map<String, Set<String>> scope = getScope();
		Map<String, Map<String, Map<String, String>>> result  = getResult();
		BasePointInnerLineInfo inner = getInnerInfo();
		if(inner == null) {
			return nonmember;
		}
		// Loads the inner line's dimension within the current model to build the IDimension whose
		// number is validated against.
		DynamicObject dimObj = QueryServiceHelper.queryOne("epm_dimension", "name,number",
				new QFilter[] { new QFilter("model", "=", getModelId()),
						new QFilter("number", "=", inner.getDimension().getNumber()) });
		IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
		for(int i =0;i<existmember.size();i++) {
			String number = existmember.get(i);
			boolean isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, scope,
					dimension.getNumber(), number, null, getModelId(), inner, nonmember);
			if (!isValidate) {
				existmember.set(i,null);
			}else if("epm_userdefinedmembertree".equalsIgnoreCase(DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber()))){
				existmember.set(i,number);
			}
		}
		// Writes the scope map back into the custom parameters and caches the show parameter, so
		// later reads of "scope" see it.
		this.getView().getFormShowParameter().setCustomParam("scope",toByteSerialized(scope));
		this.getView().cacheFormShowParameter();
		return nonmember;
	}

	/**
	 * Returns an empty map when the "scope" parameter is missing or empty; otherwise it
	 * deserializes a byte-serialized map.
	 */
	private Map<String, Set<String>> getScope() {
		// 从页面参数中读scope
		Map<String, Set<String>> map = new HashMap<>();
		String sc = (String)this.getFormCustomParam("scope");
		if (StringUtils.isNotEmpty(sc)) {
			map = (Map<String, Set<String>>) deSerializedBytes(sc);
		}
		return map;
	}

	/**
	 * Works like getScope, but the "result" parameter is JSON.
	 */
	private Map<String, Map<String, Map<String, String>>> getResult() {
		// 从页面参数中读result
		Map<String, Map<String, Map<String, String>>> map = new HashMap<>();
		String sc = (String)this.getFormCustomParam("result");
		if (StringUtils.isNotEmpty(sc)) {
			map = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(sc, Map.class);
		}
		return map;
	}

	/**
	 * Returns null when no inner info was passed, in which case checkNum skips validation.
	 */
	private BasePointInnerLineInfo getInnerInfo() {
		// 从页面参数中读innerinfo
		String sc = (String)this.getFormCustomParam("innerinfo");
		BasePointInnerLineInfo inner = null;
		if (StringUtils.isNotEmpty(sc)) {
			inner = (BasePointInnerLineInfo) deSerializedBytes(sc);
		}
		return inner;
	}

	/**
	 * Adds one grid row per name. It asks the code rule of the member entity, based on the
	 * selected member from dimenmemberid, for exactly as many numbers as there are names, so
	 * numbers[i++] stays in range.
	 */
	protected void refreshEntity(List<String> nonmember) {
		long dimId = Long.parseLong(getPageCache().get(dimenmemberid));

		DynamicObject member = BusinessDataServiceHelper.loadSingle(dimId, getPageCache().get(entityname));
		// createtime is set only on the loaded object handed to the code rule; the object is not
		// saved here.
		member.set("createtime", TimeServiceHelper.now());
		String[] numbers = CodeRuleUtil.getDimMembNumber(getPageCache().get(entityname), member, nonmember.size());
		
		int i = 0;
		for (String name : nonmember) {
			int row = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue("name", name, row);

			Integer.parseInt(getPageCache().get(numbercache));
			Long uid = UserUtils.getUserId();
			Date now = TimeServiceHelper.now();
			// The name cell stays editable so the pasted name can be changed before saving.
			this.getView().setEnable(true, row, new String[] { "name" });
			String number  = numbers[i++];
			this.getModel().setValue("number", number, row);
			this.getModel().setValue("createrfield", uid, row);
			this.getModel().setValue("createdatefield", now, row);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Only the save button is handled; cancel does nothing here.
		if (key.equals("btn_save")) {
			dealMember();
		} else if (key.equals("btn_cancel")) {
		}
	}

	/**
	 * Runs only when every deal-2 row has a member chosen. Deal-1 rows fill a number-to-name map
	 * of members to create, and deal-2 rows fill a pasted-name-to-chosen-number map. Both add
	 * their number to the known list so beforeClosed can find their ids, while skipped rows get no
	 * id.
	 */
	private void dealMember() {
		if (checkEntity()) {
			List<String> existmember = (List<String>) SerializationUtils
					.fromJsonString(getPageCache().get(EXISTMEMBER), List.class);
			DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
			Map<String, String> newMember = new HashMap<>();
			Map<String, String> newnamesign = new HashMap<>();
			for (DynamicObject obj : rateColl) {
				String deal = obj.getString("deal");
				switch (deal) {
				case "1":
					newMember.put(obj.getString("number"), obj.getString("name"));
					existmember.add(obj.getString("number"));
					break;
				case "2":
					DynamicObject mem = (DynamicObject) obj.get("member");
					String number = mem.getString("number");
					existmember.add(number);

					String oraname = obj.getString("name");
					newnamesign.put(oraname, number);
				// Case 2 falls through to the shared break; deal 3 and any other code add nothing.
				case "3":
				default:
					break;
				}

			}
			// Permission is checked only when something must be created; on refusal the dialog
			// stays open and nothing is saved or cached.
			if (newMember.size() > 0 && !checkEbAddNewPerm()) {

				this.getView().showTipNotification(
						ResManager.loadKDString("无该上级成员的新增权限", "PasteFloatplugin_0", "epm-eb-budget"));
				return;
			}
			// Caches are updated only after saveMember returns; if it throws, the dialog stays
			// open with the old caches.
			saveMember(newMember);
			this.getPageCache().put(EXISTMEMBER, SerializationUtils.toJsonString(existmember));
			this.getPageCache().put(NEWNAME, SerializationUtils.toJsonString(newnamesign));
			// Closing triggers beforeClosed, which turns the cached values into ids for the
			// parent.
			this.getView().close();
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择已有成员。", "PasteFloatplugin_1", "epm-eb-budget"));
		}

	}
	/**
	 * Outside the EPM context this always returns true; inside it, the user needs manager
	 * permission on the parent of the selected member in the cached dimension.
	 */
	private boolean checkEbAddNewPerm(){
		if (isEPM()) {
			long modelId = getModelId();
			Long selectid = IDUtils.toLong(getPageCache().get(dimenmemberid));
			Long parentid = getParent(selectid);

			String dimNum = getPageCache().get(dimensionnumber);
			return DimMembPermHelper.hasManagerPerm(parentid, dimNum, UserUtils.getUserId(), modelId);
		}
		return true;

	}
	
	/**
	 * Resolves every cached known value, by name or by number, to a member id in this dimension
	 * and model, and returns one selected row per pasted index. For example, sort {"3":"A"} with
	 * namesign {"A":"N01"} looks up "N01" and returns its id with row key 3. Values without an id
	 * are left out.
	 */
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		FormView view = (FormView) e.getSource();
		String entity = getPageCache().get(entityname);
		List<String> existmember = (List<String>) SerializationUtils
				.fromJsonString(getPageCache().get(EXISTMEMBER), List.class);
		Map<String, String> sort = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(SORT), Map.class);
		Map<String, String> namesign = new HashMap<>();
		// NEWNAME is cached only after a save, so on a plain close this map stays empty.
		if (getPageCache().get(NEWNAME) != null) {
			namesign = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(NEWNAME), Map.class);
		}
		QFBuilder qf = new QFBuilder();
		qf.add(new QFilter("dimension.number", "=", getPageCache().get(dimensionnumber)));
		qf.add(new QFilter("name", "in", existmember.toArray()).or(new QFilter("number", "in", existmember.toArray())));
		qf.add(new QFilter("model", "=", getModelId()));
		DynamicObjectCollection ids = QueryServiceHelper
				.query(entity, "id,number,name", qf.toArray());
		Map<String, Long> map = new HashMap<>();
		for (DynamicObject oo : ids) {
			// Names and numbers share one lookup map so a pasted value can match either; if a name
			// equals another member's number, the later query row wins.
			map.put(oo.getString("name"), oo.getLong("id"));
			map.put(oo.getString("number"), oo.getLong("id"));
		}
		ListSelectedRowCollection li = new ListSelectedRowCollection();

		for (Map.Entry<String, String> entry : sort.entrySet()) {
			String name = entry.getValue();
			String nameStr = namesign.get(name);
			if (!StringUtil.isEmptyString(nameStr)) {
				name = nameStr;
			}
			Long id = map.get(name);
			if (id != null) {
				ListSelectedRow lr = new ListSelectedRow(id);
				// The row key is the pasted row or column index, parsed back from the string key
				// of sortMap.
				lr.setRowKey(Integer.parseInt(entry.getKey()));
				li.add(lr);
			}
		}

		view.returnDataToParent(li);

	}

	/**
	 * Creates each number-to-name entry as a leaf child of the selected member's parent. It then
	 * saves the members and the parent and syncs the new members to the OLAP cube inside a new
	 * transaction. New siblings are numbered after the current maximum dseq: with a maximum of 5,
	 * two new members get 6 and 7.
	 */
	private void saveMember(Map<String, String> member) {
		String modelNum = QueryDimensionServiceHelper.getModelNumber(getModelId());
		Long selectid = IDUtils.toLong(getPageCache().get(dimenmemberid));
		Long parentid = getParent(selectid);
		String entity = getPageCache().get(entityname);
		String membertable = "";
		if (entity.contains("icmembertree")) {
			membertable = "epm_intercompanymember";
		} else {
			membertable = entity.substring(0, entity.length() - 4);
		}

		// 查询添加成员的父
		DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);

		// The parent gains children, so it is no longer a leaf.
		if (parent.getBoolean("isleaf")) {
			parent.set("isleaf", 0);
		}

		DynamicObject brother = BusinessDataServiceHelper.loadSingle(selectid, entity);
		int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);
		DynamicObject[] noneTrees = new DynamicObject[member.size()];

		int i = 0;
		for (Map.Entry<String, String> entry : member.entrySet()) {
			// 新增成员的编码和名称
			String number = entry.getKey();
			String name = entry.getValue();
			DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
			DimensionServiceHelper.initDimensionDyObject(noneTree);
			noneTree.set("model", parent.get("model"));
			noneTree.set("dimension", parent.get("dimension"));
			// The level is one below the parent's and is stored as a string.
			noneTree.set("level", String.valueOf(((Integer) parent.get("level")) + 1));
			noneTree.set("parent", parentid);

			String storagetype = brother.getString("storagetype");
			// The storage type is copied from the selected sibling, except that dynamic becomes
			// storage.
			if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storagetype)) {
				storagetype = StorageTypeEnum.STORAGE.getOIndex();
			}
			noneTree.set("storagetype", storagetype);
			if ("epm_userdefinedmembertree".equals(entity)) {
				noneTree.set("datatype", "0");
			}
			noneTree.set("aggoprt", "1");

			noneTree.set("isleaf", true);

			// The long number appends "!" and the number to the parent's: parent "A!B" with number
			// "C" gives "A!B!C".
			noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
			noneTree.set("number", number);
			noneTree.set("name", name);

			noneTree.set("membersource", 4);
			noneTree.set("dseq", ++seq);
			noneTrees[i] = noneTree;
			i++;
		}
		QFilter dimFilterID = new QFilter("number", "=", getPageCache().get(dimensionnumber));
		DynamicObject dimesion = QueryServiceHelper.queryOne("epm_dimension", "id,number",
				new QFilter[] { new QFilter("model", "=", getModelId()), dimFilterID });

		try (TXHandle th = TX.requiresNew()) {
			try {
				BusinessDataWriter.save(
						BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(),
						noneTrees);
				BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[] {parent});

				//调用olap同步维度成员接口
				List<Tuple<String, Integer, String>> list = new ArrayList<>(noneTrees.length);
				for (DynamicObject treeMember : noneTrees) {
					list.add(Tuple.create(treeMember.getString("number"), treeMember.getInt("aggoprt")
							, DimensionServiceHelper.getMemberNumber(DimEntityNumEnum
									.getEntieyNumByNumber(dimesion.getString("number")), treeMember.get("parent"))));
				}
				//调用ebse接口,同步到cube
				OlapServiceHelper.batchCreateDimensionMembers(modelNum, dimesion.getString("number"), list);
				CubeUtils.get().checkDimension(getModelId(), dimesion.getLong("id"));


			} catch (Exception e) {
				log.error(e);
				th.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}

	}

	/**
	 * Returns false as soon as a deal-2 row lacks a member; an empty grid passes.
	 */
	private boolean checkEntity() {
		DynamicObjectCollection rateColl = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject obj : rateColl) {
			String deal = obj.getString("deal");

			if ("2".equals(deal) && obj.get("member") == null) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		EntryGrid eg = (EntryGrid) this.getControl("entryentity");
		this.getModel().getEntryRowEntity("entryentity", eg.getSelectRows()[0]);

		QFilter filter = null;
		String dimname = this.getModel().getValue("dimension").toString();
		// The dimension is matched by name because the dimension field holds the name set in
		// afterCreateNewData.
		QFilter numberFilter = new QFilter("name", "=", dimname);
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("epm_dimension",
				"id,number,name,dseq,membermodel",
				new QFilter[] { new QFilter("model", "=", getModelId()), numberFilter });
		if (filter == null) {
			filter = new QFilter("dimension", "=", dimObj.get("id"));
		}

		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		List<QFilter> qFilters = new ArrayList<QFilter>();
		qFilters.add(filter);
		showParameter.setListFilterParameter(new ListFilterParameter(qFilters, (String) null));
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("member".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
				EntryGrid eg = (EntryGrid) this.getControl("entryentity");
				this.getModel().setValue(actionId, result.get("id"), eg.getSelectRows()[0]);
			}
		}

	}
}
