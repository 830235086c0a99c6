package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.service.OlapReportService;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.ContextMenuWorkArea;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.utils.ReportDimFilterUtils;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;

@SuppressWarnings("unchecked")
public class FixReportProcess extends AbstractReportPlugin	implements
		BeforeF7SelectListener,ITemplateModelSupport,ApproveBillEditSupport {

	private Log log = LogFactory.getLog(FixReportProcess.class);

	private String version;
	
	protected void saveToOlap(List<BGCell> datas) {
		BgTemplate templateBaseInfo = this.getTemplateBaseInfo();
		// A missing template, a null list or an empty list skips the save entirely, so nothing is
		// logged and no cache is cleared.
		if (templateBaseInfo == null || datas == null || datas.isEmpty())
			return;
		Long modelId = templateBaseInfo.getModelID();
		Long datasetId = templateBaseInfo.getDatasetID();
		Long currentOrgId = IDUtils.toLong(getPageCache().get("current_org"));

		Long templateId = templateBaseInfo.getId();

		if (this.logCacheEnabled()) {
			// When log caching is on, the full payload is kept in the page cache as text, so large
			// saves make the page cache larger.
			getPageCache().put("saveDatas", Arrays.toString(datas.toArray()));
		}

		// The save data context must be set before reportSave, which runs the template rules
		// against it.
		putInSaveDataContext();
		OlapReportService.getInstance().reportSave(new RuleTemplateInfo(modelId, templateId, currentOrgId, this.getSpreadManager().getAlldimensionWithMembers()), new SaveRequest(modelId, datasetId, datas));
		// The pending deletes are cleared only after reportSave returns, so the next save does not
		// send the same deletions again. If reportSave throws, they are kept.
		this.getSpreadManager().getMultiAreaManager().forEach((area) -> {
			area.getToDeleteData().clear();
		});
		//更新缓存
		this.cacheSpreadManager();
		BgTemplate bgTemplate = getTemplateBaseInfo();
		this.writeLog(ResManager.loadKDString("报表保存","FixReportProcess_4", "epm-eb-formplugin", new Object[0]),
				ResManager.loadResFormat("报表%1保存成功","FixReportProcess_5", "epm-eb-formplugin", new Object[]{ bgTemplate ==null ? "":bgTemplate.getName()}));
		// The float data cache is cleared after every successful save.
		CacheServiceHelper.clearFloatDataByCache();
	}

	/**
	 * 获取某个点关联的所有维度值（包含页面维和区域隐藏维）。
	 */
	public Map<String, String> getAllDimMembNumByCell(Point point) {
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(point.y, point.x);
		Map<String, String> dimNums = new HashMap<>(16);

		if (areaInfo == null) {
			return dimNums;
		}
		int realRowIndex = areaInfo.getRow_start();
		int readColIndex = areaInfo.getCol_start();
		MultiAreaManager.ValueArea rangeIndexs = areaInfo.getMultiAreaManager().getValueAreaStart();
		// Points to the left of or above the data area are headers, so they get an empty map
		// instead of dimension members.
		if (point.x < rangeIndexs.getData_col_start() || point.y < rangeIndexs.getData_row_start()) {
			return dimNums;
		}
		CellDimMember cellDimMember = null;

		//列维度
		Map<String, CellDimMember> colPartMembs = areaInfo.getMultiAreaManager().getColpartitionDimMemsByCol(point.x - readColIndex);
		for (String dimNum : areaInfo.getMultiAreaManager().getColpartitionDims()) {
			// When there is no member map for this offset, the column dimensions are left out of
			// the result. They are not added with null values.
			if (colPartMembs != null) {
				cellDimMember = colPartMembs.get(dimNum);
				if (cellDimMember != null) {
					dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
				} else {
					dimNums.put(dimNum, null);
				}
			}
		}

		//行维度
		Map<String, CellDimMember> rowPartMembs = areaInfo.getMultiAreaManager().getRowpartitionDimMemsByRow(point.y - realRowIndex);
		for (String dimNum : areaInfo.getMultiAreaManager().getRowpartitionDims()) {
			if (rowPartMembs != null) {
				cellDimMember = rowPartMembs.get(dimNum);
				if (cellDimMember != null) {
					dimNums.put(dimNum, cellDimMember.getDimMemberNumber());
				} else {
					dimNums.put(dimNum, null);
				}
			}
		}

		//页面维
		for (Map.Entry<String, PageViewDimMember> pvMemb : this.getSpreadManager().getPageViewDims().entrySet()) {
			dimNums.put(pvMemb.getKey(), pvMemb.getValue().getNumber());
		}

		//区域的隐藏维
		for (Map.Entry<String, PageViewDimMember> areaHideDimMemb : areaInfo.getMultiAreaManager().getAreaPageViewDims().entrySet()) {
			dimNums.put(areaHideDimMemb.getKey(), areaHideDimMemb.getValue().getNumber());
		}
		return dimNums;
	}

	/**
	 * 提供 F7 模糊查询的下拉数据
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		AreaInfo areaInfo = this.getSpreadManager().getAreaInfoByRowCol(args.getR(), args.getC());
		if (areaInfo == null) {
			return;
		}

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		// Cells inside the data area look up enum values of the metric, while header cells look up
		// dimension members.
		if (args.getR() >= multiAreaManager.getValueAreaStart().getData_row_start()
				&& args.getC() >= multiAreaManager.getValueAreaStart().getData_col_start()) {
			this.enumValueLookupData(args, areaInfo);
		} else {
			this.memberF7LookupData(args, areaInfo);
		}
	}

	private void memberF7LookupData(LookUpDataArgs args, AreaInfo areaInfo) {
		if (args == null || areaInfo == null) {
			return;
		}
		ECell cell = areaInfo.getMultiAreaManager().getScopeCell(areaInfo.getRelativerow(), areaInfo.getRelativecol());
		if (cell == null || cell.getUserObject("scope") == null) {
			return;
		}

		// -1是查找全部
		int size = args.getCountEnd() > 0 ? args.getCountEnd() : 10;
		// A requested count of 50 or more is turned into -1, which asks the fuzzy search for every
		// match instead of a capped page.
		if(size >= 50){
			size = -1;
		}

		IRowColDimensionEntry dimensionEntry = (IRowColDimensionEntry) cell.getUserObject("scope");
		Integer rangeType = (Integer) cell.getUserObject("rangeType");
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		String dimNumber = dimensionEntry.getDimension().getNumber();
		Long viewId = DimensionViewServiceHelper.getViewId(this.getSpreadManager().getDimemsionViews(), dimNumber, multiAreaManager.getAreaIndex());

		List<String> relationMems = new ArrayList<String>(16);
		// Relation filtering limits the candidates to members related to the row dimensions.
		// Non-leaf members are expanded to their leaves.
		if (this.checkPageDimNeedRelationFilter(dimNumber)) {
			relationMems = this.getRowDimRelationMems(dimNumber);
			//合并非叶子成员下叶子成员
			relationMems = DimensionRelationUtils.mergeNotLeafMember(this.getModelCacheHelper(), viewId, dimNumber, relationMems, false);
		}

		Map<String, Map<String, String>> varValus = null;
		// Variable values are resolved only when the report runs under a task process. Otherwise
		// null is passed.
		if (IDUtils.isNotNull(getTaskProcessId())) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), getTemplateModel().getModelId(), getTaskProcessId(),getTemplateModel().getTemplateBaseInfo().getVarBase());
		}
		List<Map<String, List<MemberCondition>>> filterMemberMap = this.getFilterMemberMap();
		Set<String> filterMember = new HashSet<>(16);
		// Without dimension filters, an empty set is passed to the search.
		if(CollectionUtils.isNotEmpty(filterMemberMap)) {
			MemberPropCache memberPropCache=MemberPropCacheService.getOrCreate(getTemplateModel().getModelId());
			filterMember =ReportDimFilterUtils.getFilterMember(filterMemberMap,memberPropCache,this.getModelCacheHelper(),dimNumber, this.getSpreadManager().getBusModelid(),this.getCurrentEntityNumber());
		}

		// Leading and trailing spaces in the typed text are ignored by the search.
		List<Member> members = areaInfo.getMultiAreaManager().resolveScopeFuzzySearch(dimensionEntry, args.getValue().trim(), size, relationMems, varValus,
				 this.getCurrentEntityNumber(), this.getCurrentEntityLongNumber(), rangeType,filterMember);

		List<Object> arrs = new ArrayList<Object>(members.size());

		int i = 0;
		for (Member member : members) {
			List<Object> arr = new ArrayList<Object>(16);
			// Each lookup row is ordered as sequence index, member number, then display label.
			arr.add(i++);
			arr.add(member.getNumber());
			
			// When the full list is requested, the number is appended to the display name so that
			// members with the same name can be told apart.
			if(size == -1){
				arr.add(member.getName() + " " + member.getNumber());
			}else{
				arr.add(member.getName());
			}
			
			arrs.add(arr);
		}

		this.getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
	}

	private void enumValueLookupData(LookUpDataArgs args, AreaInfo areaInfo) {
		if (args == null || areaInfo == null || areaInfo.getMultiAreaManager() == null) {
			return;
		}

		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		// 定位指标
		String metricDimMember = null;
		// When the metric is a page dimension, the first entry of the set of all metric members is
		// used. With more than one member, which one comes first depends on the set's iteration
		// order.
		PageViewDimMember pageViewDimMember = (PageViewDimMember) this.getSpreadManager().getPageViewDims().get(SysDimensionEnum.Metric.getNumber());
		if (pageViewDimMember != null) {
			Set<String> mems = this.ebSpreadManager.getAlldimensionWithMembers().get(SysDimensionEnum.Metric.getNumber());
			if (mems != null && mems.size() > 0) {
				metricDimMember = mems.iterator().next();
			}
		} else {
			List<CellDimMember> cellDimMembers = null;
			// 判断区域隐藏维是否有指标维度.
			PageViewDimMember apvd = (PageViewDimMember) multiAreaManager.getAreaPageViewDims().get(SysDimensionEnum.Metric.getNumber());
			if (apvd != null && apvd.getNumber() != null) {
				metricDimMember = apvd.getNumber();
			} else {
				// 获取指标维度成员
				if (multiAreaManager.getRowpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					// The position is measured from the data start, and any position outside the
					// partition list ends the lookup without setting data.
					int dimMemPos = args.getR() - multiAreaManager.getValueAreaStart().getData_row_start();
					if ((dimMemPos < 0) || (dimMemPos >= multiAreaManager.getRowpartitionDimMems().size())) {
						return;
					}
					cellDimMembers = multiAreaManager.getRowpartitionDimMems().get(dimMemPos);
				} else if (multiAreaManager.getColpartitionDims().contains(SysDimensionEnum.Metric.getNumber())) {
					int dimMemPos = args.getC() - multiAreaManager.getValueAreaStart().getData_col_start();
					if ((dimMemPos < 0) || (dimMemPos >= multiAreaManager.getColpartitionDimMems().size())) {
						return;
					}
					cellDimMembers = multiAreaManager.getColpartitionDimMems().get(dimMemPos);
				}

				if (cellDimMembers != null) {
					// Only the first non-null metric member in the partition is used.
					for (CellDimMember cellDimMember : cellDimMembers) {
						if (cellDimMember != null && cellDimMember.isMetric() && cellDimMember.getDimMemberNumber() != null) {
							metricDimMember = cellDimMember.getDimMemberNumber();
							break;
						}
					}
				}
			}
		}

		// 查询指标的枚举值
		if (metricDimMember != null) {
			Member member = this.getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(), metricDimMember);
			if(member != null) {
				QFilter filter = new QFilter("id", "=", member.getId());
				DynamicObjectCollection docs = QueryServiceHelper.query("eb_enumvalue", "entryid,enumnumber,enumname", new QFilter[] { filter }, "textfield1");

				List<Object> arrs = new ArrayList<Object>(16);
				// When the metric has no enum values, the method returns before setting lookup
				// data and before afterEnumSpreadF7LookUpData is called.
				if (docs == null || docs.size() == 0) {
					return;
				}
				for (DynamicObject doc : docs) {
					List<Object> arr = new ArrayList<Object>(16);
					arr.add(doc.getString("entryid"));
					arr.add(doc.getString("enumnumber"));
					arr.add(doc.getString("enumname"));
					arrs.add(arr);
				}
				this.getspreadContainer().setLookupData(new ECell(args.getR(), args.getC()), arrs);
			}

			// This is reached with a null member when the metric number is not in the model cache.
			afterEnumSpreadF7LookUpData(member);
		}
	}

	private void initVersion() {
		// Each call generates a new global id as the version and stores it in the page cache, so
		// it survives across requests.
		version = String.valueOf(DBServiceHelper.genGlobalLongId());
		getPageCache().put("reportVersion", version);
	}

	public String getReportVersion() {
		if (version != null) {
			return version;
		}
		// The version is read lazily from the page cache. It stays null if initVersion has not run
		// for this page.
		version = getPageCache().get("reportVersion");
		return version;
	}

	/**
	 * 单据数据是否已修改
	 */
	@Override
	public boolean isModified() {
		if (this.getSpreadManager() != null && this.getSpreadManager().getMultiAreaManager() != null) {
			// Relation graph views, whether opened on their own or as a popup, always report that
			// nothing has changed.
			if (isGraphRelation()) {
				return false;
			}

			List<MultiAreaManager> multiAreaManagers = this.getSpreadManager().getMultiAreaManager();
			for (MultiAreaManager multiAreaManager : multiAreaManagers) {
				// A change in any one area marks the whole report as modified.
				if (multiAreaManager.getData().getDataSheet().isIsdatachanged()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 设置单据修改状态
	 */
	@Override
	public void setModified(boolean modified) {
		List<MultiAreaManager> multiAreaManagers = this.getSpreadManager().getMultiAreaManager();
		for (MultiAreaManager multiAreaManager : multiAreaManagers) {
			multiAreaManager.getData().getDataSheet().setIsdatachanged(modified);
		}
	}

	private boolean isGraphRelation() {
		// 判断是弹出界面，还是完全独立的拓扑图界面
		String entityId = this.getView().getEntityId();
		IFormView parentView = this.getView().getParentView();
		String parentEntityId = parentView != null ? parentView.getEntityId() : "";
		// Both the view's own entity and its parent's entity are checked, so a popup opened from
		// the graph counts as well.
		if ("eb_relation_graph".equals(entityId) || "eb_relation_graph".equals(parentEntityId)) {
			return true;
		}

		return false;
	}

	/**
	 * 获取当前区域的维度信息
	 *
	 * @param areaInfo
	 * @return
	 */
	private String getDimByAreaInfo(AreaInfo areaInfo) {
		int relationRow = areaInfo.getRelativerow();
		int relationCol = areaInfo.getRelativecol();
		String dimnumber = getDimByAreaInfo(areaInfo, relationRow, relationCol);
		return dimnumber;
	}

	/**
	 * 获取当前区域的维度信息
	 *
	 * @param areaInfo
	 * @return
	 */
	private String getDimByAreaInfo(AreaInfo areaInfo, int relationRow, int relationCol) {
		// A floatonWhere of 0 means the area floats on rows, so the dimension comes from the row
		// headers at the relative column. Otherwise it comes from the column headers at the
		// relative row.
		boolean floatonrow = areaInfo.getMultiAreaManager().getFloatonWhere() == 0;
		String dimnumber = "";
		if (floatonrow) {// 获取左侧维度
			Map<String, Integer> rowDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getRowHeaders());
			dimnumber = TemplateHelper.getDimNumByPos(rowDimIndex, relationCol);
		} else {// 获取上方维度
			Map<String, Integer> colDimIndex = TemplateHelper.getDimPosMap(areaInfo.getMultiAreaManager().getColHeaders());
			dimnumber = TemplateHelper.getDimNumByPos(colDimIndex, relationRow);
		}
		return dimnumber;
	}

	/**
	 * 根据returnData获取Member
	 *
	 * @param returndata
	 * @param areaInfo
	 * @return
	 */
	private List<Member> getMembersFormReturnData(Object returndata, AreaInfo areaInfo) {
		String dimnumber = getDimByAreaInfo(areaInfo);
		ListSelectedRowCollection rows = (ListSelectedRowCollection) returndata;
		List<Member> insertMembers = new ArrayList<Member>(rows.size());
		Map<String, Long> dimensionViews = this.getSpreadManager().getDimemsionViews();
		Long viewId = DimensionViewServiceHelper.getViewId(dimensionViews, dimnumber, areaInfo.getMultiAreaManager().getAreaIndex());
		for (int i = 0; i < rows.size(); i++) {
			ListSelectedRow row = rows.get(i);
			// The primary key is converted to text and then parsed as a Long, so a key that is not
			// numeric throws here.
			Long id = Long.valueOf(row.getPrimaryKeyValue() + "");

			Member member = getModelCacheHelper().getMember(dimnumber, viewId, id);
			if (member != null) {
				insertMembers.add(member);
			} else {
				// Members that cannot be found are logged and skipped, so the result can have
				// fewer entries than the selected rows.
				log.error("Cannot find member: id=" + row.getPrimaryKeyValue() + ", viewId=" + viewId + ", dimnumber=" + dimnumber);
			}
		}
		return insertMembers;
	}

	/**
	 * 报表常用勾稽项-点击右键添加菜单报表联查
	 */

	protected void showTemplateHyperLink(SpreadSelector selector) {
	    if (isApproveBill() || getIsPreview())
            return;

		AreaInfo areaInfo = null;

		// The cached link target and the menu item are removed first, so a link from an earlier
		// selection is never offered.
		getPageCache().remove("templateInfo");
		this.getspreadContainer().deleteContextMenuItems(new String[] { "reportHyperLink" });

		if (selector != null && this.getSpreadManager() != null) {
			areaInfo = this.getSpreadManager().getAreaInfoByRowCol(selector.getStartRow(), selector.getStartCol());
		}

		// Selections outside any area, or in front of its start, leave the menu item removed.
		if (areaInfo == null || areaInfo.getRelativerow() < 0 || areaInfo.getRelativecol() < 0) {
			this.getspreadContainer().deleteContextMenuItems(new String[] { "reportHyperLink" });
			return;
		}

		// 检查选中区域
		if (selector.getStartRow() != selector.getEndRow() || selector.getStartCol() != selector.getEndCol()) {
			return;
		}
		MultiAreaManager multiAreaManager = areaInfo.getMultiAreaManager();
		if (!multiAreaManager.isHasCellHyperLinkInfo()) {
			return;
		}
		ISheet dataSheet = multiAreaManager.getData().getDataSheet();
		String rect = this.getSpreadSelector().getRect();
		CellArea e = new CellArea(rect);

		Long templateId = 0L;
		ECell cell = null;
		try {
			// Sheet coordinates are converted to positions relative to the value area's start. Any
			// failure here ends the method without adding the menu item.
			cell = dataSheet.getECell(e.getR() - multiAreaManager.getValueAreaStart().getRow_start(), e.getC() - multiAreaManager.getValueAreaStart().getCol_start());
		} catch (Exception ex) {
			log.error("获取单元格错误");
			return;
		}
		if (cell == null) {
			FixReportProcess.this.log.info("cell is null");
			return;
		}
		String templateName = "";
		Object templateId1 = cell.getUserObject("templateId");
		// A cell without a template id offers no link.
		if (templateId1 == null) {
			return;
		}
		templateId = IDUtils.toLong(templateId1);
		Object templateName1 = cell.getUserObject("templateName");
		if (templateName1 != null) {
			templateName = String.valueOf(templateName1);
		}
		Map<String, Object> templateInfo = new HashMap<String, Object>(2);
		templateInfo.put("id", templateId);
		if (templateName.startsWith("[")) {
			// This removes every "[" in the name, not just the leading one.
			templateName = templateName.replace("[", "");
		}
		templateInfo.put("name", templateName);
		// The menu item is added only after the target template is cached in the page, so the two
		// stay in step.
		getPageCache().put("templateInfo", SerializationUtils.toJsonString(templateInfo));
		this.getspreadContainer().addContextMenuItems("reportHyperLink", ResManager.loadKDString("报表联查", "FixReportSortUtils_0", "epm-eb-formplugin", new Object[0]), new ContextMenuWorkArea().setViewport(true));
	}
}
