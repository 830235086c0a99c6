/*
 * Turns a template model into the header layout of sheet 0 of a workbook, and keeps for every
 * header column and row the list of dimension members that address it. buildReportManager drives a
 * fixed sequence: model and view setup, hidden dimensions, viewpoint permission, member-range
 * resolution keyed by dimension number plus partition index, a cell-count limit, then column
 * headers, row headers and the corner cell. The per-column and per-row member lists line up
 * position by position with colpartitionDims and rowpartitionDims. mergeCells, expandNode and
 * collapseNode later edit the sheet while keeping those lists in step. Permission, data-lock,
 * model-cache and metric-datatype lookups are created lazily from the model id, so modelobj must
 * be set before they are first used.
 */
package kd.epm.eb.spread.template.spreadmanager;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerDeserializer;
import kd.epm.eb.spread.template.spreadmanager.serializer.EbSpreadManagerSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.DimPropertyHelper;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jackson writes and reads this class only through EbSpreadManagerSerializer and
 * EbSpreadManagerDeserializer, so a new field here reaches the JSON form only if those classes
 * handle it.
 */
@JsonSerialize(using = EbSpreadManagerSerializer.class)
@JsonDeserialize(using = EbSpreadManagerDeserializer.class)
public class EbSpreadManager implements IEbSpreadManager {
	private static final long serialVersionUID = -2887194079676145677L;

	/**
	 * Workbook whose sheet 0 receives every header, span and corner cell; getSheet and the
	 * builders expect it to be set before buildReportManager runs.
	 */
	private IEBook ebook = null;
	/**
	 * 下标=列，值=该列各维度的CellDimMember
	 */
	private List<List<CellDimMember>> colpartitionDimMems = new SPArrayList<List<CellDimMember>>(50);

	/**
	 * 列分区中的维度集合
	 */
	private List<String> colpartitionDims = new ArrayList<String>();

	/**
	 * 下标=行，值=该行各维度的CellDimMember
	 */
	private List<List<CellDimMember>> rowpartitionDimMems = new SPArrayList<List<CellDimMember>>(100);

	/**
	 * 行分区中的维度集合
	 */
	private List<String> rowpartitionDims = new ArrayList<String>();

	/**
	 * 所有维度包含的必须+选择的成员
	 */
	private Map<String, Set<String>> alldimensionWithMembers = new HashMap<String, Set<String>>();

	/**
	 * 页维度成员
	 */
	private Map<String, PageViewDimMember> pageViewDims = new HashMap<String, PageViewDimMember>();

	/**
	 * No method in this class writes to this set; it only travels through getToDeleteData and
	 * setToDeleteData, and the setter replaces the set rather than merging into it.
	 */
	private Set<String> toDeleteData = new HashSet<String>();

	/**
	 * Model entry whose id keys every lazy lookup (permissions, data locks, model cache, metric
	 * datatypes); buildReportManager reloads it through initModelObj when it is null or its id is
	 * null or 0.
	 */
	private IBaseEntry modelobj;

	/**
	 * When true, getECell writes name(number) instead of the bare name, and
	 * setCellValueByDefaultDisplayType then reads that combined text as the member name; for
	 * example name Sales and number S01 become Sales(S01).
	 */
	private boolean isShowNumber;

	/**
	 * Compared against MemberDisplayTypeEnum indexes in setCellValueByDefaultDisplayType and
	 * setCellValueByLongDisplayType; initDimensionViews overwrites it from the template base info,
	 * so this initial value stays only when no dataset id is present.
	 */
	private int dimMemDefaultDisplayType = 1;
	/**
	 * Upper bound for calculateTemplateSize; buildReportManager throws a KDBizException before any
	 * header cell is written when the estimate is larger.
	 */
	private int maxSize = 500000;

	/**
	 * 是否展示属性
	 */
	private boolean isShowProperty = true;

	/**
	 * 是否显示指标代码
	 */
	private boolean isShowMetricNumber;

	/**
	 * 审批岗的数据范围
	 */
	private Map<String, List<Long>> approveBillDimMembers;

	/**
	 * 成员权限
	 */
	private transient IMemberPermCache memberPerm;
	// 锁定
	private transient IBgmdDataLockCache dataLockCache;

	/**
	 * Selects the layout mode of both header passes: true writes one cell per member with a span
	 * covering its whole block, false writes one unspanned cell per covered row or column.
	 */
	private boolean needMergeCells = true;

	/**
	 * Allows row header cells to be recorded in indentcells; recording also stops once isRowSpan
	 * has been set.
	 */
	private boolean needHandleIndents = true;
	/**
	 * 需要缩进的单元格，按缩进层级分组
	 */
	private transient Map<Integer, List<ECell>> indentcells = new HashMap(16);
	/**
	 * Keys are the row just above each indented cell, valued TRUE; putIntoIndentCells keeps the
	 * first entry for a row through putIfAbsent.
	 */
	private transient Map<Integer, Boolean> indentParents = new HashMap(16);
	/**
	 * Set to true by buildReportRowPartition as soon as any row dimension spans more than one row
	 * and not reset there, so indent recording stops for every later cell of that build.
	 */
	private boolean isRowSpan = false;

	/**
	 * Marked transient, so Java serialization leaves it out; getModelCacheHelper recreates it from
	 * the model id on first use.
	 */
	private transient IModelCacheHelper modelCacheHelper;

	/**
	 * 维度对应的viewid
	 */
	private Map<String, Long> dimemsionViews = new HashMap<String, Long>();
	/**
	 * Business model id taken from the dataset record in initDimensionViews; passed to the
	 * member-permission and data-lock caches, and stays null when initDimensionViews returns
	 * early.
	 */
	private Long busModelid;
	/**
	 * Dataset id read back from the loaded eb_dataset record in initDimensionViews.
	 */
	private Long datasetid;

	/**
	 * 公式
	 * Map<公式类型,Map<公式kay,公式value>>
	 */
	private Map<String, Map<String, String>> formulaMap= new HashMap<>(16);

	/**
	 * Sheet row holding the metric cells when the first column partition has metrics; set by
	 * buildReportRowPartition, one row above the first value row.
	 */
	private Integer metricRowIndex;
	/**
	 * Sheet column holding the metric cells when the first row partition has metrics; set by
	 * buildReportColPartition, one column left of the value area.
	 */
	private Integer metricColIndex;
	@Override
	public Integer getMetricRowIndex() {
		return metricRowIndex;
	}

	/**
	 * 指标存在于行中，行坐标
	 * @param metricRowIndex
	 */
	public void setMetricRowIndex(Integer metricRowIndex) {
		this.metricRowIndex = metricRowIndex;
	}

	@Override
	public Integer getMetricColIndex() {
		return metricColIndex;
	}

	/**
	 * 指标存在于列中，列坐标
	 * @param metricColIndex
	 */
	public void setMetricColIndex(Integer metricColIndex) {
		this.metricColIndex = metricColIndex;
	}


	@Override
	public IEBook getEbook() {
		return ebook;
	}

	@Override
	public void setEbook(IEBook ebook) {
		this.ebook = ebook;
	}

	/**
	 * Shortcut to sheet 0, the only sheet the layout code uses; it needs the workbook to be set.
	 */
	public ISheet getSheet(){
		return getEbook().getSheet(0);
	}


	/**
	 * Runs the whole header build for one template in a fixed order. Model setup and hidden
	 * dimensions come first because resolveMemberScope reads the views and the
	 * alldimensionWithMembers sets they fill; the size check runs before any cell exists; header
	 * infos are resolved before the two passes because the passes size the header area from those
	 * lists; the corner merge comes last because it reads the value-area start row and column that
	 * the two passes store on the sheet.
	 */
	@Override
	public void buildReportManager(ITemplateModel templateModel) {
		// An id of null or 0 counts as unset; initModelObj also loads the dimension views,
		// business model id and display type, so those are only loaded on this path.
		if(getModelobj()==null || getModelobj().getId() == null || getModelobj().getId() == 0){
			initModelObj(templateModel);
		}
		//把隐藏维度放进所有维度
		buildHidedimsIntoAllDimension(templateModel);
		//对查看成员进行权限控制
		checkViewMemberPermission(templateModel);

		// With no partition setting only the hidden-dimension and viewpoint-permission steps above
		// take effect and no header cell is written.
		if(templateModel.getPartitionSetting() == null) return; //表格为空的时候

		//处理报告时的替换变量
		Map<String, Map<String, String>> varValus = null;
		// Actual variable values are fetched only for a report template that uses variables and
		// runs under a process id; the passes later use them to swap variable numbers for real
		// member numbers.
		if (TemplateVarUtil.isReport(templateModel) && getProcessId() != null && TemplateVarUtil.isVarTemplate(templateModel)) {
			varValus = ReportVarUtil.getVarValues(getProcessType(), templateModel.getModelId(), getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());
		}
		//处理上下文下的替换变量 将模板上的变量number转换被替换后的name
		Map<String, Map<String, String>> varNumberNameMap = null;
		// Without a process id the variables of a report template cannot be resolved to values, so
		// a map of variable ids to numbers is loaded instead and used to build placeholder
		// members.
		if(TemplateVarUtil.isReport(templateModel) && getProcessId() == null && TemplateVarUtil.isVarTemplate(templateModel)){
			varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",templateModel.getModelId());
		}
		//处理成员范围
		Map<String, Set<Member>> rowColDimMembers = resolveMemberScope(templateModel,varValus,varNumberNameMap);
		// 模板大小控制
		if(calculateTemplateSize(rowColDimMembers, templateModel) > getMaxSize()) {
			// Thrown before the sheet is touched, so an oversized template leaves the workbook
			// unchanged by this call.
			throw new KDBizException(ResManager.loadKDString("超过模板最大单元格数，请缩小维度成员范围。",
							"EbSpreadManager_0", "epm-eb-spread"));
		}

		// Called before the header passes, since buildReportColPartition and expandNode cast the
		// cells they fetch to StyleCell. The header-info calls that follow also drop the metric
		// header, so each header list's size counts only dimension and property rows or columns.
		getEbook().getSheet(0).setStyleCell(true);

		//列维度表头
		initHeaderInfos(templateModel.getAreaRangeEntry().getColHeaders(),templateModel.getAreaRangeEntry().getColdimensions());
		//行维度表头
		initHeaderInfos(templateModel.getAreaRangeEntry().getRowHeaders(),templateModel.getAreaRangeEntry().getRowdimensions());
		//列维度
		buildReportColPartition(templateModel, rowColDimMembers,varValus);
		//行维度
		buildReportRowPartition(templateModel, rowColDimMembers,varValus);
		//列维度向行扩展
		mergeRowColDimensionCross(templateModel);

	}
	/**
	 * Copies id and name from a matching dimension into headers of type Dimension, and from the
	 * matching property entry into headers of type Property whose refDimension is that dimension.
	 * The metric dimension's header is remembered and removed after both loops, because removing
	 * it inside the for-each over headerInfos would break the iteration; the passes reserve their
	 * own row or column for metrics. Null lists mean no row or column dimensions were set, and
	 * nothing changes.
	 */
	private void initHeaderInfos(List<IHeaderInfo> headerInfos, List<IDimension> dimensions ) {
		if(headerInfos==null || dimensions ==null)
			return;	//没有设置行列维度
		IHeaderInfo metricHeaderInfo = null;
		for (IDimension dimension : dimensions) {
			for (IHeaderInfo headerInfo: headerInfos) {
				// Matched by dimension number; a header with another type, or with no matching
				// dimension, keeps its id and name.
				if (("Dimension").equals(headerInfo.getType()) && dimension.getNumber().equals(headerInfo.getNumber())){
					headerInfo.setId(dimension.getId());
					headerInfo.setName(dimension.getName());
					if (SysDimensionEnum.Metric.getNumber().equals(dimension.getNumber())){
						metricHeaderInfo = headerInfo;
					}
				} else if (("Property").equals(headerInfo.getType()) && dimension.getNumber().equals(headerInfo.getRefDimension())
						&& dimension.getPropertyEntries() !=null){
					// Only the first property entry with the same number is used; the break stops
					// further matches for this header.
					for (PropertyEntry entry :dimension.getPropertyEntries()){
						if (entry.getNumber().equals(headerInfo.getNumber())){
							headerInfo.setId(entry.getId());
							headerInfo.setName(entry.getName());
							break;
						}
					}
				}
			}
		}
		if (metricHeaderInfo!=null)
			headerInfos.remove(metricHeaderInfo);
	}

	/**
	 * 计算模板的单元格数量
	 * @param allDimension_Members
	 * @return
	 */
	private int calculateTemplateSize(Map<String, Set<Member>> allDimension_Members, ITemplateModel templateModel) {
		// Estimates rows times columns of the laid-out sheet. Keys of the form dimension_partition
		// are grouped into per-partition products of member counts, headers are counted from the
		// first partition's dimensions, and on the metric side each product is multiplied by that
		// partition's metric count. Example: column dims B(4) and C(5), row dim A(3), two metrics
		// in rows: rows = 2 + 3*2 = 8, columns = 1 + 1 + 4*5 = 22, result 176.
		if(allDimension_Members == null || templateModel == null) return 0;
		Boolean isMetricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
		List<RowColPartition> rowPartitions = templateModel.getPartitionSetting().getRowPartition();
		List<RowColPartition> colPartitions = templateModel.getPartitionSetting().getColPartition();
		// Either side without partitions gives 0, which always passes the maxSize check.
		if (rowPartitions.isEmpty() || colPartitions.isEmpty()) return 0;
		// 维度列表
		List<String> rowDims = rowPartitions.get(0).getRowColDimensionEntries().stream().map(e->e.getDimension().getNumber()).collect(Collectors.toList());
		List<String> colDims = colPartitions.get(0).getRowColDimensionEntries().stream().map(e->e.getDimension().getNumber()).collect(Collectors.toList());

		Integer[] rowPartSize = new Integer[rowPartitions.size()];
		Integer[] colPartSize = new Integer[colPartitions.size()];

		for(Map.Entry<String,Set<Member>> entry: allDimension_Members.entrySet()){
			// The key is split on underscores; part 0 is read as the dimension number and part 1
			// as the partition index, which also indexes rowPartSize or colPartSize.
			String[] dimPartition = entry.getKey().split("_");
			if (rowDims.contains(dimPartition[0])) {
				int rowIndex = Integer.parseInt(dimPartition[1]);
				// A null slot marks a partition with no counted dimension yet, so the first size
				// is stored and later ones multiply it.
				if (rowPartSize[rowIndex] == null) {
					rowPartSize[rowIndex] = entry.getValue().size();
				} else {
					rowPartSize[rowIndex] *= entry.getValue().size();
				}
			//列放置维度
			}else if(colDims.contains(dimPartition[0])){
				int colIndex = Integer.parseInt(dimPartition[1]);
				if(colPartSize[colIndex]==null){
					colPartSize[colIndex] = entry.getValue().size();
				}else{
					colPartSize[colIndex] *= entry.getValue().size();
				}
			}
		}
		// rowCells starts with one header row per column dimension and colCells with one header
		// column per row dimension, since those headers sit above and left of the values.
		int rowCells = colDims.size();
		int colCells = rowDims.size();

		// The metric header takes one extra column when metrics are in rows and one extra row when
		// they are in columns; a null flag adds neither.
		if(Boolean.TRUE.equals(isMetricInRow)){
			colCells += 1;
		}else if(Boolean.FALSE.equals(isMetricInRow)){
			rowCells += 1;
		}
		// Partitions left with null slots add nothing; on the metric side each member combination
		// is counted once per metric of that partition.
		for(int i=0; i< rowPartSize.length; i++){
			if(rowPartSize[i] != null) {
				if(Boolean.TRUE.equals(isMetricInRow)){
					rowCells += rowPartSize[i] * rowPartitions.get(i).getMetricDimMmebers().size();
				}else{
					rowCells += rowPartSize[i];
				}
			}
		}
		for(int j=0; j< colPartSize.length; j++){
			if(colPartSize[j] != null) {
				if(Boolean.FALSE.equals(isMetricInRow)){
					colCells += colPartSize[j] * colPartitions.get(j).getMetricDimMmebers().size();
				}else{
					colCells += colPartSize[j];
				}
			}
		}
		// Plain int multiplication of the two totals.
		return rowCells * colCells;
	}

	/**
	 * 获取行或列所在维度成员列表与之前所选成员列表的交集
	 *
	 * @param dimSet
	 * @param ids
	 * @return
	 */
	private Set<Member> getCommonPart(Set<Member> dimSet, List<Long> ids) {
		// Keeps in dimSet only members whose id appears in ids and returns that same set object,
		// so the caller's set is edited in place; an empty ids list empties it.
		List<Long> dimIds = dimSet.stream().map(e -> e.getId()).collect(Collectors.toList());
		// 所有的成员id与行所在维度的成员id取交集
		dimIds.retainAll(ids);
		// 遍历dimSet集合删除不存在的成员；
		Iterator<Member> dimIterator = dimSet.iterator();
		while (dimIterator.hasNext()) {
			Member member = dimIterator.next();
			if (!dimIds.contains(member.getId())) {
				dimIterator.remove();
			}
		}
		return dimSet;
	}

	/**
	 * 行，列交叉处的格子合并了行与列.
	 * @param templateModel
	 */
	private void mergeRowColDimensionCross(ITemplateModel templateModel) {
		// rowdims counts header rows (one per column dimension, the metric dimension included) and
		// coldims counts header columns (one per row dimension), hence the crossed names; the
		// corner cell spans exactly that area above and left of the value start.
		int rowdims = getColpartitionDims().size();
		int coldims =  getRowpartitionDims().size();
		int valuerowstart = getEbook().getSheet(0).getValueAreaRowStart();
		int valuecolstart = getEbook().getSheet(0).getValueAreaColStart();
		//如果展示了属性，还要把属性所占的格子数量带入计算
		if(isShowProperty()){
			IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
			List<RowColPartition> colpartitions = partitionSetting.getColPartition();
			List<RowColPartition> rowpartitions = partitionSetting.getRowPartition();
			//第一部分的格子数量就=总格子数
			int colPropertyCount = getPropertyCount(colpartitions.get(0).getRowColDimensionEntries());
			int rowPropertyCount = getPropertyCount(rowpartitions.get(0).getRowColDimensionEntries());
			rowdims +=colPropertyCount;
			coldims +=rowPropertyCount;
		}
		// Skipped when the corner would start before row or column 0.
		if(valuerowstart-rowdims>=0 && valuecolstart-coldims>=0){
			ECell cell = getEbook().getSheet(0).getECell(valuerowstart-rowdims, valuecolstart-coldims);
			// A non-null value makes the merge passes treat this cell as live; its missing number
			// user object reads as an empty string there.
			cell.setValue("  ");
			cell.setSpanInfo(new kd.epm.eb.spread.template.spreadmanager.hander.ESpanInfo(rowdims,coldims));
		}
	}

	/**
	 * Cache of metric number to datatype; an empty result counts as not loaded, so
	 * getMetricDatatypeMap queries again on each call until some metric is found.
	 */
	private Map<String, Integer> metricDatatypeMap33;

	@Override
	public Map<String, Integer> getMetricDatatypeMap() {
		if(metricDatatypeMap33 == null || metricDatatypeMap33.isEmpty()) {
			metricDatatypeMap33 = queryMetricDataType(getModelobj().getId());
		}
		return metricDatatypeMap33;
	}

	/**
	 * 获取指标维度成员数据类型
	 * @return
	 */
	private Map<String,Integer> queryMetricDataType(Long modelId){
		// Metric members of the model are read from the epm_metricmembertree cache with only
		// number and datatype; an empty map comes back when none exist, never null.
		QFilter modelqfilter = new QFilter("model", "=", modelId);
		Map<Object, DynamicObject> metricmembers = BusinessDataServiceHelper.loadFromCache("epm_metricmembertree", "number, datatype", new QFilter[] { modelqfilter });
		Map<String,Integer> metricDatatypeMap = new HashMap<>();
		if(metricmembers!=null && metricmembers.size()>0){
			for(Map.Entry<Object, DynamicObject> metricobjects: metricmembers.entrySet()){
				DynamicObject metricobject = metricobjects.getValue();
				metricDatatypeMap.put(metricobject.getString("number"), metricobject.getInt("datatype"));
			}
		}
		return metricDatatypeMap;
	}

	/**
	 * Pairs the column's member list with colpartitionDims by position into an insertion-ordered
	 * map; dims [Entity, Metric] and members [E1, M1] give {Entity=E1, Metric=M1}. A column with
	 * no list yields an immutable empty map, and the member list must not be longer than
	 * colpartitionDims.
	 */
	@Override
	public Map<String, CellDimMember> getColpartitionDimMemsByCol(Integer col) {
		List<CellDimMember> dimMembers = getColpartitionDimMems().get(col);
		if (dimMembers == null || dimMembers.size() == 0) {
			return Collections.emptyMap();
		}
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<String, CellDimMember>(dimMembers.size());
		for (int i = 0; i < dimMembers.size(); i++) {
			dimMemberMap.put(getColpartitionDims().get(i), dimMembers.get(i));
		}
		return dimMemberMap;
	}

	/**
	 * Row counterpart of getColpartitionDimMemsByCol, pairing by position with rowpartitionDims.
	 */
	@Override
	public Map<String, CellDimMember> getRowpartitionDimMemsByRow(Integer row) {
		List<CellDimMember> dimMembers = getRowpartitionDimMems().get(row);
		if (dimMembers == null || dimMembers.size() == 0) {
			return Collections.emptyMap();
		}
		Map<String, CellDimMember> dimMemberMap = new LinkedHashMap<String, CellDimMember>(dimMembers.size());
		for (int i = 0; i < dimMembers.size(); i++) {
			dimMemberMap.put(getRowpartitionDims().get(i), dimMembers.get(i));
		}
		return dimMemberMap;
	}

	@Override
	public Map<String, Set<String>> getAlldimensionWithMembers() {
		return alldimensionWithMembers;
	}

	/**
	 * 获取带+选择成员集
	 */
	@Override
	public Map<String, Set<String>> getFloatMembers() {
		return null;
	}

	@Override
	public IBaseEntry getModelobj() {
		return modelobj;
	}

	@Override
	public void setModelobj(IBaseEntry modelobj) {
		this.modelobj = modelobj;
	}

	@Override
	public Map<String, PageViewDimMember> getPageViewDims() {
		return pageViewDims;
	}

	@Override
	public Set<String> getToDeleteData() {
		return toDeleteData;
	}

	@Override
	public void setToDeleteData(Set<String> toDeleteData) {
		this.toDeleteData = toDeleteData;
	}

	@Override
	public List<List<CellDimMember>> getColpartitionDimMems() {
		return colpartitionDimMems;
	}

	@Override
	public void setColpartitionDimMems(List<List<CellDimMember>> colpartitionDimMems) {
		this.colpartitionDimMems = colpartitionDimMems;
	}

	@Override
	public List<String> getColpartitionDims() {
		return colpartitionDims;
	}

	@Override
	public void setColpartitionDims(List<String> colpartitionDims) {
		this.colpartitionDims = colpartitionDims;
	}

	@Override
	public List<List<CellDimMember>> getRowpartitionDimMems() {
		return rowpartitionDimMems;
	}

	@Override
	public void setRowpartitionDimMems(List<List<CellDimMember>> rowpartitionDimMems) {
		this.rowpartitionDimMems = rowpartitionDimMems;
	}

	@Override
	public List<String> getRowpartitionDims() {
		return rowpartitionDims;
	}

	@Override
	public void setRowpartitionDims(List<String> rowpartitionDims) {
		this.rowpartitionDims = rowpartitionDims;
	}

	@Override
	public boolean isShowNumber() {
		return isShowNumber;
	}

	@Override
	public void setShowNumber(boolean showNumber) {
		isShowNumber = showNumber;
	}

	@Override
	public boolean isShowMetricNumber() {
		return isShowMetricNumber;
	}

	@Override
	public void setShowMetricNumber(boolean showMetricNumber) {
		isShowMetricNumber = showMetricNumber;
	}

	@Override
	public Map<String, List<Long>> getApproveBillDimMembers() {
		return approveBillDimMembers;
	}

	@Override
	public void setApproveBillDimMembers(Map<String, List<Long>> approveBillDimMembers) {
		this.approveBillDimMembers = approveBillDimMembers;
	}

	/**
	 * True only for a sheet position whose row and column both carry member lists, that is a value
	 * cell fully addressed by row and column members; header cells and unused positions give
	 * false.
	 */
	@Override
	public boolean isDimensionCombine(int row, int col) {
		List<CellDimMember> rowdims = getRowpartitionDimMems().get(row);
		List<CellDimMember> coldims = getColpartitionDimMems().get(col);
		if (rowdims == null || rowdims.size() <= 0 || coldims == null || coldims.size() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean isDimensionCombine(ECell cell) {
		return isDimensionCombine(cell.getRow(), cell.getCol());
	}

	@Override
	public String getDeleteSepar() {
		return "&";
	}

	/**
	 * Built on first use from the model id and business model id; needs modelobj set, and the
	 * business model id is null if initDimensionViews returned early.
	 */
	@Override
	public IMemberPermCache getMemberPerm() {
		if (memberPerm == null) {
			memberPerm = MemberPermCacheServiceHelper.build(null, getModelobj().getId(), getBusModelid(), null);
		}
		return memberPerm;
	}

	/**
	 * Created lazily for the same model and business model ids as the permission cache.
	 */
	@Override
	public IBgmdDataLockCache getDataLock() {
		if (dataLockCache == null) {
			dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(getModelobj().getId(), getBusModelid());
		}
		return dataLockCache;
	}
	/**
	 * A cache set here stops getMemberPerm from building its own.
	 */
	public void setMemberPerm(IMemberPermCache memberPerm) {
		this.memberPerm = memberPerm;
	}

	/**
	 * 隐藏的维度放入所有维度
	 *
	 * @param templateModel
	 */
	private void buildHidedimsIntoAllDimension(ITemplateModel templateModel) {
		// Each hidden dimension is pinned to its single member in alldimensionWithMembers and
		// pageViewDims, replacing any earlier entry; if the same dimension also appears in a row
		// or column, resolveMemberScope adds its members to this set.
		List<IViewPointDimensionEntry> hidedims = templateModel.getHidedimentry();
		if (hidedims != null) {
			for (IViewPointDimensionEntry hidedim : hidedims) {
				alldimensionWithMembers.put(hidedim.getDimension().getNumber(), Sets.newHashSet(hidedim.getMember().getNumber()));
				PageViewDimMember pageViewDimMember = new PageViewDimMember(hidedim.getMember().getNumber(), true);
				pageViewDims.put(hidedim.getDimension().getNumber(), pageViewDimMember);
			}
		}

	}

	/**
	 * 自定义属性的数量
	 *
	 * @param dimEntrys
	 * @return
	 */
	private int getPropertyCount(List<IRowColDimensionEntry> dimEntrys) {
		// Sums property entries over the given dimension entries; each dimension is expected to
		// return a non-null property list.
		int count = 0;
		for (IRowColDimensionEntry dimEntry : dimEntrys) {
			count += dimEntry.getDimension().getPropertyEntries().size();
		}
		return count;
	}

	/**
	 * 获取单元格并写入显示值
	 * 编码放在第四个参数
	 *
	 * @param row
	 * @param col
	 * @param cellName
	 * @param cellNum
	 * @return
	 */
	private ECell getECell(int row, int col, String cellName, String cellNum, ESpanInfo spanInfo) {
		// Writes the display text into sheet 0's cell; the span is set only when given, so passing
		// null keeps whatever span the cell already has.
		ECell cell = ebook.getSheet(0).getECell(row, col);
		if (isShowNumber) {
			cell.setValue(cellName + "(" + cellNum + ")");
		} else {
			cell.setValue(cellName);
		}
		if (spanInfo != null) {
			cell.setSpanInfo(spanInfo);
		}
		return cell;
	}

	private StyleCell getStyleECell(int row, int col, String cellName, String cellNum, ESpanInfo spanInfo) {
		// The cast needs the sheet to hand out StyleCell instances; buildReportManager calls
		// setStyleCell(true) on it before the column pass.
		return (StyleCell) this.getECell(row, col, cellName, cellNum, spanInfo);
	}

	/**
	 * Lays out the column header block from the partition start cell: one header row per column
	 * dimension, plus rows for shown properties, then a metric row. For each dimension the span is
	 * the metric count times the member counts of later dimensions, and its members repeat once
	 * per combination of earlier dimensions. With dims A(2), B(3) and 2 metrics, A cells span 6
	 * columns and appear once, B cells span 2 and repeat twice, each B cell gets 2 metric cells
	 * below, 12 columns in all.
	 */
	private void buildReportColPartition(ITemplateModel templateModel, Map<String, Set<Member>> allDimension_Members,Map<String, Map<String, String>> varValus) {
		IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
		List<RowColPartition> rowpartitions = partitionSetting.getRowPartition();
		List<RowColPartition> colpartitions = partitionSetting.getColPartition();
		List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
		List<IHeaderInfo> colHeaders = templateModel.getAreaRangeEntry().getColHeaders();
		// pos2XY yields x then y, so index 1 is the start row and index 0 the start column.
		int[] xy_start = ExcelUtils.pos2XY(partitionSetting.getPartitionInfo().getStartposition());
		int dimRowStart = xy_start[1];
		int dimColStart = xy_start[0];

		int valueRowStart = dimRowStart+colHeaders.size();
		int valueColStart = dimColStart+rowHeaders.size();
		// The first row partition's metrics decide whether a metric column sits between the row
		// headers and the values; the value area then starts one column further right.
		if(rowpartitions.get(0).getMetricDimMmebers().size()>0){
			metricColIndex = valueColStart;
			valueColStart = metricColIndex+1;
		}
		ISheet sheet = getSheet();
		sheet.setDimColStart(dimColStart);
		sheet.setValueAreaColStart(valueColStart);
		// 开始构建单元格
		int row = dimRowStart;
		// Column headers begin at the first value column, so each header column lines up with the
		// values below it.
		int col = valueColStart;

		IModelCacheHelper modelCacheHelper = getModelCacheHelper();

		// Partitions are placed side by side; col carries over from the end of one partition to
		// the start of the next.
		for (int partitionnumber = 0; partitionnumber < colpartitions.size(); partitionnumber++) {
			RowColPartition colpartition = colpartitions.get(partitionnumber);
			List<IMetricDimMmeber> metricDimMmebers = colpartition.getMetricDimMmebers();
			int metricspan = 1;
			if (metricDimMmebers.size() > 0) {
				// Without metrics the multiplier stays 1, so the last dimension's cells are one
				// column wide.
				metricspan = metricDimMmebers.size();
			}
			List<IRowColDimensionEntry> dimensionentrys = colpartition.getRowColDimensionEntries();
			int trow = row;
			for (int dimindex = 0; dimindex < dimensionentrys.size(); dimindex++) {
				int tcol = col;
				int span = metricspan;
				int curPropertyCount = 0;
				// 计算span
				for (int temp_dimindex = dimindex + 1; temp_dimindex < dimensionentrys.size(); temp_dimindex++) {
					String dimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
					String map_key = dimensionnumber + "_" + partitionnumber;
					Set<Member> tempmembers = allDimension_Members.get(map_key);
					// Dimensions with no members left are skipped rather than multiplying the span
					// by zero.
					if (tempmembers != null && tempmembers.size() > 0) {
						span *= tempmembers.size();
					}
				}
				IRowColDimensionEntry dimensionentry = dimensionentrys.get(dimindex);
				String dimensionnumber = dimensionentry.getDimension().getNumber();
				String current_mapkey = dimensionnumber + "_" + partitionnumber;
				Set<Member> current_members = allDimension_Members.get(current_mapkey);
				// A dimension with no members writes no cells and leaves tcol where it started.
				if (current_members != null && current_members.size() > 0) {
					int crcyleSize = 1;
					// crcyleSize is how many times this dimension's members repeat across the
					// partition: the product of member counts of the dimensions before it.
					for (int temp_dimindex = dimindex - 1; temp_dimindex >= 0; temp_dimindex--) {
						String updimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
						String map_key = updimensionnumber + "_" + partitionnumber;
						Set<Member> tempmembers = allDimension_Members.get(map_key);
						if (tempmembers != null && tempmembers.size() > 0) {
							crcyleSize *= tempmembers.size();
						}
					}
					Map<String, List<PropertyObj>> curDimMemProps = new LinkedHashMap<String, List<PropertyObj>>();
					if (isShowProperty){
						//处理属性逻辑：维度成员属性放在维度成员列的下面
						curPropertyCount = dimensionentry.getDimension().getPropertyEntries().size();
						if(curPropertyCount>0){
							List<String> memNumbers = current_members.stream().map(e -> e.getNumber()).collect(Collectors.toList());
							// Custom properties are fetched once per dimension for all its members
							// and keyed by member number.
							curDimMemProps = DimPropertyHelper.queryMembersCustomProperties(memNumbers, templateModel.getModelId(), dimensionnumber);
						}

					}
					Map<String, Integer> curDimPropIndexes = new HashMap<String, Integer>(16);
					// The returned position, added to dimRowStart, places the dimension's row in
					// merged mode, and the property positions come back in curDimPropIndexes;
					// unmerged cells use the running row trow instead.
					int curDimIndex = DimPropertyHelper.getDimAndPropPos(colHeaders, dimensionnumber, curDimPropIndexes);
					// The view is chosen per dimension and partition, with the partition tagged c
					// plus its index.
					Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimensionnumber, "c" + partitionnumber);
					for (; crcyleSize > 0; crcyleSize--) {
						for (Member current_member : current_members) {
							/**
							 * 先生成拥有多个span的单元格.
							 * 单元格的entity是单个单元格的，但是不单元格跨度是span
							 */
							if (isNeedMergeCells()) {
								// Merged mode writes one cell per member whose column span covers
								// all columns of its block.
								ESpanInfo spanInfo = new ESpanInfo();
								spanInfo.setColcount(span);
								StyleCell cell = getStyleECell(dimRowStart + curDimIndex, tcol, current_member.getName(), current_member.getNumber(), spanInfo);
								cell.setvAlign(VerticalAlignEnum.Center.getIndex());
								cell.setUserObject("dimnumber", dimensionnumber);
								cell.setUserObject("number", current_member.getNumber());
								cell.setUserObject("name", current_member.getName());
								cell.setUserObject("simplename", current_member.getSimpleName());
								cell.setUserObject("isLeaf", current_member.isLeaf());
								cell.setUserObject("level", current_member.getLevel());
								cell.setUserObject("longnumber", current_member.getLongNumber());
								// The long name needs the member's ordered parents in the view, so
								// it is set only when a cache helper exists and the member has a
								// long number.
								if (modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
									cell.setUserObject("longname", current_member.getLongName(modelCacheHelper.getParentsByOrder(viewId, current_member, false)));
								}
								// Runs after the user objects are set because it reads number and
								// simplename from them to build the final text.
								setCellValueByDefaultDisplayType(cell);
							} else {
								// 再生成普通单元格
								for (int iii = 0; iii < span; iii++) {
									// Unmerged mode repeats the same cell content in each of the
									// span columns.
									StyleCell cell = getStyleECell(trow, tcol + iii, current_member.getName(), current_member.getNumber(), null);
									cell.setvAlign(VerticalAlignEnum.Center.getIndex());
									cell.setUserObject("dimnumber", dimensionnumber);
									cell.setUserObject("number", current_member.getNumber());
									cell.setUserObject("name", current_member.getName());
									cell.setUserObject("simplename", current_member.getSimpleName());
									cell.setUserObject("isLeaf", current_member.isLeaf());
									cell.setUserObject("level", current_member.getLevel());
									cell.setUserObject("longnumber", current_member.getLongNumber());
									if (modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
										cell.setUserObject("longname", current_member.getLongName(modelCacheHelper.getParentsByOrder(viewId, current_member, false)));
									}
									setCellValueByDefaultDisplayType(cell);
								}
							}
							// 再把每列的信息存放到列信息
							// colpartitionDimMems 二维数组.
							for (int iii = 0; iii < span; iii++) {
								// Every column under this member gets one more CellDimMember
								// appended, so after the pass position i of a column's list
								// matches the i-th column dimension.
								List<CellDimMember> dimmems = getColpartitionDimMems().get(tcol + iii);
								if (dimmems == null) {
									dimmems = new ArrayList<CellDimMember>();
								}
								boolean isleaf = current_member.isLeaf();
								// For members with storage type 3 the leaf flag is taken from the
								// member as found in the dimension's configured view instead of
								// from the range member itself.
								if ("3".equals(current_member.getStorageType())) {
									isleaf = getModelCacheHelper().getMember(current_member.getDimension().getNumber(),
											getDimemsionViews().get(current_member.getDimension().getNumber()), current_member.getNumber()).isLeaf();
								}
								dimmems.add(new CellDimMember(isleaf, current_member.getNumber(), "c" + partitionnumber));
								// 只添加第一行的维度
								if (getColpartitionDims().size() < dimmems.size() && !getColpartitionDims().contains(dimensionnumber)) {
									// A dimension is registered once, by the first column whose
									// list becomes longer than the registered list, which keeps
									// colpartitionDims in the same order as the lists.
									getColpartitionDims().add(dimensionnumber);
								}
								getColpartitionDimMems().set(tcol + iii, dimmems);
							}

							// Property cells go in the rows reserved under the dimension; each
							// takes the first value of the member's matching property, or empty
							// text when the member has none.
							if(isShowProperty && curPropertyCount>0){
								List<PropertyObj> customProperties = curDimMemProps.get(current_member.getNumber());
								for(int pos = 0; pos < curPropertyCount; pos++){
									String propertyTypeNum = dimensionentry.getDimension().getPropertyEntries().get(pos).getNumber();
									String propertyTypeName = dimensionentry.getDimension().getPropertyEntries().get(pos).getName();
									String propertyNum = "";
									String propertyName = "";
									if(customProperties!=null){
										for(PropertyObj propObj : customProperties){
											if(propObj.getNumber().equals(propertyTypeNum)){
												propertyNum = propObj.getPropertyValueEntries().get(0).getNumber();
												propertyName = propObj.getPropertyValueEntries().get(0).getName();
												break;
											}
										}
									}
									Integer index = curDimPropIndexes.get(propertyTypeNum);
									// A property with no header row gets no cell; otherwise its
									// cell is one row high and as wide as the member's span.
									if(index!=null){
										//在当前列的下面
										ECell propertyCell = getECell(dimRowStart+index, tcol, propertyName, propertyNum, new ESpanInfo(1,span));
										DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimensionnumber, current_member.getNumber(),
												propertyTypeNum, propertyTypeName, propertyNum);
										setCellValueByDefaultDisplayType(propertyCell);
									}

								}
							}
							// 最后一个维度后添加指标
							if (dimindex == dimensionentrys.size() - 1) {
								// Metrics go only under the last dimension, starting at the
								// member's first column; since that dimension's span equals the
								// metric count, the metrics exactly fill it.
								int metric_col = tcol;
								int metric_row = trow + 1;
								//有属性时往下递增
								if(isShowProperty){
									// Property rows of the last dimension sit between it and the
									// metric row, so the metric row moves down by their count.
									metric_row += curPropertyCount;
								}
								for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
									// 指标对应变量
									if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber())){
										// A metric given as a variable is replaced on the
										// template's own metric entry, so its number and name stay
										// substituted after this call.
										metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(getModelobj().getId(),metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
										//取替换变量后的指标名称展示
										Member mb = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),metricDimMmeber.getNumber());
										if(mb != null){
											metricDimMmeber.setName(mb.getName());
										}
									}
									String metricname = metricDimMmeber.getName();
									// A non-empty sign replaces the name, both as display text and
									// as the name user object.
									metricname = StringUtils.isNotEmpty(metricDimMmeber.getSign()) ? metricDimMmeber.getSign() : metricname;
									String metricnumber = metricDimMmeber.getNumber();
									ECell mcell = getECell(metric_row, metric_col, metricname, metricnumber, null);
									mcell.setUserObject("name", metricname);
									mcell.setUserObject("number", metricnumber);
									mcell.setUserObject("dimnumber", metricDimMmeber.getDimnumber());
									mcell.setUserObject("isLeaf", true);
									mcell.setUserObject("level", 1);
									if(StringUtils.isNotEmpty(metricDimMmeber.getUse()))
									{
										mcell.setUserObject("use", metricDimMmeber.getUse());
									}
									setCellValueByDefaultDisplayType(mcell);

									// 给列添加指标的位置信息
									List<CellDimMember> dimmems = getColpartitionDimMems().get(metric_col);
									if (dimmems == null) {
										dimmems = new ArrayList<CellDimMember>();
									}
									// Metric column entries carry decimal places, sign, use and
									// datatype; the datatype is null for a number missing from
									// getMetricDatatypeMap.
									MetricCellDimMember cellDimMember = new MetricCellDimMember(true, metricnumber);
									cellDimMember.setDecimalnum(metricDimMmeber.getDecimalnum());
									cellDimMember.setSign(metricDimMmeber.getSign());
									cellDimMember.setMetric(true);
									cellDimMember.setDatatype(getMetricDatatypeMap().get(metricnumber));
									if(StringUtils.isNotEmpty(metricDimMmeber.getUse()))
									{
										cellDimMember.setUse(metricDimMmeber.getUse());
									}
									cellDimMember.setPartition("c" + partitionnumber);
									dimmems.add(cellDimMember);
									// 只添加第一行的维度
									if (getColpartitionDims().size() < dimmems.size()
											&& !getColpartitionDims().contains(metricDimMmeber.getDimnumber())) {
										getColpartitionDims().add(metricDimMmeber.getDimnumber());
									}
									getColpartitionDimMems().set(metric_col, dimmems);
									metric_col++;
								}
							}

							// Advance to the next member's block.
							tcol += span;
						}
					}

				}
				// Only the last dimension's end column marks the partition's width; the next
				// partition starts there.
				if (dimindex == dimensionentrys.size() - 1) {
					col = tcol;
				}
				// The next dimension goes one row lower, plus the rows this dimension reserved for
				// properties.
				trow++;
				//有属性时多加一行
				if(isShowProperty){
					trow += curPropertyCount;
				}
			}
		}
	}

	/**
	 * Rewrites a header cell's text from its current value, taken as the name, its number user
	 * object, and its simplename, which falls back to the name. Property cells use
	 * typenum#properytnum as their number. Name Sales and number S01 give Sales:S01 for the
	 * name-and-number types and S01 for the number types; a type matching no branch leaves the
	 * text as written. A cell with no value is left alone.
	 */
	private void setCellValueByDefaultDisplayType(ECell cell) {
		Object memName = cell.getValue();
		if(memName==null){
			return;
		}
		Object memNum = cell.getUserObject("number");
		Object simpleName = cell.getUserObject("simplename");
		if(simpleName==null || StringUtils.isEmpty(simpleName.toString())){
			simpleName = memName;
		}
		if (DimPropertyHelper.checkPropertyCell(cell)) {
			memNum = cell.getUserObject("typenum")+ "#" + cell.getUserObject("properytnum");
		}
		// The long variants fall into the same branches here; setCellValueByLongDisplayType swaps
		// in long text afterwards where it is configured.
		if(MemberDisplayTypeEnum.NAME.getIndex() == dimMemDefaultDisplayType || MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(memName);
		}else if(MemberDisplayTypeEnum.SIMPLENAME.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(simpleName);
		}else if(MemberDisplayTypeEnum.NUMBER.getIndex() ==  dimMemDefaultDisplayType || MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(memNum);
		}else if(MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == dimMemDefaultDisplayType || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(memName + ":" + memNum);
		}else if(MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(simpleName + ":" + memNum);
		}

	}

	/**
	 * 行分区的数据
	 *
	 * @param templateModel
	 * @param
	 */
	private void buildReportRowPartition(ITemplateModel templateModel, Map<String, Set<Member>> allDimension_Members,Map<String, Map<String, String>> varValus) {
		// Mirror of the column pass for the row header block: each row dimension takes a header
		// column, plus columns for shown properties, members repeat down the rows with spans
		// computed the same way, and metrics fill a column right of the last dimension. It also
		// sets isRowSpan and records indent cells for the first dimension's level members.
		IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
		List<RowColPartition> rowpartitions = partitionSetting.getRowPartition();
		List<RowColPartition> colpartitions = partitionSetting.getColPartition();
		List<IHeaderInfo> rowHeaders = templateModel.getAreaRangeEntry().getRowHeaders();
		List<IHeaderInfo> colHeaders = templateModel.getAreaRangeEntry().getColHeaders();
		int[] xy_start = ExcelUtils.pos2XY(partitionSetting.getPartitionInfo().getStartposition());
		int dimRowStart = xy_start[1];
		int dimColStart = xy_start[0];

		int valueRowStart = dimRowStart+colHeaders.size();
		int valueColStart = dimColStart+rowHeaders.size();
		// The first column partition's metrics decide whether a metric row sits between the column
		// headers and the values; the value area then starts one row lower.
		if(colpartitions.get(0).getMetricDimMmebers().size()>0){
			metricRowIndex = valueRowStart;
			valueRowStart = metricRowIndex+1;
		}
		ISheet sheet = getSheet();
		sheet.setDimRowStart(dimRowStart);
		sheet.setValueAreaRowStart(valueRowStart);
		// 开始构建单元格
		int row = valueRowStart;
		// Rows start at the first value row and columns at the partition start, so each header row
		// lines up with its values.
		int col = dimColStart;

		IModelCacheHelper modelCacheHelper = getModelCacheHelper();

		// Partitions are stacked top to bottom; row carries over from the end of one partition to
		// the start of the next.
		for (int partitionnumber = 0; partitionnumber < rowpartitions.size(); partitionnumber++) {
			RowColPartition rowpartition = rowpartitions.get(partitionnumber);
			List<IMetricDimMmeber> metricDimMmebers = rowpartition.getMetricDimMmebers();
			int metricspan = 1;
			if (metricDimMmebers.size() > 0) {
				metricspan = metricDimMmebers.size();
			}
			List<IRowColDimensionEntry> dimensionentrys = rowpartition.getRowColDimensionEntries();
			int tcol = col;
			// 按照行遍历维度
			for (int dimindex = 0; dimindex < dimensionentrys.size(); dimindex++) {
				int trow = row;
				int span = metricspan;
				int curPropertyCount = 0;
				// 计算span
				for (int temp_dimindex = dimindex + 1; temp_dimindex < dimensionentrys.size(); temp_dimindex++) {
					String dimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
					String map_key = dimensionnumber + "_" + partitionnumber;
					Set<Member> tempmembers = allDimension_Members.get(map_key);
					if (tempmembers != null && tempmembers.size() > 0) {
						span *= tempmembers.size();
					}
				}
				// Any span over one row switches off indent recording for the rest of the build,
				// later partitions included.
				if (span > 1) {//树结构只支持叶子节点跨行.
					isRowSpan = true;
				}
				IRowColDimensionEntry dimensionentry = dimensionentrys.get(dimindex);
				String dimensionnumber = dimensionentry.getDimension().getNumber();
				String current_mapkey = dimensionnumber + "_" + partitionnumber;
				Set<Member> current_members = allDimension_Members.get(current_mapkey);
				// A dimension with no members gets an empty set, so the loops below write nothing
				// for it.
				if (current_members == null) {
					current_members = new LinkedHashSet<>();
				}
				int crcyleSize = 1;
				for (int temp_dimindex = dimindex - 1; temp_dimindex >= 0; temp_dimindex--) {
					String updimensionnumber = dimensionentrys.get(temp_dimindex).getDimension().getNumber();
					String map_key = updimensionnumber + "_" + partitionnumber;
					Set<Member> tempmembers = allDimension_Members.get(map_key);
					if (tempmembers != null && tempmembers.size() > 0) {
						crcyleSize *= tempmembers.size();
					}
				}
				Map<String, List<PropertyObj>> curDimMemProps = new LinkedHashMap<String, List<PropertyObj>>();
				if (isShowProperty){
					//处理属性逻辑：维度成员属性放在维度成员列的右边
					curPropertyCount = dimensionentry.getDimension().getPropertyEntries().size();
					if(curPropertyCount>0){
						List<String> memNumbers = current_members.stream().map(e -> e.getNumber()).collect(Collectors.toList());
						curDimMemProps = DimPropertyHelper.queryMembersCustomProperties(memNumbers, templateModel.getModelId(), dimensionnumber);
					}
				}
				Map<String, Integer> curDimPropIndexes = new HashMap<String, Integer>(16);
				// Gives the dimension's column position among the row headers and fills its
				// properties' positions; merged cells use it, unmerged cells use the running
				// column tcol.
				int curDimIndex = DimPropertyHelper.getDimAndPropPos(rowHeaders, dimensionnumber, curDimPropIndexes);

				Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimensionnumber, "r" + partitionnumber);
				for (; crcyleSize > 0; crcyleSize--) {
					for (Member current_member : current_members) {
						/**
						 * 先生成拥有多个span的单元格.
						 * 单元格的entity是单个单元格的，但是不单元格跨度是span
						 */
						if (isNeedMergeCells()) {
							ESpanInfo spanInfo = new ESpanInfo();
							spanInfo.setRowcount(span);
							ECell cell = getECell(trow, dimColStart+curDimIndex, current_member.getName(), current_member.getNumber(), spanInfo);
							cell.setUserObject("dimnumber", dimensionnumber);
							cell.setUserObject("number", current_member.getNumber());
							cell.setUserObject("name", current_member.getName());
							cell.setUserObject("simplename", current_member.getSimpleName());
							cell.setUserObject("isLeaf", current_member.isLeaf());
							cell.setUserObject("level", current_member.getLevel());
							cell.setUserObject("longnumber", current_member.getLongNumber());
							if (modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
								cell.setUserObject("longname", current_member.getLongName(modelCacheHelper.getParentsByOrder(viewId, current_member, false)));
							}
							setCellValueByDefaultDisplayType(cell);
							// 有缩进的需要先将缩进的单元格进行记录，稍后再处理缩进单元格
							if (isNeedHandleIndents() && !isRowSpan()) {
								// Cells are only collected here; nothing in this class applies the
								// indentation, and the collections are exposed through
								// getIndentcells and getIndentParents.
								putIntoIndentCells(current_member, cell);
							}
						} else {
							// 再生成普通单元格
							for (int iii = 0; iii < span; iii++) {
								ECell cell = getECell(trow + iii, tcol, current_member.getName(), current_member.getNumber(), null);
								cell.setUserObject("dimnumber", dimensionnumber);
								cell.setUserObject("number", current_member.getNumber());
								cell.setUserObject("name", current_member.getName());
								cell.setUserObject("simplename", current_member.getSimpleName());
								cell.setUserObject("isLeaf", current_member.isLeaf());
								cell.setUserObject("level", current_member.getLevel());
								cell.setUserObject("longnumber", current_member.getLongNumber());
								if (modelCacheHelper != null && StringUtils.isNotEmpty(current_member.getLongNumber())) {
									cell.setUserObject("longname", current_member.getLongName(modelCacheHelper.getParentsByOrder(viewId, current_member, false)));
								}
								setCellValueByDefaultDisplayType(cell);
								if (isNeedHandleIndents() && !isRowSpan()) {
									putIntoIndentCells(current_member, cell);
								}
							}
						}

						// 再把每行的信息存放到行信息
						for (int iii = 0; iii < span; iii++) {
							// Each row under the member gets one more CellDimMember appended,
							// keeping position i aligned with the i-th row dimension.
							List<CellDimMember> dimmems = getRowpartitionDimMems().get(trow + iii);
							if (dimmems == null) {
								dimmems = new ArrayList<CellDimMember>();
							}
							boolean isleaf = current_member.isLeaf();
							if ("3".equals(current_member.getStorageType())) {
								isleaf = getModelCacheHelper().getMember(current_member.getDimension().getNumber(),
										getDimemsionViews().get(current_member.getDimension().getNumber()), current_member.getNumber()).isLeaf();
							}
							dimmems.add(new CellDimMember(isleaf, current_member.getNumber(), "r" + partitionnumber));
							// 只添加第一列的维度
							if (getRowpartitionDims().size() < dimmems.size() && !getRowpartitionDims().contains(dimensionnumber)) {
								// Registered by the first row whose list outgrows
								// rowpartitionDims, which keeps rowpartitionDims in the same order
								// as the lists.
								getRowpartitionDims().add(dimensionnumber);
							}
							getRowpartitionDimMems().set(trow + iii, dimmems);
						}
						//写入属性
						if (isShowProperty && curPropertyCount > 0) {
							List<PropertyObj> customProperties = curDimMemProps.get(current_member.getNumber());
							for (int pos = 0; pos < curPropertyCount; pos++) {
								String propertyTypeNum = dimensionentry.getDimension().getPropertyEntries().get(pos).getNumber();
								String propertyTypeName = dimensionentry.getDimension().getPropertyEntries().get(pos).getName();
								String propertyNum = "";
								String propertyName = "";
								if (customProperties != null) {
									for (PropertyObj propObj : customProperties) {
										if (propObj.getNumber().equals(propertyTypeNum)) {
											propertyNum = propObj.getPropertyValueEntries().get(0).getNumber();
											propertyName = propObj.getPropertyValueEntries().get(0).getName();
											break;
										}
									}
								}
								Integer index = curDimPropIndexes.get(propertyTypeNum);
								// Property cells sit right of the dimension column, one column
								// wide and span rows high; properties without a header column are
								// skipped.
								if (index != null) {
									//在当前列的右面
									ECell propertyCell = getECell(trow, dimColStart + index, propertyName, propertyNum, new ESpanInfo(span, 1));
									DimPropertyHelper.setPropertyCellUserObject(propertyCell, dimensionnumber, current_member.getNumber(),
											propertyTypeNum, propertyTypeName, propertyNum);
									setCellValueByDefaultDisplayType(propertyCell);
								}
							}
						}
						// 最后一个维度后添加指标
						if (dimindex == dimensionentrys.size() - 1) {
							// Metrics start at the member's first row, one per row, in the column
							// right of the last dimension and its properties.
							int metric_row = trow;
							int metric_col = tcol+1;
							//有属性时往右递增
							if(isShowProperty){
								metric_col += curPropertyCount;
							}
							for (IMetricDimMmeber metricDimMmeber : metricDimMmebers) {
								// 指标对应变量
								if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber())){
									metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(getModelobj().getId(), metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
									//取替换变量后的指标名称展示
									Member mb = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),metricDimMmeber.getNumber());
									if(mb != null){
										metricDimMmeber.setName(mb.getName());
									}
								}
								String metricname = metricDimMmeber.getName();
								metricname = StringUtils.isNotEmpty(metricDimMmeber.getSign()) ? metricDimMmeber.getSign() : metricname;
								String metricnumber = metricDimMmeber.getNumber();
								ECell mcell = getECell(metric_row, metric_col, metricname, metricnumber, null);
								mcell.setUserObject("number", metricnumber);
								mcell.setUserObject("dimnumber", metricDimMmeber.getDimnumber());
								mcell.setUserObject("name", metricname);
								mcell.setUserObject("isLeaf", true);
								mcell.setUserObject("level", 1);
								if(StringUtils.isNotEmpty(metricDimMmeber.getUse()))
								{
									mcell.setUserObject("use", metricDimMmeber.getUse());
								}
								setCellValueByDefaultDisplayType(mcell);

								// 给行添加指标的位置信息
								List<CellDimMember> dimmems = getRowpartitionDimMems().get(metric_row);
								if (dimmems == null) {
									dimmems = new ArrayList<CellDimMember>();
								}
								MetricCellDimMember cellDimMember = new MetricCellDimMember(true, metricnumber);
								cellDimMember.setDecimalnum(metricDimMmeber.getDecimalnum());
								cellDimMember.setSign(metricDimMmeber.getSign());
								cellDimMember.setMetric(true);
								cellDimMember.setDatatype(getMetricDatatypeMap().get(metricnumber));
								if(StringUtils.isNotEmpty(metricDimMmeber.getUse()))
								{
									cellDimMember.setUse(metricDimMmeber.getUse());
								}
								cellDimMember.setPartition("r" + partitionnumber);
								dimmems.add(cellDimMember);
								// 只添加第一列的维度
								if (getRowpartitionDims().size() < dimmems.size() && !getRowpartitionDims().contains(metricDimMmeber.getDimnumber())) {
									getRowpartitionDims().add(metricDimMmeber.getDimnumber());
								}
								getRowpartitionDimMems().set(metric_row, dimmems);
								metric_row++;
							}
						}
						trow += span;
					}
				}
				// The next dimension moves one column right, plus the columns this one reserved
				// for properties.
				tcol++;
				//让出属性的空间，往右偏移
				if(isShowProperty){
					tcol += curPropertyCount;
				}
				// Only the last dimension's final row ends the partition; the next partition
				// starts below it.
				if (dimindex == dimensionentrys.size() - 1) {
					row = trow;
				}
			}
		}
	}

	/**
	 * 获取成员的属性键值对
	 * @param dimensionMembers
	 * @return
	 */
	private Map<Long,List<PropertyValueEntry>> getMemPropertyMap(List<IDimensionMember> dimensionMembers){
		if(dimensionMembers==null){
			return new LinkedHashMap<Long,List<PropertyValueEntry>>(0);
		}
		Map<Long,List<PropertyValueEntry>> result = new LinkedHashMap<Long,List<PropertyValueEntry>>(dimensionMembers.size());
		for(IDimensionMember mem : dimensionMembers){
			result.put(mem.getId(),mem.getPropertyValueEntries());
		}
		return result;
	}

	/**
	 * Only LevelMember instances, which resolveMemberScope creates for the first row dimension,
	 * are recorded. Cells are grouped by real level above zero and the row above each is flagged;
	 * a level-2 member in row 15 adds its cell to indentcells[2] and sets indentParents[14].
	 */
	private void putIntoIndentCells(Member current_member, ECell cell) {
		if (!(current_member instanceof LevelMember)) {
			return;
		}
		LevelMember levelMember = (LevelMember) current_member;
		int ti_size = levelMember.getReal_level();
		if (ti_size > 0) {
			// The field is transient and can be null after Java deserialization, so the map is
			// created on demand.
			if (indentcells == null) {
				indentcells = new HashMap<>();
			}
			List<ECell> thesame_ti = indentcells.get(ti_size);
			if (thesame_ti == null) {
				thesame_ti = new ArrayList<>();
				indentcells.put(ti_size, thesame_ti);
			}
			thesame_ti.add(cell);
			indentParents.putIfAbsent(cell.getRow() - 1, Boolean.TRUE);
		}
	}


    /**
     * Merges column headers before row headers; both steps read the value-area starts and member
     * lists that the header passes fill, so this works only after buildReportManager.
     */
    public void mergeCells() {
        mergeColCells();
        mergeRowCells();
    }

	/**
	 * 合并列所在的行.
	 * 列所在的行从左到右依次合并.
	 * 合并内存计算的数据.
	 */
	private void mergeColCells() {
		// Walks the column-header rows from the top, stopping before the last header row, and
		// merges runs of cells with the same number user object. A cell joins the current base
		// cell only when both columns also share the member of the previous dimension; the base's
		// column span becomes the sum of both, such as 2 + 3 = 5, and the absorbed cell loses its
		// value and span. Cells with null values, absorbed ones included, are skipped.
		ISheet sheet = getEbook().getSheet(0);
		int valuestart_row = sheet.getValueAreaRowStart();
		int dimensionRows = getColpartitionDims().size();
		int rowindex = 0;
		while (dimensionRows > 1) {
			int currentrow = valuestart_row - dimensionRows;
			//现在比较的基准单元格
			List<ECell> rowcells = sheet.getRow(currentrow);
			ECell before = null;
			for (ECell rowcell : rowcells) {
				if (rowcell == null || rowcell.getValue() == null) {
					continue;
				}
				if (before == null) {
					before = rowcell;
					continue;
				}
				Object curentvalue = rowcell.getUserObject("number", "");
				Object beforevalue = before.getUserObject("number", "");
				//值一样，编码也要一样
				if (curentvalue.equals(beforevalue)) {
					// 比较父节点的值
					boolean thesameParent = true;
					//如果基准单元格和当前单元格的父节点不同，就不合并了
					CellDimMember beforecellparent = getColpartitionDimMems().get(before.getCol()).get(rowindex - 1);
					// The parent is the member at the previous dimension position in each column's
					// list, so equal members under different parents stay separate.
					CellDimMember currentcellparent = getColpartitionDimMems().get(rowcell.getCol()).get(rowindex - 1);
					if (!beforecellparent.getDimMemberNumber().equals(currentcellparent.getDimMemberNumber())) {
						thesameParent = false;
					}
					//如果是同级成员，就合并
					if (thesameParent) {
						ESpanInfo spanInfo = new ESpanInfo();
						spanInfo.setColcount(before.getSpanInfo().getColcount() + rowcell.getSpanInfo().getColcount());
						before.setSpanInfo(spanInfo);
						// 清除后续信息
						rowcell.setValue(null);
						rowcell.setSpanInfo(null);
					} else {
						before = rowcell;
					}
				} else {
					before = rowcell;
				}
			}
			dimensionRows--;
			rowindex++;
		}

	}

	/**
	 * 合并行所在的列.
	 * 行所在的列，从上到下依次合并.
	 * 合并内存计算的数据.
	 */
	private void mergeRowCells() {
		// Column counterpart of mergeColCells: walks the row-header columns left to right, except
		// the last, and merges vertically adjacent cells with equal number and equal member at the
		// previous row dimension by summing row spans.
		ISheet sheet = getEbook().getSheet(0);
		int valuestart_row = sheet.getValueAreaRowStart();
		int valuestart_col = sheet.getValueAreaColStart();
		int dimensionCols = getRowpartitionDims().size();
		int colindex = 0;
		// The scan runs down to the sheet's last real row.
		int rowmax = sheet.getRealMaxRows();
		while (dimensionCols > 1) {

			int currentcol = valuestart_col - dimensionCols;

			ECell before = null;
			for (int current_row = valuestart_row; current_row < rowmax; current_row++) {
				ECell rowcell = sheet.getECell(current_row, currentcol);
				if (rowcell == null || rowcell.getValue() == null) {
					continue;
				}
				if (before == null) {
					before = rowcell;
				} else {
					Object curentvalue = rowcell.getUserObject("number", "");
					Object beforevalue = before.getUserObject("number", "");
					//值一样，编码也要一样
					if (curentvalue.equals(beforevalue)) {
						// 比较父节点的值
						boolean thesameParent = true;
						//如果基准单元格和当前单元格的父节点不同，就不合并了
						CellDimMember beforecellparent = getRowpartitionDimMems().get(before.getRow()).get(colindex - 1);
						CellDimMember currentcellparent = getRowpartitionDimMems().get(rowcell.getRow()).get(colindex - 1);
						if (!beforecellparent.getDimMemberNumber().equals(currentcellparent.getDimMemberNumber())) {
							thesameParent = false;
						}
						//如果是同级成员，就合并
						if (thesameParent) {

							ESpanInfo spanInfo = new ESpanInfo();
							spanInfo.setRowcount(before.getSpanInfo().getRowcount() + rowcell.getSpanInfo().getRowcount());
							before.setSpanInfo(spanInfo);
							// 清除后续信息
							rowcell.setValue(null);
							rowcell.setSpanInfo(null);
						} else {
							before = rowcell;
						}
					} else {
						before = rowcell;
					}
				}

			}

			dimensionCols--;
			colindex++;
		}

	}

	/**
	 * 查看成员范围
	 * @return
	 */
	@Override
	public Map<String, Set<Member>> resolvePageMemberScope(ITemplateModel templateModel) {

		// Builds the member set of each page dimension from its range members, dropping members
		// without permission, then limits them by the approval data range when one is set.
		// Variable members are substituted in a report run with a non-zero process id, expanded
		// through addVar2DimLst outside reports, and added as a placeholder member in a report
		// without a process id.
		Map<String, Set<Member>> pagedim_boundary = new HashMap<String, Set<Member>>(templateModel.getPagemembentry().size());
		Map<String, Map<String, String>> varValus = null;
		if(TemplateVarUtil.isReport(templateModel) && getProcessId() != null && TemplateVarUtil.isVarTemplate(templateModel)) {
			varValus = ReportVarUtil.getVarValues(getProcessType(),templateModel.getModelId(),getProcessId(), templateModel.getTemplateBaseInfo().getVarBase());

		}
		//处理上下文下的替换变量 将模板上的变量number转换被替换后的name
		Map<String, Map<String, String>> varNumberNameMap = null;
		// Here a process id of 0 also counts as missing, and the variable-template check used in
		// buildReportManager is not applied.
		if(TemplateVarUtil.isReport(templateModel) && (getProcessId() == null || getProcessId() == 0)){
			varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",templateModel.getModelId());
		}

		for (IPageDimensionEntry pageDimensionEntry : templateModel.getPagemembentry()) {
			String dimnumber = pageDimensionEntry.getDimension().getNumber();
			// Entries for the same dimension add to one set; the LinkedHashSet keeps the order in
			// which members were found.
			Set<Member> membersets = pagedim_boundary.get(dimnumber);
			if (membersets == null) {
				membersets = new LinkedHashSet<Member>();
			}
			List<IDimensionMember> dimensionMembers = pageDimensionEntry.getMembers();
			DynamicObjectCollection varList = null;
			for (IDimensionMember dimensionMember : dimensionMembers) {
				//操作类型不为报告&变量成员时直接走下面的循环
				//操作类型为报告时，根据变量是否为空有不同的值取法
				if (TemplateVarUtil.checkIsVar(dimensionMember, dimnumber) ){
					//报告上下文下替换变量
					if(TemplateVarUtil.isReport(templateModel) && getProcessId() != null && getProcessId() != 0){
						dimensionMember.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), dimensionMember.getNumber(), pageDimensionEntry.getDimension().getNumber(), varValus));
					}
					// Outside reports the variable is expanded into membersets by addVar2DimLst
					// and the normal lookup is skipped.
					if(!TemplateVarUtil.isReport(templateModel)){
						varList = TemplateVarUtil.addVar2DimLst(templateModel.getModelId(), pageDimensionEntry.getDimension(), dimensionMember, membersets, null, varList);
						continue;
					}
				}

				// Expands the range member by its scope in the dimension's view.
				List<Member> members = getModelCacheHelper().getMember(dimnumber, getDimemsionViews().get(dimnumber), dimensionMember.getNumber(), dimensionMember.getScope());
				if (members != null && members.size() > 0) {
					for (Member member : members) {
						if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimnumber, member.getNumber())) {
							continue;
						} else {
							membersets.add(member);
						}
					}
				}
				/*报告查询成员时都不加#ProcessEntity_ID#*/
			    if(TemplateVarUtil.isReport(templateModel) && (getProcessId() == null || getProcessId() == 0) && TemplateVarUtil.checkIsVar(dimensionMember,dimnumber)){
					Member member = TemplateVarUtil.getNewVarMember(templateModel.getModelId(),dimensionMember.getNumber(),dimnumber,varNumberNameMap);
					membersets.add(member);
				}

			}
			pagedim_boundary.put(dimnumber, membersets);
		}
		// Dimensions listed in the approval data range keep only members whose ids are in it;
		// other dimensions are left as they were.
		if (this.approveBillDimMembers != null) {
			// 找出交集
			Map<String, Set<Member>> replaceMap = new HashMap<String, Set<Member>>();
			for (Map.Entry<String, Set<Member>> pagedim : pagedim_boundary.entrySet()) {
				if (approveBillDimMembers.containsKey(pagedim.getKey())) {
					List<Long> billMemberIdList = this.approveBillDimMembers.get(pagedim.getKey());
					Set<Member> members = pagedim.getValue();
					Set<Member> commonPart = getCommonPart(members, billMemberIdList);
					replaceMap.put(pagedim.getKey(), commonPart);
				}
			}
			pagedim_boundary.putAll(replaceMap);
		}
		return pagedim_boundary;
	}

	/**
	 * 查看成员范围：key=维度编码_分区序号，value=分区成员集合
	 *
	 * @param templateModel
	 * @param varValus
	 * @param varNumberNameMap
	 * @return
	 */
	public Map<String, Set<Member>> resolveMemberScope(ITemplateModel templateModel,Map<String, Map<String, String>> varValus, Map<String, Map<String, String>> varNumberNameMap) {
		// Resolves, per partition, the members of every row and column dimension into a map keyed
		// dimension_partitionIndex, and adds their numbers to alldimensionWithMembers, which
		// accumulates per dimension across partitions. Metrics are permission-filtered on the side
		// they sit on. A partition where any dimension ends with no members, or where no metric
		// survives, is dropped entirely: all its keys are removed, so the layout passes and the
		// size count skip it.
		IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
		Long dataset = templateModel.getTemplateBaseInfo().getDatasetID();
		List<RowColPartition> colPartitions = partitionSetting.getColPartition();
		List<RowColPartition> rowPartitions = partitionSetting.getRowPartition();
		Long modelId = templateModel.getModelId();
		// 获取所有的维度
		Map<String, Set<String>> dimnumbers = null;
		if(templateModel.getAreaRangeEntry().isMetricInRow()!=null){
			dimnumbers = new HashMap<String, Set<String>>(colPartitions.get(0).getRowColDimensionEntries().size() + rowPartitions.get(0).getRowColDimensionEntries().size() + 1);
			dimnumbers.put(SysDimensionEnum.Metric.getNumber(),null);//指标没有维度成员
		}else{
			dimnumbers = new HashMap<String, Set<String>>(colPartitions.get(0).getRowColDimensionEntries().size() + rowPartitions.get(0).getRowColDimensionEntries().size());
		}
		for (IRowColDimensionEntry colDimensionEntry : colPartitions.get(0).getRowColDimensionEntries()) {
			String dimnumber = colDimensionEntry.getDimension().getNumber();
			dimnumbers.put(dimnumber,null);
		}
		for (IRowColDimensionEntry rowDimensionEntry : rowPartitions.get(0).getRowColDimensionEntries()) {
			String dimnumber = rowDimensionEntry.getDimension().getNumber();
			dimnumbers.put(dimnumber,null);
		}

		Map<String, Set<Member>> allDimension_Members = new HashMap<String, Set<Member>>();
		// 没有成员 后面删除
		Set<String> noPermColPartIndex = new HashSet<>(16);
		Set<String> noPermRowPartIndex = new HashSet<>(16);

		int colindex = 0;
		// Property-based entity ranges are resolved through this model's member property cache.
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
		for (RowColPartition colPartition : colPartitions) {
			for (IRowColDimensionEntry rowColDimensionEntry : colPartition.getRowColDimensionEntries()) {
				String dimNumber = rowColDimensionEntry.getDimension().getNumber();
				// Reuses the dimension's accumulated number set, so numbers from earlier
				// partitions and hidden dimensions are kept.
				Set<String> membernums = this.alldimensionWithMembers.get(dimNumber);
				if (membernums == null) {
					membernums = new LinkedHashSet<String>();
				}
				String mapkey = dimNumber + "_" + colindex;
				Set<Member> OneDimension_members = new LinkedHashSet<Member>();
				DynamicObjectCollection varList = null;
				for (IDimensionMember member : rowColDimensionEntry.getMembers()) {
					//报告上下文下替换变量
					if (TemplateVarUtil.checkIsVar(member,dimNumber)) {
						// In a report with a process id the variable number is rewritten on the
						// template member itself before the normal lookup.
						if(TemplateVarUtil.isReport(templateModel) && getProcessId() != null){
							member.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), member.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus));
						}
						if(!TemplateVarUtil.isReport(templateModel)){
							varList = TemplateVarUtil.addVar2DimLst(modelId, rowColDimensionEntry.getDimension(), member, OneDimension_members, membernums, varList);
							continue;
						}
					}

					// Range members default to the plain member type; only DefaultDimMember can
					// carry a property type.
					String type = RangeF7PropertyCataEnum.Member.getIndex();
					if(member instanceof DefaultDimMember){
						type = ((DefaultDimMember) member).getType();
					}
					List<Member> members = null;
					// 如果是自定义属性
					if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
						// 先根据自定义属性id，获取对应成员
						members = memberPropCache.getMembersByPropValues(getModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber()).getId(), DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "c" + colindex), member.getId());
						// When the property-value id finds nothing, the property is looked up by
						// id and its value by the member number, and that value's id is tried
						// instead.
						if (CollectionUtils.isEmpty(members)) {
							// 如果从自定义属性id未获取到成员数据，则根据属性名称再获取一次
							CustomProperty property = memberPropCache.getProperty(member.getId());
							if (property != null) {
								CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), property.getNumber(), member.getNumber());
								members = memberPropCache.getMembersByPropValues(getModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber()).getId(), DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "c" + colindex), propertyValue.getId());
							}
						}
					} else {
						// Other ranges are expanded by number and scope in the view of this
						// dimension and column partition, in the order getMemberSort returns.
						members = getModelCacheHelper().getMemberSort(dimNumber, DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "c" + colindex), member.getNumber(), member.getScope());
					}

					if (members != null) {
						// Account members tied to another dataset are dropped; members with no
						// dataset id are kept.
						if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
							// 科目成员按模板维度帐套过滤
							members.removeIf(m -> m.getDatasetId() != null && m.getDatasetId().longValue() != dataset.longValue());
						}
						for (Member member1 : members) {
							if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimNumber, member1.getNumber())) {
								continue;
							} else {
								OneDimension_members.add(member1);
								membernums.add(member1.getNumber());
							}
						}
					}
					/*报告查询成员时都不加#ProcessEntity_ID#*/
					if(TemplateVarUtil.isReport(templateModel) && getProcessId() == null && TemplateVarUtil.checkIsVar(member,dimNumber)){
						// A report without a process id gets a placeholder member for the
						// variable, built from varNumberNameMap.
						Member member1 = TemplateVarUtil.getNewVarMember(modelId, member.getNumber(), dimNumber, varNumberNameMap);
						OneDimension_members.add(member1);
						membernums.add(member1.getNumber());
					}
				}
				if (OneDimension_members != null && OneDimension_members.size() > 0) {
					allDimension_Members.put(mapkey, OneDimension_members);
					this.alldimensionWithMembers.put(dimNumber, membernums);
				} else {
					// The partition index is stored as a string and joined to dimension numbers
					// again when keys are removed at the end.
					noPermColPartIndex.add(String.valueOf(colindex));
				}
			}

			// 增加指标的处理
			if (Boolean.FALSE.equals(templateModel.getAreaRangeEntry().isMetricInRow())) {
				// Metrics in columns: members without permission are removed from the template's
				// own metric list, so the layout pass never sees them.
				boolean hasMetricPerm = false;
				Iterator<IMetricDimMmeber> it = colPartition.getMetricDimMmebers().iterator();
				while(it.hasNext()){
					IMetricDimMmeber metricDimMmeber = it.next();
					if (isNeedCheckPerm() && getMemberPerm().isNoperm(SysDimensionEnum.Metric.getNumber(), metricDimMmeber.getNumber())) {
						it.remove();
						continue;
					}else{
						hasMetricPerm = true;
						// 指标对应变量
						if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(),SysDimensionEnum.Metric.getNumber())){
							metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(getModelobj().getId(),metricDimMmeber.getNumber(), SysDimensionEnum.Metric.getNumber(), varValus));
							//取替换变量后的指标名称展示
							Member mb = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),metricDimMmeber.getNumber());
							if(mb != null){
								metricDimMmeber.setName(mb.getName());
							}
						}
					}
					// Surviving metric numbers are gathered under the metric entry's dimension
					// number.
					Set<String> membernums = this.alldimensionWithMembers.get(metricDimMmeber.getDimnumber());
					if (membernums == null) {
						membernums = new LinkedHashSet<String>();
					}
					membernums.add(metricDimMmeber.getNumber());
					this.alldimensionWithMembers.put(metricDimMmeber.getDimnumber(), membernums);
				}
				if(!hasMetricPerm){
					noPermColPartIndex.add(String.valueOf(colindex));
				}
			}
			colindex++;
		}

		// 行分区
		int rowindex = 0;
		for (RowColPartition rowPartition : rowPartitions) {
			int rowdimension_index = 0;
			for (IRowColDimensionEntry rowColDimensionEntry : rowPartition.getRowColDimensionEntries()) {
				String dimNumber = rowColDimensionEntry.getDimension().getNumber();
				Set<String> membernums = this.alldimensionWithMembers.get(dimNumber);
				if(membernums==null){
					membernums = new LinkedHashSet<>(16);
				}
				String mapkey = dimNumber + "_" + rowindex;
				Set<Member> oneDimension_members = new LinkedHashSet<>(16);
				// 如果要进行缩进，需要按照code进行排序
				// 需要记录每个成员的父节点,层级信息
				Stack<LevelMember> parent_member = new Stack<>();
				// Row members are first collected into one list so the first dimension can be
				// sorted and given tree levels.
				List<Member> members = new LinkedList<>();
				DynamicObjectCollection varList = null;
				for (IDimensionMember memberWithScope : rowColDimensionEntry.getMembers()) {
					//操作类型不为报告&变量成员时直接走下面的循环
					//操作类型为报告时，根据变量是否为空有不同的值取法
					if (TemplateVarUtil.checkIsVar(memberWithScope,dimNumber)) {
						//报告上下文下替换变量
						if(TemplateVarUtil.isReport(templateModel) && getProcessId() != null){
							memberWithScope.setNumber(ReportVarUtil.getRealDimByVar(templateModel.getModelId(), memberWithScope.getNumber(), rowColDimensionEntry.getDimension().getNumber(), varValus));
						}
						if(!TemplateVarUtil.isReport(templateModel)){
							varList = TemplateVarUtil.addVar2DimLst(modelId, rowColDimensionEntry.getDimension(), memberWithScope, oneDimension_members, membernums, varList);
							continue;
						}
					}
                    List<Member> cacheMems = null;
					String type = RangeF7PropertyCataEnum.Member.getIndex();
					if(memberWithScope instanceof DefaultDimMember){
						type = ((DefaultDimMember) memberWithScope).getType();
					}
					if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
						// 先根据自定义属性id，获取对应成员
						cacheMems = memberPropCache.getMembersByPropValues(getModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber()).getId(), DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "r" + rowindex), memberWithScope.getId());
						if (CollectionUtils.isEmpty(cacheMems)) {
							CustomProperty property = memberPropCache.getProperty(memberWithScope.getId());
							if (property != null) {
								CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(SysDimensionEnum.Entity.getNumber(), property.getNumber(), memberWithScope.getNumber());
								cacheMems = memberPropCache.getMembersByPropValues(getModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber()).getId(), DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "r" + rowindex), propertyValue.getId());
							}
						}
					}else{
						cacheMems = getModelCacheHelper().getMemberSort(dimNumber, DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, "r" + rowindex), memberWithScope.getNumber(), memberWithScope.getScope());
					}

					if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && cacheMems != null) {
						// 科目成员按模板维度帐套过滤
						cacheMems.removeIf(m -> m.getDatasetId() != null && m.getDatasetId().longValue() != dataset.longValue());
					}
					//报告查询成员时都不加#ProcessEntity_ID#
					if(TemplateVarUtil.isReport(templateModel) && getProcessId() == null && TemplateVarUtil.checkIsVar(memberWithScope,dimNumber)){
						Member member1 = TemplateVarUtil.getNewVarMember(modelId,memberWithScope.getNumber(),dimNumber,varNumberNameMap);
						members.add(member1);
					}
					// The list is sorted by long number only for the first row dimension and only
					// when indentcells already holds entries at this point; report-variable
					// placeholders come before the cached members.
					if (cacheMems != null) {
						members.addAll(cacheMems);
					}
				}
				// 如果有缩进按照code排序
				if (rowdimension_index == 0 && getIndentcells().size() > 0) {
					//有缩进一定是行第一个维度
					Collections.sort(members, Comparator.comparing(Member::getLongNumber));
				}
				for (Member member1 : members) {
					if (isNeedCheckPerm() && getMemberPerm().isNoperm(dimNumber, member1.getNumber())) {
						continue;
					}
					// For the first row dimension this wraps the member in a LevelMember with its
					// depth; other dimensions pass through unchanged.
					member1 = getRealTreeLevel(member1, parent_member,rowdimension_index, dimNumber);

					oneDimension_members.add(member1);
					membernums.add(member1.getNumber());

				}
				if (oneDimension_members.size() > 0) {
					allDimension_Members.put(mapkey, oneDimension_members);
					this.alldimensionWithMembers.put(dimNumber, membernums);
				} else {
					noPermRowPartIndex.add(String.valueOf(rowindex));
				}

				// Counts the dimension's position within the partition, so only position 0 gets
				// level handling.
				rowdimension_index++;

			}
			// 纵向指标的处理
			if (Boolean.TRUE.equals(templateModel.getAreaRangeEntry().isMetricInRow())) {
				// Metrics in rows get the same permission filtering and variable substitution as
				// metrics in columns.
				boolean hasMetricPerm = false;
				Iterator<IMetricDimMmeber> it = rowPartition.getMetricDimMmebers().iterator();
				while (it.hasNext()) {
					IMetricDimMmeber metricDimMmeber = it.next();
					if (isNeedCheckPerm() && getMemberPerm().isNoperm(SysDimensionEnum.Metric.getNumber(), metricDimMmeber.getNumber())) {
						it.remove();
						continue;
					}else{
						hasMetricPerm = true;
						// 指标对应变量
						if(TemplateVarCommonUtil.checkIsVar(metricDimMmeber.getNumber(),SysDimensionEnum.Metric.getNumber())){
							metricDimMmeber.setNumber(ReportVarUtil.getRealDimByVar(getModelobj().getId(),metricDimMmeber.getNumber(),SysDimensionEnum.Metric.getNumber(), varValus));
							//取替换变量后的指标名称展示
							Member mb = getModelCacheHelper().getMember(SysDimensionEnum.Metric.getNumber(),metricDimMmeber.getNumber());
							if(mb != null){
								metricDimMmeber.setName(mb.getName());
							}
						}
					}
					Set<String> membernums = this.alldimensionWithMembers.get(metricDimMmeber.getDimnumber());
					if (membernums == null) {
						membernums = new LinkedHashSet<String>();
					}
					membernums.add(metricDimMmeber.getNumber());
					this.alldimensionWithMembers.put(metricDimMmeber.getDimnumber(), membernums);
				}
				if(!hasMetricPerm){
					noPermRowPartIndex.add(String.valueOf(rowindex));
				}
			}
			rowindex++;
		}
		checkRowColDimPermission(dimnumbers);
		// 处理没有成员的维度和分区
		if (noPermColPartIndex.size() > 0) {
			// Removal uses the first partition's dimensions for every dropped partition, matching
			// the rule that all partitions on a side share dimensions.
			for (String partIndex : noPermColPartIndex) {
				for (IRowColDimensionEntry entry : colPartitions.get(0).getRowColDimensionEntries()) {
					allDimension_Members.remove(entry.getDimension().getNumber() + "_" + partIndex);
				}
			}
		}
		if (noPermRowPartIndex.size() > 0) {
			for (String partIndex : noPermRowPartIndex) {
				for (IRowColDimensionEntry entry : rowPartitions.get(0).getRowColDimensionEntries()) {
					allDimension_Members.remove(entry.getDimension().getNumber() + "_" + partIndex);
				}
			}
		}

		return allDimension_Members;
	}

	/**
	 * Builds a TreeNode tree from a flat member list in two passes: one node per member id, then
	 * each node attached to its parent. Parent id 0 attaches to root; a parent found in the list
	 * is used; otherwise the node goes under realRoot, the last member seen with a null or zero
	 * parent id, or root when there is none. Children are added in list order because the node map
	 * keeps insertion order, and a repeated id keeps only its last node.
	 */
	public TreeNode setEntryNodeNew(TreeNode root, List<Member> memberList) {
		Map<String, TreeNode> nodeMap = new LinkedHashMap<String, TreeNode>(16);
		TreeNode realRoot = root;
		for (Member member : memberList) {
			Long id = member.getId();
			TreeNode entry = new TreeNode();
			Long parentid = member.getParentId();
			entry.setParentid(String.valueOf(parentid));
			if (parentid==null || parentid.longValue() == 0) {
				realRoot = entry;
			}
			entry.setId(String.valueOf(id));
			nodeMap.put(String.valueOf(id), entry);
		}

		for (Map.Entry<String, TreeNode> entry : nodeMap.entrySet()) {
			TreeNode value = entry.getValue();
			String parentid = value.getParentid();
			TreeNode parent;
			if ("0".equals(parentid)) {
				parent = root;
			} else {
				parent = nodeMap.get(parentid);
				if (parent == null) {
					parent = realRoot;
				}
			}
			parent.addChild(value);
		}

		return root;
	}

	/**
	 * Computes depth for the first row dimension from list order, with parent_member as the chain
	 * of ancestors seen so far. The parent is read from the model cache by parent id; entries are
	 * popped until the top has that parent's number, and the member gets the top's level plus one.
	 * For the order A, A.1, A.1.x, A.2: A.1 gets A's level plus 1, A.1.x plus 2, and A.2 pops back
	 * to A and gets plus 1. A member whose parent is not on the stack starts a new chain with its
	 * default level.
	 */
	private Member getRealTreeLevel(Member member1, Stack<LevelMember> parent_member, int rowdimension_index, String number) {
		if (rowdimension_index == 0) {
			member1 = new LevelMember(member1);
			if (parent_member.empty()) {
				parent_member.push((LevelMember) member1);
			} else {
				Member parent = getModelCacheHelper().getMember(number, member1.getParentId());
				if (parent != null) {
					while (!parent_member.empty()) {
						LevelMember before = parent_member.peek();
						if (parent.getNumber().equals(before.getNumber())) {
							((LevelMember) member1).setReal_level(before.getReal_level() + 1);
							//找到自己的父节点了
							parent_member.push((LevelMember) member1);
							break;
						} else {
							parent_member.pop();
						}
					}
					if (parent_member.empty()) {
						parent_member.push((LevelMember) member1);
					}
				} else {
					// A parent unknown to the cache clears the whole chain, so later members
					// cannot attach to earlier ones.
					parent_member.clear();
					parent_member.push((LevelMember) member1);
					return member1;
				}

			}

		}
		return member1;

	}


	private void checkRowColDimPermission(Map<String, Set<String>> dimnumbers) {
	}

	/**
	 * Stops the build with a KDBizException naming the first viewpoint dimension whose chosen
	 * member the user lacks permission for; nothing is checked when permission checks are off.
	 */
	private void checkViewMemberPermission(ITemplateModel templateModel) {
		if (!isNeedCheckPerm()) {
			return; // 不做权限控制
		}
		for (IViewPointDimensionEntry iViewPointDimensionEntry : templateModel.getViewpointmembentry()) {
			String dimnumber = iViewPointDimensionEntry.getDimension().getNumber();
			String membernum = iViewPointDimensionEntry.getMember().getNumber();
			if (getMemberPerm().isNoperm(dimnumber, membernum)) {
				throw new KDBizException(ResManager.loadResFormat("编码为：%1 的维度没有有权的成员，请联系管理员处理。", "EbSpreadManager_1","epm-eb-business", dimnumber));
			}
		}
	}


	/**
	 * 初始化modelobj及维度视图
	 *
	 * @param templateModel
	 */
	@Override
	public void initModelObj(ITemplateModel templateModel) {
		// Reads the model's shownumber and name into modelobj; if no model row is found, modelobj
		// stays as it was. Views, business model id, dataset id and display type are then loaded
		// through initDimensionViews.
		Long modelid = templateModel.getModelId();
		QFilter qFilter = new QFilter("id", "=", modelid);
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "epm_model", "shownumber, name",
				new QFilter[]{qFilter}, null, 1)) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String number = row.getString("shownumber");
				String name = row.getString("name");
				setModelobj(new BaseEntry(modelid, number, name));
			}
		}
		//需要初始化视图
		initDimensionViews(templateModel);
	}

	@Override
	public Map<Integer, List<ECell>> getIndentcells() {
		return indentcells;
	}

	@Override
	public Map<Integer, Boolean> getIndentParents() {
		return indentParents;
	}

    @Override
    public boolean isRowSpan() {
        return isRowSpan;
    }

    @Override
    public void setRowSpan(boolean rowSpan) {
        isRowSpan = rowSpan;
    }

    public boolean isNeedMergeCells() {
		return needMergeCells;
	}

	public void setNeedMergeCells(boolean needMergeCells) {
		this.needMergeCells = needMergeCells;
	}

	public boolean isNeedHandleIndents() {
		return needHandleIndents;
	}

	public void setNeedHandleIndents(boolean needHandleIndents) {
		this.needHandleIndents = needHandleIndents;
	}

	@Override
	public IModelCacheHelper getModelCacheHelper() {
		if (modelCacheHelper == null) {
			// Keyed by the model id, so modelobj must be set first.
			modelCacheHelper = ModelCacheContext.getOrCreate(getModelobj().getId());
		}
		return modelCacheHelper;
	}

	/**
	 * 是否需要进行权限检查
	 */
	private boolean needCheckPerm = true;

	/**
	 * Package-visible; in this class it is only read and written through its accessor pair.
	 */
	Long reportProcessId;
	/**
	 * Process context for variable substitution: null means no process in buildReportManager and
	 * resolveMemberScope, while resolvePageMemberScope also treats 0 as none.
	 */
	private Long processId;
	/**
	 * Passed to ReportVarUtil.getVarValues together with the process id.
	 */
	private String processType;
	private String varFlagStr;

	private boolean isPreview;

	@Override
	public void setNeedCheckPerm(boolean needCheckPerm) {
		this.needCheckPerm = needCheckPerm;
	}

	@Override
	public boolean isNeedCheckPerm() {
		return needCheckPerm;
	}

	@Override
	public Map<String, Long> getDimemsionViews() {
		return dimemsionViews;
	}

	@Override
	public void setDimemsionViews(Map<String, Long> dimemsionViews) {
		this.dimemsionViews = dimemsionViews;
	}

	/**
	 * 初始化视图
	 * @param templateModel
	 */
	private void initDimensionViews(ITemplateModel templateModel) {


		// Returns early without a dataset id, leaving business model id, dataset id and display
		// type unset. Otherwise loads the dataset with its business model's view entries, maps
		// each dimension number to its view id, then lets the template's own views override those,
		// since putAll runs second.
		if (templateModel == null || templateModel.getTemplateBaseInfo() == null
				|| templateModel.getTemplateBaseInfo().getDatasetID() == null) {
			return;
		}
		Long dataSet = templateModel.getTemplateBaseInfo().getDatasetID();
		// The dataset is loaded by its id from eb_dataset with only the business model and its
		// view entries.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataSet,"eb_dataset",
				"businessmodel, businessmodel.viewentry");
		setBusModelid(dynamicObject.getLong("businessmodel.id"));
		setDatasetid(dynamicObject.getLong("id"));

		setDimMemDefaultDisplayType(templateModel.getTemplateBaseInfo().getDimMemDefaultDisplayType());

		DynamicObjectCollection dimViews = dynamicObject.getDynamicObjectCollection("businessmodel.viewentry");
		if (dimViews != null) {
			for (DynamicObject dimView : dimViews) {
				dimemsionViews.put(dimView.getString("dimension.number"), dimView.getLong("view.id"));
			}
		}
		Map<String, Long> templateDimViews = templateModel.getDimemsionViews();
		if(templateDimViews != null && templateDimViews.size() > 0) {
			dimemsionViews.putAll(templateDimViews);
		}
	}

	/**
	 * Expands a header cell whose groupNode is EXPEND by inserting one row or column per permitted
	 * direct child right after it. Each inserted position gets a copy of the parent's member list
	 * with the expanded dimension's slot replaced, a locked styled header cell, and EXPEND or NONE
	 * depending on whether the child is a leaf. The clicked cell switches to COLLAPSE and keeps a
	 * cellFlag, which the last child stores as openParent so collapseNode can find the block's
	 * end. Returns null when the cell is not expandable, else the cells to refresh and the child
	 * count.
	 */
	public Map<String, Object> expandNode(int r, int c) {

		Map<String, Object> result = null;
		ISheet sheet = getEbook().getSheet(0);
		ECell selectedCell = sheet.getECellNotAdd(r, c);

		String dimNumber;
		String memNumber;
		Integer groupNode;
		if (selectedCell != null && (dimNumber = (String) selectedCell.getUserObject("dimnumber")) != null
				&& (memNumber = (String) selectedCell.getUserObject("number")) != null
					&& (groupNode = (Integer) selectedCell.getUserObject(
				"groupNode")) != null && groupNode == GroupNodeTypeEnum.EXPEND.getIndex()) {
			result = new HashMap<>(16);
			List<ECell> cells = new LinkedList<>();
			result.put("cells", cells);
			result.put("count", 0);
			String cellFlag = (String) selectedCell.getUserObject("cellFlag");
			// The flag is generated once and reused on later expansions of the same cell.
			if (cellFlag == null) {
				cellFlag = GlobalIdUtil.genStringId();
				selectedCell.setUserObject("cellFlag", cellFlag);
			}

			selectedCell.setUserObject("groupNode", GroupNodeTypeEnum.COLLAPSE.getIndex());
			cells.add(selectedCell);

			// 获取维度编码与成员信息，获取子成员
			boolean isRow = getRowpartitionDims().contains(dimNumber);
			// A dimension among the row dimensions expands downward; any other dimension is
			// treated as a column dimension and expands rightward.
			List<String> dimNumbers = isRow ? getRowpartitionDims() : getColpartitionDims();
			Map<String, CellDimMember> cellDimMemberMap = isRow ? getRowpartitionDimMemsByRow(r) : getColpartitionDimMemsByCol(c);

			CellDimMember cellDimMember = cellDimMemberMap.get(dimNumber);
			if(cellDimMember != null) {
				// The view comes from the partition stored on the cell's member entry.
				Long viewId = DimensionViewServiceHelper.getViewId(getDimemsionViews(), dimNumber, cellDimMember.getPartition());

				Member selectedMember = getModelCacheHelper().getMember(dimNumber, viewId, memNumber);
				List<Member> members = getModelCacheHelper().getDirect(selectedMember);
				List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(dimMemDefaultDisplayType,getModelCacheHelper());

				// 过滤无权限成员

				if (isNeedCheckPerm()) {
					// Children without permission are dropped before anything is inserted, so
					// count reflects only inserted children.
					members = members.stream().filter(e -> !getMemberPerm().isNoperm(dimNumber, e.getNumber())).collect(Collectors.toList());
				}
				if(members != null && members.size() > 0) {
					// 将子成员加入维度成员集合
					Set<String> allDimMembers = getAlldimensionWithMembers().get(dimNumber);

					int dimRowStart = sheet.getDimRowStart();
					int valueRowStart = sheet.getValueAreaRowStart();
					int dimColStart = sheet.getDimColStart();
					int valueColStart = sheet.getValueAreaColStart();

					// 维度成员信息插入到cellDimMems中
					List<List<CellDimMember>> partitionDimMems = isRow ? getRowpartitionDimMems() : getColpartitionDimMems();
					List<CellDimMember> parentCellDimMems = partitionDimMems.get(isRow ? r : c);

					// 映射关系维度的 dimNumbers 对应位置赋值
					int dimIndex = dimNumbers.indexOf(dimNumber);
					// dimIndex is the expanded dimension's position in the member lists; every
					// other position is cloned from the parent, so the child row or column keeps
					// the parent's other members.
					CellDimMember pcellDimMember = parentCellDimMems.get(dimIndex);
					int dimSize = parentCellDimMems.size();

					int memIndex = 1;
					StyleCell styleCell = null;
					for(Member member : members) {
						allDimMembers.add(member.getNumber());
						List<CellDimMember> insertCellDimMems = new ArrayList<>(dimSize);
						for(int i = 0; i < dimSize; i++) {
							if(i == dimIndex) {
								insertCellDimMems.add(new CellDimMember(member.isLeaf(), member.getNumber(), pcellDimMember.getPartition()));
							}else {
								insertCellDimMems.add((CellDimMember)parentCellDimMems.get(i).clone());
							}
						}

						if(isRow) {
							// The member list and the sheet row are inserted at the same index so
							// positions stay aligned; expanding row 10 with three children puts
							// them at rows 11, 12 and 13.
							partitionDimMems.add(r + memIndex, insertCellDimMems);

							sheet.insertRow(r + memIndex, true);

							styleCell = getStyleECell(r + memIndex, c, member.getName(), member.getNumber(), null);
						}else {
							partitionDimMems.add(c + memIndex, insertCellDimMems);

							sheet.insertColumn(c + memIndex, true);
							int col = c + memIndex;

							// The new column's value cells are emptied from the value area down to
							// the last row.
							for(int i = sheet.getValueAreaRowStart(); i < sheet.getMaxRowCount(); i++) {
								ECell eCell = sheet.getECellNotAdd(i, col);
								if(eCell != null) {
									eCell.setValue(null);
								}
							}

							styleCell = getStyleECell(r, c + memIndex, member.getName(), member.getNumber(), null);
						}


						styleCell.setvAlign(VerticalAlignEnum.Center.getIndex());
						styleCell.setLocked(true);

						styleCell.setUserObject("dimnumber", dimNumber);
						styleCell.setUserObject("number", member.getNumber());
						styleCell.setUserObject("name", member.getName());
						styleCell.setUserObject("simplename", member.getSimpleName());
						styleCell.setUserObject("isLeaf", member.isLeaf());
						styleCell.setUserObject("level", member.getLevel());
						styleCell.setUserObject("longnumber", member.getLongNumber());
						styleCell.setUserObject("longname", StringUtils.isNotEmpty(member.getLongNumber())
								? member.getLongName(getModelCacheHelper().getParentsByOrder(viewId, member, false)) : "");
						//根据全局的配置更新单元格的显示
						setCellValueByDefaultDisplayType(styleCell);
						// Runs after the default display, so long text, where configured for this
						// dimension, replaces it.
						setCellValueByLongDisplayType(styleCell,longDisplayDimNums);


						if(!member.isLeaf()) {
							styleCell.setUserObject("groupNode", GroupNodeTypeEnum.EXPEND.getIndex());
						}else {
							styleCell.setUserObject("groupNode", GroupNodeTypeEnum.NONE.getIndex());
						}

						++memIndex;
					}

					// 替换展开标识
					if(styleCell != null) {
						// Only the last inserted child carries openParent; with no children
						// nothing is marked.
						styleCell.setUserObject("openParent", cellFlag);
					}

					if(isRow) {
						// The header cells of the new rows lose any cellFlag, so only the clicked
						// cell owns the flag, and they are returned for redraw.
						for(int i = 1; i < memIndex; i++) {
							for(int j = sheet.getDimColStart(); j < sheet.getValueAreaColStart(); j++) {
								ECell eCell = sheet.getECell(r + i, j);
								if(eCell != null) {
									eCell.removeUserObject("cellFlag");
									cells.add(eCell);
								}
							}
						}

						// 重新维护sheet// row 行
						for(int i = r; i < sheet.getMaxRowCount(); i++) {
							// Header cells from the expanded row down get their current position,
							// since the insertion shifted them.
							for(int j = sheet.getDimColStart(); j < sheet.getValueAreaColStart(); j++) {
								ECell eCell = sheet.getECell(i, j);
								if(eCell != null) {
									eCell.setRowAndCol(i, j);
								}
							}
						}
					}else {

						for(int i = sheet.getDimRowStart(); i < sheet.getValueAreaRowStart(); i++) {
							for(int j = 1; j < memIndex; j++) {
								ECell eCell = sheet.getECell(i, c + j);
								if(eCell != null) {
									eCell.removeUserObject("cellFlag");
									cells.add(eCell);
								}
							}
						}

						// 重新维护sheet //col 。
						for(int i = sheet.getDimRowStart(); i < sheet.getValueAreaRowStart(); i++) {
							// Header cells from the expanded column rightward get their shifted
							// positions.
							for(int j = c; j < sheet.getMaxColumnCount(); j++) {
								ECell eCell = sheet.getECell(i, j);
								if(eCell != null) {
									eCell.setRowAndCol(i, j);
								}
							}
						}
					}

					// count is the number of inserted children.
					result.put("count", members.size());
				}
			}
		}


		return result;
	}
	/**
	 * 按照全局配置进行长编码名称的显示
	 * @param cell
	 */
	private void setCellValueByLongDisplayType(StyleCell cell,List<String> longDisplayDimNums){

		// Applies long display only for the long display types and only to dimensions in
		// longDisplayDimNums. A missing long number falls back to the number and a missing long
		// name to the cell text; LONGNAMENUMBER gives longname:longnumber.
		if(cell==null || CollectionUtils.isEmpty(longDisplayDimNums)){
			return;
		}
		Object dimnum = cell.getUserObject("dimnumber");
		boolean displayLong = MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemDefaultDisplayType || MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemDefaultDisplayType || MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemDefaultDisplayType;
		if(!(dimnum instanceof String) || !longDisplayDimNums.contains(dimnum.toString()) || !displayLong){//不是维度或者没被选中
			return;
		}
		Object memName = cell.getValue();
		if(memName==null){
			return;
		}
		Object memNum = cell.getUserObject("number");
		if (DimPropertyHelper.checkPropertyCell(cell)) {
			memNum = cell.getUserObject("typenum")+ "#" + cell.getUserObject("properytnum");
		}
		Object longNumber = cell.getUserObject("longnumber");
		if(longNumber==null || StringUtils.isEmpty(longNumber.toString())){
			longNumber = memNum;
		}
		Object longName = cell.getUserObject("longname");
		if(longName==null || StringUtils.isEmpty(longName.toString())){
			longName = memName;
		}
		if(MemberDisplayTypeEnum.LONGNUMBER.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(longNumber);
		}else if(MemberDisplayTypeEnum.LONGNAME.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(longName);
		}else if(MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == dimMemDefaultDisplayType){
			cell.setValue(longName + ":" + longNumber);
		}
	}


	/**
	 * Undoes an expansion; the clicked cell must be in COLLAPSE state and hold a cellFlag. The
	 * block end is the next cell in the same column (rows) or row (columns) whose openParent
	 * equals that flag. Rows or columns from that end back to just after the clicked cell are
	 * deleted along with their member lists, and the cell returns to EXPEND. The result holds the
	 * total count and the deleted indexes.
	 */
	public Map<String, Object> collapseNode(int r, int c) {

		ISheet sheet = getEbook().getSheet(0);
		ECell selectedCell = sheet.getECellNotAdd(r, c);

		Map<String, Object> result = new HashMap<>(16);
		List<Integer> indexes = new LinkedList<>();
		result.put("count", 0);
		result.put("indexes", indexes);

		String dimNumber = null;
		String memNumber = null;
		String cellFlag = null;
		Integer groupNode = null;
		if (selectedCell != null && (dimNumber = (String) selectedCell.getUserObject("dimnumber")) != null
				&& (memNumber = (String) selectedCell.getUserObject("number")) != null && (cellFlag = (String) selectedCell.getUserObject("cellFlag")) != null
				&& (groupNode = (Integer) selectedCell.getUserObject("groupNode")) != null && groupNode == GroupNodeTypeEnum.COLLAPSE.getIndex()) {

			boolean isRow = getRowpartitionDims().contains(dimNumber);

			int rowCount = sheet.getMaxRowCount();
			int colCount = sheet.getMaxColumnCount();

			int index = -1;
			ECell _cell = null;
			if(isRow) {
				for(int i = r + 1; i < rowCount; i++) {
					_cell  = sheet.getECellNotAdd(i, c);
					if(_cell != null && cellFlag.equals(_cell.getUserObject("openParent"))) {
						index = i;
						break;
					}
				}
			}else {
				for(int i = c + 1; i < colCount; i++) {
					_cell  = sheet.getECellNotAdd(r, i);
					if(_cell != null && cellFlag.equals(_cell.getUserObject("openParent"))) {
						index = i;
						break;
					}
				}
			}

			// index stays -1 when no block end is found; then nothing is deleted, but the cell
			// still goes back to EXPEND.
			if(index > 0) {
				// 递归处理下层缩进
				Map<String, Object> subResult = null;
				Integer subCount = 0;
				List<Integer> subIndexes = null;
				// Only the last child can have descendants beyond the block end, so if it is
				// expanded it is collapsed first; descendants of earlier children already lie
				// inside the block. Row 10 with children 11 to 13, child 13 expanded into 14 and
				// 15: the inner call deletes 15 and 14, then 13, 12 and 11 go, indexes [13, 12,
				// 11, 15, 14], count 5.
				if(_cell != null && (groupNode = (Integer) _cell.getUserObject("groupNode")) != null
						&& groupNode == GroupNodeTypeEnum.COLLAPSE.getIndex()) {
					subResult = collapseNode(_cell.getRow(), _cell.getCol());
					subCount = (Integer)subResult.get("count");
					subIndexes = (List<Integer>)subResult.get("indexes");
				}

				List<List<CellDimMember>> cellDimMems = isRow ? getRowpartitionDimMems() : getColpartitionDimMems();

				int count = 0;
				if(isRow) {
					// Deleting from the highest index down keeps the lower indexes valid while
					// rows are removed.
					for(int i = index; i > r; i--) {
						//删除对应位置的cellDimMems
						cellDimMems.remove(i);
						sheet.delRow(i);
						indexes.add(i);
						count++;
					}

					// 重新维护sheet// row 行
					for(int i = r; i < sheet.getMaxRowCount(); i++) {
						// Stored positions of header cells are refreshed after the deletions
						// shifted them.
						for(int j = sheet.getDimColStart(); j < sheet.getValueAreaColStart(); j++) {
							ECell eCell = sheet.getECell(i, j);
							if(eCell != null) {
								eCell.setRowAndCol(i, j);
							}
						}
					}
				}else {
					for(int i = index; i > c; i--) {
						cellDimMems.remove(i);
						sheet.delColumn(i);
						indexes.add(i);
						count++;
					}

					// 重新维护sheet //col 。
					for(int i = sheet.getDimRowStart(); i < sheet.getValueAreaRowStart(); i++) {
						for(int j = c; j < sheet.getMaxColumnCount(); j++) {
							ECell eCell = sheet.getECell(i, j);
							if(eCell != null) {
								eCell.setRowAndCol(i, j);
							}
						}
					}
				}

				if(subIndexes != null && subIndexes.size() > 0) {
					indexes.addAll(subIndexes);
				}

				// Adds the inner collapse's count when one ran.
				result.put("count", subCount == null ? count : subCount + count);
			}

			selectedCell.setUserObject("groupNode", GroupNodeTypeEnum.EXPEND.getIndex());
		}

		return result;
	}

	@Override
	public boolean isShowProperty() {
		return isShowProperty;
	}

	@Override
	public void setShowProperty(boolean showProperty) {
		isShowProperty = showProperty;
	}

	@Override
	public Long getBusModelid() {
		return busModelid;
	}

	@Override
	public void setBusModelid(Long busModelid) {
		this.busModelid = busModelid;
	}

	@Override
	public Long getDatasetid() {
		return datasetid;
	}

	@Override
	public void setDatasetid(Long datasetid) {
		this.datasetid = datasetid;
	}

	@Override
	public Long getReportProcessId() {
		return reportProcessId;
	}

	@Override
	public void setReportProcessId(Long reportProcessId) {
		this.reportProcessId = reportProcessId;
	}

	@Override
	public void setProcessId(Long processId) {
		this.processId = processId;
	}

	@Override
	public void setVarFlagStr(String varFlagStr) {
		this.varFlagStr = varFlagStr;
	}

	@Override
	public String getVarFlagStr() {
		return this.varFlagStr;
	}

	@Override
	public Long getProcessId() {
		return processId;
	}

	@Override
	public String getProcessType() {
		return processType;
	}

	@Override
	public void setProcessType(String processType) {
		this.processType = processType;
	}

	@Override
	public void setIsPreview(boolean isPreview){
		this.isPreview = isPreview;
	}
	@Override
	public boolean getIsPreview(){
		return isPreview;
	}
	@Override
	public Map<String, Map<String, String>> getFormulaMap() {
		return formulaMap;
	}

	@Override
	public void setFormulaMap(Map<String, Map<String, String>> formulaMap) {
		this.formulaMap = formulaMap;
	}

	@Override
	public int getDimMemDefaultDisplayType() {
		return this.dimMemDefaultDisplayType;
	}

	@Override
	public void setDimMemDefaultDisplayType(int dimMemDefaultDisplayType) {
		this.dimMemDefaultDisplayType = dimMemDefaultDisplayType;
	}

	@Override
	 public int getMaxSize() {
		return this.maxSize;
	}

	@Override
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}



}
